/*
 * Uncaught-exception handler that logs the dying thread's name and stack trace at error level
 * under the tag SubThread.
 */
package x.Studio.Kernel;

import android.util.Log;

/**
 * Logs what kills a worker thread.
 */
public class SubThreadUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("SubThread", "Thread " + thread.getName() + " died", ex);
	}
}
