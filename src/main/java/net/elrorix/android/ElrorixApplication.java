/*
 * Keeps the app's process-wide state in static fields on the Application object. onCreate checks
 * the signing certificate, loads preferences, device identity, locale and server URLs, then checks
 * each tracked download against the system DownloadManager and starts a polling monitor if any
 * remain. The static getters and setters then serve the rest of the app, and most setters write
 * through one shared preferences editor so the values survive restarts. Download bookkeeping,
 * login and logout, and Geocoder location lookups each combine several of these fields.
 * Login-status, client-country and download-progress listeners are notified from the methods here.
 */
package net.elrorix.android;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.crashlytics.android.Crashlytics;
import com.facebook.android.Facebook;
import com.elrorix.android.captioning.CaptionPreferences;
import com.elrorix.video.R;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.plus.Plus;

import hotchemi.android.rate.AppRate;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

import net.elrorix.android.analytics.ComScoreAnaytics;
import net.elrorix.android.analytics.GAnalytics;
import net.elrorix.android.cast.CastControl;
import net.elrorix.android.data.dao.DownloadDAO;
import net.elrorix.android.data.dataprovider.DataProvider;
import net.elrorix.android.data.parser.ElrorixConfigParser;
import net.elrorix.android.data.parser.UnsupportedModelsParser;
import net.elrorix.android.database.AssetDataSource;
import net.elrorix.android.database.ContentDataSource;
import net.elrorix.android.database.ContentToAssetDataSource;
import net.elrorix.android.database.DrmDownloadInfoDataSource;
import net.elrorix.android.database.GenreElementDataSource;
import net.elrorix.android.database.MediaListElementDataSource;
import net.elrorix.android.database.PhysicalDataSource;
import net.elrorix.android.database.RatingElementDataSource;
import net.elrorix.android.database.ReleaseElementDataSource;
import net.elrorix.android.database.TalentElementDataSource;
import net.elrorix.android.drm.Drm;
import net.elrorix.android.fragment.ContentsGridViewFragment;
import net.elrorix.android.fragment.GoogleApiFragment;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.model.flixmodel.AbstractVideoAssetContent;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.model.flixmodel.DrmDownloadInfo;
import net.elrorix.android.model.flixmodel.ElrorixConfig;
import net.elrorix.android.model.flixmodel.IntersitialUrl;
import net.elrorix.android.model.flixmodel.UnsupportedModels;
import net.elrorix.android.model.flixmodel.User;
import net.elrorix.android.storage.ExternalStorage;
import net.elrorix.android.util.DownloadHelper;
import net.elrorix.android.util.ExceptionHandler;
import net.elrorix.android.util.ElrorixLoginUtils;
import net.elrorix.android.util.LoginStatusListener;
import net.elrorix.android.util.ProgressMonitorListener;
import net.elrorix.android.util.RemovableStorage;
import net.elrorix.android.util.TabletUtils;
import net.elrorix.android.util.concurrent.ResultListener;
import net.elrorix.android.util.utils.APP_ENVIRONMENT_MODE;
import net.elrorix.android.util.utils.ActivityHolder;
import net.elrorix.android.util.utils.F;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.ElrorixVideoDeepLinkData;
import net.elrorix.android.util.utils.ImageWrapper;
import net.elrorix.android.util.utils.KDFEncrytionDerivator;
import net.elrorix.android.util.utils.Properties;
import net.elrorix.android.util.utils.StringHelper;
import net.elrorix.android.util.utils.VersionedUidHelper;
import net.elrorix.android.view.AbstractStartupActivity;
import net.elrorix.android.view.FiveStarsDialog;
import net.elrorix.android.view.GoogleApiActivity;
import net.elrorix.android.view.WebViewActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Application subclass holding process-wide state in static fields, mostly mirrored in the
 * "ElrorixPrefs" preferences file, with tracked downloads in a second file. The static accessors
 * read sSettings and sEditor, which onCreate assigns, so they must not be called before it runs.
 */
public class ElrorixApplication extends MultiDexApplication {
    /**
     * Key strings in this block are persisted on the device. Changing a constant's string value,
     * rather than its name, leaves values stored under the old string unreachable.
     * PREFS_USER_LOCATION, for instance, is stored under a differently spelled key than its name
     * suggests.
     */
    public static final String PREFS_TICKET_EMAIL = "TICKET_EMAIL";

    /**
     * Indexes the Facebook app id table by the admin API source. Only sources 0 to 6 are valid,
     * since the table has seven entries. A larger source, set through setAdminApiSource, makes
     * this call throw ArrayIndexOutOfBoundsException.
     */
    public static String getFbAppId() {
        return sAdminBaseFbIdArray[sAdminApiSource];
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Loads the secondary dex files before any class in them is touched, which is why this
        // happens in attachBaseContext and not later in onCreate.
        MultiDex.install(this);
    }

    /**
     * Names a separate preferences file whose keys are rights ids and whose values are
     * DownloadManager download ids stored as longs. onCreate reads the whole file into
     * downloadingFilms through getAll.
     */
    public static final String DOWNLOAD_PREFS_NAME = "ElrorixPrefsDownload";
    public static final String PREFS_LAST_TAB     = "PREFS_LAST_TAB";
    public static final String PREFS_FLIX_USERSOURCE = "source";
    private static final String PREFS_ELRORIX_SESSION_KEY = "PREFS_ELRORIX_SESSION_KEY";
    private static final String PREFS_ELRORIX_USERNAME = "PREFS_ELRORIX_USERNAME";
    private static final String PREFS_FB_USERID = "PREFS_FB_USERID";
    private static final String PREFS_FB_USERNAME = "PREFS_FB_USERNAME";
    private static final String PREFS_GOOGLE_USERID = "PREFS_GOOGLE_USERID";
    public static final String PREFS_NETFLIX_OAUTH_TOKEN = "PREFS_NETFLIX_OAUTH_TOKEN";
    public static final String PREFS_NETFLIX_OAUTH_TOKEN_SECRET = "PREFS_NETFLIX_OAUTH_TOKEN_SECRET";
    public static final String PREFS_NETFLIX_USER_ID = "PREFS_NETFLIX_USER_ID";
    private static final String PREFS_CONFIG_JSON = "PREFS_CONFIG_JSON";
    private static final String PREFS_UNSUPPORTED_JSON = "PREFS_UNSUPPORTED_JSON";
    private static final String PREFS_FAVORITETHEATERS = "PREFS_FAVORITETHEATERS";
    private static final String PREFS_CACHEPOLICY = "PREFS_CACHEPOLICY";
    private static final String PREFS_MOVIERATINGOPTION = "PREFS_MOVIERATINGOPTION";
    private static final String PREFS_USEAUTOLOCATE = "PREFS_USEAUTOLOCATE";
    private static final String PREFS_LOCATIONPOLICY = "PREFS_LOCATIONPOLICY";
    private static final String PREFS_DIAGNOSTIC_MODE = "PREFS_DIAGNOSTIC_MODE";
    private static final String PREFS_USER_LOCATION = "PREFS_MANUALZIPCODE"; 
    private static final String PREFS_IGNORE_UPGRADE = "PREFS_IGNORE_UPGRADE"; 
    private static final String PREFS_USER_ZIP = "PREFS_USER_ZIP"; 
    private static final String PREFS_USER_CITY = "PREFS_USER_CITY"; 
    private static final String PREFS_USER_LATITUDE = "PREFS_LATITUDE";
    private static final String PREFS_USER_LONGIITUDE = "PREFS_LONGITUDE";
    private static final String PREFERENCE_THEATER_DISTANCE = "PREFERENCE_THEATER_DISTANCE";
    private static final String PREFS_FLIX_NOTIFICATION_MESSAGE_IDS = "PREFS_FLIX_NOTIFICATION_MESSAGE_IDS";
    private static final String PREFS_FLIX_INTERSTITIAL_IDS = "PREFS_FLIX_INTERSTITIAL_IDS";
    private static final String PREFS_ENCRYPTION_SALT = "PREFS_ENCRYPTION_SALT";
    private static final String PREFS_ENCRYPTION_IV = "PREFS_ENCRYPTION_IV";
    private static final String PREFS_ENCRYPTION_PASSWORD = "PREFS_ENCRYPTION_PASSWORD";
    public static final String PREFS_FLIX_AUTHTOKEN = "authToken";
    public static final String PREFS_FLIX_AUTHTOKEN_ENCRYPTED = "authTokenEnCrypted";
    public static final String PREFS_FLIX_UUID = "UUID";
    public static final String PREFS_FLIX_UV_LINKED = "uvLinked";
    public static final String PREFS_FLIX_UV_LINK_PROMPT = "uvLinkPrompt";
    public static final String PREFS_FLIX_USER_COUNTRY = "country";
    private static final String PREFS_GAFIRSTSESSION = "PREFS_GAFIRSTSESSION";
    private static final String PREFS_GATHISSESSION = "PREFS_GATHISSESSION";
    private static final String PREFS_GALASTSESSION = "PREFS_GALASTSESSION";
    private static final String PREFS_SESSIONCOUNT  = "PREFS_SESSIONCOUNT";
    private static final String PREFS_PLATFORM      = "PREFS_PLATFORM";
    private static final String PREFS_GEOIP_COUNTRY = "PREFS_GEOIP_COUNTRY";
    private static final String PREFS_GEOIP_ADDRESS = "PREFS_GEOIP_ADDRESS";
    private static final String PREFS_CLIENT_COUNTRY = "PREFS_CLIENT_COUNTRY";
    private static final String PREFS_TOS_ACCEPT = "PREFS_TOS_ACCEPT_3.7.2";
    private static final String PREFS_MIGRATION_RIGHTS = "PREFS_MIGRATION_RIGHTS";
    private static final String PREFS_MSK_PROMPT = "PREFS_MSK_PROMPT_4.1";
    private static final String PREFS_INSTALL_REFERRER = "PREFS_INSTALL_REFERRER";
    public static final String PREFS_INSTALLMSPOSIXTIME = "PREFS_INSTALLMSPOSIXTIME";
    private static final String PROPS_IS_MSK_ENABLED = "PROPS_IS_MSK_ENABLED";
    private static final String PROPS_MSK_ANON_PROMO_URL = "PROPS_MSK_ANON_PROMO_URL";
    private static final String PROPS_MSK_USER_PROMO_URL = "PROPS_MSK_USER_PROMO_URL";
    private static final String PROPS_MSK_TOOLTIP_URL = "PROPS_MSK_TOOLTIP_URL";
    private static final String PREFS_STREAM_DELETE_ERROR = "PREFS_STREAM_DELETE_ERROR";
    private static final String PREFS_STREAM_STOP_ERROR = "PREFS_STREAM_STOP_ERROR";
    public static final String PREFS_NAME = "ElrorixPrefs";
    private static final String PREFS_LOCAL_SERVER_URL = "PREFS_LOCAL_SERVER_URL";
    private static final String PREFS_FLIX_VERSION_CODE = "PREFS_FLIX_VERSION_CODE";
    private static final String PREFS_APP_ENV_MODE = "PREFS_APP_ENV_MODE";
    private static final String PREFS_ADMIN_STATE = "PREFS_ADMIN_STATE";
    private static final String PREFS_ADMIN_APISOURCE = "PREFS_ADMIN_APISOURCE";
    private static final String PREFS_ADMIN_APIDEVICE = "PREFS_ADMIN_APIDEVICE";
    private static final String PREFS_ADADMIN_DEBUG_FIELD = "PREFS_ADADMIN_DEBUG_FIELD";
    private static final String PREFS_ADADMIN_DOUBLECLICK_TEST = "PREFS_ADADMIN_DOUBLECLICK_TEST";
    
    private static final String PREFS_USER_FIRSTNAME = "USER_FIRSTNAME";
    private static final String PREFS_USER_LASTNAME = "PREFS_USER_LASTNAME";
    private static final String PREFAS_USER_EMAIL = "PREFAS_USER_EMAIL";
    private static final String PREFS_FLIX_SUBTITLE = "PREFS_FLIX_SUBTITLE";
    private static final String PREFS_FLIX_AUDIO = "PREFS_FLIX_AUDIO";
    private static final String PREFS_USER_TOU = "PREFS_USER_TOU";
    
    /**
     * Loaded once in onCreate from PREFS_NAME in private mode. Every getter that reads preferences
     * goes through this instance.
     */
    private static SharedPreferences sSettings;
    private static SharedPreferences sDownloads;
    private static DownloadManager dm;
    /**
     * One editor shared by every setter. Puts stay pending until some commit, so a method that
     * only puts, such as setFacebookUsername, is written by the next commit from any other setter.
     */
    private static SharedPreferences.Editor sEditor;
    /**
     * Editor for the download file only. addDownloadingFilm and the pruning code commit through it
     * after each change.
     */
    private static SharedPreferences.Editor sDownloadsEditor;
    /**
     * Holds a movie id and a stream id joined by "ZZZZ", or null. It is set through
     * setStreamDeleteError, and getStreamDeleteError splits it.
     */
    private static String streamDeleteErrorState;
    private static String streamStopErrorState;
    
    // Facebook app ids, indexed by the admin API source
    private static String[] sAdminBaseFbIdArray = {
        "FB_APP_ID_1",
        "FB_APP_ID_2",
        "FB_APP_ID_3",
        "FB_APP_ID_4",
        "FB_APP_ID_5",
        "FB_APP_ID_6",
        "FB_APP_ID_6",};
    
    /**
     * Kept in memory only. The matching setters also write the value to preferences under the
     * PREFS_NETFLIX_* keys.
     */
    private static String sNetflixOAuthToken = null;
    private static String sNetflixOAuthTokenSecret = null;
    private static String sNetflixUserId = null;
    private static String sNetflixEtag = null;
    public static boolean sNetflixStartupValidate = false;
    /**
     * Five dirty flags that all start true on each process start, so every list is treated as
     * stale until some caller clears its flag.
     */
    public static boolean[] sNetflixListIsDirty = {true, true, true, true, true};
    /**
     * Loaded in onCreate with a default of 2 when nothing is stored. setCachePolicy updates this
     * field and the preference together.
     */
    public  static int sCachePolicy;
    public static int sMovieRatingType;
    /**
     * Kept in memory only. setShowtimesDate does not persist it, so it is null after a restart
     * until it is set again.
     */
    private static Date sShowtimesDate;
    private static String sLastTab;
    private static String sLocalServerSite;
    private static long sFirstSessionIndex;
    private static long sLastSessionIndex;
    private static long sSessionIndex;
    private static long sThisSessionIndex;
    public static boolean sUseLocationServiceFlag;
    public static int sLocationPolicy;
    /**
     * Set in onCreate from getApplicationContext(). getContext, the Geocoder fallback label and
     * the cast control all depend on it.
     */
    private static Context sApplicationContext;
    public static Date sToday;
    public static int sDay;
    /**
     * Read from the relative_pixel dimension resource, so its value already reflects the device
     * density and resource qualifiers.
     */
    public static float sRelativePixel;
    public static Geocoder mGeocoder;
    public static ElrorixCacheManager sElrorixCacheManager;
    private static Facebook sFacebook;
    
