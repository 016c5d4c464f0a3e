/*
 * Holds built-in country data: a list of two-letter country codes and a table, keyed by code, of
 * the KEYS used for a button text and a title text. Both collections are filled once in the static
 * block and are public, so callers read them directly.
 */
package net.elrorix.android.util;

import java.util.ArrayList;
import java.util.Hashtable;

import net.elrorix.android.localization.constants.KEYS;

public class DefaultCountryGateInfo {
	/**
	 * Holds twenty-three codes in insertion order, the same order as
	 * DefaultCountrySettings.countryList.
	 */
	public static final ArrayList<String> countryList;
	/**
	 * Only five countries have an entry, so get() on any other code returns null. A null code
	 * throws NullPointerException, because Hashtable rejects null keys.
	 */
	public static final Hashtable<String, ShowtimeAndTicketsTexts> showtimeAndTicketsEnabledCountries;
	
    static {
    	countryList = new ArrayList<String>();
    	countryList.add("AU");
    	countryList.add("AT");
    	countryList.add("BE");
    	countryList.add("BR");
    	countryList.add("CA");
    	countryList.add("DK");
    	countryList.add("FI");
    	countryList.add("FR");
    	countryList.add("DE");
    	countryList.add("IE");
    	countryList.add("IT");
    	countryList.add("JP");
    	countryList.add("LU");
    	countryList.add("MX");
    	countryList.add("NL");
    	countryList.add("NZ");
    	countryList.add("NO");
    	countryList.add("ES");
    	countryList.add("SE");
    	countryList.add("CH");
    	countryList.add("GB");
    	countryList.add("US");
    	countryList.add("XX");
    	
    	showtimeAndTicketsEnabledCountries = new Hashtable<String, DefaultCountryGateInfo.ShowtimeAndTicketsTexts>();
    	// US, CA and GB use HEADER_TICKETS for the button and HEADER_SHOWTIMES_TICKETS for the
    	// title; NZ and IE use HEADER_SHOWTIMES for both.
    	showtimeAndTicketsEnabledCountries.put("US", new ShowtimeAndTicketsTexts(KEYS.HEADER_TICKETS, KEYS.HEADER_SHOWTIMES_TICKETS));
    	showtimeAndTicketsEnabledCountries.put("CA", new ShowtimeAndTicketsTexts(KEYS.HEADER_TICKETS, KEYS.HEADER_SHOWTIMES_TICKETS));
    	showtimeAndTicketsEnabledCountries.put("GB", new ShowtimeAndTicketsTexts(KEYS.HEADER_TICKETS, KEYS.HEADER_SHOWTIMES_TICKETS));
    	showtimeAndTicketsEnabledCountries.put("NZ", new ShowtimeAndTicketsTexts(KEYS.HEADER_SHOWTIMES, KEYS.HEADER_SHOWTIMES));
    	showtimeAndTicketsEnabledCountries.put("IE", new ShowtimeAndTicketsTexts(KEYS.HEADER_SHOWTIMES, KEYS.HEADER_SHOWTIMES));
    }
    
    public static class ShowtimeAndTicketsTexts {
    	public final KEYS buttonTextKey;
    	public final KEYS titleTextKey;
    	
    	public ShowtimeAndTicketsTexts(KEYS buttonTextKey, KEYS titleTextKey) {
    		this.buttonTextKey = buttonTextKey;
    		this.titleTextKey = titleTextKey;
    	}

    	/**
    	 * Builds the entry from text values instead of keys, resolving each one through
    	 * KEYS.keyFromValue.
    	 */
    	public ShowtimeAndTicketsTexts(String buttonTextValue, String titleTextValue) {
    		this.buttonTextKey = KEYS.keyFromValue(buttonTextValue);
    		this.titleTextKey = KEYS.keyFromValue(titleTextValue);
    	}
    }
}
