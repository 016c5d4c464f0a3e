/*
 * Builds random strings from a 62-character alphabet of letters and digits, using one shared
 * SecureRandom.
 */
package com.ralrivel.drm.internal;

import java.security.SecureRandom;

public final class RandomUtil
{
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Letters and digits only, so the result can be used as a URL path segment.
	 */
	public static String randomString(int length)
	{
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++)
		{
			// nextInt(62) gives an index from 0 to 61, so each character is equally likely; a
			// length of 0 returns empty text.
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		return sb.toString();
	}
}
