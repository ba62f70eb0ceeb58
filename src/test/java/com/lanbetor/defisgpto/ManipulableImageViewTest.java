/*
 * Lays out a 400 by 400 scratch view, covers it, and records every progress callback as a pair of
 * previous and new percent. Touches go straight to onTouchEvent, so no view hierarchy is needed.
 * One test checks that progress chains from callback to callback, the other that swapping the
 * scratch matrix and clean region out and back in keeps the saved percent.
 */
package com.lanbetor.defisgpto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Region;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Scratching off the covered picture of the photo hunt.
 */
@RunWith(RobolectricTestRunner.class)
public class ManipulableImageViewTest {

	/**
	 * One entry per callback, in order: index 0 is previousPercent, index 1 is newPercent.
	 */
	private final List<float[]> progress = new ArrayList<float[]>();
	private ManipulableImageView picture;

	@Before
	public void coverPicture() {
		picture = new ManipulableImageView(RuntimeEnvironment.getApplication(), null);
		// Measured and laid out at exactly 400 by 400 before the cover is set up.
		picture.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		picture.layout(0, 0, 400, 400);
		picture.initScratch(Color.DKGRAY, 90);
		picture.setScratchListener(new ManipulableImageView.ScratchListener() {
			public void onScratchProgress(ManipulableImageView view, float previousPercent, float newPercent) {
				progress.add(new float[] { previousPercent, newPercent });
			}
		});
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, with no meta keys pressed.
		picture.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void scratchingReportsRisingProgress() {
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 200, 100);

		// One callback per touch, and the second's previous value equals the first's new value, so
		// progress rises with no gap.
		assertEquals(2, progress.size());
		assertEquals(0, progress.get(0)[0], 0);
		assertTrue(progress.get(0)[1] > 0);
		assertEquals(progress.get(0)[1], progress.get(1)[0], 0);
		assertTrue(progress.get(1)[1] > progress.get(1)[0]);
	}

	@Test
	public void restoredStateReportsNoJump() {
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		// Keeps the state after the first touch at 100,100.
		ScratchMatrix saved = picture.getScratchMatrix();
		Region savedRegion = picture.getCleanRegion();
		float savedPercent = progress.get(0)[1];

		// Scratches elsewhere on a blank state, then puts the saved matrix and region back.
		picture.setScratchMatrix(null);
		picture.setCleanRegion(new Region());
		touch(MotionEvent.ACTION_DOWN, 300, 300);
		picture.setScratchMatrix(saved);
		picture.setCleanRegion(savedRegion);
		progress.clear();
		// 100,100 is already clear in the restored region, so it brings no callback; only 300,100
		// does.
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_DOWN, 300, 100);

		assertEquals(1, progress.size());
		// The callback starts from the saved percent, not from the blank state's.
		assertEquals(savedPercent, progress.get(0)[0], 0);
	}
}
