/*
 * Starts DownloadManager downloads of movie and subtitle files into a "wv/" folder, on either the
 * shared external storage (called INTERNAL here) or a removable card, and later finds those files
 * by a file-name prefix built from a rights id. Lookups such as findDownloadedMovie go through
 * findDownloadedAsset, which tries the rights id, then the ES rights id, then the content's
 * mapping record; each try searches the default storage before the other. The DownloadManager id
 * of each movie is stored with the application class under the rights id, and the cancel,
 * progress, size and status methods read it back to query DownloadManager. Locale and definition
 * are read back out of the found file name. Migration methods rename, copy or move files from
 * older folders and naming schemes into this layout and write mapping and DRM records, while a
 * static flag and a listener list report the background migration.
 */
package net.elrorix.android.util;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.data.dao.ContentDAO;
import net.elrorix.android.data.downloadupdate.DownloadUpdateService;
import net.elrorix.android.database.DrmDownloadInfoDataSource;
import net.elrorix.android.database.ElrorixUVRightsIDMappingDataSource;
import net.elrorix.android.drm.Drm;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.model.flixmodel.DrmDownloadInfo;
import net.elrorix.android.model.flixmodel.ElrorixConfig;
import net.elrorix.android.model.flixmodel.ElrorixContent;
import net.elrorix.android.model.flixmodel.ElrorixUVRightsIDMapping;
import net.elrorix.android.model.flixmodel.PhysicalAsset;
import net.elrorix.android.model.flixmodel.UserUpgradeData;
import net.elrorix.android.storage.ExternalStorage;
import net.elrorix.android.util.concurrent.ResultListener;
import net.elrorix.android.util.concurrent.Worker;
import net.elrorix.android.util.utils.F;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.StringHelper;
import net.elrorix.android.util.utils.WorkerThreads;

/**
 * Downloads movies and subtitles through the DownloadManager, locates the
 * downloaded assets on internal or removable storage and migrates downloaded
 * assets between storage locations and naming schemes.
 * 
 * Downloaded file names are built from the rights id (with ':' replaced by
 * '_'), optionally followed by "_" and a definition/language part, and the
 * extension of the download URL. Subtitle files are prefixed with "sub_".
 */

public class DownloadHelper {
	/**
	 * Relative folder under the storage roots that holds movie files; subtitles go in WV_DIR +
	 * "subtitle/". The trailing "/" matters because callers append file names or "subtitle/"
	 * directly, and the older-layout paths append it to a fixed files folder.
	 */
	public static final String WV_DIR = "wv/";

	/**
	 * These extensions are compared with case-sensitive endsWith everywhere except isUriMP4, which
	 * lower-cases first; EXTENSION_RIGHT is used only while migrating older downloads.
	 */
	public static final String EXTENSION_MP4 = ".mp4";
	public static final String EXTENSION_RIGHT = ".rght";
	public static final String EXTENSION_WVM = ".wvm";
	public static final String EXTENSION_CAPTION = ".ttml";

    /**
     * Being static synchronized, the in-progress check and the recording of the new id cannot
     * interleave with another synchronized call on this class. For a season the check looks at
     * every child, so one running episode blocks the request.
     */
    public static synchronized void downloadMovie(final ContentLocker right, final boolean wifiOnly) {
        if (isMovieDownloadInProgress(right)) {
            ElrorixLogger.w("FlxDownload", "DownloadHelper.downloadMovie: aborted due to download in progress");
        } else {
            // With no current download URL nothing is started and nothing is logged.
            String downloadUri = right.getCurrentDownloadURL();
            if (downloadUri != null) {
                String localName = createAssetFileName(
                        right.getRightsId(),
                        AssetFileType.MOVIE_FILE,
                        right.getSelectedDefinition().toString() + "_" + right.getSelectedAudio(true),
                        downloadUri);

                // download returns -1 when the default storage is not writeable; then nothing is
                // recorded and listeners are not told.
                long downloadId = download(downloadUri, WV_DIR, localName, right.getName(), wifiOnly, true);
                if (downloadId != -1) {
                    // Stores the DownloadManager id with the application class under the rights
                    // id; the cancel, progress and status methods below fetch ids from there
                    // through getDownloadingFilmDownloadId.
                    ElrorixApplication.addDownloadingFilm(right.getRightsId(), downloadId);
                    ElrorixLogger.d("FlxDownload", "DownloadHelper.downloadMovie: downloadId=" + downloadId);
                    DownloadUpdateService.updateListeners(5);
                }
            }
        }
    }

    private static String getFileExtension(String url) {
        String fileExtension = "";
        if (url != null) {
            // split takes a regex, so '?' is escaped; only the part before the first '?' is
            // examined.
            String path = url.split("\\?")[0];
            int dotPos = path.lastIndexOf("."); // find dot for the file extension
            int pathPos = path.lastIndexOf("/");
            if (pathPos < dotPos) {
                fileExtension = path.substring(dotPos);
            }
        }
        return fileExtension;
    }

    /**
     * Begin downloading the subtitle. Uses the selected subtitle if one is
     * selected, otherwise the first subtitle in the list.
     * 
     * @param right
     * @param wifiOnly
     */
	public static synchronized void downloadSubtitlesForMovie(final ContentLocker right, final boolean wifiOnly) {
	    String downloadUri = null;
	    String locale = "";
	    // A selection whose locale equals the subtitle-off entry's locale is handled like no
	    // selection, so the first URL in the subtitle list is used instead; with neither,
	    // downloadUri stays null and nothing is downloaded.
	    if (right.getSelectedSubtitle() != null
	            && !ElrorixConfig.LanguageObj.getSubtitleOffObj().getLocale().equals(right.getSelectedSubtitle().getLocale())) {
	        downloadUri = right.getSelectedSubtitleURL();
	        locale = right.getSelectedSubtitle().getLocale();
	    } else if ((right.getSubtitleURLList() != null) && (right.getSubtitleURLList().size() > 0)) {
	        downloadUri = right.getSubtitleURLList().get(0).getSubtitleURL();
	        locale = right.getSubtitleURLList().get(0).getLocale();
	    }

		// The returned download id is not stored, so subtitle downloads do not count as in
		// progress and are not covered by the progress or cancel methods.
		if (downloadUri != null) {
		    String localName = createAssetFileName(
                    right.getRightsId(),
                    AssetFileType.SUBTITLE_FILE,
                    locale,
                    downloadUri);

			// Passing false as the last argument makes DownloadManager show a notification only
			// when the subtitle finishes, not while it runs.
			download(downloadUri, WV_DIR + "subtitle/", localName, right.getName(), wifiOnly, false);
		}
	}

	/**
     * Begin downloading the given subtitle for the content.
     * 
     * @param right
     * @param subtitleObj
     * @param wifiOnly
     */
    public static synchronized void downloadSubtitlesForMovie(final ContentLocker right, final ContentLocker.ContentSubtitle subtitleObj, final boolean wifiOnly) {
        // The locale must be present because it becomes the "_locale" tail of the file name that
        // getDownloadedSubtitleLocale later reads back. A null subtitle or an empty URL or locale
        // does nothing, and right is touched only after this check passes.
        if (subtitleObj != null && !StringHelper.isEmpty(subtitleObj.getSubtitleURL()) && !StringHelper.isEmpty(subtitleObj.getLocale())) {
            
            String localName = createAssetFileName(
                    right.getRightsId(),
                    AssetFileType.SUBTITLE_FILE,
                    subtitleObj.getLocale(),
                    subtitleObj.getSubtitleURL());

            download(subtitleObj.getSubtitleURL(), WV_DIR + "subtitle/", localName, right.getName(), wifiOnly, false);
        }
    }

	/**
	 * @param storageType
	 * @return available bytes on the storage, or -1 if it cannot be determined
	 */
	public static long findRemainingStorageSpace(StorageType storageType) {
		long bytesAvailable = -1L;
		String path = null;
		// INTERNAL here means the shared external storage root and REMOVABLE needs an available
		// card; UNKNOWN or null returns -1 without creating a StatFs.
		if (StorageType.INTERNAL.equals(storageType)) {
			path = android.os.Environment.getExternalStorageDirectory().getPath();
		} else if (StorageType.REMOVABLE.equals(storageType)) {
			if (RemovableStorage.isAvailable()) {
				path = RemovableStorage.getRemovableStorageDirectory().getPath();
			} else {
				return bytesAvailable;
			}
		} else {
			return bytesAvailable;
		}
		StatFs stat = new StatFs(path);
		// From API 18 the long getters are used; below it the block count is cast to long before
		// multiplying, so 3,000,000 free blocks of 4096 bytes give 12,288,000,000 bytes instead of
		// overflowing the int limit of 2,147,483,647.
		if (F.API_LEVEL >= 18) {
			bytesAvailable = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
		} else {
			bytesAvailable = (long) stat.getAvailableBlocks() * stat.getBlockSize();
		}
		return bytesAvailable;
	}

    /**
     * For a season, true as soon as one child reports a running download and false when the
     * children list is null or empty; other content asks the application class directly.
     */
    public static boolean isMovieDownloadInProgress(final ContentLocker metaRight) {
        boolean isInProgress = false;
        if (metaRight.isSeason()) {
            if (metaRight.getChildrenList() != null && metaRight.getChildrenList().size() > 0) {
                for (ContentLocker cr : metaRight.getChildrenList()) {
                    if (isMovieDownloadInProgress(cr)) {
                        isInProgress = true;
                        break;
                    }
                }
            }
        } else {
            isInProgress = ElrorixApplication.isFilmDownloading(metaRight);
        }
        return isInProgress;
    }

    /**
     * Runs only when the content is downloaded or downloading. DownloadManager.remove stops the
     * download and deletes any file it wrote for that id, and the content's entry in the
     * application's download table is dropped afterwards.
     */
    public static synchronized void cancelMovieDownload(final ContentLocker right) {
        if (isDownloaded(right) || isMovieDownloadInProgress(right)) {
            // manually cancel aka delete partial downloads
            cancelDownload(ElrorixApplication.getDownloadingFilmDownloadId(right));
            ElrorixApplication.deleteFilmFromDownloadings(right);
        }
    }

