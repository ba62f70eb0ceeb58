/*
 * Plays the QR-code photo hunt, where pressing found opens the capture screen instead of checking
 * a GPS fix. scan drives the capture screen by hand: it starts the intent the game asked for,
 * shows it a code through its camera preview, and returns the result to the game. carryOn then
 * handles the found screen that a good code opens. The tests cover the full run, a code for the
 * wrong location, and the paid second clue.
 */
package com.lanbetor.defisgpto.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanbetor.defisgpto.R;
import com.lanbetor.defisgpto.capture.CaptureActivity;
import com.lanbetor.defisgpto.content.parcel.ParcelGameScore;
import com.lanbetor.defisgpto.host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The photo hunt with QR codes (type 8): each place is found by scanning its code, without GPS.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoHuntQrCodeTest {

	private Application app;
	private ActivityController<PhotoHuntGameActivity> controller;
	private PhotoHuntGameActivity game;

	@Before
	public void playFromIntro() throws Exception {
		app = Device.install();
		Device.openGameList(42, 8);
		controller = Device.playFromIntro(8);
		game = controller.get();
	}

	private String text(int id) {
		return ((TextView) game.findViewById(id)).getText().toString();
	}

	/** Found: scans the code with the capture screen that the game opens */
	private void scan(String code) throws Exception {
		game.findViewById(R.id.btn_found).performClick();
		Intent scanning = shadowOf(game).getNextStartedActivityForResult().intent;
		// The found button must start the capture screen for a result.
		assertEquals(CaptureActivity.class.getName(), scanning.getComponent().getClassName());
		controller.pause();
		CaptureActivity capture = Device.start(scanning);
		// Feeds one preview frame holding the code to the capture screen's camera callback.
		Device.showCode(capture, code);
		shadowOf(game).receiveResult(scanning, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		controller.resume();
	}

	/** Continue on the found screen that a good code opens */
	private void carryOn() throws Exception {
		// A matching code makes the game start the found screen for a result.
		Intent showing = shadowOf(game).getNextStartedActivityForResult().intent;
		controller.pause();
		PhotoHuntFoundActivity found = Device.start(showing);
		found.findViewById(R.id.btn_back).performClick();
		shadowOf(game).receiveResult(showing, shadowOf(found).getResultCode(), shadowOf(found).getResultIntent());
		controller.resume();
	}

	@Test
	public void qrCodeHuntIsPlayedToTheScoreScreen() throws Exception {
		// Locked locations: played in their order, without previous and next
		assertEquals(View.GONE, game.findViewById(R.id.btn_previous).getVisibility());
		assertEquals(View.GONE, game.findViewById(R.id.btn_next).getVisibility());

		// The codes end with the location ids; 801 is the first location and 802 the second.
		scan("https://games-server.example/games/location/801");
		carryOn();
		assertEquals("Il s'allume \u00e0 la nuit.", text(R.id.clue));
		scan("https://games-server.example/games/location/802");
		carryOn();

		assertTrue(Device.resultShown());
		ParcelGameScore sent = Device.scoreScreen(game).getIntent().getParcelableExtra("extra_score");
		assertEquals(8, sent.getGameId());
		assertEquals(2, sent.getLocations());
	}

	@Test
	public void codeOfAnotherLocationIsNotFound() throws Exception {
		// Scanning the second location's code first is refused: no location counted, and the
		// current one stays 801.
		scan("https://games-server.example/games/location/802");

		assertEquals(app.getString(R.string.announce_photohunt_not_found), text(R.id.tvBubble));
		assertEquals("0 balises", text(R.id.location_counter));
		assertEquals(801L, ((com.lanbetor.defisgpto.content.parcel.ParcelGameLocation) ReflectionHelpers.getField(game,
				"currentLocation")).getId());
	}

	@Test
	public void secondClueCostsItsPoints() throws Exception {
		// Reads the private score before the help, to compare after it.
		float score = ReflectionHelpers.getField(game, "score");

		game.findViewById(R.id.btn_interface).performClick();
		assertEquals(app.getString(R.string.announce_use_help_template, 50), Device.dialogMessage());
		Device.press(DialogInterface.BUTTON_POSITIVE);

		assertEquals(score - 50, (float) ReflectionHelpers.getField(game, "score"), 0.001);
		// The 50-point help reveals the second clue in the description view.
		assertEquals("Le code est sous l'accoudoir.", text(R.id.tvDescription));
	}
}
