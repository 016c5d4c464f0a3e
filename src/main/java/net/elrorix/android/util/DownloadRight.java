/*
 * Holds the download parameters for one right id, loaded from a text file whose fields are
 * separated by "ZZZZ" and where "." marks an empty field. The constructor reads an explicit path,
 * while read() picks internal or removable storage and the relative path wv/<rightId>.rght. Both
 * feed parseFileContent, which fills the fields by position. The string getters turn unset values
 * into "", and the static helpers supply fallback lasp and definition values when the file omits
 * them.
 */
package net.elrorix.android.util;

import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.model.flixmodel.PhysicalAsset;
import net.elrorix.android.storage.ExternalStorage;
import net.elrorix.android.util.utils.ElrorixLogger;

/**
 * Download right data read from a delimited .rght file.
 */
public class DownloadRight {

    /**
     * It is used as a regular expression by String.split. It has no special characters, so it
     * matches literally.
     */
    public static final String DELIMITER = "ZZZZ";
    public static final String EXTENSION = ".rght";
    /**
     * Placeholder for an empty field. Parsing turns it into null, and deNull turns null or "" back
     * into it.
     */
    public static final String NONE = ".";
    private final String rightId;

    private String downloadUri;
    private String licenseProxy;
    private String queueId;
    private String deviceId;
    private String captionsUri;
    private ContentLocker.Lasp lasp;
    private PhysicalAsset.Definition definition;
    private String drm;

    private DownloadHelper.StorageType storageType;
    /**
     * Only the constructor sets this. A later read() returns its own parse result but leaves this
     * flag unchanged.
     */
    private boolean exists;

    /**
     * Parses immediately and records the parse result in exists. Content with fewer than six fields
     * leaves every field unset.
     */
    public DownloadRight(String rightId, String rghtFilePath) {
        this.rightId = rightId;
        String fileContent = ExternalStorage.readFile(rghtFilePath);
        exists = parseFileContent(fileContent);
    }

    /**
     * @return true if right exists and false otherwise
     */
    public boolean exists() {
        if (!exists) {
            ElrorixLogger.w("FlxDrm",
                    "DownloadRight for " + rightId + " does not exist");
        }
        return exists;
    }

    /**
     * The storage type is stored before reading, even if parsing then fails. Any enum constant
     * other than INTERNAL or REMOVABLE throws.
     */
    public boolean read(DownloadHelper.StorageType storageType) {
        this.storageType = storageType;
        String fileContent;

        switch(storageType) {
            case INTERNAL:
                fileContent = ExternalStorage.readFile(createFileSubDir(), createFileName());
                break;
            case REMOVABLE:
                fileContent = RemovableStorage.readFile(createFileSubDir(), createFileName());
                break;
            default:
                throw new IllegalArgumentException("ExternalPreferenceFile.read invalid StorageType: " + storageType);
        }

        return parseFileContent(fileContent);
    }

    public String getDownloadUri() {
        // The string getters never return null; unset or "." fields come back as "".
        return downloadUri == null ? "" : downloadUri;
    }

    public String getLicenseProxy() {
        return licenseProxy == null ? "" : licenseProxy;
    }

    public String getQueueId() {
        return queueId == null ? "" : queueId;
    }

    public String getDeviceId() {
        return deviceId == null ? "" : deviceId;
    }

    public String getCaptionsUri() {
        return captionsUri == null ? "" : captionsUri;
    }

    public ContentLocker.Lasp getLasp() {
        return lasp;
    }

    public String getDRM() {
        return drm == null ? "" : drm;
    }

    public PhysicalAsset.Definition getDefinition() {
        return definition;
    }

    public DownloadRight setDownloadUri(String downloadUri) {
        this.downloadUri = downloadUri;
        return this;
    }

    public DownloadRight setLicenseProxy(String licenseProxy) {
        this.licenseProxy = licenseProxy;
        return this;
    }

    public DownloadRight setQueueId(String queueId) {
        this.queueId = queueId;
        return this;
    }

    public DownloadRight setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public DownloadRight setCaptionsUri(String captionsUri) {
        this.captionsUri = captionsUri;
        return this;
    }

