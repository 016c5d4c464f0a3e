/*
 * Callback receiving a DataResult plus flags for changed data and locker origin.
 */
package net.elrorix.android.data.dataprovider.common;

import net.elrorix.android.data.dataprovider.DataResult;

public interface DataListener<T> {
	public void onDataReceived(DataResult<T> result, boolean dataChanged, boolean isLocker);
}
