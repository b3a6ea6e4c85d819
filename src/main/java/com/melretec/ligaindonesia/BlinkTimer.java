package com.melretec.ligaindonesia;

import android.os.Handler;
import android.os.Looper;

/**
 * BlinkTimer runs its Runnable on the main thread at a steady beat, from start() until stop().
 */
public class BlinkTimer
{
	/** The time between two runs, in milliseconds. */
	private static final long INTERVAL = 500;
	
	/**
	 * A handler on the main looper, so the task always runs on the main thread, whichever thread
	 * calls start() or stop().
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	
	private final Runnable task;
	
	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			task.run();
			// Reposting from inside the run keeps the beat going until stop() removes the pending
			// post. The delay counts from the end of each run.
			handler.postDelayed(this, INTERVAL);
		}
	};
	
	public BlinkTimer(Runnable task)
	{
		this.task = task;
	}
	
	/**
	 * Starts the beat with a run at once. A timer that is already running starts over, so it never
	 * runs twice per beat.
	 */
	public void start()
	{
		handler.removeCallbacks(tick);
		handler.post(tick);
	}
	
	public void stop()
	{
		handler.removeCallbacks(tick);
	}
}
