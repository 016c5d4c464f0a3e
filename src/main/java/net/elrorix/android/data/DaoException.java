/*
 * A checked exception that tags each failure with a Type category. It can also carry a server
 * error code string and a server result object. The constructors are private, so callers build
 * instances through the static create methods. create(Exception) sorts Java exceptions by class
 * and by connectivity. A raw API response goes from create(String) to create(JSONObject) to
 * createWithErrorString. That last method normalises numeric codes, looks up a localized message,
 * and records the code.
 */
package net.elrorix.android.data;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.net.HttpUnauthorizedException;

import org.json.JSONException;
import org.json.JSONObject;

public class DaoException extends Exception {
	private static final long serialVersionUID = -2143409817196587808L;

	public enum Type {
		NETWORK,
		SERVER_DATA,
		SERVER_API,
		SERVER_ERROR_MSG,
		USER_ACCT,
		STREAM_CREATE,
		NOT_LICENSED,
		UNKNOWN,
		DOWNLOAD_LICENSE_REFETCH_NEEDED,
		OVER_2GB_ERROR,

		CAST_ASSET_ERROR,
		DRM_INIT
	};

	/**
	 * Fixed at construction, and every factory sets it.
	 */
	private final Type type;
	/**
	 * Set only by createWithErrorString, so it stays null for exceptions built from Java
	 * exceptions or create(Type, String).
	 */
	private String errorCodeString;
	/**
	 * Set only by createWithErrorResult.
	 */
	private JSONObject errorResult;

	private DaoException(Type t, Exception e) {
		super(e);
		type = t;
	}

	private DaoException(Type t, String msg) {
		super(msg);
		type = t;
	}

	public Type getType() {
		return type;
	}

	public String getErrorCodeString() {
		return errorCodeString;
	}
	
	public JSONObject getErrorResult() {
		return errorResult;
	}
	
	/**
	 * Gives true only when the text parses as a JSON object with an "error" key. Non-JSON text
	 * gives false instead of throwing.
	 */
	public static boolean hasError(String apiResponse) {
		boolean z = false;
		try{
			z = hasError(new JSONObject(apiResponse));
		}catch(JSONException je){
			// no json, no error
		}
		return z;
	}
	
	private static boolean hasError(JSONObject jsonObj){
		return jsonObj.has("error");
	}

	/**
	 * The checks run in order. Unauthorized beats the other IO cases, and unreachable-host or
	 * refused-connection errors count as network failures before the connectivity check. Anything
	 * that is neither JSON nor IO becomes UNKNOWN.
	 */
	public static DaoException create(Exception e) {
		DaoException de;
		// thrown by the json parser during parsing of the response
		if (e instanceof JSONException) {
			de = new DaoException(Type.SERVER_DATA, e);
		}
		else if (e instanceof IOException) {

			// user session broken (expired, re-auth etc)
			if (e instanceof HttpUnauthorizedException) {
				de = new DaoException(Type.USER_ACCT, e);
			}
			// UnknownHostException is thrown if wifi option is connected, but no
			// internet is actually available.
			//
			// ConnectionException is thrown if airplane mode is toggled, or when
			// network connectivity loss occurs
			else if (e instanceof UnknownHostException || e instanceof ConnectException) {
				de = new DaoException(Type.NETWORK, e);
			} else {
				// server doesn't like request/url
				if (e instanceof FileNotFoundException || ElrorixApplication.isConnected() ) {
					de = new DaoException(Type.SERVER_API, e);
				} else {
					de = new DaoException(Type.NETWORK, e);
				}

			}
		}
		else {
			de = new DaoException(Type.UNKNOWN, e);
		}
		return de;
	}
	
	public static DaoException create(Type t, String msg) {
		return new DaoException(t, msg);
	}

	/**
	 * Text that isn't a JSON object, or any failure while mapping it, gives UNKNOWN with the raw
	 * response as the message.
	 */
	public static DaoException create(String apiResponse) {
		DaoException e = null;
		try {
			e = create(new JSONObject(apiResponse));
		} catch(Exception ex) {
			e = create(Type.UNKNOWN, apiResponse);
		}
		return e;
	}

	/**
	 * A top-level "code" wins over "error"."code". If neither can be read, the error is
	 * SERVER_ERROR_MSG with the "error" field's text, or an empty message if that field is absent.
	 */
	private static DaoException create(JSONObject jsonObj) {
		DaoException e;
		try {
			if (jsonObj.has("code")) {
				e = createWithErrorString(jsonObj.getString("code"));
			} else {
				e = createWithErrorString(jsonObj.getJSONObject("error").getString("code"));
			}
		} catch (Exception ex) {
			e = new DaoException(Type.SERVER_ERROR_MSG, jsonObj.optString("error"));
		}
		return e;
	}
	
	public static DaoException createWithErrorString(String error){
		// numeric codes in this range are looked up with a "UV_" prefix
		try {
			int errorInt = Integer.parseInt(error);
			// For example, "25000" becomes "UV_25000", while "40101" and "abc" are left unchanged.
			if (errorInt >= 20000 && errorInt <= 40100) {
				error = "UV_" + error;
			}
		}
		catch (NumberFormatException e) {
		}
		String errorMsg = Localizer.getMessageForErrorCode(error);
		// If no localized text is found, the code itself becomes the message.
		if (errorMsg == null || errorMsg.length() == 0)
			errorMsg = error;
		DaoException de = new DaoException(Type.SERVER_ERROR_MSG, errorMsg);

		de.errorCodeString = error;
		return de;
	}
	
	public static DaoException createWithErrorResult(JSONObject jsonObj) {
		// Reads the code from the nested "error" object and attaches the sibling "result" object.
		// That object is null when the response has none.
		String errorCode = jsonObj.optJSONObject("error").optString("code", null);

		DaoException de = createWithErrorString(errorCode);
		de.errorResult = jsonObj.optJSONObject("result");
		return de;
	}
	
}
