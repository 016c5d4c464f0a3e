/*
 * Abstract callback with one method for a result and one for a failure, which Worker calls from
 * its pool thread.
 */
package net.elrorix.android.util.concurrent;

/**
 * Callback for work run by {@link Worker}: exactly one of the two methods is called, on the
 * worker thread.
 */
public abstract class ResultListener<T> {

	public abstract void onResult(T result);

	public abstract <E extends Exception> void onException(E exception);
}
