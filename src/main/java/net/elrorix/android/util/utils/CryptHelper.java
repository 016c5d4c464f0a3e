/*
 * Hashes a string to lowercase hexadecimal SHA-256 text.
 */
package net.elrorix.android.util.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class CryptHelper {

	private CryptHelper() {
	}

	/**
	 * One-way form of a device identifier: the lowercase hex SHA-256 of its UTF-8 bytes, or null
	 * when the digest is unavailable.
	 */
	public static String encryptEsig(String value) {
		try {
			// value must not be null, since getBytes is called on it.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
			return toHex(digest);
		} catch (NoSuchAlgorithmException e) {
			ElrorixLogger.e("FlxMain", "CryptHelper.encryptEsig", e);
			return null;
		}
	}

	static String toHex(byte[] bytes) {
		// Each byte gives two characters, so the 32 digest bytes make 64 characters.
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// b & 0xff maps the signed byte to 0..255, so -1 prints as ff and 10 pads to 0a.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
