/*
 * Runs a Chromecast session from route discovery to teardown, and exposes playback control through
 * the nested CastRemoteControl. When a media route is selected, a new GoogleApiClient is built for
 * its device and connected. The receiver app is then launched, and the media and custom-namespace
 * message channels are registered. A connection failure, a failed launch or a receiver app
 * disconnect each end in terminate, which disconnects, reselects the default route and resets the
 * session fields. Status and metadata updates from the RemoteMediaPlayer drive an ongoing
 * notification and a RemoteControlClient for lock-screen and media-button control. init must run
 * before the router, selector or player are used, and onStart and onStop must come in pairs so the
 * router callback is added once and removed once.
 */
package net.elrorix.android.cast;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.elrorix.video.R;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.WebImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.analytics.Trackers;
import net.elrorix.android.data.dao.StreamDAO;
import net.elrorix.android.database.ContentDataSource;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.util.DaoHandler;
import net.elrorix.android.util.utils.APP_ENVIRONMENT_MODE;
import net.elrorix.android.util.utils.F;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.ImageWrapper;
import net.elrorix.android.util.utils.Properties;
import net.elrorix.android.util.utils.StringHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CastControl allows for controlling Chromecast flows in a simple fashion.
 */
public class CastControl {
    /**
     * Receiver application ids chosen by getAppID: the first in production mode, the second in
     * every other environment. The chosen id also filters discovered routes through the selector
     * built in init.
     */
    private static final String CAST_APP_NAME = "YOUR_CAST_APP_ID";
    private static final String DEV_CAST_APP_NAME = "YOUR_DEV_CAST_APP_ID";
    /**
     * Namespace for app-specific JSON messages in both directions. Disconnect requests and
     * getActiveTrackIds queries go out on it, and mElrorixMessageCallbacks only acts on messages
     * that arrive on it.
     */
    private static final String CAST_NAMESPACE = "urn:x-cast:com.wb.elrorix";
    /**
     * Keys of the custom-data JSON attached to each MediaInfo in load. The same keys are read back
     * from the receiver's media status by isPlayingSelectedContent,
     * deleteCurrentPlayingContentStream, isTrailer, isMovie and getQuality, so a key renamed in
     * one place breaks those readers.
     */
    private static final String MEDIAINFO_TAG_RIGHTID = "rightId";
    private static final String MEDIAINFO_TAG_MOVIEID = "movieId";
    private static final String MEDIAINFO_TAG_STREAMID = "streamId";
    private static final String MEDIAINFO_TAG_USERID = "userId";
    private static final String MEDIAINFO_TAG_LICENSEURL = "licenseUrl";
    private static final String MEDIAINFO_TAG_LICENSECUSTOMDATA = "licenseCustomData";
    private static final String MEDIAINFO_TAG_AUTHTOKEN = "authToken";
    private static final String MEDIAINFO_TAG_LASP = "lasp";
    private static final String MEDIAINFO_TAG_SELECTED_SUBTITLE_TRACK = "selectedSubtitle";
    private static final String MEDIAINFO_TAG_MEDIAPROFILE = "mediaProfile";
    /**
     * Volume step on the Cast 0.0 to 1.0 scale; for example, volumeUp moves 0.40 to 0.45 and
     * volumeDown moves it back to 0.40.
     */
    private static final double VOLUME_INCREMENT = 0.05;

    // Fallback delay before terminating when the receiver does not confirm a disconnect
    private static final int CAST_DISCONNECT_TIMEOUT_MS = 5000;

    /**
     * Session client. It is null while no route is selected, rebuilt on each onRouteSelected and
     * cleared in terminate, so most methods check it before use.
     */
    private GoogleApiClient mCastClient;
    /**
     * Replaced with a fresh instance by reInitRemote after every terminate, so media status from
     * an ended session is not reported for the next one.
     */
    private RemoteMediaPlayer mRemoteMediaPlayer;
    /**
     * Metadata of the launched receiver app, set only after a successful launch and cleared by
     * terminate. isApplicationRunning treats null as not running.
     */
    private ApplicationMetadata mClientMetadata;
    private MediaRouter.RouteInfo mCurrentRoute;
    /**
     * Lock-screen and media-button client. It is non-null only after createNotification was
     * granted audio focus; dismissNotification unregisters it and sets it back to null.
     */
    private RemoteControlClient mRemoteControlClient;
    /**
     * Created on the first notification and then reused, so between refreshes only the title and
     * large icon change.
     */
    private NotificationCompat.Builder mNotificationBuilder;
    private ElrorixMediaRouteDialogFactory mDialogFactory;
    private CastRemoteControl mRemote;
    private CastLocalBroadcaster mLocalBroadcaster;
    private Context mContext;
    /**
     * Target of media-button events, the notification content intent and the remote control
     * client's intent.
     */
    private ComponentName mBroadcastComponent;
    private AudioManager mAudioManager;

    /**
     * Static, so every CastControl instance shares the router and selector that the most recent
     * init call created.
     */
    private static MediaRouteSelector mMediaRouteSelector;
    private static MediaRouter mMediaRouter;
    /**
     * Device of the currently selected route. createNotification, refreshNotification, getDeviceId
     * and getDeviceName all treat null as meaning there is no session.
     */
    public CastDevice mSelectedDevice;

    boolean mWaitingForReconnect;
    /**
     * URL of the last poster requested for the notification and remote client. It lets
     * createNotification skip reloading the same image on every status update.
     */
    private Uri mRemoteLastImageUrl;

    /**
     * Both player listeners funnel into refreshNotification. Every status or metadata change from
     * the receiver therefore rebroadcasts locally and then rebuilds or removes the notification.
     */
    private RemoteMediaPlayer.OnStatusUpdatedListener mRemoteStatusUpdatedListener = new RemoteMediaPlayer.OnStatusUpdatedListener() {
        @Override
        public void onStatusUpdated() {
            refreshNotification();
        }
    };

    private RemoteMediaPlayer.OnMetadataUpdatedListener mRemoteMetadataUpdatedListener = new RemoteMediaPlayer.OnMetadataUpdatedListener() {
        @Override
        public void onMetadataUpdated() {
            refreshNotification();
        }
    };

    /**
     * Only a permanent focus loss unregisters the remote control client and the media-button
     * receiver and gives up focus. Every other focus change value is logged and otherwise ignored.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            ElrorixLogger.d("FlxMain",
                    "CastControl.mAudioListener.onAudioFocusChange " + focusChange);
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                mAudioManager.unregisterRemoteControlClient(mRemoteControlClient);
                mAudioManager.unregisterMediaButtonEventReceiver(mBroadcastComponent);
                mAudioManager.abandonAudioFocus(mAudioListener);
            }
        }
    };

    /**
     * Built with the no-argument Handler constructor, so it posts to the Looper of the thread that
     * creates this object. disconnect schedules the fallback terminate on it, and terminate
     * removes any pending one.
     */
    private Handler triggerTerminateHandler = new Handler();
    private Runnable triggerTerminateRunnable = new Runnable() {
        @Override
        public void run() {
            terminate();
        }
    };
    
    /**
     * Number of onStart calls not yet matched by onStop; the router callback is only
     * added on the first start and removed when the count drops back to zero.
     */
    private int castControlStartCount = 0;

    /**
     * Receiver app events. A disconnect of the receiver app ends the local session at once, while
     * a status change is only logged.
     */
    private Cast.Listener mCastClientListener = new Cast.Listener() {
        @Override
        public void onApplicationDisconnected(int statusCode) {
            ElrorixLogger.d("FlxCast",
                    "CastControl.mCastClientListener.onApplicationDisconnected code: " + statusCode);
            terminate();
        }

        @Override
        public void onApplicationStatusChanged() {
            // getApplicationStatus throws IllegalStateException when the client is not connected.
            // The catch logs the event without the status instead of letting the callback fail.
            if (mCastClient != null) {
                try {
                    ElrorixLogger.d("FlxCast",
                            "CastControl.mCastClientListener.onApplicationStatusChanged " +
                                    Cast.CastApi.getApplicationStatus(mCastClient));
                } catch (IllegalStateException e) {
                    ElrorixLogger.d("FlxCast",
                            "CastControl.mCastClientListener.onApplicationStatusChanged");
                }
            }
        }
    };

