package com.lanbetor.defisgpto.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A countdown like android.os.CountDownTimer that can also be paused: start() after pause() goes on
 * with the time that was left. Its callbacks run on the main thread.
 */
public abstract class EnhancedCountDownTimer {

	private final long millisInFuture;
	private final long countDownInterval;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** Time left while not running */
	private long remainingTime;
	/** When the countdown ends while running, on the elapsedRealtime clock */
	private long stopTimeInFuture;
	private boolean running = false;
	private boolean paused = false;

	private final Runnable tick = new Runnable() {
		public void run() {
			long millisLeft = stopTimeInFuture - SystemClock.elapsedRealtime();
			if (millisLeft <= 0) {
				running = false;
				remainingTime = 0;
				onFinish();
				return;
			}
			long tickStart = SystemClock.elapsedRealtime();
			onTick(millisLeft);
			if (running) {
				// The next tick comes an interval after this one, or at the end when it is nearer
				long delay = Math.min(millisLeft, countDownInterval) - (SystemClock.elapsedRealtime() - tickStart);
				handler.postDelayed(this, Math.max(delay, 0));
			}
		}
	};

	/**
	 * @param millisInFuture
	 *            the duration of the countdown in milliseconds
	 * @param countDownInterval
	 *            the time between two ticks in milliseconds
	 */
	public EnhancedCountDownTimer(long millisInFuture, long countDownInterval) {
		this.millisInFuture = millisInFuture;
		this.countDownInterval = countDownInterval;
		this.remainingTime = millisInFuture;
	}

	/**
	 * Called at each tick with the time left in milliseconds.
	 */
	public abstract void onTick(long millisUntilFinished);

	/**
	 * Called when the time is over.
	 */
	public abstract void onFinish();

	/**
	 * Starts the whole countdown again, or goes on after pause() with the time that was left.
	 */
	public synchronized void start() {
		if (!paused) {
			remainingTime = millisInFuture;
		}
		paused = false;
		running = true;
		stopTimeInFuture = SystemClock.elapsedRealtime() + remainingTime;
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	/**
	 * Stops the countdown, keeping the time left for start().
	 */
	public synchronized void pause() {
		if (running) {
			remainingTime = getRemainingTime();
			running = false;
			paused = true;
			handler.removeCallbacks(tick);
		}
	}

	/**
	 * Stops the countdown without calling onFinish().
	 */
	public synchronized void cancel() {
		remainingTime = getRemainingTime();
		running = false;
		paused = false;
		handler.removeCallbacks(tick);
	}

	/**
	 * @return whether the countdown is paused
	 */
	public synchronized boolean isPaused() {
		return paused;
	}

	/**
	 * @return the time left in milliseconds, 0 once finished
	 */
	public synchronized long getRemainingTime() {
		return running ? Math.max(stopTimeInFuture - SystemClock.elapsedRealtime(), 0) : remainingTime;
	}
}
