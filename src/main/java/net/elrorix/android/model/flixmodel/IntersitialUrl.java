/*
 * Builds the interstitial web address from the server "url" field, leaving absolute http or https
 * addresses unchanged.
 */
package net.elrorix.android.model.flixmodel;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import net.elrorix.android.util.utils.F;
import net.elrorix.android.util.utils.StringHelper;

public class IntersitialUrl {
	@SerializedName("apps")
	public List<String> availableAppList;
	@SerializedName("available_countries")
	public List<String> availableCountriesList;
	@SerializedName("interstitial_id")
	public String id;
	@SerializedName("url")
	public String url;

	/**
	 * Returns null when url is empty. For relative paths the flag is appended first and the web
	 * view base URL is prefixed after, so "promo/x" becomes base + "/promo/x?webview=true".
	 */
	public String getIntersitialUrl() {
		String url = null;

		
		if (!StringHelper.isEmpty(this.url)) {

			if (!this.url.toLowerCase().startsWith("http:") && !this.url.toLowerCase().startsWith("https:")) {
				url = this.url;

				if (!url.endsWith("?webview=true")) {
					url = url + "?webview=true";
				}

				// A leading slash is kept as is and otherwise one is added, so exactly one "/"
				// joins the base and the path, assuming the base has no trailing slash.
				if (url.startsWith("/")) {
					url = F.getWebViewBaseUrl() + url;
				} else {
					url = F.getWebViewBaseUrl() + "/" + url;
				}
			} else {
				url = this.url;
			}

		}

		return url;
	}
}
