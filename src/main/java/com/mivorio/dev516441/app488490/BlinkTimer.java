/*
 * Repeats a task on the main looper every INTERVAL_MS between start and stop. start queues the
 * first tick half a second later, each tick reposts itself after running the task, and stop
 * removes the pending tick.
 */
package com.mivorio.dev516441.app488490;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop(); the screens use
 * it to flash the time while playback is paused.
 */
public class BlinkTimer
{
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			task.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BlinkTimer(Runnable task)
	{
		this.task = task;
	}

	public void start()
	{
		// A start while the timer is already running is ignored, so it does not queue a second
		// tick.
		if (running)
			return;

		running = true;
		handler.postDelayed(tick, INTERVAL_MS);
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks(tick);
	}
}
