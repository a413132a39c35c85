/*
 * Runs posted runnables in order on one dedicated thread that has its own Looper. The constructor
 * names and starts the thread. run prepares the Looper, publishes the Handler under
 * handlerSyncObject and then loops. postRunnable blocks until that Handler exists, so a post made
 * right after construction is not lost.
 */
package info.emm.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * A named thread with a Looper of its own: it starts itself, and the runnables posted to it run
 * there one after another.
 */
public class DispatchQueue extends Thread {
	private volatile Handler handler = null;
	private final Object handlerSyncObject = new Object();

	public DispatchQueue(final String threadName) {
		setName(threadName);
		start();
	}

	public void postRunnable(Runnable runnable) {
		// The Handler exists only once the thread's Looper is prepared.
		synchronized (handlerSyncObject) {
			while (handler == null) {
				try {
					// An interrupt is printed and the wait resumes, so the post still waits for
					// the handler.
					handlerSyncObject.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		handler.post(runnable);
	}

	@Override
	public void run() {
		Looper.prepare();
		synchronized (handlerSyncObject) {
			handler = new Handler();
			handlerSyncObject.notifyAll();
		}
		Looper.loop();
	}
}