    public static String stripFileProtocol(String localPathOrUri) {
        if (localPathOrUri != null && localPathOrUri.startsWith("file://")) {
            return localPathOrUri.substring("file://".length());
        }
        return localPathOrUri;
    }

    public static boolean isRemoteUri(String localPathOrUri) {
        return localPathOrUri != null && localPathOrUri.startsWith("http://");
    }

    /**
     * A null content gives null without searching; otherwise the full three-step search runs,
     * which may delete a duplicate file as a side effect.
     */
    public static String findDownloadedMovie(ContentLocker requestRight) {
        return requestRight != null ? findDownloadedAsset(requestRight, 
                AssetFileType.MOVIE_FILE, null, false) : null;
    }

    /**
     * For a season, true if any child has a finished file; the children list is iterated without a
     * null check, so seasons must carry one. Null content gives false.
     */
    public static boolean isDownloaded(final ContentLocker metaRight) {
        boolean isDownload = false;
        if (metaRight != null) {
            if (metaRight.isSeason()) {
                for (ContentLocker cr : metaRight.getChildrenList()) {
                    if (isDownloaded(cr)) {
                        isDownload = true;
                        break;
                    }
                }
            } else {
                isDownload = isFileDownloadedforContent(metaRight);
            }
        }
        return isDownload;
    }
    
    /**
     * A season with an empty children list gives true, since no child fails the check; non-season
     * content falls back to isDownloaded.
     */
    public static boolean isAllDownloaded(final ContentLocker metaRight) {
        boolean isAllDownloaded = true;
        if (metaRight.isSeason()) {
            for (ContentLocker cr : metaRight.getChildrenList()) {
                if (!isDownloaded(cr)) {
                    isAllDownloaded = false;
                    break;
                }
            }
        } else {
            isAllDownloaded = isDownloaded(metaRight);
        }
        return isAllDownloaded;
    }
        
	/**
	 * A file present on disk counts only while isFilmDownloading is false for the content, so a
	 * file whose download is still reported as running is not counted.
	 */
	private static boolean isFileDownloadedforContent(final ContentLocker metaRight) {
		return (findDownloadedAsset(metaRight, AssetFileType.MOVIE_FILE, null, false) != null
		        && !ElrorixApplication.isFilmDownloading(metaRight));
	}

	/**
	 * Case-insensitive, so "A.MP4" matches; null gives false.
	 */
	public static boolean isUriMP4(String localPathOrUri) {
		boolean isMP4 = false;
		if (localPathOrUri != null) {
			isMP4 = localPathOrUri.toLowerCase().endsWith(EXTENSION_MP4);
		}
		return isMP4;
	}
	
	/**
	 * Unlike isUriMP4 this comparison is case-sensitive and uses the path found by the full asset
	 * search.
	 */
	public static boolean isDownloadedFileMP4(ContentLocker right) { 
		String uri = findDownloadedAsset(right, AssetFileType.MOVIE_FILE, null, false); 
		return uri!=null && uri.endsWith(EXTENSION_MP4); 
	}

    /**
     * Both files are located before renaming, and each new name replaces every occurrence of the
     * underscore form of the old rights id in the whole path: old "a:1" and new "b:2" turn
     * ".../wv/a_1_HD_en.wvm" into ".../wv/b_2_HD_en.wvm". The result of renameTo is not checked
     * and exceptions are swallowed, so callers get no signal either way.
     */
    public static void renameDownloadedFileWithNewRightsId(ContentLocker oldContent, String newRightsId) {
        String oldmovieFilePath = findDownloadedAsset(oldContent, AssetFileType.MOVIE_FILE, null, false);
        String oldsubtitleFilePath = findDownloadedAsset(oldContent, AssetFileType.SUBTITLE_FILE, null, false);
        String oldRid = oldContent.getRightsId().replace(":", "_");
        String newRid = newRightsId.replace(":", "_");
        if (!StringHelper.isEmpty(oldmovieFilePath)) {
            try {
                File f = new File(oldmovieFilePath);
                f.renameTo(new File(oldmovieFilePath.replace(oldRid, newRid)));
            } catch (Exception ex) {}
            }
        if (!StringHelper.isEmpty(oldsubtitleFilePath)) {
            try {
                File f = new File(oldsubtitleFilePath);
                f.renameTo(new File(oldsubtitleFilePath.replace(oldRid, newRid)));
            } catch (Exception ex) {}
            }
        }

    /**
     * Finds the downloaded asset file for a content. The search order is:
     *     1. the rights id of the content
     *     2. the ES rights id of the content
     *     3. the rights id mapping of the content
     *     
     * If files are found for both the rights id and the ES rights id, the
     * file of the ES rights id is deleted.
     * 
     * @param requestRight
     * @param assetFileType
     * @param requestLanguage
     * @param checkDownloadStatus
     * @return the path of the found file, or null
     */
    private static String findDownloadedAsset(ContentLocker requestRight, AssetFileType assetFileType, 
            String requestLanguage, boolean checkDownloadStatus) {

        // The first search uses the subtitle folder for SUBTITLE_FILE and WV_DIR for movies, the
        // same folders the download methods write to.
        String foundFile = null; 

        // first find the downloaded file that exactly matches the rightsId of
        // the right object
        foundFile = searchForNonLockNonRightFile(requestRight.getRightsId(), assetFileType,
                requestLanguage, 
                assetFileType == AssetFileType.SUBTITLE_FILE ? WV_DIR + "subtitle/" : WV_DIR, 
                false, false);

        String foundFile2 = null;
        // The ES rights id is searched in WV_DIR for both asset types.
        if (requestRight.getESRightsId() != null) {
            foundFile2 = searchForNonLockNonRightFile(
                    requestRight.getESRightsId(), 
                    assetFileType, 
                    requestLanguage,
                    WV_DIR, 
                    false, false);
        }
        // if found the download request right, then do some cleanup and return
        // the file
        if (foundFile != null) {
            // When both ids match, the ES copy is deleted during this lookup, first through
            // ExternalStorage and, if that reports failure, through RemovableStorage; query
            // methods such as isDownloaded can therefore remove files.
            if (foundFile2 != null && !ExternalStorage.deleteFile(foundFile2)){
                RemovableStorage.deleteFile(foundFile2);
            }
            return foundFile;
        }

        // return the main file if found. If not, then use foundFile2 as the
        // final matched file for the search.
        if (foundFile2 != null) {
            return foundFile2;
        }

        // 3) if nothing is found, then search using the flix rid in the rid mapping table
        if (requestRight.getRidMapping() != null) {
            // if one of the file paths has been stored in the data table from
            // migration, then return that path
            if (assetFileType == AssetFileType.SUBTITLE_FILE
                    && !StringHelper.isEmpty(requestRight.getRidMapping().captionFilePath)) {
                // Paths stored in the mapping record during migration are returned without
                // checking that the file still exists; the movie path serves only MOVIE_FILE and
                // the caption path only SUBTITLE_FILE.
                return requestRight.getRidMapping().captionFilePath;
            } else if (assetFileType == AssetFileType.MOVIE_FILE
                    && !StringHelper.isEmpty(requestRight.getRidMapping().mediaFilePath)) {
                return requestRight.getRidMapping().mediaFilePath;
            }

            // With the last flag true the search looks in the older folder layout and compares
            // names against the raw mapped id, accepting only .mp4 or .wvm for movies and .ttml
            // for subtitles.
            foundFile = searchForNonLockNonRightFile(
                    requestRight.getRidMapping().elrorixRightsId,
                    assetFileType,
                    requestLanguage, WV_DIR, 
                    false, true);

            if (foundFile != null) {
                return foundFile;
            }
        }

        // return the matched file (or null if no file is found) if there hasn't been a match return in the steps above
        return null;
    }

    /**
     * Rights id "a:b:c", SUBTITLE_FILE and language "fr" give "sub_a_b_c_fr"; a null or empty
     * language adds nothing, giving "sub_a_b_c". Every ':' becomes '_', and rightsId must not be
     * null.
     */
    private static String getFileNamePrefix(String rightsId, AssetFileType assetFileType, String requestLanguage) {
        String fileName = rightsId.replace(":", "_");
        if (assetFileType == AssetFileType.SUBTITLE_FILE) {
            fileName = "sub_" + rightsId.replace(":", "_");
        }

        if (!StringHelper.isEmpty(requestLanguage)) {
            fileName += ("_" + requestLanguage);
        }
        return fileName;
    }

    /**
     * Prefix plus the URL's extension; a URL without an extension gives a name without one, which
     * the prefix search still finds.
     */
    private static String createAssetFileName(String rightsId, AssetFileType assetFileType, String requestLanguage, String downloadURL) {
        return getFileNamePrefix(rightsId, assetFileType, requestLanguage) + getFileExtension(downloadURL);
    }

	/**
	 * Find a downloaded subtitle for a content request.
	 * 
	 */
	public static String findDownloadedSubtitle(ContentLocker requestRight) {
		// Unlike findDownloadedAsset this skips the ES rights id and the caption path stored in
		// the mapping record, and deletes nothing.
		String subtitle = searchForNonLockNonRightFile(requestRight.getRightsId(), AssetFileType.SUBTITLE_FILE, 
		        null, WV_DIR + "subtitle/", false, false);

		// The mapped id is searched with the older-layout flag set; for internal storage that
		// layout uses its own fixed folder regardless of the folder passed.
		if (StringHelper.isEmpty(subtitle)  && requestRight.getRidMapping()!=null && !StringHelper.isEmpty(requestRight.getRidMapping().elrorixRightsId)) {
			subtitle = searchForNonLockNonRightFile(requestRight.getRidMapping().elrorixRightsId, 
			        AssetFileType.SUBTITLE_FILE, null, WV_DIR, false, true);
		}
		return subtitle;
	}

