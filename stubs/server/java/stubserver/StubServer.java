// Stand-in for the app's web server: the REST API, the CDN files (config, blacklist, translations),
// the web pages the web views load and plain media files, all on one local address. State lives
// in memory, seeded from seed.json; every answer is computed from that state. Redemption codes
// come only from issueCode, a title enters a locker only by consuming one, stream and download
// start refuse titles the user does not own, rentals expire by their date, and the DRM licence
// URLs always refuse.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class StubServer {
    static final String ISO = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private static final long DAY = 86400000L;
    private static final int DOWNLOADS_PER_RIGHT = 5;

    private final HttpServer http;
    private final JsonObject seed;
    private final SecureRandom random = new SecureRandom();
    /** Accounts by lower-cased email; each keeps its password and grants beside the user fields. */
    final Map<String, JsonObject> accounts = new LinkedHashMap<String, JsonObject>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    /** Every title by cid, children included. */
    private final Map<String, JsonObject> titles = new LinkedHashMap<String, JsonObject>();
    private final Map<String, JsonObject> offers = new LinkedHashMap<String, JsonObject>();
    private final Map<String, Code> codes = new HashMap<String, Code>();
    private final Map<String, Right> rights = new LinkedHashMap<String, Right>();
    private final Map<String, JsonObject> streams = new LinkedHashMap<String, JsonObject>();
    private final Map<String, JsonObject> downloads = new LinkedHashMap<String, JsonObject>();
    final Map<String, List<String>> deviceConsents = new HashMap<String, List<String>>();
    private final Map<String, Integer> failedValidations = new HashMap<String, Integer>();
    final Map<String, Integer> captchas = new HashMap<String, Integer>();
    final List<JsonObject> tickets = new ArrayList<JsonObject>();
    private final WebPages pages = new WebPages(this);
    private String country;
    private long clockOffset;
    private int seq = 1000;

    static final class Session {
        final String email;
        final long expires;
        Session(String email, long expires) { this.email = email; this.expires = expires; }
    }

    static final class Code {
        final String guid;
        String usedBy;
        Code(String guid) { this.guid = guid; }
    }

    static final class Right {
        final String id, email, cid, rightsType, parentId;
        final long added;
        long expires;             // rentals only, 0 otherwise
        boolean clockTicked;
        int playPosition = -1;    // seconds
        long lastWatched;
        String audioPref, subtitlePref;
        Right(String id, String email, String cid, String rightsType, String parentId, long added) {
            this.id = id; this.email = email; this.cid = cid; this.rightsType = rightsType;
            this.parentId = parentId; this.added = added;
        }
        boolean isRental() { return "VOD".equals(rightsType); }
    }

    /** A bad or expired token: answered with HTTP 401. */
    static final class Unauthorized extends RuntimeException {
        Unauthorized() { super("unauthorized"); }
    }

    private StubServer(HttpServer http, JsonObject seed) {
        this.http = http;
        this.seed = seed;
        country = str(seed, "country");
        for (JsonElement e : seed.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject().deepCopy();
            accounts.put(str(a, "email").toLowerCase(Locale.ROOT), a);
        }
        for (JsonElement e : seed.getAsJsonArray("titles")) {
            addTitle(e.getAsJsonObject(), null);
        }
        for (JsonElement e : seed.getAsJsonArray("offers")) {
            offers.put(str(e.getAsJsonObject(), "guid"), e.getAsJsonObject());
        }
    }

    private void addTitle(JsonObject t, String parentCid) {
        titles.put(str(t, "cid"), t);
        if (parentCid != null) {
            t.addProperty("parent_cid", parentCid);
        }
        if (t.has("children")) {
            for (JsonElement c : t.getAsJsonArray("children")) {
                addTitle(c.getAsJsonObject(), str(t, "cid"));
            }
        }
    }

    public static StubServer start(String host, int port, Path seed) throws IOException {
        JsonObject s = JsonParser.parseString(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8))
                .getAsJsonObject();
        HttpServer http = HttpServer.create(new InetSocketAddress(host, port), 0);
        final StubServer server = new StubServer(http, s);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://" + http.getAddress().getHostString() + ":" + getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Issues a one-use redemption code for an offer, named by its guid or by its title's cid. */
    public synchronized String issueCode(String titleId) {
        String guid = offers.containsKey(titleId) ? titleId : null;
        for (JsonObject o : offers.values()) {
            if (guid == null && titleId.equals(str(o, "cid"))) {
                guid = str(o, "guid");
            }
        }
        if (guid == null) {
            throw new IllegalArgumentException("no offer for " + titleId);
        }
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            code.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        codes.put(code.toString(), new Code(guid));
        return code.toString();
    }

    /** Moves the server clock forward, so that rentals can run out. */
    public synchronized void advanceClock(long millis) {
        clockOffset += millis;
    }

    /** The downloads the server holds for an account: id, rights id, status and whether it finished. */
    public synchronized List<JsonObject> downloadsHeldFor(String email) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject d : downloads.values()) {
            if (str(d, "email").equalsIgnoreCase(email)) {
                list.add(d.deepCopy());
            }
        }
        return list;
    }

    /** Sets the country that the geo lookup reports for every client ("XX": unknown). */
    public synchronized void setCountry(String cc) {
        country = cc;
    }

    /** Replaces one field of the served config with the given JSON value. */
    public synchronized void setConfig(String field, String json) {
        seed.getAsJsonObject("config").add(field, JsonParser.parseString(json));
    }

    /** Replaces one field of an account (uv_link_prompt, uv_sync_status, uv_relink_required, ...) with the given JSON value. */
    public synchronized void setAccountField(String email, String field, String json) {
        accounts.get(email.toLowerCase(Locale.ROOT)).add(field, JsonParser.parseString(json));
    }

    private static boolean flag(JsonObject account, String field) {
        return account.has(field) && account.get(field).getAsBoolean();
    }

    private static String syncStatus(JsonObject account) {
        return account.has("uv_sync_status") ? str(account, "uv_sync_status") : "COMPLETED";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/server/seed.json");
        System.out.println(start("127.0.0.1", port, seed).getBaseUrl());
    }

    JsonObject seed() {
        return seed;
    }

    String country() {
        return country;
    }

    long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    // ---------------------------------------------------------------- dispatch

    /** One request: method, path, query, body and the base URL the client used. */
    static final class Req {
        final HttpExchange ex;
        final String method, path, body;
        final Map<String, String> query;
        private JsonElement parsed;
        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath();
            query = form(ex.getRequestURI().getRawQuery());
            body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }
        String header(String name) {
            String v = ex.getRequestHeaders().getFirst(name);
            return v == null ? "" : v;
        }
        JsonObject json() {
            if (parsed == null) {
                parsed = body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body);
            }
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        }
        String base() {
            return "http://" + header("Host");
        }
        String client() {
            return header("UDID").isEmpty() ? ex.getRemoteAddress().getAddress().getHostAddress() : header("UDID");
        }
    }

    static final class Answer {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<String, String>();
        Answer(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    private void handle(HttpExchange ex) throws IOException {
        Answer a;
        try {
            Req r = new Req(ex);
            synchronized (this) {
                a = route(r);
            }
        } catch (Unauthorized u) {
            a = json(401, fail("DC_105"));
        } catch (NotOwned e) {
            a = json(200, fail("DC_404"));
        } catch (RuntimeException e) {
            a = json(400, fail("BAD_REQUEST"));
        }
        if (a == null) {
            a = new Answer(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", a.type);
        for (Map.Entry<String, String> h : a.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(a.body.length));
        }
        ex.sendResponseHeaders(a.status, head || a.body.length == 0 ? -1 : a.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!head) {
                out.write(a.body);
            }
        }
        ex.close();
    }

    private Answer route(Req r) throws IOException {
        String p = r.path;
        JsonObject o = p.startsWith("/rest/") ? rest(r, p.substring(5)) : null;
        if (o != null) {
            return json(200, o);
        }
        if (p.startsWith("/drmlicense/")) {
            return json(403, fail("DRM_LICENSE_DENIED"));
        }
        if (p.equals("/config.json")) {
            return json(200, withSuccess(config(r)));
        }
        if (p.equals("/data/android_blacklist.json")) {
            return json(200, withSuccess(seed.getAsJsonObject("blacklist")));
        }
        if (p.startsWith("/locales/") && p.endsWith(".json")) {
            String locale = p.substring(9, p.length() - 5);
            return locale.startsWith("en") ? json(200, seed.getAsJsonObject("translations")) : null;
        }
        if (p.startsWith("/media/")) {
            return Media.serve(r, titles);
        }
        String html = pages.page(r);
        return html == null ? null : new Answer(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject rest(Req r, String p) {
        String[] seg = p.substring(1).split("/");
        switch (r.method + " " + p) {
            case "POST /user/login": return login(r);
            case "POST /user/facebook/login": return socialLogin(r, "facebook_id", str(r.json(), "fb_user_id"), "FB");
            case "POST /user/google/login": return socialLogin(r, "google_id", str(r.json(), "google_id"), "GOOGLE_PLUS");
            case "POST /user/facebook/link": return linkFacebook(r);
            case "GET /user/find": return ok(userJson(account(auth(r)), null));
            case "GET /user/find_anonymous": return ok(anonymousJson(r.header("Device-Id")));
            case "POST /user/update/fv": return updateUser(r);
            case "GET /user/find/es_account": return ok(obj("uv_sync_status", syncStatus(account(auth(r))), "uv_linked",
                    account(auth(r)).get("uv_linked")));
            case "POST /user/password/update": return updatePassword(r);
            case "POST /user/password/forgot": return forgotPassword(str(r.json(), "email"));
            case "GET /location": return ok(obj("country", country));
            case "POST /user/user_collection": return locker(r, false);
            case "POST /user/user_rental_locker": return locker(r, true);
            case "POST /content/get/uv_rights_ids": return uvRightsIds(r);
            case "GET /content/all": return contentAll(r);
            case "POST /catalog/all": return catalog(r);
            case "POST /token/validate/1.0/":
            case "POST /token/validate": return validateToken(r);
            case "POST /stream/start": return streamStart(r);
            case "POST /stream/delete": return streamDelete(r);
            case "POST /stream/bookmarkPlaybackPosition": return bookmark(r);
            case "POST /stream/tick_rental_clock": return tick(r);
            case "GET /stream/all": return streamsOf(r);
            case "POST /download/start": return downloadStart(r);
            case "POST /download/delete": return downloadDelete(r);
            default: break;
        }
        String last = decode(seg[seg.length - 1]);
        if (p.startsWith("/token/consume/token/") && "POST".equals(r.method)) {
            return consume(r, last);
        }
        if (p.startsWith("/content/detail/cid/") && "GET".equals(r.method)) {
            return contentDetail(r, last);
        }
        if (p.startsWith("/user/content_details/rights_id/") && "GET".equals(r.method)) {
            return ok(lockerItem(owned(auth(r), last), r.base()));
        }
        if (p.startsWith("/user/content_media_pref/rights_id/") && "PUT".equals(r.method)) {
            Right right = owned(auth(r), last);
            right.audioPref = str(r.json(), "audio_language");
            right.subtitlePref = str(r.json(), "subtitle_language");
            return ok(null);
        }
        if (p.startsWith("/offer/find/guid/") && "GET".equals(r.method)) {
            JsonObject o = offers.get(last);
            return o == null ? fail("DC_404") : ok(offerJson(o, r.base()));
        }
        if (p.startsWith("/stream/renew/stream_handle_id/") && "GET".equals(r.method)) {
            JsonObject s = streams.get(last);
            return s == null || !str(s, "email").equals(auth(r).email) ? fail("ES_404") : ok(streamJson(s, r.base()));
        }
        if (p.startsWith("/download/update_download_status/") && seg.length == 4) {
            JsonObject d = downloads.get(decode(seg[2]));
            if (d == null || !str(d, "email").equals(auth(r).email)) {
                return fail("ES_404");
            }
            d.addProperty("status", Integer.parseInt(seg[3]));
            return ok(null);
        }
        if (p.startsWith("/download/all/rights_id/") && "GET".equals(r.method)) {
            return downloadsOf(r, last);
        }
        return null;
    }

    // ---------------------------------------------------------------- accounts

    Session auth(Req r) {
        Session s = optAuth(r);
        if (s == null) {
            throw new Unauthorized();
        }
        return s;
    }

    /** Accepts "token", "token:udid" and "Bearer token"; null without a header, 401 for a bad one. */
    Session optAuth(Req r) {
        String h = r.header("Authorization").trim();
        if (h.isEmpty()) {
            return null;
        }
        return session(h.startsWith("Bearer ") ? h.substring(7) : h);
    }

    Session session(String header) {
        String token = header.split(":")[0].trim();
        Session s = sessions.get(token);
        if (s == null || s.expires < now() || !accounts.containsKey(s.email)) {
            throw new Unauthorized();
        }
        return s;
    }

    JsonObject account(Session s) {
        return accounts.get(s.email);
    }

    String newToken(JsonObject account, int days) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder t = new StringBuilder();
        for (byte x : b) {
            t.append(String.format("%02x", x));
        }
        sessions.put(t.toString(), new Session(str(account, "email").toLowerCase(Locale.ROOT),
                now() + (days > 0 ? days : 365) * DAY));
        return t.toString();
    }

    private JsonObject login(Req r) {
        JsonObject b = r.json();
        JsonObject a;
        if (b.has("elrorix_auth_token")) {
            a = account(session(str(b, "elrorix_auth_token")));
            if (!str(a, "user_id").equals(str(b, "elrorix_id"))) {
                return fail("DC_100");
            }
        } else {
            a = accounts.get(str(b, "email").toLowerCase(Locale.ROOT));
            if (a == null || !str(a, "password").equals(str(b, "password"))) {
                return fail("DC_100");
            }
            if (a.has("legacy") && a.get("legacy").getAsBoolean()) {
                return fail("DC_106");
            }
        }
        return sessionAnswer(a, b);
    }

    /** Signs the account in: DC_126 (with a token) while required consents are not granted. */
    private JsonObject sessionAnswer(JsonObject a, JsonObject b) {
        String token = newToken(a, b.has("expire_in_days") ? b.get("expire_in_days").getAsInt() : 365);
        if (b.has("wb_terms_opt_in") && b.has("wb_privacy_opt_in")) {
            grantConsents(granted(a));
        }
        if (missingConsent(granted(a))) {
            return failWith("DC_126", userJson(a, token));
        }
        return ok(userJson(a, token));
    }

    private JsonObject socialLogin(Req r, String idKey, String id, String source) {
        for (JsonObject a : accounts.values()) {
            if (!id.isEmpty() && id.equals(str(a, idKey)) && !str(r.json(), source.equals("FB")
                    ? "fb_access_token" : "google_access_token").isEmpty()) {
                return sessionAnswer(a, r.json());
            }
        }
        // No account: Facebook answers DC_116; Google a user, under the id that registering will
        // give it, carrying the warning DC_123.
        return "FB".equals(source) ? fail("DC_116")
                : ok(obj("user_id", nextUserId(), "warning", obj("code", "DC_123")));
    }

    /** The id that the next account made on the sign-up page gets. */
    String nextUserId() {
        return String.valueOf(2000 + accounts.size());
    }

    private JsonObject linkFacebook(Req r) {
        JsonObject a = account(auth(r));
        String fb = str(r.json(), "fb_user_id");
        for (JsonObject other : accounts.values()) {
            if (other != a && fb.equals(str(other, "facebook_id"))) {
                return fail("DC_116");
            }
        }
        a.addProperty("facebook_id", fb);
        addSource(a, "FB");
        return ok(userJson(a, null));
    }

    static void addSource(JsonObject a, String source) {
        JsonArray s = a.getAsJsonArray("user_source");
        if (!s.contains(new JsonPrimitive(source))) {
            s.add(source);
        }
    }

    private JsonObject updateUser(Req r) {
        JsonObject a = account(auth(r));
        JsonObject b = r.json();
        String email = str(b, "email").trim();
        if (!email.isEmpty() && !email.equalsIgnoreCase(str(a, "email"))) {
            if (accounts.containsKey(email.toLowerCase(Locale.ROOT)) || !email.contains("@")) {
                return fail("DC_102");
            }
            String old = str(a, "email").toLowerCase(Locale.ROOT);
            accounts.remove(old);
            accounts.put(email.toLowerCase(Locale.ROOT), a);
            a.addProperty("email", email);
            for (Map.Entry<String, Session> e : new ArrayList<Map.Entry<String, Session>>(sessions.entrySet())) {
                if (e.getValue().email.equals(old)) {
                    e.setValue(new Session(email.toLowerCase(Locale.ROOT), e.getValue().expires));
                }
            }
        }
        for (String k : new String[] {"first_name", "last_name"}) {
            if (b.has(k)) {
                a.addProperty(k, decode(str(b, k)));
            }
        }
        for (String k : new String[] {"universal_opt_in", "audio_language", "subtitle_language"}) {
            if (b.has(k)) {
                a.add(k, b.get(k));
            }
        }
        return ok(userJson(a, null));
    }

    private JsonObject updatePassword(Req r) {
        JsonObject a = account(auth(r));
        String old = decode(str(r.json(), "old_password"));
        String pw = decode(str(r.json(), "password"));
        if (!old.equals(str(a, "password"))) {
            return fail("DC_100");
        }
        if (!validPassword(pw)) {
            return fail("40004");
        }
        a.addProperty("password", pw);
        return ok(userJson(a, null));
    }

    /** The app's own rule: no white space, at least 6 characters, one letter or digit. */
    static boolean validPassword(String pw) {
        return pw.matches("^(\\S)*(?=.{6,})(?=.*[0-9a-zA-Z])(\\S)*$");
    }

    JsonObject forgotPassword(String email) {
        JsonObject a = accounts.get(email.trim().toLowerCase(Locale.ROOT));
        if (a == null) {
            return fail("DC_100");
        }
        a.addProperty("password_reset_requested", iso(now()));
        return ok(null);
    }

    static JsonArray granted(JsonObject a) {
        if (!a.has("granted_consents")) {
            a.add("granted_consents", new JsonArray());
        }
        return a.getAsJsonArray("granted_consents");
    }

    void grantConsents(JsonArray granted) {
        for (JsonElement c : seed.getAsJsonArray("consents")) {
            JsonPrimitive id = new JsonPrimitive(str(c.getAsJsonObject(), "consentId"));
            if (!granted.contains(id)) {
                granted.add(id);
            }
        }
    }

    private boolean missingConsent(JsonArray granted) {
        for (JsonObject c : gdprConsents(granted)) {
            if (c.get("isRequired").getAsBoolean() && !c.get("isConsentGranted").getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    private List<JsonObject> gdprConsents(JsonArray granted) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : seed.getAsJsonArray("consents")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.addProperty("isConsentGranted", granted.contains(c.get("consentId")));
            list.add(c);
        }
        return list;
    }

    private JsonObject anonymousJson(String deviceId) {
        List<String> dev = deviceConsents.get(deviceId);
        JsonArray granted = new JsonArray();
        if (dev != null) {
            for (String s : dev) {
                granted.add(s);
            }
        }
        return obj("user_id", "", "gdpr_consents", toArray(gdprConsents(granted)));
    }

    /** The user as UserParser reads it; token only where one is handed out. */
    JsonObject userJson(JsonObject a, String token) {
        JsonObject u = new JsonObject();
        for (String k : new String[] {"user_id", "email", "first_name", "last_name", "country", "dob", "locale",
                "user_source", "uv_linked", "uv_primary_email", "tou_countries_list", "user_consents",
                "audio_language", "subtitle_language", "universal_opt_in"}) {
            if (a.has(k)) {
                u.add(k, a.get(k).deepCopy());
            }
        }
        u.addProperty("uv_link_prompt", flag(a, "uv_link_prompt"));
        u.add("gdpr_consents", toArray(gdprConsents(granted(a))));
        if (token != null) {
            u.addProperty("auth_token", token);
        }
        return u;
    }

    // ---------------------------------------------------------------- titles and offers

    JsonObject config(Req r) {
        JsonObject c = seed.getAsJsonObject("config").deepCopy();
        c.add("uv", obj("manage", r.base() + "/rest/user/uvvu/login?returnto=urn:dece:portal:account"));
        return c;
    }

    private boolean released(JsonObject t) {
        return parseDate("yyyy-MM-dd", str(t, "release_date")) <= now();
    }

    /** A title as sent to the app, without its children, with poster, trailer and caption URLs. */
    private JsonObject titleJson(JsonObject t, String base) {
        JsonObject o = t.deepCopy();
        o.remove("children");
        o.remove("parent_cid");
        String m = base + "/media/" + str(t, "cid") + "/";
        JsonArray assets = new JsonArray();
        for (String size : new String[] {"SMALL", "MEDIUM", "LARGE", "THUMBNAIL"}) {
            assets.add(obj("asset_type", "IMAGE", "asset_sub_type", size + "_IMAGE",
                    "url", m + "poster_" + size.toLowerCase(Locale.ROOT) + ".png", "locale", "en_US"));
        }
        o.add("asset_list", assets);
        String type = str(t, "type");
        if ("FEATURE".equals(type) || "EPISODE".equals(type)) {
            JsonArray trailers = new JsonArray();
            for (String sub : new String[] {"IPHONE", "WIFI", "HIGH"}) {
                trailers.add(obj("video_asset_type", "TRAILER", "video_asset_sub_type", sub,
                        "url", m + "trailer_" + sub.toLowerCase(Locale.ROOT) + ".mp4",
                        "thumbnail", m + "poster_thumbnail.png"));
            }
            o.add("video_asset", trailers);
            o.add("subtitle_list", toArray(Arrays.asList(
                    obj("language", "en_US", "url", m + "captions_en_US.vtt"))));
        }
        return o;
    }

    /** An offer: its title plus guid, rights and the offer dates (catalogue pattern). */
    private JsonObject offerJson(JsonObject offer, String base) {
        JsonObject t = titles.get(str(offer, "cid"));
        JsonObject o = titleJson(t, base);
        for (Map.Entry<String, JsonElement> e : offer.entrySet()) {
            o.add(e.getKey(), e.getValue().deepCopy());
        }
        long release = parseDate("yyyy-MM-dd", str(t, "release_date"));
        o.addProperty("offer_release_date", iso(release));
        o.addProperty("offer_start_date", iso(release));
        o.addProperty("geo_ip_check", false);
        return o;
    }

    private JsonObject catalog(Req r) {
        if (!inCountryList(country)) {
            return fail("DC_402");
        }
        JsonObject b = r.json();
        List<String> skus = strings(b.getAsJsonArray("sku_types"));
        List<JsonObject> items = new ArrayList<JsonObject>();
        for (JsonObject o : offers.values()) {
            JsonObject t = titles.get(str(o, "cid"));
            if ((skus.isEmpty() || skus.contains(str(o, "offer_type"))) && matches(t, b)) {
                items.add(o);
            }
        }
        sort(items, b, false);
        JsonArray list = new JsonArray();
        int count = Math.max(1, b.has("count") ? b.get("count").getAsInt() : 20);
        int from = (b.has("offset") ? b.get("offset").getAsInt() : 0) * count;
        for (int i = from; i < Math.min(items.size(), from + count); i++) {
            list.add(obj("content", offerJson(items.get(i), r.base())));
        }
        return obj("success", true, "result_list", list, "total", items.size(), "start", from,
                "system_time", iso(now()));
    }

    private boolean inCountryList(String cc) {
        return strings(seed.getAsJsonObject("config").getAsJsonArray("country_list")).contains(cc);
    }

    /** Filters (ALL, FEATURE, SEASON, AVAILABLE_NOW, COMING_SOON), genres and the search text. */
    private boolean matches(JsonObject t, JsonObject b) {
        for (String k : new String[] {"content_filter", "type_filter"}) {
            String f = str(b, k);
            String type = str(t, "type");
            if (("FEATURE".equals(f) && !"FEATURE".equals(type))
                    || ("SEASON".equals(f) && !"SEASON".equals(type) && !"SERIES".equals(type))
                    || ("AVAILABLE_NOW".equals(f) && !released(t))
                    || ("COMING_SOON".equals(f) && released(t))) {
                return false;
            }
        }
        List<String> genres = strings(b.getAsJsonArray("genres"));
        if (!genres.isEmpty()) {
            boolean any = false;
            for (JsonElement g : t.has("genre_list") ? t.getAsJsonArray("genre_list") : new JsonArray()) {
                any |= genres.contains(str(g.getAsJsonObject(), "type"));
            }
            if (!any) {
                return false;
            }
        }
        String search = str(b, "search").trim().toLowerCase(Locale.ROOT);
        return search.isEmpty() || str(t, "name").toLowerCase(Locale.ROOT).contains(search);
    }

    /** Items are offers or locker items; the title is looked up by their cid. */
    private void sort(List<JsonObject> items, JsonObject b, final boolean locker) {
        JsonObject s = b.has("sorting_filter") ? b.getAsJsonObject("sorting_filter") : new JsonObject();
        final String param = str(s, "sort_param");
        Comparator<JsonObject> c = new Comparator<JsonObject>() {
            public int compare(JsonObject x, JsonObject y) {
                JsonObject tx = titles.get(str(x, "cid")), ty = titles.get(str(y, "cid"));
                if ("TITLE".equals(param)) {
                    return str(tx, "name").compareToIgnoreCase(str(ty, "name"));
                } else if ("ROT_TOM_SCORE".equals(param)) {
                    return Integer.compare(score(tx), score(ty));
                } else if ("DATE_ADDED".equals(param) && locker) {
                    return str(x, "date_added").compareTo(str(y, "date_added"));
                }
                return str(tx, "release_date").compareTo(str(ty, "release_date"));
            }
        };
        items.sort("ASC".equalsIgnoreCase(str(s, "sort_order")) ? c : c.reversed());
    }

    private static int score(JsonObject t) {
        return t.has("critic_review_summary") ? t.getAsJsonObject("critic_review_summary").get("score").getAsInt() : -1;
    }

    private JsonObject contentDetail(Req r, String cid) {
        Session s = optAuth(r);
        if (s != null) {
            for (Right right : rights.values()) {
                if (right.email.equals(s.email) && right.cid.equals(cid)) {
                    return ok(lockerItem(right, r.base()));
                }
            }
        }
        for (JsonObject o : offers.values()) {
            if (cid.equals(str(o, "cid"))) {
                return ok(offerJson(o, r.base()));
            }
        }
        return titles.containsKey(cid) ? ok(titleJson(titles.get(cid), r.base())) : fail("DC_404");
    }

    // ---------------------------------------------------------------- redemption and lockers

    private JsonObject validateToken(Req r) {
        optAuth(r);
        JsonObject b = r.json();
        String client = r.client();
        int failed = failedValidations.containsKey(client) ? failedValidations.get(client) : 0;
        if (failed >= 3) {
            String challenge = str(b, "recaptcha_challenge_field");
            if (challenge.isEmpty()) {
                return fail("DC_500");
            }
            Integer answer = captchas.remove(challenge);
            if (answer == null || !answer.toString().equals(str(b, "recaptcha_response_field").trim())) {
                return fail("DC_501");
            }
            failed = 0;
        }
        Code c = codes.get(str(b, "token_value").trim().toUpperCase(Locale.ROOT));
        String guid = str(b, "guid");
        if (c == null || c.usedBy != null || (!guid.isEmpty() && !guid.equals(c.guid))) {
            failedValidations.put(client, failed + 1);
            return fail("DC_1093");
        }
        failedValidations.remove(client);
        return ok(offerJson(offers.get(c.guid), r.base()));
    }

    private JsonObject consume(Req r, String token) {
        JsonObject a = account(auth(r));
        Code c = codes.get(token.trim().toUpperCase(Locale.ROOT));
        String guid = str(r.json(), "guid");
        if (c == null || c.usedBy != null || (!guid.isEmpty() && !guid.equals(c.guid))) {
            return fail("DC_1093");
        }
        JsonObject offer = offers.get(c.guid);
        if ("DC_UV".equals(str(offer, "offer_type")) && !(a.has("uv_linked") && a.get("uv_linked").getAsBoolean())) {
            return fail("40009");
        }
        if (!strings(offer.getAsJsonArray("distribution_country_list")).contains(country)) {
            return fail("DC_402");
        }
        if ("true".equals(r.query.get("opt_in")) && offer.has("user_consent_key")) {
            if (!a.has("user_consents")) {
                a.add("user_consents", new JsonArray());
            }
            a.getAsJsonArray("user_consents").add(str(offer, "user_consent_key"));
        }
        c.usedBy = str(a, "email").toLowerCase(Locale.ROOT);
        // Lockers hold features and seasons: a series offer grants, and answers with, its seasons.
        JsonObject t = titles.get(str(offer, "cid"));
        JsonArray cids = new JsonArray(), ids = new JsonArray();
        Right right = null;
        for (JsonElement e : "SERIES".equals(str(t, "type")) ? t.getAsJsonArray("children") : toArray(Arrays.asList(t))) {
            Right g = grant(c.usedBy, str(e.getAsJsonObject(), "cid"), str(offer, "rights_type"), null, offer);
            right = right == null ? g : right;
            cids.add(g.cid);
            ids.add(g.id);
        }
        JsonObject o = titleJson(titles.get(right.cid), r.base());
        o.add("cid_list", cids);
        o.add("rights_id_list", ids);
        o.addProperty("rights_type", right.rightsType);
        o.addProperty("num_of_downloads", DOWNLOADS_PER_RIGHT);
        return ok(o);
    }

    /** Rights for the title and, below it, for each season and episode. */
    private Right grant(String email, String cid, String rightsType, String parentId, JsonObject offer) {
        Right r = new Right("R" + (++seq), email, cid, rightsType, parentId, now());
        if (r.isRental()) {
            r.expires = now() + offer.get("rental_days").getAsInt() * DAY;
        }
        rights.put(r.id, r);
        JsonObject t = titles.get(cid);
        if (t.has("children")) {
            for (JsonElement c : t.getAsJsonArray("children")) {
                grant(email, str(c.getAsJsonObject(), "cid"), rightsType, r.id, offer).expires = r.expires;
            }
        }
        return r;
    }

    /** A right of this user; anything else is refused as not owned. */
    Right owned(Session s, String rightsId) {
        Right r = rights.get(rightsId);
        if (r == null || !r.email.equals(s.email)) {
            throw new NotOwned();
        }
        return r;
    }

    static final class NotOwned extends RuntimeException {
        NotOwned() { super("not owned"); }
    }

    private boolean expired(Right r) {
        return r.isRental() && r.expires <= now();
    }

    private JsonObject lockerItem(Right r, String base) {
        JsonObject t = titles.get(r.cid);
        JsonObject o = titleJson(t, base);
        o.addProperty("rights_id", r.id);
        o.addProperty("rights_type", r.rightsType);
        if (r.parentId != null) {
            o.addProperty("parent_rights_id", r.parentId);
        }
        o.addProperty("date_added", iso(r.added));
        o.addProperty("num_of_downloads", DOWNLOADS_PER_RIGHT - downloadCount(r));
        o.addProperty("can_stream", !expired(r));
        o.addProperty("can_download", !expired(r) && !r.isRental());
        o.addProperty("delivery_format", "HD");
        if (r.audioPref != null) {
            o.addProperty("audio_pref", r.audioPref);
            o.addProperty("subtitle_pref", r.subtitlePref);
        }
        String type = str(t, "type");
        if ("FEATURE".equals(type) || "EPISODE".equals(type)) {
            o.add("wb_stream_asset_list", toArray(Arrays.asList(
                    obj("audio", "en_US", "wvn_asset", "HD", "playready_asset", "HD"))));
            o.add("wb_download_asset_list", toArray(Arrays.asList(obj("audio", "en_US", "wvn_asset", "HD"))));
        }
        if (r.isRental()) {
            o.addProperty("expiry_mins", (r.expires - now()) / 60000L);
        }
        JsonArray children = new JsonArray();
        for (Right c : rights.values()) {
            if (r.id.equals(c.parentId)) {
                children.add(lockerItem(c, base));
            }
        }
        if (children.size() > 0) {
            o.add("children", children);
        }
        return o;
    }

    private JsonObject locker(Req r, boolean rentals) {
        Session s = auth(r);
        JsonObject b = r.json();
        List<JsonObject> items = new ArrayList<JsonObject>();
        int whole = 0;
        for (Right right : rights.values()) {
            if (right.email.equals(s.email) && right.parentId == null && right.isRental() == rentals
                    && !(rentals && expired(right))) {
                whole++;
                if (rentals || matches(titles.get(right.cid), b)) {
                    items.add(lockerItem(right, r.base()));
                }
            }
        }
        if (rentals) {
            JsonArray list = new JsonArray();
            for (JsonObject o : items) {
                list.add(obj("user_rental", o));
            }
            return obj("success", true, "result_list", list, "total", items.size());
        }
        sort(items, b, true);
        int count = Math.max(1, b.has("count") ? b.get("count").getAsInt() : 20);
        int from = (b.has("offset") ? b.get("offset").getAsInt() : 0) * count;
        JsonArray list = new JsonArray();
        for (int i = from; i < Math.min(items.size(), from + count); i++) {
            list.add(obj("user_collection", items.get(i)));
        }
        return obj("success", true, "result_list", list, "total", items.size(), "whole_collection_total", whole,
                "start", from, "uv_relink_required", flag(account(s), "uv_relink_required"), "uv_sync_status", syncStatus(account(s)));
    }

    private JsonObject uvRightsIds(Req r) {
        Session s = auth(r);
        JsonArray list = new JsonArray();
        for (JsonElement e : JsonParser.parseString(r.body).getAsJsonArray()) {
            Right right = rights.get(e.getAsString());
            if (right != null && right.email.equals(s.email)) {
                list.add(obj("elrorix_uv_rights", obj("elrorix_rights_id", right.id, "uv_rights_id", "UV-" + right.id)));
            }
        }
        return obj("success", true, "result_list", list);
    }

    private JsonObject contentAll(Req r) {
        Session s = optAuth(r);
        JsonArray list = new JsonArray();
        for (Right right : rights.values()) {
            if (s != null && right.email.equals(s.email) && right.parentId == null) {
                list.add(lockerItem(right, r.base()));
            }
        }
        return ok(obj("available_content_list", list));
    }

    // ---------------------------------------------------------------- streams and downloads

    /** The right to play: owned, released, not an expired rental, a feature or episode. */
    private Right playable(Req r) {
        Right right = owned(auth(r), str(r.json(), "rights_id"));
        String cid = str(r.json(), "cid");
        JsonObject t = titles.get(right.cid);
        String type = str(t, "type");
        if ((!cid.isEmpty() && !cid.equals(right.cid)) || !released(t)
                || !("FEATURE".equals(type) || "EPISODE".equals(type))) {
            throw new NotOwned();
        }
        return right;
    }

    private JsonObject streamStart(Req r) {
        Right right;
        try {
            right = playable(r);
        } catch (NotOwned e) {
            return fail("ES_601");
        }
        if (expired(right)) {
            return fail("RENTAL_EXPIRED");
        }
        JsonObject b = r.json();
        JsonObject info = b.has("client_info") ? b.getAsJsonObject("client_info") : new JsonObject();
        String id = "S" + (++seq);
        String profile = "SD".equals(str(b, "media_profile")) ? "SD" : "HD";
        JsonObject s = obj("stream_id", id, "email", right.email, "rights_id", right.id, "profile", profile,
                "framework", str(info, "android_drm_framework"), "device_type", str(info, "device_type"),
                "udid", r.header("UDID"));
        streams.put(id, s);
        right.lastWatched = now();
        return ok(streamJson(s, r.base()));
    }

    private JsonObject streamJson(JsonObject s, String base) {
        Right right = rights.get(str(s, "rights_id"));
        String profile = str(s, "profile");
        String m = base + "/media/" + right.cid + "/";
        boolean cast = "CHROMECAST".equals(str(s, "device_type"));
        JsonObject asset = obj("stream_id", str(s, "stream_id"), "file_location",
                m + "stream_" + profile.toLowerCase(Locale.ROOT) + ".mp4", "bitrate", 2000,
                "bitrate_profile", "ODF".equals(str(s, "framework")) ? "adaptive" : "fixed", "profile", profile,
                "lasp", "WB", "drm", cast ? "PLAYREADY" : "WIDEVINE",
                "drm_server_url", base + (cast ? "/drmlicense/playready/stream/" : "/drmlicense/widevine/stream"),
                "drm_ack_server_url", base + "/drmlicense/ack", "wv_portal_key", "", "wv_device_id_key", "",
                "playback_params", "DestinationUniqueID=" + str(s, "udid") + "&DeviceTypeId=ANDROID",
                "heartbeat_url", "", "heartbeat_pollin_secs", 0);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        return obj("cid", right.cid, "rights_id", right.id, "has_rental_clock_ticked", right.clockTicked,
                "expiration_time", right.isRental() ? iso(right.expires) : "",
                "last_watched", f.format(new Date(right.lastWatched)), "media_profile", profile,
                "play_position", right.playPosition, "available_closed_captions_list", captions(m),
                "stream_asset_list", toArray(Arrays.asList(asset)));
    }

    private static JsonArray captions(String m) {
        return toArray(Arrays.asList(obj("language", "en_US", "closed_caption_asset_location",
                m + "captions_en_US.vtt", "type", "WEBVTT")));
    }

    private JsonObject streamDelete(Req r) {
        Session s = auth(r);
        JsonObject st = streams.get(str(r.json(), "stream_id"));
        if (st == null || !str(st, "email").equals(s.email)) {
            return fail("ES_404");
        }
        streams.remove(str(st, "stream_id"));
        // No position (-1, a failed play) and the cast player's 0 (it bookmarks on its own) leave the bookmark.
        if (r.json().has("play_position") && r.json().get("play_position").getAsInt() > 0) {
            rights.get(str(st, "rights_id")).playPosition = r.json().get("play_position").getAsInt();
        }
        return ok(null);
    }

    private JsonObject bookmark(Req r) {
        Right right;
        try {
            right = owned(auth(r), str(r.json(), "rights_id"));
        } catch (NotOwned e) {
            return fail("ES_601");
        }
        right.playPosition = r.json().get("play_back_position").getAsInt();
        return ok(null);
    }

    /** First play of a rental: its window shrinks to rental_hours from now. */
    private JsonObject tick(Req r) {
        Right right;
        try {
            right = owned(auth(r), str(r.json(), "rights_id"));
        } catch (NotOwned e) {
            return fail("ES_601");
        }
        if (right.isRental() && !right.clockTicked && !expired(right)) {
            right.clockTicked = true;
            JsonObject offer = offerFor(right);
            long end = now() + offer.get("rental_hours").getAsInt() * 3600000L;
            for (Right x : rights.values()) {
                if (x == right || x.id.equals(right.parentId) || right.id.equals(x.parentId)) {
                    x.expires = Math.min(x.expires, end);
                    x.clockTicked = true;
                }
            }
        }
        return ok(obj("has_rental_clock_ticked", right.clockTicked, "expiration_time", iso(right.expires)));
    }

    private JsonObject offerFor(Right right) {
        Right top = right;
        while (top.parentId != null) {
            top = rights.get(top.parentId);
        }
        for (JsonObject o : offers.values()) {
            if ((top.cid.equals(str(o, "cid")) || str(o, "cid").equals(str(titles.get(top.cid), "parent_cid")))
                    && top.rightsType.equals(str(o, "rights_type"))) {
                return o;
            }
        }
        throw new IllegalStateException("no offer for " + top.cid);
    }

    private JsonObject streamsOf(Req r) {
        Session s = auth(r);
        JsonArray list = new JsonArray();
        for (JsonObject st : streams.values()) {
            if (str(st, "email").equals(s.email)) {
                list.add(streamJson(st, r.base()));
            }
        }
        return obj("success", true, "result_list", list);
    }

    private int downloadCount(Right r) {
        int n = 0;
        for (JsonObject d : downloads.values()) {
            n += str(d, "rights_id").equals(r.id) ? 1 : 0;
        }
        return n;
    }

    private JsonObject downloadStart(Req r) {
        Right right;
        try {
            right = playable(r);
        } catch (NotOwned e) {
            return fail("ES_601");
        }
        if (expired(right) || right.isRental()) {
            return fail(expired(right) ? "RENTAL_EXPIRED" : "ES_601");
        }
        if (downloadCount(right) >= DOWNLOADS_PER_RIGHT) {
            return fail("DOWNLOAD_LIMIT");
        }
        String id = "D" + (++seq);
        String profile = "SD".equals(str(r.json(), "media_profile")) ? "SD" : "HD";
        JsonObject d = obj("download_id", id, "email", right.email, "rights_id", right.id, "profile", profile,
                "status", 0, "finished", false);
        downloads.put(id, d);
        return ok(downloadJson(d, r.base()));
    }

    private JsonObject downloadJson(JsonObject d, String base) {
        Right right = rights.get(str(d, "rights_id"));
        String m = base + "/media/" + right.cid + "/";
        String profile = str(d, "profile");
        JsonArray assets = new JsonArray();
        for (int bitrate : new int[] {1500, 700}) {
            assets.add(obj("download_id", str(d, "download_id"), "file_location",
                    m + "download_" + profile.toLowerCase(Locale.ROOT) + "_" + bitrate + ".mp4", "bitrate", bitrate,
                    "bitrate_profile", "fixed", "profile", profile, "lasp", "WB", "drm", "WIDEVINE",
                    "drm_server_url", base + "/drmlicense/widevine/download", "wv_portal_key", "",
                    "wv_device_id_key", ""));
        }
        return obj("rights_id", right.id, "media_profile", profile,
                "available_closed_captions_list", captions(m), "download_asset_list", assets);
    }

    /** Sent by the app when a download completes: the download is closed (it still counts). */
    private JsonObject downloadDelete(Req r) {
        Session s = auth(r);
        JsonObject d = downloads.get(str(r.json(), "download_id"));
        if (d == null || !str(d, "email").equals(s.email) || d.get("finished").getAsBoolean()) {
            return fail("ES_404");
        }
        d.addProperty("finished", true);
        return ok(null);
    }

    private JsonObject downloadsOf(Req r, String rightsId) {
        Session s = auth(r);
        JsonArray list = new JsonArray();
        for (JsonObject d : downloads.values()) {
            if (str(d, "email").equals(s.email) && (rightsId.equals(str(d, "rights_id")) || !rights.containsKey(rightsId))) {
                list.add(downloadJson(d, r.base()));
            }
        }
        return obj("success", true, "result_list", list);
    }

    // ---------------------------------------------------------------- JSON helpers

    static JsonObject ok(JsonObject result) {
        JsonObject o = obj("success", true);
        if (result != null) {
            o.add("result", result);
        }
        return o;
    }

    static JsonObject fail(String code) {
        return obj("success", false, "error", obj("code", code));
    }

    static JsonObject failWith(String code, JsonObject result) {
        JsonObject o = fail(code);
        o.add("result", result);
        return o;
    }

    private static JsonObject withSuccess(JsonObject o) {
        JsonObject c = obj("success", true);
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            c.add(e.getKey(), e.getValue());
        }
        return c;
    }

    static Answer json(int status, JsonObject o) {
        return new Answer(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Key/value pairs; a null value leaves its key out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            String k = (String) kv[i];
            if (v instanceof JsonElement) {
                o.add(k, (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty(k, (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty(k, (Boolean) v);
            } else if (v != null) {
                o.addProperty(k, v.toString());
            }
        }
        return o;
    }

    static JsonArray toArray(List<? extends JsonElement> list) {
        JsonArray a = new JsonArray();
        for (JsonElement e : list) {
            a.add(e);
        }
        return a;
    }

    static String str(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    static List<String> strings(JsonArray a) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; a != null && i < a.size(); i++) {
            list.add(a.get(i).getAsString());
        }
        return list;
    }

    static String iso(long time) {
        SimpleDateFormat f = new SimpleDateFormat(ISO);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time));
    }

    static long parseDate(String pattern, String s) {
        try {
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(s).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                m.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
            }
        }
        return m;
    }
}
