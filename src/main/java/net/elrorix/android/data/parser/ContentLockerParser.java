/*
 * Builds a ContentLocker model from one locker JSON object, reading the "result" object instead
 * when one is present. Each nested list is turned into model objects by its own element parser
 * through ParserUtils.getFromJSONArray. The "children" array is parsed recursively by parsers
 * preset with this item's rights id, so episodes carry their parent's id. Dates, stream location,
 * scores, per-locale stream and download availability, the cast flag and next-gen metadata are
 * then worked out. Everything goes into the ContentLocker constructor, and the physical assets and
 * activation date are applied through setters afterwards.
 */
package net.elrorix.android.data.parser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.elrorix.android.data.parser.common.Parser;
import net.elrorix.android.model.flixmodel.Asset;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.model.flixmodel.ElrorixContent;
import net.elrorix.android.model.flixmodel.GenreListElement;
import net.elrorix.android.model.flixmodel.PhysicalAsset;
import net.elrorix.android.model.flixmodel.RatingListElement;
import net.elrorix.android.model.flixmodel.ReleaseListElement;
import net.elrorix.android.model.flixmodel.TalentListElement;
import net.elrorix.android.model.flixmodel.VideoAsset;
import net.elrorix.android.util.ParserUtils;
import net.elrorix.android.util.utils.DateTimeHelper;
import net.elrorix.android.util.utils.StringHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a content locker JSONObject. The "result" object is read if present,
 * otherwise the root.
 */
public final class ContentLockerParser implements Parser<ContentLocker> {

	/**
	 * When non-empty, this id wins over any "parent_rights_id" in the JSON; the recursive parse of
	 * "children" sets it to the parent's rights id.
	 */
	private String presetParentRid = null;

	public ContentLockerParser() {
		super();
	}

	/**
	 * Used for child items, so each episode is tied to its season or series even if its own JSON
	 * lacks a parent id.
	 */
	public ContentLockerParser(String presetParentRid) {
		this.presetParentRid = presetParentRid;
	}

