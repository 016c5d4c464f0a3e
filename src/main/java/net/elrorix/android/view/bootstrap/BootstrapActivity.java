/*
 * Shows the splash screen, sets up crash reporting, analytics and cache settings, then decides
 * when to leave for the main app. onResume starts loading translations with the activity's
 * handler, and a GET_ELRORIX_CONFIG_REQUEST message runs checkConfig. checkConfig reads the config
 * online or from saved JSON, then either shows an upgrade dialog or schedules the launch. A launch
 * is a TimerTask that posts a message back to the handler, which starts the next activity and
 * finishes this one. onPause drops the pending config listener and cancels the timer, so results
 * and launches that arrive after a pause are discarded.
 */
package net.elrorix.android.view.bootstrap;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.elrorix.video.R;

import io.fabric.sdk.android.Fabric;

import java.util.Timer;
import java.util.TimerTask;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.ElrorixCacheManager;
import net.elrorix.android.Starter;
import net.elrorix.android.data.dao.ConfigDAO;
import net.elrorix.android.data.parser.ElrorixConfigParser;
import net.elrorix.android.data.parser.UnsupportedModelsParser;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.model.flixmodel.ElrorixConfig;
import net.elrorix.android.util.TabletUtils;
import net.elrorix.android.util.concurrent.ResultListenerOnUI;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.ElrorixVideoDeepLinkData;
import net.elrorix.android.util.utils.Properties;
import net.elrorix.android.util.utils.StringHelper;
import net.elrorix.android.view.AbstractStartupActivity;
import net.elrorix.android.view.DialogBuilder;

import org.json.JSONObject;

/**
 * The ad service and sync callbacks only log. The dialog button callbacks choose between opening
 * the store, continuing, or continuing with the upgrade marked as ignored.
 */
