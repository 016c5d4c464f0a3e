/*
 * Holds synchronous token calls that block the calling thread until the server answers.
 * validateToken checks a token together with an optional offer guid and reCAPTCHA fields, and
 * consumeToken redeems a token for a ContentLocker. Both build a JSON body and post it through
 * AbstractDAO, wrapping JSON-building errors in DaoException. getValidLocaleString builds a
 * language_COUNTRY string from the user's country and the current locale.
 */
package net.elrorix.android.data.dao;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.data.DaoException;
import net.elrorix.android.data.dao.common.AbstractDAO;
import net.elrorix.android.data.parser.ConsumeTokenParser;
import net.elrorix.android.data.parser.ValidateTokenParser;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.model.flixmodel.ValidateTokenResult;
import net.elrorix.android.service.ElrorixAPI;
import net.elrorix.android.util.utils.StringHelper;

import org.json.JSONException;
import org.json.JSONObject;

public final class TokenDAO extends AbstractDAO {
	private static final String RECAPCHA = "recaptcha_challenge_field";
	private static final String RECAPCHA_RESPONSE = "recaptcha_response_field";

	public static ValidateTokenResult validateToken(String token, String offerGuid,
			String recaptcha_challenge_field, String recaptcha_response_field) throws DaoException {
		try {
			JSONObject json = new JSONObject();
			json.put("token_value", token);
			if (!StringHelper.isEmpty(offerGuid)) {
				json.put("guid", offerGuid);
			}
			json.put("recaptcha_challenge_field", recaptcha_challenge_field);
			json.put("recaptcha_response_field", recaptcha_response_field);

			// The last argument follows the current login state, while consumeToken always passes
			// true in the same position.
			ValidateTokenResult result = getResultFromPOST(
					ElrorixAPI.getValidateTokendURL(true),
					new ValidateTokenParser(), json,
					ElrorixApplication.isLoggedin());
			return result;
		} catch (JSONException e) {
			throw DaoException.create(e);
		}
	}

	/**
	 * The offer guid and the content provider are optional and are left out when empty; the token
	 * goes both in the body and into the URL builder.
	 */
	public static ContentLocker consumeToken(String token, String offerGuid, boolean isOptIn, String provider) throws DaoException {
		try {
			JSONObject json = new JSONObject();
			json.put("token_value", token);
			if (!StringHelper.isEmpty(offerGuid)) {
				json.put("guid", offerGuid);
			}
			if (!StringHelper.isEmpty(provider)) {
				json.put("content_provider", provider);
			}

			// 3 minutes
			return getResultFromPOSTCustomTimeout(
					ElrorixAPI.getConsumeTokenURL(token, true, isOptIn), new ConsumeTokenParser(),
					json, true, 180000);
		} catch (JSONException e) {
			throw DaoException.create(e);
		}
	}

	@SuppressWarnings("unused")
	private static String getValidLocaleString() {
		String localeString;
		// A country with no language domain falls back to the whole locale string. Example: an
		// empty current language and the country "us" give the domain's first language followed by
		// "_US".
		Localizer.Domains domain = Localizer.Domains.languagesFromCountry(ElrorixApplication.getUserCountry());
		if (domain != null) {
			String currentLang = ElrorixApplication.getLocale()
					.getLanguage();
			if ("".equals(currentLang)) {
				localeString = domain.languages[0] + "_"
						+ ElrorixApplication.getUserCountry().toUpperCase();
			} else {
				localeString = currentLang + "_"
						+ ElrorixApplication.getUserCountry().toUpperCase();
			}
		} else {
			localeString = ElrorixApplication.getLocale().toString();
		}
		return localeString;
	}

}
