/*
 * Passes a data-access result to this Handler's looper. A send method stores the outcome in fields
 * and then posts an empty message with what 0; the receiving code reads isMsgSuccess, getMsgObj or
 * getException. After cancel(), every send only logs. activate() re-enables sending and returns
 * this for chaining.
 */
package net.elrorix.android.util;

import android.os.Handler;

import net.elrorix.android.data.DaoException;
import net.elrorix.android.util.utils.ElrorixLogger;

public class DaoHandler extends Handler {
	private boolean isMsgSuccess;
	private Object msgObj;
	private DaoException exception;
	private boolean isActive = true;
	
	/**
	 * No field is cleared here, so msgObj keeps whatever an earlier send stored.
	 */
	public void sendSuccessMessage() {
		if (isActive) {
			isMsgSuccess = true;
			this.sendEmptyMessage(0);
		} else {
			ElrorixLogger.sw("FlxMain", "DaoHandler.sendSuccessMessage cancelled");
		}
	}
	
	public void sendSuccessMessage(Object obj) {
		if (isActive) {
			isMsgSuccess = true;
			msgObj = obj;
			this.sendEmptyMessage(0);
		} else {
			ElrorixLogger.sw("FlxMain", "DaoHandler.sendSuccessMessage cancelled");
		}
	}
	
	public void sendExceptionMessage(DaoException e) {
		if (isActive) {
			isMsgSuccess = false;
			exception = e;
			this.sendEmptyMessage(0);
		} else {
			ElrorixLogger.sw("FlxMain", "DaoHandler.sendExceptionMessage cancelled");
		}
	}
	
	public boolean isMsgSuccess() {
		return isMsgSuccess;
	}

	public Object getMsgObj() {
		return msgObj;
	}

	public DaoException getException() {
		return exception;
	}
	
	public boolean isActive() {
		return isActive;
	}
	
	public DaoHandler activate() {
		isActive = true;
		return this;
	}
	
	public void cancel() {
		isActive = false;
	}
	
}
