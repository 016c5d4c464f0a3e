/*
 * Singleton registry that routes the engine's results back to the task that made each call. Tasks
 * are kept under their hash code. onNativeEvent looks a task up while holding the lock and then
 * handles it after releasing the lock. License results go through LicenseTask.onLicenseResult, and
 * every other result goes straight to dispatchEvent with the engine's params.
 */
package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVStatus;

import java.util.HashMap;

/**
 * Keeps the running tasks by hash code, the id the engine is given with each call, so that the
 * engine's answers reach the task that asked.
 */
public final class TaskScheduler
{
	private static final TaskScheduler instance = new TaskScheduler();

	private final HashMap<Integer, SessionThread> tasks = new HashMap<Integer, SessionThread>();

	public static TaskScheduler getInstance()
	{
		return instance;
	}

	public synchronized void register(SessionThread task)
	{
		// Two tasks with the same hash code replace one another, and only the later one receives
		// results.
		tasks.put(task.hashCode(), task);
	}

	public synchronized void unregister(SessionThread task)
	{
		tasks.remove(task.hashCode());
	}

	public void addTask(SessionThread task)
	{
		register(task);
	}

	public void removeTask(SessionThread task)
	{
		unregister(task);
	}

	/**
	 * Called by the engine, during the task's call, for each result it reports. A task that has
	 * already unregistered gets nothing.
	 */
	void onNativeEvent(int taskHash, int operation, int statusCode, String error, HashMap<String, Object> params)
	{
		SessionThread task;
		synchronized (this)
		{
			task = tasks.get(taskHash);
		}
		if (task == null)
		{
			return;
		}

		Operation op = Operation.fromValue(operation);
		WVStatus status = WVStatus.fromCode(statusCode);
		// License results take this path so that the pending flag is cleared and the subclass is
		// told it is done; the engine's params are ignored there.
		if (task instanceof LicenseTask)
		{
			((LicenseTask) task).onLicenseResult(op, status, error);
		}
		else
		{
			task.dispatchEvent(task.resolveEvent(op, status), status, error, params);
		}
	}
}
