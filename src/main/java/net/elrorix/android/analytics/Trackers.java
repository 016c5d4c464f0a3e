/*
 * Fans page, event and install tracking out to two HTTP beacon trackers by building request URLs
 * and handing each one to ImageGetter. Trackers is an eagerly created singleton that forwards
 * every page view, the six-argument event and the install call to a Google Analytics tracker. Only
 * page views and six-argument events whose page path contains "/msk" also go to a Graphite
 * tracker. The Google Analytics tracker picks its account once, at construction, from the
 * environment and device type. It assembles a __utm.gif query from fixed values, session data read
 * from ElrorixApplication, optional event parameters and referrer fields. start and stop do
 * nothing in all three classes.
 */
package net.elrorix.android.analytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.ImageGetter;
import net.elrorix.android.util.utils.MathHelper;
import net.elrorix.android.util.utils.Properties;
import net.elrorix.android.util.utils.StringHelper;
import net.elrorix.android.util.utils.UrlHelper;

public class Trackers implements Tracker {

    /**
     * Returns the single shared dispatcher; it is built during class initialization, so it exists
     * before the first call returns.
     */
    public static Tracker instance() {
        return INSTANCE;
    }

    private static final Trackers INSTANCE = new Trackers();

    private final Tracker gaCustomTracker;

    private final Tracker graphiteCustomTracker;

    /**
     * Both delegates are created here and kept for the life of the singleton, so the Google
     * Analytics account choice is made only once per process.
     */
    private Trackers() {
        gaCustomTracker = new GaCustomTracker();
        graphiteCustomTracker = new GraphiteCustomTracker();
    }

    @Override
    public void track(String page, String title) {
        // Google Analytics always gets the page view; page must be non-null because contains is
        // called on it.
        gaCustomTracker.track(page, title);
        // Graphite only sees "/msk" pages, and its parser expects a "/var<model>/" segment in
        // them.
        if (page.contains("/msk")) {
            graphiteCustomTracker.track(page, title);
        }
    }

    @Override
    public void trackEvent(String page, String title, String category, String action) {
        // The four-argument event form is never forwarded to Graphite, whose matching method is
        // empty anyway.
        gaCustomTracker.trackEvent(page, title, category, action);
    }

    @Override
    public void trackEvent(String page, String title, String category, String action, String label, int value) {
        gaCustomTracker.trackEvent(page, title, category, action, label, value);
        if (page.contains("/msk")) {
            graphiteCustomTracker.trackEvent(page, title, category, action, label, value);
        }
    }

    @Override
    public void trackInstall(String source, String medium, String campaign, String keywords) {
        gaCustomTracker.trackInstall(source, medium, campaign, keywords);
    }

    @Override
    public void start(android.content.Context context) {
    }
    
    @Override
    public void stop() {
    }

    private static class GaCustomTracker implements Tracker {

        private static final String GA_PHONE_ACCOUNT = "UA-00000000-1";

        private static final String GA_DEV_ACCOUNT = "UA-00000000-2";

        private static final String GA_REFERRAL_ACCOUNT = "UA-00000000-3";

        private static final String GA_HONEYCOMB_ACCOUNT = "UA-00000000-4";

        private static final String GA_GTV_ACCOUNT = "UA-00000000-5";

        private final String account;

        /**
         * The device model is lower-cased so that, for example, "Kindle Fire" still matches the
         * "kindle" prefix.
         */
        private GaCustomTracker() {
            String model = android.os.Build.MODEL.toLowerCase();
            boolean isReader = model.startsWith("kindle") || model.toLowerCase().startsWith("nook");
            boolean isHoneycombTablet = Properties.instance().isHoneycombTablet();
            boolean isGoogleTV = Properties.instance().isGoogleTv();
            // Order matters: any non-production build uses the dev account even on a Google TV or
            // tablet. In production, Google TV wins over the tablet/reader check, so a production
            // Nook ends up on the Honeycomb account and a plain phone on the phone account.
            if (!ElrorixApplication.isProductionEnvironment()) {
                account = GA_DEV_ACCOUNT;
            } else if (isGoogleTV) {
                account = GA_GTV_ACCOUNT;
            } else if(isHoneycombTablet || isReader) {
                account = GA_HONEYCOMB_ACCOUNT;
            } else {
                account = GA_PHONE_ACCOUNT;
            }
        }

