package net.elrorix.android.util.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import net.elrorix.android.ElrorixApplication;

/**
 * Process-wide holder of encrypted identifiers, cached in fields and in the "osinfo" preference
 * file. initialize must run before isConnected or getNetworkSpeed, which dereference cm.
 */
public class OsInfo {

	/**
	 * This key is used for storing the telephony device id in the 
	 * preference file.
	 */
	private static final String KEY_DEVICE_ID = "tdi";

	/**
	 * This key is used for storing the android id in the 
	 * preference file.
	 */
	private static final String KEY_ANDROID_ID = "sai";

	/**
	 * This key is used for storing the serial number in the 
	 * preference file.
	 */
	private static final String KEY_SERIAL = "bsn";

	/**
	 * The preference file where we store the encrypted ID.
	 */
	private static final String PREFERENCE_FILE = "osinfo";

	/**
	 * A singleton instance of this class.
	 */
	private static final OsInfo INSTANCE = new OsInfo();

	/**
	 * Encrypted telephony device ID.
	 */
	private String encryptedDeviceId;

	/**
	 * Encrypted Android ID. Used for Android 2.2+ devices, except on API levels 11 to 13.
	 */
	private String encryptedAndroidId;

	/**
	 * Encrypted serial number. Used on API levels 11 to 13 if the telephony device ID is missing.
	 */
	private String encryptedSerialNumber;

	private ConnectivityManager cm;
	private TelephonyManager tm;
	private ContentResolver cr;

	
	/** these are the speeds for different connections */
	public enum NetworkSpeed {
		UNKNOWN,
		SLOW_LIKE_EDGE,
		BASIC_LIKE_3G,
		FAST_LIKE_4G,
		FASTER_LIKE_WIFI
	}
	
	/**
	 * Private constructor to enforce singleton.
	 */
	private OsInfo() {
		// empty
	}
	
	/**
	 * Returns a singleton instance of the {@link OsInfo} class.
	 * @return A singleton instance of the {@link OsInfo} class.
	 */
	public static OsInfo instance() {
		return INSTANCE;
	}
	
	/**
	 * Supplies the system services used by the network checks and by identifier retrieval. A later
	 * call replaces them.
	 */
	public void initialize(ConnectivityManager cm, TelephonyManager tm, ContentResolver cr) {
		this.cm = cm;
		this.tm = tm;
		this.cr = cr;
	}

