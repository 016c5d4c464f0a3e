/*
 * Locates the removable (secondary) external storage and reads, writes, lists and deletes files in
 * subdirectories under it. The directory is found in one of two ways depending on API level. At 19
 * and above it is taken from the second entry of Context.getExternalFilesDirs on every call. Below
 * 19 it comes from the static removableStorageDirectory, which verifyRemovableStoragePaths fills
 * by matching candidate paths against /proc/mounts. Those candidates are POTENTIAL_PATHS, built
 * once at class load from device flags and /system/etc/vold.fstab. The file operations first check
 * isAvailable and, for writes, reads and deletes, isReadOnly, and they report failure by returning
 * false or null rather than throwing.
 */
package net.elrorix.android.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.analytics.Trackers;
import net.elrorix.android.util.utils.F;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.Properties;

/**
 * Utilities for accessing "removable" storage on devices which separate
 * accessible external and application-private external storage.
 */
public class RemovableStorage {
    
    /**
     * Suffix appended below API 19 to the card root. It ends in "/", so a subDir is concatenated
     * directly after it.
     */
    final static private String REMOVABLE_STORAGE_PATH = "/Android/data/com.elrorix.video/files/";
    private final static String ANDROID_DATA = "/Android/data/";
    
    
    /**
     * Candidate mount points, fixed once during class initialization. An empty set turns
     * verifyRemovableStoragePaths into a no-op.
     */
    private final static Set<String> POTENTIAL_PATHS =
            findPotentialRemovableStoragePaths();
    
    /**
     * Card root used below API 19. It stays null until a candidate is matched against a mount
     * point.
     */
    private static File removableStorageDirectory = null;
    
    @SuppressLint("SdCardPath")
    private static Set<String> findPotentialRemovableStoragePaths() {
        // A device counts as a phone only when neither Properties codepath flag is set. Candidates
        // are added only for the manufacturer string tested below.
        boolean isGtv = Properties.instance().isGoogleTvCodepath();
        boolean isHcTablet = Properties.instance().isHoneycombTabletCodepath();
        boolean isPhone = !isGtv && !isHcTablet;
        Set<String> potentialRemovableStoragePaths = new HashSet<String>();
        if (isPhone && "samsung".equals(F.MANUFACTURER)) {
            potentialRemovableStoragePaths.add("/storage/extSdCard");
            potentialRemovableStoragePaths.add("/mnt/sdcard/external_sd");
        }
        if (isHcTablet && "samsung".equals(F.MANUFACTURER)) {
            potentialRemovableStoragePaths.add("/storage/extSdCard");
            potentialRemovableStoragePaths.add("/mnt/sdcard/extStorages");
            potentialRemovableStoragePaths.add("/mnt/sdcard/extStorages/SdCard");
        }
        
        // With no candidates the empty set is returned as is, and the vold file is not read.
        if (!potentialRemovableStoragePaths.isEmpty()) {
            Set<String> removableStoragePaths = new HashSet<String>();
            // Keeps only the candidates that the vold file also lists, so a candidate absent from
            // vold.fstab is dropped.
            for (String potentialPath : scanVoldFile()) {
                if (potentialRemovableStoragePaths.contains(potentialPath)) {
                    ElrorixLogger.d("FlxMain", "RemovableStorage." +
                            "findPotentialRemovableStoragePaths Valid removable " +
                            "storage path: " + potentialPath);
                    removableStoragePaths.add(potentialPath);
                }
            }
            // Only an unambiguous single match is taken as the directory here. With two or more,
            // the choice is left to the mounts check.
            if (removableStoragePaths.size() == 1) {
                removableStorageDirectory = new File((String)
                        removableStoragePaths.toArray()[0]);
                ElrorixLogger.d("FlxMain", "RemovableStorage." +
                        "findPotentialRemovableStoragePaths Removable storage " +
                        "path determined: " +
                        removableStorageDirectory.getPath());
            }
            // The returned set is narrowed to the vold-confirmed paths. It can be empty when the
            // vold file is missing or lists none of them.
            potentialRemovableStoragePaths = removableStoragePaths;
        }
        return potentialRemovableStoragePaths;
    }
    
