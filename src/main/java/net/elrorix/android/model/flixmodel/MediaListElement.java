/*
 * Describes one playable media file: its URL, bitrate, profile name and enum-coded traits for
 * bitrate profile, DRM media type, transfer type and file format. The constructor turns each
 * string into its enum through a match method, and isAndroidAsset uses the profile name to tell
 * whether the file is meant for Android.
 */
package net.elrorix.android.model.flixmodel;

import net.elrorix.android.util.utils.StringHelper;

public final class MediaListElement extends ElrorixData {
	private final String url;
	private final int bitrate;
	private final BITRATE_PROFILE bitrate_profile;
	private final MEDIA_TYPE media_type;
	private final MEDIA_TRANSFER_TYPE media_transfer_type;
	private final FILE_TYPE file_type;
	private final String profileName;
	/**
	 * Case-sensitive prefix checked by isAndroidAsset.
	 */
	private static final String ANDROID_PROFILENAME_PREFIX = "Android";

	public enum BITRATE_PROFILE {
		FIXED, UNKOWN;

		protected static BITRATE_PROFILE match(String type) {
			return (FIXED.name().equals(type)) ? FIXED : UNKOWN;
		}
	}

	public enum MEDIA_TYPE {
		WIDEVINE, FAXS, UNKOWN;

		protected static MEDIA_TYPE match(String type) {
			return (WIDEVINE.name().equals(type)) ? WIDEVINE : (FAXS.name().equals(type)) ? FAXS : UNKOWN;
		}
	}

	public enum MEDIA_TRANSFER_TYPE {
		STREAMING, DOWNLOAD, UNKOWN;

		protected static MEDIA_TRANSFER_TYPE match(String type) {
			return (STREAMING.name().equals(type)) ? STREAMING : (DOWNLOAD.name().equals(type)) ? DOWNLOAD : UNKOWN;
		}
	}
	
	public enum FILE_TYPE {
		MP4, WVM, UNKOWN;
		
		protected static FILE_TYPE match(String type) {
			return (MP4.name().equals(type)) ? MP4 : (WVM.name().equals(type)) ? WVM : UNKOWN;
		}
	}

	/**
	 * Each match method needs the exact constant name, so "WVM" maps to WVM, while "wvm", null or
	 * any other value maps to UNKOWN.
	 */
	public MediaListElement(String url, int bitrate, String bitrateProfile, String mediaType,
			String mediaTransferType, String fileType, String profileName) {
		this.url = url;
		this.bitrate = bitrate;
		this.bitrate_profile = BITRATE_PROFILE.match(bitrateProfile);
		this.media_type = MEDIA_TYPE.match(mediaType);
		this.media_transfer_type = MEDIA_TRANSFER_TYPE.match(mediaTransferType);
		this.file_type = FILE_TYPE.match(fileType);
		this.profileName = profileName;
	}

	public String getUrl() {
		return url;
	}

	public int getBitrate() {
		return bitrate;
	}

	public BITRATE_PROFILE getBitrate_profile() {
		return bitrate_profile;
	}

	public MEDIA_TYPE getMedia_type() {
		return media_type;
	}

	public MEDIA_TRANSFER_TYPE getMedia_transfer_type() {
		return media_transfer_type;
	}
	
	public FILE_TYPE getFileType() {
		return file_type;
	}
	
	public String getProfileName() {
		return profileName;
	}
	
	/**
	 * An empty or null profile name counts as Android; otherwise the prefix test is
	 * case-sensitive, so "AndroidHD" passes but "android_hd" does not.
	 */
	public boolean isAndroidAsset() {
		return (StringHelper.isEmpty(profileName)) ? true : profileName
				.startsWith(ANDROID_PROFILENAME_PREFIX);
	}
}