        @Override
        public void track(String page, String title) {
            String gaUrl = createGaUrl(page, title, account);
            // A null URL means encoding failed inside createGaUrl; the hit is then dropped instead
            // of being requested.
            if (gaUrl != null) {
                ImageGetter.instance().get(gaUrl, null);
            }
        }

        @Override
        public void trackEvent(String page, String title, String category, String action) {
            String gaUrl = createGaUrl(page, title, category, action, account);
            if (gaUrl != null) {
                ImageGetter.instance().get(gaUrl, null);
            }
        }

        @Override
        public void trackEvent(String page, String title, String category, String action, String label, int value) {
            String gaUrl = createGaUrl(page, title, category, action, label, value, account);
            if (gaUrl != null) {
                ImageGetter.instance().get(gaUrl, null);
            }
        }

        @Override
        public void trackInstall(String source, String medium, String campaign, String keywords) {
            // Installs always report to the referral account, not the device account chosen in the
            // constructor. With a null category no event parameters are added, so only the
            // referrer fields carry the install data.
            String gaUrl = createGaUrl("/install", "Install", null, null, null, 0, source, medium, campaign, keywords,
                    GA_REFERRAL_ACCOUNT);
            if (gaUrl != null) {
                ImageGetter.instance().get(gaUrl, null);
            }
        }

        @Override
        public void start(android.content.Context context) {
        }

        @Override
        public void stop() {
        }

        /**
         * The three short overloads pad the missing arguments with null or 0 and delegate to the
         * full builder, whose null checks then leave out the event or referrer parts.
         */
        private static String createGaUrl(String page, String title, String account) {
            return createGaUrl(page, title, null, null, null, 0, null, null, null, null, account);
        }

        private static String createGaUrl(String page, String title, String category, String action, String account) {
            return createGaUrl(page, title, category, action, null, 0, null, null, null, null, account);
        }

        private static String createGaUrl(String page, String title, String category, String action, String label,
                int value, String account) {
            return createGaUrl(page, title, category, action, label, value, null, null, null, null, account);
        }

        private static String createGaUrl(String page, String title, String category, String action, String label,
                int value, String source, String medium, String campaign, String keywords, String account) {
            String baseUrl = null;
            // Null page and title become the literal text "null" so that URLEncoder.encode below
            // is never handed null.
            if (page == null) {
                page = "null";
            }
            if (title == null) {
                title = "null";
            }

            try {
                // utmn and utmhid are each given a separate random id.
                String utmn = MathHelper.randomId();
                String utmhn = "www.moviesite.example";
                String utmcs = "ISO-8859-1";
                String utmsr = ElrorixApplication.getCurrentDimensions();
                String utmul = "en-us";
                String utmje = "0";
                // URLEncoder.encode with a named charset throws UnsupportedEncodingException,
                // which is caught below; if thrown, baseUrl stays null and null is returned.
                String utmfl = URLEncoder.encode(android.os.Build.MODEL, "UTF-8");
                String utmdt = URLEncoder.encode(title, "UTF-8");
                String utmhid = MathHelper.randomId();
                String utmr = "0";
                String utmp = URLEncoder.encode(page, "UTF-8");
                String utmac = account;
                String utmsc = URLEncoder.encode(ElrorixApplication.getNetworkType(), "UTF-8");

                String utmcc7 = "239913861";
                // The referrer suffix is appended to the end of the __utmz part of the cookie
                // value; it is already percent-encoded, as is the rest of utmcc.
                String utmccpost = createReferrerParams(source, medium, campaign, keywords);
                // The cookie string joins the hashed uid and the first, last and current session
                // times plus the session count, in that order. The same fixed prefix heads both
                // the __utma and the __utmz parts.
                String utmcc = "__utma%3D" + utmcc7 + "." + ElrorixApplication.getHashedUid() + "."
                        + ElrorixApplication.getGaFirstSession() + "." + ElrorixApplication.getGaLastSession() + "."
                        + ElrorixApplication.getGaThisSession() + "." + ElrorixApplication.getGaSessionCount()
                        + "%3B%2B" + "__utmz%3D" + utmcc7 + "." + ElrorixApplication.getGaThisSession() + "."
                        + ElrorixApplication.getGaSessionCount() + utmccpost;

                StringBuilder baseUrlBuilder = new StringBuilder();
                baseUrlBuilder.append("http://www.google-analytics.com/__utm.gif?utmwv=4.3");
                baseUrlBuilder.append("&utmn=");
                baseUrlBuilder.append(utmn);
                baseUrlBuilder.append("&utmhn=");
                baseUrlBuilder.append(utmhn);
                // Event parameters sit between utmhn and utmcs and are an empty string unless both
                // category and action are set.
                baseUrlBuilder.append(createEventTrackingParams(category, action, label, value));
                baseUrlBuilder.append("&utmcs=");
                baseUrlBuilder.append(utmcs);
                baseUrlBuilder.append("&utmsr=");
                baseUrlBuilder.append(utmsr);
                baseUrlBuilder.append("&utmsc=");
                baseUrlBuilder.append(utmsc);
                baseUrlBuilder.append("&utmul=");
                baseUrlBuilder.append(utmul);
                baseUrlBuilder.append("&utmje=");
                baseUrlBuilder.append(utmje);
                baseUrlBuilder.append("&utmfl=");
                baseUrlBuilder.append(utmfl);
                baseUrlBuilder.append("&utmdt=");
                baseUrlBuilder.append(utmdt);
                baseUrlBuilder.append("&utmhid=");
                baseUrlBuilder.append(utmhid);
                baseUrlBuilder.append("&utmr=");
                baseUrlBuilder.append(utmr);
                baseUrlBuilder.append("&utmp=");
                baseUrlBuilder.append(utmp);
                baseUrlBuilder.append("&utmac=");
                baseUrlBuilder.append(utmac);
                baseUrlBuilder.append("&utmcc=");
                baseUrlBuilder.append(utmcc);

                baseUrl = baseUrlBuilder.toString();
            } catch (UnsupportedEncodingException e) {
                ElrorixLogger.e("FlxGa", "GaCustomTracker.createGaUrl", e);
            }
            return baseUrl;
        }

