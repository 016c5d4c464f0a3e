/*
 * Supplies built-in per-country settings: the same twenty-three country codes as
 * DefaultCountryGateInfo, each paired with a CountrySetting built from one boolean flag. The
 * static block adds each code to countryList and puts its setting into countrySettings in the same
 * step, so the list order and the map keys always match.
 */
package net.elrorix.android.util;

import java.util.ArrayList;
import java.util.HashMap;

import net.elrorix.android.model.flixmodel.ElrorixConfig.CountrySetting;

public class DefaultCountrySettings {
    /**
     * The order follows the insertion below and is not alphabetical by code; for example, AU comes
     * before AT.
     */
    public static final ArrayList<String> countryList;
    /**
     * A lookup by a code outside the list returns null. HashMap accepts a null key, which also
     * returns null here.
     */
    public static final HashMap<String, CountrySetting> countrySettings;

    static {
        countryList = new ArrayList<String>();
        countrySettings = new HashMap<String, CountrySetting>();

        // Seven codes get false: AU, CA, IE, NZ, GB, US and XX. The other sixteen get true.
        countryList.add("AU");
        countrySettings.put("AU", new CountrySetting(false));
        countryList.add("AT");
        countrySettings.put("AT", new CountrySetting(true));
        countryList.add("BE");
        countrySettings.put("BE", new CountrySetting(true));
        countryList.add("BR");
        countrySettings.put("BR", new CountrySetting(true));
        countryList.add("CA");
        countrySettings.put("CA", new CountrySetting(false));
        countryList.add("DK");
        countrySettings.put("DK", new CountrySetting(true));
        countryList.add("FI");
        countrySettings.put("FI", new CountrySetting(true));
        countryList.add("FR");
        countrySettings.put("FR", new CountrySetting(true));
        countryList.add("DE");
        countrySettings.put("DE", new CountrySetting(true));
        countryList.add("IE");
        countrySettings.put("IE", new CountrySetting(false));
        countryList.add("IT");
        countrySettings.put("IT", new CountrySetting(true));
        countryList.add("JP");
        countrySettings.put("JP", new CountrySetting(true));
        countryList.add("LU");
        countrySettings.put("LU", new CountrySetting(true));
        countryList.add("MX");
        countrySettings.put("MX", new CountrySetting(true));
        countryList.add("NL");
        countrySettings.put("NL", new CountrySetting(true));
        countryList.add("NZ");
        countrySettings.put("NZ", new CountrySetting(false));
        countryList.add("NO");
        countrySettings.put("NO", new CountrySetting(true));
        countryList.add("ES");
        countrySettings.put("ES", new CountrySetting(true));
        countryList.add("SE");
        countrySettings.put("SE", new CountrySetting(true));
        countryList.add("CH");
        countrySettings.put("CH", new CountrySetting(true));
        countryList.add("GB");
        countrySettings.put("GB", new CountrySetting(false));
        countryList.add("US");
        countrySettings.put("US", new CountrySetting(false));
        countryList.add("XX");
        countrySettings.put("XX", new CountrySetting(false));
    }
}
