/*
 * Turns the app's configuration response into one ElrorixConfig, and can first cache the raw JSON
 * in ElrorixApplication. Each section is read on its own: languages, country list,
 * showtime-and-tickets texts, provider opt-ins, per-country settings, the UV manage link, search
 * delay, notification messages, interstitial URLs and content flags. Most sections catch their own
 * errors. They then fall back to defaults from DefaultCountryGateInfo, DefaultCountrySettings or
 * ElrorixAPI, or they stay empty or null. Gson maps the sections it can build as whole objects,
 * and org.json is used to pick apart the rest.
 */
package net.elrorix.android.data.parser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.data.parser.common.Parser;
import net.elrorix.android.model.flixmodel.ElrorixConfig;
import net.elrorix.android.model.flixmodel.ElrorixConfig.CountrySetting;
import net.elrorix.android.model.flixmodel.ElrorixConfig.Flag;
import net.elrorix.android.model.flixmodel.ElrorixConfig.LanguageObj;
import net.elrorix.android.model.flixmodel.ElrorixConfig.ProviderOptins;
import net.elrorix.android.model.flixmodel.IntersitialUrl;
import net.elrorix.android.model.flixmodel.NotificationRemoteInfo;
import net.elrorix.android.service.ElrorixAPI;
import net.elrorix.android.util.DefaultCountryGateInfo;
import net.elrorix.android.util.DefaultCountryGateInfo.ShowtimeAndTicketsTexts;
import net.elrorix.android.util.DefaultCountrySettings;
import net.elrorix.android.util.utils.StringHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds ElrorixConfig from the config response. Each section either falls back to built-in
 * defaults or is left empty or null, so one missing section does not fail the whole parse.
 */
public class ElrorixConfigParser implements Parser<ElrorixConfig> {
    /**
     * When true, parse stores the whole raw response before reading any field, so the response is
     * saved even if parsing throws later.
     */
    private final boolean m_bSaveToCache;

    /**
     * The Boolean is unboxed into the final field, so passing null throws NullPointerException.
     */
    public ElrorixConfigParser(Boolean bSaveToCache) {
        m_bSaveToCache = bSaveToCache;
    }

