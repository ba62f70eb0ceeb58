package com.lanbetor.defisgpto.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lanbetor.defisgpto.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The capture screen reads a QR code from the camera's preview frames.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	private static final String CODE = "https://games-server.example/games/location/801";

	/** Shows a QR code to the camera of the screen, as a preview frame of its size */
	static void showCode(Activity capture, String text) throws Exception {
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				frame[y * size.width + x] = (byte) (x < code.getWidth() && code.get(x, y) ? 0 : 255);
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
	}

	@Test
	public void codeShownToTheCameraComesBackAsScanResult() throws Exception {
		Activity capture = Robolectric.buildActivity(CaptureActivity.class,
				new Intent().putExtra("RESULT_DISPLAY_DURATION_MS", 0L)).setup().get();

		showCode(capture, CODE);

		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		assertEquals(CODE, shadowOf(capture).getResultIntent().getStringExtra("SCAN_RESULT"));
	}

	@Test
	public void displayDurationShowsTheCodeBeforeAnswering() throws Exception {
		Activity capture = Robolectric.buildActivity(CaptureActivity.class,
				new Intent().putExtra("RESULT_DISPLAY_DURATION_MS", 1500L)).setup().get();

		showCode(capture, CODE);

		assertEquals(CODE, ((TextView) capture.findViewById(R.id.status_view)).getText().toString());
		assertFalse(capture.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(capture.isFinishing());
		assertEquals(CODE, shadowOf(capture).getResultIntent().getStringExtra("SCAN_RESULT"));
	}
}
