/*
 * Drives the pausable countdown and chronometer on the main looper's clock and checks that paused
 * time is never counted.
 */
package com.lanbetor.defisgpto.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The games' clocks: a paused timer started again goes on from where it stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class EnhancedTimersTest {

	private boolean finished;
	/**
	 * Starts at -1 so that a tick that never arrived cannot pass for a zero value.
	 */
	private long lastTick = -1;

	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void countdownResumesAfterPauseWithTheTimeLeft() {
		EnhancedCountDownTimer timer = new EnhancedCountDownTimer(10000, 1000) {
			public void onTick(long millisUntilFinished) {
				lastTick = millisUntilFinished;
			}

			public void onFinish() {
				finished = true;
			}
		};
		timer.start();
		idle(3000);
		timer.pause();
		// A long idle while paused: the remaining 7000 ms, which is 10000 minus the 3000 run, must
		// not shrink.
		idle(60000);

		assertTrue(timer.isPaused());
		assertEquals(7000, timer.getRemainingTime());
		assertFalse(finished);

		timer.start();
		idle(6500);
		assertEquals(500, timer.getRemainingTime());
		// 6500 ms after resuming, 500 ms are left. The last whole-second tick came at 1000 ms
		// left, and the next 600 ms reach the finish.
		assertEquals(1000, lastTick);
		idle(600);
		assertTrue(finished);
		assertEquals(0, timer.getRemainingTime());
	}

	@Test
	public void chronometerLeavesThePauseOut() {
		EnhancedTimer chrono = new EnhancedTimer(1000) {
			public void onTick(long millisSinceStart) {
				lastTick = millisSinceStart;
			}
		};
		chrono.start();
		idle(2000);
		chrono.pause();
		idle(5000);
		chrono.start();
		idle(3000);

		// 2000 ms run before the pause plus 3000 after it; the 5000 ms spent paused are left out.
		assertEquals(5000, chrono.getElapsedTime());
		assertEquals(5000, lastTick);
	}
}
