package net.elrorix.android.drm;

import net.elrorix.android.storage.ExternalPreferenceFile;

/**
 * Stored marker for one right's download, kept as wv/<rightId>.dlck. Example: right "a:b" is
 * stored in file "a_b.dlck".
 */
public class DownloadLock extends ExternalPreferenceFile {
	
	public static final String EXTENSION = ".dlck";
	
	private String rightId;
	private boolean exists;
	private long downloadId;
	private String title;
	private String rightType;
	private String assetId;
	
	/**
	 * Constructor makes a DownloadLock instance for the specified rightId.
	 * The constructor attempts to read the stored lock for rightId.
	 * If the lock does not exist, exists will be false.
	 * @param rightId the rightId (cannot be null)
	 */
	public DownloadLock(String rightId) {
		// colons should not be used as filenames
		this.rightId = rightId.replace(":", "_");
		exists = read();
		if (exists) {
		}
	}
	
	/**
	 * @return true if the lock for the rightId currently exists
	 */
	public boolean exists() {
		return exists;
	}
	
	public String getRightId() {
		return this.rightId;
	}
	
	public long getDownloadId() {
		return this.downloadId;
	}
	
	public String getTitle() {
		// Title and right type read back as "" rather than null. assetId can still be null.
		return (this.title == null) ? "" : this.title;
	}
	
	public String getRightType() {
		return (this.rightType == null) ? "" : this.rightType;
	}
	
	public String getAssetId() {
		return this.assetId;
	}
	
	public void setDownloadId(long downloadId) {
		this.downloadId = downloadId;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setRightType(String rightType) {
		this.rightType = rightType;
	}
	
	public void setAssetId(String assetId) {
		this.assetId = assetId;
	}
	
	@Override
	protected String createFileName() {
		return this.rightId + DownloadLock.EXTENSION;
	}

	@Override
	protected String createFileSubDir() {
		return "wv/";
	}

	@Override
	protected String createFileContent() {
		// The order of tokens should be the same as read in parseFileContent below
		return this.rightId + "ZZZZ" + this.downloadId + "ZZZZ" + deNull(this.title) + "ZZZZ" + deNull(this.rightType) + "ZZZZ" + deNull(this.assetId);
	}

	@Override
	protected boolean parseFileContent(String content) {
		boolean parsed = false;
		// The order of tokens should be the same as written in createFileContent above
		String[] params = this.split(content);
		if (params != null && params.length == 5) {
			// The stored rightId is the one with colons already replaced, so the value loaded here
			// is that form.
			this.rightId = ".".equals(params[0]) ? null : params[0];
			// A non-numeric second token makes Long.valueOf throw NumberFormatException, which is
			// not caught here.
			this.downloadId = Long.valueOf(params[1]);
			this.title = ".".equals(params[2]) ? null : params[2];			
			this.rightType = ".".equals(params[3]) ? null : params[3];
			this.assetId = ".".equals(params[4]) ? null : params[4];
			parsed = true;
		}
		return parsed;
	}
	
	/* Return a placeholder string of at least one character for serialization so
	 * that null or empty Strings survive the round trip; parsing maps it back to null.
	 */
	private static String deNull(String s) {
		String u = "";
		if (s == null || s.equals("")) {
			u = ".";
		} else {
			u = s;
		}
		return u;
	}
}
