/*
 * Plays the orientation game from its intro through three rounds of choosing a target and walking
 * to it, then checks the score that reaches the score screen. Each round takes the choice request
 * the game started, pauses the game, and starts that choice screen by hand. It clicks the first
 * enabled name and hands the result back with receiveResult before resuming, because the test has
 * to route the result between the two activities itself. The clicked view's tag is the location
 * id, which picks the coordinates to walk to.
 */
package com.lanbetor.defisgpto.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.lanbetor.defisgpto.R;
import com.lanbetor.defisgpto.content.parcel.ParcelGameLocation;
import com.lanbetor.defisgpto.content.parcel.ParcelGameScore;
import com.lanbetor.defisgpto.host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The orientation game (type 6): the player chooses each next target in a list, then walks to it.
 */
@RunWith(RobolectricTestRunner.class)
public class OrientationGameActivityTest {

	@Before
	public void storeGames() throws Exception {
		Device.install();
		Device.openGameList(42, 8);
	}

	@Test
	public void eachChosenTargetIsFoundUntilTheScoreScreen() throws Exception {
		ActivityController<OrientationGameActivity> controller = Device.playFromIntro(6);
		OrientationGameActivity game = controller.get();

		for (int found = 0; found < 3; found++) {
			Intent choosing = shadowOf(game).getNextStartedActivityForResult().intent;
			controller.pause();
			OrientationChoiceActivity choice = Device.start(choosing);
			ViewGroup names = (ViewGroup) choice.findViewById(R.id.flow_locations);
			View pick = null;
			// Counts greyed-out names and keeps the first enabled one, so in the second round,
			// with one location found, exactly one name must be disabled.
			int disabled = 0;
			for (int i = 0; i < names.getChildCount(); i++) {
				if (!names.getChildAt(i).isEnabled()) {
					disabled++;
				} else if (pick == null) {
					pick = names.getChildAt(i);
				}
			}
			// The locations found so far can no longer be chosen
			assertEquals(found, disabled);
			pick.performClick();
			// The clicked view's tag must equal the id sent back; the default of -1 makes a
			// missing extra fail.
			assertEquals(pick.getTag(), shadowOf(choice).getResultIntent().getLongExtra("extra_locationid", -1));
			shadowOf(game).receiveResult(choosing, shadowOf(choice).getResultCode(), shadowOf(choice).getResultIntent());
			controller.resume();

			// Only the stored location whose id matches the picked tag gets a fix, so each round
			// finds exactly the chosen target.
			for (ParcelGameLocation location : Device.locationsOf(6)) {
				if (pick.getTag().equals(location.getId())) {
					Device.walkTo(location);
				}
			}
		}

		assertTrue(Device.resultShown());
		String result = Device.dialogMessage();
		ParcelGameScore sent = Device.scoreScreen(game).getIntent().getParcelableExtra("extra_score");
		// The dialog and the parcel must agree on the elapsed seconds.
		assertTrue(result, result.endsWith(" en " + sent.getTimeElapsed() + " secondes du temps imparti."));
		assertEquals(6, sent.getGameId());
		assertEquals(3, sent.getLocations());
	}
}
