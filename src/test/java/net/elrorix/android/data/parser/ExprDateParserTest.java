/*
 * Checks that the date parser turns the fields under a JSON object's result key into epoch
 * milliseconds in the default time zone, and that an incomplete object throws JSONException.
 */
package net.elrorix.android.data.parser;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class ExprDateParserTest {

    @Test
    public void readsTheRentalExpiryFieldsInTheDeviceZone() throws JSONException {
        JSONObject json = new JSONObject("{\"result\":{\"year\":2026,\"month\":11,\"dayOfMonth\":24,"
                + "\"hourOfDay\":18,\"minute\":30,\"second\":5}}");
        Calendar c = Calendar.getInstance();
        // clear() zeroes every field, milliseconds included, and the JSON month 11 is expected to
        // match Calendar.DECEMBER, so months are read zero-based.
        c.clear();
        c.set(2026, Calendar.DECEMBER, 24, 18, 30, 5);
        assertEquals(Long.valueOf(c.getTimeInMillis()), new ExprDateParser().parse(json));
    }

    @Test(expected = JSONException.class)
    public void aMissingFieldIsAnError() throws JSONException {
        new ExprDateParser().parse(new JSONObject("{\"year\":126,\"month\":1}"));
    }
}