    /**
     * Route events drive the session: selecting a route starts a connection, unselecting it sends
     * a plain disconnect, and a saved route that reappears is reselected.
     */
    private MediaRouter.Callback mMediaRouterCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteSelected(router, route);
            ElrorixLogger.d("FlxCast",
                    "CastControl.MyMediaRouterCallback.onRouteSelected route: " + route.getName());
            // The CastDevice is read from the route extras. The route id is saved so onRouteAdded
            // can reselect the route later, until disconnect clears it.
            mSelectedDevice = CastDevice.getFromBundle(route.getExtras());
            mCurrentRoute = route;
            ElrorixApplication.setCastLastRoute(route.getId());
            Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions.builder(mSelectedDevice, mCastClientListener);
            // A new client is built on every selection and bound to this device and listener.
            // connect is asynchronous, and its outcome arrives in mConnectionCallbacks or
            // mConnectionFailedListener.
            mCastClient = new GoogleApiClient.Builder(mContext)
                    .addApi(Cast.API, apiOptionsBuilder.build())
                    .addConnectionCallbacks(mConnectionCallbacks)
                    .addOnConnectionFailedListener(mConnectionFailedListener)
                    .build();

            mCastClient.connect();
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteUnselected(router, route);
            ElrorixLogger.d("FlxCast",
                    "CastControl.MyMediaRouterCallback.onRouteUnselected route: " + route.getName());
            // Unselecting is handled as an ordinary disconnect, not a handoff. The receiver is
            // told to stop, and the saved route and session are forgotten.
            disconnect(false);
        }

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteAdded(router, route);
            ElrorixLogger.v("FlxCast",
                    "CastControl.MyMediaRouterCallback.onRouteAdded route: " + route.getName());
            
            // Without an active session, reselect the last used route as soon as it shows up again
            if (mCastClient == null && mCurrentRoute == null &&
                    route.getId().equals(ElrorixApplication.getCastLastRoute())) {
                ElrorixLogger.d("FlxCast",
                        "CastControl.MyMediaRouterCallback.onRouteAdded reconnecting to saved route ID " + route.getId());
                // Selecting the route here fires onRouteSelected, which starts the usual
                // connection flow. The null checks on mCastClient and mCurrentRoute keep this from
                // replacing a session that is already in progress.
                router.selectRoute(route);
            }
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteRemoved(router, route);
            ElrorixLogger.v("FlxCast",
                    "CastControl.MyMediaRouterCallback.onRouteRemoved route: " + route.getName());
        }
    };

    /**
     * After the client connects, the receiver app is launched. Only when the launch succeeds are
     * the message channels registered, because they need the running app session.
     */
    private GoogleApiClient.ConnectionCallbacks mConnectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle connectionHint) {
            ElrorixLogger.d("FlxCast", "CastControl.mConnectionCallbacks.onConnected");
            // This hint flag reports that the receiver app is no longer running, so the session is
            // torn down instead of relaunched.
            if (connectionHint != null && connectionHint.getBoolean(Cast.EXTRA_APP_NO_LONGER_RUNNING)) {
                ElrorixLogger.d("FlxMain",
                        "CastControl.mConnectionCallbacks.onConnected app no longer running");
                terminate();
            }
            else if(mCastClient == null) {
                ElrorixLogger.w("FlxMain",
                        "CastControl.mConnectionCallbacks.onConnected mCastClient is null???");
            }
            else if(!mCastClient.isConnected()) {
                ElrorixLogger.w("FlxMain",
                        "CastControl.mConnectionCallbacks.onConnected mCastClient is not connected???");
            }
            else {
                ElrorixLogger.d("FlxCast",
                        "CastControl.mConnectionCallbacks.onConnected starting app " + getAppID());
                // Launches or joins the receiver app whose id matches the current environment; the
                // launch result arrives asynchronously in the callback below.
                Cast.CastApi.launchApplication(mCastClient, getAppID()).
                        setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>() {
                            @Override
                            public void onResult(Cast.ApplicationConnectionResult result) {
                                if (result.getStatus().isSuccess()) {
                                    mClientMetadata = result.getApplicationMetadata();
                                    ElrorixLogger.d("FlxCast",
                                            "CastControl.mConnectionCallbacks.onConnected launchApplication.onResult success, " +
                                                    "name: " + mClientMetadata.getName());
                                    try {
                                        // The media namespace feeds RemoteMediaPlayer so its
                                        // status listeners fire, and the custom namespace feeds
                                        // mElrorixMessageCallbacks. requestStatus then fetches a
                                        // first status, so the notification catches up with
                                        // anything already playing.
                                        Cast.CastApi.setMessageReceivedCallbacks(mCastClient,
                                                mRemoteMediaPlayer.getNamespace(),
                                                mRemoteMediaPlayer);
                                        Cast.CastApi.setMessageReceivedCallbacks(mCastClient, CAST_NAMESPACE, mElrorixMessageCallbacks);
                                        mRemoteMediaPlayer.requestStatus(mCastClient);
                                    } catch (IOException e) {
                                        ElrorixLogger.e("FlxCast",
                                                "CastControl.mConnectionCallbacks.onConnected " +
                                                        "launchApplication.onResult failed setting message callbacks", e);
                                    } catch (IllegalStateException e) {
                                        ElrorixLogger.e("FlxCast",
                                                "CastControl.mConnectionCallbacks.onConnected " +
                                                        "launchApplication.onResult failed setting message callbacks", e);
                                    }
                                    // Session opened is broadcast even when registering the
                                    // channels threw. getWasLaunched tells listeners whether the
                                    // app was newly started or an existing instance was joined.
                                    mLocalBroadcaster.triggerSessionOpened(result.getWasLaunched());
                                    ElrorixApplication.setCastLastSession(result.getSessionId());
                                }
                                else {
                                    ElrorixLogger.w("FlxCast",
                                            "CastControl.mConnectionCallbacks.onConnected launchApplication.onResult " +
                                                    "failed, status: " + result.getStatus());
                                    // A failed launch leaves a connected client with no app
                                    // session, so terminate disconnects it and returns routing to
                                    // the default route.
                                    terminate();
                                }
                            }
                        });
            }
        }

        // Suspension is only logged. The session fields stay as they are, and no reconnect is
        // started here.
        @Override
        public void onConnectionSuspended(int cause) {
            ElrorixLogger.d("FlxCast",
                    "CastControl.mConnectionCallbacks.onConnectionSuspended cause: " + cause);
        }
    };

    /**
     * Any connection failure ends the session the same way a receiver app disconnect does.
     */
    private GoogleApiClient.OnConnectionFailedListener mConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            ElrorixLogger.d("FlxCast",
                    "CastControl.mConnectionFailedListener.onConnectionFailed result: " + result.getErrorCode());
            terminate();
        }
    };

    /**
     * Handles custom JSON messages of three kinds: an activeTrackIds list, an allowedToDisconnect
     * flag and an error string. The last two are checked independently, so one message may carry
     * both.
     */
    private Cast.MessageReceivedCallback mElrorixMessageCallbacks = new Cast.MessageReceivedCallback() {
        @Override
        public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
            if (CAST_NAMESPACE.equals(namespace)) {
                ElrorixLogger.d("FlxCast",
                        "CastControl.mElrorixMessageCallbacks.onMessageReceived namespace " +
                                namespace + " got message: " + message);
                try {
                    JSONObject obj = new JSONObject(message);
                    if (obj.has("activeTrackIds")) {
                        JSONArray trackArray = (JSONArray) obj.get("activeTrackIds");
                        // Track id 0 is the Off track that load adds, and subtitle tracks are
                        // numbered from 1. For example, [2] turns captions on, while [0] or an
                        // empty list turns them off.
                        if (trackArray.length() > 0 && (int) trackArray.get(0) > 0) {
                            mRemote.mIsCaptionEnabled = true;
                        }
                        else {
                            mRemote.mIsCaptionEnabled = false;
                        }
                    }
                    else {
                        if (obj.has("allowedToDisconnect")) {
                            // The receiver's confirmation of a disconnect request. Terminating
                            // here also removes the 5000 ms fallback that disconnect scheduled.
                            if (obj.getBoolean("allowedToDisconnect")) {
                                terminate();
                            }
                        }
                        if (obj.has("error")) {
                        	String errorMessage = obj.getString("error");
                        	// LOAD_FAILED is replaced by a localized message and tracked as an
                        	// analytics event before being broadcast. Any other error string
                        	// reaches listeners unchanged.
                        	if("LOAD_FAILED".equals(errorMessage)) {

                        		errorMessage = mContext.getResources().getString(R.string.cast_load_failed);
                        		String title = null;
                        		CastControl.trackEvent("UnsupportedTitle", title);
             
                        	}
                        	
                            mLocalBroadcaster.triggerError(errorMessage);
                        }
                    }
                } catch (JSONException e) {
                    // A malformed message is logged and dropped without changing any state.
                    ElrorixLogger.w("FlxCast",
                            "CastControl.mElrorixMessageCallbacks.onMessageReceived error decoding message", e);
                }
            }
        }
    };

    /**
     * Constructor
     */
    public CastControl(Context context) {
        mContext = context;
        // Session opened and ended, refresh, error and play-start events all go out through this
        // broadcaster.
        mLocalBroadcaster = CastLocalBroadcaster.get(mContext);
        mDialogFactory = new ElrorixMediaRouteDialogFactory();
        // Media button intents go to CastBroadcastReceiver in the com.elrorix.video package.
        mBroadcastComponent = new ComponentName("com.elrorix.video", CastBroadcastReceiver.class.getName());
        // The audio manager handles focus requests and the registration of the remote control
        // client and media-button receiver.
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Init the cast system, needs to be called before using other methods in this class
     */
    public void init() {
        // The router and selector are stored in static fields. The selector matches only routes
        // that support the receiver app for the current environment, and reInitRemote then
        // supplies a fresh player and remote.
        mMediaRouter = MediaRouter.getInstance(mContext);
        mMediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(getAppID()))
                .build();
        reInitRemote();
    }

    /**
     * Replaces the player and remote control, and attaches the two status listeners. The new
     * player reports no media status until a status request or load returns, and the new
     * CastRemoteControl starts with captions off.
     */
    public void reInitRemote() {
        mRemoteMediaPlayer = new RemoteMediaPlayer();
        mRemoteMediaPlayer.setOnStatusUpdatedListener(mRemoteStatusUpdatedListener);
        mRemoteMediaPlayer.setOnMetadataUpdatedListener(mRemoteMetadataUpdatedListener);
        mRemote = new CastRemoteControl(this);
    }

    /**
     * Creates and displays a notification for controlling the current video playback.
     * In order to control the video from the notification remote, we also need to create
     * a RemoteControlClient and register it against the audio service
     */
    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void createNotification() {
        ElrorixLogger.v("FlxCast", "CastControl.createNotification");
        // Without a device or client there is nothing to show; this guard returns without touching
        // the existing notification or remote client.
        if (mSelectedDevice == null || mCastClient == null) {
             return;
        }

        MediaStatus mediaStatus = mRemoteMediaPlayer.getMediaStatus();
        // A missing status, an idle player or missing media info removes the notification and
        // releases audio focus, so stale media is not shown.
        if (mediaStatus == null || mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE ||
                mediaStatus.getMediaInfo() == null) {
            ElrorixLogger.d("FlxCast",
                    "CastControl.createNotification video not playing");
            dismissNotification();
            return;
        }

        // Icons, priority, intents and the two actions are set only when the builder is first
        // created. Later calls change only the title and the large icon.
        if (mNotificationBuilder == null) {
            ElrorixLogger.d("FlxCast",
                    "CastControl.createNotification builder is null, creating");
            mNotificationBuilder = new NotificationCompat.Builder(mContext);

            Resources res = mContext.getResources();
            String castingToString = res.getString(R.string.playing_on_str, mSelectedDevice.getFriendlyName());

            Intent castIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            castIntent.setComponent(mBroadcastComponent);
            // Tapping the notification fires the media-button intent at the broadcast component.
            PendingIntent pendingLaunchIntent = PendingIntent.getActivity(mContext, 0, castIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            Bitmap largeIconBmp = BitmapFactory.decodeResource(res, R.drawable.icon_launcher_alt);
            // On API 21 and later the notification gets high priority and on older versions low
            // priority; the rest of the setup is the same.
            if (Build.VERSION.SDK_INT >= 21) {
                mNotificationBuilder.setContentText(castingToString)
                        .setContentIntent(pendingLaunchIntent)
                        .setOngoing(true)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setSmallIcon(R.drawable.mr_ic_media_route_off_holo_dark)
                        .setLargeIcon(largeIconBmp);
            } else {
                mNotificationBuilder.setContentText(castingToString)
                        .setContentIntent(pendingLaunchIntent)
                        .setOngoing(true)
                        .setPriority(Notification.PRIORITY_LOW)
                        .setSmallIcon(R.drawable.mr_ic_media_route_off_holo_dark)
                        .setLargeIcon(largeIconBmp);
            }

            String playPauseStr = res.getString(R.string.cast_action_playpause);
            String stopStr = res.getString(R.string.cast_action_disconnect);
            // Both actions use pending intents built by CastBroadcastReceiver, one to toggle play
            // and pause and one to disconnect.
            mNotificationBuilder.addAction(R.drawable.ic_media_playpause_flat, playPauseStr,
                    CastBroadcastReceiver.getPauseIntent(mContext))
                    .addAction(R.drawable.ic_clear_normal, stopStr,
                            CastBroadcastReceiver.getStopIntent(mContext));
        }  
        
        if (mRemoteControlClient == null) {
            ElrorixLogger.d("FlxCast",
                    "CastControl.createNotification remote client is null, creating");
            // Focus is requested before the client is registered. Registration happens only when
            // focus is granted; if it is refused, the field is reset to null so the next refresh
            // tries again.
            final int result = mAudioManager.requestAudioFocus(
                    mAudioListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            mRemoteControlClient = new RemoteControlClient(CastBroadcastReceiver.getRemoteIntent(mContext,mBroadcastComponent));
            // Declares which media keys the client accepts: play/pause, play, pause and stop.
            mRemoteControlClient.setTransportControlFlags(
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                    RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                    RemoteControlClient.FLAG_KEY_MEDIA_STOP);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mAudioManager.registerMediaButtonEventReceiver(mBroadcastComponent);
                mAudioManager.registerRemoteControlClient(mRemoteControlClient);
                Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                mediaButtonIntent.setComponent(mBroadcastComponent);
                mAudioManager.setMode(AudioManager.MODE_CURRENT);
                mMediaRouter.addRemoteControlClient(mRemoteControlClient);
            }
            else {
                ElrorixLogger.w("FlxCast",
                        "CastControl.createNotification couldn't get audio focus");
                mRemoteControlClient = null;
            }
        }
        
        // The title is set on every call because the reused builder would otherwise keep the
        // previous media's title.
        String mediaTitle = mediaStatus.getMediaInfo().getMetadata().
                getString(MediaMetadata.KEY_TITLE);
        mNotificationBuilder.setContentTitle(mediaTitle);
        
        Notification n = mNotificationBuilder.build();
        NotificationManager nm = (NotificationManager) mContext.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Id 2 is shared with the poster callback and dismissNotification. A notify with the same
        // id replaces the existing notification in place.
        nm.notify(2, n);

        if (mRemoteControlClient != null) {
            int state;
            // Maps Cast player states onto RemoteControlClient states. Any state not listed,
            // including unknown, becomes PLAYSTATE_ERROR.
            switch (mediaStatus.getPlayerState()) {
                case MediaStatus.PLAYER_STATE_BUFFERING:
                    state = RemoteControlClient.PLAYSTATE_BUFFERING;
                    break;
                case MediaStatus.PLAYER_STATE_IDLE:
                    state = RemoteControlClient.PLAYSTATE_STOPPED;
                    break;
                case MediaStatus.PLAYER_STATE_PAUSED:
                    state = RemoteControlClient.PLAYSTATE_PAUSED;
                    break;
                case MediaStatus.PLAYER_STATE_PLAYING:
                    state = RemoteControlClient.PLAYSTATE_PLAYING;
                    break;
                default:
                    state = RemoteControlClient.PLAYSTATE_ERROR;
                    break;
            }
            
            // From API 18 the current position and a speed of 1.0 are passed. Seeks from the lock
            // screen arrive in milliseconds and are converted to seconds for
            // CastRemoteControl.seek; for example, 90500 ms becomes 90.
            if (F.API_LEVEL >= 18) {
                mRemoteControlClient.setPlaybackState(state,
                    mRemoteMediaPlayer.getApproximateStreamPosition(), 1.0f);
                mRemoteControlClient.setPlaybackPositionUpdateListener(
                        new RemoteControlClient.OnPlaybackPositionUpdateListener() {
                            @Override
                            public void onPlaybackPositionUpdate(long newPositionMs) {
                                if (mRemote != null) {
                                    mRemote.seek(newPositionMs / 1000L);
                                }
                            }
                        });
            } else {
                mRemoteControlClient.setPlaybackState(state);
            }
            
            // Passing false keeps the existing metadata, such as artwork. Title, the playing-on
            // text as album and the stream duration in milliseconds are overwritten.
            RemoteControlClient.MetadataEditor editor = mRemoteControlClient . editMetadata(false);
            editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, mediaTitle);
            editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM,
                    mContext.getResources().getString(R.string.playing_on_str, getDeviceName()));
            editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, mediaStatus.getMediaInfo().getStreamDuration());
            editor.apply();
        }
        
        // Only the first image is used as the poster, and it is fetched only when its URL differs
        // from the last one requested.
        if (mediaStatus.getMediaInfo().getMetadata().hasImages()) {
            List<WebImage> images = mediaStatus.getMediaInfo().getMetadata().getImages();
            WebImage poster = images.get(0);
            if (!poster.getUrl().equals(mRemoteLastImageUrl)) {
                
                if (mNotificationBuilder != null) {
                    // The notification copy is requested at the platform large-icon size. Its
                    // callback falls back to the launcher icon when no bitmap arrives, then
                    // reposts the notification under id 2.
                    ImageWrapper.instance().getBitmap(poster.getUrl().toString(),
                            new Handler(new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    Bitmap bitmap = (Bitmap) msg.obj;
                                    boolean handled;
                                    // Returns false without reposting when no builder exists, and
                                    // true once the icon has been applied and the notification
                                    // reposted.
                                    if (mNotificationBuilder == null) {
                                        handled = false;
                                    }
                                    else {
                                        if (bitmap == null) {
                                            bitmap = BitmapFactory.decodeResource(
                                                    mContext.getResources(),
                                                    R.drawable.icon_launcher_alt);
                                        }

                                        NotificationManager nm = (NotificationManager) mContext.getSystemService(
                                                Context.NOTIFICATION_SERVICE);
                                        mNotificationBuilder.setLargeIcon(bitmap);
                                        nm.notify(2, mNotificationBuilder.build());
                                        handled = true;
                                    }
                                    return handled;
                                }
                            }),
                            android.R.dimen.notification_large_icon_width,
                            android.R.dimen.notification_large_icon_height);
                }
                
                if (mRemoteControlClient != null) {
                    // A second fetch, without size arguments, supplies artwork for the remote
                    // control client. If the client has been released by the time the image
                    // arrives, the callback does nothing.
                    ImageWrapper.instance().getBitmap(poster.getUrl().toString(),
                            new Handler(new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    boolean handled = false;
                                    Bitmap bitmap = (Bitmap) msg.obj;
                                    if (mRemoteControlClient != null) {
                                        RemoteControlClient.MetadataEditor editor = mRemoteControlClient.editMetadata(false);
                                        editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmap);
                                        editor.apply();
                                        handled = true;
                                    }
                                    return handled;
                                }
                            }));
                }
                
                // Recorded when the requests are made, not when they finish, so a failed image
                // load is not retried until the poster URL changes.
                mRemoteLastImageUrl = poster.getUrl();
            }
        }
    }

    /**
     * Removes the notification from the notification bar;
     */
    public void dismissNotification() {
        // Cancels notification id 2. If a remote control client exists, gives up audio focus and
        // detaches the client from the audio service and router; setting it to null makes the next
        // createNotification request focus again.
        ElrorixLogger.d("FlxCast",
                "CastControl.dismissNotification dismissing notifications");
        NotificationManager nm = (NotificationManager) mContext.getSystemService(
                Context.NOTIFICATION_SERVICE);
        nm.cancel(2);
        if (mRemoteControlClient != null) {
            ElrorixLogger.d("FlxCast",
                    "CastControl.dismissNotification dismissing remote");
            mAudioManager.abandonAudioFocus(mAudioListener);
            mAudioManager.unregisterRemoteControlClient(mRemoteControlClient);
            mAudioManager.unregisterMediaButtonEventReceiver(mBroadcastComponent);
            mMediaRouter.removeRemoteControlClient(mRemoteControlClient);
            mRemoteControlClient = null;
        }
    }

    /**
     * Refreshes the notification and broadcaster from a change in media state
     */
    private void refreshNotification() {
        ElrorixLogger.v("FlxCast", "CastControl.refreshNotification");
        // Listeners are told about the change first, even when there is no session.
        mLocalBroadcaster.triggerRefresh();
        if (mSelectedDevice != null && mCastClient != null) {
            // If a video is playing, show the notification, otherwise take it down
            if (mRemoteMediaPlayer.getMediaStatus() != null &&
                    mRemoteMediaPlayer.getMediaStatus().getPlayerState() !=
                            MediaStatus.PLAYER_STATE_IDLE) {
                createNotification();
            }
            else {
                dismissNotification();
            }
        }
        else {
            dismissNotification();
        }
    }

    /**
     * Initializes a MediaRouteActionProvider for ActionBars.
     */
    public void initRouteButton(MediaRouteActionProvider mediaRouteActionProvider) {
        // Attach the MediaRouteSelector to the provider so the list of routes
        // are those which are compatible with your cast call sequence
        mediaRouteActionProvider.setRouteSelector(mMediaRouteSelector);

        // Use the app's own route chooser dialog
        mediaRouteActionProvider.setDialogFactory(mDialogFactory);
    }

    /**
     * Initializes a mediaroute button for non-activity screens
     */
    public void initRouteButton(MediaRouteButton mediaRouteButton) {
        // Attach the MediaRouteSelector to the button so the list of routes
        // are those which are compatible with your cast call sequence
        mediaRouteButton.setRouteSelector(mMediaRouteSelector);

        // Use the app's own route chooser dialog
        mediaRouteButton.setDialogFactory(mDialogFactory);
    }

    /**
     * Retrieve the correct cast app id depending on the build
     */
    public String getAppID() {
        // Production builds use the production receiver id; every other environment mode falls
        // through to the development id.
        return (ElrorixApplication.getAppEnvironment() == APP_ENVIRONMENT_MODE.PRODUCTION_MODE)
                ? CAST_APP_NAME : DEV_CAST_APP_NAME;
    }

    /**
     * Retrieve the id of the selected cast device, null if not available
     */
    public String getDeviceId() {
        // Returns null when Google Play services are unavailable, not only when no device is
        // selected.
        return (isAvailable() && mSelectedDevice != null) ? mSelectedDevice.getDeviceId() : null;
    }

    /**
     * @return true if cast is supported on the device and available, returns false otherwise
     */
    public static boolean isAvailable() {
        // Static and based on the application context, so it can be called before any CastControl
        // exists. The Google TV code path returns false without checking Play services.
        boolean available;
        if(Properties.instance().isGoogleTvCodepath()) {
            available = false;
            ElrorixLogger.i("FlxCast",
                    "CastControl.isAvailable false due to platform");
        }
        else {
            int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(
                    ElrorixApplication.getContext());
            if(result != ConnectionResult.SUCCESS) {
                available = false;
                ElrorixLogger.w("FlxCast",
                        "CastControl.isAvailable failed GPSA check with result " + result);
            }
            else {
                available = true;
            }
        }
        return available;
    }

    /**
     * Ends the session whether or not one exists. With no client it still selects the default
     * route, dismisses the notification, broadcasts session ended and rebuilds the player.
     */
    public void terminate() {
    	ElrorixLogger.d("FlxCast",
                "CastControl.terminate");
        // Removes any fallback terminate scheduled by disconnect, so it cannot run a second
        // teardown later.
        triggerTerminateHandler.removeCallbacks(triggerTerminateRunnable);

        // Only a connected client is disconnected and reported to analytics.
        if (mCastClient != null && mCastClient.isConnected()) {
            mCastClient.disconnect();

            trackEvent("Disconnected");
        }

        // Selecting the default route moves media routing back to the phone, away from the cast
        // route.
        MediaRouter.RouteInfo defaultRoute = mMediaRouter.getDefaultRoute();
        defaultRoute.select();
        
        dismissNotification();
        mLocalBroadcaster.triggerSessionEnded();
        mClientMetadata = null;
        mCurrentRoute = null;
        mSelectedDevice = null;
        mCastClient = null; // Need to reinitialize the cast client
        reInitRemote();
    }

    /**
     * The router callback is added only on the first start. For example, if two screens call
     * onStart and then one calls onStop, the count is 1 and discovery keeps running until the
     * second onStop.
     */
    public void onStart() {
    	if(castControlStartCount == 0)
    	{
    		ElrorixLogger.d("FlxCast",
                    "CastControl.onStart");
	        // If init was never called, onStart calls it here so the router exists before the
	        // callback is added.
	        if (mMediaRouter == null) {
	            ElrorixLogger.w("FlxCast",
	                    "CastControl.onStart mMediaRouter is null");
	            init(); // will setup mMediaRouter
	        }
	
	        // The discovery request flag keeps route scanning active while the callback stays
	        // registered.
	        mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    	}
    	castControlStartCount++;
		
    }

    public void onStop() {
    	// When the count returns to zero, the router callback is removed and the local
    	// broadcaster's event listener is unregistered.
    	castControlStartCount--;
    	
    	if(castControlStartCount == 0) {
    		ElrorixLogger.d("FlxCast", "CastControl.onStop");
            mMediaRouter.removeCallback(mMediaRouterCallback);
            mLocalBroadcaster.unregisterEventListener();
        }
    }

    /**
     * @return true when Elrorix is currently running on a casting remote device, false otherwise.
     */
    public boolean isApplicationRunning() {
        // True only when Play services are available, the client is connected, launch metadata
        // exists and the launched app id equals getAppID; any other receiver app on the device
        // counts as not running.
        boolean appRunning, canCast;

        appRunning = false;
        canCast = isAvailable() && mCastClient != null && mCastClient.isConnected() && mClientMetadata != null;
        if (canCast) {
            appRunning = getAppID().equals(mClientMetadata.getApplicationId());
        }

        return appRunning;
    }

 
    /**
     * @return true when a cast device is visible
     */
    public boolean isRouteVisible() {
        // Flags 0 means the check uses the router's default matching against the selector. It
        // returns false before init because the router is still null.
        return isAvailable() && mMediaRouter != null &&
                mMediaRouter.isRouteAvailable(mMediaRouteSelector, 0);
    }

    /**
     * @return reference to a CastRemoteControl
     */
    public CastRemoteControl getExternalRemote() {
        return mRemote;
    }

    /**
     * Retrieve the current casting device, null if not connected
     */
    public String getDeviceName() {
        return (isAvailable() && mSelectedDevice != null) ? mSelectedDevice.getFriendlyName() : null;
    }

    private void reconnectChannels() {
        mCastClient.connect();
    }

    /**
     * The status reply comes back through mRemoteStatusUpdatedListener, which broadcasts a refresh
     * and updates the notification.
     */
    public void refresh() {
        ElrorixLogger.v("FlxCast", "CastControl.refresh");
        if (mRemoteMediaPlayer != null && mSelectedDevice != null && mCastClient != null &&
                mCastClient.isConnected()) {
            mRemoteMediaPlayer.requestStatus(mCastClient);
        }
    }

    public boolean isCasting() {
        boolean canCast, casting;
        casting = false;

        // Buffering, paused and playing count as casting; idle, unknown and a missing status do
        // not.
        canCast = isAvailable() && (mCastClient != null && mCastClient.isConnected()) && mRemoteMediaPlayer.getMediaStatus() != null;
        if (canCast) {
            int state = mRemoteMediaPlayer.getMediaStatus().getPlayerState();
            casting = state != MediaStatus.PLAYER_STATE_IDLE && state != MediaStatus.PLAYER_STATE_UNKNOWN;
        }

        return casting;
    }

    /**
     * Compares the requested rights id with the one in the receiver's current custom data, but
     * only when both agree on having a license URL. Any exception, such as a missing status,
     * returns false.
     */
    private boolean isPlayingSelectedContent(String rightId, boolean trailer) {
        String currentPlayingRid, licenseUrl;

        if (mRemoteMediaPlayer != null) {
            try {
                MediaStatus status = mRemoteMediaPlayer.getMediaStatus();
                currentPlayingRid = (String) status.getMediaInfo().getCustomData().get(MEDIAINFO_TAG_RIGHTID);
                licenseUrl = (String) status.getMediaInfo().getCustomData().get(MEDIAINFO_TAG_LICENSEURL);
                // Example: a request for rights R1 with a license URL, while the receiver plays R1
                // with a non-empty license URL, returns true. If the receiver's license URL were
                // empty, the result would be false even for R1.
                if ((StringHelper.isEmpty(licenseUrl) && trailer) || (!StringHelper.isEmpty(licenseUrl) && !trailer)) {
                    return rightId.equals(currentPlayingRid);
                }
            } catch (Exception e) {
            }
        }

        return false;
    }

    /**
     * Reads the stream id and lasp of the current media and deletes that stream with the current
     * position in seconds. It must run before new media replaces the status, because afterwards
     * the old stream id can no longer be read.
     */
    private void deleteCurrentPlayingContentStream() {
        //Cleanup any current streams in use
        String streamId, lasp;

        if (mRemoteMediaPlayer != null) {
            try {
                MediaStatus status = mRemoteMediaPlayer.getMediaStatus();
                streamId = (String) status.getMediaInfo().getCustomData().get(MEDIAINFO_TAG_STREAMID);
                lasp = (String) status.getMediaInfo().getCustomData().get(MEDIAINFO_TAG_LASP);

                // With no stream id there is no stream to delete. Any exception, such as a missing
                // status or custom data, is swallowed.
                if (!StringHelper.isEmpty(streamId)) {
                    StreamDAO.streamDelete(streamId, (int) mRemote.getPosition(), lasp, null);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Asks the receiver for its active track ids. The answer comes back through
     * mElrorixMessageCallbacks and sets mIsCaptionEnabled.
     */
    private void requestSubtitleSelectionUpdate() {
        // Any failure, including a null client, is swallowed, and mIsCaptionEnabled keeps its last
        // value.
        try {
            JSONObject obj = new JSONObject();
            obj.put("method", "getActiveTrackIds");
            Cast.CastApi.sendMessage(mCastClient, CAST_NAMESPACE, obj.toString());
        }
        catch (Exception ex) {
            // This is not critical, so no need for reporting on error
        }
    }

    /**
     * A user or handoff disconnect: it forgets the saved route and session, deletes the current
     * stream and asks the receiver to stop. The receiver's confirmation, or a timeout, then calls
     * terminate.
     */
    public void disconnect(boolean forHandoff) {
        ElrorixLogger.d("FlxCast",
                "CastControl.disconnect handing off: " + forHandoff);
        dismissNotification();
        ElrorixApplication.setCastLastRoute(null); // Explicit disconnect, so forget the last route
        ElrorixApplication.setCastLastSession(null); // See above
        
        // Stream cleanup runs here, while the receiver's custom data is still readable, before
        // terminate replaces the player.
        deleteCurrentPlayingContentStream();
        
        if(mCastClient != null && mCastClient.isConnected()) {
            // Starting a safe timer here to disconnect if the remote doesn't do it
            triggerTerminateHandler.removeCallbacks(triggerTerminateRunnable);
            // Any earlier pending fallback is removed first, so only one terminate is queued. A
            // receiver reply with allowedToDisconnect normally ends the session sooner.
            triggerTerminateHandler.postDelayed(triggerTerminateRunnable, CAST_DISCONNECT_TIMEOUT_MS);
            
            try {
                JSONObject disconnectObj = new JSONObject();
                // A handoff sends disconnectAndResumeOnDevice, and a plain disconnect sends
                // disconnect.
                if (!forHandoff) {
                    disconnectObj.put("disconnect", true);
                }
                else {
                    disconnectObj.put("disconnectAndResumeOnDevice", true);
                }
                Cast.CastApi.sendMessage(mCastClient, CAST_NAMESPACE, disconnectObj.toString());
            } catch (JSONException je) {
                ElrorixLogger.w("FlxCast",
                        "CastControl.disconnect error", je);
                terminate();
            }
        } else {
            // With no connected client there is no receiver to notify, so the session is torn down
            // at once.
            terminate();
        }
    }
    
    /**
     * All Chromecast analytics share the same path, category and label base. The two-argument
     * overload also passes a label and a value of 0.
     */
    public static void trackEvent(String action) {
        Trackers.instance().trackEvent("/chromecast",
                "Chromecast",
                "Chromecast",
                action);
    }
    
    public static void trackEvent(String action, String label) {
        Trackers.instance().trackEvent("/chromecast",
                "Chromecast",
                "Chromecast",
                action,
                label,
                0);
    }
    
    /**
     * CastRemoteControl encompasses all remote->app messaging methods for the CastControl.
     */
    public static class CastRemoteControl {
        /**
         * Written by mElrorixMessageCallbacks from the receiver's active-track reply and reset to
         * false by each load; isCaptionsEnabled returns it.
         */
        boolean mIsCaptionEnabled = false;
        private CastControl mCastControl;

        /**
         * Constructor
         */
        protected CastRemoteControl(CastControl castControl) {
            mCastControl = castControl;
        }

        /**
         * The answer arrives asynchronously, so isCaptionsEnabled may still report the old value
         * right after this call.
         */
        public void refreshSubtitleStatus() {
            mCastControl.requestSubtitleSelectionUpdate();
        }

        /**
         * Turns a CastMediaInfo into a MediaInfo and loads it on the receiver. It first skips
         * requests without a movie id and content that is already playing, and it deletes the
         * previous stream before loading.
         */
        public void load(final CastMediaInfo castMediaInfo) {

            // A movie id is required even for rights-based content; without one nothing is loaded.
            if (StringHelper.isEmpty(castMediaInfo.movieId)) {
                ElrorixLogger.w("FlxCast",
                        "CastControl.CastRemoteControl.load movieId is 0");
                return;
            }
            // The trailer flag is true when no license URL was given. If the receiver already
            // plays these rights in the same mode, only the caption state is refreshed.
            if (mCastControl.isPlayingSelectedContent(castMediaInfo.rightsId, StringHelper.isEmpty(castMediaInfo.licenseUrl))) {
                mCastControl.requestSubtitleSelectionUpdate(); // Post load logic
                return; //Checking for the playing content the user wants before doing work
            }

            mCastControl.deleteCurrentPlayingContentStream();

            // Local lookup by rights id and user id. When nothing is found, load stops here, after
            // the previous stream has already been deleted.
            ContentLocker movie = ContentDataSource.getContentLockerByRightsId(castMediaInfo.rightsId, ElrorixApplication.getUserID());
            if (movie == null) {
                ElrorixLogger.w("FlxCast",
                        "CastControl.CastRemoteControl.load movie is null");
                return;
            }

            // The handler receives this same ContentLocker through sendSuccessMessage and builds
            // the MediaInfo inside handleMessage.
            DaoHandler loadMovieSuccess = new DaoHandler() {
                @Override
                public void handleMessage(Message msg) {
                    ContentLocker movie = (ContentLocker) getMsgObj();
                    if (movie == null) {
                        ElrorixLogger.w("FlxCast",
                                "CastControl.CastRemoteControl.loadMovieSuccess movie is null");
                        return;
                    }
                    JSONObject metadataJson = new JSONObject();
                    try {
                        // Rights-based content carries license, stream and user data, with
                        // subtitle track 0 selected. Content without a rights id carries only the
                        // movie id, which is what isTrailer and isMovie test later.
                        if (!StringHelper.isEmpty(castMediaInfo.rightsId)) {
                            metadataJson.put(MEDIAINFO_TAG_RIGHTID, castMediaInfo.rightsId);
                            metadataJson.put(MEDIAINFO_TAG_STREAMID, castMediaInfo.streamId);
                            metadataJson.put(MEDIAINFO_TAG_USERID, ElrorixApplication.getUserID());
                            metadataJson.put(MEDIAINFO_TAG_LICENSEURL, castMediaInfo.licenseUrl);
                            metadataJson.put(MEDIAINFO_TAG_LICENSECUSTOMDATA, castMediaInfo.licenseCustomData);
                            metadataJson.put(MEDIAINFO_TAG_SELECTED_SUBTITLE_TRACK, 0);
                            // The auth token is added only when one exists and the lasp equals the
                            // WB value of ContentLocker.Lasp.
                            if (!StringHelper.isEmpty(ElrorixApplication.getAuthToken()) && ContentLocker.Lasp.WB.toString().equals(castMediaInfo.lasp)) {
                                metadataJson.put(MEDIAINFO_TAG_AUTHTOKEN, ElrorixApplication.getAuthToken());
                            }
                        }
                        else {
                            metadataJson.put(MEDIAINFO_TAG_MOVIEID, castMediaInfo.movieId);
                        }
                    } catch (JSONException e) {
                    }

                    MediaMetadata mediaMetadata = new MediaMetadata();
                    mediaMetadata.putString(MediaMetadata.KEY_TITLE, movie.getName());

                    String posterUrl = movie.getChromeCastPosterURL();
                    // A poster is attached only when a URL exists; createNotification and
                    // getImageUrl read the first image of this list.
                    if(posterUrl != null) mediaMetadata.addImage(new WebImage(Uri.parse(posterUrl)));
                    
                    //Default to off
                    mCastControl.mRemote.mIsCaptionEnabled = false;

                    MediaInfo mediaInfo;
                    // isTrailer() here reads the media status the receiver currently reports, not
                    // castMediaInfo. Subtitle tracks get ids from 1 upward and the Off track, id
                    // 0, is added last; two subtitles give the ids 1, 2, 0.
                    if(!isTrailer() && castMediaInfo.subtitleList != null
                            && castMediaInfo.subtitleList.size() > 0) {
                        List<MediaTrack> tracks = new ArrayList<>();
                        for(int i = 0; i < castMediaInfo.subtitleList.size(); i++) {
                            MediaTrack subtitle = new MediaTrack.Builder(i + 1, MediaTrack.TYPE_TEXT)
                                    .setName("English")
                                    .setSubtype(MediaTrack.SUBTYPE_CAPTIONS)
                                    .setContentId(castMediaInfo.subtitleList.get(i).getSubtitleURL())
                                    .setContentType("application/ttml+xml")
                                    .setLanguage(castMediaInfo.subtitleList.get(i).getLocale())
                                    .build();
                            tracks.add(subtitle);
                        }
                        // The Off track has an empty language, which setCaptionsEnabled relies on
                        // to skip it when choosing a track to enable.
                        MediaTrack offSubtitle = new MediaTrack.Builder(0, MediaTrack.TYPE_TEXT)
                                .setName("Off")
                                .setSubtype(MediaTrack.SUBTYPE_CAPTIONS)
                                .setContentId("")
                                .setContentType("application/ttml+xml")
                                .setLanguage("")
                                .build();
                        tracks.add(offSubtitle);
                        mediaInfo = new MediaInfo.Builder(castMediaInfo.mediaUrl)
                                .setCustomData(metadataJson)
                                .setContentType("video/mp4")
                                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                                .setMetadata(mediaMetadata)
                                .setMediaTracks(tracks)
                                .build();
                    }
                    else {
                        mediaInfo = new MediaInfo.Builder(castMediaInfo.mediaUrl)
                                .setCustomData(metadataJson)
                                .setContentType("video/mp4")
                                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                                .setMetadata(mediaMetadata)
                                .build();
                    }

                    ElrorixLogger.d("FlxCast", "CastControl.CastRemoteControl.load loading movie " + movie.getName());
                    // castMediaInfo.position is in seconds; loadMedia converts it to milliseconds.
                    loadMedia(mediaInfo, castMediaInfo.position);

                    // A rights id marks a movie playback and a movie id alone marks a trailer
                    // playback for analytics.
                    if (!StringHelper.isEmpty(castMediaInfo.rightsId)) {
                        trackEvent("MoviePlayback", movie.getName());
                    }
                    else if (!StringHelper.isEmpty(castMediaInfo.movieId)) {
                        trackEvent("TrailerPlayback", movie.getName());
                    }
                }
            };

            loadMovieSuccess.sendSuccessMessage(movie);
        }

        private void loadMedia(MediaInfo mediaInfo, long position) {
            ElrorixLogger.d("FlxCast", "CastControl.CastRemoteControl.loadMedia with metadata at position " + position);
            // Loads with autoplay on at the requested position converted to milliseconds; for
            // example, 95 seconds becomes 95000 ms.
            mCastControl.mRemoteMediaPlayer.load(mCastControl.mCastClient, mediaInfo, true, position * 1000L).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                @Override
                public void onResult(RemoteMediaPlayer.MediaChannelResult result) {

                    if (result.getStatus().isSuccess()) {
                    	// Each successful load schedules a one-shot check on a new Timer thread
                    	// 20000 ms later. A failure broadcasts the Play services error string for
                    	// the status code.
                    	Timer time = new Timer();
                        TimerTask task = new MyTimerTask();
                        time.schedule(task, 20000);
                    } else {
                        ElrorixLogger.w("FlxCast",
                                "CastControl.CastRemoteControl.loadMedia listener.onResult error status: " +
                                        result.getStatus());
                        mCastControl.mLocalBroadcaster.triggerError(GooglePlayServicesUtil.getErrorString(result.getStatus().getStatusCode()));
                    }
                }
            });
        }

        // Runs once, 20 seconds after a successful load: unless playback is running,
        // nudges the position by a second and reports that play has started
        private class MyTimerTask extends TimerTask {
			@Override
			public void run() {
				try {
					// Runs on the Timer thread. Any exception, such as a missing status, is
					// swallowed and the task simply ends.
					int stat = mCastControl.mRemoteMediaPlayer.getMediaStatus().getPlayerState();
					if (stat != MediaStatus.PLAYER_STATE_PLAYING) {
						// Do the restart trick if state is not PLAYING
						long currentPositionInMilli = mCastControl.mRemote.getPosition();
						// getPosition returns seconds, so the nudge is one second. For example, at
						// 300 seconds it seeks to 299, and at 0 it seeks to 1 so the position
						// never goes negative.
						if (currentPositionInMilli > 0) {
							mCastControl.mRemote.seek(currentPositionInMilli - 1);
						} else {
							mCastControl.mRemote.seek(currentPositionInMilli + 1);
						}
						
						// Play start is broadcast after the nudge, only when the player was not
						// already playing.
						mCastControl.mLocalBroadcaster.triggerPlayStart();
						ElrorixLogger.d("TAG_CAST_TIME","20 sec thing triggered");
					}
				} catch (Exception e) {
				}
			};
		}
        
        /**
         * May return null when no status has been received yet; getMediaInfo and the getters below
         * handle that case.
         */
        private MediaStatus getMediaStatus() {
            return mCastControl.mRemoteMediaPlayer.getMediaStatus();
        }

        private MediaInfo getMediaInfo() {
            MediaStatus status = getMediaStatus();
            return (status == null) ? null : status.getMediaInfo();
        }

        /**
         * An IllegalStateException from a disconnected client is logged, not rethrown; the same
         * holds for stop.
         */
        public void play() {
            ElrorixLogger.d("FlxCast", "CastControl.CastRemoteControl.play");
            try {
                mCastControl.mRemoteMediaPlayer.play(mCastControl.mCastClient);
            } catch (IllegalStateException e) {
                ElrorixLogger.e("FlxCast",
                        "CastControl.CastRemoteControl.play error", e);
            }
        }

        public void stop() {
            ElrorixLogger.d("FlxCast", "CastControl.CastRemoteControl.stop");
            try {
                mCastControl.mRemoteMediaPlayer.stop(mCastControl.mCastClient);
            } catch (IllegalStateException e) {
                ElrorixLogger.e("FlxCast",
                        "CastControl.CastRemoteControl.stop error", e);
            }
        }

        public void pause() {
            try {
                // A toggle: playing pauses, and any other state with a status, such as paused or
                // buffering, resumes play. With no status nothing is sent.
                MediaStatus status = getMediaStatus();
                if (status == null) {
                    ElrorixLogger.w("FlxCast", "CastControl.CastRemoteControl.pause no media status, aborting");
                }
                else if (status.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
                    ElrorixLogger.d("FlxCast", "CastControl.CastRemoteControl.pause pausing");
                    mCastControl.mRemoteMediaPlayer.pause(mCastControl.mCastClient);
                }
                else {
                    ElrorixLogger.d("FlxCast", "CastControl.CastRemoteControl.pause resuming");
                    mCastControl.mRemoteMediaPlayer.play(mCastControl.mCastClient);
                }
            } catch (IllegalStateException e) {
                //If there is a client connection error
                ElrorixLogger.e("FlxCast", "CastControl.CastRemoteControl.pause error", e);
            }
        }

        public void disconnect(boolean forHandoff) {
            ElrorixLogger.d("FlxCast", "CastControl.CastRemoteControl.disconnect");
            // Delegates to CastControl.disconnect, which handles stream cleanup, the receiver
            // message and the fallback timer.
            mCastControl.disconnect(forHandoff);
        }

        public void seek(long position) {
            ElrorixLogger.d("FlxCast", "CastControl.CastRemoteControl.seek position: " +
                    position);
            try {
                // Position is given in seconds and sent in milliseconds, with playback resumed
                // afterwards; seek(60) sends 60000 ms.
                mCastControl.mRemoteMediaPlayer.seek(
                        mCastControl.mCastClient,
                        position * 1000L,
                        RemoteMediaPlayer.RESUME_STATE_PLAY);
            } catch (IllegalStateException e) {
                ElrorixLogger.e("FlxCast",
                        "CastControl.CastRemoteControl.seek position error", e);
            }
        }

        public void volumeUp() {
            ElrorixLogger.d("FlxCast",
                    "CastControl.CastRemoteControl.volumeUp");
            try {
                double currentVolume = Cast.CastApi.getVolume(mCastControl.mCastClient);
                // Steps up only while below 1.0. IllegalStateException and IOException from the
                // volume calls are logged, not thrown.
                if(currentVolume < 1.0) {
                    Cast.CastApi.setVolume(mCastControl.mCastClient, (currentVolume + VOLUME_INCREMENT));
                }
            } catch (IllegalStateException e) {
                ElrorixLogger.e("FlxCast",
                        "CastControl.CastRemoteControl.volumeUp error", e);
            } catch (IOException e) {
                ElrorixLogger.e("FlxCast",
                        "CastControl.CastRemoteControl.volumeUp error", e);
            }
        }

        public void volumeDown() {
            ElrorixLogger.d("FlxCast",
                    "CastControl.CastRemoteControl.volumeDown");
            try {
                double currentVolume = Cast.CastApi.getVolume(mCastControl.mCastClient);
                // Steps down only while above 0.
                if(currentVolume > 0) {
                    Cast.CastApi.setVolume(mCastControl.mCastClient, (currentVolume - VOLUME_INCREMENT));
                }
            } catch (IllegalStateException e) {
                ElrorixLogger.e("FlxCast",
                        "CastControl.CastRemoteControl.volumeDown error", e);
            } catch (IOException e) {
                ElrorixLogger.e("FlxCast",
                        "CastControl.CastRemoteControl.volumeDown error", e);
            }
        }

        public int getPlayerState() {
            MediaStatus mediaStatus = getMediaStatus();
            // Reports PLAYER_STATE_UNKNOWN when no status exists.
            return mediaStatus == null ? MediaStatus.PLAYER_STATE_UNKNOWN : mediaStatus.getPlayerState();
        }

        public int getIdleReason() {
            MediaStatus mediaStatus = getMediaStatus();
            // Reports IDLE_REASON_NONE when no status exists.
            return mediaStatus == null ? MediaStatus.IDLE_REASON_NONE : mediaStatus.getIdleReason();
        }

        public String getTitle() {
            MediaInfo mediaInfo = getMediaInfo();
            // Returns null when no media info exists.
            return mediaInfo == null ? null : mediaInfo.getMetadata().getString(MediaMetadata.KEY_TITLE);
        }

        public Uri getImageUrl() {
            MediaInfo mediaInfo = getMediaInfo();
            // Returns null without media info; otherwise it reads the first image, as attached by
            // load when a poster URL exists.
            return mediaInfo == null ? null : mediaInfo.getMetadata().getImages().get(0).getUrl();
        }

        public long getPosition() {
            long position = 0;
            try {
                // Converts milliseconds to whole seconds by integer division, so 125400 ms becomes
                // 125. It returns 0 when the client is in an illegal state.
                position = mCastControl.mRemoteMediaPlayer.getApproximateStreamPosition() / 1000L;
            } catch (IllegalStateException e) {
                ElrorixLogger.e("FlxCast",
                        "CastControl.CastRemoteControl.getPosition error", e);
            }
            return position;
        }

        public long getDuration() {
            long duration = 0;
            try {
                // Same conversion as getPosition, from milliseconds to whole seconds, with 0 on
                // error.
                duration = mCastControl.mRemoteMediaPlayer.getStreamDuration() / 1000L;
            } catch (IllegalStateException e) {
                ElrorixLogger.e("FlxCast",
                        "CastControl.CastRemoteControl.getDuration error", e);
            }
            return duration;
        }

        public void getAsyncRefresh(ResultCallback<RemoteMediaPlayer.MediaChannelResult> resultCallback) {
            try {
                // The caller's callback receives the status result. On IllegalStateException the
                // error is logged and the callback is never invoked.
                mCastControl.mRemoteMediaPlayer.requestStatus(mCastControl.mCastClient).setResultCallback(resultCallback);
            } catch (IllegalStateException e) {
                ElrorixLogger.e("FlxCast",
                        "CastControl.CastRemoteControl.requestStatus error", e);
            }
        }

        public void setCaptionsEnabled(boolean state) {
            ElrorixLogger.d("FlxCast",
                    "CastControl.CastRemoteControl.setCaptionsEnabled setting state to " +
                            state);
            try {
                // Enabling picks the first track with a non-empty language, which skips the Off
                // track, and applies the system caption style. Disabling selects track 0.
                if(state) {
                    MediaInfo info = getMediaInfo();
                    List<MediaTrack> subtitleTracks = info.getMediaTracks();
                    if(subtitleTracks != null && subtitleTracks.size() > 0) {
                        for(MediaTrack track : subtitleTracks) {
                            // Only the first matching track is activated; the break stops further
                            // track and style requests.
                            if(!StringHelper.isEmpty(track.getLanguage())) {
                                mCastControl.mRemoteMediaPlayer.setActiveMediaTracks(
                                        mCastControl.mCastClient,
                                        new long[] { track.getId() });
                                TextTrackStyle textTrackStyle = TextTrackStyle.fromSystemSettings(
                                        mCastControl.mContext);
                                mCastControl.mRemoteMediaPlayer.setTextTrackStyle(
                                        mCastControl.mCastClient,
                                        textTrackStyle);
                                break;
                            }
                        }
                    }
                }
                else {
                    mCastControl.mRemoteMediaPlayer.setActiveMediaTracks(mCastControl.mCastClient, new long[] { 0 });
                }
                // The receiver is asked to confirm the active tracks, so mIsCaptionEnabled follows
                // the receiver's reply rather than this request.
                mCastControl.requestSubtitleSelectionUpdate();
            }
            catch (Exception ex) {
                // Most likely media info will be null, this is not critical
            }
        }

        public boolean isCaptionsEnabled() {
            return mIsCaptionEnabled;
        }

        /**
         * The Off track also has the captions subtype, so any track list built by load counts as
         * captions available.
         */
        public boolean isCaptionsAvailable() {
            MediaInfo info = getMediaInfo();
            if(info != null) {
                List<MediaTrack> mediaTracks = info.getMediaTracks();
                if(mediaTracks != null && mediaTracks.size() > 0) {
                    for(MediaTrack track : mediaTracks) {
                        if(track.getSubtype() == MediaTrack.SUBTYPE_CAPTIONS) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        public String getQuality() {
            String mediaProfile = null;
            MediaInfo mediaInfo = getMediaInfo();
            if(mediaInfo != null) {
                JSONObject customData = mediaInfo.getCustomData();
                if(customData != null) {
                    try {
                        // The stored profile is upper-cased with Locale.US, so "hd" becomes "HD".
                        // A missing key throws JSONException, which leaves the result null.
                        mediaProfile = customData.
                                getString(MEDIAINFO_TAG_MEDIAPROFILE).toUpperCase(Locale.US);
                    }
                    catch(JSONException je) {
                        // Ignore
                    }
                }
            }
            return mediaProfile;
        }

        public boolean isTrailer() {
            boolean trailer = false;
            MediaInfo mediaInfo = getMediaInfo();
            if(mediaInfo != null) {
                JSONObject customData = mediaInfo.getCustomData();
                if(customData != null) {
                    // True when custom data has a movie id, which load writes only for content
                    // without a rights id.
                    trailer = customData.has(MEDIAINFO_TAG_MOVIEID);
                }
            }
            return trailer;
        }

        public boolean isMovie() {
            boolean movie = false;
            MediaInfo mediaInfo = getMediaInfo();
            if(mediaInfo != null) {
                JSONObject customData = mediaInfo.getCustomData();
                if(customData != null) {
                    // True when custom data has a rights id, which load writes for rights-based
                    // content.
                    movie = customData.has(MEDIAINFO_TAG_RIGHTID);
                }
            }
            return movie;
        }
        
        /**
         * Class containing all arguments needed to load content onto the remote
         * device.
         */
        public static class CastMediaInfo {
            public String movieId;
            public String rightsId;
            public String clasContentId;
            public String streamId;
            public String mediaUrl;
            /**
             * In seconds; loadMedia multiplies it by 1000 for the receiver.
             */
            public long position;
            /**
             * An empty license URL marks the request as a trailer in load's already-playing check.
             */
            public String licenseUrl;
            public String licenseCustomData;
            public String lasp;
            /**
             * Subtitles are sent only when the receiver does not report its current media as a
             * trailer. Each entry becomes a caption track numbered from 1.
             */
            public List<ContentLocker.ContentSubtitle> subtitleList;
        }
    }
}
