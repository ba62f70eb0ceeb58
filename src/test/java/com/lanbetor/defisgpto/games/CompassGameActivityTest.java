/*
 * Each test installs the app, opens the list for client 42 and starts game 4 from its intro. The
 * first test points the device at the game's private targetHeading, walks to both targets and
 * checks the points, the result message and the score sent to the score screen. The second sets
 * the heading to 2 degrees and points at 358 to check that the difference is taken across north.
 */
package com.lanbetor.defisgpto.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
 * The compass game (type 4): walk to the targets while pointing the device to a given heading.
 */
@RunWith(RobolectricTestRunner.class)
public class CompassGameActivityTest {

	@Before
	public void storeGames() throws Exception {
		Device.install();
		Device.openGameList(42, 8);
	}

	@Test
	public void compassIsPlayedToTheScoreScreen() throws Exception {
		// Device.playFromIntro returns a controller; get() gives the running game.
		CompassGameActivity game = Device.<CompassGameActivity> playFromIntro(4).get();
		final TextView counter = (TextView) game.findViewById(R.id.tv_map_counter);
		final TextView score = (TextView) game.findViewById(R.id.tv_map_score_counter);
		// Pointing to the heading to keep earns points
		Device.turnTo((float) ReflectionHelpers.getField(game, "targetHeading"));

		// The counter reads "1 pts" after the first target.
		Device.walkUntil(4, "first target found", () -> counter.getText().toString().equals("1 pts"));
		// The score text ends in " pts", which is stripped before parsing.
		assertTrue(Long.parseLong(score.getText().toString().replace(" pts", "")) > 100);
		Device.walkUntil(4, "all targets found", Device::resultShown);
		// The result dialog's message is read before the score screen opens.
		String result = Device.dialogMessage();

		ParcelGameScore sent = Device.scoreScreen(game).getIntent().getParcelableExtra("extra_score");
		// The message ends with the elapsed seconds that the sent score carries.
		assertTrue(result, result.endsWith(" en " + sent.getTimeElapsed() + " secondes du temps imparti."));
		assertEquals(4, sent.getGameId());
		assertEquals(2, sent.getLocations());
		assertTrue(sent.getScore() > 1900);
	}

	@Test
	public void headingJustAcrossTheNorthEarnsAsNearTheTarget() throws Exception {
		CompassGameActivity game = Device.<CompassGameActivity> playFromIntro(4).get();
		TextView score = (TextView) game.findViewById(R.id.tv_map_score_counter);
		// The target heading is forced to 2 degrees.
		ReflectionHelpers.setField(game, "targetHeading", 2f);

		// 358 and 2 are 4 degrees apart across north; without wrapping they would be 356 degrees
		// apart.
		Device.turnTo(358);
		// One second of game time at that heading.
		Device.pass(1000);
		// 4 degrees off: 10 points a tick
		assertTrue(score.getText().toString(), Long.parseLong(score.getText().toString().replace(" pts", "")) >= 30);
	}
}