    protected String createFileName() {
        return rightId + EXTENSION;
    }

    protected String createFileSubDir() {
        return "wv/";
    }

    /**
     * Returns null for null content. String.split drops trailing empty pieces, so content ending
     * in the delimiter yields fewer fields.
     */
    public String[] split(String fileContent) {
        String[] split = null;
        if (fileContent != null) {
            split = fileContent.split(DELIMITER);
        }
        return split;
    }

    /**
     * Fields go by position and field 0 is never read. A trace: "xZZZZuZZZZ.ZZZZqZZZZdZZZZ." gives
     * downloadUri "u", licenseProxy null, queueId "q", deviceId "d" and captionsUri null. If the
     * content has fewer than six fields, nothing changes and the result is false, so earlier
     * values stay.
     */
    protected boolean parseFileContent(String fileContent) {
        boolean done = false;
        String[] split = split(fileContent);
        if (split != null && split.length >= 6) {
            downloadUri = NONE.equals(split[1]) ? null : split[1];
            licenseProxy = NONE.equals(split[2]) ? null : split[2];
            queueId = NONE.equals(split[3]) ? null : split[3];
            deviceId = NONE.equals(split[4]) ? null : split[4];
            captionsUri = NONE.equals(split[5]) ? null : split[5];
            // Optional lasp field
            if (split.length >= 7) {
                // Enum.valueOf throws IllegalArgumentException when the upper-cased text is not a
                // Lasp name, including ".".
                lasp = ContentLocker.Lasp.valueOf(split[6].toUpperCase());
            }
            // Optional drm and definition fields
            if (split.length == 9) {
                drm = NONE.equals(split[7]) ? null : split[7];
                // An unknown name throws here just as with lasp. The "." placeholder is not
                // treated as empty for this field.
                definition = PhysicalAsset.Definition.valueOf(split[8].toUpperCase());
            }

            done = true;
        }
        
        return done;
    }

    private static String deNull(String string) {
        if (string == null || string.equals("")) {
            return NONE;
        } else {
            return string;
        }
    }

    /*
     * Returns the right's lasp if it is known; otherwise the lasp from the
     * .rght file if present; otherwise WB when there is no license proxy,
     * else SONIC.
     */
    public static ContentLocker.Lasp getLaspSource(ContentLocker right,
            DownloadRight downloadRight) {
        if (right.getLasp() != null
                && right.getLasp() != ContentLocker.Lasp.UNKNOWN) {
            return right.getLasp();
        } else {
            boolean laspUnknown = downloadRight.getLasp() == null;
            if (!laspUnknown) {
                return downloadRight.getLasp();
            } else {
                // An empty proxy covers a "." field, a proxy that was never set, and one set to
                // null or "".
                boolean wb = "".equals(downloadRight.getLicenseProxy());
                return wb ? ContentLocker.Lasp.WB : ContentLocker.Lasp.SONIC;
            }
        }
    }

    /**
     * Falls back to SD whenever the right has no parsed definition.
     */
    public static PhysicalAsset.Definition getDefinition(DownloadRight downloadRight) {
        boolean definitionUnknown = downloadRight.getDefinition() == null;
        if (!definitionUnknown) {
            return downloadRight.getDefinition();
        } else {
            return PhysicalAsset.Definition.SD;
        }
    }

    /**
     * Strips the query string, then takes the text from the last '.' only if it comes after the
     * last '/'. For example, "h/a/movie.mp4?x=1" gives ".mp4", while "h/dir.v2/file" gives ""
     * because the '/' comes after the '.'.
     */
    private static String getFileExtension(String url) {
        String extension = "";
        if (url != null) {
            String cleanUrl = url.split("\\?")[0];
            int fileExtensionIndex =
                    cleanUrl.lastIndexOf(".");
            int fileSeparatorIndex = cleanUrl.lastIndexOf("/");
            if (fileSeparatorIndex < fileExtensionIndex) {
                extension =
                        cleanUrl.substring(fileExtensionIndex);
            }
        }
        return extension;
    }
}