    /**
     * Returns the card root, or null when none is known. Callers must handle null on both API
     * branches.
     */
    public static File getRemovableStorageDirectory() {
    	File storageDirectory = null;
    	if(F.API_LEVEL >= 19) {
    		storageDirectory = getRemovableStorageDirectoryKitKat();
    	} else {
    		storageDirectory = removableStorageDirectory;
    	}
    	return storageDirectory;
    }
    
    // api19
    private static File getRemovableStorageDirectoryKitKat() {
        File sdCardPath = getRemovableFilesDirKitKat();
        if(sdCardPath != null && sdCardPath.getPath().contains("/Android/data/")) {
        	// Keeps the text before the app-data segment. For example,
        	// "/storage/card1/Android/data/pkg/files" gives "/storage/card1".
        	return new File(sdCardPath.getPath().split("/Android/data/")[0]);
        } else {
        	return null;
        }
    }

    public static File getRemovableFilesDir(String subDir) {
    	File sdCardPathDir = null;
    	if (F.API_LEVEL >= 19) {
    		sdCardPathDir = getRemovableFilesDirKitKat(subDir);
    	} else {
    		// File(File, String) treats a null parent as absent. So without a known root this
    		// yields the root-relative "/Android/data/com.elrorix.video/files/<subDir>". With root
    		// "/storage/extSdCard" and subDir "dl", it yields
    		// "/storage/extSdCard/Android/data/com.elrorix.video/files/dl".
    		sdCardPathDir = new File(removableStorageDirectory, REMOVABLE_STORAGE_PATH + subDir);
    	}
    	return sdCardPathDir;
    }

    // api19
    private static File getRemovableFilesDirKitKat(String subDir) {
        File sdCardPath = getRemovableFilesDirKitKat();
        // When no secondary directory exists, sdCardPath is null, and the result is just subDir as
        // a relative path.
        File origDir = new File(sdCardPath, subDir);
        return origDir;
    }
    
    
    // api 19
    public static File getElrorixTicketRemovableFilesDir(String subDir) {
    	File stickerFilesDir = null;
    	if(F.API_LEVEL >= 19) {
    		stickerFilesDir = getElrorixTicketRemovableFilesDirKitKat(subDir);
    	} else {
    		// Below 19 the fixed "wv" folder under the other package is returned, whatever subDir
    		// is.
    		stickerFilesDir = new File(removableStorageDirectory, "/Android/data/net.elrorix.android/files/wv/");
    	}
    	return stickerFilesDir;
    }