        private static String createReferrerParams(String source, String medium, String campaign, String keywords) {
            String utmccpost = "";
            // With no referrer data at all, a fixed direct/none suffix is returned that is already
            // percent-encoded, so it skips UrlHelper.urlEncode.
            if ((source == null) && (medium == null) && (campaign == null) && (keywords == null)) {
                utmccpost = ".1.utmcsr%3D(direct)%7Cutmccn%3D(direct)%7Cutmcmd%3D(none)";
            } else {
                StringBuilder utmccBuilder = new StringBuilder();
                utmccBuilder.append(".1.");

                // Missing source, campaign and medium are sent as "null"
                utmccBuilder.append("utmcsr=");
                // Each field goes through replaceNonAlphaNumeric, and a missing one is sent as the
                // text "null". For example, source "google" with everything else null builds
                // ".1.utmcsr=google|utmccn=null|utmcmd=null|" before trimming.
                utmccBuilder.append(source == null ? "null" : StringHelper.replaceNonAlphaNumeric(source));
                utmccBuilder.append("|");
                utmccBuilder.append("utmccn=");
                utmccBuilder.append(campaign == null ? "null" : StringHelper.replaceNonAlphaNumeric(campaign));
                utmccBuilder.append("|");
                utmccBuilder.append("utmcmd=");
                utmccBuilder.append(medium == null ? "null" : StringHelper.replaceNonAlphaNumeric(medium));
                utmccBuilder.append("|");
                if (keywords != null) {
                    utmccBuilder.append("utmctr=");
                    utmccBuilder.append(StringHelper.replaceNonAlphaNumeric(keywords));
                }

                // Remove trailing div if necessary
                char lastChar = utmccBuilder.charAt(utmccBuilder.length() - 1);
                // When keywords is null the builder ends with "|", which is removed here; the
                // example above then ends in "utmcmd=null" and is encoded as a whole.
                if (lastChar == '|') {
                    utmccBuilder.deleteCharAt(utmccBuilder.length() - 1);
                }

                String utmccPreEncoded = utmccBuilder.toString();
                utmccpost = UrlHelper.urlEncode(utmccPreEncoded);
            }
            return utmccpost;
        }