	/**
	 * No active network counts as not connected.
	 */
	public boolean isConnected() {
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			return false;
		} else {
			return ni.isConnected();
		}			
	}
	
	/**
	 * Returns UNKNOWN when there is no active network or its type is not wifi, mobile or WiMAX.
	 */
	public NetworkSpeed getNetworkSpeed() {
		NetworkSpeed ret = NetworkSpeed.UNKNOWN;
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			ElrorixLogger.w("FlxMain", "OsInfo.getNetworkSpeed unknown"); 
			return ret;
		}
		ElrorixLogger.d("FlxMain", "OsInfo.getNetworkSpeed " + ni.getTypeName() + " " + ni.getSubtypeName());
		int nt = ni.getType();
		int st = ni.getSubtype();
		switch (nt) {
			case ConnectivityManager.TYPE_WIFI: {
				ret = NetworkSpeed.FASTER_LIKE_WIFI;
				break;
			}	
			case ConnectivityManager.TYPE_MOBILE: { // cellular-based
				// Subtypes are matched by raw value. Any value not listed, such as 0 or anything
				// above 15, leaves ret as UNKNOWN.
				switch (st) {
					case 1: { // GPRS or EDGE connection
						ret = NetworkSpeed.SLOW_LIKE_EDGE;
						break;
					}	
					case 2: { // GPRS or EDGE connection
						ret = NetworkSpeed.SLOW_LIKE_EDGE;
						break;
					}	
					case 3: { // 3G connection
						ret = NetworkSpeed.BASIC_LIKE_3G;
						break;
					}	
					case 4: { // GPRS or EDGE connection
						ret = NetworkSpeed.SLOW_LIKE_EDGE;
						break;
					}	
					case 5: { // 3G connection
						ret = NetworkSpeed.BASIC_LIKE_3G;
						break;
					}	
					case 6: { // 3G connection
						ret = NetworkSpeed.BASIC_LIKE_3G;
						break;
					}	
					case 7: { // GPRS or EDGE connection
						ret = NetworkSpeed.SLOW_LIKE_EDGE;
						break;
					}	
					case 8: { // 4G-like connection
						ret = NetworkSpeed.FAST_LIKE_4G;
						break;
					}	
					case 9: { // 4G-like connection
						ret = NetworkSpeed.FAST_LIKE_4G;
						break;
					}	
					case 10: { // 3G connection
						ret = NetworkSpeed.BASIC_LIKE_3G;
						break;
					}	
					case 11: { // GPRS or EDGE connection
						ret = NetworkSpeed.SLOW_LIKE_EDGE;
						break;
					}	
					case 12: { // 4G-like connection
						ret = NetworkSpeed.FAST_LIKE_4G;
						break;
					}	
					case 13: {
						ret = NetworkSpeed.FASTER_LIKE_WIFI;
						break;
					}	
					case 14: { // 3G connection
						ret = NetworkSpeed.BASIC_LIKE_3G;
						break;
					}	
					case 15: {
						ret = NetworkSpeed.FASTER_LIKE_WIFI;
						break;
					}	
				}
				break;
			}	
			case ConnectivityManager.TYPE_WIMAX: {
				ret = NetworkSpeed.FAST_LIKE_4G;
				break;
			}
			default: {
				ret = NetworkSpeed.UNKNOWN;
			}						
		}
		return ret;
	}
	
	/**
	 * Gets an advertising identifier using Android ID or phone ID or serial number.
	 * @return An advertising identifier.
	 */
	public String getAdu() {
		String results = getEncryptedTelephonyDeviceId();
		if ("".equals(results)) {
			if (F.API_LEVEL < 8) {
				results = "";
			} else if (11 <= F.API_LEVEL && F.API_LEVEL < 14) {
				results = getEncryptedSerialNumber();
			} else {
				results = getEncryptedAndroidId();
			}
		}
		return results;
	}

	/**
	 * Gets an encrypted telephony device ID.
	 * @return An encrypted device ID as retrieved from the Android TelephonyManager,
	 * or an empty string if one cannot be obtained.
	 */
	public String getEncryptedTelephonyDeviceId() {
		// Three-level lookup: field, then the "osinfo" preference, then a fresh retrieval. A
		// stored "" is non-null, so an identifier found missing once is never retried.
		if (encryptedDeviceId == null) {
			encryptedDeviceId = readPreference(OsInfo.KEY_DEVICE_ID);
			if (encryptedDeviceId == null) {
				// This fills all three fields and their preferences in one pass, so the other two
				// getters then find their values without retrieving again.
				retrieveAndEncryptIdentifiers();
			}
		}
		return encryptedDeviceId;
	}

	/**
	 * Gets an encrypted Android ID.
	 * @return An encrypted Android ID, or an empty string if one cannot be obtained.
	 */
	public String getEncryptedAndroidId() {
		if (encryptedAndroidId == null) {
			encryptedAndroidId = readPreference(OsInfo.KEY_ANDROID_ID);
			if (encryptedAndroidId == null) {
				retrieveAndEncryptIdentifiers();
			}
		}
		return encryptedAndroidId;
	}
	
	/**
	 * Gets an encrypted serial number.
	 * @return An encrypted serial number, or an empty string if one cannot be obtained.
	 */
	public String getEncryptedSerialNumber() {
		if (encryptedSerialNumber == null) {
			encryptedSerialNumber = readPreference(OsInfo.KEY_SERIAL);
			if (encryptedSerialNumber == null) {
				retrieveAndEncryptIdentifiers();
			}
		}
		return encryptedSerialNumber;
	}
	
	/**
	 * Always leaves all three fields non-null and rewrites all three keys, even ones already
	 * cached. A null identifier or a null result from encryptEsig is stored as "". The assignment
	 * inside each condition may briefly set the field to null before the else branch replaces it
	 * with "".
	 */
	private void retrieveAndEncryptIdentifiers() {
		String deviceId = VersionedUidHelper.getTelephonyDeviceId(tm);
		String androidId = VersionedUidHelper.getAndroidId(cr);
		String serialNumber = VersionedUidHelper.getSerialNumber();
		if (deviceId != null && (encryptedDeviceId = CryptHelper.encryptEsig(deviceId)) != null) {
			writePreference(KEY_DEVICE_ID, encryptedDeviceId);
		} else {
			encryptedDeviceId = "";
			writePreference(KEY_DEVICE_ID, "");
		}
		if (androidId != null && (encryptedAndroidId = CryptHelper.encryptEsig(androidId)) != null) {
			writePreference(KEY_ANDROID_ID, encryptedAndroidId);
		} else {
			encryptedAndroidId = "";
			writePreference(KEY_ANDROID_ID, "");
		}
		if (serialNumber != null && (encryptedSerialNumber = CryptHelper.encryptEsig(serialNumber)) != null) {
			writePreference(KEY_SERIAL, encryptedSerialNumber);
		} else {
			encryptedSerialNumber = "";
			writePreference(KEY_SERIAL, "");
		}
	}

	private static void writePreference(String key, String value) {
		Context context = ElrorixApplication.getContext();
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		e.putString(key, value);
		// commit writes synchronously on the calling thread, and its success flag is ignored.
		e.commit();
	}

	private static String readPreference(String key) {
		Context context = ElrorixApplication.getContext();
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		// The null default separates a key never written from one stored as "".
		return prefs.getString(key, null);
	}
}
