/*
 * A singleton registry of activities keyed by an ever-increasing level, so the one registered last
 * is on top. Callers keep the returned level to remove their own entry later. Every method is
 * synchronized on the single instance.
 */
package net.elrorix.android.util.utils;

import android.app.Activity;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps the registered top-level activities by level; the highest level is the one on top.
 */
public final class ActivityHolder {

	private static final ActivityHolder INSTANCE = new ActivityHolder();

	private final TreeMap<Integer, Activity> activities = new TreeMap<Integer, Activity>();
	private int lastLevel = 0;

	private ActivityHolder() {
	}

	public static ActivityHolder instance() {
		return INSTANCE;
	}

	/**
	 * Puts the activity on top, dropping any earlier registration of it, and returns its new
	 * level, which removeTopLevelActivity takes.
	 */
	public synchronized int setTopLevelActivity(Activity activity) {
		// An activity appears at most once: registering it again removes the old entry, so its
		// previous level then removes nothing.
		Iterator<Map.Entry<Integer, Activity>> it = activities.entrySet().iterator();
		while (it.hasNext()) {
			if (it.next().getValue() == activity) {
				it.remove();
			}
		}
		// lastLevel only grows, even across clear, so each call gets a new level.
		activities.put(++lastLevel, activity);
		return lastLevel;
	}

	public synchronized void removeTopLevelActivity(int level) {
		activities.remove(level);
	}

	public synchronized Activity getTopLevelActivity() {
		// TreeMap keeps its keys sorted, so lastEntry holds the highest level; the result is null
		// when nothing is registered.
		return activities.isEmpty() ? null : activities.lastEntry().getValue();
	}

	public synchronized void clear() {
		activities.clear();
	}
}
