/*
 * Checks how ParserUtils.getResult with a UserParser turns failed account answers into a
 * DaoException, and which strings PaswordValidator.validateEmail accepts. The checks on the
 * exception cover its type, code string, message and error result. Each test first signs out and
 * loads the translations through AccountSteps.start.
 */
package net.elrorix.android.account;

import static net.elrorix.android.account.AccountSteps.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import net.elrorix.android.data.DaoException;
import net.elrorix.android.data.parser.UserParser;
import net.elrorix.android.host.AppHost;
import net.elrorix.android.util.ParserUtils;
import net.elrorix.android.util.PaswordValidator;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How account answers map to errors, and which emails the sign-in and reset screens accept. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    @Rule
    public final AppHost host = new AppHost();

    @Before
    public void texts() {
        start(host);
    }

    /**
     * Parses the body and returns the DaoException it throws. A body that parses without an error
     * fails the test. The null return after fail is never reached, because fail throws.
     */
    private static DaoException error(String body) {
        try {
            ParserUtils.getResult(body, new UserParser());
        } catch (DaoException e) {
            return e;
        }
        fail("no error for " + body);
        return null;
    }

    @Test
    public void accountErrorCodesMapToTheirTypesAndTexts() {
        assertEquals(DaoException.Type.USER_ACCT, error("{\"success\":false,\"error\":{\"code\":\"DC_105\"}}").getType());
        assertEquals(DaoException.Type.USER_ACCT, error("{\"success\":false,\"error\":{\"code\":\"DC_122\"}}").getType());

        DaoException badPassword = error("{\"success\":false,\"error\":{\"code\":\"DC_100\"}}");
        assertEquals(DaoException.Type.SERVER_ERROR_MSG, badPassword.getType());
        assertEquals("The email or password is incorrect.", badPassword.getMessage());

        // A bare numeric code comes back with a UV_ prefix, so 40004 becomes UV_40004.
        DaoException uv = error("{\"success\":false,\"error\":{\"code\":\"40004\"}}");
        assertEquals("UV_40004", uv.getErrorCodeString());
        assertEquals("The password is not valid.", uv.getMessage());

        // A DC_126 answer keeps its result object on the exception, so the auth token t1 can still
        // be read from getErrorResult.
        DaoException consents = error("{\"success\":false,\"error\":{\"code\":\"DC_126\"},\"result\":{\"auth_token\":\"t1\"}}");
        assertEquals("DC_126", consents.getErrorCodeString());
        assertEquals("t1", consents.getErrorResult().optString("auth_token"));

        // A code with no known text gets the code itself as its message.
        assertEquals("DC_9999", error("{\"success\":false,\"error\":{\"code\":\"DC_9999\"}}").getMessage());
    }

    @Test
    public void emailValidation() {
        assertTrue(PaswordValidator.validateEmail("ann.lee+v@mail.example.com"));
        // Each rejected string is passed as the assertion message, so a failure names the input
        // that slipped through.
        for (String bad : new String[] {"", "ann", "ann@", "ann@example", "ann lee@example.com", "@example.com"}) {
            assertFalse(bad, PaswordValidator.validateEmail(bad));
        }
    }
}
