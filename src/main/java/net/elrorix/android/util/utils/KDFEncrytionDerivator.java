/*
 * Encrypts and decrypts UTF-8 strings with AES-CBC, with Base64 text on both sides. The 256-bit
 * key comes from PBKDF2-HMAC-SHA1 over a password and salt that the application supplies. Each
 * instance derives its key once, lazily, and reuses it. The IV is read from the application on
 * every call, so encrypt and decrypt must see the same saved salt and IV. It also makes random
 * byte strings together with their Base64 text.
 */
package net.elrorix.android.util.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import net.elrorix.android.ElrorixApplication;

/**
 * Encrypts short strings (the stored auth token) with AES/CBC under a key derived by PBKDF2 from
 * the application's key password and saved salt, with its saved IV. Texts are Base64.
 */
public class KDFEncrytionDerivator {

	private static final String KDF_ALGORITHM = "PBKDF2WithHmacSHA1";
	private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
	/**
	 * Every derivation runs 10,000 PBKDF2 rounds, which is why getKey caches the result.
	 */
	private static final int ITERATIONS = 10000;
	private static final int KEY_BITS = 256;
	private static final SecureRandom RANDOM = new SecureRandom();

	public static class StringByteArrayPair {
		public final String stringValue;
		public final byte[] byteArrayValue;

		public StringByteArrayPair(String stringValue, byte[] byteArrayValue) {
			this.stringValue = stringValue;
			this.byteArrayValue = byteArrayValue;
		}
	}

	/**
	 * Cached key; null until getKey first runs.
	 */
	private SecretKey key;

	/**
	 * The key is derived on first use: the salt lives in preferences, which exist only once the
	 * application has been created.
	 */
	public KDFEncrytionDerivator() {
	}

	public String encryptString(String plain) throws GeneralSecurityException {
		// A fresh Cipher on each call, since a Cipher instance keeps per-operation state.
		Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(ElrorixApplication.getSavedIV()));
		// NO_WRAP keeps the text on one line, matching the flag that stringToByteArray uses.
		return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
	}

	public String decryptString(String encrypted) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(ElrorixApplication.getSavedIV()));
		// Malformed Base64 makes Base64.decode throw IllegalArgumentException, which is not a
		// GeneralSecurityException and so reaches the caller unchecked.
		return new String(cipher.doFinal(stringToByteArray(encrypted)), StandardCharsets.UTF_8);
	}

	/**
	 * Reads a token stored by the old scheme, which used the same cipher and password but an
	 * all-zero salt and IV; null when it cannot be read.
	 */
	public static String decryptStringInsecurely(String encrypted) {
		try {
			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			// Derives a new key on each call instead of using a cached one.
			cipher.init(Cipher.DECRYPT_MODE, deriveKey(new byte[32]), new IvParameterSpec(new byte[16]));
			return new String(cipher.doFinal(stringToByteArray(encrypted)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			ElrorixLogger.w("FlxMain", "KDFEncrytionDerivator.decryptStringInsecurely", e);
			return null;
		}
	}

	/**
	 * size random bytes, with their Base64 text.
	 */
	public static StringByteArrayPair createRandom(int size) {
		// A negative size throws NegativeArraySizeException; size 0 gives an empty array and empty
		// text.
		byte[] bytes = new byte[size];
		RANDOM.nextBytes(bytes);
		return new StringByteArrayPair(Base64.encodeToString(bytes, Base64.NO_WRAP), bytes);
	}

	public static byte[] stringToByteArray(String s) {
		return Base64.decode(s, Base64.NO_WRAP);
	}

	/**
	 * synchronized so that concurrent first calls derive the key only once.
	 */
	private synchronized SecretKey getKey() throws GeneralSecurityException {
		if (key == null) {
			key = deriveKey(ElrorixApplication.getSavedSalt());
		}
		return key;
	}

	private static SecretKey deriveKey(byte[] salt) throws GeneralSecurityException {
		// getSavedKeyPassword must not return null, since toCharArray is called on it.
		PBEKeySpec spec = new PBEKeySpec(ElrorixApplication.getSavedKeyPassword().toCharArray(), salt, ITERATIONS, KEY_BITS);
		byte[] keyBytes = SecretKeyFactory.getInstance(KDF_ALGORITHM).generateSecret(spec).getEncoded();
		// Clears the spec's copy of the password characters once the key bytes have been taken.
		spec.clearPassword();
		return new SecretKeySpec(keyBytes, "AES");
	}
}
