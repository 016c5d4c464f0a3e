/*
 * Season detail screens use this base to show either episodes or extra content, chosen by a radio
 * group. setupView localizes the two buttons, hides the group and makes each selection change
 * refresh the table adapter. initViews makes the group visible only when the content has at least
 * one extra item. getCurrentChildrenList reads the checked button on every call, so the adapter
 * always reads whichever list is selected.
 */
package net.elrorix.android.view.common;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import com.elrorix.video.R;

import java.util.List;

import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.ContentLocker;

public abstract class AbstractSeasonDetailsActivity extends AbstractParentContentDetaiActivity{
	RadioGroup episodeECSwitchRadioGroup;
	
	boolean isECListActive=false;
	public AbstractSeasonDetailsActivity() {
		super(); 
	}
	
	@Override
	protected int getHeaderId() {
		return R.layout.detail_page_hero_header;
	}
	@Override
	protected void setupView() {
		super.setupView();
		episodeECSwitchRadioGroup=(RadioGroup) this.findViewById(R.id.ECEpisodeSwitchRadioGroup);
		if(episodeECSwitchRadioGroup!=null){
			RadioButton episodeBtn=(RadioButton) this.findViewById(R.id.episodesRadioButton);
			if(episodeBtn!=null){
				episodeBtn.setText(Localizer.get(KEYS.TITLEDETAIL_EPISODES_TAB_TEXT));
			}
			RadioButton ecBtn=(RadioButton) this.findViewById(R.id.ecRadioButton);
			if(ecBtn!=null){
				ecBtn.setText(Localizer.get(KEYS.TITLEDETAIL_EC_TAB_TEXT));
			}
			// The group stays hidden unless initViews later finds a non-empty extra-content list.
			episodeECSwitchRadioGroup.setVisibility(View.GONE);
			episodeECSwitchRadioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// The adapter reads its rows through getCurrentChildrenList, so notifying it
					// is enough to swap the displayed list.
					AbstractSeasonDetailsActivity.this.tdsTableListAdapter.notifyDataSetChanged();
					
				}
			});
		}
	}
	@Override
	protected void initViews(ContentLocker content,boolean bEnablePlayControls) {
		// With null content nothing is initialized and the switch stays hidden.
		if(content!=null){
			super.initViews(content,bEnablePlayControls);
			if(episodeECSwitchRadioGroup!=null && content.getExtraContetnsList()!=null && content.getExtraContetnsList().size()>0){
				episodeECSwitchRadioGroup.setVisibility(View.VISIBLE);
			}
		}
	}
	@Override
	protected List<ContentLocker> getCurrentChildrenList() {
		// Without the switch in the layout, the full children list is used. Otherwise the ec
		// button selects extras, and any other state, including nothing checked, selects episodes.
		if(episodeECSwitchRadioGroup==null){
			return  contentlocker.getChildrenList();
		}else{
			if(episodeECSwitchRadioGroup.getCheckedRadioButtonId()==R.id.ecRadioButton){
				return contentlocker.getExtraContetnsList();
			}else{
				return contentlocker.getEpisodesList();
			}
		}
	}
	@Override
	protected ContentLocker getCurrentListChildAtIndex(int childIndex){
		// The index refers to the list currently selected, so the same index can name different
		// children after a switch.
		return getCurrentChildrenList().get(childIndex);
	}
}
