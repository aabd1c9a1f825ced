package com.briravex.utilities;

import android.os.AsyncTask;

/**
 * Tasks run in parallel, so shared state they touch needs its own locking.
 */
public class AsyncTaskUtilities {
	/**
	 * Runs on the thread pool rather than the serial executor, because some tasks wait on others
	 * (the purge task waits while the backup service runs) and would never end on one thread.
	 */
	public static void execute(AsyncTask<Void, ?, ?> task) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
