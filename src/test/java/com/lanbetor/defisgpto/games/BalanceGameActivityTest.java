/*
 * Each test installs the app, opens the list for client 42 so its eight games are stored, and
 * starts game 3 from its intro with Device.playFromIntro. The first test walks until the result
 * shows and checks the score handed to the score screen; the second tilts the device and reads the
 * private ballPosition field by reflection.
 */
package com.lanbetor.defisgpto.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.widget.TextView;

import com.lanbetor.defisgpto.R;
import com.lanbetor.defisgpto.content.parcel.ParcelGameScore;
import com.lanbetor.defisgpto.host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The balance game (type 3): walk to the targets while the tilt keeps a ball in its circle.
 */
@RunWith(RobolectricTestRunner.class)
public class BalanceGameActivityTest {

	@Before
	public void storeGames() throws Exception {
		Device.install();
		Device.openGameList(42, 8);
	}

	@Test
	public void balanceIsPlayedToTheScoreScreen() throws Exception {
		// The type argument fixes what get() returns.
		BalanceGameActivity game = Device.<BalanceGameActivity> playFromIntro(3).get();
		final TextView counter = (TextView) game.findViewById(R.id.simple_interface).findViewById(R.id.hud_location_counter);

		// The counter reads "1 balises" once the first target is found.
		Device.walkUntil(3, "first target found", () -> counter.getText().toString().equals("1 balises"));
		Device.walkUntil(3, "all targets found", Device::resultShown);

		// The score screen's intent carries the score as extra_score.
		ParcelGameScore sent = Device.scoreScreen(game).getIntent().getParcelableExtra("extra_score");
		assertEquals(3, sent.getGameId());
		// Two targets were reached.
		assertEquals(2, sent.getLocations());
		assertTrue(sent.getScore() > 200);
	}

	@Test
	public void ballStaysInsideItsCircle() throws Exception {
		BalanceGameActivity game = Device.<BalanceGameActivity> playFromIntro(3).get();

		// Twenty equal tilts push the ball as far as it can go.
		for (int i = 0; i < 20; i++) {
			Device.tilt(-9, 9);
		}

		Point ball = ReflectionHelpers.getField(game, "ballPosition");
		// The ball sits 100 units from the centre, give or take 1, so it stops at the circle's
		// edge instead of passing it.
		assertEquals(100, Math.hypot(ball.x, ball.y), 1);
		// With a tilt of (-9, 9) both coordinates end up positive.
		assertTrue(ball.x > 0 && ball.y > 0);
	}
}