    @Override
    public ElrorixConfig parse(JSONObject jsonResponse) throws JSONException {

        if (m_bSaveToCache)
            ElrorixApplication.setConfigJSONString(jsonResponse.toString());

        // A response may wrap its payload in a "result" object, which must then be an object or
        // getJSONObject throws; otherwise the response itself is read.
        JSONObject jo = jsonResponse.has("result") ? jsonResponse
                .getJSONObject("result") : jsonResponse;

        // languages
        ArrayList<LanguageObj> langObjList = new ArrayList<LanguageObj>();
        JSONArray langArr = jo.optJSONArray("languageCodes");
        // A missing "languageCodes" leaves the list empty. An element that is not an object throws
        // out of parse, because this loop has no catch.
        for (int i = 0; langArr != null && i < langArr.length(); i++) {
            JSONObject langObj = langArr.getJSONObject(i);
            String id = langObj.optString("id");
            String label = langObj.optString("label");
            // optString turns a missing key into an empty string, so an entry is kept only when
            // StringHelper.isEmpty reports neither id nor label empty.
            if (!StringHelper.isEmpty(id) && !StringHelper.isEmpty(label)) {
                langObjList.add(new LanguageObj(id, label));
            }
        }

        // default locale
        String defaultLocale = jo.optString("defaultLocale", "");
        ArrayList<String> countryList = new ArrayList<String>();
        try {
            // getJSONArray throws when "country_list" is missing or is not an array, and the catch
            // below then uses the default list.
            JSONArray countryListJA = jo.getJSONArray("country_list");

            if (countryListJA != null && countryListJA.length() > 0) {
                for (int i = 0; i < countryListJA.length(); i++) {
                    // Codes are uppercased, so "us" is stored as "US".
                    countryList.add(countryListJA.getString(i).toUpperCase());
                }
            } else {
                // An empty array also falls back; the default list object is assigned by
                // reference, not copied.
                countryList = DefaultCountryGateInfo.countryList;
            }
        } catch (Exception e) {
            countryList = DefaultCountryGateInfo.countryList;
        }

        // Showtime Button countries
        Hashtable<String, ShowtimeAndTicketsTexts> showtimeAndTickets = new Hashtable<String, ShowtimeAndTicketsTexts>();
        // If any element fails, the catch replaces the whole table with the defaults and discards
        // the entries already read.
        try {
            JSONArray showtimeAndTicketsJA = jo
                    .getJSONArray("showtime_and_tickets_enabled");

            if (showtimeAndTicketsJA != null && showtimeAndTicketsJA.length() > 0) {
                String country, buttonKey, titleKey;
                for (int i = 0; i < showtimeAndTicketsJA.length(); i++) {
                    // Each element is expected to be a single-key object such as {"US":
                    // {"button_text": ..., "page_title": ...}}. Only the first key the iterator
                    // returns is used as the country.
                    country = showtimeAndTicketsJA.getJSONObject(i).keys()
                            .next().toString();
                    buttonKey = showtimeAndTicketsJA.getJSONObject(i)
                            .getJSONObject(country).getString("button_text");
                    titleKey = showtimeAndTicketsJA.getJSONObject(i)
                            .getJSONObject(country).getString("page_title");
                    showtimeAndTickets.put(country,
                            new ShowtimeAndTicketsTexts(buttonKey, titleKey));
                }
            } else {
                showtimeAndTickets = DefaultCountryGateInfo.showtimeAndTicketsEnabledCountries;
            }
        } catch (Exception e) {
            // default if not present
            showtimeAndTickets = DefaultCountryGateInfo.showtimeAndTicketsEnabledCountries;
        }

        // providers
        HashMap<String, ProviderOptins> providerOptIns = new HashMap<String, ProviderOptins>();

        // A missing "provider" or "optIn" leaves the map empty. Values that are not objects are
        // skipped. An object without "name" is dropped by the inner catch while the loop goes on.
        try {
            JSONObject optInsJO = jo.getJSONObject("provider").getJSONObject(
                    "optIn");
            Iterator<?> providerKeys = optInsJO.keys();
            while (providerKeys.hasNext()) {
                String provider = (String) providerKeys.next();

                if (optInsJO.get(provider) instanceof JSONObject) {
                    try {
                        JSONObject providerJO = optInsJO
                                .getJSONObject(provider);
                        String name = providerJO.getString("name");
                        // privacy is null when the key is absent.
                        String s = providerJO.has("privacy") ? providerJO
                                .getString("privacy") : null;
                        providerOptIns.put(provider, new ProviderOptins(name,
                                s));
                    } catch (JSONException jex) {
                    }
                }
            }
        } catch (JSONException ex) {
        }

        // country sales settings
        HashMap<String, CountrySetting> countrySettings = new HashMap<String, CountrySetting>();

        try {
            JSONObject countrySettingsJO = jo
                    .getJSONObject("country_settings");
            Iterator<?> countrySettingsKeys = countrySettingsJO.keys();
            while (countrySettingsKeys.hasNext()) {
                String country = (String) countrySettingsKeys.next();

                if (countrySettingsJO.get(country) instanceof JSONObject) {
                    try {
                        // Gson maps each country's object to CountrySetting with this date
                        // pattern. An entry Gson cannot map is dropped without affecting the
                        // others.
                        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZ").create();
                        CountrySetting thisSetting = gson.fromJson(countrySettingsJO.get(country).toString(), CountrySetting.class);
                        countrySettings.put(country, thisSetting);
                    } catch (Exception ex) {
                    }
                }
            }
        } catch (JSONException e) {
            // Only a missing or non-object "country_settings" switches to the defaults. If it
            // exists but every entry fails, the map stays empty.
            countrySettings = DefaultCountrySettings.countrySettings;
        }

        // warningVer and forceVer are not read from the response here and are passed on as 0.
        int warningVer = 0;
        int forceVer = 0;
        String uvManageLink = null;
        try {
            JSONObject uvJO = jo.getJSONObject("uv");
            uvManageLink = uvJO.getString("manage");
        } catch (JSONException ex) {
        }
        // Falls back to ElrorixAPI.getManageUvURL() when "uv" or its "manage" key is absent.
        if (uvManageLink == null) {
            uvManageLink = ElrorixAPI.getManageUvURL();
        }
        // The delay is 500 when the key is absent. A present value that is not a number makes
        // getLong throw out of parse, since there is no catch here.
        long searchBoxDelayTime=500;
        if(jo.has("search_box_delay_time")) {
            searchBoxDelayTime=jo.getLong("search_box_delay_time");
        }

        // notification message
        List<NotificationRemoteInfo> remoteInfos=null;
        // notification_message, interstitial_url and flags each stay null, not empty, when they
        // are missing or when Gson cannot map them.
        try {
            JSONArray jObj= jo.getJSONArray("notification_message");
            final Gson gson = new GsonBuilder().create();
            Type listType = new TypeToken<ArrayList<NotificationRemoteInfo>>(){}.getType();

            remoteInfos=gson.fromJson(jObj.toString(), listType);
        }
        catch (Exception ex) {
        }

        // intersitital ads urls
        List<IntersitialUrl> intersitialUrls=null;
        try {
            JSONArray jObj= jo.getJSONArray("interstitial_url");
            final Gson gson = new GsonBuilder().create();
            Type listType = new TypeToken<ArrayList<IntersitialUrl>>(){}.getType();

            intersitialUrls=gson.fromJson(jObj.toString(), listType);
        }
        catch (Exception ex) {
        }
        // content flag
        ArrayList<Flag> flags=null;
        try {

            JSONObject jObj= jo.getJSONObject("flags");
            // Flags are keyed by the running app's package name, so only the array under that name
            // is read.
            JSONArray jArry=jObj.getJSONArray(ElrorixApplication.getContext().getPackageName());
            final Gson gson = new GsonBuilder().create();
            Type listType = new TypeToken<ArrayList<Flag>>(){}.getType();
            flags=gson.fromJson(jArry.toString(), listType);
        }
        catch (Exception ex) {
        }

        return new ElrorixConfig(langObjList, defaultLocale, providerOptIns,
                warningVer, forceVer, uvManageLink, countryList,
                showtimeAndTickets, countrySettings,searchBoxDelayTime,remoteInfos,intersitialUrls,flags);
    }
}