	/**
	 * Searches for a downloaded asset (not a lock or rights file).
	 * 
	 * Search in the default store first, then continue search the other.
	 * 
	 * @param rightsId
	 * @return the path of the found file, or null
	 */
	private static String searchForNonLockNonRightFile(String rightsId, AssetFileType assetFileType, 
	        String requestLanguage, 
	        String subDir, boolean checkDownloadStatus, boolean isUSFlixRid) {
		// An empty or null rights id returns before any storage or folder is touched.
		if (StringHelper.isEmpty(rightsId)) {
			return null;
		}

		// The default storage is searched first: with REMOVABLE as default, isDefaultInternal is
		// false, so the card is tried and then internal storage. A hit on the first store hides
		// any copy on the second.
		boolean isDefaultInternal = ElrorixApplication.getDownloadStorageType().equals(StorageType.INTERNAL);
		String file = searchForNonLockNonRightFile(rightsId, assetFileType, requestLanguage, subDir, checkDownloadStatus, isDefaultInternal, isUSFlixRid);

		if (StringHelper.isEmpty(file)) {
			file = searchForNonLockNonRightFile(rightsId, assetFileType, requestLanguage, subDir, checkDownloadStatus, !isDefaultInternal, isUSFlixRid);
		}
		return file;
	}
	
	/**
	 * 
	 * @param rightsId
	 * @param subDir
	 * @param isInternal
	 * @param checkDownloadStatus
	 * @return The returned file path is in the form of "/path/filename", or null.
	 */
    private static String searchForNonLockNonRightFile(String rightsId, AssetFileType assetFileType, 
            String requestLanguage, 
            String subDir, boolean checkDownloadStatus, 
            boolean isInternal, boolean isUSFlixRid) {
        // Searching the card while it is not available returns null at once.
        if (!isInternal && !RemovableStorage.isAvailable()) {
            return null;
        }

        File parentFolder;
        String targetFilename;
        if (!isUSFlixRid) {
            // Current layout: the prefix from getFileNamePrefix is matched, so any definition,
            // language or extension after it is accepted.
            parentFolder = isInternal ? ExternalStorage.getExternalFilesDir(subDir) : RemovableStorage.getRemovableFilesDir(subDir);
            targetFilename = getFileNamePrefix(rightsId, assetFileType, requestLanguage);
        } else {
            // Older layout: internal storage uses the fixed files/wv folder under the external
            // storage root and ignores subDir, the card uses RemovableStorage's older-layout
            // folder, and names are matched against the raw id without ':' replacement.
            parentFolder = isInternal
                    ? new File(Environment.getExternalStorageDirectory(),
                    "/Android/data/net.elrorix.android/files/" + "wv/") 
                    : RemovableStorage.getElrorixTicketRemovableFilesDir(subDir);
            targetFilename = rightsId;
        }

        if (parentFolder.exists() && parentFolder.isDirectory()) {
            String[] files = parentFolder.list();
            if (files != null) {

                for (String f : files) {
                    // Matching is by prefix, so rights id "a:1" also matches "a_10_HD.wvm", and
                    // the first match in File.list order, which is unspecified, is returned.
                    // Subtitle names start with "sub_", so a movie search in WV_DIR does not pick
                    // them up.
                    if (f.startsWith(targetFilename)) {
                        String foundFile = parentFolder + "/" + f;

                        // In the current layout any extension is accepted; in the older layout a
                        // prefix match with the wrong extension lets the loop continue instead of
                        // returning.
                        if (!isUSFlixRid) {
                            return foundFile;
                        } else {
                            switch (assetFileType) {
                            case MOVIE_FILE:
                                if (f.endsWith(EXTENSION_MP4) || f.endsWith(EXTENSION_WVM)) {
                                    return foundFile;
                                }
                                break;

                            case SUBTITLE_FILE:
                                if (f.endsWith(EXTENSION_CAPTION)) {
                                    return foundFile;
                                }
                                break;
                            }
                        }
                    }
                }
            }
            }
        return null;
    }
	
	/**
	 * Lists names from the internal WV_DIR and, when a card is available, the card's WV_DIR, and
	 * turns each into a rights id. An id appears more than once when several files or both stores
	 * carry it; names yielding "" are dropped, such as the "subtitle" folder, which has no dot and
	 * no definition part.
	 */
	public static List<String> getFVDownloadedRightsId() {
        List<String> mRightsIdList = new ArrayList<String>();
        
	    File parentFolder = ExternalStorage.getExternalFilesDir(WV_DIR);
	    String[] internalFiles = parentFolder.list();
	    List<String> fileList = new ArrayList<String>();
	    if (internalFiles!=null) {
	        fileList.addAll(Arrays.asList(internalFiles));
	    }
	    
	    if (RemovableStorage.isAvailable()) {
	        File sdcardDir = RemovableStorage.getRemovableFilesDir(WV_DIR);
	        String[] files = sdcardDir.list();
	        if (files!=null) {
	            fileList.addAll(Arrays.asList(files));
	        }
	    }
	    
	    if (fileList.size() > 0) {
	        for (String f : fileList) {
	            String rid = DownloadHelper.getRightsIdFromDownloadedFilename(f);
	            if (!StringHelper.isEmpty(rid)) {
	                mRightsIdList.add(rid);
	            }
	        }
	    }
	    
	    return mRightsIdList;
	}

    /**
     * The HD and SD markers are looked for first, then the first dot, and every '_' in what is
     * kept becomes ':'. "a_1.wvm" gives "a:1", and "subtitle" gives "". Underscores that were part
     * of the rights id itself also turn into ':'.
     */
    private static String getRightsIdFromDownloadedFilename(String f) {
        String rid = "";

        // HD is tested before SD, so a name containing both markers is cut at the HD marker.
        if (f.contains("_" + PhysicalAsset.Definition.HD.toString())) {
            rid = f.substring(0, f.indexOf("_" + PhysicalAsset.Definition.HD.toString()));
        } else if (f.contains("_" + PhysicalAsset.Definition.SD.toString())) {
            rid = f.substring(0, f.indexOf("_" + PhysicalAsset.Definition.SD.toString()));
        } else if (f.contains(".")) {
            rid = f.substring(0, f.indexOf("."));
        }

        if (!StringHelper.isEmpty(rid)) {
            rid = rid.replace("_", ":");
        }
        return rid;
    }

    /**
     * Returns uvRightsId of every mapping record in stored order, duplicates included; the data
     * source is opened and closed within the call.
     */
    public static List<String> getUSElrorixMigratedDownloadedRightsId() {
        ElrorixUVRightsIDMappingDataSource ridMapDS = 
            new ElrorixUVRightsIDMappingDataSource(ElrorixApplication.getContext());
        ridMapDS.open();
        List<ElrorixUVRightsIDMapping> mappings = ridMapDS.getAllDataRecords();
        ridMapDS.close();

        List<String> translatedList = new ArrayList<String>();
        for (ElrorixUVRightsIDMapping map : mappings) {
            translatedList.add(map.uvRightsId);
        }

        return translatedList;
    }

    /**
     * Order matters: the asset is unregistered with the DRM manager, the movie path is found, the
     * mapping record is removed, DRM records are cleared and the plugin unregistered before the
     * movie file is deleted, and the subtitle goes last. The result is true when nothing was found
     * or every found file was deleted.
     */
    public static boolean deleteDownloadedMovie(ContentLocker content) {
        Drm.manager().unregisterLocalAsset(content);

        boolean retVal = true;

        // delete movie file
        String mediaFilePath = findDownloadedAsset(content, AssetFileType.MOVIE_FILE, null, false);

        // Removing the mapping by this content's rights id, and nulling it on the object, stops
        // later lookups from returning the migrated paths.
        if (content.getRidMapping() != null) {
            // delete the mapping in the ElrorixUVRightsIDMapping Db as well,
            // this will avoid complex mapping
            ElrorixUVRightsIDMappingDataSource rightMappingDS =
                new ElrorixUVRightsIDMappingDataSource(
                        ElrorixApplication.getContext());
            rightMappingDS.open();
            rightMappingDS.deleteMappingByUVRightsId(content.getRightsId());
            rightMappingDS.close();
            content.setRidMapping(null);
        }

        DrmDownloadInfoDataSource drmDownloadDS = 
            new DrmDownloadInfoDataSource(ElrorixApplication.getContext());
        drmDownloadDS.open();
        DrmDownloadInfo drmInfo = drmDownloadDS.getDrmDownloadInfo(
                content.getRightsId());
        // For records migrated from DC2, both the found movie path and the stored download URI are
        // unregistered with the plugin when they end in .mp4; the found path is unregistered once
        // more below.
        if (drmInfo != null && drmInfo.isMigratedFromDC2()) {
            if (!StringHelper.isEmpty(mediaFilePath)
                    && mediaFilePath.endsWith(DownloadHelper.EXTENSION_MP4)) {
                Drm.getPluginDrmManager().wvUnregister(mediaFilePath);
            }

            if (!StringHelper.isEmpty(drmInfo.getDownloadUri())
                    && drmInfo.getDownloadUri().endsWith(DownloadHelper.EXTENSION_MP4)) {
                Drm.getPluginDrmManager().wvUnregister(drmInfo.getDownloadUri());
            }
        }

        // delete db records
        drmDownloadDS.deleteFromDB(content);
        drmDownloadDS.close();

        // unregister with plugin before deleting the mp4 file
        if (!StringHelper.isEmpty(mediaFilePath) && mediaFilePath.endsWith(DownloadHelper.EXTENSION_MP4)) {
            Drm.getPluginDrmManager().wvUnregister(mediaFilePath);
        }

        // A missing file counts as success. Otherwise ExternalStorage is tried first, and if it
        // reports failure the RemovableStorage result decides retVal.
        if (mediaFilePath == null) {
            // no file found to delete
            retVal = true;
        } else if (ExternalStorage.deleteFile(mediaFilePath)) {
            retVal = true;
        } else {
            retVal = RemovableStorage.deleteFile(mediaFilePath);
        }

        // delete subtitle file
        mediaFilePath = findDownloadedAsset(content, AssetFileType.SUBTITLE_FILE, null, false);
        if (mediaFilePath != null) {
            // The subtitle is deleted only when the movie deletion succeeded, because retVal is
            // tested first and short-circuits. The delete is tried through ExternalStorage first,
            // then RemovableStorage.
            // The lookup above runs after the mapping was cleared, so only the rights id and ES
            // rights id steps can find it.
            if (retVal && (ExternalStorage.deleteFile(mediaFilePath)
                    || RemovableStorage.deleteFile(mediaFilePath))) {
                retVal = true;
            } else {
                retVal = false;
            }
        }

        return retVal;
    }
	
