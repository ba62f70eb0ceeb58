/*
 * Drives the game-list screen under Robolectric. Each test first calls Device.install(), then
 * opens the list for a client id with Device.openGameList, acts through the screen's views and
 * dialogs, and checks the local provider, the settings preferences or the next started activity.
 * Device.pass advances time so that posted work and dialogs have run before an assertion reads
 * them. The tests cover the Play button, the row context menu, the reset, offline mode, a client
 * theme that needs a restart, and the error dialogs for a theme or client the server cannot find.
 */
package com.lanbetor.defisgpto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetor.defisgpto.content.ServerProtocolTest;
import com.lanbetor.defisgpto.content.parcel.ParcelGame;
import com.lanbetor.defisgpto.content.parcel.ParcelUser;
import com.lanbetor.defisgpto.games.HelpActivity;
import com.lanbetor.defisgpto.games.IntroActivity;
import com.lanbetor.defisgpto.games.RankingActivity;
import com.lanbetor.defisgpto.host.Device;
import com.lanbetor.defisgpto.provider.LocalProviderUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The game list: the client's games from the game server, choosing one, its context menu, the
 * reset, offline mode, the client's theme and the server's errors.
 */
@RunWith(RobolectricTestRunner.class)
public class GameListActivityTest {

	/**
	 * Set by install() before every test; used for the settings preferences, string resources and
	 * the local provider.
	 */
	private Application app;

	@Before
	public void install() throws Exception {
		app = Device.install();
	}

	/**
	 * The same preferences file name that the other tests in this document read and write, so
	 * values put here are the ones the screens see.
	 */
	private SharedPreferences settings() {
		return app.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
	}

	/**
	 * getLatestAlertDialog() is null until an alert has been shown, and this would then throw, so
	 * call it only after an action that shows one.
	 */
	private String latestMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void goNeedsAChosenGameAndOpensItsIntro() throws Exception {
		// The second argument matches the number of games the list holds in these tests: eight for
		// client 42, one for the other clients.
		GameListActivity list = Device.openGameList(42, 8);
		View go = list.findViewById(R.id.btn_play);
		// Play stays disabled until a row is chosen.
		assertFalse(go.isEnabled());

		// performClick runs the click listener even on a disabled view, so this reaches the code
		// that warns that no game is chosen.
		go.performClick();
		Device.pass(10);
		assertEquals("Vous devez d'abord s\u00e9lectionner un jeu !", latestMessage());

		ListView rows = list.getListView();
		// Row position 3 is the fourth game, and the intent below carries game id 4.
		rows.performItemClick(rows.getChildAt(3), 3, rows.getItemIdAtPosition(3));
		assertTrue(go.isEnabled());
		go.performClick();
		Intent intro = shadowOf(list).getNextStartedActivity();
		assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
		// The default of -1 makes a missing extra fail instead of passing as zero.
		assertEquals(4, intro.getLongExtra("extra_gameid", -1));
	}

	/** Chooses an item of the context menu of a row, as a long press does */
	private Intent contextMenu(GameListActivity list, int row, int item) throws Exception {
		ListView rows = list.getListView();
		// A long press on the row opens its context menu as an alert dialog.
		rows.getChildAt(row).performLongClick();
		Device.pass(10);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// No row view is needed; the position and the id are both set to the item index.
		menu.getListView().performItemClick(null, item, item);
		// Takes the next started intent off the queue, so each call sees only what its own menu
		// item started.
		return shadowOf(list).getNextStartedActivity();
	}

	@Test
	public void contextMenuShowsTheGamesRankingAndHelp() throws Exception {
		// Sends a score for game 2 straight to the server first, so the ranking has a row named
		// Chloé to show.
		ServerProtocolTest.post("https://game-server.example/games/sendscores", "game_id", "2", "name", "Chlo\u00e9",
				"score", "750", "locations", "3", "time", "420", "limit", "50");
		GameListActivity list = Device.openGameList(42, 8);

		// Item 1 of row 1's menu opens the ranking; item 2 below opens the help.
		final RankingActivity ranking = Device.start(contextMenu(list, 1, 1));
		// The ranking fills in after its request, so the test waits until the adapter has rows.
		Device.idleUntil("ranking listed", () -> ranking.getListAdapter().getCount() > 0);
		assertEquals("Chlo\u00e9", ((TextView) ranking.getListAdapter().getView(0, null, ranking.getListView())
				.findViewById(R.id.ranking_item_name)).getText().toString());

		HelpActivity help = Device.start(contextMenu(list, 1, 2));
		// The help screen loads a page bundled in the app's assets.
		assertEquals("file:///android_asset/html/intro_pendu.html",
				shadowOf((android.webkit.WebView) help.findViewById(R.id.intro_web)).getLastLoadedUrl());
	}

