/*
 * Makes random numeric strings from one shared java.util.Random.
 */
package net.elrorix.android.util.utils;

import java.util.Random;

public final class MathHelper {

	private static final Random RANDOM = new Random();

	private MathHelper() {
	}

	/**
	 * A random non-negative int as decimal text.
	 */
	public static String randomId() {
		// nextInt(Integer.MAX_VALUE) gives 0 to MAX_VALUE - 1.
		return String.valueOf(RANDOM.nextInt(Integer.MAX_VALUE));
	}
}