    // api 19
    private static File getElrorixTicketRemovableFilesDirKitKat(String subDir) {
        File sdCardPath = getRemovableFilesDirKitKat();
        // Swaps the package segment so the path points at the other package's folder on the same
        // card, e.g. ".../data/com.elrorix.video/files" becomes
        // ".../data/net.elrorix.android/files".
        String foldername = sdCardPath == null ? null : sdCardPath.getAbsolutePath().replace("com.elrorix.video", "net.elrorix.android");
        // A null foldername makes File(String, String) return subDir alone.
        File origDir = new File(foldername, subDir);
        return origDir;
    }

    
    // api 19
    private static File getRemovableFilesDirKitKat() {
        File sdCardPath = null;
        Context context = ElrorixApplication.getContext();
        // getExternalFilesDirs lists the primary storage first. Entries can be null when a volume
        // is unavailable, hence the null check on index 1.
        File[] externalStorages = context.getExternalFilesDirs(null);
        if(externalStorages.length >=2){
	        sdCardPath = externalStorages[1];
	        // A missing or null secondary entry becomes null, so callers test a single null value.
	        if(sdCardPath == null || !sdCardPath.exists()) {
	        	sdCardPath = null;
	        }
        }
        return sdCardPath;
    }

    
    public static boolean writeFile(String content, String subDir, String fileName) {
        // Writes need a present, writable card. Otherwise a warning is logged and false is
        // returned without touching the file system.
        if (isAvailable() && !isReadOnly()) {
            File dir = getRemovableFilesDir(subDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, fileName);
            OutputStream out = null;
            boolean success = false;
            try {
                out = new FileOutputStream(file);
                // Uses the platform default charset; readFile decodes with the same default, so
                // the pair round-trips.
                out.write(content.getBytes());
                out.flush();
                // Set only after write and flush both succeed. Any exception leaves it false, and
                // the stream is still closed in finally.
                success = true;
            } catch (IOException ioe) {
                ElrorixLogger.w("FlxMain", "RemovableStorage.writeFile " +
                        file, ioe);
            } catch (Exception e) {
                ElrorixLogger.w("FlxMain", "RemovableStorage.writeFile " +
                        file, e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ioe) {
                        // ignored
                    }
                }
            }
            ElrorixLogger.d("FlxMain", "RemovableStorage.writeFile " + file +
                    (success ? " successful" : " failed"));
            return success;
        }
        ElrorixLogger.w("FlxMain", "RemovableStorage.writeFile storage " +
                "unavailable or read-only");
        return false;
    }
    
    public static String readFile(String subDir, String fileName) {
        // Builds the path as the directory's string form plus "/" plus fileName, then defers to
        // the single-argument overload.
        return readFile(getRemovableFilesDir(subDir) + "/" + fileName);
    }
    
    public static String readFile(String localUri) {
        // Reads are refused when isReadOnly reports a read-only card, just like writes. In that
        // case null is returned.
        if (isAvailable() && !isReadOnly()) {
            String path = DownloadHelper.stripFileProtocol(localUri);
            String content = null;
            File file = new File(path);
            if (!file.exists()) {
                ElrorixLogger.d("FlxMain", "RemovableStorage.readFile " +
                        file + " not found");
            } else {
                InputStream input = null;
                try {
                    input = new BufferedInputStream(new FileInputStream(file));
                    // HttpHelper.streamToByteArray reads the whole stream into memory, so an empty
                    // file gives "" and not null.
                    content = new String(HttpHelper.streamToByteArray(input));
                } catch (FileNotFoundException fnfe) {
                    ElrorixLogger.w("FlxMain", "RemovableStorage.readFile " +
                            file, fnfe);
                } catch (IOException ioe) {
                    ElrorixLogger.w("FlxMain", "RemovableStorage.readFile " +
                            file, ioe);
                } catch (Exception e) {
                    ElrorixLogger.w("FlxMain", "RemovableStorage.readFile " +
                            file, e);
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException ioe) {
                            // ignored
                        }
                    }
                }
            }
            // Null here means the file was missing or reading failed; both cases are logged.
            return content;
        }
        ElrorixLogger.w("FlxMain", "RemovableStorage.readFile storage " +
                "unavailable or read-only");
        return null;
    }
    
    /**
     * Checks only availability, not isReadOnly, so a read-only card can still report existing
     * files.
     */
    public static boolean findFile(String localUri) {
        if (!isAvailable()) {
            ElrorixLogger.w("FlxMain", "RemovableStorage.findFile storage " +
                    "unavailable");
            return false;
        }
        String path = DownloadHelper.stripFileProtocol(localUri);
        File file = new File(path);
        return file.exists();
    }
    
    /**
     * Returns full paths of the names in subDir that end with fileExtension. The match is
     * case-sensitive: ".mp4" matches "a.mp4" but not "a.MP4". Null means the storage is
     * unavailable or the directory is absent, while an empty collection means nothing matched.
     */
    public static Collection<String> findFiles(String subDir, String fileExtension) {
        if (!isAvailable()) {
            ElrorixLogger.w("FlxMain", "RemovableStorage.findFiles storage " +
                    "unavailable");
            return null;
        }
        File dir = getRemovableFilesDir(subDir);
        if (dir.exists()) {
            String[] fileNames = dir.list();
            Collection<String> localUris = new ArrayList<String>(fileNames.length);
            for (String fileName : fileNames) {
                if (fileName.endsWith(fileExtension)) {
                    localUris.add(dir + "/" + fileName);
                }
            }
            return localUris;
        }
        return null;
    }
    
    public static boolean deleteFile(String subDir, String fileName) {
        return deleteFile(getRemovableFilesDir(subDir) + "/" + fileName);
    }
    
    /**
     * Returns true only if the file existed and File.delete succeeded. A missing file returns
     * false without a log line.
     */
    public static boolean deleteFile(String localUri) {
        if (isAvailable() && !isReadOnly()) {
            String path = DownloadHelper.stripFileProtocol(localUri);
            File file = new File(path);
            if (file.exists()) {
                if (file.delete()) {
                    ElrorixLogger.d("FlxMain", "RemovableStorage.deleteFile " +
                            "removed " + file);
                    return true;
                }
            }
        } else {
            ElrorixLogger.w("FlxMain", "RemovableStorage.deleteFile storage " +
                    "unavailable or read-only");
        }
        return false;
    }
    
    /**
     * isExternalStorageRemovable requires API 9. A removable primary storage makes this false, so
     * the card is used only beside built-in primary storage.
     */
    @TargetApi(9)
    public static boolean isAvailable() {
    	if(F.API_LEVEL >= 19) {
    		File secondaryExternalStorage = getRemovableFilesDirKitKat();
    		return !Environment.isExternalStorageRemovable() && (secondaryExternalStorage != null && secondaryExternalStorage.exists());
    	} else {
    		// isMounted is evaluated before the null test because it may fill
    		// removableStorageDirectory through verifyRemovableStoragePaths.
    		return !Environment.isExternalStorageRemovable() &&
    				isMounted() &&
    				removableStorageDirectory != null &&
    				removableStorageDirectory.exists();
    	}
    }

    /**
     * True only for a directory that is readable but not writable. A null directory yields false,
     * which is why callers also check isAvailable.
     */
    public static boolean isReadOnly() {
    	if(F.API_LEVEL >= 19) {
    		File secondaryExternalStorage = getRemovableFilesDirKitKat();
    		return secondaryExternalStorage != null && 
    				secondaryExternalStorage.canRead() && 
    				!secondaryExternalStorage.canWrite();
    	} else {
    		return removableStorageDirectory != null &&
    				removableStorageDirectory.canRead() &&
    				!removableStorageDirectory.canWrite();
    	}
    }
    
    public static boolean isWriteable() {
    	if(F.API_LEVEL >= 19) {
    		File secondaryExternalStorage = getRemovableFilesDirKitKat();
    		return secondaryExternalStorage != null && 
    				secondaryExternalStorage.canWrite();
    	} else {
	        return removableStorageDirectory != null &&
	                removableStorageDirectory.canWrite();
    	}
    }

    /**
     * The comparison is on exact path strings, so "/mnt/sdcard/" with a trailing slash would not
     * equal the mount point "/mnt/sdcard".
     */
    private static boolean isMounted() {
        if (removableStorageDirectory == null) {
            verifyRemovableStoragePaths();
        }
        if (removableStorageDirectory != null) {
            for (String path : scanMountsFile()) {
                if (path.equals(removableStorageDirectory.getPath())) {
                    ElrorixLogger.d("FlxMain", 
                            "RemovableStorage.isMounted Removable storage path " +
                            "mounted: " + path);
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Ensures a validated path is available.
     */
    public static void verifyRemovableStoragePaths() {
        // Sets the directory at most once. It uses the first mounted candidate found, in HashSet
        // iteration order, and later calls return immediately.
        if (removableStorageDirectory == null &&
                !POTENTIAL_PATHS.isEmpty()) {
            for (String path : scanMountsFile()) {
                if (POTENTIAL_PATHS.contains(path)) {
                    ElrorixLogger.d("FlxMain", "RemovableStorage." +
                            "verifyRemovableStoragePaths Removable storage " +
                            "path verified: " + path);
                    removableStorageDirectory = new File(path);
                    break;
                }
            }
        }
    }
    
    /**
     * Gets the mounted storage paths by reading /proc/mounts.
     * 
     * @note /dev/block/vold/179:25 /mnt/sdcard vfat rw,dirsync,nosuid,nodev,noexec,relatime,uid=1000,gid=1015,fmask=0602,dmask=0602,allow_utime=0020,codepage=cp437,iocharset=iso8859-1,shortname=mixed,utf8,errors=remount-ro 0 0
     */
    private static Set<String> scanMountsFile() {
        Set<String> mountedPaths = new HashSet<String>();
        Scanner scanner = null;
        try {
            File mountFile = new File("/proc/mounts");
            if (!mountFile.exists()) {
                ElrorixLogger.d("FlxMain", "RemovableStorage." +
                        "scanMountsFile no mounts file");
                return mountedPaths;
            }
            scanner = new Scanner(mountFile);
            String line;
            while (scanner.hasNext()) {
                line = scanner.nextLine();
                // Only vold-managed block devices are considered. The mount point is the second
                // whitespace-separated field, so the documented sample line yields "/mnt/sdcard".
                if (line.startsWith("/dev/block/vold")) {
                    String[] blocks = line.split("\\s");
                    if (blocks.length > 1) {
                        String path = blocks[1];
                        ElrorixLogger.d("FlxMain", "RemovableStorage." +
                                "scanMountsFile mount path found: " + path);
                        mountedPaths.add(path);
                    }
                }
            }
        } catch (Exception e) {
            ElrorixLogger.e("FlxMain", "RemovableStorage." +
                    "scanMountsFile", e);
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        return mountedPaths;
    }
    
    /**
     * Gets potential storage paths by reading /system/etc/vold.fstab.
     * 
     * @note dev_mount sdcard /mnt/sdcard 0
     */
    private static Set<String> scanVoldFile() {
        Set<String> potentialRemovableStoragePaths = new HashSet<String>();
        Scanner scanner = null;
        try {
            File voldFile = new File("/system/etc/vold.fstab");
            if (!voldFile.exists()) {
                ElrorixLogger.d("FlxMain", "RemovableStorage." +
                        "scanVoldFile no vold file");
                return potentialRemovableStoragePaths;
            }
            scanner = new Scanner(voldFile);
            String line, potentialPath;
            while (scanner.hasNext()) {
                line = scanner.nextLine();
                if (line.startsWith("dev_mount")) {
                    // The path is the third field, so "dev_mount sdcard /mnt/sdcard 0" gives
                    // "/mnt/sdcard". A dev_mount line with fewer than three fields throws, which
                    // stops the scan with the paths found so far.
                    potentialPath = line.split("\\s")[2];
                    ElrorixLogger.d("FlxMain", "RemovableStorage." +
                            "scanVoldFile vold path found: " + potentialPath);
                    potentialRemovableStoragePaths.add(potentialPath);
                }
            }
        } catch (Exception e) {
            ElrorixLogger.e("FlxMain", "RemovableStorage." +
                    "scanVoldFile", e);
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        return potentialRemovableStoragePaths;
    }
    
    /**
     * Tracks removable paths referenced in the Vold file.
     */
    public static void trackRemovableStoragePath() {
        // Reports each vold path other than the primary external storage path. It does so only on
        // API 9 or later, with non-removable primary storage. The log text labels the path as the
        // action and Build.MODEL as the label.
        for (String potentialPath : scanVoldFile()) {
            if (F.API_LEVEL >= 9 &&
                    !Environment.isExternalStorageRemovable() &&
                    !potentialPath.equals(Environment.
                    getExternalStorageDirectory().getPath())) {
                ElrorixLogger.d("FlxMain", "RemovableStorage." +
                        "trackRemovableStoragePath potential path(action): " +
                        potentialPath + ", model(label): " + Build.MODEL);
                Trackers.instance().trackEvent(null, null, "DownloadSd",
                        potentialPath, Build.MODEL, 0);
            }
        }
    }
}
