/*
 * Decodes standard Base64 text into bytes with Android's own decoder and default flags.
 */
package com.ralrivel.drm.internal;

public final class Base64
{
	public static byte[] decode(String text)
	{
		return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
	}
}
