/*
 * A compact Cast status panel that shows the poster, the title, the device being played on and a
 * play/pause button. load inflates the layout, caches the child views, asks CastControl to refresh
 * and draws once. While the view is attached to a window, it listens on its own
 * CastLocalBroadcaster and redraws on every onRefresh. Tapping play/pause sends a command to the
 * remote, while tapping the poster or the panel opens CastPlayerActivity. A dialog passed to
 * setDismissDialog is closed when the player opens or the session ends.
 */
package net.elrorix.android.cast;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrorix.video.R;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.util.utils.ImageWrapper;
import net.elrorix.android.view.CastPlayerActivity;

public class CastNavView extends LinearLayout implements View.OnClickListener {

	private Context mContext;
	private CastControl mCastControl;
	private CastLocalBroadcaster mCastBroadcast;
	private View llNoContent;
	private View llContainer;
	private ImageView ivPoster;
	private TextView tvTitle;
	private TextView tvPlayingOn;
	private ImageView ivPlayPause;
	private Dialog mDismissDialog;

	public CastNavView(Context context) {
		super(context);
		load(context);
	}
	
	public CastNavView(Context context, AttributeSet attrs) {
		super(context, attrs);
		load(context);
	}
	
	public CastNavView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		load(context);
	}
	
	/**
	 * All three constructors lead here. mCastControl is read from the application once and is not
	 * looked up again.
	 */
	private void load(Context context) {
		mContext = context;
		mCastControl = ElrorixApplication.getCastControl();
		mCastBroadcast = CastLocalBroadcaster.get(context);
		setOrientation(LinearLayout.HORIZONTAL);
		View view = inflate(mContext, R.layout.cast_navview, this);
		llNoContent = view.findViewById(R.id.cast_info_nocontent);
		llContainer = view.findViewById(R.id.cast_info_container);
		ivPoster = (ImageView) view.findViewById(R.id.cast_poster);
		tvTitle = (TextView) view.findViewById(R.id.cast_title);
		tvPlayingOn = (TextView) view.findViewById(R.id.cast_playingon);
		ivPlayPause = (ImageView) view.findViewById(R.id.cast_playpause);
		ivPoster.setOnClickListener(this);
		ivPlayPause.setOnClickListener(this);
		// Asks CastControl to refresh, then draws the current state right away instead of waiting
		// for a broadcast.
		mCastControl.refresh();
		refresh();
	}

	/**
	 * Only onRefresh and onSessionEnded are overridden; the other events fall back to the empty
	 * defaults.
	 */
	private CastLocalBroadcaster.CastEventListener mCastListener = new CastLocalBroadcaster.CastEventListener() {
		@Override
		public void onRefresh() {
			refresh();
		}
		
		@Override
		public void onSessionEnded() {
			if (mDismissDialog != null) {
				try {
					// Any exception from dismiss is swallowed, so a session ending can never throw
					// out of the broadcast callback.
					mDismissDialog.dismiss();
				} catch (Exception e) { /* dialog dismiss */ }
			}
		}
	};
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registering here and unregistering in onDetachedFromWindow means events reach the view
		// only while it is attached to a window.
		mCastBroadcast.registerEventListener(mCastListener);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mCastBroadcast.unregisterEventListener();
	}

	/**
	 * Update the displayed information, including current movie poster, text, etc.
	 * Disables clicking and shows the no-content view if nothing is being cast. 
	 */
	public void refresh() {
		// In the layout editor's edit mode, CastControl is never touched and the no-content state
		// is shown. The panel as a whole is clickable only while casting.
		if (!isInEditMode() && CastControl.isAvailable() && mCastControl.isCasting()) {
			setOnClickListener(this);
			CastControl.CastRemoteControl remote = mCastControl.getExternalRemote(); 
			if (remote != null) {
				StringBuilder titleBuilder = new StringBuilder();
				// The device name is formatted into the playing_on_str string resource.
				String castingTo = getResources().getString(R.string.playing_on_str, mCastControl.getDeviceName());
				tvPlayingOn.setText(castingTo);
				ImageWrapper.instance().loadInto(remote.getImageUrl().toString(), ivPoster, R.drawable.poster_loading_small);
				titleBuilder.append(remote.getTitle());
				// A trailer that is not a movie gets " (Trailer)", and a movie whose quality is
				// "HD" gets " (HD)". For example, title "X" with isMovie true and quality "HD"
				// becomes "X (HD)". Any other case keeps the bare title.
				if (remote.isTrailer() && !remote.isMovie()) {
					titleBuilder.append(" (Trailer)");
				}
				else if (remote.isMovie() && "HD".equals(remote.getQuality())) {
					titleBuilder.append(" (HD)");
				}
				tvTitle.setText(titleBuilder.toString());
				// The pause icon is the default. Only player state 3 switches the button to the
				// play icon.
				int playPauseRes = R.drawable.ic_media_pause_flat;
				// 3 = paused player state
				if (remote.getPlayerState() == 3) {
					playPauseRes = R.drawable.ic_media_play_flat;
				}
				ivPlayPause.setImageResource(playPauseRes);
			}
			// The content container is shown whenever casting, even if the remote was null; the
			// texts then keep whatever they showed last.
			llNoContent.setVisibility(View.GONE);
			llContainer.setVisibility(View.VISIBLE);
		}
		else {
			setOnClickListener(null);
			llNoContent.setVisibility(View.VISIBLE);
			llContainer.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		// The play/pause id pauses the remote. Any other id, such as the poster or this view
		// itself, opens the player and closes the dialog if one was set.
		switch (v.getId()) {
		case R.id.cast_playpause:
				CastControl.CastRemoteControl remote = mCastControl.getExternalRemote();
				if (remote != null) remote.pause();
			break;
		default:
			mContext.startActivity(new Intent(mContext, CastPlayerActivity.class));
			if (mDismissDialog != null) {
				mDismissDialog.dismiss();
			}
			break;
		}
		
	}

	/**
	 * Accepts null, in which case opening the player or ending the session closes no dialog.
	 */
	public void setDismissDialog(Dialog dialog) {
		this.mDismissDialog = dialog;
	}

}
