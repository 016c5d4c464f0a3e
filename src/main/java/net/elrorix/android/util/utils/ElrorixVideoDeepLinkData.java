/*
 * Parses flxvid deep links into an action, an optional sub-action and parameters, and carries a
 * consumed flag so that a screen handles each link once. uriToDeepLink splits the path into
 * segments, and the constructor assigns parameters by action. An env link switches the server
 * environment during parsing, as a side effect.
 */
package net.elrorix.android.util.utils;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import net.elrorix.android.ElrorixApplication;

/**
 * A deep link of the form flxvid://action[/subaction]/param..., for example
 * flxvid://movies/watch/&lt;content id&gt;, flxvid://movies/download/&lt;content id&gt;,
 * flxvid://redeem/&lt;offer guid&gt;[/&lt;token&gt;] or flxvid://env/&lt;mode name&gt;.
 */
public class ElrorixVideoDeepLinkData {

	private static final String SCHEME = "flxvid";

	public enum DeepLinkAction {
		ACTION_WATCH("watch"),
		ACTION_DOWNLOAD("download"),
		ACTION_MOVIES("movies"),
		ACTION_REDEEM("redeem"),
		ACTION_ENV_CHANGE("env");

		private final String pathName;

		DeepLinkAction(String pathName) {
			this.pathName = pathName;
		}

		/**
		 * The link's path segment, which the constructor takes back.
		 */
		@Override
		public String toString() {
			return pathName;
		}

		/**
		 * Case-insensitive; returns null for unknown names, which is how uriToDeepLink tells
		 * actions from parameters.
		 */
		static DeepLinkAction fromString(String s) {
			for (DeepLinkAction a : values()) {
				if (a.pathName.equalsIgnoreCase(s)) {
					return a;
				}
			}
			return null;
		}
	}

	public DeepLinkAction action;
	public DeepLinkAction subAction;
	public String contentId;
	public String guid;
	public String token;
	/**
	 * Set by consumeAction; no code here resets it.
	 */
	private boolean consumed = false;

	/**
	 * actions holds the action and an optional sub-action as DeepLinkAction.toString() gives them;
	 * params the content id for movies, or the offer guid and token for redeem.
	 */
	public ElrorixVideoDeepLinkData(String[] actions, String[] params) {
		// A name that fromString doesn't know gives a null action or sub-action.
		action = actions.length > 0 ? DeepLinkAction.fromString(actions[0]) : null;
		subAction = actions.length > 1 ? DeepLinkAction.fromString(actions[1]) : null;
		// Parameters are kept only for redeem and movies; for every other action, env included,
		// they are dropped here.
		if (action == DeepLinkAction.ACTION_REDEEM) {
			guid = params.length > 0 ? params[0] : null;
			token = params.length > 1 ? params[1] : null;
		} else if (action == DeepLinkAction.ACTION_MOVIES) {
			contentId = params.length > 0 ? params[0] : null;
		}
	}

	/**
	 * Null unless the URI is a flxvid link that starts with a known action. An env link switches
	 * the app environment to the mode it names.
	 */
	public static ElrorixVideoDeepLinkData uriToDeepLink(Uri uri) {
		if (uri == null || !SCHEME.equalsIgnoreCase(uri.getScheme()) || uri.getSchemeSpecificPart() == null) {
			return null;
		}
		String path = uri.getSchemeSpecificPart();
		// Everything from '?' onward is cut off, so query parameters are ignored.
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		List<String> actions = new ArrayList<String>();
		List<String> params = new ArrayList<String>();
		for (String segment : path.split("/")) {
			if (segment.length() == 0) {
				continue;
			}
			// A segment counts as an action only while no parameter has been seen and fewer than
			// two actions are taken. For movies/watch/42 the actions are movies and watch, and the
			// params are 42. For redeem/G/T the params are G and T.
			if (params.isEmpty() && actions.size() < 2 && DeepLinkAction.fromString(segment) != null) {
				actions.add(segment);
			} else {
				params.add(segment);
			}
		}
		if (actions.isEmpty()) {
			return null;
		}
		ElrorixVideoDeepLinkData data = new ElrorixVideoDeepLinkData(actions.toArray(new String[0]), params.toArray(new String[0]));
		// The switch happens while parsing, before any caller checks consumption; an env link with
		// no mode name changes nothing.
		if (data.action == DeepLinkAction.ACTION_ENV_CHANGE && !params.isEmpty()) {
			changeAppEnvironment(params.get(0));
		}
		return data;
	}

	/**
	 * Switches to the named APP_ENVIRONMENT_MODE; true when an environment already in use was
	 * changed, so the startup page has to be reloaded. An unknown name changes nothing.
	 */
	public static boolean changeAppEnvironment(String env) {
		APP_ENVIRONMENT_MODE mode = APP_ENVIRONMENT_MODE.envFromString(env);
		// Unknown names, null included, are rejected before any setting is touched.
		if (mode == APP_ENVIRONMENT_MODE.UNDEFINITED) {
			ElrorixLogger.w("FlxMain", "ElrorixVideoDeepLinkData.changeAppEnvironment unknown: " + env);
			return false;
		}
		// Stored by the constant's name, so envFromString reads it back to the same mode.
		return ElrorixApplication.setAppEnvironment(mode.name());
	}

	public void consumeAction() {
		consumed = true;
	}

	public boolean isConsumed() {
		return consumed;
	}

	public boolean isWatchSubAction() {
		return subAction == DeepLinkAction.ACTION_WATCH;
	}

	public boolean isDownloadSubAction() {
		return subAction == DeepLinkAction.ACTION_DOWNLOAD;
	}

	/**
	 * True for every link but an environment change, which Bootstrap handles by itself;
	 * AbstractStartupActivity reloads its start page for such an unconsumed link.
	 */
	public boolean shouldReloadStartupPage() {
		return action != DeepLinkAction.ACTION_ENV_CHANGE;
	}
}
