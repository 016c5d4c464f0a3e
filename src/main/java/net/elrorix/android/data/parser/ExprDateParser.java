/*
 * Converts year, month, day, hour, minute and second fields of a response, or of its "result"
 * object, into epoch milliseconds. Each field is required: getInt throws JSONException when one is
 * missing.
 */
package net.elrorix.android.data.parser;

import java.util.Date;

import net.elrorix.android.data.parser.common.Parser;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExprDateParser implements Parser<Long> {

	private static final String YEAR = "year";
	private static final String MONTH = "month";
	private static final String DAY = "dayOfMonth";
	private static final String HOUR = "hourOfDay";
	private static final String MIN = "minute";
	private static final String SEC = "second";

	@Override
	public Long parse(JSONObject jsonResponse) throws JSONException {
		JSONObject jsonObject = jsonResponse.has("result") ? jsonResponse.getJSONObject("result") : jsonResponse;
		int y = jsonObject.getInt(YEAR);
		int m = jsonObject.getInt(MONTH);
		int d = jsonObject.getInt(DAY);
		int h = jsonObject.getInt(HOUR);
		int min = jsonObject.getInt(MIN);
		int s = jsonObject.getInt(SEC);
		// The legacy Date constructor takes the year minus 1900 (2000 becomes 100), reads the
		// month as 0 to 11 with 0 meaning January, and interprets the fields in the device's
		// default time zone.
		Date date = new Date(y - 1900,m,d,h,min,s);
		return date.getTime();
	}

}
