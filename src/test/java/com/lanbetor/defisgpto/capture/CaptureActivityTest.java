/*
 * Starts the capture screen with a display duration of 1500 ms and hands it a code through
 * Device.showCode. The code must show in the status view while the activity stays open, and once
 * the main looper has run for that duration the activity finishes with the code as its
 * SCAN_RESULT.
 */
package com.lanbetor.defisgpto.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lanbetor.defisgpto.R;
import com.lanbetor.defisgpto.host.Device;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The capture screen, when asked, shows the code that it read before answering.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	/**
	 * A location code, returned unchanged in the result.
	 */
	private static final String CODE = "https://games-server.example/games/location/801";

	@Test
	public void displayDurationShowsTheCodeBeforeAnswering() throws Exception {
		Activity capture = Robolectric.buildActivity(CaptureActivity.class,
				new Intent().putExtra("RESULT_DISPLAY_DURATION_MS", 1500L)).setup().get();

		Device.showCode(capture, CODE);

		assertEquals(CODE, ((TextView) capture.findViewById(R.id.status_view)).getText().toString());
		// The screen is still open while the code is displayed.
		assertFalse(capture.isFinishing());
		// Runs the main looper for exactly the display duration.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(capture.isFinishing());
		assertEquals(CODE, shadowOf(capture).getResultIntent().getStringExtra("SCAN_RESULT"));
	}
}