	/**
	 * Delete the internal media and subtitle files after they have been moved to the SD card
	 * 
	 * @param rightId
	 */
	private static void deleteDownloadedMovieAfterMovingToSDCard(String rightId) {
	    // remove just media and subtitle files
	    	    
	    // delete movie file
	    String mediaFilePath = searchForNonLockNonRightFile(rightId, AssetFileType.MOVIE_FILE, null, WV_DIR, true, true, false);
	    
	    // delete subtitle file
	    String subtitlePath = searchForNonLockNonRightFile(rightId, AssetFileType.SUBTITLE_FILE, null, WV_DIR + "subtitle/", true, true, false);
	    
	    // delete 
	    if (!StringHelper.isEmpty(mediaFilePath)) {
	        // Both searches above pass isInternal true with the current layout, so only an
	        // internal file matching the rights-id prefix is found and deleted; nothing on the
	        // card is touched.
	        ExternalStorage.deleteFile(mediaFilePath);
	    }
	    if (!StringHelper.isEmpty(subtitlePath)) {
            ExternalStorage.deleteFile(subtitlePath);
        }
	}

    /**
     * Contents are handled in list order and the boolean results are discarded, so one failed
     * delete does not stop the rest.
     */
    public static void deleteDownloadedMovies(List<ContentLocker> removeUnwatchedMovies) {
        for (ContentLocker content : removeUnwatchedMovies) {
            deleteDownloadedMovie(content);
        }
    }

    /**
     * Downloads file
     * 
     * @param uri
     *            download from
     * @param filename
     *            save as
     * @param friendlyName
     *            display name
     * @param wifiOnly
     * @return downloadId
     */
    protected static long download(String uri, String subDir, String filename, String friendlyName,
            boolean wifiOnly, boolean isMainFeatureMovieFile) {
        long downloadId = -1;
        // The chosen default storage must be writeable, otherwise -1 is returned without
        // enqueuing. An UNKNOWN type passes both tests, and createSubDir then places the file on
        // internal storage.
        if ((ElrorixApplication.getDownloadStorageType().equals(StorageType.INTERNAL) 
                && !ExternalStorage.isWriteable())
            || (ElrorixApplication.getDownloadStorageType().equals(StorageType.REMOVABLE) 
                && !RemovableStorage.isWriteable())) {
            return downloadId;
        }

        // check for existing sub-folder, if it does not exist then create it
        String path = createSubDir(subDir);

        // use custom path
        DownloadManager mdDownloadManager = (DownloadManager) ElrorixApplication.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        Uri mduri = Uri.parse(uri); 
        DownloadManager.Request request = new DownloadManager.Request(mduri);
        request.setTitle(friendlyName);
        // createSubDir returns an absolute path without a trailing '/', hence the added separator,
        // e.g. ".../files/wv" + "/" + "a_1_HD_en.wvm".
        request.setDestinationUri(Uri.parse("file://" + path + "/" + filename));
        // Main movie files show a progress notification while running; subtitle files notify only
        // on completion.
        request.setNotificationVisibility(isMainFeatureMovieFile ? DownloadManager.Request.VISIBILITY_VISIBLE
                : DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION);
        // Without this restriction DownloadManager may use any network it allows by default.
        if (wifiOnly) {
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        }
        try {
            downloadId = mdDownloadManager.enqueue(request);
        } catch (SecurityException e) {
            // The file could already exist somewhere and fail with a security exception when it tries to overwrite
            // Default back to the internal path
            path = createSubDir(subDir, true);
            // On SecurityException the destination is rebuilt on internal storage and the
            // description "MOVE" is set on this fallback request only; a SecurityException from
            // the retry is not caught and reaches the caller.
            request.setDestinationUri(Uri.parse("file://" + path + "/" + filename));
            request.setDescription("MOVE");
            downloadId = mdDownloadManager.enqueue(request);
        }
        
        ElrorixLogger.d("FlxDownload",
                "DownloadHelper.download " + downloadId + " to " + subDir + filename + " from " + uri);
        return downloadId;
    }

    /**
     * DownloadManager.remove stops the download and deletes any partial or complete file for that
     * id.
     */
    protected static void cancelDownload(long downloadId) {
        DownloadManager mdDownloadManager = (DownloadManager) ElrorixApplication.getContext().getSystemService(
                Context.DOWNLOAD_SERVICE);
        mdDownloadManager.remove(downloadId);
    }

