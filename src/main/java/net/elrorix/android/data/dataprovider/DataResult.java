/*
 * Carries either data or the exception that replaced it; getResult rethrows a stored exception
 * wrapped in a new Exception, otherwise returns the data, which may be null.
 */
package net.elrorix.android.data.dataprovider;

public class DataResult<T>{
	private final T currentData;
	private final Exception ex; 
	public DataResult(T currentData, Exception ex) {
		this.currentData = currentData;
		this.ex = ex;
	}
	public DataResult(T currentData) {
		this(currentData, null);
	}
	public DataResult(Exception ex) {
		this(null, ex);
	}
	public T getResult() throws Exception {
		if (ex != null){
			throw new Exception(ex);
		}
		return currentData;
	}
}
