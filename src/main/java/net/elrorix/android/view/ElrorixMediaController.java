package net.elrorix.android.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.view.ContextThemeWrapper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;

import com.elrorix.video.R;
import com.google.android.gms.cast.framework.CastButtonFactory;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.drm.TrailerPlayer;
import net.elrorix.android.drm.WidevinePlayer;
import net.elrorix.android.model.flixmodel.PhysicalAsset;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.view.dialog.AudioSubtitleSelectionDialog;

/**
 * This is the ElrorixMediaController: it is a general media controller to
 * handle display and control of a video playback.
 */
public class ElrorixMediaController extends MediaController
        implements AudioSubtitleSelectionDialog.OnAudioSubtitleSelectedListener {

    /*
     * Activity context holder.
     */
    private Context mContext;

    /*
     * The base (root) view of the current UI 
     */
    private View mBaseSystemUIView;
    
    /**
     * Created with the no-argument Handler, so it is bound to the looper of the thread that builds
     * the controller. hide() uses it to apply the navigation-bar change as a later message, not
     * inside super.hide().
     */
    Handler dismissNavHandler = new Handler() {
        @Override
        public void handleMessage(Message incomingMessage) {
            dismissSoftButtonsIfPossible();
        }
    };

    /**
     * Initialize based on the passed Activity context.
     *
     * @param context an Activity Context
     */
    public ElrorixMediaController(Context context) {
        super(context);
        init(context);
    }

    /**
     * An optional constructor for XML layouts
     *
     * @param context activity context.
     * @param attrs
     */
    public ElrorixMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    /**
     * Initialize based on the passed Activity context and visbility of the
     * ffwd and rwd axillary controls (be they drawn or not).
     *
     * @param context Activity context.
     * @param useFastForward boolean to indicate visibility of ffwd and rwd behavior.
     */    
    public ElrorixMediaController(Context context, boolean useFastForward) {
        super(context, useFastForward);
        init(context);
    }
    
    /**
     * Initialize UI
     * @param context
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void init(Context context) {
        // The context must be an Activity. Any other Context throws ClassCastException on the next
        // line.
        mContext = context;
        mBaseSystemUIView = ((Activity)context).getWindow().getDecorView();
        // The visibility listener and SYSTEM_UI_FLAG_HIDE_NAVIGATION both need API 14, hence the
        // version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && mBaseSystemUIView != null) {
            // Show the controller again when the system navigation bar comes back
            mBaseSystemUIView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Guards against callbacks that arrive after onDestroy has cleared these
                    // fields.
                    if (mContext != null && mBaseSystemUIView != null) {
                        int currentVis = mBaseSystemUIView.getSystemUiVisibility();
                        // A cleared flag means the navigation bar is visible again. Showing the
                        // controller lets the next hide() hide the bar once more.
                        if ((currentVis & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
                            if (!isShown()) {
                                ElrorixMediaController.this.show();
                            }
                        }
                    }
                }
            });
        }
    }
    
    /**
     * Detaches the listener before dropping the view reference. mBaseSystemUIView is dereferenced
     * unguarded, so a second call throws NullPointerException.
     */
    public void onDestroy(){
        mBaseSystemUIView.setOnSystemUiVisibilityChangeListener(null);
        mContext = null;
        mBaseSystemUIView = null;
    }
    
    @Override
    public void hide() {
        super.hide();
        ElrorixLogger.d("FlxMain", " MC will hide ");
        // Each hide re-hides the navigation bar. With the visibility listener this forms a cycle:
        // the bar returns, the controller shows, the controller hides, and the bar hides.
        dismissNavHandler.sendEmptyMessage(0);
    }
    
    public void  dismissSoftButtonsIfPossible(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Hides the bottom system navigation bar during playback;
            // it comes back when the user touches the screen.
            new Runnable() {
                public void run() {
                    if (mBaseSystemUIView != null) {
                        synchronized(mBaseSystemUIView){
                            // Replaces the whole system UI visibility value with this single flag,
                            // so any other flags set on the decor view are cleared.
                            mBaseSystemUIView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                        }
                    }
                }
            }.run();            
        }
    }

    /**
     * Passes a back key press to the hosting activity.
     *
     * @param event the event to dispatch
     * @return boolean was event handled.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled;
        // Back on ACTION_DOWN goes straight to the hosting activity and skips the controller's own
        // handling. Every other event, including the back ACTION_UP, goes to super.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            // hold the default key behavior
            if ( getContext() instanceof Activity) {
                ((Activity) getContext()).onBackPressed();
            }
            handled = false;
        }
        else {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    /**
     * Override.  This is the managing of the embedding views in a media controller and anchoring that view
     * to it.
     *
     * @param v view to anchor this view to.
     */
    @Override
    public void setAnchorView(View v) {
        // super.setAnchorView rebuilds this frame's children, so the extra wrappers must be added
        // after it or they would be removed.
        super.setAnchorView(v);
        LayoutInflater qualityInflater;
        //Create a new layout
        LinearLayout qualityWrapperLayout = new LinearLayout(mContext);
        qualityInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Only WidevinePlayer hosts get the HD badge. Other hosts get an empty left wrapper, which
        // the cast icon below may fill.
        if (mContext instanceof WidevinePlayer){
            PhysicalAsset.Definition def = ((WidevinePlayer)mContext).getActiveDefinition();
            // inflate the xml with the new view
            qualityInflater.inflate(R.layout.fmc_qualityicon, qualityWrapperLayout, true);
            ImageView quality = (ImageView)qualityWrapperLayout.findViewById(R.id.fmc_quality);
            // Any definition other than HD, including null, hides the badge.
            if (PhysicalAsset.Definition.HD.equals(def)){
                quality.setImageResource(R.drawable.ic_media_hd_default);
                quality.setVisibility(View.VISIBLE);
            } else {
                quality.setVisibility(View.GONE);
            }
        }

        //Add the wrapper view on the left.
        LayoutParams params = 
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT);

        addView(qualityWrapperLayout, params);
        
        
        LayoutInflater subtitleInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //Create a new layout
        LinearLayout subtitleWrapperLayout = new LinearLayout(mContext);
        //inflate the xml with the new view
        subtitleInflater.inflate(R.layout.fmc_cc_button, subtitleWrapperLayout, true);
        //Find the subtitle button.
        mSubtitleBtn = (ImageButton)subtitleWrapperLayout.findViewById(R.id.fmc_cc);
        
        // Without subtitles, or with a host that is not a WidevinePlayer, the button is hidden and
        // disabled. Otherwise it is visible and enabled, and selected when shouldRollCaption() is
        // true.
        if (mContext instanceof WidevinePlayer){
            if (!((WidevinePlayer)mContext).hasSubtitle()){
                mSubtitleBtn.setVisibility(View.GONE);
                mSubtitleBtn.setEnabled(false);
            } else {
                if (((WidevinePlayer)mContext).shouldRollCaption()){
                    mSubtitleBtn.setVisibility(View.VISIBLE);
                    mSubtitleBtn.setEnabled(true);
                    mSubtitleBtn.setSelected(true);
                    mSubtitleBtn.setOnClickListener(onSubtitleClickListener);
                } else {
                    mSubtitleBtn.setVisibility(View.VISIBLE);
                    mSubtitleBtn.setEnabled(true);
                    mSubtitleBtn.setSelected(false);
                    mSubtitleBtn.setOnClickListener(onSubtitleClickListener);
                }
            }
        } else {
            mSubtitleBtn.setVisibility(View.GONE);
            mSubtitleBtn.setEnabled(false);
        }
        
        // The cast icon appears for trailer playback, or when current content exists and is
        // castable. It shares the left wrapper with the HD badge.
        if ((mContext instanceof TrailerPlayer)
                || ((ElrorixApplication.getCurrentPlayableContent() != null) && (ElrorixApplication
                        .getCurrentPlayableContent().isCastable()))) {
            // inflate the cast icon into the left-hand wrapper layout
            qualityInflater.inflate(R.layout.fmc_casticon, qualityWrapperLayout, true);
            // Find the MediaRouterButton
            mRouteButton = (MediaRouteButton) qualityWrapperLayout.findViewById(R.id.fmc_cast);
            // Get the drawable
            Context wrapper = new ContextThemeWrapper(mContext, R.style.Theme_MediaRouter);
            TypedArray a = wrapper.obtainStyledAttributes(null,
                    android.support.v7.mediarouter.R.styleable.MediaRouteButton,
                    R.attr.mediaRouteButtonStyle, 0);
            // remote indicator drawable of the MediaRouteButton style
            Drawable drawable = a.getDrawable(2);
            // The drawable has already been read, so the TypedArray can be recycled here.
            a.recycle();

            // tint it if you like
            DrawableCompat.setTint(drawable, mContext.getResources().getColor(android.R.color.white));

            // assign the drawable to the button
            mRouteButton.setRemoteIndicatorDrawable(drawable);

            // must be done for the button to start searching for routes etc.
            CastButtonFactory.setUpMediaRouteButton(ElrorixApplication.getContext(), mRouteButton);
        }

        mSubtitleBtn.setOnClickListener(onSubtitleClickListener);

        // Add the wrapper view on the right.
        FrameLayout.LayoutParams subtitleParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT);

        addView(subtitleWrapperLayout, subtitleParams);
    }

    /**
     * Method to check if the Route Button is showing.  If it should, show it.
     * If not call should be made to hid it.
     *
     * @param should - boolean if the route button should show or not.
     */
    public void onMediaRouteChange(boolean should){
        if (mRouteButton != null){
            // No-op when setAnchorView never inflated the cast button.
            mRouteButton.setVisibility(should ? View.VISIBLE : View.GONE);
        }
    }

    private OnClickListener onSubtitleClickListener = new OnClickListener(){

        @Override
        public void onClick(View v) {
            if (mContext instanceof WidevinePlayer) {
                // The logged label names the state being switched to: "off" while subtitles are
                // currently on.
                ElrorixLogger.logButtonClick(mContext, "toggle subtitle" +
                        (((WidevinePlayer)mContext).isSubtitleOn() ? "off" : "on" ));
                // Button selection is kept equal to the player's subtitle state after the toggle.
                if (((WidevinePlayer)mContext).isSubtitleOn()){
                    if (mSubtitleBtn != null){
                        mSubtitleBtn.setSelected(false);
                    }
                    ((WidevinePlayer)mContext).setSubtitleOn(false);
                } else {
                    if (mSubtitleBtn != null){
                        mSubtitleBtn.setSelected(true);
                    }
                    ((WidevinePlayer)mContext).setSubtitleOn(true);
                }
            }
        }
        
    };

    /**
     * Switches the audio and subtitle tracks of the hosting player if they changed.
     */
    @Override
    public void onAudioSubtitleSelected(int audioPosition, int subtitlePosition) {
        // Hosts that do not implement the selection interface ignore the choice.
        if (mContext instanceof ElrorixMediaAudioSubtitleSelectionInterface) {
            ElrorixMediaAudioSubtitleSelectionInterface mediaInterface = (ElrorixMediaAudioSubtitleSelectionInterface) mContext;
            // A track is switched only when the chosen index differs from the current one, so
            // confirming the current choice changes nothing.
            if (mediaInterface.getSelectedAudioIndex() != audioPosition)
                mediaInterface.setAudioTrack(audioPosition);
            if (mediaInterface.getSelectedSubtitleIndex() != subtitlePosition)
                mediaInterface.setSubtitleTrack(subtitlePosition);
        }
    }
    
    private MediaRouteButton mRouteButton;
    // Will be displayed when the following conditions are satisfied
    // 1. Currently playing video has non-zero subtitle tracks.
    private ImageButton mSubtitleBtn;
    
	/**
	 * Implemented by hosts that offer audio and subtitle track choice. Selections are compared
	 * with the getSelected…Index values before the setters are called.
	 */
	public interface ElrorixMediaAudioSubtitleSelectionInterface {
		String[] getSubtitleList();

		String[] getAudioList();
		
		void setSubtitleTrack(int which);
		
		void setAudioTrack(int which);
		
		int getSelectedAudioIndex();
		
		int getSelectedSubtitleIndex();
		
    }
}