	public ContentLocker parse(JSONObject jsonResponse) throws JSONException {
		JSONObject jo = (jsonResponse.has("result")) ? jsonResponse
				.getJSONObject("result") : jsonResponse;
		// optString yields "" when "rights_id" is missing, so rid is never null.
		String rid = jo.optString("rights_id");
		// An empty pass id turns off the whole sonic profile block further down.
		String rmhPassId = jo.optString("rmh_pass_id", "");

		@SuppressWarnings("unused")
		List<PhysicalAsset> physical_tmp_l = new ArrayList<PhysicalAsset>();
		if (jo.has("physical_asset_list") && !jo.isNull("physical_asset_list")) {
			JSONArray ja = jo.getJSONArray("physical_asset_list");
			physical_tmp_l = ParserUtils.getFromJSONArray(ja,
					new PhysicalAssetElementParser());
		}

		// Each list block follows the same rule: a missing key or a JSON null leaves an empty
		// list, so the constructor never receives a null list.
		List<Asset> asset_l = new ArrayList<Asset>();
		if (jo.has("asset_list") && !jo.isNull("asset_list")) {
			JSONArray ja = jo.getJSONArray("asset_list");
			asset_l = ParserUtils.getFromJSONArray(ja, new AssetParser());

		}

		List<RatingListElement> rating_l = new ArrayList<RatingListElement>();
		if (jo.has("rating_list") && !jo.isNull("rating_list")) {
			JSONArray ja = jo.getJSONArray("rating_list");
			rating_l = ParserUtils.getFromJSONArray(ja,
					new RatingListElementParser());

		}

		List<ReleaseListElement> release_l = new ArrayList<ReleaseListElement>();
		if (jo.has("release_list") && !jo.isNull("release_list")) {
			JSONArray ja = jo.getJSONArray("release_list");
			release_l = ParserUtils.getFromJSONArray(ja,
					new ReleaseListElementParser());

		}

		List<GenreListElement> genre_l = new ArrayList<GenreListElement>();
		if (jo.has("genre_list") && !jo.isNull("genre_list")) {
			JSONArray ja = jo.getJSONArray("genre_list");
			genre_l = ParserUtils
					.getFromJSONArray(ja, new GenreListElementParser());

		}

		List<TalentListElement> talent_l = new ArrayList<TalentListElement>();
		if (jo.has("talent_list") && !jo.isNull("talent_list")) {
			JSONArray ja = jo.getJSONArray("talent_list");
			talent_l = ParserUtils.getFromJSONArray(ja,
					new TalentListElementParser());

		}

		List<PhysicalAsset> physical_l = new ArrayList<PhysicalAsset>();
		if (jo.has("physical_asset_list") && !jo.isNull("physical_asset_list")) {
			JSONArray ja = jo.getJSONArray("physical_asset_list");
			physical_l = ParserUtils.getFromJSONArray(ja,
					new PhysicalAssetElementParser());
		}

		// Subtitles are de-duplicated by locale, and the first entry for a locale wins; for
		// example, two "en" entries followed by one "fr" entry keep the first "en" and the "fr".
		List<ContentLocker.ContentSubtitle> subtitleURLs = new ArrayList<ContentLocker.ContentSubtitle>();
		if (jo.has("subtitle_list") && !jo.isNull("subtitle_list")) {
			JSONArray ja = jo.getJSONArray("subtitle_list");
			SubtitleURLsElementParser parser = new SubtitleURLsElementParser();
			ArrayList<String> localeList = new ArrayList<String>();
			for (int i = 0; i < ja.length(); i++) {
				ContentLocker.ContentSubtitle cs = parser.parse(ja.getJSONObject(i));
				if (!localeList.contains(cs.subtitleLocale)) {
					subtitleURLs.add(cs);
					localeList.add(cs.subtitleLocale);
				}
			}
		}

		List<ContentLocker> episodeList = new ArrayList<ContentLocker>();
		// optJSONArray returns null when "children" is absent or not an array, so such values are
		// skipped rather than failing the parse.
		if (jo.optJSONArray("children") != null) {
			JSONArray ja = jo.getJSONArray("children");
			episodeList = ParserUtils.getFromJSONArray(ja,
					new ContentLockerParser(rid));
		}

		// A missing or malformed date makes the parse throw, and the exception is swallowed;
		// releaseDate and dateAdded then stay 0 and activationDate stays null.
		long releaseDate = 0;
		try {
			Date d = DateTimeHelper.SHORT_DATE_FORMATTER.parse(jo
					.optString("release_date"));
			releaseDate = d.getTime();
		} catch (Exception e) {
			// long time not set
		}
		long dateAdded = 0;
		try {
			Date d = DateTimeHelper.CONTENT_MODIFIED_DATE_FORMATTER.parse(jo
					.optString("date_added"));
			dateAdded = d.getTime();
		} catch (Exception e) {
			// long time not set
		}
		Date activationDate = null;
		try {
			Date d = DateTimeHelper.SHORT_DATE_FORMATTER.parse(jo
					.optString("activation_date"));
			activationDate = d;
		} catch (Exception e) {
			// date not set
		}

		// An HD location stops the search at once; otherwise the first non-empty location is kept.
		// For example, [SD "a", HD "b"] gives "b", [SD "a", SD "c"] gives "a", and an empty SD
		// location lets the next entry fill in.
		String streamWebLocation = "";
		if (jo.has("stream_web_loc") && !jo.isNull("stream_web_loc")) {
			JSONArray ja = jo.getJSONArray("stream_web_loc");
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jObj = ja.getJSONObject(i);
				// Prefer the HD location, otherwise keep the first one found.
				String mediaProfile = jObj.optString("media_profile", null);

				if (mediaProfile != null
						&& PhysicalAsset.Definition.HD.equals(mediaProfile)) {
					streamWebLocation = jObj.optString("location", "");
					break;
				} else if (StringHelper.isEmpty(streamWebLocation)) {
					streamWebLocation = jObj.optString("location", "");
				}
			}
		}

		// Parsing Scores
		int tomatoScore = jo.optInt("rot_tom_score", -1);
		// tomatoScore may be nested under critic_review_summary
		if (jo.has("critic_review_summary")) {
			// When the summary object exists, its score replaces any top-level "rot_tom_score" and
			// falls back to -1 if the summary has no score. For example, rot_tom_score 80 with a
			// summary lacking "score" ends as -1.
			JSONObject reviewObject = jo.getJSONObject("critic_review_summary");
			tomatoScore = reviewObject.optInt("score", -1);
		}

		int fanScore = jo.optInt("fan_score", -1);
		// fanScore may be nested under user_review_summary
		if (jo.has("user_review_summary")) {
			// Same override for the fan score: a present "user_review_summary" decides the value,
			// with -1 as the default.
			JSONObject reviewObject = jo.getJSONObject("user_review_summary");
			fanScore = reviewObject.optInt("score", -1);
		}