        private static String createEventTrackingParams(String category, String action, String label, int value) {
            String eventParams = "";
            // Both category and action are required; if either is null the event block is left out
            // and the hit counts as a page view.
            if ((category != null) && (action != null)) {
                StringBuilder eventBuilder = new StringBuilder();
                String utmt = "event";
                String utme = "5";
                eventBuilder.append("&utmt=");
                eventBuilder.append(utmt);
                eventBuilder.append("&utme=");
                eventBuilder.append(utme);
                eventBuilder.append("(");
                // Category and action are appended as given, while only the label is passed
                // through replaceSpace and removeParentheses.
                eventBuilder.append(category);
                eventBuilder.append("*");
                eventBuilder.append(action);
                // Without a label the value is dropped: "Video" and "Play" give
                // "&utmt=event&utme=5(Video*Play)". With label "x" and value 3 they give
                // "5(Video*Play*x)(3)".
                if (label == null) {
                    eventBuilder.append(")");
                } else {
                    eventBuilder.append("*");
                    eventBuilder.append(StringHelper.removeParentheses(StringHelper.replaceSpace(label)));
                    eventBuilder.append(")");
                    eventBuilder.append("(");
                    eventBuilder.append(value);
                    eventBuilder.append(")");
                }
                eventParams = eventBuilder.toString();
            }
            return eventParams;
        }

    }

    /**
     * Sends the device model segment and page or event fields as a comma-separated value list.
     * Only page views and six-argument events produce a request.
     */
    private static class GraphiteCustomTracker implements Tracker {

        @Override
        public void track(String page, String title) {
            // Finds the model segment after "/var". For "/msk/var123/home", indexOf gives 4, so
            // the segment starts at 5 and ends at the next "/" (11), which yields "var123".
            int varSlashIndex1 = page.indexOf("/var") + 1;
            int varSlashIndex2 = page.indexOf("/", varSlashIndex1);
            String varModel = page.substring(varSlashIndex1, varSlashIndex2);
            // The rest of the path, with every "/" removed, becomes the page name; "/home" becomes
            // "home", giving "value=Android,var123,home".
            String pageName = page.substring(varSlashIndex2).replace("/", "");
            String graphiteUrl = createGraphiteUrl(varModel, pageName);
            ImageGetter.instance().get(graphiteUrl, null);
        }

        @Override
        public void trackEvent(String page, String title, String category, String action) {
        }

        @Override
        public void trackEvent(String page, String title, String category, String action, String label, int value) {
            int varSlashIndex1 = page.indexOf("/var") + 1;
            int varSlashIndex2 = page.indexOf("/", varSlashIndex1);
            String varModel = page.substring(varSlashIndex1, varSlashIndex2);
            // The model segment is found as in track, and label must be non-null because replace
            // is called on it. The "/" characters are stripped from it, but commas in action or
            // label are not escaped, so they would add extra fields to the list.
            String graphiteUrl = createGraphiteUrl(varModel, action, label.replace("/", ""), value);
            ImageGetter.instance().get(graphiteUrl, null);
        }

        @Override
        public void trackInstall(String source, String medium, String campaign, String keywords) {
        }

        @Override
        public void start(android.content.Context context) {
        }
        
        @Override
        public void stop() {
        }

        /*
         * Builds .../msk/ga/?value=Android,param1,param2
         */
        private static String createGraphiteUrl(String param1, String param2) {
            StringBuilder baseUrlBuilder = new StringBuilder();
            baseUrlBuilder.append("http://www.moviesite.example/msk/ga/?value=Android,");
            baseUrlBuilder.append(param1);
            baseUrlBuilder.append(",");
            baseUrlBuilder.append(param2);
            return baseUrlBuilder.toString();
        }

        /*
         * Builds .../msk/ga/?value=Android,param1,param2,param3,param4
         */
        private static String createGraphiteUrl(String param1, String param2, String param3, int param4) {
            // The int value is appended in decimal as the fourth field; page "/msk/var1/x" with
            // action "Play", label "a/b" and value 2 gives "value=Android,var1,Play,ab,2".
            StringBuilder baseUrlBuilder = new StringBuilder();
            baseUrlBuilder.append("http://www.moviesite.example/msk/ga/?value=Android,");
            baseUrlBuilder.append(param1);
            baseUrlBuilder.append(",");
            baseUrlBuilder.append(param2);
            baseUrlBuilder.append(",");
            baseUrlBuilder.append(param3);
            baseUrlBuilder.append(",");
            baseUrlBuilder.append(param4);
            return baseUrlBuilder.toString();
        }

    }
}