    private static String sUserAgent = null;
    private static PackageInfo sElrorixInfo = null;
    private static String sVersionName = null;
    private static int sVersionCode = 0;
    private static String sCountryCode = null;
    private static String sClientCountryCode = null;
    private static String sClientLanguageCode = null;
    /**
     * Subject of the default Android debug keystore certificate. checkSigningCert compares each
     * signing certificate's subject against it with X500Principal.equals.
     */
    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
    /**
     * Compared with the certificate serial number reduced to a long by BigInteger.longValue. A
     * match sets rcCertExists.
     */
    private static final long RC_CERT_SERIAL_NUMBER = 1378243080; 
    
    private static boolean debugCertExists;
    private static boolean rcCertExists;
    
    /**
     * The distance is used when nothing is stored under PREFERENCE_THEATER_DISTANCE. KMPM converts
     * miles to kilometres, so the default 25 becomes 25 × 1.609 ≈ 40.2 km.
     */
    private static final int THEATER_DISTANCE_DEFAULT = 25;
    
    private static String configJSONString;
    private static ElrorixConfig elrorixConfig;
    private static String unsupportedJSONString;
    private static UnsupportedModels unsupportedModels;
    
    private static String flixTicketPlatform; // Platform the user has logged in with
    private static String flixTicketPlatformId;
    private static String flixTicketUserId;
	private static Locale locale;
	private static String prodApiUrl = null;
	private static String stagingApiUrl = null;
	private static String devApiUrl = null;
	private static String prodWebUrl = null;
	private static String stagingWebUrl = null;
	private static String devWebUrl = null;
	private static String prodHelpUrl = null;
	private static String stagingHelpUrl = null;
	private static String devHelpUrl = null;
	private static String supportEmail = null;
	private static boolean downloadDeleteShown = false;
	
    /* KM per Mile translation constant */
    public static final double KMPM = 1.609;
    
    /**
     * Location policy values 0 to 2 are stored as ints through setLocationPolicy. OFF is 0,
     * NETWORK_ONLY is 1 and NETWORK_GPS is 2.
     */
    public static final int LOCATION_POLICY_OFF = 0;
    public static final int LOCATION_POLICY_NETWORK_ONLY = 1;
    public static final int LOCATION_POLICY_NETWORK_GPS = 2;
    
    public static int sDistanceType = 0;
    public static int sDartAdTest = 0;
    /**
     * Stays "unknown" until setCurrentDimensions runs on an activity. Afterwards it has the form
     * width x height, two underscores, then the orientation, e.g. "1080x1920__0".
     */
    private static String sCurrentDimensions = "unknown";
    /**
     * UNDEFINITED marks that no mode has been resolved yet. getAppEnvironment replaces it with the
     * stored mode, or with production, on first use.
     */
    private static APP_ENVIRONMENT_MODE appEnvMode = APP_ENVIRONMENT_MODE.UNDEFINITED;
    private static DownloadHelper.StorageType downloadStorageType = null;
    /**
     * Zero means the column count is not loaded yet. getNumberOfColumnsInGrid then reads or seeds
     * the preference.
     */
    private static int numberOfColumnsInGrid = 0;
	/**
	 * Zero means not cached. getScreenDensity fills it from the first non-null context it
	 * receives.
	 */
	private static float deviceScreenDensity = 0;
    
    private static String udt;
    private static Location sLocation;
    private static String sCurrentState = null;
    /**
     * Each refresh flag starts true so the first lookup always asks the Geocoder. A lookup clears
     * its flag once it finds an address, after which the cached string is returned.
     */
    private static boolean sCurrentStateRefresh = true;
    private static String sCurrentCity = null;
    private static boolean sCurrentCityRefresh = true;
    private static String sCurrentZip = null;
    private static boolean sCurrentZipRefresh = true;
    private static String sCurrentLocation = null;
    private static boolean sCurrentLocationRefresh = true;
    private static String userLocation;
    private static String userCity;
    private static String userZip;
    private static double userLatitude;
    private static double userLongitude;
    
    private static String sGeoIPCountryCode = null;
    private static String sGeoIPAddress = null;
    
    /**
     * Bit mask kept in memory only. NUKEMASK_FOOTER is bit value 1, and setNukeMask replaces the
     * whole mask.
     */
    private static int sNukeMask = 0;

    private static String deviceID;
	private static String deviceHash;
    private static String sFacebookId;
    private static String sTicketEmail = null;
    /**
     * isAdminEnabled tests for exactly 1, so any other stored value, including 2, counts as
     * disabled.
     */
    private static int sAdminState = 0; //zero is disabled
    private static int sAdminApiSource = 0;
    private static int sAdminApiDevice = 0;
    private static int sAdAdminDebugField = 0;
    private static String sAdAdminDoubleclickTest;
    private static boolean isMskEnabled;
    private static boolean hasMskPromptShown;
    private static boolean hasAcceptedTos;
    private static boolean hasMigratedToRights;
    private static String mskAnonPromoUrl;
    private static String mskUserPromoUrl;
    private static String mskTooltipUrl;
    public static int sLocationServiceOption;
    /**
     * Starts true on every process start. enableDiagnosticMode also records the day in
     * preferences, but nothing shown reads that record back into this field.
     */
    private static boolean isDiagnosticMode = true;
    public static final int NUKEMASK_FOOTER = 1;
    private static String sElrorixSessionKey;
    private static String sElrorixUsername;
    private static String googleAccessToken;
    private static User currentLoggedInUser = null;
    private static ContentLocker currentContent;
    private static AbstractVideoAssetContent currentTrailerPlaybackContent;
    private static ContentLocker currentPlayableContent;
    /**
     * Milliseconds since the POSIX epoch. It is written through setPosixInstallTime together with
     * the PREFS_INSTALLMSPOSIXTIME preference.
     */
    public static long sInstallMsPosixTime;//time in MS of our app install
    private static TelephonyManager telephonyManager;
    private static ConnectivityManager connectivityManager;
    private static String sFavoriteTheaterString;//comma delimited list of favorited theaters
    /**
     * Null until loadFavoriteTheaterHash builds it from the stored comma list. After that the map,
     * not the preference, answers membership queries.
     */
    private static HashMap<String, Boolean> sFavoriteTheaterHash;
    private static final String LOCALIZATION_LAST_MODIFIED_DATE = "LOCALIZATION_LAST_MODIFIED_DATE";
    
    /**
     * Prefix for per-right stream id keys. Rights id "42" is stored under
     * "STREAM_ID_FOR_RIGRHTS=42".
     */
    private static final String STREAM_ID_FOR_RIGRHTS = "STREAM_ID_FOR_RIGRHTS=";
    private static final String DOWNLOAD_ID_FOR_RIGRHTS = "DOWNLOAD_ID_FOR_RIGRHTS=";
    /**
     * Key for the device hash that onCreate computes once and then reuses on later starts.
     */
    private static final String PREFS_FLX_HASH_512 = "PREFS_FLX_HASH_512";

    public static ContentLocker getCurrentContent() {
        return currentContent;
    }
    private static boolean isForceUVRelinkRequired = false;
    /**
     * Guarded by synchronizing on the list itself in add, remove and notify, so registration from
     * several threads does not interleave with notification.
     */
    private static final List<LoginStatusListener> loginStatusListeners = new ArrayList<LoginStatusListener>();
    
    public static boolean getForceUVRelinkRequired() {
    	return isForceUVRelinkRequired;
    }
    
    public static void setForceUVRelinkRequired(boolean isForceUVRelinkRequired) {
    	ElrorixApplication.isForceUVRelinkRequired = isForceUVRelinkRequired;
    }

    public static void setCurrentContent(ContentLocker content) {
        currentContent = content;
    }

    public static AbstractVideoAssetContent getCurrentTrailerPlaybackContent() {
        return currentTrailerPlaybackContent;
    }

    public static void setCurrentTrailerPlaybackContent(AbstractVideoAssetContent content) {
        currentTrailerPlaybackContent = content;
    }

    public static ContentLocker getCurrentPlayableContent() {
        return currentPlayableContent;
    }
    
    public static void setCurrentPlayableContent(ContentLocker currentPlayableContent) {
        ElrorixApplication.currentPlayableContent = currentPlayableContent;
    }
    
    /**
     * A single derivator shared by getAuthToken and setAuthToken, so a token is encrypted and
     * decrypted by the same instance.
     */
    private final static KDFEncrytionDerivator encryptionDerivator = new KDFEncrytionDerivator();

