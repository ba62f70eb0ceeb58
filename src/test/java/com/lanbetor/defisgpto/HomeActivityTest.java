/*
 * Launches the home screen through the package's launch intent after Device.install() and checks
 * where each entry point leads. The options menu opens the settings screen, whose offline checkbox
 * is saved to the settings preferences; the menu button shows the options menu each time it is
 * pressed. Play opens the capture screen for a result when no client is stored, and scan() feeds a
 * code through it: a client key is stored and opens the game list, while any other code is
 * refused. With a client already stored, Play opens the list at once.
 */
package com.lanbetor.defisgpto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanbetor.defisgpto.capture.CaptureActivity;
import com.lanbetor.defisgpto.host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The start: the launcher's home screen, its menu and settings, and the client's key.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	private Application app;
	/**
	 * Launched anew by launch() before each test.
	 */
	private HomeActivity home;

	@Before
	public void launch() throws Exception {
		app = Device.install();
		home = Device.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	private SharedPreferences settings() {
		return app.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
	}

	/** Scans a code with the capture screen that home opens */
	private void scan(String code) throws Exception {
		// With no stored client, Play starts the capture screen for a result.
		home.findViewById(R.id.btn_play).performClick();
		Intent scan = shadowOf(home).getNextStartedActivityForResult().intent;
		CaptureActivity capture = Device.start(scan);
		Device.showCode(capture, code);
		// Hands capture's result code and intent back to home, as the platform does when capture
		// finishes.
		shadowOf(home).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
	}

	@Test
	public void menuOpensTheSettingsWhichSaveWhatTheScreensRead() throws Exception {
		RoboMenu menu = new RoboMenu(home);
		// RoboMenu lets the activity inflate its real menu items without a window.
		home.onCreateOptionsMenu(menu);
		assertEquals(app.getString(R.string.settings), menu.findItem(R.id.menu_settings).getTitle());
		home.onOptionsItemSelected(menu.findItem(R.id.menu_settings));
		// Device.next gives the activity home started, here the settings screen.
		PreferenceActivity settingsScreen = Device.next(home);

		CheckBoxPreference offline = (CheckBoxPreference) settingsScreen.findPreference(app.getString(R.string.key_offline_mode));
		ListView rows = settingsScreen.getListView();
		// Finds the row whose item is the offline checkbox and clicks it as a user would, which
		// checks it.
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItemAtPosition(i) == offline) {
				rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
			}
		}

		// The default is false, so only a stored true passes.
		assertTrue(settings().getBoolean(app.getString(R.string.key_offline_mode), false));
	}

	@Test
	public void menuButtonOpensTheMenuEveryTime() throws Exception {
		// The window manager's views count windows: one for the activity, two while the options
		// menu is shown.
		ShadowWindowManagerImpl windows = Shadow.extract(home.getWindowManager());
		// Pressed twice, to show that the menu opens again after being closed.
		for (int press = 0; press < 2; press++) {
			home.findViewById(R.id.btn_menu).performClick();
			assertEquals("menu shown at press " + press, 2, windows.getViews().size());
			home.closeOptionsMenu();
			// Closing takes effect only after the looper runs.
			Device.pass(100);
			assertEquals(1, windows.getViews().size());
		}
	}

	@Test
	public void keyCodeStoresTheClientWhoseGamesAreListed() throws Exception {
		// A client-key code for client 42.
		scan("https://games-server.example/games/user/42");

		// The default of -1 tells a stored value apart from none.
		assertEquals(42, settings().getLong(app.getString(R.string.key_current_client), -1));
		final GameListActivity games = Device.next(home);
		// The games arrive after a request, so this waits until all eight are listed, with ids 1
		// to 8 in order.
		Device.idleUntil("games listed", () -> games.getListAdapter() != null && games.getListAdapter().getCount() == 8);
		ListAdapter list = games.getListAdapter();
		assertEquals(1, list.getItemId(0));
		assertEquals(8, list.getItemId(7));
	}

	@Test
	public void codeThatIsNoKeyIsRefused() throws Exception {
		// A location code is not a client key: a toast shows and no client is stored.
		scan("https://games-server.example/games/location/801");

		assertEquals(app.getString(R.string.invalid_barcode), ShadowToast.getTextOfLatestToast());
		assertEquals(-1, settings().getLong(app.getString(R.string.key_current_client), -1));
	}

	@Test
	public void storedClientOpensTheListAtOnce() throws Exception {
		// A stored client 42 makes Play skip the capture screen.
		settings().edit().putLong(app.getString(R.string.key_current_client), 42).commit();

		home.findViewById(R.id.btn_play).performClick();

		assertEquals(GameListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
