/*
 * Maps one download entry from JSON through Gson: a rights id, a media profile, subtitles and a
 * list of assets. It then picks the single asset to fetch. performAssetFiltering can narrow the
 * list before computeDownloadAsset runs. computeDownloadAsset stores its choice, and
 * getDownloadAsset returns null until it has run. During the same pass it records whether a size
 * check rejected any asset.
 */
package net.elrorix.android.model.flixmodel;

import com.google.gson.annotations.SerializedName;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.util.HttpHelper;
import net.elrorix.android.util.TabletUtils;

public final class Download {

	@SerializedName("rights_id")
	public String rightsId;
	@SerializedName("media_profile")
	public String mediaProfile;
	@SerializedName("available_closed_captions_list")
	public List<ContentLocker.ContentSubtitle> subtitleList;
	@SerializedName("download_asset_list")
	public List<DownloadAsset> downloadAssetList;
	private DownloadAsset downloadAsset;
	
	private boolean bHasAssetsOver2GB = false; //flag that some assets were over the 2GB limit
	
	public boolean hasAssetsOver2GB() {
		return bHasAssetsOver2GB;
	}

	public String getDownloadId() {
		// Uses the first asset in list order, not the chosen downloadAsset. Returns null when the
		// list is null or empty.
		if (downloadAssetList != null && downloadAssetList.size() > 0) {
			return downloadAssetList.get(0).downloadId;
		} else {
			return null;
		}
	}
	
	public void performAssetFiltering(String drmScheme) {
		// Only the exact scheme "PDF" filters. Then the list must be non-null and is replaced by a
		// new list of the assets whose URL path ends in ".mp4". Any other scheme leaves the list
		// untouched.
		if ("PDF".equals(drmScheme))
		{
			List<DownloadAsset> downloadAssetListAfterFiltering = new ArrayList<DownloadAsset>();
			for (DownloadAsset downloadAsset : downloadAssetList) {
				if (downloadAsset.isDownloadURLMP4())
				{
					downloadAssetListAfterFiltering.add(downloadAsset);
				}
			}
			downloadAssetList = downloadAssetListAfterFiltering;
		}
	}
	
	/**
	 * Compute and set "downloadAsset" field, which is used by getDownloadAsset
	 * 
	 */
	public void computeDownloadAsset() {
		// Sorts a copy, so the order of downloadAssetList itself is unchanged.
		DownloadAsset[] assets = downloadAssetList.toArray(new DownloadAsset[downloadAssetList.size()]);
		Arrays.sort(assets, new Comparator<DownloadAsset>() {

			@Override
			public int compare(DownloadAsset lhs, DownloadAsset rhs) {
				// Sort by descending bitrate
				return -Integer.valueOf(lhs.bitrate).compareTo(
						Integer.valueOf(rhs.bitrate));
			}
		});
		// Cleared on each run, so the flag describes only the latest selection.
		bHasAssetsOver2GB = false;
		for (DownloadAsset av : assets) {
			if (av.isDownloadable()) {
				//Where files of 2GB or more are unsupported, the max file size is (2^31 - 1)
				if (ElrorixApplication.isDownloadSize2GBUnsupported()) {
					try {
						long fileSize = HttpHelper.getRemoteFileSize(new URL(av.fileLocation));
						// 0x7FFFFFFF is 2^31 - 1, so a file of exactly that size also counts as
						// over the limit.
						if (fileSize < 0x7FFFFFFF) {
							downloadAsset = av;
						}
						else {
							bHasAssetsOver2GB = true;
							downloadAsset = null;
							continue;
						}
					} catch (Exception e) {}
				}
				else {
					downloadAsset = av;
				}
				
				// Tablets take the highest bitrate, other devices go down to 700 or less
				if (TabletUtils.isTablet() || av.bitrate <= 700) {
					break;
				}
			}
		}
	}

	public DownloadAsset getDownloadAsset() {
		return downloadAsset;
	}
}
