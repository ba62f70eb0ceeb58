/*
 * Plays the photo hunt: reaching each location by a GPS fix, confirming it with the found button,
 * and reading the next clue. foundAt and carryOn must alternate, because foundAt leaves the game
 * paused behind the found screen and carryOn resumes it with that screen's result. The private
 * score field is read by reflection to check what the paid helps and scratching cost. The touch
 * helper builds multi-pointer events to check the zoom matrix of the picture view.
 */
package com.lanbetor.defisgpto.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetor.defisgpto.R;
import com.lanbetor.defisgpto.content.parcel.ParcelGameLocation;
import com.lanbetor.defisgpto.content.parcel.ParcelGameScore;
import com.lanbetor.defisgpto.host.Device;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The photo hunt (type 7): find the place of each picture from its clue, with the compass and the
 * map as paid helps.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoHuntGameActivityTest {

	private Application app;
	private ActivityController<PhotoHuntGameActivity> controller;
	private PhotoHuntGameActivity game;
	/**
	 * Stored order of the game's locations; the clues follow this order, so index 0 comes before
	 * index 1.
	 */
	private List<ParcelGameLocation> locations;

	@Before
	public void playFromIntro() throws Exception {
		app = Device.install();
		Device.openGameList(42, 8);
		controller = Device.playFromIntro(7);
		game = controller.get();
		locations = Device.locationsOf(7);
	}

	private String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private float score() {
		// Reads the game's private float score by reflection.
		return ReflectionHelpers.getField(game, "score");
	}

	/** Found at the location: the found screen opens while the game waits behind it */
	private PhotoHuntFoundActivity foundAt(ParcelGameLocation location) throws Exception {
		// The fix has to arrive before the found button, or the game answers with the not-found
		// bubble.
		Device.walkTo(location);
		game.findViewById(R.id.btn_found).performClick();
		controller.pause();
		return Device.next(game);
	}

	/** Continue on the found screen, back to the game */
	private void carryOn(PhotoHuntFoundActivity found) {
		found.findViewById(R.id.btn_back).performClick();
		// A new intent naming the found screen is given as the request that the found screen's
		// result answers.
		shadowOf(game).receiveResult(new Intent(game, PhotoHuntFoundActivity.class), shadowOf(found).getResultCode(),
				shadowOf(found).getResultIntent());
		controller.resume();
	}

	/** Touches the view with fingers at these x, y pairs */
	private void touch(View view, int action, float... xy) {
		// One pointer per x, y pair, with ids 0, 1 and so on; an odd trailing value is dropped.
		MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] places = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < fingers.length; i++) {
			fingers[i] = new MotionEvent.PointerProperties();
			fingers[i].id = i;
			places[i] = new MotionEvent.PointerCoords();
			places[i].x = xy[2 * i];
			places[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Down and event times are the same; the arguments after the coordinates set meta state,
		// buttons, precisions of 1, device, edge flags, source and flags.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, fingers.length, fingers, places, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private float[] matrixOf(ImageView view) {
		// A 3x3 matrix in row order: index 0 is the x scale, 2 the x translation and 5 the y
		// translation.
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values;
	}

	@Test
	public void photoHuntIsPlayedToTheScoreScreen() throws Exception {
		assertEquals("L'eau y chante sans arr\u00eat.", text(game.getWindow().getDecorView(), R.id.clue));
		// Pressed before any fix, the found button only shows the not-found bubble.
		game.findViewById(R.id.btn_found).performClick();
		assertEquals(app.getString(R.string.announce_photohunt_not_found), text(game.getWindow().getDecorView(), R.id.tvBubble));

		PhotoHuntFoundActivity found = foundAt(locations.get(0));
		assertEquals("La fontaine du parc.", text(found.getWindow().getDecorView(), R.id.tvDescription));
		carryOn(found);
		assertEquals("La musique s'y joue le dimanche.", text(game.getWindow().getDecorView(), R.id.clue));
		carryOn(foundAt(locations.get(1)));

		assertTrue(Device.resultShown());
		ParcelGameScore sent = Device.scoreScreen(game).getIntent().getParcelableExtra("extra_score");
		assertEquals(7, sent.getGameId());
		assertEquals(2, sent.getLocations());
		// Two locations found with no help used must leave more than 350 points.
		assertTrue(sent.getScore() > 350);
	}

	@Test
	public void foundScreenSharesThePlaceAndZoomsOnThePicture() throws Exception {
		PhotoHuntFoundActivity found = foundAt(locations.get(0));

		found.findViewById(R.id.btn_share).performClick();
		Intent chooser = shadowOf(found).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(app.getString(R.string.share_picker_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals(app.getString(R.string.share_photohunt_found_location_template, "Fontaine", app.getString(R.string.app_name)),
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		found.findViewById(R.id.btn_picture).performClick();
		Activity picture = Device.next(found);
		// Lets the main thread run before the picture's matrix is read.
		Device.pass(500);
		ImageView zoomed = (ImageView) picture.findViewById(R.id.iv_picture);
		assertEquals(ImageView.ScaleType.MATRIX, zoomed.getScaleType());
		float[] values = matrixOf(zoomed);
		// The starting x scale is 3/64 of the view width; for example a width of 640 gives 30.
		assertEquals(3 * zoomed.getWidth() / 64f, values[0], 0.01);

		// One finger drags the zoomed picture, two pinch it
		touch(zoomed, MotionEvent.ACTION_DOWN, 100, 100);
		// One finger moving from (100, 100) to (130, 150) shifts the translation by 30 and 50.
		touch(zoomed, MotionEvent.ACTION_MOVE, 130, 150);
		assertEquals(values[2] + 30, matrixOf(zoomed)[2], 0.01);
		assertEquals(values[5] + 50, matrixOf(zoomed)[5], 0.01);
		// A second finger, index 1, goes down 100 px from the first; moving them to 80 and 280
		// makes the distance 200, so the scale doubles.
		touch(zoomed, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 130, 150, 230, 150);
		touch(zoomed, MotionEvent.ACTION_MOVE, 80, 150, 280, 150);
		assertEquals(2 * values[0], matrixOf(zoomed)[0], 0.01);
	}

	@Test
	public void compassGuideAndMapHelpCostTheirPoints() throws Exception {
		float score = score();
		// The first help costs 100 points and opens the compass; its own help button then costs 50
		// more and shows the map, 150 in all.
		game.findViewById(R.id.btn_interface).performClick();
		assertEquals(app.getString(R.string.announce_use_help_template, 100), Device.dialogMessage());
		Device.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(score - 100, score(), 0.001);

		View compass = game.findViewById(R.id.iv_compass);
		assertEquals(View.VISIBLE, ((View) compass.getParent()).getVisibility());
		((View) compass.getParent()).findViewById(R.id.btn_interface).performClick();
		assertEquals(app.getString(R.string.announce_use_help_template, 50), Device.dialogMessage());
		Device.press(DialogInterface.BUTTON_POSITIVE);

		assertEquals(score - 150, score(), 0.001);
		assertEquals(View.VISIBLE, ((View) game.findViewById(R.id.map).getParent()).getVisibility());
	}

	@Test
	public void scratchingTheCoveredPictureCostsPoints() throws Exception {
		// Lets the main thread run before the picture's size is used for the touch at its centre.
		Device.pass(100);
		View picture = game.findViewById(R.id.picture);
		float score = score();

		touch(picture, MotionEvent.ACTION_DOWN, picture.getWidth() / 2f, picture.getHeight() / 2f);

		assertTrue(score() < score);
	}
}