		// The icon strings follow the same precedence as the scores, defaulting to "UNKNOWN"
		// before being mapped to the icon enums.
		String tomatoScoreStr = jo.optString("freshness_icon", "UNKNOWN");
		if (jo.has("critic_review_summary")) {
			JSONObject reviewObject = jo.getJSONObject("critic_review_summary");
			tomatoScoreStr = reviewObject.optString("freshness_icon", "UNKNOWN");
		}
		ElrorixContent.CriticScoreIcon criticScoreIcon = ElrorixContent.CriticScoreIcon
				.parseString(tomatoScoreStr);
		String fanScoreStr = jo.optString("fan_icon", "UNKNOWN");
		if (jo.has("user_review_summary")) {
			JSONObject reviewObject = jo.getJSONObject("user_review_summary");
			fanScoreStr = reviewObject.optString("fan_icon", "UNKNOWN");
		}
		ElrorixContent.FanScoreIcon fanScoreIcon = ElrorixContent.FanScoreIcon.parseString(fanScoreStr);

		List<VideoAsset> trailers = new ArrayList<VideoAsset>();
		// Trailers keep the JSON order, one VideoAsset per array entry.
		if (jo.has("video_asset")) {
			JSONArray ja = jo.getJSONArray("video_asset");
			VideoAssetParser vap = new VideoAssetParser();
			for (int i = 0; i < ja.length(); i++) {
				VideoAsset va = vap.parse(ja.getJSONObject(i));
				trailers.add(va);
			}
		}
		// The preset parent id is used unless it is empty; only then is "parent_rights_id" read
		// from the JSON.
		String parentRightsId = presetParentRid;
		if (StringHelper.isEmpty(presetParentRid)
				&& jo.has("parent_rights_id")) {
			parentRightsId = jo.getString("parent_rights_id");
		}

		// Four maps from an audio locale string to a Definition, one per delivery and format
		// combination listed below. All four are created up front so no slot is ever null, even
		// when no asset data exists.
		@SuppressWarnings("unchecked")
		HashMap<String, PhysicalAsset.Definition>[] laspAvail = new HashMap[4];
		// laspAvail indexes:
		// 0 stream WVNS
		// 1 stream WVNT
		// 2 download WVNS
		// 3 download WVNT
		for (int i = 0; i < 4; i++) {
			laspAvail[i] = new HashMap<String, PhysicalAsset.Definition>();
		}

		boolean canCast = false;

		// Sonic profiles only count for items with a pass id. Their definitions go under
		// Locale.US.toString(), "en_US", in the WVNT slots 1 and 3.
		if (!StringHelper.isEmpty(rmhPassId)) {
			if (jo.has("sonic_stream_asset_profile")
					&& jo.getJSONObject("sonic_stream_asset_profile").has(
							"wvn_asset")) {
				laspAvail[1].put(
						Locale.US.toString(), PhysicalAsset.Definition
								.parse(jo.getJSONObject(
										"sonic_stream_asset_profile")
										.getString("wvn_asset")));
				if (jo.getJSONObject("sonic_stream_asset_profile").has(
						"playready_asset")) {
					String availability = jo.getJSONObject(
							"sonic_stream_asset_profile").getString(
							"playready_asset");
					// Casting is enabled only when the playready availability is HD or SD,
					// case-insensitive; any other value leaves canCast as it was.
					if ("HD".equalsIgnoreCase(availability)
							|| "SD".equalsIgnoreCase(availability)) {
						canCast = true;
					}
				}
			}
			if (jo.has("sonic_download_asset_profile")
					&& jo.getJSONObject("sonic_download_asset_profile").has(
							"wvn_asset")) {
				laspAvail[3].put(
						Locale.US.toString(), PhysicalAsset.Definition.parse(jo
								.getJSONObject("sonic_download_asset_profile")
								.getString("wvn_asset")));
			}
		}

		// Download entries fill slot 2, and only entries carrying "wvn_asset" count. The key is
		// the entry's "audio" value, or "en_US" when there is none, so a later entry with the same
		// audio overwrites an earlier one.
		if (jo.has("wb_download_asset_list")
				&& !jo.isNull("wb_download_asset_list")) {
			JSONArray ja = jo.getJSONArray("wb_download_asset_list");
			if (ja.length() > 0) {
				for (int j = 0; j < ja.length(); j++) {
					if (ja.getJSONObject(j).has("wvn_asset")) {
						if (ja.getJSONObject(j).has("audio")) {
							laspAvail[2].put(
									ja.getJSONObject(j).getString("audio"),
									PhysicalAsset.Definition.parse(ja.getJSONObject(j)
											.getString("wvn_asset")));
						} else {
							laspAvail[2].put(
									Locale.US.toString(),
									PhysicalAsset.Definition.parse(ja.getJSONObject(j)
											.getString("wvn_asset")));
						}
					}
				}
			}
		}

