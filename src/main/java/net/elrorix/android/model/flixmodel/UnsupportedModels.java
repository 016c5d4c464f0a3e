/*
 * Groups four lists of device model strings, one each for native, plugin download, 2 GB download
 * size and VOB, with built-in defaults held in static lists. getDefaultUnsupportedModels wraps
 * those static lists directly in an instance, so the default instance and the static fields share
 * the same list objects.
 */
package net.elrorix.android.model.flixmodel;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Set of unsupported device models.
 * 
 */
public class UnsupportedModels {
	/**
	 * Copying the Arrays.asList view into an ArrayList makes each default list resizable.
	 */
	public static final ArrayList<String> NATIVE_UNSUPPORTED_MODELS = new ArrayList<String>(Arrays.asList(new String[] { "sony tablet s", "lt26i" }));
	public static final ArrayList<String> PLUGIN_DOWNLOAD_UNSUPPORTED_MODELS = new ArrayList<String>(Arrays.asList(new String[] { "c6903", "nexus 5" }));
	public static final ArrayList<String> DOWNLOAD_SIZE_2GB_UNSUPPORTED_MODELS = new ArrayList<String>(Arrays.asList(new String[] { "gt-p7510" }));
	public static final ArrayList<String> VOB_UNSUPPORTED_MODELS = new ArrayList<String>(Arrays.asList(new String[] { "gt-i9500", "gt-i9505", "gt-i9505G",
			"samsung-sgh-i337", "samsung-sgh-i537", "sch-i545", "sgh-i337m", "sgh-m919", "sph-l720" }));

	/**
	 * Replaced by the constructor, which stores whatever list references it is given, null
	 * included, without copying.
	 */
	public ArrayList<String> nativeUnsupportedModels = new ArrayList<String>();
	public ArrayList<String> pluginDownloadUnsupportedModels = new ArrayList<String>();
	public ArrayList<String> downloadSize2GBUnsupportedModels = new ArrayList<String>();
	public ArrayList<String> vobUnsupportedModels = new ArrayList<String>();

	public UnsupportedModels(ArrayList<String> nativeUnsupportedModels, ArrayList<String> pluginDownloadUnsupportedModels,
			ArrayList<String> downloadSize2GBUnsupportedModels, ArrayList<String> vobUnsupportedModels) {
		super();

		this.nativeUnsupportedModels = nativeUnsupportedModels;
		this.pluginDownloadUnsupportedModels = pluginDownloadUnsupportedModels;
		this.downloadSize2GBUnsupportedModels = downloadSize2GBUnsupportedModels;
		this.vobUnsupportedModels = vobUnsupportedModels;
	}

	public ArrayList<String> getNativeUnsupportedModels() {
		return nativeUnsupportedModels;
	}

	public ArrayList<String> getDownloadSize2GBUnsupportedModels() {
		return downloadSize2GBUnsupportedModels;
	}

	public ArrayList<String> getVOBUnsupportedModels() {
		return vobUnsupportedModels;
	}

	/**
	 * A change made through a getter of this instance also changes the matching static list and
	 * every other default instance.
	 */
	public static UnsupportedModels getDefaultUnsupportedModels() {
		return new UnsupportedModels(NATIVE_UNSUPPORTED_MODELS, PLUGIN_DOWNLOAD_UNSUPPORTED_MODELS, DOWNLOAD_SIZE_2GB_UNSUPPORTED_MODELS, VOB_UNSUPPORTED_MODELS);
	}

}
