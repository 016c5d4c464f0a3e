/*
 * Holds a user profile built from JSON by parseFromJSON, which first fills a string property map
 * from a fixed key list and then copies known keys and the nested images, stats and permissions
 * objects into public fields. The image URL fields feed the availability checks and
 * fetchProfileBitmap, which loads the profile image into the deprecated bitmap field.
 */
package net.elrorix.android.model;

import android.graphics.Bitmap;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import net.elrorix.android.util.FlixUtils;
import net.elrorix.android.util.HttpImageHelper;
import net.elrorix.android.util.utils.ElrorixLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
	
	public static final String USER_ID_STRING = "user_id";
	public static final String USER_USERNAME_STRING = "email";
	public static final String USER_PLATFORM_STRING = "platform";
	public static final String USER_DISPLAYNAME_STRING = "displayName";
	public static final String USER_FIRSTNAME_STRING = "first_name";
	public static final String USER_LASTNAME_STRING = "last_name";
	public static final String USER_GENDER_STRING = "gender";
	
	/**
	 * File-name suffixes that mark a placeholder image; a URL ending in one counts as unavailable.
	 */
	protected static final String USER_NONE_PRO = "user.none.pro.jpg";
	protected static final String USER_NONE_TMB = "user.none.tmb.jpg";
	
	// For arrayParseJSONObject
	private static final String[] BASE_PROPERTY_ARRAY = {
		USER_PLATFORM_STRING,
		USER_USERNAME_STRING,
		USER_DISPLAYNAME_STRING,
		USER_FIRSTNAME_STRING,
		USER_LASTNAME_STRING,
		USER_GENDER_STRING
	};
	
	/**
	 * Filled only by arrayParseJSONObject and read through getProperty, which gives null for keys
	 * never parsed.
	 */
	private HashMap<String, String> mPropertyMap = new HashMap<String, String>();
	public int age;
	@Deprecated
	public Bitmap bitmap;
	public String displayName;
	public String firstName;
	public String lastName;
	public String gender;
	public String id;
	public String platform;
	public String profileImage;
	public int ratingCount;
	public int reviewCount;
	public String smallImage;
	public String thumbnailImage;
	public int wtsCount;
	public int friendCount;
	/**
	 * parseFromJSON never sets ratedCount or friendsIds.
	 */
	public int ratedCount;
	public int collectionsCount;
	public Object[] friendsIds;
	public String userName;
	public boolean isMskEligible;
	
	/**
	 * get a user property from the map
	 */
	public String getProperty(String propkey) {
		return this.mPropertyMap.get(propkey);
	}
	
	public String getId() {
		return this.id;
	}
	
	/**
	 * Load list of things into the hash map object
	 */
	private void arrayParseJSONObject(final JSONObject jsonObj, final String[] stringArray) {
		try {
			for (final String key : stringArray) {
				// The containsKey test makes the first parsed value stick: parsing a second JSON
				// object into the same User updates the public fields but leaves earlier map
				// entries unchanged.
				if ((!this.mPropertyMap.containsKey(key)) && (jsonObj.has(key))) {
					ElrorixLogger.d("FlxMain", "@@@ Parsing " + key + " | " + jsonObj.getString(key));
					this.mPropertyMap.put(key, jsonObj.getString(key));
				}
			}
		} catch (JSONException e) {
			// A JSONException ends the loop, so keys listed after the failing one are not stored.
			ElrorixLogger.e("FlxMain", "User.arrayParse error ", e);
		}
	}
	
	public void fetchProfileBitmap() throws IOException {
		if (this.profileImage != null) {
			// new URL throws MalformedURLException, an IOException, for a malformed address, and
			// it propagates to the caller.
			URL imageUrl = new URL(profileImage);
			this.bitmap = HttpImageHelper.fetchImage(imageUrl);
		} else {
			ElrorixLogger.d("FlxMain", "No profileImage url!");
		}
	}
	
	public boolean isProfileUrlAvailable() {
		// True only for a non-null URL that doesn't end with the placeholder suffix.
		return this.profileImage != null && !this.profileImage.endsWith(User.USER_NONE_PRO);
	}
	
	public boolean isThumbnailUrlAvailable() {
		return this.thumbnailImage != null && !this.thumbnailImage.endsWith(User.USER_NONE_TMB);
	}
	
	public User parseFromJSON(final JSONObject jsonUser) {
		try {
			arrayParseJSONObject(jsonUser, BASE_PROPERTY_ARRAY);
			if (jsonUser.has(USER_ID_STRING)) {
				// String.valueOf accepts any JSON type, so a numeric id 42 becomes "42".
				this.id = String.valueOf(jsonUser.get(USER_ID_STRING));
			}
			if (jsonUser.has("platform")) {
				this.platform = FlixUtils.copyString(jsonUser.optString("platform"));
			}
			// Reads the "userName" key, while the property map stores "email" under
			// USER_USERNAME_STRING; the two values are kept apart.
			if (jsonUser.has("userName")) {
				this.userName = FlixUtils.copyString(jsonUser.optString("userName"));
			}
			if (jsonUser.has("first_name")) {
				this.firstName = FlixUtils.copyString(jsonUser.optString("first_name"));
			}
			if (jsonUser.has("last_name")) {
				this.lastName = FlixUtils.copyString(jsonUser.optString("last_name"));
			}
			if (jsonUser.has("displayName")) {
				this.displayName = FlixUtils.copyString(jsonUser.optString("displayName"));
			}
			if (jsonUser.has("gender")) {
				this.gender = FlixUtils.copyString(jsonUser.optString("gender"));
			}
			if (jsonUser.has("age")) {
				// -1 marks an age key that is present but not convertible to an int.
				this.age = jsonUser.optInt("age", -1);
			}
			if (jsonUser.has("images")) {
				JSONObject imagesObj = jsonUser.getJSONObject("images");
				// optString gives an empty string, not null, for a missing key.
				this.profileImage = FlixUtils.copyString(imagesObj.optString("profile"));
				this.thumbnailImage = FlixUtils.copyString(imagesObj.optString("thumbnail"));
				this.smallImage = FlixUtils.copyString(imagesObj.optString("small"));
			}
			if (jsonUser.has("stats")) {
				JSONObject statsObj = jsonUser.getJSONObject("stats");
				// Missing stats keys read as 0 through optInt.
				this.wtsCount = statsObj.optInt("wts");
				this.ratingCount = statsObj.optInt("ratings");
				this.reviewCount = statsObj.optInt("reviews");
				this.friendCount = statsObj.optInt("friends");
				this.collectionsCount = statsObj.optInt("collected");
			}
			if (jsonUser.has("permissions")) {
				JSONObject permissions = jsonUser.getJSONObject("permissions");
				// Any non-zero value, such as 1 or 2, counts as eligible; a missing key reads 0
				// and gives false.
				this.isMskEligible = 0 != permissions.optInt("isMskEligible");
			}
		} catch (JSONException e) {
			// getJSONObject throws when images, stats or permissions isn't an object; fields set
			// before that stay set, and the partly filled User is still returned.
			ElrorixLogger.e("FlxMain", "User object parse error ", e);
		}
		return this;
	}
}
