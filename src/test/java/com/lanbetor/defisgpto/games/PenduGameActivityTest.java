/*
 * Plays the hangman game: walking to targets until a letter is unlocked, then proposing letters on
 * a separate proposal screen. The fields keep the game's controller and the proposal request
 * between helper calls. proposalScreen must run before propose, and backToTheGame must run after
 * the proposal screen has finished, so that receiveResult is matched against the same intent. The
 * tests cover a full win, a repeated fix at a target, refused and wrong letters, and a countdown
 * that runs out.
 */
package com.lanbetor.defisgpto.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.lanbetor.defisgpto.R;
import com.lanbetor.defisgpto.content.parcel.ParcelGameLocation;
import com.lanbetor.defisgpto.content.parcel.ParcelGameScore;
import com.lanbetor.defisgpto.host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The hangman game (type 2): each location reached gives a letter of the word, then the player
 * proposes letters.
 */
@RunWith(RobolectricTestRunner.class)
public class PenduGameActivityTest {

	private Application app;
	private ActivityController<PenduGameActivity> controller;
	private PenduGameActivity game;
	/**
	 * Set by proposalScreen and reused by backToTheGame as the request that the result answers.
	 */
	private Intent proposing;

	@Before
	public void playFromIntro() throws Exception {
		app = Device.install();
		Device.openGameList(42, 8);
		controller = Device.playFromIntro(2);
		game = controller.get();
	}

	/** Opens the proposal screen that the game asks for, while the game waits behind it */
	private PenduProposalActivity proposalScreen() throws Exception {
		proposing = shadowOf(game).getNextStartedActivityForResult().intent;
		// Pauses the game before the proposal screen starts, as the system would while the screen
		// covers it.
		controller.pause();
		return Device.start(proposing);
	}

	/** Proposes a letter and gives the notice shown */
	private String propose(PenduProposalActivity screen, String letter) {
		((EditText) screen.findViewById(R.id.editLetter)).setText(letter);
		screen.findViewById(R.id.btnSubmit).performClick();
		// Lets the main thread run so the notice dialog exists before its message is read; without
		// a showing dialog dialogMessage gives "".
		Device.pass(10);
		return Device.dialogMessage();
	}

	/** Back to the game with what the proposal screen answered */
	private void backToTheGame(PenduProposalActivity screen) {
		// The proposal screen must have finished itself, or its result code and intent would not
		// be final.
		assertTrue(screen.isFinishing());
		shadowOf(game).receiveResult(proposing, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		controller.resume();
	}

	/** Walks to the target until its letter is given, and goes on to the proposal screen */
	private PenduProposalActivity letterFromATarget() throws Exception {
		// Keeps walking over the game's locations, up to ten rounds, until the letter dialog
		// shows.
		Device.walkUntil(2, "letter given", () -> Device.dialogMessage().startsWith("Lettre d\u00e9bloqu\u00e9e : "));
		Device.press(DialogInterface.BUTTON_POSITIVE);
		return proposalScreen();
	}

	@Test
	public void hangmanIsPlayedToTheScoreScreen() throws Exception {
		PenduProposalActivity screen = letterFromATarget();
		// Eight slots for BOUSSOLE, with only the B from the target revealed.
		assertEquals("B _ _ _ _ _ _ _ ", ((TextView) screen.findViewById(R.id.tv_word)).getText().toString());

		// Each proposal reveals every occurrence of its letter, so these five letters complete the
		// word.
		for (String letter : new String[] { "o", "u", "s", "l", "e" }) {
			assertEquals("Lettre d\u00e9bloqu\u00e9e : " + letter.toUpperCase(), propose(screen, letter));
			Device.press(DialogInterface.BUTTON_POSITIVE);
		}
		backToTheGame(screen);

		assertEquals(app.getString(R.string.mission_completed),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("Vous avez trouv\u00e9 le mot : BOUSSOLE", Device.dialogMessage());
		// With 12 s sent, the check below expects 1000 - 120 = 880.
		ParcelGameScore sent = Device.scoreScreen(game).getIntent().getParcelableExtra("extra_score");
		assertEquals(2, sent.getGameId());
		// The score counts tenths of seconds, the time sent is in seconds
		assertEquals(1000 - sent.getTimeElapsed() * 10, sent.getScore());
	}

	@Test
	public void fixesAtTheTargetWhileItsLetterShowsGiveNoOther() throws Exception {
		Device.walkUntil(2, "letter given", () -> Device.dialogMessage().startsWith("Lettre d\u00e9bloqu\u00e9e : "));
		AlertDialog letter = ShadowAlertDialog.getLatestAlertDialog();

		// A second fix at the same target while its letter dialog shows must not open another
		// dialog.
		Device.walkTo((ParcelGameLocation) ReflectionHelpers.getField(game, "currentLocation"));
		assertSame(letter, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void refusedProposalsChangeNothing() throws Exception {
		PenduProposalActivity screen = letterFromATarget();

		// A digit is refused as invalid, and "B" is refused because the target already revealed
		// it.
		assertEquals("Caract\u00e8re invalide !", propose(screen, "7"));
		Device.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Lettre d\u00e9j\u00e0 propos\u00e9e !", propose(screen, "B"));
		Device.press(DialogInterface.BUTTON_POSITIVE);

		assertFalse(screen.isFinishing());
		assertEquals("B _ _ _ _ _ _ _ ", ((TextView) screen.findViewById(R.id.tv_word)).getText().toString());
	}

	@Test
	public void wrongLetterReturnsToTheMap() throws Exception {
		PenduProposalActivity screen = letterFromATarget();

		// A wrong letter ends the proposal screen; the game keeps its target and its partial word,
		// and no dialog stays open.
		assertEquals("Dommage !", propose(screen, "z"));
		Device.press(DialogInterface.BUTTON_POSITIVE);
		backToTheGame(screen);

		assertNotNull(ReflectionHelpers.getField(game, "currentLocation"));
		assertEquals("B _ _ _ _ _ _ _ ", ((TextView) game.findViewById(R.id.tv_word)).getText().toString());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void countdownEndsTheHangmanWithItsLastProposal() throws Exception {
		// Runs the main clock 900 s, which this test relies on to end the countdown, so the next
		// proposal is the last one.
		Device.pass(900 * 1000);
		PenduProposalActivity screen = proposalScreen();

		propose(screen, "z");
		Device.press(DialogInterface.BUTTON_POSITIVE);
		backToTheGame(screen);

		assertEquals(app.getString(R.string.mission_failed),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("Le mot \u00e0 trouver \u00e9tait : BOUSSOLE", Device.dialogMessage());
	}
}
