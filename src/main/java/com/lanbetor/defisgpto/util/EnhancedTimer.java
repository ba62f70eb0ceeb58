package com.lanbetor.defisgpto.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A chronometer that ticks at a fixed interval with the time elapsed, and can be paused: start()
 * after pause() goes on counting from where it stopped. Its ticks run on the main thread.
 */
public abstract class EnhancedTimer {

	private final long tickInterval;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** Time counted before the current run */
	private long elapsedTime = 0;
	/** When the current run started, on the elapsedRealtime clock */
	private long startTime;
	private boolean running = false;
	private boolean paused = false;

	private final Runnable tick = new Runnable() {
		public void run() {
			onTick(getElapsedTime());
			if (running) {
				handler.postDelayed(this, tickInterval);
			}
		}
	};

	/**
	 * @param tickInterval
	 *            the time between two ticks in milliseconds
	 */
	public EnhancedTimer(long tickInterval) {
		this.tickInterval = tickInterval;
	}

	/**
	 * Called at each tick with the time elapsed in milliseconds, pauses left out.
	 */
	public abstract void onTick(long millisSinceStart);

	/**
	 * Starts counting from zero, or goes on after pause().
	 */
	public synchronized void start() {
		if (!paused) {
			elapsedTime = 0;
		}
		paused = false;
		running = true;
		startTime = SystemClock.elapsedRealtime();
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, tickInterval);
	}

	/**
	 * Stops counting, keeping the time elapsed for start().
	 */
	public synchronized void pause() {
		if (running) {
			elapsedTime = getElapsedTime();
			running = false;
			paused = true;
			handler.removeCallbacks(tick);
		}
	}

	/**
	 * Stops counting.
	 */
	public synchronized void cancel() {
		elapsedTime = getElapsedTime();
		running = false;
		paused = false;
		handler.removeCallbacks(tick);
	}

	/**
	 * @return whether the chronometer is paused
	 */
	public synchronized boolean isPaused() {
		return paused;
	}

	/**
	 * @return the time elapsed in milliseconds, pauses left out
	 */
	public synchronized long getElapsedTime() {
		return running ? elapsedTime + SystemClock.elapsedRealtime() - startTime : elapsedTime;
	}
}