    /**
     * Query DownloadManager for completed download
     * 
     * @param downloadId
     * @return if ready to play, local file uri
     * @throws DownloadFailException 
     */
    public static String queryDownloadManagerForFile(long downloadId) throws DownloadFailException {
        // Returns the local URI only when the row's status is successful. A missing row gives
        // null, any other status (pending, running, paused or failed) throws
        // DownloadFailException, and errors while querying are logged and give null.
        String retUri = null;
        boolean bDownloadFailed = false;
        try {
            DownloadManager mdDownloadManager = (DownloadManager) ElrorixApplication.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor c = mdDownloadManager.query(query);
            if (c != null && c.moveToFirst()) {
                int status = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(status)) {
                    String fileUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    ElrorixLogger.d("FlxDownload",
                            "DownloadHelper.queryDownloadManagerForFile: downloadId=" + downloadId + ", fileUri="
                                    + fileUri);
                    retUri = fileUri;
                }else{
                    ElrorixLogger.e("FlxDownload",
                            "DownloadHelper.queryDownloadManagerForFile: downloadId=" + downloadId + ", non-successful status "+c.getInt(status));
                    bDownloadFailed = true;
                }
            }
            if (c != null && !c.isClosed()) {
                c.close();
            }
        } catch (Exception ex) {
            ElrorixLogger.e("FlxDownload", "DownloadHelper.queryDownloadManagerForFile: "+ex.getMessage());
        }
        // Thrown after the try block so the catch above cannot swallow it; the cursor has already
        // been closed.
        if(bDownloadFailed){
            throw new DownloadFailException();
        }
        return retUri;
    }
    
    /**
     * Returns the MediaProvider URI column of a finished download, or null when no positive id is
     * recorded, the row is missing or the download has not succeeded.
     */
    public static String getDownloadingURL(ContentLocker right){
        String retURL = null;
        long downloadId = ElrorixApplication.getDownloadingFilmDownloadId(right);
        if (downloadId>0){
          DownloadManager mdDownloadManager = (DownloadManager) ElrorixApplication.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
          DownloadManager.Query query = new DownloadManager.Query();
          query.setFilterById(downloadId);
          int columnTitle;
          Cursor c = mdDownloadManager.query(query);
          if (c != null && c.moveToFirst()) {
              columnTitle = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
              if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnTitle)) {
                  retURL = c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIAPROVIDER_URI));
              }   
          }
          if (c != null && !c.isClosed()) {
              c.close();
          }
        }
        return retURL;
    }
    
    /**
     * Gives the total-size column only while the status is running; any other status, a missing
     * row or no recorded positive id gives 0.
     */
    public static Long getDownloadingFileSize(ContentLocker right){
        Long retSize = 0L;
        long downloadId = ElrorixApplication.getDownloadingFilmDownloadId(right);
        if (downloadId>0){
          DownloadManager mdDownloadManager = (DownloadManager) ElrorixApplication.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
          DownloadManager.Query query = new DownloadManager.Query();
          query.setFilterById(downloadId);
          int columnTitle;
          Cursor c = mdDownloadManager.query(query);
          if (c != null && c.moveToFirst()) {
              columnTitle = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
              if (DownloadManager.STATUS_RUNNING == c.getInt(columnTitle) && c!=null) {
                  retSize = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
              }   
          }
          if (c != null && !c.isClosed()) {
              c.close();
          }
        }
        return retSize;
    }

    /**
     * Not forced, so the default storage choice applies.
     */
    private static String createSubDir(String subDir) {
        return createSubDir(subDir, false);
    }
    
    /**
     * Creates a sub-folder in file system
     * 
     * @param subDir
     *            naming convention should end with / such as "wv/" or
     *            "wv/subtitle/"
     * @return full absolute path
     */
    private static String createSubDir(String subDir, boolean forceInternal) {
        File subFolder;
        StorageType type = ElrorixApplication.getDownloadStorageType();
        // The card is used only when it is the default and is available, writeable and not
        // read-only; in every other case, UNKNOWN included, the internal files folder is used.
        if (forceInternal || !(type.equals(StorageType.REMOVABLE) && RemovableStorage.isAvailable() 
                && RemovableStorage.isWriteable() && !RemovableStorage.isReadOnly())) {
            subFolder = ExternalStorage.getExternalFilesDir(subDir);
        } else {
            subFolder = RemovableStorage.getRemovableFilesDir(subDir);
        }
        
        // A failing mkdirs is not reported; the path is returned anyway, and the download or move
        // fails later if the folder is missing.
        if (!subFolder.exists()) {
            if (subFolder.mkdirs()) {
                ElrorixLogger.d("FlxDownload", "DownloadHelper.createSubDir created " + subFolder);
            }
        }
        
        return subFolder.getAbsolutePath();
    }

    /**
     * Holds the downloaded size, the total size and the progress percentage
     * of a download. The percentage stays 0.0 when no total size is reported.
     */
    public static class DownloadProgressWrapper {
        /**
         * downloadedSize and totalSize are in bytes; progressPercentage runs from 0 to 100.
         */
        private long downloadedSize;
        private long totalSize;
        private double progressPercentage;
        
        public DownloadProgressWrapper(long downloadedSize, long totalSize, double progressPercentage) {
            this.downloadedSize = downloadedSize;
            this.totalSize = totalSize;
            this.progressPercentage = progressPercentage;
        }
        
        public long getDownloadedSize() {
            return this.downloadedSize;
        }
        
        public long getTotalSize() {
            return this.totalSize;
        }
        
        public double getProgressPercentage() {
            return this.progressPercentage;
        }
    }

    /**
     * A season sums bytes over every child with a recorded download in one DownloadManager query,
     * while single content queries its own id. Children at 50 of 100 MB and 0 of 300 MB give 50 of
     * 400 MB, which is 12.5 percent. Any exception is logged and the zero wrapper is returned.
     */
    public static DownloadProgressWrapper getMovieDownloadProgress(ContentLocker r) {
        DownloadProgressWrapper retValue = new DownloadProgressWrapper(0, 0, 0.0);

        // This function should not be called if the movie is being moved to an SD
        // card.
        try {
            Context context = ElrorixApplication.getContext();
            DownloadManager mdDownloadManager = (DownloadManager) context
                    .getSystemService(Context.DOWNLOAD_SERVICE);

            if (r.isSeason()) {
                if (r.getChildrenList() != null && r.getChildrenList().size() > 0) {
                    List<Long> downloadIds = new ArrayList<Long>();
                    long downloadId;
                    for (ContentLocker child : r.getChildrenList()) {
                        downloadId = ElrorixApplication.getDownloadingFilmDownloadId(child);

                        // Children whose id lookup gives -1 are left out; when none remain, no
                        // query runs and the zero wrapper is returned.
                        if (downloadId != -1) {
                            downloadIds.add(downloadId);
                        }
                    }

                    DownloadManager.Query query = null;
                    if (downloadIds.size() > 0) {
                        long[] longDownloadIds = new long[downloadIds.size()];
                        for (int i = 0; i < downloadIds.size(); i++) {
                            longDownloadIds[i] = downloadIds.get(i);
                        }

                        // setFilterById takes a varargs long array, so all child ids go into one
                        // query that returns a row per id found.
                        query = new DownloadManager.Query().setFilterById(longDownloadIds);
                    }

                    if (query != null) {
                        long totalRemoteSize = 0;
                        long totalDownloadedSize = 0;

                        Cursor c = mdDownloadManager.query(query);
                        if (c != null && c.moveToFirst()) {
                            c.moveToFirst();
                            while (!c.isAfterLast()) {
                                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                                totalDownloadedSize += c.getLong(columnIndex);
                                columnIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                                totalRemoteSize += c.getLong(columnIndex);
                                c.moveToNext();
                            }
                        }

                        if (c != null && !c.isClosed()) {
                            c.close();
                        }

                        // A child whose size is still -1 lowers the sum by one; the percentage is
                        // built only when the summed total is positive.
                        if (totalRemoteSize > 0.0) {
                            double percentage = ((double) totalDownloadedSize
                                    / (double) totalRemoteSize)
                                    * 100.0;
                            retValue =
                                new DownloadProgressWrapper(totalDownloadedSize, totalRemoteSize, percentage);
                        }
                    }
                }
            } else {
                // A reported total of -1 skips the branch below and leaves the zero wrapper; a
                // total of 200 with 25 downloaded gives 12.5.
                long downloadId = ElrorixApplication.getDownloadingFilmDownloadId(r);

                if (downloadId != -1) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);

                    Cursor c = mdDownloadManager.query(query);
                    long downloadedSize = -1;
                    long totalSize = -1;
                    if (c != null && c.moveToFirst()) {
                        int columnIndex = c
                                .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                        downloadedSize = c.getLong(columnIndex);
                        columnIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                        totalSize = c.getLong(columnIndex);

                        if (totalSize >= 0) {
                            double percentage = ((double) downloadedSize / (double) totalSize) * 100.0;
                            retValue =
                                new DownloadProgressWrapper(downloadedSize, totalSize, percentage);
                            // Closed here because the early return skips the close below.
                            c.close();
                            return retValue;
                        }
                    }

                    if (c != null && !c.isClosed()) {
                        c.close();
                    }
                }
            }
        } catch (Exception ex) {
            ElrorixLogger.e("FlxDownload",
                    "DownloadHelper.getMovieDownloadPercentage: " + ex.getMessage(), ex);
        }

        return retValue;
    }

    /**
     * Same lookup as getMovieDownloadProgress, but only the percentage is returned. For single
     * content a total of -1 gives -1.0, so callers can tell it from 0.0, which means no recorded
     * download or no row; a season gives 0.0 in both cases.
     */
    public static double getMovieDownloadPercentage(ContentLocker r) {
        double retValue = 0.0;

        // This function should not be called if the movie is being moved to an SD
        // card.
        try {
            Context context = ElrorixApplication.getContext();
            DownloadManager mdDownloadManager = (DownloadManager) context
                    .getSystemService(Context.DOWNLOAD_SERVICE);

            if (r.isSeason()) {
                if (r.getChildrenList() != null && r.getChildrenList().size() > 0) {
                    List<Long> downloadIds = new ArrayList<Long>();
                    long downloadId;
                    for (ContentLocker child : r.getChildrenList()) {
                        downloadId = ElrorixApplication.getDownloadingFilmDownloadId(child);

                        if (downloadId != -1) {
                            downloadIds.add(downloadId);
                        }
                    }

                    DownloadManager.Query query = null;
                    if (downloadIds.size() > 0) {
                        long[] longDownloadIds = new long[downloadIds.size()];
                        for (int i = 0; i < downloadIds.size(); i++) {
                            longDownloadIds[i] = downloadIds.get(i);
                        }

                        query = new DownloadManager.Query().setFilterById(longDownloadIds);
                    }

                    if (query != null) {
                        long totalRemoteSize = 0;
                        long totalDownloadedSize = 0;

                        Cursor c = mdDownloadManager.query(query);
                        if (c != null && c.moveToFirst()) {
                            c.moveToFirst();
                            while (!c.isAfterLast()) {
                                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                                totalDownloadedSize += c.getLong(columnIndex);
                                columnIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                                totalRemoteSize += c.getLong(columnIndex);
                                c.moveToNext();
                            }
                        }

                        if (c != null && !c.isClosed()) {
                            c.close();
                        }

                        if (totalRemoteSize > 0.0) {
                            retValue = ((double) totalDownloadedSize / (double) totalRemoteSize) * 100.0;
                        }
                    } else {
                        retValue = 0.0;
                    }
                }
            } else {
                long downloadId = ElrorixApplication.getDownloadingFilmDownloadId(r);
                if (downloadId == -1) {
                    retValue = 0.0;
                } else {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);

                    Cursor c = mdDownloadManager.query(query);
                    long downloadedSize = -1;
                    long totalSize = -1;
                    if (c != null && c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                        downloadedSize = c.getLong(columnIndex);
                        columnIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                        totalSize = c.getLong(columnIndex);

                        if (totalSize < 0) {
                            retValue = -1.0;
                        } else {
                            retValue = ((double) downloadedSize / (double) totalSize) * 100.0;
                        }
                    }

                    if (c != null && !c.isClosed()) {
                        c.close();
                    }
                }
            }
        } catch (Exception ex) {
            ElrorixLogger.e("FlxDownload",
                    "DownloadHelper.getMovieDownloadPercentage: " + ex.getMessage(), ex);
        }

        return retValue;
    }

    /**
     * True when the recorded download id has no row in DownloadManager. A season with no recorded
     * child ids builds no query and gives false, as does any exception.
     */
    public static boolean isDownloadDeleted (ContentLocker content) {
        boolean retVal = false;

        try {
            DownloadManager downloadManager = 
                (DownloadManager) ElrorixApplication.getContext().getSystemService(
                        Context.DOWNLOAD_SERVICE);

            DownloadManager.Query q = null;
            if (content.isSeason()) {
                if (content.getChildrenList() != null && content.getChildrenList().size() > 0) {
                    List<Long> downloadIds = new ArrayList<Long>();
                    long downloadId;
                    for (ContentLocker child : content.getChildrenList()) {
                        downloadId = ElrorixApplication.getDownloadingFilmDownloadId(child);

                        if (downloadId != -1) {
                            downloadIds.add(downloadId);
                        }
                    }

                    if (downloadIds.size() > 0) {
                        long[] longDownloadIds = new long[downloadIds.size()];
                        for (int i = 0; i < downloadIds.size(); i++) {
                            longDownloadIds[i] = downloadIds.get(i);
                        }

                        q = new DownloadManager.Query().setFilterById(longDownloadIds);
                    }
                }
            } else {
                // Non-season content is queried with whatever id is recorded, without the -1 check
                // applied to children.
                q = new DownloadManager.Query().setFilterById(
                        ElrorixApplication.getDownloadingFilmDownloadId(content));
            }

            if (q != null) {
                Cursor c = downloadManager.query(q);
                // For a season the result is true only when none of the queried ids has a row.
                if (c == null || !c.moveToFirst()) {
                    // set to true if the cursor is null
                    retVal = true;
                }

                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        } catch (Exception ex) {
            ElrorixLogger.e("FlxDownload", "DownloadHelper.isDownloadDeleted: " + ex.getMessage());
            retVal = false;
        }

        return retVal;
    }

    /**
     * Checked exception without a message, thrown by queryDownloadManagerForFile when the download
     * row exists but its status is not successful.
     */
    public static class DownloadFailException extends Exception {
        private static final long serialVersionUID = 2909L;
    }

    /**
     * Returns null when no movie is found or the file cannot be read; the storage type comes from
     * the path prefix and the size is File.length in bytes.
     */
    public static DownloadedMovieFileInfo findDownloadedMovieInfo(ContentLocker right) {
        DownloadedMovieFileInfo retVal = null;

        String movieFilePath = findDownloadedAsset(right, AssetFileType.MOVIE_FILE, null, false);
        if (movieFilePath != null) {
            StorageType storageType;
            String filePath = stripFileProtocol(movieFilePath);
            // Paths under the card's WV_DIR count as REMOVABLE; any other path counts as INTERNAL.
            if (filePath.startsWith(stripFileProtocol(RemovableStorage.getRemovableFilesDir(WV_DIR).getAbsolutePath()))) {
                storageType = StorageType.REMOVABLE;
            } else {
                storageType = StorageType.INTERNAL;
            }

            File f = new File(stripFileProtocol(movieFilePath));
            if (f.exists() && f.canRead()) {
                retVal = new DownloadedMovieFileInfo(movieFilePath, storageType, f.length());
            }
        }

        return retVal;
    }

    /**
     * Unlike findRemainingStorageSpace, any type other than INTERNAL, UNKNOWN included, reads the
     * card path; there is no availability check, and the int StatFs getters are widened to long
     * before multiplying.
     */
    public static long findRemainingSpace(StorageType storageType) {
        StatFs stat = new StatFs((storageType == StorageType.INTERNAL)
                ? android.os.Environment.getExternalStorageDirectory().getPath()
                : RemovableStorage.getRemovableStorageDirectory().getPath());
        long bytesAvailable = (long) stat.getAvailableBlocks() *
                (long) stat.getBlockSize();
        return bytesAvailable;
    }
    
    /**
     * The size lookup runs on a WorkerThreads thread, and the result reaches the handler as a
     * Message with what 0 and obj holding the boxed long, -1 on failure.
     */
    public static void getRemoteFileSize(final String url, final Handler callback) {
        WorkerThreads.instance().invokeLater(new Runnable() {
            @Override
            public void run() {
                long retVal = getRemoteFileSizeDirect(url);
                callback.sendMessage(Message.obtain(null, 0, retVal));
            }
        });
    }

    /**
     * Returns -1 for a malformed URL or an I/O error; otherwise whatever
     * HttpHelper.getRemoteFileSize reports.
     */
    public static long getRemoteFileSizeDirect(String url) {
        long retVal = -1;
        
        try {
            URL httpUrl = new URL(url);
            retVal = HttpHelper.getRemoteFileSize(httpUrl);
            ElrorixLogger.d("FlxDownload", "DownloadHelper.getRemoteFileSize " + url + " " + retVal);
        } catch (MalformedURLException ex) {
            ElrorixLogger.e("FlxDownload", "DownloadHelper.getRemoteFileSize " + url, ex);
        } catch (IOException ex) {
            ElrorixLogger.e("FlxDownload", "DownloadHelper.getRemoteFileSize " + url, ex);
        }

        return retVal;
    }
    
    
    /**
     * Immutable result of findDownloadedMovieInfo: the path as found, the storage it was classed
     * as and the file length in bytes.
     */
    public static class DownloadedMovieFileInfo {
        public final String filePath;
        public final StorageType storageType;
        public final long fileSize;
        
        public DownloadedMovieFileInfo(String filePath, StorageType storageType, long fileSize) {
            this.filePath = filePath;
            this.storageType = storageType;
            this.fileSize = fileSize;
        }
    }
    
    /**
     * UNKNOWN is the fallback for unmatched database strings; INTERNAL stands for the shared
     * external storage and REMOVABLE for the card.
     */
    public enum StorageType {
        INTERNAL,
        REMOVABLE,
        UNKNOWN;

        /**
         * Compares against the constant names exactly, case included, so "internal" or null gives
         * UNKNOWN.
         */
        public static StorageType match(String aDbString) {
            if (INTERNAL.name().equals(aDbString)) {
                return INTERNAL;
            } else if (REMOVABLE.name().equals(aDbString)) {
                return REMOVABLE;
            } else {
                return UNKNOWN;
            }
        }

        /**
         * A static overload taking an argument, not an override of Enum.toString, so
         * INTERNAL.toString() still yields "INTERNAL"; this one gives display labels and "Unknown"
         * for null or UNKNOWN.
         */
        public static String toString(StorageType aStorageType) {
            if (aStorageType == null) {
                return "Unknown";
            }
            switch (aStorageType) {
                case INTERNAL:
                    return "Device";
                case REMOVABLE:
                    return "SD Card";
                default:
                    return "Unknown";
            }
        }
    }

    /**
     * Indexed by digitGroups: 0 for bytes, 1 KB, 2 MB, 3 GB, 4 TB.
     */
    private static final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };

    /**
     * Lets readableFileSizeCustom pick the unit from the size.
     */
    public static String readableFileSize(long size) {
        return readableFileSizeCustom(size, null);
    }

    /**
     * Sizes of 0 or less give "0" with no unit. Without a custom unit the group is floor(log base
     * 1024 of size), so 1,572,864 bytes give group 2 and 1.5 MB, printed with "##0" as "2 MB"
     * under DecimalFormat's half-even rounding; 1,610,612,736 bytes give group 3 and "1.5 GB" with
     * "#.#".
     */
    public static String readableFileSizeCustom(long size, String customUnit) {
        if (size <= 0) {
            return "0";
        }

        int digitGroups;
        if (customUnit == null) {
            digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        } else {
            // "MB" forces group 2; any other non-null unit forces GB, so 524,288 bytes with "GB"
            // print as "0 GB".
            if (customUnit.equals("MB")) {
                digitGroups = 2;
            } else {
                digitGroups = 3;
            }
        }

        return new DecimalFormat(digitGroups < 3 ? "##0" : "#.#").format(size / Math
                .pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * True while downloadAssetsMigrationFromUSElrorix is running.
     */
    private static boolean bMigratingFTAssets = false;
    /**
     * Set true before the first listener notification of a migration and false before the last, so
     * listeners can read it from their callback.
     */
    public static boolean isFTAssetsMigrationInProgress() {
        return bMigratingFTAssets;
    }

    /**
     * Called with no arguments; implementations call isFTAssetsMigrationInProgress to learn the
     * state. Notifications come from the thread that runs the migration task.
     */
    public static interface AssetMigrationListener {
        public void onAssetMigrationStatusUpdate();
    }

    /**
     * Adding the same listener twice makes it notified twice; remove drops only the first
     * occurrence.
     */
    private static final List<AssetMigrationListener> assetMigrationListeners =
        new ArrayList<AssetMigrationListener>();
    public static void addAssetMigrationListener(AssetMigrationListener l) {
        assetMigrationListeners.add(l);
    }

    public static void removeAssetMigrationListener(AssetMigrationListener l) {
        assetMigrationListeners.remove(l);
    }

    /**
     * Listeners are called in the order they were added.
     */
    private static void notifyAssetMigrationListeners() {
        for (AssetMigrationListener l : assetMigrationListeners) {
            l.onAssetMigrationStatusUpdate();
        }
    }

    /**
     * Renames files in the internal WV_DIR whose names start with the content id, ES content id or
     * old CID prefix to the rights-id prefix, then marks the upgrade done; it returns at once when
     * the stored upgrade data is current for lastContentUpdate. Content id "c:9" and rights id
     * "r:7" turn "c_9_HD_en.wvm" into "r_7.wvm", since only the part from the last '.' is kept
     * after the new prefix.
     */
    public synchronized static void downloadAssetMigration(List<ContentLocker> contents,
            String lastContentUpdate) {
        UserUpgradeData upgradeData = UserUpgradeData.getCurrentUserUpgradeDataForKey(
                UserUpgradeData.UpgradeKey.UPGRADE_CID_TO_RID);
        if (upgradeData!=null && upgradeData.isUpToDate(lastContentUpdate)) {
            return;
        }
        
        File fTune = ExternalStorage.getExternalFilesDir(WV_DIR);
        // Listed before the exists check; a missing folder gives null, which the check further
        // down handles.
        File[] fTunemedias = fTune.listFiles();

        if (fTune.exists() && fTune.isDirectory()) {
            String[] filePrefixes;
            String newFileprefix;
            
            for (ElrorixContent c : contents) {
                ContentLocker content = (ContentLocker) c;
                
                // Slots for absent ids stay null and are skipped by the isEmpty test; for each
                // file the first matching prefix wins.
                filePrefixes = new String[3]; 
                filePrefixes[0] = getFileNamePrefix(content.getContentId(), AssetFileType.MOVIE_FILE, null);
                filePrefixes[1] = !StringHelper.isEmpty(content.getESContentId()) 
                        ? getFileNamePrefix(content.getESContentId(), AssetFileType.MOVIE_FILE, null) : null;
                filePrefixes[2] = !StringHelper.isEmpty(content.getOldCID()) 
                        ? getFileNamePrefix(content.getOldCID(), AssetFileType.MOVIE_FILE, null) : null;
                
                newFileprefix = getFileNamePrefix(content.getRightsId(), AssetFileType.MOVIE_FILE, null);
                
                if (fTunemedias != null && fTunemedias.length > 0) {
                    for (File f : fTunemedias) {
                        String filename = f.getName();            
                        
                        // don't worry about the sub_ files as they have the same name format as the media files
                        if (!filename.startsWith("sub_")){
                            // loop through all the file prefixes
                            for (String filePrefix : filePrefixes) {
                                if (!StringHelper.isEmpty(filePrefix) && filename.startsWith(filePrefix)) {
                                    // replace the filename prefix
                                    int pos = filename.lastIndexOf('.');
                                    String ext = filename.substring(pos);

                                    moveFile(f, new File(f.getParentFile().getPath() + File.separator + newFileprefix + ext));
                                    break;
                                }
                            }
                        }
                    }
                } // end fTunemedias
            } // end contents
        }
        
        // The upgrade is marked done even when some moves failed or the folder did not exist.
        UserUpgradeData.setCurrentUserUpgradeDataForKey(UserUpgradeData.UpgradeKey.UPGRADE_CID_TO_RID);
    }

    /**
     * Move the user's downloads from external folder to elrorix folder
     */
    public static void moveDownloadedFilesFromFTtoFV() {
        if (RemovableStorage.isAvailable() && RemovableStorage.isWriteable()
                && !RemovableStorage.isReadOnly()) {
            // both branches migrate the internal storage downloads
            moveFiles(false);
        } else {
            moveFiles(false);
        }
    }

    /**
     * With isSDCard false, the old folder is the fixed files/wv folder under the external storage
     * root and the targets are the current internal WV_DIR and its subtitle folder. Each file
     * whose base name has a mapping record is moved under that record's uvRightsId; files without
     * a record stay where they are.
     */
    private static void moveFiles(boolean isSDCard) {
        File fTune, fVflix, fVflixSub;

        if (isSDCard) {
            fTune = RemovableStorage.getElrorixTicketRemovableFilesDir(WV_DIR);

            fVflix = RemovableStorage.getRemovableFilesDir(WV_DIR);
            fVflixSub = RemovableStorage.getRemovableFilesDir(WV_DIR + "subtitle/");
        } else {
            fTune = new File(Environment.getExternalStorageDirectory(),
                    "/Android/data/net.elrorix.android/files/" + WV_DIR);

            fVflix = ExternalStorage.getExternalFilesDir(WV_DIR);
            fVflixSub = ExternalStorage.getExternalFilesDir(WV_DIR + "subtitle/");
        }

        // Targets are created before any move, since renameTo and the copy fallback both need the
        // parent folder.
        if (!fVflix.exists())
            fVflix.mkdirs();
        
        if (!fVflixSub.exists())
            fVflixSub.mkdirs();

        if (fTune.exists() && fTune.isDirectory()) {
            ElrorixUVRightsIDMappingDataSource idMappingDataSource =
                new ElrorixUVRightsIDMappingDataSource(ElrorixApplication.getContext());
            idMappingDataSource.open();

            DrmDownloadInfoDataSource drmDS =
                new DrmDownloadInfoDataSource(ElrorixApplication.getContext());
            drmDS.open();

            File[] fTunemedias = fTune.listFiles();
            if (fTunemedias != null && fTunemedias.length > 0) {
                // Rights files are collected and moved only after this first pass, so every media
                // and caption lookup by base name happens before any mapping record is deleted
                // below.
                List<File> rightFiles = new ArrayList<File>();
                for (File f : fTunemedias) {
                    String filename = f.getName();
                    f.setWritable(true);

                    // find the mapped rid for this old flix rid
                    int pos = filename.lastIndexOf('.');
                    // The base name is everything before the last '.', so "x_1.wvm" gives "x_1",
                    // which is looked up as the older rights id.
                    String flixRid = filename.substring(0, pos);

                    ElrorixUVRightsIDMapping map =
                        idMappingDataSource.getRidMappingByElrorixRid(flixRid);
                    if (map != null) {
                        // contruct the DrmDownloadInfo
                        DrmDownloadInfo info =
                            new DrmDownloadInfo(map.uvRightsId,
                                    map.downloadRight.getDownloadUri(), map.downloadRight.getLasp(),
                                    map.downloadRight.getLicenseProxy(),
                                    map.downloadRight.getDeviceId(), "-1",
                                    map.downloadRight.getDeviceId(), map.downloadRight.getDefinition());

                        // For uvRightsId "u:5" the targets are "u_5.mp4" or "u_5.wvm" in WV_DIR
                        // and "sub_u_5.ttml" in the subtitle folder, dropping any definition or
                        // language part.
                        String saveToVideoFileName = map.uvRightsId.replace(":", "_");
                        String saveToSubFileName = "sub_" + saveToVideoFileName;
                        // A DRM record is added only when the media move succeeds; caption moves
                        // write no record and their result is ignored, and files with other
                        // extensions are left in place.
                        if (filename.endsWith(EXTENSION_MP4)) {
                            if (moveFile(f, new File(fVflix.getPath() + "/" + saveToVideoFileName + EXTENSION_MP4))) {
                                drmDS.addToDB(info);
                            }
                        } else if (filename.endsWith(EXTENSION_WVM)) {
                            if (moveFile(f, new File(fVflix.getPath() + "/" + saveToVideoFileName + EXTENSION_WVM))) {
                                drmDS.addToDB(info);
                            }
                        } else if (filename.endsWith(EXTENSION_CAPTION)) {
                            moveFile(f, new File(fVflixSub.getPath() + "/" + saveToSubFileName + EXTENSION_CAPTION));
                        } else if (filename.endsWith(EXTENSION_RIGHT)) {
                            rightFiles.add(f);
                        }
                    }
                }
                
                for (File rightsFile : rightFiles) {
                    // find the mapped rid for this old flix rid
                    int pos = rightsFile.getName().lastIndexOf('.');
                    String flixRid = rightsFile.getName().substring(0, pos);

                    // Rights files keep their old name in the new folder; the mapping record is
                    // deleted only when that move succeeds.
                    if (moveFile(rightsFile, new File(fVflix.getPath() + "/" + rightsFile.getName()))) {
                        idMappingDataSource.deleteMappingByFlixRightsId(flixRid);
                    }
                }
            }// end fTunemedias if
            idMappingDataSource.close();
            drmDS.close();
        } // end fTune if
    }

    /**
     * Tries a rename first; if that fails and the destination does not exist, copies through file
     * channels and deletes the source. An existing destination gives false with both files
     * untouched. A source that cannot be deleted after copying is only logged, and the result
     * stays true.
     */
    private static boolean moveFile(File srcFile, File dstFile) {
        boolean result = true;

        if (!srcFile.renameTo(dstFile)) {

            if (!dstFile.exists()) {
                try {
                    FileChannel inChannel =
                        new FileInputStream(srcFile).getChannel();
                    FileChannel outChannel =
                        new FileOutputStream(dstFile).getChannel();

                    try {
                        // copy in blocks of at most 256 MB
                        long blockSize = Math.min(268435456L, inChannel.size());

                        long position = 0;
                        // The loop ends when transferFrom returns 0. With a 600 MB source and 256
                        // MB blocks, calls at 0, 256 and 512 MB copy 256, 256 and 88 MB; the call
                        // at 768 MB lies past the destination's 600 MB size, transfers nothing and
                        // stops the loop.
                        while (outChannel.transferFrom(inChannel, position, blockSize) > 0) {
                            position += blockSize;
                        }
                    } finally {
                        if (inChannel != null) {
                            inChannel.close();
                        }
                        if (outChannel != null) {
                            outChannel.close();
                        }
                    }
                    // The source is removed only after both channels are closed.
                    if (!srcFile.delete()) {
                        ElrorixLogger.d("FlxDownload", "failed deleting file " +srcFile.getAbsolutePath());
                    }
                } catch (Exception exception) {
                    ElrorixLogger.d("FlxDownload", "failed moving file from : "
                            + srcFile.getAbsolutePath() + " to : "
                            + dstFile.getAbsolutePath());
                    result = false;
                }

            } else {
                result = false;
            }
        }
        
        return result;
    }

    /**
     * Runs as a Worker task that returns null. It raises the flag and notifies, scans the older
     * folders for base names grouped as media, caption and rights files, asks the database which
     * names lack a mapping, fetches translations for those through ContentDAO and stores them with
     * the file paths, then moves the files and lowers the flag.
     */
    public static void downloadAssetsMigrationFromUSElrorix(
            ResultListener<Object> downloadAssetMigrationListener) {
        Worker.execute(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                bMigratingFTAssets = true;
                notifyAssetMigrationListeners();

                List<String> usFlixRIDs = new ArrayList<String>();
                HashMap<String, String> captionFileMap = new HashMap<String, String>();
                HashMap<String, String> rightsFileMap = new HashMap<String, String>();
                HashMap<String, String> mediaFileMap = new HashMap<String, String>();

                String filename;
                int pos;
                String rid;
                
                File [] fVflixDirs;
                File usFlixDir;
                
                if (RemovableStorage.isAvailable()
                        && RemovableStorage.isWriteable()
                        && !RemovableStorage.isReadOnly()) {
                    // The card's older folder is scanned only when the card is available,
                    // writeable and not read-only; the internal older folder is included in both
                    // cases.
                    fVflixDirs = new File[] { 
                            new File(Environment.getExternalStorageDirectory(),
                                    "/Android/data/net.elrorix.android/files/" + WV_DIR),
                            RemovableStorage.getElrorixTicketRemovableFilesDir(WV_DIR) 
                    };
                } else {
                    fVflixDirs = new File[] { 
                            new File(Environment.getExternalStorageDirectory(),
                                    "/Android/data/net.elrorix.android/files/" + WV_DIR) 
                    };
                }

                for (File usFDir : fVflixDirs) {
                    usFlixDir = usFDir;
                    if (usFlixDir.exists() && usFlixDir.isDirectory()) {
                        File[] fTunemedias = usFlixDir.listFiles();
                        if (fTunemedias != null && fTunemedias.length > 0) {
                            for (File f : fTunemedias) {
                                filename = f.getName();
                                pos = filename.lastIndexOf('.');
                                // The base name before the last '.' is the older id; a name seen
                                // in both folders is listed once.
                                rid = filename.substring(0, pos);

                                if (!usFlixRIDs.contains(rid)) {
                                    usFlixRIDs.add(rid);
                                }

                                // Paths are keyed by base name, so when a name exists in both
                                // folders the card, scanned second, overwrites the internal path.
                                if (filename.endsWith(EXTENSION_MP4) || filename.endsWith(EXTENSION_WVM)) {
                                    mediaFileMap.put(rid, f.getAbsolutePath());
                                } else if (filename.endsWith(EXTENSION_CAPTION)) {
                                    captionFileMap.put(rid, f.getAbsolutePath());
                                } else if (filename.endsWith(EXTENSION_RIGHT)) {
                                    rightsFileMap.put(rid, f.getAbsolutePath());
                                }
                            }
                        } // end fTunemedias if
                    }
                }

                if (usFlixRIDs != null && usFlixRIDs.size() > 0) {
                    ElrorixUVRightsIDMappingDataSource ridsTanslationDS =
                        new ElrorixUVRightsIDMappingDataSource(
                                ElrorixApplication.getContext());
                    ridsTanslationDS.open();

                    // only need to get the ones we don't have yet
                    usFlixRIDs = ridsTanslationDS.filterNonTranslatedRids(usFlixRIDs);

                    if (usFlixRIDs.size() > 0) {
                        HashMap<String, String> result =
                            ContentDAO.getElrorixRightsIdsTranslation(usFlixRIDs);
                        // A null translation result stores nothing for those names.
                        if (result != null) {
                            ridsTanslationDS.addRidsMappingIntoDB(result, mediaFileMap,
                                    captionFileMap, rightsFileMap);
                        }
                    }

                    ridsTanslationDS.close();
                }

                // Runs after the records are stored because moveFiles looks up each file's mapping
                // by its base name.
                moveDownloadedFilesFromFTtoFV();
                bMigratingFTAssets = false;
                notifyAssetMigrationListeners();
                return null;
            }
        }, downloadAssetMigrationListener);
    }

    public static ElrorixConfig.LanguageObj getDownloadedAudioLocale(ContentLocker requestRight) {
        return getDownloadedLocale(requestRight, AssetFileType.MOVIE_FILE);
    }

    public static ElrorixConfig.LanguageObj getDownloadedSubtitleLocale(ContentLocker requestRight) {
        return getDownloadedLocale(requestRight, AssetFileType.SUBTITLE_FILE);
    }

    /**
     * The locale comes from the end of the found file name; for subtitles a missing file or
     * unknown locale gives the subtitle-off entry, for movies it gives null.
     */
    private static ElrorixConfig.LanguageObj getDownloadedLocale(ContentLocker requestRight,
            AssetFileType assetFileType) {
        ElrorixConfig.LanguageObj lanObj = getDownloadedFileLocale(
                findDownloadedAsset(requestRight, assetFileType, null, false));
        if (lanObj == null && assetFileType == AssetFileType.SUBTITLE_FILE) {
            lanObj = ElrorixConfig.LanguageObj.getSubtitleOffObj();
        }
        return lanObj;
    }

    /**
     * Strips the extension and returns the first configured language whose locale the remaining
     * path ends with: ".../a_1_HD_en.wvm" becomes ".../a_1_HD_en", which ends with "en". If one
     * locale ends another, list order decides, and no '_' before the locale is required.
     */
    private static ElrorixConfig.LanguageObj getDownloadedFileLocale(String foundFile2) {
        // if foundFile2 has a locale at tail, then the language can be
        // determined
        if (!StringHelper.isEmpty(foundFile2)) {
            int pos = foundFile2.lastIndexOf('.');
            String foundFile = foundFile2.substring(0, pos);

            List<ElrorixConfig.LanguageObj> langList =
                ElrorixApplication.getElrorixConfig().getLanguageObjList();

            for (ElrorixConfig.LanguageObj obj : langList) {
                if (foundFile.endsWith(obj.getLocale())) {
                    return obj;
                }
            }
        }
        
        return null;
    }

    public static PhysicalAsset.Definition getDownloadedMovieDefinition(ContentLocker requestRight) {
        String foundFile2 = findDownloadedAsset(requestRight, AssetFileType.MOVIE_FILE, null, false);

        return getDownloadedMovieFileDefinition(foundFile2);
    }

    /**
     * Needs a locale match first; with locale "en", ".../a_1_HD_en.wvm" is cut before "_en." to
     * ".../a_1_HD", which ends with the HD string. A file without a recognised locale gives null
     * even if it names a definition.
     */
    private static PhysicalAsset.Definition getDownloadedMovieFileDefinition(String foundFile2) {
        PhysicalAsset.Definition def = null;
        String lanStr = null;

        ElrorixConfig.LanguageObj langObj = getDownloadedFileLocale(foundFile2);
        if (langObj != null) {
            int pos = foundFile2.lastIndexOf('.');
            lanStr = langObj.getLocale();
            String filename = foundFile2.substring(0, pos - lanStr.length() - 1);

            if (filename.endsWith(PhysicalAsset.Definition.HD.toString())) {
                def = PhysicalAsset.Definition.HD;
            } else if (filename.endsWith(PhysicalAsset.Definition.SD.toString())) {
                def = PhysicalAsset.Definition.SD;
            }
        }

        return def;
    }

    /**
     * Copies a downloaded movie file and its subtitle file from internal
     * storage to the SD card and deletes the internal copies.
     * 
     * @param filePath
     *            : the file uri of the downloaded movie file.
     * @param moveDownloadToSDCardListener
     *            : the result listener for the return filePath value. The
     *            return value is either the same filePath that the user passes
     *            in or the new filepath
     */
    public static void moveDownloadedFileToSDCard(final String filePath,
            ResultListener<String> moveDownloadToSDCardListener) {
        // Copies the movie and, if found, its subtitle to the card, deleting each source after its
        // copy, then removes any further internal match for the rights id. The listener receives
        // the card path, the given path when nothing was copied, or the card movie path when a
        // later step failed.
        Worker.execute(new Callable<String>() {
            @Override
            public String call() throws Exception {
                ElrorixLogger.d("FlxSDCard", "moving file to SD card ");
                String subDir = filePath.replace("file://" + ExternalStorage.getExternalFilesDir("").getAbsolutePath() + "/", "");
                if (subDir.indexOf('/') != -1) {
                    subDir = subDir.substring(0, subDir.indexOf('/'));
                } else {
                    subDir = "";
                }
		        File inFile = new File(stripFileProtocol(filePath));
		        String rid = DownloadHelper.getRightsIdFromDownloadedFilename(inFile.getName());
		        // The subtitle is looked for only on internal storage in the current layout, using
		        // the rights id recovered from the movie name.
		        String subtitlePath = searchForNonLockNonRightFile(rid, AssetFileType.SUBTITLE_FILE, null, WV_DIR + "subtitle/", true, true, false);
		        File subtitleInFile = null;
		        if (!StringHelper.isEmpty(subtitlePath)) {
		            subtitleInFile = new File(stripFileProtocol(subtitlePath));
		        }
                // Output names follow input order, so index 0 is the movie and index 1 the
                // subtitle when present.
                File[] inputFiles = subtitleInFile!=null? new File[] { inFile, subtitleInFile } : new File[] { inFile };
                String[] outputFileNames;
                if (subtitleInFile!=null) {
                    outputFileNames = new String[] { 
                            RemovableStorage.getRemovableFilesDir(subDir).getAbsolutePath() + "/" + inFile.getName(), 
                            RemovableStorage.getRemovableFilesDir(WV_DIR + "subtitle/").getAbsolutePath() + "/" 
                                    + subtitleInFile.getName()
                    };
                } else {
                    outputFileNames = new String[] { 
                            RemovableStorage.getRemovableFilesDir(subDir).getAbsolutePath() + "/" + inFile.getName() 
                            };
                }

                boolean bFileMoved = false;
                String outputFilePath = filePath;
                try {
                    for (int i=0; i<inputFiles.length; i++) {
                        File srcFile = inputFiles[i];
                        String dstFileName = outputFileNames[i];
                        // The card may not hold the app's download folders yet.
                        new File(dstFileName).getParentFile().mkdirs();
                        FileChannel inChannel = new FileInputStream(srcFile).getChannel();
        		        FileChannel outChannel = new FileOutputStream(dstFileName).getChannel();

        		        // copy in blocks of at most 256 MB
        		        long blockSize = Math.min(268435456L, inChannel.size());

        		        long position = 0;
        		        while (outChannel.transferFrom(inChannel, position, blockSize) > 0) {
        		            position += blockSize;
        		        }

            	        if (inChannel != null) {
            	            inChannel.close();
            	        }

            	        if (outChannel != null) {
            	            outChannel.close();
            	        }

            	        // Set after the movie copy, so a failure while copying the subtitle keeps
            	        // the movie on the card.
            	        bFileMoved = true;
            	        srcFile.delete();
                    }

        	        // do some cleanup on the other files
        	        ElrorixLogger.d("FlxSDCard", "rights Id = " + rid);
        	        // The moved sources are already deleted, so this finds only another internal
        	        // movie or subtitle file still matching the rights-id prefix, if any.
        	        deleteDownloadedMovieAfterMovingToSDCard(rid);

            	    // The SD card path is returned once the movie file has moved; otherwise the
            	    // caller gets back the path it passed in.
            	    outputFilePath = "file://" + RemovableStorage.getRemovableFilesDir(subDir).getAbsolutePath() + "/" + inFile.getName();
                } catch (Exception exception) {
                    ElrorixLogger.d("FlxSDCard", "moving file failed ");

                    if (!bFileMoved) {
                        for (String path : outputFileNames) {
                            File f = new File(stripFileProtocol(path));
                            f.delete();
                        }
                    } else {
                        outputFilePath = "file://" + outputFileNames[0];
                    }
                }

                return outputFilePath;
            }
        }, moveDownloadToSDCardListener);
    }

	public static boolean shouldMoveDownloadtoSDCard (String filePath) {
	    // move file to sd card if the media file currently is located in internal storage
	    // if the sdcard is selected as the default target
	    boolean isInInternalStorage = 
	        filePath.contains("file://" + ExternalStorage.getExternalFilesDir("").getAbsolutePath() + "/");
	    return isInInternalStorage && ElrorixApplication.getDownloadStorageType().equals(StorageType.REMOVABLE);
	}

	/**
	 * Picks the "sub_" prefix for subtitles and, in the older-layout search, which extensions are
	 * accepted.
	 */
	private enum AssetFileType {
	    MOVIE_FILE,
	    SUBTITLE_FILE
	}
}
