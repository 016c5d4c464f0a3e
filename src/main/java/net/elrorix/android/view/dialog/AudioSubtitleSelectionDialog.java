/*
 * Shows a modal picker with audio locales followed by subtitle locales in one single-column grid.
 * A row's position decides its section: the first audio_list.length rows are audio, and the rest
 * are subtitles offset by that length. Tapping a row stores its index and locale string, then
 * redraws the grid so each row's checkbox matches the stored locale. Pressing OK hands the two
 * indexes to the listener and dismisses the dialog.
 */
package net.elrorix.android.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.elrorix.video.R;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.ElrorixConfig;
import net.elrorix.android.util.UiHelper;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.StringHelper;

public class AudioSubtitleSelectionDialog extends Dialog {
    public static final String SELECTED_SUBTITLE_LOCALE = "selected_subtitle_locale";
    public static final String SELECTED_AUDIO_LOCALE = "selected_audio_locale";
    public static final String AUDIO_LIST = "audio_list";
    public static final String SUBTITLE_LIST = "subtitle_list";
    private static final int AUDIO_SECTION = 1;
    private static final int SUBTITLE_SECTION = 2;
    
    private Button okBtn;
    private GridView gridView;
    private AudioSubsPageAdaptor adapter;
    
    private String[] audio_list;
    private String[] subtitle_list;
    
    /**
     * Locale strings of the current picks. getView compares each row's LanguageObj against these,
     * so they decide which checkbox appears checked.
     */
    private String m_SelectedAudio;
    private String m_SelectedSubtitle;

    /**
     * selectSubtitleIndex is an index into subtitle_list, not a grid position. selectedAudioIndex
     * equals both, because audio rows come first.
     */
    private int selectSubtitleIndex;
    private int selectedAudioIndex;
    
    private OnAudioSubtitleSelectedListener listener;

    public AudioSubtitleSelectionDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener, String[] audio_list, String[] subtitle_list, int selectedAudioIndex, int selectedSubtitleIndex, OnAudioSubtitleSelectedListener listener){
        super(context, cancelable,cancelListener);
        this.audio_list = audio_list;
        this.subtitle_list = subtitle_list;
        this.listener = listener;
        this.selectedAudioIndex = selectedAudioIndex;
        this.selectSubtitleIndex = selectedSubtitleIndex;
        // For a non-empty audio list, selectedAudioIndex must be within its bounds or this throws.
        // A negative subtitle index is allowed and leaves the subtitle locale null, which onCreate
        // then replaces.
        if (audio_list.length > 0) {
            m_SelectedAudio = audio_list[selectedAudioIndex];
        }
        if (subtitle_list.length > 0 && selectedSubtitleIndex >= 0) {
            m_SelectedSubtitle = subtitle_list[selectedSubtitleIndex];
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_subtitle_selection_dialog);
        setTitle(Localizer.get(KEYS.LABEL_AUDIO_SUBTITLE));

        gridView = (GridView) findViewById(R.id.language_selection_list);
        // One column makes the grid behave as a vertical list.
        gridView.setNumColumns(1);

        
        // When no subtitle was chosen, the subtitle-off locale becomes the selection. A subtitle
        // row matching it, if the list has one, shows as checked.
        if (StringHelper.isEmpty(m_SelectedSubtitle)) {
            m_SelectedSubtitle = ElrorixConfig.LanguageObj.getSubtitleOffObj().getLocale();
        }

        adapter = new AudioSubsPageAdaptor(getContext().getApplicationContext(), audio_list, subtitle_list);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(adapter);

        okBtn = (Button) findViewById(R.id.language_selection_ok_btn);
        if (okBtn != null) {
            okBtn.setEnabled(true);

            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null){
                        
                        // If the user tapped nothing, the indexes given to the constructor are
                        // passed back unchanged, including a negative subtitle index.
                        listener.onAudioSubtitleSelected(selectedAudioIndex, selectSubtitleIndex);
                    }
                    dismiss();
                }
            });
        }

    }
    
    /**
     * Serves as both the grid's data source and its item-click handler. It reads and writes the
     * dialog's selection fields directly.
     */
    class AudioSubsPageAdaptor extends BaseAdapter implements AdapterView.OnItemClickListener {
        private TextView audioHeader;
        private TextView subtitleHeader;
        private String[] audioList;
        private String[] subtitleList;

        AudioSubsPageAdaptor(Context context, String[] audio,String[] subtitle){
            audioList = audio;
            subtitleList = subtitle;
            // Header padding is scaled by screen density. For example, with a scale of 2.0 the
            // left padding is 20 px and the other sides are 10 px.
            final float scale = ElrorixApplication.getScreenDensity(getContext());
            
            // Create header textview
            audioHeader = new TextView(getContext());
            UiHelper.setBackground(audioHeader, getContext().getResources().getDrawable(R.drawable.elrorix_table_header_background));
            audioHeader.setTextAppearance(context, R.style.AlertDialog_BodyText);
            audioHeader.setPadding((int)(10*scale), (int)(5*scale), (int)(5*scale), (int)(5*scale));
            audioHeader.setText(Localizer.get(KEYS.LABEL_SELECT_AUDIO));
            
            subtitleHeader = new TextView(getContext());
            UiHelper.setBackground(subtitleHeader, getContext().getResources().getDrawable(R.drawable.elrorix_table_header_background));
            subtitleHeader.setTextAppearance(context, R.style.AlertDialog_BodyText);
            subtitleHeader.setPadding((int)(10*scale), (int)(5*scale), (int)(5*scale), (int)(5*scale));
            subtitleHeader.setText(Localizer.get(KEYS.LABEL_SELECT_SUBTITLE));
        }


        @Override
        public int getCount() {
            // One row per audio locale plus one per subtitle locale, with no separate header rows.
            return audioList.length + subtitleList.length;
        }

        @Override
        public ElrorixConfig.LanguageObj getItem(int index) {
            ElrorixConfig.LanguageObj languageObjectForLocale;
            
            if (isAudioSection(index)) {
                languageObjectForLocale = ElrorixApplication.getElrorixConfig().getLanguageObjectForLocale(audioList[index]);
                
            } else {
                // For example, with 3 audio and 4 subtitle locales, position 5 maps to subtitle
                // index 2. The locale is looked up in the app config and can come back null.
                int subIndex = index - audioList.length;
                languageObjectForLocale = ElrorixApplication.getElrorixConfig().getLanguageObjectForLocale(subtitleList[subIndex]);
            }
            return languageObjectForLocale;
        }
        private boolean isAudioSection(int index) {
            boolean isAudioSection = false;
            // Positions below the audio count are audio rows; every later position is a subtitle
            // row.
            if (index < audioList.length) {
                isAudioSection = true;
            }

            return isAudioSection;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(final int index, View view, ViewGroup arg2) {
            final ElrorixConfig.LanguageObj lo = this.getItem(index);
            String newText;
            // A locale unknown to the config still gets a row, with placeholder text instead of a
            // label.
            if (lo != null) {
            newText = lo.getLabel();
            } else {
                newText = "<error string>";
            }
            View target;

            if (view == null) {
                target = getLayoutInflater().inflate(R.layout.language_selection_table_row, gridView, false);
            } else {
                target = view;
            }
            // The listener is set on every bind because a recycled row may now stand for a
            // different position. The click is forwarded to onItemClick with the position it
            // currently has.
            target.setOnClickListener(new View.OnClickListener(){
                
                @Override
                public void onClick(View v) {
                    onItemClick(gridView, v, index, 0);
                }});

            TextView tView = (TextView) target.findViewById(R.id.language_selection_row_text_name);
            tView.setText(newText);

            final Button languageButton = (Button) target.findViewById(R.id.language_selection_row_checkbox_button);

            tView.setTextColor(getContext().getResources().getColor(R.color.white));

            // The checked state is recomputed from the stored locale, not kept from the recycled
            // view. This way a reused row never shows a stale check.
            if (isAudioSection(index)) {
                if (lo != null && !StringHelper.isEmpty(m_SelectedAudio) && lo.isLocaleMatch(m_SelectedAudio)) {
                    languageButton.setSelected(true);
                } else {
                    languageButton.setSelected(false);
                }
            } else {
                if (lo != null && !StringHelper.isEmpty(m_SelectedSubtitle) && lo.isLocaleMatch(m_SelectedSubtitle)) {
                    languageButton.setSelected(true);
                } else {
                    languageButton.setSelected(false);
                }

            }

            
            return target;
        }
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, final int index, long arg3) {
            // This is the checkbox
            ElrorixLogger.logButtonClick(AudioSubtitleSelectionDialog.this, "Select Row " + index);
            final Button languageButton = (Button) arg1.findViewById(R.id.language_selection_row_checkbox_button);

            // Tapping a row that is already checked does nothing, so a section cannot be left with
            // no selection by tapping.
            if (!languageButton.isSelected()) {
                languageButton.setSelected(true);

                if (isAudioSection(index)) {
                    
                    if (languageButton.isSelected()) {
                        // The audio index is the grid position itself. After storing it, the list
                        // scrolls so the subtitle section starts at the top, and the redraw
                        // unchecks the previous audio row.
                        selectedAudioIndex = index;
                        m_SelectedAudio = audioList[index];
                        // Auto-jump to subtitle section even if no subtitle will be selected.
                        UiHelper.smoothScrollToPositionFromTop(gridView, audioList.length);
                        okBtn.setEnabled(true);
                        notifyDataSetChanged();
                    }

                } else {
                    // The grid position is converted back to a subtitle-list index by subtracting
                    // the audio count before it is stored.
                    int subIndex = index - audioList.length;
                    selectSubtitleIndex = subIndex;
                    if (languageButton.isSelected()) {
                        m_SelectedSubtitle = subtitleList[subIndex];
                        notifyDataSetChanged();
                    }
                }
            }

            

        }

    }
    
    /**
     * selectedAudio indexes the audio list and selectedSubtitle indexes the subtitle list. The
     * subtitle value can be negative if it was negative at construction and never changed.
     */
    public interface OnAudioSubtitleSelectedListener{
        void onAudioSubtitleSelected(int selectedAudio,int selectedSubtitle);
    }
}
