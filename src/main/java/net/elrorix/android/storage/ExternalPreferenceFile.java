/*
 * Base for one-record files. read asks the subclass for the folder and file name, loads the text
 * through ExternalStorage and hands it to parseFileContent; createFileContent builds that text in
 * the other direction.
 */
package net.elrorix.android.storage;

/**
 * A small file on external storage holding one record (e.g. a download lock): the subclass names
 * the file and folder and turns its fields into the text and back; fields are joined by
 * DELIMITER.
 */
public abstract class ExternalPreferenceFile {
	protected static final String DELIMITER = "ZZZZ";

	protected abstract String createFileName();

	protected abstract String createFileSubDir();

	protected abstract String createFileContent();

	protected abstract boolean parseFileContent(String content);

	/**
	 * Reads the stored record into the subclass.
	 *
	 * @return false when the file is missing or its content does not parse
	 */
	protected boolean read() {
		String content = ExternalStorage.readFile(createFileSubDir(), createFileName());
		// Short-circuits, so parseFileContent is never called with null.
		return content != null && parseFileContent(content);
	}

	/**
	 * @return the fields of content, or null for null content
	 */
	protected String[] split(String content) {
		// String.split drops trailing empty fields, e.g. "idZZZZ42" gives ["id","42"] and "idZZZZ"
		// gives ["id"]. Fields must not contain the delimiter.
		return (content == null) ? null : content.split(DELIMITER);
	}
}
