package net.elrorix.android.storage;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.util.DownloadHelper;
import net.elrorix.android.util.HttpHelper;
import net.elrorix.android.util.utils.ElrorixLogger;

/**
 * Files in the app's own folder on primary external storage (Context.getExternalFilesDir), where
 * downloads, rights and locks are kept. Paths may be given with or without "file://".
 */
public final class ExternalStorage {
	private static final String LOG_TAG = "FlxMain";

	private ExternalStorage() {
	}

	/**
	 * The app's external files folder plus subDir ("" for the folder itself); the folder is not
	 * created here.
	 */
	public static File getExternalFilesDir(String subDir) {
		// getExternalFilesDir(null) is the root of the app's folder, and subDir is resolved below
		// it.
		return new File(ElrorixApplication.getContext().getExternalFilesDir(null), subDir);
	}

	/**
	 * False when external storage is not mounted (the platform then gives no folder) or is
	 * read-only.
	 */
	public static boolean isWriteable() {
		File root = ElrorixApplication.getContext().getExternalFilesDir(null);
		return root != null && root.canWrite();
	}

	public static String readFile(String subDir, String fileName) {
		// Joins with "/", so subDir "d" and file "f" read <root>/d/f.
		return readFile(getExternalFilesDir(subDir) + "/" + fileName);
	}

	/**
	 * @return the file's text, or null when it is missing or cannot be read
	 */
	public static String readFile(String localUri) {
		File file = new File(DownloadHelper.stripFileProtocol(localUri));
		// A missing file is an expected case, logged at debug level rather than as a warning.
		if (!file.exists()) {
			ElrorixLogger.d(LOG_TAG, "ExternalStorage.readFile " + file + " not found");
			return null;
		}
		InputStream input = null;
		try {
			input = new BufferedInputStream(new FileInputStream(file));
			// The whole file is held in memory and decoded with the platform default charset.
			return new String(HttpHelper.streamToByteArray(input));
		} catch (IOException ioe) {
			ElrorixLogger.w(LOG_TAG, "ExternalStorage.readFile " + file, ioe);
			return null;
		} finally {
			// input stays null when the FileInputStream constructor throws, so close is skipped
			// then. A failing close is ignored because the text has already been read.
			if (input != null) {
				try {
					input.close();
				} catch (IOException ioe) {
					// ignored
				}
			}
		}
	}

	/**
	 * @return true only when an existing file was removed
	 */
	public static boolean deleteFile(String localUri) {
		File file = new File(DownloadHelper.stripFileProtocol(localUri));
		// delete runs only for an existing file; when the delete fails, false is returned.
		if (file.exists() && file.delete()) {
			ElrorixLogger.d(LOG_TAG, "ExternalStorage.deleteFile removed " + file);
			return true;
		}
		return false;
	}

	/**
	 * Deletes the download files whose names start with name (a rights id with ':' made '_') from
	 * the download folder.
	 *
	 * @return true when at least one file was removed
	 */
	public static boolean deleteFileByName(String name) {
		boolean deleted = false;
		// listFiles gives null when the folder is missing or cannot be listed; the result then
		// stays false.
		File[] files = getExternalFilesDir(DownloadHelper.WV_DIR).listFiles();
		if (files != null) {
			for (File f : files) {
				// A prefix match, so name "abc" also removes files named "abc1…". Folders are
				// skipped, and a failed delete leaves that file and goes on.
				if (f.isFile() && f.getName().startsWith(name) && f.delete()) {
					ElrorixLogger.d(LOG_TAG, "ExternalStorage.deleteFileByName removed " + f);
					deleted = true;
				}
			}
		}
		return deleted;
	}
}
