/*
 * A process-wide singleton map with synchronized access, so that screens can hand objects over by
 * string key.
 */
package net.elrorix.android.util.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide key to object store for handing objects between screens and dialogs.
 */
public final class ObjectHolder {

	private static final ObjectHolder INSTANCE = new ObjectHolder();

	/**
	 * HashMap allows a null key and null values, so get returns null both for a missing key and
	 * for a stored null.
	 */
	private final Map<String, Object> objects = new HashMap<String, Object>();

	private ObjectHolder() {
	}

	public static ObjectHolder instance() {
		return INSTANCE;
	}

	public synchronized void put(String key, Object value) {
		objects.put(key, value);
	}

	public synchronized Object get(String key) {
		return objects.get(key);
	}

	public synchronized Object remove(String key) {
		// Returns the removed object, so reading and clearing an entry is one step.
		return objects.remove(key);
	}

	public synchronized int size() {
		return objects.size();
	}

	public synchronized void clear() {
		objects.clear();
	}
}