	@Override
	public void onCreate() {
        super.onCreate();
		// Must run first, because isDebugBuild and isRcBuild only read the flags this call sets,
		// and the next lines branch on them.
		checkSigningCert(getApplicationContext());

		// Crash reporting is started only for builds whose certificate does not match the debug
		// subject. A failed certificate check leaves the flag false, so reporting starts in that
		// case too.
		if (!isDebugBuild()) {
			Fabric.with(this, new Crashlytics());
		}
		
		if (isDebugBuild())
		{
			ElrorixLogger.d("FlxMain", "This is a debug build");
		}
		else if (isRcBuild())
		{
			ElrorixLogger.d("FlxMain", "This is a RC build");    		
		}

		ElrorixLogger.d("FlxMain", "ElrorixApplication.onCreate");
		// Records that the process has started. setElrorixIsRunning lets other code clear or set
		// the flag later.
		elrorixIsRunning = true;
		Properties.instance().identifyDevice(this);
		try {
			// Preferences are opened before anything else in the block, because the steps that
			// follow read from sSettings.
			sSettings = this.getSharedPreferences(PREFS_NAME, 0);
			ElrorixApplication.mGeocoder = new Geocoder(this);
			sApplicationContext = getApplicationContext();
            sRelativePixel = getResources().getDimension(R.dimen.relative_pixel);
            sToday = new Date();
            sDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
            // getPackageInfo is the only call here that throws NameNotFoundException. If it does,
            // every later step in this try block is skipped, including creating the editors and
            // the user agent.
            sElrorixInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Runs before the user agent is built, because setLocalization assigns the locale that
            // the user agent string embeds.
            setLocalization();
            sVersionName = sElrorixInfo.versionName;
            sVersionCode = sElrorixInfo.versionCode;
            sDownloads = this.getSharedPreferences(DOWNLOAD_PREFS_NAME, 0);
            sEditor = sSettings.edit();
            sDownloadsEditor = sDownloads.edit();
            // getAll returns every entry of the download file. The cast holds as long as only
            // addDownloadingFilm writes to that file, since it stores long values only.
            downloadingFilms = (Map<String, Long>) sDownloads.getAll();
            sCachePolicy = sSettings.getInt(PREFS_CACHEPOLICY, 2);
            sElrorixCacheManager = new ElrorixCacheManager(this);
            sLastTab = sSettings.getString(PREFS_LAST_TAB, "collections");
            // The stored code is 0 on first install. Any install whose code is higher than the
            // stored one resets both rating prompts and then stores the new code, so the reset
            // happens once per upgrade.
            int storeVersionCode = getStoreVersionCode();
            if (sVersionCode > storeVersionCode) {
                AppRate.with(this).clearSettingsParam();
                FiveStarsDialog.reset(sApplicationContext);
                setStoreVersionCode(sVersionCode);
            }

    		deviceID = Settings.System.getString(super.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    		telephonyManager = ((TelephonyManager) this.getSystemService(TELEPHONY_SERVICE));
    		// The device hash is computed only when none is stored. The put is committed by the
    		// next commit on the shared editor, not right here.
    		deviceHash = sSettings.getString(PREFS_FLX_HASH_512, null);
    		if (deviceHash == null) {
    		    ContentResolver contentResolver = this.getContentResolver();
    		    deviceHash = VersionedUidHelper.getDeviceHash(telephonyManager, contentResolver);
    		    sEditor.putString(PREFS_FLX_HASH_512, deviceHash);
    		}
    		connectivityManager = ((ConnectivityManager)this.getSystemService(CONNECTIVITY_SERVICE));
    		ImageWrapper.setContext(this);
    		sFacebook = new Facebook(getResources().getString(R.string.fb_app_id));
    		// Produces, for example, "Android/4.1 (Linux; U; Android 7.0; en_US; Pixel)", built
    		// from the version name, the platform release, the locale and the device model.
    		sUserAgent = "Android/" + sVersionName 
    			+ " (Linux; U; Android " + Build.VERSION.RELEASE
    			+ "; " + locale + "; " + Build.MODEL + ")";
    		// Each URL comes from a string resource, and a built-in default replaces it when the
    		// resource is empty. The same read-then-fallback pattern repeats for the API, web and
    		// help URLs of all three environments.
    		prodApiUrl = getResources().getString(R.string.prod_api_url);
    		if (StringHelper.isEmpty(prodApiUrl)) {
    			prodApiUrl = "https://api-prod.service.example";
    		}
    		stagingApiUrl = getResources().getString(R.string.staging_api_url);
    		if (StringHelper.isEmpty(stagingApiUrl)) {
    			stagingApiUrl = "https://api-staging.service.example";
    		}
    		devApiUrl = getResources().getString(R.string.dev_api_url);
    		if (StringHelper.isEmpty(devApiUrl)) {
    			devApiUrl = "https://api-dev.service.example";
    		}
    		
    		prodWebUrl = getResources().getString(R.string.prod_web_url);
    		if (StringHelper.isEmpty(prodWebUrl)) {
    			prodWebUrl = "https://www.service.example";
    		}
    		stagingWebUrl = getResources().getString(R.string.staging_web_url);
    		if (StringHelper.isEmpty(stagingWebUrl)) {
    			stagingWebUrl = "https://dev.service.example";
    		}
    		devWebUrl = getResources().getString(R.string.dev_web_url);
    		if (StringHelper.isEmpty(devWebUrl)) {
    			devWebUrl = "https://dev.service.example";
    		}
			
    		prodHelpUrl = getResources().getString(R.string.prod_help_url);
    		if (StringHelper.isEmpty(prodHelpUrl)) {
    			prodHelpUrl = "https://dev.service.example";
    		}
    		stagingHelpUrl = getResources().getString(R.string.staging_help_url);
    		if (StringHelper.isEmpty(stagingHelpUrl)) {
    			stagingHelpUrl = "https://dev.service.example";
    		}
    		devHelpUrl = getResources().getString(R.string.dev_help_url);
    		if (StringHelper.isEmpty(devHelpUrl)) {
    			devHelpUrl = "https://dev.service.example";
    		}
    		
    		// Unlike the URLs, the support address has no fallback, so an empty resource gives an
    		// empty address.
    		supportEmail = getResources().getString(R.string.support_email);
    		ElrorixLogger.d("FlxMain", "Build.VERSION.SDK:" + F.API_LEVEL
    				+ "  Build.VERSION.RELEASE:" + Build.VERSION.RELEASE);
    		ElrorixLogger.d("FlxMain", "ElrorixApplication.onCreate sUserAgent:" + sUserAgent);
            ElrorixLogger.d("FlxMain", "ElrorixApplication.onCreate deviceId:" + deviceID);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Converts pixels to density-independent pixels for the log. For example, 1080 px at
            // density 3.0 logs as 360.0dp.
            ElrorixLogger.d("FlxMain", "ElrorixApplication.onCreate width="
                    + metrics.widthPixels / metrics.density + "dp");
            ElrorixLogger.d("FlxMain", "ElrorixApplication.onCreate height="
                    + metrics.heightPixels / metrics.density + "dp");
        } catch (PackageManager.NameNotFoundException e) {
            ElrorixLogger.e("FlxMain", "Package name not found", e);
        }
		
        // Drop finished downloads, and failed ones whose files could be deleted, from the tracked list
        if (F.API_LEVEL > 8) {
            dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query q = null;
            Iterator<Map.Entry<String, Long>> dlItr = downloadingFilms.entrySet().iterator();

            while (dlItr.hasNext()) {
                Map.Entry<String, Long> e = dlItr.next();
                // Each tracked entry is looked up in the system download table by its stored
                // download id.
                q = new DownloadManager.Query().setFilterById(e.getValue().longValue());
                Cursor c = dm.query(q);
                if (c != null && c.moveToFirst()) {
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    // A successful download no longer needs tracking, so it is removed from the
                    // map and from the file. Iterator.remove keeps the iteration valid while the
                    // map shrinks.
                    if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {  
                        dlItr.remove();
                        sDownloadsEditor.remove(e.getKey());
                        sDownloadsEditor.commit();
                    } else if (DownloadManager.STATUS_FAILED == c.getInt(columnIndex)) {
                        if (ExternalStorage.deleteFileByName(e.getKey())) {
                            dlItr.remove();
                            sDownloadsEditor.remove(e.getKey());
                            sDownloadsEditor.commit();
                        }
                    }
                } else {                
                    // No row, or a null cursor, means the system no longer knows this id, so the
                    // entry is dropped. Pending, running and paused downloads fall through and
                    // stay tracked.
                    dlItr.remove();
                    sDownloadsEditor.remove(e.getKey());
                    sDownloadsEditor.commit();
                }
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }             
        }
        // Polling starts only if downloads survived the pruning. addDownloadingFilm starts it
        // later for new downloads.
        if (!downloadingFilms.isEmpty()) {
            startProgressMonitor();
        }
        ElrorixApplication.getUserID();
		initAnalytics();
        ComScoreAnaytics.initialize();
    }
	
	/**
	 * Initializes Crashlytics once.
	 */
	static boolean isAnalyticInitialized = false;
	/**
	 * Guards Fabric.with behind a flag so repeated calls from elsewhere do not start Crashlytics a
	 * second time.
	 */
	public static void initAnalytics() {
		if (!isAnalyticInitialized) {
			Fabric.with(getContext(), new Crashlytics());
            isAnalyticInitialized = true;
		}
	}
    
    //BEGIN: DRY Private prefs helper methods
    private static void setSharedPrefs(String key, String value) {
        sEditor.putString(key, value);
		sEditor.commit();
    }
    private static void setSharedPrefs(String key, boolean value) {
        sEditor.putBoolean(key, value);
		sEditor.commit();
    }
    private static void setSharedPrefs(String key, int value) {
        sEditor.putInt(key, value);
		sEditor.commit();
    }
    private static void removeSharedPrefs(String key) {
        sEditor.remove(key);
        sEditor.commit();
    }
    /**
     * Removes every key in one batch and commits once. A null array removes nothing but still
     * commits pending puts.
     */
    private static void removeSharedPrefs(String... keys) {
        for (int i = 0; keys != null && i < keys.length; i++) {
            sEditor.remove(keys[i]);
        }
        sEditor.commit();
    }
    //END: DRY Private prefs helper methods
    public static void setLocalization() {
    	if (!Localizer.isTextloaded() || isLanguageIsChanged()) {
    		locale = Resources.getSystem().getConfiguration().locale;
    		if (!Localizer.initDefaultLocalization(locale)) {
    			locale = Locale.US;
    			Localizer.initDefaultLocalization(Locale.US);
    		}
    	}
    }
    
    public static void setLocale(Locale l) {
    	locale = l;
    }
    
    /**
     * Repeats the failed-download sweep from onCreate but leaves successful and unknown entries
     * alone. It does nothing until onCreate has created dm. File names are derived by replacing
     * colons with underscores, so key "a:b" deletes file "a_b".
     */
    public static void removeFailedDownloads() {
        if (F.API_LEVEL > 8) {
            if (dm != null) {
                DownloadManager.Query q = null;
                Iterator<Map.Entry<String, Long>> dlItr = downloadingFilms.entrySet().iterator();
                while (dlItr.hasNext()) {
                    Map.Entry<String, Long> e = dlItr.next();
                    q = new DownloadManager.Query().setFilterById(e.getValue().longValue());
                    Cursor c = dm.query(q);
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_FAILED == c.getInt(columnIndex)) {
                            if (ExternalStorage.deleteFileByName(e.getKey().replace(":", "_"))) {
                                dlItr.remove();
                                sDownloadsEditor.remove(e.getKey());
                                sDownloadsEditor.commit();
                            }
                        }
                    }
                    if (c != null && !c.isClosed()) {
                        c.close();
                    }
                }
            }
        }
    }  

    /**
     * Looks up the DRM download record for the rights id, closing the database before the network
     * call. It then asks the server to delete the download. Both callbacks only log, so callers
     * get no result.
     */
    public static void removeDownloadingMarkFromServer(final String rightsId, String lasp) {
        if (!StringHelper.isEmpty(rightsId)) {
            DrmDownloadInfoDataSource drmDownloadDS = new DrmDownloadInfoDataSource(getContext());
            drmDownloadDS.open();
            DrmDownloadInfo info = drmDownloadDS.getDrmDownloadInfo(rightsId);
            drmDownloadDS.close();
            if (info != null && !StringHelper.isEmpty(info.getDownloadId())) {
                DownloadDAO.downloadDelete(info.getDownloadId(), lasp,
                        new ResultListener<Boolean>() {

                            @Override
                            public void onResult(Boolean result) {
                                ElrorixLogger.d("FlxApi", "deleting download from server " + result.toString());
                            }

                            @Override
                            public <E extends Exception> void onException(E e) {
                                ElrorixLogger.e("FlxApi", "deleting download from server error", e);
                            }
                        });
            }
        }
    }

    /**
     * Uses the active network from the ConnectivityManager captured in onCreate. No active network
     * gives false.
     */
    public static boolean isConnected() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        return connected;
    }

    /**
     * Logged in means getAuthToken returns a non-empty string. Null, which covers decrypt
     * failures, also counts as logged out.
     */
    public static boolean isLoggedin() {
        String token = getAuthToken();
        return (!"".equals(token) && token != null);
    }

    /**
     * Copy-on-write, so notifyListeners can remove entries while iterating and the monitor thread
     * can iterate while other threads register.
     */
    private static List<ProgressMonitorListener> progressMonitorListeners = new CopyOnWriteArrayList<ProgressMonitorListener>();
    private static ScheduledExecutorService progressMonitor;

    public static boolean isWifi() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        boolean iswifi = info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
        ElrorixLogger.d("FlxMain", "ElrorixApplication.isWifi: " + iswifi);
        return iswifi;
    }

    /**
     * Indexed by the TelephonyManager NETWORK_TYPE constants 0 to 15. Index 13, for example, is
     * NETWORK_TYPE_LTE and maps to "LTE".
     */
    public static String[] sNetworkName = {
            "Unknown",
            "GPRS",
            "Edge",
            "UMTS",
            "CDMA",
            "EVDO_0",
            "EVDO_A",
            "1xRTT",
            "HSDPA",
            "HSUPA",
            "HSPA",
            "IDEN",
            "EVDO_B",
            "LTE",
            "EHRPD",
            "HSPAP",
    };

    /**
     * Wi-Fi wins whenever it is the active network. Otherwise the telephony network type picks a
     * name, e.g. type 8 gives "HSDPA", and any type of 16 or more gives "Unknown(too new)".
     */
    public static String getNetworkType() {
        String type;
        boolean iswifi = false;
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        iswifi = info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
        if (iswifi) {
            type = "WIFI";
        } else {
            int netType = telephonyManager.getNetworkType();
            if (netType < sNetworkName.length) {
                type = sNetworkName[netType];
            } else {
                type = "Unknown(too new)";
            }
        }
        return type;
    }

    /**
     * Returns the platform's type name of the active network, or "Unknown" when there is none.
     */
    public static String getConnectionType() {
        String type = "Unknown";
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null) {
            type = info.getTypeName();
        }
        return type;
    }

    /**
     * Returns the live cached map, so changes a caller makes to it alter later lookups but are not
     * persisted.
     */
    public static HashMap<String, Boolean> getFavoriteTheatersList() {
        loadFavoriteTheaterHash();
        return sFavoriteTheaterHash;
    }

    public static boolean favoriteTheatersEmptyFlag() {
        loadFavoriteTheaterHash();
        return sFavoriteTheaterHash.isEmpty();
    }

    public static boolean favoriteTheaterFlag(String theaterId) {
        loadFavoriteTheaterHash();
        return sFavoriteTheaterHash.containsKey(theaterId);
    }

    /**
     * Adding an id that is already present changes nothing. Otherwise the full key set is
     * re-joined with commas and persisted. HashMap order is not kept, so the stored list may come
     * out in any order.
     */
    public static void addFavoriteTheater(String theaterId) {
        loadFavoriteTheaterHash();
        if (!sFavoriteTheaterHash.containsKey(theaterId)) {
            sFavoriteTheaterHash.put(theaterId, true);
            Set<String> theaterSet = sFavoriteTheaterHash.keySet();
            String favString = TextUtils.join(",", theaterSet);
            ElrorixApplication.setFavoriteTheaterString(favString);
        }
    }

    /**
     * Always re-saves the list, even when the id was absent. Removing the last id stores an empty
     * string, which loadFavoriteTheaterHash treats as no favorites.
     */
    public static void removeFavoriteTheater(String theaterId) {
        loadFavoriteTheaterHash();
        if (sFavoriteTheaterHash.containsKey(theaterId)) {
            sFavoriteTheaterHash.remove(theaterId);
        }
        Set<String> theaterSet = sFavoriteTheaterHash.keySet();
        String favString = TextUtils.join(",", theaterSet);
        ElrorixLogger.d("FlxMain", "ElrorixApplication.removeFavoriteTheaterHash() favString:" + favString);
        ElrorixApplication.setFavoriteTheaterString(favString);
    }

    public static String getNetflixOAuthToken() {
        return sNetflixOAuthToken;
    }

    /**
     * Updates the in-memory token and persists it at once. The user-id and token-secret setters
     * below follow the same write-through pattern.
     */
    public static void setNetflixOAuthToken(String token) {
        ElrorixLogger.d("FlxMain", "ElrorixApplication.setNetflixOAuthToken()");
        sNetflixOAuthToken = token;
        ElrorixApplication.setSharedPrefs(PREFS_NETFLIX_OAUTH_TOKEN,
                sNetflixOAuthToken);
    }

    public static String getNetflixUserId() {
        return sNetflixUserId;
    }

    public static void setNetflixUserId(String token) {
        ElrorixLogger.d("FlxMain", "ElrorixApplication.setNetflixUserId() sNetflixUserId:" + token);
        sNetflixUserId = token;
        ElrorixApplication.setSharedPrefs(PREFS_NETFLIX_USER_ID, sNetflixUserId);
    }

    public static void setPosixInstallTime(long posixInstallTime) {
        ElrorixLogger.d("FlxMain", "ElrorixApplication.setPosixInstallTime() posixInstallTime:" + posixInstallTime);
        sInstallMsPosixTime = posixInstallTime;
        // Written with its own put and commit because the shared helpers have no long overload.
        sEditor.putLong(
                ElrorixApplication.PREFS_INSTALLMSPOSIXTIME,
                sInstallMsPosixTime);
        sEditor.commit();
    }

    public static void setIsUpgradeIgnored(boolean bIgnored) {
        setSharedPrefs(PREFS_IGNORE_UPGRADE, bIgnored);
    }

    public static String getNetflixOAuthTokenSecret() {
        return sNetflixOAuthTokenSecret;
    }

    public static void setNetflixOAuthTokenSecret(String token) {
        ElrorixLogger.d("FlxMain", "ElrorixApplication.setNetflixOAuthTokenSecret()");
        sNetflixOAuthTokenSecret = token;
        ElrorixApplication.setSharedPrefs(PREFS_NETFLIX_OAUTH_TOKEN_SECRET,
                sNetflixOAuthTokenSecret);
    }

    public static String getNetflixEtag() {
        return sNetflixEtag;
    }

    /**
     * Kept in memory only, so it is null again after a restart.
     */
    public static void setNetflixEtag(String etag) {
        sNetflixEtag = etag;
    }

    public static String getTicketEmail() {
        return sTicketEmail;
    }

    public static void setTicketEmail(String email) {
        sTicketEmail = email;
        ElrorixApplication.setSharedPrefs(PREFS_TICKET_EMAIL, sTicketEmail);
    }

    /**
     * Builds the map only once per process. A later setFavoriteTheaterString call alone does not
     * rebuild it. A stored list "a,b" gives keys a and b, and a null or empty list gives an empty
     * map.
     */
    private static void loadFavoriteTheaterHash() {
        if (sFavoriteTheaterHash == null) {
            sFavoriteTheaterHash = new HashMap<String, Boolean>();
            String favString = getFavoriteTheaterString();
            if (favString == null) {
                favString = new String();
            }
            if (favString.length() > 0) {
                String[] favoriteTheatersStringArray = favString.split(",");
                for (String s : favoriteTheatersStringArray) {
                    sFavoriteTheaterHash.put(s, true);
                }
            }
        }
    }

    public static boolean getCaptionsEnabled() {
        return CaptionPreferences.instance().getCaptionsEnabled();
    }

    public static void setCaptionsEnabled(boolean enabled) {
        CaptionPreferences.instance().setCaptionsEnabled(enabled);
    }

    public static int getAdminApiSource() {
        return sAdminApiSource;
    }

    public static int getAdminApiDevice() {
        return sAdminApiDevice;
    }

    public static int getAdAdminDebugField() {
        return sAdAdminDebugField;
    }

    public static String getAdAdminDoubleClickTest() {
        return sAdAdminDoubleclickTest;
    }

    public static int getAdminState() {
        return sAdminState;
    }

    /**
     * Only the exact value 1 enables admin mode, as the comparison shows.
     */
    public static boolean isAdminEnabled() {
        return (sAdminState == 1) ? true : false;
    }

    public static boolean isDiagnosticMode() {
        return isDiagnosticMode;
    }

    /**
     * The key ends with the day of the year, so day 45 writes "PREFS_DIAGNOSTIC_MODE45". The same
     * key comes back on that day in later years.
     */
    public static void enableDiagnosticMode() {
        isDiagnosticMode = true;
        String prefKey = ElrorixApplication.PREFS_DIAGNOSTIC_MODE + ElrorixApplication.sDay; //key is per day of year
        ElrorixApplication.setSharedPrefs(prefKey, true);
    }

    public static void setCurrentDimensions(Activity activity) {
        Display d = activity.getWindowManager().getDefaultDisplay();
        // Uses the deprecated Display width, height and orientation getters. The orientation is
        // the rotation index, e.g. "720x1280__1".
        sCurrentDimensions = String.valueOf(d.getWidth()) + "x" + String.valueOf(d.getHeight()) + "__" + d.getOrientation();
    }

    /**
     * Landscape only when strictly wider than tall, so a square display reports false.
     */
    public static boolean isLandscape(Activity activity) {
        Display d = activity.getWindowManager().getDefaultDisplay();
        int width = d.getWidth();
        int height = d.getHeight();
        return height < width;
    }

    public static String getCurrentDimensions() {
        return sCurrentDimensions;
    }

    public static String getFacebookId() {
        return sFacebookId;
    }

    /**
     * Puts under PREFS_FB_USERID, the same key that setFacebookId writes and getFacebookUsername
     * reads. The value is saved only when a later commit runs on the shared editor.
     */
    public static void setFacebookUsername(String username) {
        ElrorixApplication.sEditor.putString(PREFS_FB_USERID, username);
    }

    public static String getFacebookUsername() {
        return ElrorixApplication.sSettings.getString(PREFS_FB_USERID, null);
    }

    public static Facebook getFacebook() {
        return sFacebook;
    }


    public static String getElrorixSessionKey() {
        return sElrorixSessionKey;
    }
    
    public static String getElrorixUsername() {
        return sElrorixUsername;
    }

    /**
     * Reads the preference only while the cached string is null. setFavoriteTheaterString updates
     * the cache, so later reads skip the preferences.
     */
    public static String getFavoriteTheaterString() {
        if (sFavoriteTheaterString == null) {
            sFavoriteTheaterString = sSettings.getString(PREFS_FAVORITETHEATERS, null);
        }
        ElrorixLogger.d("FlxMain", "ElrorixMovieService.getFavoriteTheaterString() sFavoriteTheaterString:" + sFavoriteTheaterString);
        return sFavoriteTheaterString;
    }

    public static long getGaFirstSession() {
        return sFirstSessionIndex;
    }

    public static long getGaLastSession() {
        return sLastSessionIndex;
    }

    public static long getGaSessionCount() {
        return sSessionIndex;
    }

    public static long getGaThisSession() {
        return sThisSessionIndex;
    }

    public static Location getCurrentLocation() {
        return sLocation;
    }

    /**
     * Returns 0 when no location is known, the same value as a real equator or meridian
     * coordinate.
     */
    public static double getCurrentLatitude() {
        return sLocation != null ? sLocation.getLatitude() : 0;
    }

    public static double getCurrentLongitude() {
        return sLocation != null ? sLocation.getLongitude() : 0;
    }

    /**
     * Resolves the mode lazily. A stored string goes through envFromString, and no stored value
     * gives production. The result is cached in appEnvMode until setAppEnvironment changes it.
     */
    public static APP_ENVIRONMENT_MODE getAppEnvironment() {

        if (appEnvMode == APP_ENVIRONMENT_MODE.UNDEFINITED) {
            if (sSettings != null && sSettings.contains(ElrorixApplication.PREFS_APP_ENV_MODE)) {
                String env = sSettings.getString(ElrorixApplication.PREFS_APP_ENV_MODE, null);
                appEnvMode = APP_ENVIRONMENT_MODE.envFromString(env);
            } else {
                appEnvMode = APP_ENVIRONMENT_MODE.PRODUCTION_MODE;
            }

        }
        return appEnvMode;
    }

    /**
     * Returns true only when a mode had already been resolved and the new one differs. The first
     * call after start returns false even if the stored mode differs. Each call persists the mode
     * and refreshes the analytics id.
     */
    public static boolean setAppEnvironment(String envStr) {


        APP_ENVIRONMENT_MODE env = APP_ENVIRONMENT_MODE.envFromString(envStr);

        boolean retValue = false;
        if (appEnvMode != APP_ENVIRONMENT_MODE.UNDEFINITED && appEnvMode != env) {
            retValue = true;
        }
        appEnvMode = env;
        ElrorixApplication.setSharedPrefs(ElrorixApplication.PREFS_APP_ENV_MODE, env.toString());
        GAnalytics.refreshAnalyticID();
        return retValue;
    }

    public static void setDownloadStorageType(DownloadHelper.StorageType type) {
        setSharedPrefs(PREFS_DOWNLOAD_STORAGE_TYPE, type.toString());
        downloadStorageType = type;
    }

    private static final String PREFS_DOWNLOAD_STORAGE_TYPE = "PREFS_DOWNLOAD_STORAGE_TYPE";

    /**
     * When a type is stored but removable storage is unavailable, INTERNAL is returned without
     * caching, so the next call checks again. When nothing is stored, INTERNAL is persisted and
     * cached.
     */
    public static DownloadHelper.StorageType getDownloadStorageType() {
        if (downloadStorageType == null) {
            if (sSettings != null && sSettings.contains(PREFS_DOWNLOAD_STORAGE_TYPE)) {
                if (!RemovableStorage.isAvailable()) {
                    return DownloadHelper.StorageType.INTERNAL;
                } else {
                    downloadStorageType = DownloadHelper.StorageType.valueOf(sSettings.getString(PREFS_DOWNLOAD_STORAGE_TYPE, null));
                }
            } else {
                setDownloadStorageType(DownloadHelper.StorageType.INTERNAL);
            }

        }
        return downloadStorageType;
    }

    private static final String PREFS_NUMBER_OF_COLUMN_GRID = "PREFS_NUMBER_OF_COLUMN_GRID";

    /**
     * One count is stored for both orientations, because the orientation argument does not affect
     * what is saved.
     */
    public static void setNumberOfColumnsInGrid(boolean isPortrait, int columns) {
        setSharedPrefs(PREFS_NUMBER_OF_COLUMN_GRID, columns);
        numberOfColumnsInGrid = columns;
    }

    /**
     * Seeds the preference from the fragment's portrait default on first use. A landscape tablet
     * gets two extra columns, so a stored 3 returns 5 there and 3 elsewhere.
     */
    public static int getNumberOfColumnsInGrid(boolean isPortrait) {
        if (numberOfColumnsInGrid == 0) {
            if (sSettings != null && sSettings.contains(PREFS_NUMBER_OF_COLUMN_GRID)) {
                numberOfColumnsInGrid = sSettings.getInt(PREFS_NUMBER_OF_COLUMN_GRID, 2);
            } else {
                setNumberOfColumnsInGrid(isPortrait, ContentsGridViewFragment.getDefaultNumberOfColumns(true));
            }
        }
        return !isPortrait && TabletUtils.isTablet() ? numberOfColumnsInGrid + 2 : numberOfColumnsInGrid;
    }

    /**
     * sets to load default environment (prod, staging, dev, etc...)
     */
    public static void loadDefaultEnvironment() {
        appEnvMode = ElrorixApplication.getAppEnvironment();
    }

    /**
     * Asks the Geocoder for up to five addresses and takes the postal code of the first one with
     * an admin area. If that postal code is null, the cache stays null and the next call tries
     * again. Lookup exceptions leave the previous value in place.
     */
    public static String getCurrentZip() {
        if(sLocation != null)
        {
	    	if(sCurrentZip == null || sCurrentZipRefresh)
	    	{
	    		try {			
			        List<Address> addresses = mGeocoder.getFromLocation(sLocation.getLatitude(), sLocation.getLongitude(), 5);
			        if (addresses != null && !addresses.isEmpty())
			        {
				        for(Address a : addresses)
				        {	
				            if(a.getAdminArea()!=null)
				            {
				            	sCurrentZip = a.getPostalCode();
				            	sCurrentZipRefresh = false;
				            	break;
				            }
				        }    
			        }
	    		} catch (Exception e)
	    		{
	    			// Do nothing, just don't set zip
	    		}
	      }
      }
      return sCurrentZip;
    }
    
    /**
     * Same lookup as getCurrentZip, but it caches the admin area, which is non-null by the
     * selection rule once an address matches.
     */
    public static String getCurrentState() {
        if(sLocation != null)
        {
		    if(sCurrentState == null || sCurrentStateRefresh)
		    {
		    	try{
			    	List<Address> addresses = mGeocoder.getFromLocation(sLocation.getLatitude(), sLocation.getLongitude(), 5);
			        if (addresses != null) {
			            for (Address a : addresses) {
			            	if(a.getAdminArea() != null)
			            	{
			            		sCurrentState = a.getAdminArea();
			            		sCurrentStateRefresh = false;
			            		break;
			            	}
			            }
			        }
				} catch (Exception e) {
					// Do nothing, just don't set state
				}
		    }
        }
        return sCurrentState;
	}
    
    /**
     * Same lookup again, caching the locality of the first address that has an admin area. The
     * locality itself may be null.
     */
    public static String getCurrentCity() {
    	if(sLocation != null)
    	{
    		if(sCurrentCity == null || sCurrentCityRefresh)
    		{
    			try{
    				List<Address> addresses = mGeocoder.getFromLocation(sLocation.getLatitude(), sLocation.getLongitude(), 5);
    			
	    			if (addresses != null)
	    			{
	    				for (Address a : addresses)
	    				{
	    					if(a.getAdminArea() != null)
					    	{
	    						sCurrentCity = a.getLocality();	    					
	    						sCurrentCityRefresh = false;	    					
	    						break;
	    					}
	    				}
	    			}
    			}catch (Exception e) {
    				// do nothing just don't set city
    			}
    		}
    	}
  		return sCurrentCity;
    }
    
    /**
     * With location services on, only the geocoded zip counts. With them off, the user-entered zip
     * is tried, then the city, and "unknown" is the last resort.
     */
    public static String getCurrentShortLocationString(Context context) {
       if(getUseLocationServiceFlag()) {
    	   String zip = getCurrentZip();
    	   if (zip != null && !"".equals(zip)) {
    		   return zip;
    	   } else {
    		   return context.getResources().getString(R.string.unknown);
    	   }
       } else {
    	   String zip = getUserZip();
    	   if (zip != null && !"".equals(zip)) {
    		   return zip;
    	   } else {
    		   String city = getUserCity();
    		   if (city != null && !"".equals(city)) {
    			   return city;
    		   } else {
    			   return context.getResources().getString(R.string.unknown);
    		   }
    	   }
       }
    }
    
    /**
     * Joins address lines from index 1 up to the last index, skipping empty lines and the exact
     * strings "UK", "USA" and "CAN". The first address that yields any line wins. For lines
     * [street, city-and-region, "USA"] the result is just the city-and-region line.
     */
    public static String getCurrentLocationDisplay() {
    	StringBuilder locationBuilder = new StringBuilder();
    	List<Address> addresses;
    	double latitude = 0, longitude = 0;
    	if(sLocation != null)
    	{
    		try{
	    		if(sCurrentLocation == null || sCurrentLocationRefresh)
	    		{	        
		        	mGeocoder.getFromLocation(sLocation.getLatitude(), sLocation.getLongitude(), 5);
	    		}
	    		addresses = mGeocoder.getFromLocation(sLocation.getLatitude(), sLocation.getLongitude(), 5);
	    		if (addresses != null && !addresses.isEmpty())
	    		{
	    			for (Address a : addresses)
	    			{
	    				for (int i = 1; i <= a.getMaxAddressLineIndex(); i++)
	    				{
	    					String line = a.getAddressLine(i);
	    					if ((line != null)
	    							&& (line.length() != 0)
	    							&& (!line.contentEquals("UK"))
	    							&& (!line.contentEquals("USA"))
	    							&& (!line.contentEquals("CAN")))
	    					{	
	    						if(locationBuilder.length() > 0) locationBuilder.append(", ");
	    						locationBuilder.append(line);
	    					}
	    				}
	    				if (locationBuilder.length() > 0)
	    				{
	    					break;
	    				}
	    			}
	    		}	    		
	    		latitude = sLocation.getLatitude();
	    		longitude = sLocation.getLongitude();
    		} catch (Exception e){
    			ElrorixLogger.e("FlxMain", "ElrorixApplication.getCurrentLocationDisplay: ", e);
    		}
    	}
    	
    	// The cache is replaced only when some text was built and the coordinates are not both
    	// zero. Otherwise the previous text is kept, or the undefined-location label is used when
    	// there is none.
    	if (locationBuilder.length() > 0 && ((latitude != 0) || (longitude != 0)))
    	{
    		sCurrentLocationRefresh = false;
    		sCurrentLocation = locationBuilder.toString();
    	}
    	else if(sCurrentLocation == null || sCurrentLocation.length() == 0)
    	{
    		sCurrentLocation = sApplicationContext.getResources().getString(R.string.label_undefined_location);
    	}
    	return sCurrentLocation;
    }

    public static double getUserLatitude() {
        return userLatitude;
    }

    public static double getUserLongitude() {
        return userLongitude;
    }

	public static String getUserLocation()
	{
		return userLocation;
	}

	/**
	 * Reads the preference while the cached string is empty. setConfigJSONString updates both the
	 * cache and the preference.
	 */
	public static String getSavedConfigJSONString() {
		if (StringHelper.isEmpty(configJSONString)) {
			configJSONString = sSettings.getString(PREFS_CONFIG_JSON, "");
		}
		return configJSONString;
	}
	
	/**
	 * When nothing has been set through setElrorixConfig, the saved JSON is parsed on every call
	 * and the result is not stored in the field. Any parse failure, including an empty saved
	 * string, yields the default config.
	 */
	public static ElrorixConfig getElrorixConfig() {
		ElrorixConfig elrorixConfig = null;
		if (ElrorixApplication.elrorixConfig != null) {
			return ElrorixApplication.elrorixConfig;
		} else {
			try {
	            JSONObject json = new JSONObject(ElrorixApplication.getSavedConfigJSONString());
	            ElrorixConfigParser parser = new ElrorixConfigParser(false);
	            elrorixConfig = parser.parse(json);
			} catch (Exception e) {
				elrorixConfig = ElrorixConfig.getDefaultElrorixConfig();
			}
		}
		return elrorixConfig;
	}
	
	
    /**
     * A 32-byte salt and a 16-byte IV are created at random on first request and stored. Later
     * calls return the same bytes, so anything derived from them stays stable across restarts.
     */
    public static byte[] getSavedSalt()	{
    	return getSavedBytes(PREFS_ENCRYPTION_SALT, 32);
    }

    public static byte[] getSavedIV() {
    	return getSavedBytes(PREFS_ENCRYPTION_IV, 16);
    }
    
    public static String getSavedKeyPassword() {
    	return "KEY_PASSWORD_PLACEHOLDER";
    }

    /**
     * ISO-8859-1 maps each byte 0 to 255 to one character and back. setBytes followed by getBytes
     * therefore returns the original bytes unchanged.
     */
    public static byte[] getBytes(String prefName) {
    	String str = sSettings.getString(prefName, null);
    	if (str != null) {
    		return str.getBytes(StandardCharsets.ISO_8859_1);
    	}
    	return null;
    }
    
    public static void setBytes(String prefName, byte[] bytes) {
        setSharedPrefs(prefName, new String(bytes, StandardCharsets.ISO_8859_1));
    }
    
    /**
     * Returns the stored bytes, or creates byteArraySize random bytes, stores them and returns
     * them. Only the first call for a key generates anything.
     */
    private static byte[] getSavedBytes(String prefKey, int byteArraySize)
    {
    	byte[] saveBytes = getBytes(prefKey);
    	if (saveBytes == null)
    	{
    		KDFEncrytionDerivator.StringByteArrayPair newResult = KDFEncrytionDerivator.createRandom(byteArraySize);
    		ElrorixApplication.setBytes(prefKey, newResult.byteArrayValue);
    		saveBytes = newResult.byteArrayValue;
    	}
    	return saveBytes;
    }
    
    /**
     * Stores the string form from createRandom. Later calls rebuild the pair from that string
     * through stringToByteArray, so both forms come from one saved value.
     */
    private static KDFEncrytionDerivator.StringByteArrayPair getSavedKeyInfo(String prefKey, int byteArraySize)
    {
    	KDFEncrytionDerivator.StringByteArrayPair result;
		String savedKeyInfo = sSettings.getString(prefKey, "");

		if (StringHelper.isEmpty(savedKeyInfo)) {
			result = KDFEncrytionDerivator.createRandom(byteArraySize);
			setSharedPrefs(prefKey, result.stringValue);
		} else {
			byte[] byteArry = KDFEncrytionDerivator.stringToByteArray(savedKeyInfo);
			result = new KDFEncrytionDerivator.StringByteArrayPair(savedKeyInfo, byteArry);
		}
		return result;
    }
	
	/**
	 * Once set, getElrorixConfig returns this object instead of parsing the saved JSON. The
	 * registration button visibility is recomputed straight away.
	 */
	public static void setElrorixConfig(ElrorixConfig flixConfig) {
        elrorixConfig = flixConfig;
        ElrorixLoginUtils.updateRegistrationButtonVisibility();
        
	}
	public static String getSavedUnsupportedJSONString() {
		if (StringHelper.isEmpty(unsupportedJSONString)) {
			unsupportedJSONString = sSettings.getString(PREFS_UNSUPPORTED_JSON, "");
		}
		return unsupportedJSONString;
	}
	
	/**
	 * Same lookup pattern as getElrorixConfig for the unsupported-model lists, with the default
	 * lists on any parse failure.
	 */
	private static UnsupportedModels getUnsupportedModels() {
		if (ElrorixApplication.unsupportedModels != null) {
			return ElrorixApplication.unsupportedModels;
		} else {
			UnsupportedModels unsupportedModels = null;
			try {
	            JSONObject json = new JSONObject(ElrorixApplication.getSavedUnsupportedJSONString());
	            UnsupportedModelsParser parser = new UnsupportedModelsParser(false);
	            unsupportedModels = parser.parse(json);
			} catch (Exception e) {
				unsupportedModels = UnsupportedModels.getDefaultUnsupportedModels();
			}
			return unsupportedModels;
		}
	}

	/**
	 * Returns true when the lower-cased device model appears in the native-unsupported list. An
	 * unlisted model gives false.
	 */
	public static boolean isAndroidVersionSupportNativeDrm() {
		UnsupportedModels unsupportedModels = getUnsupportedModels();
		return unsupportedModels.getNativeUnsupportedModels().contains(Build.MODEL.toLowerCase());
	}
	
	/**
	 * True when the lower-cased device model is in the VOB-unsupported list.
	 */
	public static boolean isVOBUnsupported() {
		UnsupportedModels unsupportedModels = getUnsupportedModels();
		return unsupportedModels.getVOBUnsupportedModels().contains(Build.MODEL.toLowerCase());
	}
	
	public static boolean isDownloadSize2GBUnsupported() {
        // True below API level 18 unless the release string is exactly "4.2.2". API 17 with
        // "4.2.1" gives true, and API 17 with "4.2.2" gives false.
        return (F.API_LEVEL < 18 && !F.ANDROID_VERSION.equals("4.2.2"));
    }
	
	/**
	 * Once set, getUnsupportedModels returns these lists instead of parsing the saved JSON.
	 */
	public static void setUnsupportedModels(UnsupportedModels models) {
		unsupportedModels = models;
	}

    public static boolean getIsUpgradeIgnored() {
        return sSettings.getBoolean(PREFS_IGNORE_UPGRADE, false);
    }

    public static String getUserZip() {
        return userZip;
    }

    public static String getUserCity() {
        return userCity;
    }

    public static int getCachePolicy() {
        return sCachePolicy;
    }

    public static int getMovieRatingType() {
        return sMovieRatingType;
    }

    public static int getDistanceType() {
        return sDistanceType;
    }

    public static Date getShowtimesDate() {
        return sShowtimesDate;
    }

    public static String getLastTab() {
        return sLastTab;
    }

    /**
     * Hashed User Identifier
     */
    public static String getHashedUid() {
        return udt;
    }
    
    public static boolean getUseLocationServiceFlag() {
        return sUseLocationServiceFlag;
    }

    public static int getLocationPolicy() {
        return sLocationPolicy;
    }

    public static String getUserAgent() {
        return sUserAgent;
    }

    public static int getVersionCode() {
        return sVersionCode;
    }

    public static String getVersionName() {
        return sVersionName;
    }
    
    /**
     * Returns 0 when nothing is stored, which makes any real version code count as newer in
     * onCreate.
     */
    public static int getStoreVersionCode() {
        return sSettings.getInt(PREFS_FLIX_VERSION_CODE, 0);
    }
    
    public static void setStoreVersionCode(int verCode) {
        setSharedPrefs(PREFS_FLIX_VERSION_CODE, verCode);
    }

    public static String getUserFirstname() {
        return sSettings.getString(PREFS_USER_FIRSTNAME, "");
    }

    public static String getUserLastname() {
        return sSettings.getString(PREFS_USER_LASTNAME, "");
    }
    
    /**
     * True if accepted in this process or stored under the TOS key. setTosAccepted(false) clears
     * both only if no earlier true is still held in memory.
     */
    public static boolean hasAcceptedTos() {
        return hasAcceptedTos || sSettings.getBoolean(PREFS_TOS_ACCEPT, false);
    }
    
    public static void setTosAccepted(boolean b){
        hasAcceptedTos = b;
        setSharedPrefs(PREFS_TOS_ACCEPT, b);
    }
    /**
     * Also true without any stored migration, when the device is compatible with WVM or is
     * identified as a Google TV.
     */
    public static boolean hasMigratedToRights(){
        return (hasMigratedToRights || Drm.isDeviceCompatibleWithWVM() || Properties.instance().isGoogleTv());
    }
    
    public static void setMigratedToRights(boolean b){
        hasMigratedToRights = b;
        setSharedPrefs(PREFS_MIGRATION_RIGHTS, b);
    }
    
    public static boolean hasMskPromptShown() {
        return hasMskPromptShown;
    }
    
    public static void setMskPromptShown() {
        hasMskPromptShown = true;
        setSharedPrefs(PREFS_MSK_PROMPT, true);
    }
    
    public static boolean isMskEnabled() {
        return isMskEnabled;
    }
    
    public static void setMskEnabled(boolean b) {
        isMskEnabled = b;
        setSharedPrefs(PROPS_IS_MSK_ENABLED, b);
    }
    
    public static String getMskAnonPromoUrl() {
        return mskAnonPromoUrl;
    }
    public static void setMskAnonPromoUrl(String s) {
        mskAnonPromoUrl = s;
        setSharedPrefs(PROPS_MSK_ANON_PROMO_URL, s);
    }
    
    public static String getMskUserPromoUrl() {
        return mskUserPromoUrl;
    }
    public static void setMskUserPromoUrl(String s) {
        mskUserPromoUrl = s;
        setSharedPrefs(PROPS_MSK_USER_PROMO_URL, s);
    }
    
    public static String getMskTooltipUrl() {
        return mskTooltipUrl;
    }
    public static void setMskTooltipUrl(String s) {
        mskTooltipUrl = s;
        setSharedPrefs(PROPS_MSK_TOOLTIP_URL, s);
    }
    
    /**
     * Returns the movie id and stream id of a stream that could not be deleted.
     * @return An array of two elements - a movie id and a stream id, in that order, or null.
     */
    public static String[] getStreamDeleteError() {
        // The stored text is split on the "ZZZZ" separator, so "m1ZZZZs9" gives {"m1", "s9"}. An
        // id that itself contains "ZZZZ" yields more than two elements.
        return streamDeleteErrorState != null ? streamDeleteErrorState.split("ZZZZ") : null;
    }
    
    /**
     * Sets the movie id and stream id of a stream that could not be deleted.
     * 
     * Pass null values to reset.
     * 
     * @param movieId
     * @param streamId
     */
    public static void setStreamDeleteError(String movieId, String streamId) {
        // Both ids are needed. A null for either clears the state, and the null write removes the
        // preference key.
        if (movieId != null && streamId != null) {
            streamDeleteErrorState = movieId + "ZZZZ" + streamId;
        } else {
            streamDeleteErrorState = null;
        }
        ElrorixApplication.setSharedPrefs(PREFS_STREAM_DELETE_ERROR, streamDeleteErrorState);
    }
    
    
    /**
     * Returns the right id and stream id of a stream that could not be stopped.
     * @return An array of two elements - a right id and a stream id, in that order, or null.
     */
    public static String[] getStreamStopError() {
        return streamStopErrorState != null ? streamStopErrorState.split("ZZZZ") : null;
    }
    
    /**
     * Sets the right id and stream id of a stream that could not be stopped.
     * 
     * Pass null values to reset.
     * 
     * @param rightId
     * @param streamId
     */
    public static void setStreamStopError(Long rightId, String streamId) {
        if (rightId != null && streamId != null) {
            // The Long rights id is joined as decimal text, so 42 and "s9" become "42ZZZZs9".
            streamStopErrorState = rightId + "ZZZZ" + streamId;
        } else {
            streamStopErrorState = null;
        }
        ElrorixApplication.setSharedPrefs(PREFS_STREAM_STOP_ERROR, streamStopErrorState);
    }
    
    /**
     * The admin setters below each update the static field and persist it at once, so a restart
     * keeps the admin choices.
     */
    public static void setAdminApiSource(int apiSource) {
        ElrorixApplication.sAdminApiSource = apiSource;
        ElrorixApplication.setSharedPrefs(PREFS_ADMIN_APISOURCE, apiSource);
    }

    public static void setAdminApiDevice(int apiSource) {
        ElrorixApplication.sAdminApiDevice = apiSource;
        ElrorixApplication.setSharedPrefs(PREFS_ADMIN_APIDEVICE, apiSource);
    }

    public static void setAdAdminDebugField(int field) {
        ElrorixApplication.sAdAdminDebugField = field;
        ElrorixApplication.setSharedPrefs(PREFS_ADADMIN_DEBUG_FIELD, field);
    }

    public static void setAdAdminDoubleclickTest(String field) {
        ElrorixApplication.sAdAdminDoubleclickTest = field;
        ElrorixApplication.setSharedPrefs(PREFS_ADADMIN_DOUBLECLICK_TEST, field);
    }

    public static void setAdminState(int adminState) {
        ElrorixApplication.sAdminState = adminState;
        ElrorixApplication.setSharedPrefs(ElrorixApplication.PREFS_ADMIN_STATE, adminState);
    }

    public static void setFacebookId(String id) {
        ElrorixApplication.sFacebookId = id;
        ElrorixApplication.setSharedPrefs(PREFS_FB_USERID, id);
    }
    
    /**
     * Replaces the hash that onCreate would otherwise load on the next start, and commits it right
     * away.
     */
    public static void setDeviceHash(String newDeviceHash) {
    	deviceHash = newDeviceHash;
        ElrorixApplication.sEditor.putString(
            PREFS_FLX_HASH_512,
            deviceHash);
        ElrorixApplication.sEditor.commit();
    }

    /**
     * Appends with a comma and never checks for duplicates, so closing "7" twice stores "7,7".
     * hasMessageIdClosed still answers correctly.
     */
    public static void addUserClosedMessageId(String messageId) {
        String newIds = sSettings.getString(PREFS_FLIX_NOTIFICATION_MESSAGE_IDS, null);
        if (newIds == null) {
            newIds = messageId;
        } else {
            newIds = newIds + "," + messageId;
        }
        setSharedPrefs(PREFS_FLIX_NOTIFICATION_MESSAGE_IDS, newIds);
    }

    /**
     * Tokenizes the stored list on commas, which skips empty tokens, and compares whole ids.
     * Stored "7,17" matches "17" but not "1". A null messageId throws once any id is stored.
     */
    public static boolean hasMessageIdClosed(String messageId) {
        String ids = sSettings.getString(PREFS_FLIX_NOTIFICATION_MESSAGE_IDS, null);
        if (!StringHelper.isEmpty(ids)) {
            StringTokenizer tokenizer = new StringTokenizer(ids, ",");
            while (tokenizer.hasMoreElements()) {
                String id = tokenizer.nextToken();
                if (messageId.equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same append-only comma list as the message ids, kept under its own key.
     */
    public static void addUserClosedInterstitialId(String interstitialId) {
        String newIds = sSettings.getString(PREFS_FLIX_INTERSTITIAL_IDS, null);
        if (newIds == null) {
            newIds = interstitialId;
        } else {
            newIds = newIds + "," + interstitialId;
        }
        setSharedPrefs(PREFS_FLIX_INTERSTITIAL_IDS, newIds);
    }
    public static boolean hasInterstitialIdClosed(String interstitialId) {
        String ids = sSettings.getString(PREFS_FLIX_INTERSTITIAL_IDS, null);
        if (!StringHelper.isEmpty(ids)) {
            StringTokenizer tokenizer = new StringTokenizer(ids, ",");
            while (tokenizer.hasMoreElements()) {
                String id = tokenizer.nextToken();
                if (interstitialId.equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public static String getDeviceHash() {
        return deviceHash;
    }

    /**
     * URL-decodes the names, so "A%20B" or "A+B" becomes "A B". If decoding throws, for example on
     * a null or malformed name, the names decoded so far are kept and the rest stay raw. All
     * values are committed together.
     */
    public static void setFacebookInfo(String userId, String email, String firstname, String lastname) {
        ElrorixApplication.sFacebookId = userId;
        ElrorixApplication.sEditor.putString(PREFAS_USER_EMAIL, email);
        try {
            firstname = URLDecoder.decode(firstname, "UTF-8");
            lastname = URLDecoder.decode(lastname, "UTF-8");
        } catch (Exception e) {
        }
        ElrorixApplication.sEditor.putString(
            PREFS_USER_FIRSTNAME,
            firstname);
        ElrorixApplication.sEditor.putString(
            PREFS_USER_LASTNAME,
            lastname);
        ElrorixApplication.sEditor.putString(PREFS_FB_USERID, userId);
        ElrorixApplication.sEditor.commit();
    }

    public static void setLastTab(String s) {
        sLastTab = s;
        setSharedPrefs(PREFS_LAST_TAB, sLastTab);
    }

    public static void setElrorixUsername(String s) {
        sElrorixUsername = s;
        setSharedPrefs(PREFS_ELRORIX_USERNAME, sElrorixUsername);
    }

    public static void setElrorixSessionKey(String s) {
        sElrorixSessionKey = s;
        setSharedPrefs(PREFS_ELRORIX_SESSION_KEY, sElrorixSessionKey);
    }

    public static void setFavoriteTheaterString(String s) {
        ElrorixLogger.d("FlxMain", "ElrorixApplication.setFavoriteTheaterString() :" + s);
        sFavoriteTheaterString = s;
        setSharedPrefs(PREFS_FAVORITETHEATERS, sFavoriteTheaterString);
    }

    /**
     * User-entered location values are held in memory and persisted. The setters below this one do
     * the same for latitude, longitude, zip and city.
     */
    public static void setUserLocation(String location) {
        userLocation = location;
        setSharedPrefs(PREFS_USER_LOCATION, location);
    }

    public static void setConfigJSONString(String jsonString) {
        configJSONString = jsonString;
        setSharedPrefs(PREFS_CONFIG_JSON, jsonString);
    }

    public static void setUnsupportedJSONString(String jsonString) {
        unsupportedJSONString = jsonString;
        setSharedPrefs(PREFS_UNSUPPORTED_JSON, jsonString);
    }

    public static void setUserLatitude(double lat) {
        userLatitude = lat;
        // Stored as text through String.valueOf, so 40.5 is saved as "40.5".
        setSharedPrefs(PREFS_USER_LATITUDE, String.valueOf(lat));
    }

    public static void setUserLongitude(double longit) {
        userLongitude = longit;
        setSharedPrefs(PREFS_USER_LONGIITUDE, String.valueOf(longit));
    }

    public static void setUserZip(String zip) {
        userZip = zip;
        setSharedPrefs(PREFS_USER_ZIP, zip);
    }

    public static void setUserCity(String city) {
        userCity = city;
        setSharedPrefs(PREFS_USER_CITY, city);
    }

    public static void setCachePolicy(int policy) {
        sCachePolicy = policy;
        setSharedPrefs(PREFS_CACHEPOLICY, sCachePolicy);
    }

    public static void setMovieRatingType(int ratingType) {
        sMovieRatingType = ratingType;
        setSharedPrefs(PREFS_MOVIERATINGOPTION, ratingType);
    }

    public static void setShowtimesDate(Date date) {
        ElrorixLogger.d("FlxMain", "ElrorixApplication.setShowtimesDate date:" + date);
        sShowtimesDate = date;
    }


    public static void setUseLocationServiceFlag(boolean flag) {
        sUseLocationServiceFlag = flag;
        setSharedPrefs(PREFS_USEAUTOLOCATE, flag);
    }

    public static void setLocationPolicy(int policy) {
        sLocationPolicy = policy;
        setSharedPrefs(PREFS_LOCATIONPOLICY, policy);
    }

    /**
     * Defaults to "XX" when no country is stored and caches the result. setUserCountry updates
     * both the cache and the preference.
     */
    public static String getCountryCode() {
        if (sCountryCode == null) {
            sCountryCode = sSettings.getString(PREFS_FLIX_USER_COUNTRY, "XX");
        }
        return sCountryCode;
    }

    /**
     * Reads the preference on every call and returns 25 when none is stored.
     */
    public static int getTheaterDistance() {
        return sSettings.getInt(PREFERENCE_THEATER_DISTANCE, THEATER_DISTANCE_DEFAULT);
    }

    public static void setTheaterDistance(int distance) {
        setSharedPrefs(PREFERENCE_THEATER_DISTANCE, distance);
    }

    public static boolean isSharedPrefInitialized() {
        return sSettings != null;
    }

    public static String getReferrer() {
        return sSettings.getString(PREFS_INSTALL_REFERRER, null);
    }

    public static void setReferrer(String referrer) {
        setSharedPrefs(PREFS_INSTALL_REFERRER, referrer);
    }

    public static int getNukeMask() {
        return sNukeMask;
    }

    public static void setNukeMask(int mask) {
        sNukeMask = mask;
    }

    public static int getAndroidBuildInt() {
        return F.API_LEVEL;
    }

    public static Context getContext() {
        return sApplicationContext;
    }

    public static String getDeviceID() {
        return deviceID;
    }
    
    public static Locale getLocale(){
        return locale;
    }
    
    public static String getAuthToken() {
    	// Migrates a token kept under the old key: it decrypts with the legacy routine, re-stores
    	// it encrypted under the new key, and deletes the old key. Because the old key is then
    	// gone, this runs at most once.
    	if (!sSettings.contains(PREFS_FLIX_AUTHTOKEN_ENCRYPTED) && sSettings.contains(PREFS_FLIX_AUTHTOKEN)) {
    		String oldEnCryptedAuthToken = sSettings.getString(PREFS_FLIX_AUTHTOKEN, null);
    		if (!StringHelper.isEmpty(oldEnCryptedAuthToken)) {
                String decryptedAuthToken = KDFEncrytionDerivator.decryptStringInsecurely(oldEnCryptedAuthToken);
                setAuthToken(decryptedAuthToken);
    		}
    		removeSharedPrefs(PREFS_FLIX_AUTHTOKEN);
    	}
        String crypted = sSettings.getString(PREFS_FLIX_AUTHTOKEN_ENCRYPTED, null);
        try {
        	if (crypted != null) {
        		crypted = encryptionDerivator.decryptString(crypted);
        	}
        } catch (Exception e) {
        	ExceptionHandler.logException(e, ElrorixApplication.class);
        	crypted = null;
        }
        return crypted;
    }

    public static void setAuthToken(String authToken) {
    	String crypted = null;
    	try {
    		// Keeps only the part before the first colon, so "abc:123" stores "abc". A null token
    		// throws inside the try, and the null result then removes the stored key.
    		String s = authToken.contains(":") ? authToken.substring(0, authToken.indexOf(":")) : authToken;
            crypted = ElrorixApplication.encryptionDerivator.encryptString(s);
        } catch (Exception e) {
            ExceptionHandler.logException(e, ElrorixApplication.class);
        }
        setSharedPrefs(PREFS_FLIX_AUTHTOKEN_ENCRYPTED, crypted);
    }

    /**
     * Clears the user id, encrypted token, country and names in one commit. The legacy token key
     * and the email are not among them.
     */
    public static void removeUserInfo() {
    	removeSharedPrefs(PREFS_FLIX_UUID, PREFS_FLIX_AUTHTOKEN_ENCRYPTED, PREFS_FLIX_USER_COUNTRY, PREFS_USER_FIRSTNAME, PREFS_USER_LASTNAME);
    }

    public static void removeFacebookLoginInfo() {
    	removeSharedPrefs(PREFS_FB_USERID, PREFS_FB_USERNAME, PREFS_USER_FIRSTNAME, PREFS_USER_LASTNAME);
        getFacebook().setAccessToken(null);
    }
    
    public static void setGoogleUserId(String id) {
        setSharedPrefs(PREFS_GOOGLE_USERID, id);
    }
    
    public static String getGoogleUserId() {
        return ElrorixApplication.sSettings.getString(PREFS_GOOGLE_USERID,
                null);
    }
    
    public static void setGoogleAccessToken(String accessToken) {
        googleAccessToken = accessToken;
    }
    
    /**
     * Removes the stored Google id and, given an activity, invalidates the cached access token.
     * Any connected API client on the activity or fragment is signed out of its default account
     * and disconnected. The id and token are then set to empty strings, so getGoogleUserId returns
     * "" rather than null afterwards.
     */
    public static void removeGoogleInfo(Activity activity, Fragment fragment) {
    	ElrorixLogger.d("FlxGPlus", "Removing all Google info");
    	removeSharedPrefs(PREFS_GOOGLE_USERID);
    	if (!StringHelper.isEmpty(googleAccessToken) && activity != null) {
    		ElrorixLogger.d("FlxGPlus", "invalidating token");
    		GoogleAuthUtil.invalidateToken(activity, googleAccessToken);
    	}
    	if (activity != null && activity instanceof GoogleApiActivity) {
    		GoogleApiActivity gAct = (GoogleApiActivity) activity;
    		if (gAct.getGoogleApiClient().isConnected()) {
    			Plus.AccountApi.clearDefaultAccount(gAct.getGoogleApiClient());
    		    gAct.getGoogleApiClient().disconnect();
    		}
    	}
    	if (fragment != null && fragment instanceof GoogleApiFragment) {
    		GoogleApiFragment gFragment = (GoogleApiFragment) fragment;
    		if (gFragment.getGoogleApiClient().isConnected()) {
    			Plus.AccountApi.clearDefaultAccount(gFragment.getGoogleApiClient());
    			gFragment.getGoogleApiClient().disconnect();
    		}
    	}
    	setGoogleUserId("");
    	setGoogleAccessToken("");
    }

    public static void setUserID(String userid) {
    	setSharedPrefs(PREFS_FLIX_UUID, userid);
    	if (!StringHelper.isEmpty(userid)) {
    	}
    }

    public static String getUserID() {
        return ElrorixApplication.sSettings.getString(PREFS_FLIX_UUID, "");
    }

    public static void setUserSource(String source) {
        setSharedPrefs(PREFS_FLIX_USERSOURCE, source);
    }

    /**
     * Stores the sources as a JSON array of objects keyed "source". For example, {"A","B"} becomes
     * [{"source":"A"},{"source":"B"}].
     */
    public static void setUserSource(String[] sources) {
        JSONArray sourceArray = new JSONArray();
        for (int i = 0; i < sources.length; i++) {
            JSONObject thisSource = new JSONObject();
            try {
                thisSource.put(PREFS_FLIX_USERSOURCE, sources[i]);
                sourceArray.put(thisSource);
            } catch (Exception e) {
                ElrorixLogger.e("FlxMain", "Error at setUserSource: " + e);
            }
        }
        setSharedPrefs(PREFS_FLIX_USERSOURCE, sourceArray.toString());
    }

    /**
     * Reads the array written by setUserSource(String[]). A missing value, or a plain string
     * stored by setUserSource(String), fails to parse and yields {"DC2"}.
     */
    public static String[] getUserSource() {
        String source = sSettings.getString(PREFS_FLIX_USERSOURCE, null);
        String[] ss;
        try {
            JSONArray sourceArry = new JSONArray(source);
            ss = new String[sourceArry.length()];
            for (int i = 0; i < ss.length; i++) {
                ss[i] = ((JSONObject) sourceArry.get(i)).getString(PREFS_FLIX_USERSOURCE);
            }
        } catch (Exception e) {
            ElrorixLogger.e("FlxMain", "Error at getUserSource: " + e);
            ss = new String[]{"DC2"};
        }
        return ss;
    }
    
    /**
     * A missing or malformed stored value makes the parse throw, which gives an empty array rather
     * than null.
     */
    public static String[] getUserTou(){
        String touArrayStr = sSettings.getString(PREFS_USER_TOU, null);
        String[] ss;
        try {
            JSONArray jArray = new JSONArray(touArrayStr);
            ss = new String[jArray.length()];
            for (int i = 0; i<ss.length; i++){
                ss[i] = jArray.get(i).toString();
            }
        } catch (Exception e){
            ss = new String[0];
        }
        return ss;
    }
    
    /**
     * A null array leaves the stored value unchanged. An empty array stores "[]".
     */
    public static void setUserTou(String[] tou) {
        if (tou != null) {
            JSONArray jArray = new JSONArray();
            for (String country : tou) {
                jArray.put(country);
            }
            setSharedPrefs(PREFS_USER_TOU, jArray.toString());
        }
    }

    public static void setUserCountry(String country) {
        setSharedPrefs(PREFS_FLIX_USER_COUNTRY, country);
        sCountryCode = country;
    }
    public static void setGeoIPCountry(String country) {
        sGeoIPCountryCode = country;
        setSharedPrefs(PREFS_GEOIP_COUNTRY, country);
    }
    public static String getGeoIPCountry() {
    	return sSettings.getString(PREFS_GEOIP_COUNTRY, "");
    }
    private static final String PREFS_CAST_LAST_ROUTE = "PREFS_CAST_LAST_ROUTE";
    private static final String PREFS_CAST_LAST_SESSION = "PREFS_CAST_LAST_SESSION";
    private static CastControl sCastControl;

    /**
     * Created and initialised on first use, then shared by the cast classes.
     */
    public static synchronized CastControl getCastControl() {
        if (sCastControl == null) {
            sCastControl = new CastControl(sApplicationContext);
            sCastControl.init();
        }
        return sCastControl;
    }
    public static String getCastLastRoute() {
        return sSettings.getString(PREFS_CAST_LAST_ROUTE, null);
    }
    public static void setCastLastRoute(String routeId) {
        setSharedPrefs(PREFS_CAST_LAST_ROUTE, routeId);
    }
    public static void setCastLastSession(String sessionId) {
        setSharedPrefs(PREFS_CAST_LAST_SESSION, sessionId);
    }
    /**
     * Language comes from the locale, or "en" without one. Country comes from the stored GeoIP
     * country, then the locale's country, then "US". With no locale and no GeoIP country the
     * result is en_US.
     */
    public static Locale getGeoIPLocale() {
    	String s = (locale == null) ? "en": locale.getLanguage();
    	String c = getGeoIPCountry();
    	if (StringHelper.isEmpty(c)) {
			c = (locale != null) ? locale.getCountry(): "";
			if (StringHelper.isEmpty(c))
			c = "US";
		}
    	return new Locale(s,c);
    }
    /**
     * Looks up a string resource named "ip_" plus the country, e.g. "ip_US". getIdentifier returns
     * 0 when no such resource exists, and then the stored address is left unchanged.
     */
    public static void setGeoIPAddress(String country) {
    	int resourceId = sApplicationContext.getResources().getIdentifier("ip_"+country, "string", sApplicationContext.getPackageName());

    	if (resourceId>0) {
    		sGeoIPAddress = sApplicationContext.getString(resourceId);
    		setSharedPrefs(PREFS_GEOIP_ADDRESS, sGeoIPAddress);
    		ElrorixLogger.e("FlxMain", "Setting IP to: " + sGeoIPAddress);
    	}
    }
    public static String getGeoIPAddress() {
    	return sSettings.getString(PREFS_GEOIP_ADDRESS, "");
    }
    public static String getUserCountry() {
        return sSettings.getString(PREFS_FLIX_USER_COUNTRY, "");
    }
    /**
     * Logged-in users get their stored country in upper case. Others get the client country.
     * Either way "UK" is mapped to "GB".
     */
    public static String getCurrentCountry() {
    	String country;
		if(isLoggedin()) {
			country = ElrorixApplication.getUserCountry().toUpperCase();
		} else {
			country = ElrorixApplication.getClientCountryCode();
		}
		if(country != null) {
			if(country.equals("UK")){
				country = "GB";
			}
		}
		return country;
    }
    
    private static boolean bEnableShowtimeAndTickets;
    public static boolean shouldEnableShowtimeAndTickets() {
   	 	return bEnableShowtimeAndTickets;

    }
    
   public static void setShouldEnableShowtimeAndTickets(boolean bEnable) {
	   bEnableShowtimeAndTickets = bEnable;
   }
   

    /**
     * Persists the code, then calls each registered listener on the caller's thread before
     * updating the registration button.
     */
    public static void setClientCountryCode(String country) {
        sClientCountryCode = country;
        setSharedPrefs(PREFS_CLIENT_COUNTRY, sClientCountryCode);

        for (ClientCountryListenerInterface listener : clientCountryListeners) {
            listener.onClientCountryChanged();
        }
        ElrorixLoginUtils.updateRegistrationButtonVisibility();
    }
 
    public static interface ClientCountryListenerInterface {
        public void onClientCountryChanged();
    }
    
    static List<ClientCountryListenerInterface> clientCountryListeners = new ArrayList<ClientCountryListenerInterface>();
    
    /**
     * Duplicate registrations are ignored by the contains check, so a listener is called once per
     * change.
     */
    public static void addClientCountryListener(ClientCountryListenerInterface listener) {

        if (!clientCountryListeners.contains(listener)) {
            clientCountryListeners.add(listener);
        }
         
    }
    
    public static void removeClientCountryListener(ClientCountryListenerInterface listener){
        clientCountryListeners.remove(listener);
    }

    /**
     * Maps a stored "UK" to "GB" and returns null when no client country was ever set.
     */
    public static String getClientCountryCode() {
        String country = sSettings.getString(PREFS_CLIENT_COUNTRY, null);
        if (country != null) {
            if (country.equals("UK")){
                country = "GB";
            }
        }
        return country;
    }
    
    public static void setClientLanguageCode(String language) {
        sClientLanguageCode = language;
    }
    
    public static String getClientCountryLanguageCode() {
        return sClientLanguageCode;
    }

    public static void setUvLinkPrompt(boolean uvLinkPrompt) {
    	setSharedPrefs(PREFS_FLIX_UV_LINK_PROMPT, String.valueOf(uvLinkPrompt));
    }

    /**
     * Stored as the text "true" or "false". A missing value parses to false.
     */
    public static boolean getUvLinkPrompt() {
    	String str = sSettings.getString(PREFS_FLIX_UV_LINK_PROMPT, "false");
    	return Boolean.parseBoolean(str);
    }

    public static void setUvLinked(boolean uvLinked) {
    	setSharedPrefs(PREFS_FLIX_UV_LINKED, String.valueOf(uvLinked));
    }

    public static boolean getUvLinked() {
    	String str = sSettings.getString(PREFS_FLIX_UV_LINKED, "false");
    	return Boolean.parseBoolean(str);
    }

    public static void setGlobalAudioPref(String audioPref) {
    	setSharedPrefs(PREFS_FLIX_AUDIO, audioPref);
    }
    
    public static String getGlobalAudioPref() {
        return ElrorixApplication.sSettings.getString(PREFS_FLIX_AUDIO, "");
    }
    
    public static void setGlobalSubtitlePref(String subtitlePref) {
    	setSharedPrefs(PREFS_FLIX_SUBTITLE, subtitlePref);
    }
    
    public static String getGlobalSubtitlePref() {
        return  ElrorixApplication.sSettings.getString(PREFS_FLIX_SUBTITLE, "");
    }
    
    public static void setCurrentUserData(User userData) {
        currentLoggedInUser = userData;
    }
    
    public static User getCurrentUserData() {
        return currentLoggedInUser;
    }
    
    /**
     * The stream id is stored per right under the prefixed key and is read once by
     * getCurrentStreamdIDAndDalete.
     */
    public static void setCurrentStreamdID(String rightId, String streamID){
    	setSharedPrefs(ElrorixApplication.STREAM_ID_FOR_RIGRHTS + rightId, streamID);
    }
    public static String getCurrentUserEmail() {
        return ElrorixApplication.sSettings.getString(
                PREFAS_USER_EMAIL, null);
    }

	public static void setCurrentUserEmail(String email) {
		setSharedPrefs(PREFAS_USER_EMAIL, email);
	}

    public static void setCurrentUserFirstname(String firstname) {
    	setSharedPrefs(PREFS_USER_FIRSTNAME, firstname);
    }
    
    public static void setCurrentUserLastname(String lastname) {
    	setSharedPrefs(PREFS_USER_LASTNAME, lastname);
    }
    
    /**
     * Reads and then removes the entry, so a second call for the same right returns null.
     */
    public static String getCurrentStreamdIDAndDalete(String rightId) {
	    String streamID = ElrorixApplication.sSettings.getString(ElrorixApplication.STREAM_ID_FOR_RIGRHTS + rightId, null);
	    removeSharedPrefs(ElrorixApplication.STREAM_ID_FOR_RIGRHTS + rightId);
	    return streamID;
    }


	/**
	 * Keys are per URL, with the URL appended to the fixed prefix.
	 */
	public static void setLocalizationLastModifiedDate(String url, String date) {
        setSharedPrefs(LOCALIZATION_LAST_MODIFIED_DATE + url, date);
    }
    
    public static void setLocalServerSite(String site) {
        ElrorixApplication.sLocalServerSite = site;
        setSharedPrefs(ElrorixApplication.PREFS_LOCAL_SERVER_URL, site);

    }

    public static String getLocalServerSite() {

        if (StringHelper.isEmpty(sLocalServerSite)) {
            ElrorixApplication.sLocalServerSite = sSettings.getString(ElrorixApplication.PREFS_LOCAL_SERVER_URL, null);
        }

        if (!StringHelper.isEmpty(ElrorixApplication.sLocalServerSite) && ElrorixApplication.sLocalServerSite.endsWith("/")) {
            return ElrorixApplication.sLocalServerSite.substring(0, ElrorixApplication.sLocalServerSite.length() - 1);
        }
        return ElrorixApplication.sLocalServerSite;
    }

    public static Date getLocalizationLastModifiedDate(String url) {
        Date date = null;
        String s = sSettings.getString(LOCALIZATION_LAST_MODIFIED_DATE + url, null);
        // Parses an HTTP-date in GMT with English day and month names. It returns null when no
        // date is stored or parsing fails.
        if (s != null) {
            //Sun, 26 Nov 2000 19:06:50 GMT
            DateFormat date1 = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss z", Locale.ENGLISH);
            date1.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                date = date1.parse(s);
            } catch (ParseException e) {
                ElrorixLogger.e("FlxMain", "ElrorixApplication.getLocalizationLastModifiedDate: " +
                                e.getMessage(),e);
            }
        }
        return date;
    }
    
    public static boolean isLoggedInDialogShown =  false;

	public static boolean isLoggedInDialogShown() {
		return isLoggedInDialogShown;
	}

	public static void setLoggedInDialogShown(boolean isLoggedInDialogShown) {
		ElrorixApplication.isLoggedInDialogShown = isLoggedInDialogShown;
	}
	
	public static boolean isNetworkErrorDiaologShown = false;
	
	public static boolean isNetworkErrorDiaologShown() {
		return isNetworkErrorDiaologShown;
	}

	public static void setNetworkErrorDiaologShown(
			boolean isNetworkErrorDiaologShown) {
		ElrorixApplication.isNetworkErrorDiaologShown = isNetworkErrorDiaologShown;
	}

	/**
	 * Clears per-user data first: database contents, user object, providers, stored credentials,
	 * social logins, cache, dialog flags, DRM managers and cookies. Only after that are listeners
	 * notified and the startup activity's search reset, optionally followed by loading the landing
	 * tab.
	 */
	public static void logout(boolean launchLandingPage) {

        ContentDataSource.deleteContentsForCurrentUser(false);
        setCurrentUserData(null);
        DataProvider.clearAll();
        removeUserInfo();
        removeFacebookLoginInfo();
        removeGoogleInfo(ActivityHolder.instance().getTopLevelActivity(), null);
        ElrorixCacheManager.clearCache();
        ElrorixApplication.setNetworkErrorDiaologShown(false);
        ElrorixApplication.setLoggedInDialogShown(false);
        Drm.terminateDRMManagers();
        // CookieSyncManager is created before CookieManager is used, which older platform versions
        // require.
        CookieSyncManager.createInstance(getContext());  
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        // Runs after removeUserInfo, so it stores the encrypted form of an empty token under the
        // key that was just removed.
        setAuthToken("");
		notifyLoginStatusListener(LoginStatusListener.LoginStatus.USER_LOGGED_OUT);
		if(AbstractStartupActivity.getInstance()!=null){
			AbstractStartupActivity.getInstance().clearSearch();
			if (launchLandingPage) {
				AbstractStartupActivity.getInstance().loadLandingPageTab();
			}
		}
    }
	
	public static void addLoginStatusListener(LoginStatusListener listener) { 
    	synchronized(loginStatusListeners) {
	        if (!loginStatusListeners.contains(listener)) {
	            loginStatusListeners.add(listener);
	        }
    	}
	}

    public static void removeLoginStatusListener(LoginStatusListener listener) {
    	synchronized(loginStatusListeners) {
    		loginStatusListeners.remove(listener);
    	}
    }
    
    /**
     * Holds the list lock while every listener runs, on the caller's thread.
     */
    private static void notifyLoginStatusListener(LoginStatusListener.LoginStatus newStatus) {
    	synchronized(loginStatusListeners){
	        if (loginStatusListeners.size() > 0) {
	            for (LoginStatusListener l : loginStatusListeners) {
	                l.onUserLoggedInStatusChanged(newStatus);
	            }
	        }
    	}
    }

    /**
     * Each data source is created only to clear its tables. The sources are cleared one after
     * another, in the order listed.
     */
    public static void cleanupDB() {
		new AssetDataSource(getContext()).cleanupDB();
		new ContentDataSource(getContext()).cleanupDB();
		new ContentToAssetDataSource(getContext()).cleanupDB();
		new GenreElementDataSource(getContext()).cleanupDB();
		new MediaListElementDataSource(getContext()).cleanupDB();
		new RatingElementDataSource(getContext()).cleanupDB();
		new ReleaseElementDataSource(getContext()).cleanupDB();
		new TalentElementDataSource(getContext()).cleanupDB();
		new PhysicalDataSource(getContext()).cleanupDB();
    }

    // rights id -> DownloadManager download id
    private static Map<String, Long> downloadingFilms = new HashMap<String, Long>();
    
    /**
     * Tries the rights id first, then the ES rights id. It returns -1 when neither is tracked.
     */
    public static long getDownloadingFilmDownloadId(ContentLocker right) {
        
        long downloadId = -1;
        if (downloadingFilms.containsKey(right.getRightsId())) 
        {
            downloadId = downloadingFilms.get(right.getRightsId()).longValue();
        }
        else if (right.getESRightsId() != null && downloadingFilms.containsKey(right.getESRightsId())) 
    	{
            downloadId = downloadingFilms.get(right.getESRightsId()).longValue();
    	} 
        return downloadId;
    } 
    
    /**
     * True when the rights id maps to a download id. Otherwise it is true only if the ES rights id
     * is a key with a non-null value, and false in every other case.
     */
    public static boolean isFilmDownloading(ContentLocker right) {
        boolean isDownloading = true;
        if (downloadingFilms.get(right.getRightsId()) == null) {
            if (right.getESRightsId() != null && downloadingFilms.containsKey(right.getESRightsId())) {
                if (downloadingFilms.get(right.getESRightsId()) == null) {
                    isDownloading = false;
                }
            } else {
                isDownloading = false;
            } 
        } 
        return isDownloading;
    }
   
    /**
     * Reverse lookup by download id. An untracked id gives "" and therefore false.
     */
    public static boolean isFilmDownloading(long downloadId) {
        return !getDownloadingFilmName(downloadId).equals("");
    }
    
    /**
     * Records the download in memory and on disk, restarts the monitor if it is absent or shut
     * down, then notifies listeners on the caller's thread.
     */
    public static void addDownloadingFilm(String rightsId, long downloadId) {
        downloadingFilms.put(rightsId, new Long(downloadId));
        sDownloadsEditor.putLong(rightsId, new Long(downloadId));
        sDownloadsEditor.commit();
        if (progressMonitor == null || progressMonitor.isShutdown()) {
            startProgressMonitor();
        }
        notifyListeners();
    }

    public static void deleteFilmFromDownloadings(ContentLocker right) {
        deleteFilmFromDownloadings(right.getRightsId());
        deleteFilmFromDownloadings(right.getESRightsId());
    }
    
    /**
     * A null id does nothing. Otherwise the entry is removed, the monitor stops once nothing is
     * tracked, and listeners are notified.
     */
    public static void deleteFilmFromDownloadings(String rightsId) {
        if (rightsId != null) {
            downloadingFilms.remove(rightsId);
            sDownloadsEditor.remove(rightsId);
            sDownloadsEditor.commit();
            if (downloadingFilms.isEmpty()) {
                stopProgressMonitor();
            }
            notifyListeners();
        } 
    }
    
    /**
     * An unknown id maps to "", which is not null, so listeners are still notified and the monitor
     * may stop.
     */
    public static void deleteFilmFromDownloadings(long downloadManagerTaskId) {
        deleteFilmFromDownloadings(getDownloadingFilmName(downloadManagerTaskId));
    }
    
    /**
     * Scans every entry, so the cost grows with the number of tracked downloads. It returns the
     * first rights id whose download id matches.
     */
    public static String getDownloadingFilmName(long downloadManagerTaskId) {
        for (Map.Entry<String, Long> e : downloadingFilms.entrySet()) {
            if (e.getValue() instanceof Long
                    && e.getValue().longValue() == downloadManagerTaskId) {
                return e.getKey();
            }
        }
        return "";
    }
    
    /**
     * A single-thread scheduler fires immediately and then every 5 seconds, so listener updates
     * run on that thread. Ticks with no registered listeners do nothing.
     */
    private static void startProgressMonitor() {
        progressMonitor = new ScheduledThreadPoolExecutor(1);
        progressMonitor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (!progressMonitorListeners.isEmpty()) {
                    notifyListeners();
                }
            }
        }, 0, 5, TimeUnit.SECONDS);
    } 
    
    /**
     * shutdown lets a running tick finish but schedules no more. addDownloadingFilm checks
     * isShutdown to start a new executor.
     */
    private static void stopProgressMonitor() {
        if (progressMonitor != null) {
            progressMonitor.shutdown();
        }
    }
    
    public static void registerProgressListener(ProgressMonitorListener l) {
        progressMonitorListeners.add(l);
    }
    
    public static void removeProgressListener(ProgressMonitorListener l) {
        progressMonitorListeners.remove(l);
    }
    
    /**
     * Null entries are removed while iterating, which the copy-on-write list allows. Every other
     * listener gets update().
     */
    private static void notifyListeners() {
        for (ProgressMonitorListener l : progressMonitorListeners) {
            if (l == null) {
                progressMonitorListeners.remove(l);
            } else {
                l.update();
            }
        }
    }
    
    private static boolean elrorixIsRunning = false;
    public static boolean isElrorixIsRunning() {
        return elrorixIsRunning;
    }
    
    public static void setElrorixIsRunning(boolean tag) {
        ElrorixApplication.elrorixIsRunning = tag;
    }
    
    private static boolean resetTab = false;
    public static boolean isResetTab() {
        return resetTab;
    }
    public static void setResetTab(boolean resetTab) {
        ElrorixApplication.resetTab = resetTab;
    }
    
    private static boolean languageIsChanged = false;
    public static boolean isLanguageIsChanged() {
        return languageIsChanged;
    }
    public static void setLanguageIsChanged(boolean languageIsChanged) {
        ElrorixApplication.languageIsChanged = languageIsChanged;
    }
    
    public static boolean isDownloadDeleteShown() {
    	return downloadDeleteShown;
    }
    
    public static void setDownloadDeleteShown(boolean downloadDeleteShown) {
    	ElrorixApplication.downloadDeleteShown = downloadDeleteShown;
    }

    private static boolean webviewReload = false;
    public static boolean isWebviewReload() {
        return webviewReload;
    }
    public static void setWebviewReload(boolean webviewReload) {
        ElrorixApplication.webviewReload = webviewReload;
    }

    /**
     * The first non-null context fixes the density for the rest of the process. With a null
     * context before that, it returns 0.
     */
    public static float getScreenDensity(Context ctx) {
        if (deviceScreenDensity == 0 && ctx != null) {
            deviceScreenDensity = ctx.getResources().getDisplayMetrics().density;
        }
        return deviceScreenDensity;
    }
    
	/**
	 * Each signature overwrites both flags, so with several signatures the last one decides. Any
	 * exception leaves the flags as they were, false on first run, so the build is treated as
	 * release.
	 */
	public static void checkSigningCert(Context ctx){
        try {
			PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),PackageManager.GET_SIGNATURES);
			Signature[] signatures = pinfo.signatures;
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			for ( int i = 0; i < signatures.length;i++)
			{
				ByteArrayInputStream stream = new ByteArrayInputStream(signatures[i].toByteArray());
				X509Certificate cert = (X509Certificate)cf.generateCertificate(stream);
				ElrorixApplication.debugCertExists = cert.getSubjectX500Principal().equals(DEBUG_DN);
				ElrorixApplication.rcCertExists = cert.getSerialNumber().longValue() == RC_CERT_SERIAL_NUMBER; 
			}
		} catch (PackageManager.NameNotFoundException | CertificateException e) {
		}
	}
    
    public static boolean isDebugBuild() {
    	return debugCertExists;
    }
    
    public static boolean isRcBuild() {
    	return rcCertExists;
    }
 
    /**
     * Reads the field directly, so before getAppEnvironment or setAppEnvironment has resolved it,
     * the mode is UNDEFINITED and this returns false.
     */
    public static boolean isProductionEnvironment() {
        return (ElrorixApplication.appEnvMode != null) && ElrorixApplication.appEnvMode.equals(APP_ENVIRONMENT_MODE.PRODUCTION_MODE);
    }
    
    private static ElrorixVideoDeepLinkData sDeepLinkData;
    
    public static void setDeepLinkData(ElrorixVideoDeepLinkData deepLinkData) {
    	sDeepLinkData = deepLinkData;
    }
    
    public static ElrorixVideoDeepLinkData getDeepLinkData() {
    	return sDeepLinkData;
    }
    
    /**
     * Appends an environment letter to "name(code)": local gives "L", dev gives "D", QA gives "S",
     * and production adds nothing. For example, "4.1(410)D".
     */
    public static String getVersionText(){
        
        String versionTxt = ElrorixApplication.getVersionName() +
                "(" + ElrorixApplication.getVersionCode() + ")";
        switch (ElrorixApplication.getAppEnvironment()) {
            case LOCAL_MODE:
                versionTxt += "L";
                break;
            case DEV_MODE:
                versionTxt += "D";
                break;
            case QA_MODE:
                versionTxt += "S";
                break;
            default:
                break;
        }
        return versionTxt;
    }
 
    public static String getWebViewLangCode() {
    	// A null locale is replaced with Locale.US here and stays set for later callers.
    	if (locale == null) {
    		locale = Locale.US;
    	}
    	
        // Only es_MX and pt_BR keep their region, as "es-mx" and "pt-br". Every other locale
        // returns just its language, e.g. fr_FR gives "fr".
        if ("es_MX".equals(locale.toString()) ||
                "pt_BR".equals(locale.toString())) {
            return locale.toString().toLowerCase().replace('_', '-');
        }
        return locale.getLanguage();
    }
    
    public static void setElrorixTicketPlatform (String platform) {
        flixTicketPlatform = platform;
    }
    
    public static String getElrorixTicketPlatform () {
        return flixTicketPlatform;
    }
    
    public static void setElrorixTicketPlatformId (String platformId) {
        flixTicketPlatformId = platformId;
    }
    
    public static String getElrorixTicketPlatformId () {
        return flixTicketPlatformId;
    }
    
    public static void setElrorixTicketUserId (String userId) {
        flixTicketUserId = userId;
    }
    
    public static String getElrorixTicketUserId () {
        return flixTicketUserId;
    }
    
    /**
     * All three ticket fields must be non-empty. clearElrorixTicketLoginData nulls them, which
     * makes this false.
     */
    public static boolean isElrorixTicketUserLoggedIn () {
        return !StringHelper.isEmpty(flixTicketPlatformId) && !StringHelper.isEmpty(flixTicketPlatform) && !StringHelper.isEmpty(flixTicketUserId);
    }
    
    public static boolean shouldLoginWithFlixsetTicketInfo() {
        return isElrorixTicketUserLoggedIn();
    }
    
    public static void clearElrorixTicketLoginData () {
        flixTicketPlatform = null;
        flixTicketPlatformId = null;
        flixTicketUserId = null;
    }

    
    /**
     * 
     * @return the CountrySetting for the current country
     */
    public static ElrorixConfig.CountrySetting getCurrentCountrySetting() {
        // Uses the login-aware country from getCurrentCountry to pick the per-country setting from
        // the active config.
        String country = getCurrentCountry();
        return (getElrorixConfig() != null) ? getElrorixConfig().getCountrySetting(country) : null;
    }
    
    public static boolean canRedeemInCurrentCountryRedeem () {
        String country = getCurrentCountry();
        // The ternary binds last, so this reads as (redeem button shown AND country non-empty AND
        // config present) ? listed country : false.
        return shouldShowRedeemButton() && !StringHelper.isEmpty(country) && getElrorixConfig() != null ? getElrorixConfig().getCountryCodeList().contains(country) : false;
    }
    
    public static boolean isUVSyncInProgress() {
        return isUVSyncInProgress;
    }
    
    public static void setUVSyncInProgress(boolean isUVSyncInProgress) {
        ElrorixApplication.isUVSyncInProgress = isUVSyncInProgress;
    }
    
    private static boolean isUVSyncInProgress = false;
    
    public static boolean shouldDelayForV1Playback() {
        // Exact string match against one model name and one brand name.
        return android.os.Build.MODEL.equals("Nexus 7") || android.os.Build.BRAND.equals("HTC");
    }
    
    /**
     * Defaults to UNKNOWN, which callers can take to mean no forced value.
     */
    private static ContentLocker.Lasp forcedLaspValue = ContentLocker.Lasp.UNKNOWN;
    
    public static void setForceLasp(ContentLocker.Lasp lasp) {
    	forcedLaspValue = lasp;
    }
    
    public static ContentLocker.Lasp getForcedLasp() {
    	return forcedLaspValue;
    }
    
    private static boolean serverFallback = true;
    
    public static void setServerFallback(boolean bOn) {
    	serverFallback = bOn;
    }
    
    public static boolean getServerFallback() {
    	return serverFallback;
    }
    
    private static boolean deviceFallback = true;
    
    public static void setDeviceFallback(boolean bOn) {
    	deviceFallback = bOn;
    }
    
    public static boolean getDeviceFallback() {
    	return deviceFallback;
    }
    
    private static boolean bShowPlaybackAssetInfo = false;
    
    public static void setShowPlaybackAssetInfo(boolean bOn) {
    	bShowPlaybackAssetInfo = bOn;
    }
    
    public static boolean getShowPlaybackAssetInfo() {
    	return bShowPlaybackAssetInfo;
    }

	public static long getSearchBoxCallDelay() {
		// Reads only the explicitly set config, not the saved JSON. With none set, or a delay of
		// 0, it returns 500 ms.
		if (elrorixConfig != null && elrorixConfig.getSearchBoxDelayTime() != 0) {
			return elrorixConfig.getSearchBoxDelayTime();
		} else {
			return 500; // ms
		}
	}
	/**
	 * Shows the rating dialog only when a top-level activity is registered. Otherwise it does
	 * nothing.
	 */
	public static void showRateAppDialog() {
		Activity topActivity = ActivityHolder.instance().getTopLevelActivity();
		if (topActivity != null) {
			AppRate.with(getContext()).showRateDialog(topActivity);
		}
	}

    public static void showStarRateDialog() {
		Activity topActivity = ActivityHolder.instance().getTopLevelActivity();
		// Falls back to the startup activity when no top-level activity is registered.
		// showAfter(0) asks the dialog to show with no delay.
		if (topActivity == null) {
			topActivity = AbstractStartupActivity.getInstance();
		}
		if (topActivity != null) {
			FiveStarsDialog fiveStarsDialog = new FiveStarsDialog(topActivity, "feedback@mail.example");
			fiveStarsDialog.setForceMode(false).showAfter(0);
		}
	}

	public static String getProdApiUrl() {
		return prodApiUrl;
	}

	public static String getStagingApiUrl() {
		return stagingApiUrl;
	}

	public static String getDevApiUrl() {
		return devApiUrl;
	}
	public static String getProdWebUrl() {
		return prodWebUrl;
	}

	public static String getStagingWebUrl() {
		return stagingWebUrl;
	}

	public static String getDevWebUrl() {
		return devWebUrl;
	}
	
	public static String getProdHelpUrl() {
		return prodHelpUrl;
	}

	public static String getStagingHelpUrl() {
		return stagingHelpUrl;
	}

	public static String getDevHelpUrl() {
		return devHelpUrl;
	}
	
	public static String getSupportEmail() {
		return supportEmail;
	}
	public static boolean isSimulator() {
		// True for build fingerprints containing "generic", as emulator images typically report.
		return Build.FINGERPRINT.contains("generic");
	}
	
	public static boolean shouldLaunchInterstitual() {
		// True only when the config has an interstitial URL object whose URL text is non-empty.
		if (getElrorixConfig() != null) {
			IntersitialUrl interstitialUrl = getElrorixConfig().getInterstitualUrl();
			return interstitialUrl != null && !StringHelper.isEmpty(interstitialUrl.getIntersitialUrl());
		} else {
			return false;
		}
	}
	
	public static void launchInterstitial(Activity activity) {
		if (shouldLaunchInterstitual()) {
			IntersitialUrl interstitialUrl = getElrorixConfig().getInterstitualUrl();
			// Opens the URL in WebViewActivity with navigation buttons turned off. It does nothing
			// when shouldLaunchInterstitual is false.
			Intent webViewIntent = new Intent(activity, WebViewActivity.class);
			webViewIntent.putExtra("FLIX_URL",
					interstitialUrl.getIntersitialUrl());
			webViewIntent.putExtra("use_navigation_buttons",
					false);
			activity.startActivity(webViewIntent);
		}
	}	
	
	//#### Get Application Name ####
	public static String getAppName() {
		ApplicationInfo info = ElrorixApplication.getContext().getApplicationInfo();

		String appName;
		// A nonzero label resource is resolved as a string, which follows the current locale.
		// Otherwise the plain label is used.
		if (info.labelRes != 0) {
			appName = ElrorixApplication.getContext().getString(info.labelRes);
		} else {
			appName = info.nonLocalizedLabel.toString();
		}
		return appName;
	}

	public static boolean shouldShowRegistrationButton() {
		// A null or empty disabled list shows the button everywhere. Otherwise it is hidden only
		// for a listed client country, and an unset country (null) is never listed.
		String currentCountry = ElrorixApplication.getClientCountryCode();
		List<String> regDisabledCountried = ElrorixApplication.getElrorixConfig().getRegistrationDisabledCountries();
		
		if (regDisabledCountried != null && regDisabledCountried.size() > 0) {
			return !regDisabledCountried.contains(currentCountry);
		} else {
			return true;
		}
	}
	
    public static boolean shouldShowRedeemButton () {
        String currentCountry = ElrorixApplication.getClientCountryCode();
        // Same rule as shouldShowRegistrationButton, but checked against the redemption-disabled
        // list.
        List<String> regDisabledCountried = ElrorixApplication.getElrorixConfig().getRedmptionDisabledCountries();
        
        if (regDisabledCountried != null && regDisabledCountried.size() > 0) {
            return !regDisabledCountried.contains(currentCountry);
        } else {
            return true;
        }
    }
}
