// Stand-in for the app's web site: the plain HTML pages that the app's web views load (register,
// legacy opt-in, forgot password, UV link and manage, repermission, consents and splash, captcha,
// help, terms, privacy). Forms post back here; result pages call the app through the "flxvid"
// JavaScript bridge with the JSON that the web view activities read.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class WebPages {
    private static final String BRIDGE = "<script>window.FLX={NativeBridge:{"
            + "setRedemptionResponse:function(j){var e=document.getElementById('redemption');"
            + "if(e)e.value=(typeof j==='string')?j:JSON.stringify(j);},"
            + "setAuthToken:function(t){var e=document.getElementById('auth');if(e)e.value=t;},"
            + "setLanguageLocale:function(l){document.documentElement.lang=l;}}};"
            + "function app(m,a){var b=window.flxvid;if(b&&b[m]){if(a===undefined)b[m]();else b[m](a);}}"
            + "window.addEventListener('load',function(){app('appLoaded');%s});</script>";

    private final StubServer server;

    WebPages(StubServer server) {
        this.server = server;
    }

    /** The page for this request, or null when there is none. */
    String page(StubServer.Req r) {
        String p = r.path.replaceAll("/+", "/");
        boolean post = "POST".equals(r.method);
        Map<String, String> f = StubServer.form(post ? r.body : null);
        switch (p) {
            case "/register": return post ? register(f) : registerForm("", "");
            case "/us_optin.html": return post ? optIn(f) : optInForm("");
            case "/forgot_password": return post ? forgot(f) : forgotForm("");
            case "/uv/link": return post ? uvLink(f) : uvLinkForm(headerToken(r), "");
            case "/uv/unlink": return uvUnlink(f);
            case "/rest/user/uvvu/login": return uvLinkForm(headerToken(r), "");
            case "/repermission": return post ? repermission(f) : repermissionForm(r);
            case "/legal/consent":
            case "/splash": return post ? consent(f) : consentForm(r);
            case "/captcha.html": return captcha();
            case "/help/ticket": return post ? ticket(f) : ticketForm();
            case "/legal/terms": return html("Terms of Use", "<p>These terms govern the use of the video service "
                    + "and the titles in your collection.</p>", "");
            default: break;
        }
        if (p.endsWith("/legal/privacy")) {
            return html("Privacy Policy", "<p>We keep your account details, your collection and your viewing "
                    + "positions to run the service.</p>", "");
        }
        if (p.equals("/help") || p.startsWith("/help/")) {
            String article = p.startsWith("/help/article/") ? p.substring(14) : "";
            return html("Help" + (article.isEmpty() ? "" : ": " + esc(article)), "<p>Redeem a code from the Redeem "
                    + "tab, then watch the title from your collection or download it to watch offline.</p>"
                    + "<p><a href=\"/help/ticket?webview=true\">Contact support</a></p>", "");
        }
        return null;
    }

    // ------------------------------------------------------------ account pages

    private String registerForm(String message, String email) {
        return html("Create an account", msg(message) + "<form method=\"post\" action=\"/register\">"
                + input("email", "Email", "email", email) + input("password", "Password", "password", "")
                + input("first_name", "First name", "text", "") + input("last_name", "Last name", "text", "")
                + input("dob", "Date of birth (MM-dd-yyyy)", "text", "")
                + input("country", "Country", "text", server.country())
                + "<label><input type=\"checkbox\" name=\"terms\" value=\"true\"> I accept the terms and the privacy "
                + "policy</label>" + hidden("redemption", "") + "<button type=\"submit\">Sign up</button></form>", "");
    }

    private String register(Map<String, String> f) {
        String email = val(f, "email").trim();
        String key = email.toLowerCase(Locale.ROOT);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || server.accounts.containsKey(key)) {
            return registerForm("This email cannot be used.", email);
        }
        if (!StubServer.validPassword(val(f, "password"))) {
            return registerForm("The password needs 6 or more characters without spaces.", email);
        }
        if (val(f, "first_name").trim().isEmpty() || val(f, "last_name").trim().isEmpty()
                || !"true".equals(val(f, "terms"))) {
            return registerForm("Please enter your name and accept the terms.", email);
        }
        String country = val(f, "country").trim().toUpperCase(Locale.ROOT);
        JsonObject a = StubServer.obj("user_id", server.nextUserId(), "email", email,
                "password", val(f, "password"), "first_name", val(f, "first_name").trim(),
                "last_name", val(f, "last_name").trim(), "country", country, "dob", val(f, "dob").trim(),
                "locale", "en", "tou_countries_list", country, "uv_linked", false, "uv_link_prompt", false);
        a.add("user_source", new JsonArray());
        StubServer.addSource(a, "ELRORIX");
        server.grantConsents(StubServer.granted(a));
        server.accounts.put(key, a);
        return done("Welcome", "onRegistrationComplete", server.userJson(a, server.newToken(a, 365)));
    }

    private String optInForm(String message) {
        return html("Update your account", msg(message) + "<p>Sign in once more to move your account to the new "
                + "terms.</p><form method=\"post\" action=\"/us_optin.html\">" + input("email", "Email", "email", "")
                + input("password", "Password", "password", "")
                + "<label><input type=\"checkbox\" name=\"terms\" value=\"true\"> I accept the terms and the privacy "
                + "policy</label><button type=\"submit\">Continue</button></form>", "");
    }

    private String optIn(Map<String, String> f) {
        JsonObject a = server.accounts.get(val(f, "email").trim().toLowerCase(Locale.ROOT));
        if (a == null || !StubServer.str(a, "password").equals(val(f, "password")) || !"true".equals(val(f, "terms"))) {
            return optInForm("The email or password is incorrect, or the terms were not accepted.");
        }
        a.addProperty("legacy", false);
        server.grantConsents(StubServer.granted(a));
        return done("Account updated", "onRegistrationComplete", server.userJson(a, server.newToken(a, 365)));
    }

    private String forgotForm(String message) {
        return html("Forgot password", msg(message) + "<form method=\"post\" action=\"/forgot_password\">"
                + input("email", "Email", "email", "") + "<button type=\"submit\">Remind me</button></form>", "");
    }

    private String forgot(Map<String, String> f) {
        if (!server.forgotPassword(val(f, "email")).get("success").getAsBoolean()) {
            return forgotForm("No account uses this email.");
        }
        return html("Forgot password", "<p>We have sent you a link to reset your password.</p>",
                "app('onForgotPasswordSuccess');");
    }

    // ------------------------------------------------------------ UV link, repermission, consents

    private String uvLinkForm(String token, String message) {
        JsonObject a = account(token);
        if (a == null) {
            return html("Ultraviolet", "<p>Please sign in first.</p>", "");
        }
        boolean linked = a.has("uv_linked") && a.get("uv_linked").getAsBoolean();
        String unlink = linked ? "<p>Linked to " + esc(StubServer.str(a, "uv_primary_email")) + "</p>"
                + "<form method=\"post\" action=\"/uv/unlink\">" + hidden("auth", token)
                + "<button type=\"submit\">Unlink</button></form>" : "";
        return html("Link your Ultraviolet account", msg(message) + unlink
                + "<form method=\"post\" action=\"/uv/link\">" + input("uv_email", "Ultraviolet email", "email", "")
                + input("uv_password", "Ultraviolet password", "password", "") + hidden("auth", token)
                + hidden("redemption", "") + "<button type=\"submit\">Link</button></form>"
                + "<button onclick=\"app('cancelUVLink')\">Cancel</button>", "");
    }

    private String uvLink(Map<String, String> f) {
        String token = val(f, "auth");
        JsonObject a = account(token);
        if (a == null) {
            return uvLinkForm("", "");
        }
        String uvEmail = val(f, "uv_email").trim();
        boolean known = false;
        for (JsonElement e : server.seed().getAsJsonArray("uv_accounts")) {
            JsonObject uv = e.getAsJsonObject();
            known |= StubServer.str(uv, "email").equalsIgnoreCase(uvEmail)
                    && StubServer.str(uv, "password").equals(val(f, "uv_password"));
        }
        for (JsonObject other : server.accounts.values()) {
            known &= other == a || !StubServer.str(other, "uv_primary_email").equalsIgnoreCase(uvEmail);
        }
        if (!known) {
            return uvLinkForm(token, "This Ultraviolet account cannot be linked.");
        }
        a.addProperty("uv_linked", true);
        a.addProperty("uv_primary_email", uvEmail);
        a.remove("uv_relink_required");
        return done("Linked", "uvLinkSuccess", server.userJson(a, token.split(":")[0]));
    }

    private String uvUnlink(Map<String, String> f) {
        JsonObject a = account(val(f, "auth"));
        if (a == null) {
            return uvLinkForm("", "");
        }
        a.addProperty("uv_linked", false);
        a.remove("uv_primary_email");
        return done("Unlinked", "uvUnlinkSuccess", server.userJson(a, null));
    }

    private String repermissionForm(StubServer.Req r) {
        String token = headerToken(r);
        JsonObject a = account(token);
        if (a == null) {
            return html("Terms of Use", "<p>Please sign in first.</p>", "");
        }
        String asked = r.query.containsKey("countries") ? r.query.get("countries")
                : String.join(",", StubServer.strings(server.seed().getAsJsonObject("config").getAsJsonArray("country_list")));
        StringBuilder boxes = new StringBuilder();
        for (String c : asked.split(",")) {
            if (!c.trim().isEmpty()) {
                boxes.append("<label><input type=\"checkbox\" name=\"country_").append(esc(c.trim()))
                        .append("\" value=\"true\" checked> ").append(esc(c.trim())).append("</label><br>");
            }
        }
        return html("Terms of Use", "<p>Accept the terms of use for these countries to redeem this title.</p>"
                + "<form method=\"post\" action=\"/repermission\">" + boxes + hidden("auth", token)
                + hidden("redemption", "") + "<button type=\"submit\">Accept</button></form>"
                + "<button onclick=\"app('cancelRepermission')\">Cancel</button>", "");
    }

    private String repermission(Map<String, String> f) {
        String token = val(f, "auth");
        JsonObject a = account(token);
        if (a == null) {
            return html("Terms of Use", "<p>Please sign in first.</p>", "");
        }
        Set<String> all = new LinkedHashSet<String>();
        for (String c : StubServer.str(a, "tou_countries_list").split(",")) {
            if (!c.isEmpty()) {
                all.add(c);
            }
        }
        List<String> added = new ArrayList<String>();
        for (Map.Entry<String, String> e : f.entrySet()) {
            String c = e.getKey().startsWith("country_") ? e.getKey().substring(8).toUpperCase(Locale.ROOT) : "";
            if (!c.isEmpty() && "true".equals(e.getValue()) && all.add(c)) {
                added.add(c);
            }
        }
        a.addProperty("tou_countries_list", String.join(",", all));
        JsonObject answer = server.userJson(a, null);
        answer.addProperty("tou_countries_list[]", String.join(",", added));
        return done("Terms accepted", "repermissionSuccess", answer);
    }

    private String consentForm(StubServer.Req r) {
        StringBuilder list = new StringBuilder("<ul>");
        for (JsonElement e : server.seed().getAsJsonArray("consents")) {
            list.append("<li>").append(esc(StubServer.str(e.getAsJsonObject(), "title"))).append("</li>");
        }
        String udid = r.header("UDID");
        return html("Before you continue", "<p>Please agree to our updated documents:</p>" + list + "</ul>"
                + "<form method=\"post\" action=\"" + r.path + "\">" + hidden("auth", r.header("Authorization"))
                + hidden("udid", udid) + "<button type=\"submit\">Agree</button></form>"
                + "<button onclick=\"app('legalConsentCancel')\">Cancel</button>", "");
    }

    /** Grants the consents to the signed-in user, or else to the device. */
    private String consent(Map<String, String> f) {
        JsonObject a = account(val(f, "auth"));
        if (a != null) {
            server.grantConsents(StubServer.granted(a));
        } else if (!val(f, "udid").isEmpty()) {
            JsonArray granted = new JsonArray();
            server.grantConsents(granted);
            server.deviceConsents.put(val(f, "udid"), StubServer.strings(granted));
        } else {
            return html("Before you continue", "<p>Your device could not be identified.</p>", "");
        }
        return html("Thank you", "<p>Your choices are saved.</p>", "app('legalConsentAgree');");
    }

    /**
     * The fields use the names that the classic reCAPTCHA widget posts, but this stub asks for the
     * sum of two random digits from 1 to 9 and keeps the answer in server.captchas, rather than
     * showing a reCAPTCHA image challenge that the reCAPTCHA service checks.
     */
    private String captcha() {
        int x = 1 + (int) (Math.random() * 9);
        int y = 1 + (int) (Math.random() * 9);
        String id = "C" + Long.toHexString(Double.doubleToLongBits(Math.random()));
        server.captchas.put(id, x + y);
        return html("Are you a person?", "<p>How much is " + x + " + " + y + "?</p>"
                + "<input type=\"hidden\" id=\"recaptcha_challenge_field\" name=\"recaptcha_challenge_field\" value=\""
                + id + "\"><input type=\"text\" id=\"recaptcha_response_field\" name=\"recaptcha_response_field\">", "");
    }

    private String ticketForm() {
        return html("Contact support", "<form method=\"post\" action=\"/help/ticket\">"
                + input("name", "Name", "text", "") + input("email", "Email", "email", "")
                + "<label>Message<br><textarea name=\"message\"></textarea></label><br>"
                + hidden("platform", "") + "<button type=\"submit\">Send</button></form>"
                + "<script>function populateUserDetails(u,p){document.getElementsByName('name')[0].value=u.name;"
                + "document.getElementsByName('email')[0].value=u.email;"
                + "document.getElementsByName('platform')[0].value=p;}</script>", "");
    }

    private String ticket(Map<String, String> f) {
        if (val(f, "email").trim().isEmpty() || val(f, "message").trim().isEmpty()) {
            return ticketForm();
        }
        server.tickets.add(StubServer.obj("name", val(f, "name"), "email", val(f, "email"),
                "message", val(f, "message"), "platform", val(f, "platform")));
        return html("Contact support", "<p>Thank you. Your request number is " + server.tickets.size() + ".</p>", "");
    }

    // ------------------------------------------------------------ helpers

    private JsonObject account(String header) {
        try {
            return header.isEmpty() ? null : server.account(server.session(header));
        } catch (StubServer.Unauthorized e) {
            return null;
        }
    }

    private static String headerToken(StubServer.Req r) {
        return r.header("Authorization").split(":")[0].trim();
    }

    private static String val(Map<String, String> f, String k) {
        return f.containsKey(k) ? f.get(k) : "";
    }

    /** A page whose script hands the JSON to a bridge method once loaded. */
    private static String done(String title, String method, JsonObject json) {
        String arg = new JsonPrimitive(json.toString()).toString().replace("</", "<\\/");
        return html(title, "<p>" + esc(title) + ".</p>", "app('" + method + "'," + arg + ");");
    }

    private static String html(String title, String body, String onLoad) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width\"><title>" + esc(title) + "</title>" + String.format(BRIDGE, onLoad)
                + "</head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    private static String msg(String message) {
        return message.isEmpty() ? "" : "<p class=\"error\">" + esc(message) + "</p>";
    }

    private static String input(String name, String label, String type, String value) {
        return "<label>" + label + "<br><input type=\"" + type + "\" name=\"" + name + "\" value=\"" + esc(value)
                + "\"></label><br>";
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" id=\"" + name + "\" name=\"" + name + "\" value=\"" + esc(value) + "\">";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
