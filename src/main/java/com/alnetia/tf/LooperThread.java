package com.alnetia.tf;

import android.os.Handler;
import android.os.Looper;

/**
 * A thread with its own Looper; mHandler posts to it and is ready when start() returns.
 */
class LooperThread extends Thread
{
	public Handler mHandler;

	public synchronized void start()
	{
		super.start();
		// wait() can return early, so it loops. Interrupts are ignored, and start() only returns
		// once run() has set mHandler.
		while (mHandler == null) {
			try {
				wait();
			} catch (InterruptedException e) { }
		}
	}

	public void run()
	{
		Looper.prepare();
		synchronized(this) {
			// Bound to this thread's looper, as Looper.prepare() ran first.
			mHandler = new Handler();
			notifyAll();
		}
		Looper.loop();
	}
}
