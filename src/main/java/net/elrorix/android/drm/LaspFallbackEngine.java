/*
 * Builds an ordered queue of lasp-and-definition pairs to try when a stream request fails, and
 * hands them out one at a time. initEngine must run first for each title: it clears the queue and
 * refills it from the locker's availability, the requested definition and whether an RMH pass id
 * is present. pollLasp takes the next pair. adjustQueueWithStreamStartResponseObj drops the pair
 * named in a stream-start response so that pair is not handed out again.
 */
package net.elrorix.android.drm;

import java.util.LinkedList;
import java.util.Queue;

import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.model.flixmodel.PhysicalAsset;
import net.elrorix.android.util.utils.StringHelper;

public class LaspFallbackEngine {

	private static final LaspAndStandardFallbackOptions WBSD = new LaspAndStandardFallbackOptions(ContentLocker.Lasp.WB, PhysicalAsset.Definition.SD);
	private static final LaspAndStandardFallbackOptions WBHD = new LaspAndStandardFallbackOptions(ContentLocker.Lasp.WB, PhysicalAsset.Definition.HD);
	private static final LaspAndStandardFallbackOptions SONICSD = new LaspAndStandardFallbackOptions(ContentLocker.Lasp.SONIC, PhysicalAsset.Definition.SD);
	private static final LaspAndStandardFallbackOptions SONICHD = new LaspAndStandardFallbackOptions(ContentLocker.Lasp.SONIC, PhysicalAsset.Definition.HD);

	private final Queue<LaspAndStandardFallbackOptions> fallbackQueue = new LinkedList<LaspAndStandardFallbackOptions>();

	public void initEngine(ContentLocker content, PhysicalAsset.Definition requestedDef, String audioLang) {
		// The availability for index 0 drives the WB options below and the availability for index
		// 1 drives the SONIC options.
		PhysicalAsset.Definition wbDef = content.getLaspAvailability(0, audioLang);
		PhysicalAsset.Definition sonicDef = content.getLaspAvailability(1, audioLang);

		fallbackQueue.clear();

		// In the order of the queue, we will attempt each individual fallback option
		if (wbDef.equals(PhysicalAsset.Definition.HD) && !requestedDef.equals(PhysicalAsset.Definition.SD)) {
			fallbackQueue.add(WBHD);
		}

		if (sonicDef.equals(PhysicalAsset.Definition.HD) && !requestedDef.equals(PhysicalAsset.Definition.SD) && !StringHelper.isEmpty(content.getRMHPassId())) {
			fallbackQueue.add(SONICHD);
		}

		if (!wbDef.equals(PhysicalAsset.Definition.NONE)) {
			fallbackQueue.add(WBSD);
		}

		if (!sonicDef.equals(PhysicalAsset.Definition.NONE) && !StringHelper.isEmpty(content.getRMHPassId())) {
			fallbackQueue.add(SONICSD);
		}
	}

	/** Removes and returns the front of the queue, or null if the queue is empty. */
	public LaspAndStandardFallbackOptions pollLasp() {
		return (!fallbackQueue.isEmpty()) ? fallbackQueue.poll() : null;
	}

	/** SIDE EFFECT to internal state: removes the matching lasp and standard from the fallbackQueue
	 * @param lasp
	 * @param def resolution
	 */
	public void adjustQueueWithStreamStartResponseObj(ContentLocker.Lasp lasp, PhysicalAsset.Definition def) {

		LaspAndStandardFallbackOptions responseLasp = new LaspAndStandardFallbackOptions(lasp, def);
		if (!fallbackQueue.isEmpty()) {

			// A freshly built instance matches the queued constant because equals compares lasp
			// and standard. A pair that is not in the queue leaves the queue unchanged.
			fallbackQueue.remove(responseLasp);
		}
	}

	public boolean hasFallbacks() {
		return (!fallbackQueue.isEmpty());
	}

	public static class LaspAndStandardFallbackOptions {
		public final PhysicalAsset.Definition standard;
        public final ContentLocker.Lasp lasp;

		public LaspAndStandardFallbackOptions(ContentLocker.Lasp lasp, PhysicalAsset.Definition def) {
			this.lasp = lasp;
			this.standard = def;
		}

		/**
		 * Two options are equal when both their lasp and their standard are equal; this is what
		 * lets remove find the queued constants.
		 */
		@Override
		public boolean equals(Object other) {
			if (other != null) {
				if (other instanceof LaspAndStandardFallbackOptions) {
					return this.lasp.equals(((LaspAndStandardFallbackOptions) other).lasp) &&
							this.standard.equals(((LaspAndStandardFallbackOptions) other).standard);
				}
				return super.equals(other);
			}
			return false;
		}
	}
}