public class BootstrapActivity extends Activity
		implements
		com.medialets.advertising.AdManager.ServiceListener,
		com.medialets.advertising.AdManager.SyncListener,
		DialogBuilder.DialogListener {
	/**
	 * These are Message.what codes for m_Eventhandler, and they must stay distinct because the
	 * handler's switch dispatches on them.
	 */
	private static final int START_ELRORIX_REQUEST = 100;
	private static final int START_COUNTRY_GATE_REQUEST = 101;
	private static final int GET_ELRORIX_CONFIG_REQUEST = 9082103;
	private Timer timer;
	/**
	 * Identity token for the latest config request. It is replaced on each checkConfig call and
	 * cleared in onPause, so callbacks from stale requests can tell that they are stale.
	 */
	private ResultListenerOnUI<ElrorixConfig> configListener;

	private static final String ELRORIX_VIDEO_SCHEME = "flxvid";

	/**
	 * Called when the activity is first created.
	 * 
	 * @param savedInstanceState
	 *            the previous running state of the application
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initialize crashlytics
		Fabric.with(this, new Answers(), new Crashlytics());
		// Initialize Local Analytics
		ElrorixApplication.initAnalytics();

		Uri data = getIntent().getData();
		// A null result means the intent carries no recognized deep link, and nothing is stored.
		// The environment-change action only opens the environment dialog, and every other action
		// is kept on the application.
		ElrorixVideoDeepLinkData dld = ElrorixVideoDeepLinkData.uriToDeepLink(data);
		if (dld != null) {
			if (dld.action.equals(ElrorixVideoDeepLinkData.DeepLinkAction.ACTION_ENV_CHANGE)) {
				DialogBuilder.showAppEnvironment(this);
			} else {
				ElrorixApplication.setDeepLinkData(dld);
			}
		}

		ElrorixLogger.d("FlxMain", "BootstrapActivity.onCreate");

		setContentView(R.layout.splash);

		ElrorixApplication.isLoggedInDialogShown = false;

		// phones stay in portrait
		if (!TabletUtils.isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// if this is the first activity, reset the current properties
		if (AbstractStartupActivity.getInstanceCount() == 0) {
			Properties.instance().reset();
		}

		ElrorixApplication.setCachePolicy(3);
		ElrorixCacheManager.setCacheLimit();
	}

	/**
	 * Handle the activity resume event
	 */
	@Override
	protected void onResume() {
		// load translations; the handler then checks the config
		super.onResume();
		Localizer.loadTranslations(m_Eventhandler);
	}

	// Orientation change
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Phones are locked to portrait in onCreate, so only tablets re-inflate the splash to pick
		// up the layout for the new orientation.
		if (TabletUtils.isTablet()) {
			setContentView(R.layout.splash);
		}
	}

	/**
	 * Created during activity construction, so it is bound to that thread's looper. Messages
	 * posted from timer threads are handled there, and START messages launch the next screen and
	 * finish this one.
	 */
	private final android.os.Handler m_Eventhandler = new android.os.Handler() {
		/**
		 * Handle messages from the async data provider thread
		 * 
		 * @param msg
		 *            the message sent
		 */
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case START_ELRORIX_REQUEST:
				Starter.launchFlixterActivity(getApplicationContext());
				finish();
				break;
			case START_COUNTRY_GATE_REQUEST:
				Starter.launchCountryGateActivity(getApplicationContext());
				finish();
				break;
			case GET_ELRORIX_CONFIG_REQUEST:
				checkConfig();
				break;
			}

		}
	};

	/* Private internal methods */

	private void checkConfig() {
		if (ElrorixApplication.isConnected()) {
			// Each call installs a new listener. If a second resume comes before the first answer,
			// the first listener is replaced, and its answer then fails the identity check below
			// and is dropped.
			ConfigDAO.getElrorixConfig(configListener = new ResultListenerOnUI<ElrorixConfig>() {
				@Override
				public void onResultOnUI(ElrorixConfig result) {
					if (this != configListener) {
						return;
					}
					// A true return means the upgrade dialog is showing, and the dialog's button
					// callbacks take over the next step. A false return goes straight on to the
					// launch.
					if (!DialogBuilder.showUpgradeDialog(BootstrapActivity.this, result)) {
						startCountryGateCheck();
					}
				}

				@Override
				public void onExceptionOnUI(Exception e) {
					if (this != configListener) {
						return;
					}
					// A failed config request does not block startup; it goes on to the launch.
					startCountryGateCheck();
				}
			});
		} else {
			// Offline, the unsupported-models data is restored before the config. A parse error
			// there is only logged, and the saved config is still tried.
			if (!StringHelper.isEmpty(ElrorixApplication.getSavedUnsupportedJSONString())) {
				try {
					// load unsupported models info from persistent storage into memory. even if
					// device is not online. this way the config parser can use it.
					UnsupportedModelsParser unsprtModelsParser = new UnsupportedModelsParser(false);
					unsprtModelsParser.parse(new JSONObject(ElrorixApplication.getSavedUnsupportedJSONString()));
				} catch (Exception e) {
					ElrorixLogger.e("FlxMain", "Error loading UnsupportedModels from persistent storage: " + e);
				}
			}

			if (!StringHelper.isEmpty(ElrorixApplication.getSavedConfigJSONString())) {
				try {
					// load config from persistent storage. even if device is not online
					ElrorixConfigParser configParser = new ElrorixConfigParser(false);
					ElrorixConfig fcr = configParser.parse(new JSONObject(ElrorixApplication.getSavedConfigJSONString()));
					if (!DialogBuilder.showUpgradeDialog(this, fcr)) {
						startCountryGateCheck();
					}
				} catch (Exception e) {
					// A saved config that fails to parse is treated the same as having none.
					startCountryGateCheck();
				}
			} else {
				startCountryGateCheck();
			}
		}
	}

	/**
	 * Every config outcome ends here, and it schedules the main-app launch with no delay.
	 */
	private void startCountryGateCheck() {
		launchMainApp();
	}

	private void launchCountryGate() {
		scheduleTask(new RemoveSplashAndLaunchCountryGateTask(), 0);
	}

	private void launchMainApp() {
		scheduleTask(new RemoveSplashAndLaunchMainAppTask(), 0);
	}

	/*
	 * Overide methods
	 */

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    @Override
    public void onServiceConnected() {
        // The ad callbacks only log and trigger no startup step.
        ElrorixLogger.d("FlxAd", "BootstrapActivity Medialets onServiceConnected");

    }

    @Override
    public void onSyncComplete() {
        ElrorixLogger.d("FlxAd", "BootstrapActivity Medialets onSyncComplete");

    }

    @Override
    public void onSyncFailed(int arg0) {
        ElrorixLogger.d("FlxAd", "BootstrapActivity Medialets onSyncFailed");

    }

    @Override
    public void onSyncStarted() {
        ElrorixLogger.d("FlxAd", "BootstrapActivity Medialets onSyncStarted");

    }

    private class RemoveSplashAndLaunchCountryGateTask extends TimerTask {
        @Override
        public void run() {
            ElrorixLogger.d("FlxMain", "Elrorix.RemoveSplashTask.run");
            m_Eventhandler.sendEmptyMessage(START_COUNTRY_GATE_REQUEST);
        }
    };

    private class RemoveSplashAndLaunchMainAppTask extends TimerTask {
        @Override
        public void run() {
            ElrorixLogger.d("FlxMain", "Elrorix.RemoveSplashTask.run");
            m_Eventhandler.sendEmptyMessage(START_ELRORIX_REQUEST);
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Nulling the listener makes any in-flight config callback return early once the activity
        // is paused.
        configListener = null;
        // Cancelling stops pending launch tasks. The field is reset because a cancelled Timer
        // cannot accept new tasks, so scheduleTask builds a fresh one after resume.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Creates the timer lazily. A delay of 0 runs the task at once on the timer's own thread, not
     * the UI thread, which is why the tasks post to the handler.
     */
    protected void scheduleTask(TimerTask task, long delay) {
        if (timer == null) {
            timer = new Timer();
        }
        timer.schedule(task, delay);
    }

    // Upgrade Dialog
    @Override
    public void onPositiveButtonClick(int requestCode) {
        try {
            // If no app handles the store scheme, the catch opens the web listing instead, and the
            // activity finishes in both cases.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.elrorix.video")));
        } catch (ActivityNotFoundException e) {
            // device does not support the market url
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.elrorix.video")));
        }
        finish();
    }

    @Override
    public void onNeutralButtonClick(int requestCode) {
        // Skips the upgrade for this run only, and unlike the negative button it records nothing.
        launchMainApp();
    }

    @Override
    public void onNegativeButtonClick(int requestCode) {
        // remember that the upgrade was ignored
        ElrorixApplication.setIsUpgradeIgnored(true);
        launchMainApp();
    }
}
