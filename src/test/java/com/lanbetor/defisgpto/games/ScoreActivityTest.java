/*
 * Checks the score screen and the ranking screen. scoreScreen builds a score screen from a fixed
 * score parcel for a given game. The tests send that score and wait for the ranking, reject a
 * malformed email before anything is sent, and show the no-score dialog for a game that has no
 * scores. The sending test polls with idleUntil because the score goes out to the server in the
 * background.
 */
package com.lanbetor.defisgpto.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.lanbetor.defisgpto.R;
import com.lanbetor.defisgpto.content.parcel.ParcelGameScore;
import com.lanbetor.defisgpto.host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The score screen sends the score to the score server, which ranks it; the ranking screen shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoreActivityTest {

	private Application app;

	@Before
	public void install() throws Exception {
		app = Device.install();
	}

	/** The score screen that a game opens at its end */
	private ScoreActivity scoreScreen(long gameId) {
		// Fixed score of 1500 points in 300 s over 2 locations; the clock then shows "300s".
		ParcelGameScore score = new ParcelGameScore();
		score.setGameId(gameId);
		score.setScore(1500);
		score.setTimeElapsed(300);
		score.setLocations(2);
		// setup runs the screen through create, start and resume with the score extra.
		return Robolectric.buildActivity(ScoreActivity.class, new Intent().putExtra("extra_score", score)).setup().get();
	}

	@Test
	public void sentScoreComesBackRankedAndThePlayerIsRemembered() throws Exception {
		final ScoreActivity screen = scoreScreen(4);
		assertEquals("300s", ((TextView) screen.findViewById(R.id.clock)).getText().toString());
		((EditText) screen.findViewById(R.id.editName)).setText("Zo\u00e9");
		((EditText) screen.findViewById(R.id.editEmail)).setText("zoe@example.org");

		screen.findViewById(R.id.btn_send).performClick();
		// Polls, up to 300 times at 50 ms each, until the score screen starts the ranking screen.
		Device.idleUntil("ranking opened", () -> shadowOf(screen).peekNextStartedActivity() != null);
		RankingActivity ranking = Device.next(screen);

		// With the one score sent for game 4, it ranks first and its name heads the list.
		assertEquals(app.getString(R.string.rank_template, 1), ((TextView) ranking.findViewById(R.id.tv_rank)).getText().toString());
		assertEquals("Zo\u00e9", ((TextView) ranking.getListAdapter().getView(0, null, ranking.getListView())
				.findViewById(R.id.ranking_item_name)).getText().toString());
		// A new score screen comes up with the name already filled in, so the name is stored
		// between screens.
		assertEquals("Zo\u00e9", ((EditText) scoreScreen(4).findViewById(R.id.editName)).getText().toString());
	}

	@Test
	public void emailThatIsNoEmailStopsTheSend() throws Exception {
		ScoreActivity screen = scoreScreen(4);
		EditText email = (EditText) screen.findViewById(R.id.editEmail);
		// An address with nothing after "@" must raise the field error, with no dialog and no
		// screen started.
		email.setText("zoe@");

		screen.findViewById(R.id.btn_send).performClick();
		Device.pass(1000);

		assertEquals(app.getString(R.string.invalid_email_address), email.getError().toString());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(screen).peekNextStartedActivity());
	}

	@Test
	public void gameWithoutScoreSaysSo() throws Exception {
		Device.openGameList(42, 8);
		// Game 3 has no scores, so the ranking screen must show the no-score dialog; openGameList
		// first stores the games.
		Robolectric.buildActivity(RankingActivity.class, new Intent().putExtra("extra_gameid", 3L)).setup();

		Device.idleUntil("no score found", () -> ShadowAlertDialog.getLatestAlertDialog() != null && app.getString(
				R.string.no_score_found).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}
}
