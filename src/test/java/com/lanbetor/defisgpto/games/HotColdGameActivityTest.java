/*
 * Each test installs the app, opens the list for client 42 and starts game 5 from its intro. One
 * test plays both targets and checks that the sent score is 2000 less a hundredth of the elapsed
 * time. The other walks along the line through the current target and the start point and checks
 * the message in the bubble after each step.
 */
package com.lanbetor.defisgpto.games;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.location.Location;
import android.widget.TextView;

import com.lanbetor.defisgpto.R;
import com.lanbetor.defisgpto.content.parcel.ParcelGameLocation;
import com.lanbetor.defisgpto.content.parcel.ParcelGameScore;
import com.lanbetor.defisgpto.host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The hot/cold game (type 5): no map, only a needle and messages telling whether the target nears.
 */
@RunWith(RobolectricTestRunner.class)
public class HotColdGameActivityTest {

	/**
	 * Set by storeGames(); used to read the message strings.
	 */
	private Application app;

	@Before
	public void storeGames() throws Exception {
		app = Device.install();
		Device.openGameList(42, 8);
	}

	@Test
	public void hotColdIsPlayedToTheScoreScreen() throws Exception {
		HotColdGameActivity game = Device.<HotColdGameActivity> playFromIntro(5).get();
		final TextView score = (TextView) game.findViewById(R.id.hud_score);

		// Two or more digits before " pts" show that points were scored.
		Device.walkUntil(5, "first target found", () -> score.getText().toString().matches("\\d\\d+ pts"));
		Device.walkUntil(5, "all targets found", Device::resultShown);

		ParcelGameScore sent = Device.scoreScreen(game).getIntent().getParcelableExtra("extra_score");
		assertEquals(5, sent.getGameId());
		assertEquals(2, sent.getLocations());
		// The score is exactly 2000 less a hundredth of the elapsed time, so any other bonus or
		// deduction fails this.
		assertEquals(2000 - sent.getTimeElapsed() / 100, sent.getScore());
	}

	@Test
	public void messagesFollowGettingCloserAndFarther() throws Exception {
		HotColdGameActivity game = Device.<HotColdGameActivity> playFromIntro(5).get();
		TextView bubble = (TextView) game.findViewById(R.id.tvBubble);
		// The private currentLocation field is the target now sought.
		Location target = ((ParcelGameLocation) ReflectionHelpers.getField(game, "currentLocation")).getLocation();
		// Steps on the line from the target through the start, in distances from the target to the start
		double[] steps = { 3, 1.8, 0.9, 0.5, 1 };
		int[] words = { R.string.announce_freezing, R.string.announce_warm, R.string.announce_hot,
				R.string.announce_scorching, R.string.announce_cold };

		for (int i = 0; i < steps.length; i++) {
			// A factor s puts the player at target + s × (start − target): 1 is the start, 0.5 is
			// halfway to the target, 3 is three times as far as the start.
			Device.walkTo(target.getLatitude() + steps[i] * (Device.START_LATITUDE - target.getLatitude()),
					target.getLongitude() + steps[i] * (Device.START_LONGITUDE - target.getLongitude()), 5);
			// Farther than the start gives freezing, nearer gives warm, hot and scorching, and
			// stepping back out gives cold.
			assertEquals(app.getString(words[i]), bubble.getText().toString());
			// Ten seconds of game time pass before the next step.
			Device.pass(10000);
		}
	}
}
