/*
 * Checks the tilt mini-game opened from a game's intro. The first test switches on the GPS without
 * a fix, so the status starts red, then tilts the device and lets time pass so that the ball moves
 * and scores. A fix then turns the status green. The second test opens the mini-game from game 8
 * without switching on the GPS and checks that the ball still moves.
 */
package com.lanbetor.defisgpto.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetor.defisgpto.R;
import com.lanbetor.defisgpto.host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The mini-game played from the intro while the GPS looks for a fix.
 */
@RunWith(RobolectricTestRunner.class)
public class WaitingGameActivityTest {

	@Before
	public void storeGames() throws Exception {
		Device.install();
		Device.openGameList(42, 8);
	}

	@Test
	public void tiltingMovesTheBallAndScoresWhileTheGpsStatusShows() throws Exception {
		// The provider is on but has no fix yet, so the status shows red.
		Device.gps();
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, new Intent().putExtra("extra_gameid", 1L))
				.setup().get();
		intro.findViewById(R.id.btn_minigame).performClick();
		WaitingGameActivity miniGame = Device.next(intro);
		ImageView gpsStatus = (ImageView) miniGame.findViewById(R.id.hud_gps_status);
		assertEquals(R.drawable.gps_status_red, shadowOf(gpsStatus.getDrawable()).getCreatedFromResId());

		// Tilts left and forward with gravity on z, then lets two seconds of the main clock run so
		// the ball can move.
		Device.tilt(-8, 8);
		Device.pass(2000);

		assertNotEquals(new Point(0, 0), ReflectionHelpers.getField(miniGame, "ballPosition"));
		// The score must be a positive whole number followed by " pts".
		assertTrue(((TextView) miniGame.findViewById(R.id.hud_score)).getText().toString().matches("[1-9]\\d* pts"));
		// A fix accurate to 5 m turns the status green.
		Device.walkTo(Device.START_LATITUDE, Device.START_LONGITUDE, 5);
		assertEquals(R.drawable.gps_status_green, shadowOf(gpsStatus.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void ballMovesInTheMiniGameOfAGameWithoutGps() throws Exception {
		// No gps() here, unlike the test above; the ball must move all the same.
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, new Intent().putExtra("extra_gameid", 8L))
				.setup().get();
		intro.findViewById(R.id.btn_minigame).performClick();
		WaitingGameActivity miniGame = Device.next(intro);

		Device.tilt(-8, 8);
		Device.pass(2000);

		assertNotEquals(new Point(0, 0), ReflectionHelpers.getField(miniGame, "ballPosition"));
	}
}
