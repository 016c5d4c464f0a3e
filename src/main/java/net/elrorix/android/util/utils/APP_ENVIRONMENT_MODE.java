/*
 * Names the server environments and parses a stored name back into one.
 */
package net.elrorix.android.util.utils;

/**
 * Server environment the app talks to; stored by its name under PREFS_APP_ENV_MODE.
 */
public enum APP_ENVIRONMENT_MODE {
	LOCAL_MODE,
	DEV_MODE,
	QA_MODE,
	PRODUCTION_MODE,
	/**
	 * Fallback for names that match no constant; callers test for it to reject input.
	 */
	UNDEFINITED;

	/**
	 * Matches a constant name, ignoring case; anything else, null included, gives UNDEFINITED.
	 */
	public static APP_ENVIRONMENT_MODE envFromString(String env) {
		for (APP_ENVIRONMENT_MODE mode : values()) {
			if (mode.name().equalsIgnoreCase(env)) {
				return mode;
			}
		}
		return UNDEFINITED;
	}
}