		// Stream entries fill slot 0 with the same keying rule as downloads.
		if (jo.has("wb_stream_asset_list")
				&& !jo.isNull("wb_stream_asset_list")) {
			JSONArray ja = jo.getJSONArray("wb_stream_asset_list");
			if (ja.length() > 0) {
				for (int j = 0; j < ja.length(); j++) {
					if (ja.getJSONObject(j).has("wvn_asset")) {
						if (ja.getJSONObject(j).has("audio")) {
							laspAvail[0].put(
									ja.getJSONObject(j).getString("audio"),
									PhysicalAsset.Definition.parse(ja.getJSONObject(j)
											.getString("wvn_asset")));
						} else {
							laspAvail[0].put(
									Locale.US.toString(),
									PhysicalAsset.Definition.parse(ja.getJSONObject(j)
											.getString("wvn_asset")));
						}
					}
					// Checking the array of StreamWVN assets for
					// 'playready_asset' availability
					if (!canCast && ja.getJSONObject(j).has("playready_asset")) {
						// Every stream entry, even one without "wvn_asset", can switch casting on;
						// once canCast is true, the check is skipped for the rest.
						String availability = ja.getJSONObject(j).getString(
								"playready_asset");
						if ("HD".equalsIgnoreCase(availability)
								|| "SD".equalsIgnoreCase(availability)) {
							canCast = true;
						}
					}
				}
			}
		}

		String nextGenManifest = null;
		String nextGenAppData = null;

		String nextGenCpeStyle = null;

		String nextGenManifestPreview = null;
		String nextGenAppDataPreview = null;

		String nextGenCpeStylePreview = null;

		// Only entries with both "type" and "value" are used. Unknown types are ignored, and if a
		// type repeats, the last value wins; any type never seen stays null.
		if (jo.optJSONArray("nextgen_metadata_list") != null) {
			JSONArray ja = jo.getJSONArray("nextgen_metadata_list");
			if (ja.length() > 0) {
				for (int j = 0; j < ja.length(); j++) {
					JSONObject obj = ja.getJSONObject(j);
					if (obj.has("type") && obj.has("value")) {
						if ("MANIFEST".equals(obj
								.getString("type"))) {
							nextGenManifest = obj.getString("value");
						} else if ("APPDATA"
								.equals(obj.getString("type"))) {
							nextGenAppData = obj.getString("value");

						} else if ("CPESTYLE"
								.equals(obj.getString("type"))) {
							nextGenCpeStyle = obj.getString("value");
						} else if ("MANIFEST_PREVIEW"
								.equals(obj.getString("type"))) {
							nextGenManifestPreview = obj.getString("value");
						} else if ("APPDATA_PREVIEW"
								.equals(obj.getString("type"))) {
							nextGenAppDataPreview = obj.getString("value");

						} else if ("CPESTYLE_PREVIEW"
								.equals(obj.getString("type"))) {
							nextGenCpeStylePreview = obj.getString("value");
						}
					}
				}
			}
		}

		// missing ids default to "0"
		ContentLocker content = new ContentLocker(
				jo.optString("cid", "0"),

				jo.optString("flx_movie_id", "0"), jo
						.optString("name", "null"), jo.optString("type",
						ElrorixContent.ContentType.UNKNOWN.toString()),

				jo.optString("rights_type", ContentLocker.RightsType.DC.toString()),
				jo.optString("short_synopsis", ""), jo.optString(
						"long_synopsis", ""), rid,

				jo.optInt("num_of_downloads", 5),

				jo.optBoolean("can_stream", true),
				jo.optBoolean("can_download", true),
				canCast,
				// stream, download, cast

				asset_l, true,

				jo.optBoolean("fulfillable", true), jo
						.optBoolean("uv_upgradeable"), jo
						.optBoolean("geo_ip_check"), jo.optString(
						"delivery_format", PhysicalAsset.Definition.SD
								.toString()),

				streamWebLocation,

				jo.optString("es_cid", null), jo.optString("es_rights_id", null),

				jo.optString("old_cid", null),

				jo.optString("runtime"),

				rating_l, release_l,

				genre_l, talent_l,

				physical_l, subtitleURLs, jo.optString("audio_pref", null),
				jo.optString("subtitle_pref", null),

				jo.optString("studio", null),

				jo.optInt("season_number", 0), parentRightsId, jo.optInt(
						"episode_number", 0), episodeList, rmhPassId,
				releaseDate, dateAdded,
				tomatoScore, fanScore, 
                trailers, 
                laspAvail,
				criticScoreIcon, fanScoreIcon, 
				nextGenManifest, nextGenAppData, nextGenCpeStyle,

				nextGenManifestPreview, 
				nextGenAppDataPreview, nextGenCpeStylePreview);
		content.setPhysical_assets_list(physical_l);

		// The setter runs only for a parsed date, so ContentLocker's own default stays in place
		// when the activation date is missing or invalid.
		if (null != activationDate) {
			content.setActivationDate(activationDate);
		}
		return content;
	}

}
