/*
 * Each test installs the app, opens the list for client 42 and starts game 1 from its intro. They
 * check a full play to the score screen, where the HUD places its clock and map button, the end
 * when the countdown reaches zero, the cost and time limit of the map view, and the map's drawing
 * over a tile written to external storage beforehand. Private fields such as score are read by
 * reflection, and Device.pass advances game time.
 */
package com.lanbetor.defisgpto.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.lanbetor.defisgpto.R;
import com.lanbetor.defisgpto.content.parcel.ParcelGameScore;
import com.lanbetor.defisgpto.host.Device;
import com.lanbetor.defisgpto.map.MapView;
import com.lanbetor.defisgpto.map.RotatingMapView;
import com.lanbetor.defisgpto.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.util.Mercator;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The mission game (type 1): walk to the targets the needle or the map shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MissionGameActivityTest {

	/**
	 * Set by storeGames(); used for string templates.
	 */
	private Application app;

	@Before
	public void storeGames() throws Exception {
		app = Device.install();
		Device.openGameList(42, 8);
	}

	@Test
	public void missionIsPlayedToTheScoreScreen() throws Exception {
		MissionGameActivity game = Device.<MissionGameActivity> playFromIntro(1).get();
		final TextView score = (TextView) game.findViewById(R.id.simple_interface).findViewById(R.id.hud_score);

		// The score reads between 90 and 99 points after the first target.
		Device.walkUntil(1, "first target found", () -> score.getText().toString().matches("9\\d pts"));
		// The game ends once the limit of targets is reached, before all three are found.
		Device.walkUntil(1, "location limit reached", Device::resultShown);
		ScoreActivity scoreScreen = Device.scoreScreen(game);

		ParcelGameScore sent = scoreScreen.getIntent().getParcelableExtra("extra_score");
		assertEquals(1, sent.getGameId());
		assertEquals(2, sent.getLocations());
		assertTrue(sent.getScore() > 150);
		// The score screen's clock shows the sent elapsed time in seconds with an "s".
		assertEquals(sent.getTimeElapsed() + "s", ((TextView) scoreScreen.findViewById(R.id.clock)).getText().toString());
	}

	@Test
	public void hudPlacesItsClockAndButtonsOnItsBackgroundAtOnce() throws Exception {
		MissionGameActivity game = Device.<MissionGameActivity> playFromIntro(1).get();
		// Lets the layout pass run before positions are read.
		Device.pass(100);

		View hud = game.findViewById(R.id.simple_interface_hud);
		View clock = hud.findViewById(R.id.hud_clock);
		View mapButton = hud.findViewById(R.id.hud_btn_interface);
		// Centred on the fractions of the HUD's width that the game gives them
		assertEquals(0.114 * hud.getWidth(), clock.getLeft() + clock.getWidth() / 2, 2);
		// The map button's centre lies at 0.780 of the HUD's width, within 2 pixels.
		assertEquals(0.780 * hud.getWidth(), mapButton.getLeft() + mapButton.getWidth() / 2, 2);
	}

	@Test
	public void countdownReachingZeroEndsTheGame() throws Exception {
		Device.playFromIntro(1);
		// 900 seconds of game time, the whole countdown.
		Device.pass(900 * 1000);

		assertTrue(Device.resultShown());
		// The result reads 0 targets found of 3 in 900 seconds.
		assertEquals(app.getString(R.string.mission_result_time_template, 0, 3, 900L),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void mapInterfaceCostsItsPointsAndGivesWayAfterItsTime() throws Exception {
		MissionGameActivity game = Device.<MissionGameActivity> playFromIntro(1).get();
		// score is a float field in the game.
		float score = ReflectionHelpers.getField(game, "score");

		game.findViewById(R.id.hud_btn_interface).performClick();

		// Opening the map costs 10 points.
		assertEquals(score - 10, (float) ReflectionHelpers.getField(game, "score"), 0.001);
		assertEquals(View.VISIBLE, game.findViewById(R.id.map_interface).getVisibility());
		// After 15 seconds the map hides and the simple view shows again.
		Device.pass(15000);
		assertEquals(View.GONE, game.findViewById(R.id.map_interface).getVisibility());
		assertEquals(View.VISIBLE, game.findViewById(R.id.simple_interface).getVisibility());
	}

	@Test
	public void mapShowsTheTargetAndMyselfOverTheOfflineTiles() throws Exception {
		// External storage must read as mounted for the tile directory to be used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The zoom-18 tile that holds the spot the test walks to.
		android.graphics.Point tile = Mercator.projectGeoPoint(45.7772, 4.855, 18, null);
		// Tiles are stored as zoom/x/y.png under the external "tiles" directory.
		File tileFile = new File(new FileUtils().buildExternalDirectoryPath("tiles"), "18/" + tile.x + "/" + tile.y + ".png");
		tileFile.getParentFile().mkdirs();
		FileOutputStream output = new FileOutputStream(tileFile);
		// A blank 256 by 256 PNG is enough for the map to draw the file.
		Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, output);
		output.close();
		MissionGameActivity game = Device.<MissionGameActivity> playFromIntro(1).get();
		RotatingMapView map = (RotatingMapView) game.findViewById(R.id.map);
		MapView mapView = map.getMapview();
		// The map's zoom runs from 15 to 21.
		assertEquals(15, mapView.getMinimumZoomLevel());
		assertEquals(21, mapView.getMaximumZoomLevel());

		// After items 6 and 7 rotation is on; item 6 alone then turns it off.
		game.onOptionsItemSelected(new RoboMenuItem(6));
		game.onOptionsItemSelected(new RoboMenuItem(7));
		assertTrue(map.isRotateEnabled());
		game.onOptionsItemSelected(new RoboMenuItem(6));
		assertFalse(map.isRotateEnabled());

		// Opens the map view, then stands on the tile's spot.
		game.findViewById(R.id.hud_btn_interface).performClick();
		Device.walkTo(45.7772, 4.855, 5);
		String drawn = "";
		// The tile is loaded off the main thread, so the map is drawn up to 50 times with real
		// sleeps between draws until its path appears.
		for (int i = 0; i < 50 && !drawn.contains(tileFile.getPath()); i++) {
			Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
			Device.pass(100);
			map.draw(canvas);
			drawn = shadowOf(canvas).getDescription();
			Thread.sleep(50);
			// On the first draw only, the target pushpin, the player's arrow and one line must
			// already be drawn.
			if (i == 0) {
				assertTrue(drawn, drawn.contains("green_pushpin") && drawn.contains("arrow_"));
				assertEquals(1, shadowOf(canvas).getLinePaintHistoryCount());
			}
		}
		// Fails with the last drawing's description if the tile never appeared.
		assertTrue(drawn, drawn.contains(tileFile.getPath()));
	}
}