	@Test
	public void resetAfterConfirmationForgetsTheClientAndItsGames() throws Exception {
		GameListActivity list = Device.openGameList(42, 8);

		list.findViewById(R.id.btn_reset).performClick();
		// The negative button cancels the reset, so all eight games stay stored.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Device.pass(10);
		assertEquals(8, LocalProviderUtils.Factory.get(app).getAllGames().size());

		list.findViewById(R.id.btn_reset).performClick();
		// The positive button confirms: games are deleted, the current client becomes -1 and the
		// list finishes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.pass(10);
		assertTrue(LocalProviderUtils.Factory.get(app).getAllGames().isEmpty());
		// The default here is 0, so reading -1 proves the reset wrote it.
		assertEquals(-1, settings().getLong(app.getString(R.string.key_current_client), 0));
		assertTrue(list.isFinishing());
	}

	@Test
	public void offlineModeListsTheStoredGamesWithoutRequest() throws Exception {
		// Stores user 42 and a single game with id 30 directly in the provider, then turns offline
		// mode on before the list opens.
		LocalProviderUtils provider = LocalProviderUtils.Factory.get(app);
		ParcelUser user = new ParcelUser();
		user.setId(42);
		provider.insertUser(user);
		ParcelGame stored = new ParcelGame();
		stored.setId(30);
		stored.setUserId(42);
		stored.setName("Partie enregistr\u00e9e");
		provider.insertGame(stored);
		settings().edit().putBoolean(app.getString(R.string.key_offline_mode), true).commit();

		GameListActivity list = Device.openGameList(42, 1);

		// The only row is the stored game 30, not one from the server.
		assertEquals(30, list.getListAdapter().getItemId(0));
		// No dialog of any kind was shown, neither progress nor error.
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	@Test
	public void clientThemeReskinsTheListAfterTheRestart() throws Exception {
		// Client 43 brings a theme, and applying it asks for a restart.
		GameListActivity list = Device.openGameList(43, 1);
		AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.restart_necessary_message), shadowOf(restart).getMessage().toString());
		restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.pass(10);
		// Confirming the restart launches the home screen.
		assertEquals(HomeActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		// A fresh list screen, as after the restart, so it is built with the theme already stored.
		final GameListActivity themed = Robolectric.buildActivity(GameListActivity.class).setup().get();

		assertEquals(View.VISIBLE, themed.findViewById(R.id.splashscreen).getVisibility());
		BitmapDrawable background = (BitmapDrawable) themed.findViewById(R.id.background).getBackground();
		// The theme's image, not the app's own
		assertEquals(-1, shadowOf(background).getCreatedFromResId());
		// The background bitmap is 64 pixels wide, which the app's own image is not.
		assertEquals(64, background.getBitmap().getWidth());
		// After three seconds the splash screen is gone.
		Device.pass(3000);
		assertEquals(View.GONE, themed.findViewById(R.id.splashscreen).getVisibility());
		// The themed list still loads client 43's single game.
		Device.idleUntil("themed list shows its game", () -> themed.getListView().getChildCount() == 1);
	}

	@Test
	public void themeThatCannotBeFetchedLeavesTheClientListedWithoutIt() throws Exception {
		// Client 44's theme cannot be fetched: the error dialog shows and the stored user keeps an
		// empty theme.
		Device.openGameList(44, 1);

		assertEquals(app.getString(R.string.data_not_found_issue), latestMessage());
		assertEquals("", LocalProviderUtils.Factory.get(app).getUser(44).getTheme());
	}

	@Test
	public void unknownClientShowsTheServersNotFound() throws Exception {
		// Client 999 is stored as current and the list is built directly, without
		// Device.openGameList.
		settings().edit().putLong(app.getString(R.string.key_current_client), 999).commit();
		Robolectric.buildActivity(GameListActivity.class).setup();

		// The error only appears once the request has failed, so this polls; the null check keeps
		// latestMessage() from throwing before any alert exists.
		Device.idleUntil("error shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& latestMessage().equals(app.getString(R.string.data_not_found_issue)));
	}
}
