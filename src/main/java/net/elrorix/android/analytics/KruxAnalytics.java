/*
 * Reports screen views, trailer views and one fixed event to the Krux event aggregator. Each call
 * is wrapped in a try/catch that logs any exception instead of passing it on. Page views take
 * their engagement name from the shared screen-name map, falling back to the class name when there
 * is no entry. Every page view carries user attributes: the device type, the device hash and, when
 * one is set, the user ID. The configuration ID passed at setup depends on whether the device is a
 * tablet.
 */
package net.elrorix.android.analytics;

import android.os.Bundle;

import com.krux.androidsdk.aggregator.KruxEventAggregator;
import com.krux.androidsdk.aggregator.KruxSegments;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.util.TabletUtils;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.StringHelper;

/*
 * A Krux event aggregator integration class
 *
 */

public class KruxAnalytics extends AbstractAnalytics {
	private static final String KRUX_ID_ANADROID_PHONE = "YOUR_KRUX_PHONE_CONFIG_ID";
	private static final String KRUX_ID_ANADROID_TABLET = "YOUR_KRUX_TABLET_CONFIG_ID";
	private static final String FLX_USER_ID_KEY = "flix_user_id";
	private static final String MOVIE_ID_KEY = "movieID";
	private static final String ENGAGEMENT_KEY = "engagement";

	private static boolean bInitialized = false;

	/*
	 * initialize only once
	 */
	public static void initialize(KruxSegments kruxSegmentsCallback) {
		// The aggregator is set up only while bInitialized is false.
		if (!bInitialized) {
			// The SDK is always given a non-null segments callback; without a caller-supplied one,
			// the segments it returns are ignored.
			if (kruxSegmentsCallback == null) {
				kruxSegmentsCallback = new KruxSegments(){
					@Override
					public void getSegments(String segments) {
						// Do nothing
					}
				};
			}
			try {
				// The debug flag of the build is passed through, and any setup exception is logged
				// under "FlxKrux".
				KruxEventAggregator.initialize(ElrorixApplication.getContext(), getKruxId(), kruxSegmentsCallback,
						ElrorixApplication.isDebugBuild());
			} catch (Exception e) {
				ElrorixLogger.e("FlxKrux", e.getLocalizedMessage());
			}
		}
	}

	private static Bundle getUserAttributesBundle() {
		Bundle userAttributes = new Bundle();
		userAttributes.putString("DeviceType", getDeviceType());
		userAttributes.putString("DeviceIdentifier", ElrorixApplication.getDeviceHash());
		// UserIdentifier is sent only for a non-empty user ID, so anonymous users are reported by
		// device hash alone.
		if (!StringHelper.isEmpty(ElrorixApplication.getUserID())) {
			userAttributes.putString("UserIdentifier", ElrorixApplication.getUserID());
		}
		return userAttributes;
	}

	public static void trackPageView(String className, String movieId) {
		// For example, "MovieDetailsActivity" is reported as "Title Details", while an unmapped
		// class is reported under its own simple name.
		String engagementName = screenNameMap.get(className);
		if (engagementName == null) {
			engagementName = className;
		}

		Bundle pageAttributes = new Bundle();
		pageAttributes.putString(ENGAGEMENT_KEY, engagementName);
		if (!StringHelper.isEmpty(movieId)) {
			pageAttributes.putString(MOVIE_ID_KEY, movieId);
		}
		try {
			KruxEventAggregator.trackPageView(engagementName, pageAttributes, getUserAttributesBundle());
		} catch (Exception e) {
			ElrorixLogger.e("FlxKrux", e.getLocalizedMessage());
		}
	}

	public static void trackTrailer(String movieId, String movieWindow) {
		Bundle pageAttributes = new Bundle();
		// Unlike trackPageView, movieId is put here without an emptiness check; only movieWindow
		// is optional.
		pageAttributes.putString(MOVIE_ID_KEY, movieId);
		if (!StringHelper.isEmpty(movieWindow)) {
			pageAttributes.putString("movieWindow", movieWindow);
		}

		pageAttributes.putString(ENGAGEMENT_KEY, "Trailer");
		try {
			KruxEventAggregator.trackPageView("Trailer", pageAttributes, getUserAttributesBundle());
		} catch (Exception e) {
			ElrorixLogger.e("FlxKrux", e.getLocalizedMessage());
		}
	}

	public static void fireEvent() {
		Bundle pageAttributes = new Bundle();
		pageAttributes.putString("article_category", "Entertainment");
		try {
			// Sends a fixed event ID with the single attribute article_category set to
			// "Entertainment".
			KruxEventAggregator.fireEvent("YOUR_KRUX_EVENT_ID", pageAttributes);
		} catch (Exception e) {
			ElrorixLogger.e("FlxKrux", e.getLocalizedMessage());
		}
	}

	private static String getKruxId() {
		// The device type decides the configuration ID, so phones and tablets report under
		// separate Krux configurations.
		return TabletUtils.isTablet() == true ? KRUX_ID_ANADROID_TABLET : KRUX_ID_ANADROID_PHONE;
	}
}
