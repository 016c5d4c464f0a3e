/*
 * Makes shallow copies of lists: copy fills a new ArrayList presized to the source, and clone uses
 * ArrayList.clone with an unchecked cast.
 */
package net.elrorix.android.util.utils;

import java.util.ArrayList;
import java.util.List;

public class ListHelper {

	public static <T> List<T> copy(List<T> adds) {
		// Presizing to adds.size() avoids regrowth during addAll; the elements themselves are
		// shared with the source.
		List<T> newCopy = new ArrayList<T>(adds.size());
		newCopy.addAll(adds);
		return newCopy;
	}
	
	public static <T> ArrayList<T> clone(ArrayList<T> lastNotified) {
		@SuppressWarnings("unchecked")
		ArrayList<T> tunnelt = (ArrayList<T>)lastNotified.clone();
		return tunnelt;
	}
}
