/*
 * Each test installs the app, opens the list for client 42 and builds the intro for one game id.
 * The Play button waits for a position and then for a fine enough one before it opens the game,
 * sends the player to the location settings while the GPS provider is off, and starts at once for
 * game 8 or in demo mode. Device.gps() is called before the intro is built in each test.
 */
package com.lanbetor.defisgpto.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import com.lanbetor.defisgpto.R;
import com.lanbetor.defisgpto.host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The intro of a game: its description, and the Play button that waits for a good GPS fix.
 */
@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

	/**
	 * Set by storeGames(); used for strings and the settings preferences.
	 */
	private Application app;

	@Before
	public void storeGames() throws Exception {
		app = Device.install();
		Device.openGameList(42, 8);
	}

	private IntroActivity intro(long gameId) {
		// The id is put as a long, as the game list puts it.
		return Robolectric.buildActivity(IntroActivity.class, new Intent().putExtra("extra_gameid", gameId)).setup().get();
	}

	@Test
	public void playWaitsForAGoodFixThenOpensTheGame() throws Exception {
		Device.gps();
		IntroActivity intro = intro(1);
		Button play = (Button) intro.findViewById(R.id.btn_play);
		// Game 1's description starts with its targets and its time limit.
		assertTrue(((TextView) intro.findViewById(R.id.tvGameDescription)).getText().toString()
				.startsWith("Trouvez 2 balises sur 3. Vous avez 15 minutes.\n\nMission"));
		// With no position yet, Play shows a waiting text and is disabled.
		assertEquals(app.getString(R.string.short_wait_for_fix), play.getText().toString());
		assertFalse(play.isEnabled());

		// With the last argument at 200 the position is not fine enough, and Play asks for a
		// better fix.
		Device.walkTo(45.7772, 4.855, 200);
		assertEquals(app.getString(R.string.short_wait_for_better_fix), play.getText().toString());
		assertFalse(play.isEnabled());

		// The same spot with the last argument lowered to 10 enables Play.
		Device.walkTo(45.7772, 4.855, 10);
		assertEquals(app.getString(R.string.play), play.getText().toString());
		play.performClick();

		Intent game = shadowOf(intro).getNextStartedActivity();
		assertEquals(MissionGameActivity.class.getName(), game.getComponent().getClassName());
		// The game receives the same id the intro was given.
		assertEquals(1, game.getLongExtra("extra_gameid", -1));
		// The intro closes once the game starts.
		assertTrue(intro.isFinishing());
	}

	@Test
	public void playOpensTheLocationSettingsWhileTheGpsIsOff() throws Exception {
		// The GPS provider is switched off before the intro opens.
		Device.gps().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		IntroActivity intro = intro(3);
		Button play = (Button) intro.findViewById(R.id.btn_play);

		assertEquals(app.getString(R.string.short_status_enable_gps), play.getText().toString());
		play.performClick();
		// Play then opens the system's location settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(intro).getNextStartedActivity().getAction());
	}

	@Test
	public void qrCodeHuntAndDemoModePlayWithoutFix() throws Exception {
		Device.gps();
		// Game 8 starts with no position at all.
		IntroActivity qrCodes = intro(8);
		qrCodes.findViewById(R.id.btn_play).performClick();
		assertEquals(PhotoHuntGameActivity.class.getName(), shadowOf(qrCodes).getNextStartedActivity().getComponent().getClassName());
		// Demo mode also lets game 5 start without a fix.
		app.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE).edit()
				.putBoolean(app.getString(R.string.key_demo_mode), true).commit();
		IntroActivity demo = intro(5);
		demo.findViewById(R.id.btn_play).performClick();

		assertEquals(HotColdGameActivity.class.getName(), shadowOf(demo).getNextStartedActivity().getComponent().getClassName());
	}
}
