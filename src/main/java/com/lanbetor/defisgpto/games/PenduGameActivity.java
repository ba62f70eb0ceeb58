package com.lanbetor.defisgpto.games;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanbetor.defisgpto.R;
import com.lanbetor.defisgpto.content.SaxWordParser;
import com.lanbetor.defisgpto.content.parcel.ParcelGame.DifficultyMode;
import com.lanbetor.defisgpto.content.parcel.ParcelGameLocation;
import com.lanbetor.defisgpto.content.parcel.ParcelGameParam;
import com.lanbetor.defisgpto.content.parcel.ParcelGameScore;
import com.lanbetor.defisgpto.util.EnhancedCountDownTimer;
import com.lanbetor.defisgpto.util.EnhancedTimer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Pendu Game activity class
 * </p>
 * Allows to play the pendu game.
 * </p>
 * The player (automatically centered on the map) has to search locations on the map.
 * Each time he goes close to a new location, he can access to a proposal activity.
 * The game ends if the word is found or not, or if the time elapsed is up
 *
 */
public class PenduGameActivity extends GameActivity {
	//Game parameters
	private int difficulty = DifficultyMode.EASY;
	/**
	 * A value of -1 marks a parameter as unset. Any time limit that is not positive makes loadGame
	 * count time upward instead of down.
	 */
	private int locationLimit = -1;
	private int timeLimit = -1;
	private int wordLength = -1;
	private List<String> words;

	private String word;
	private String encryptedWord;
	private List<ParcelGameLocation> locations;
	private ParcelGameLocation currentLocation;
	// Set once the current target is reached, so the fixes that follow give no other letter
	private boolean currentLocationReached = false;
	private ArrayList<String> proposals;

	//Timers
	private EnhancedCountDownTimer timer = null;
	private EnhancedTimer chrono = null;

	//View members
	private TextView tvDistance, tvWord, tvTime;

	/**
	 * @see com.lanbetor.defisgpto.games.GameActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Activity interface
		setContentView(R.layout.pendu_game);
		
		//View initialization
		findViewById(R.id.map_hud).setVisibility(View.VISIBLE);
		paneMessage = (LinearLayout) findViewById(R.id.pane_message);
		tvMessage = (TextView) findViewById(R.id.tv_message);
		tvDistance = (TextView) findViewById(R.id.tv_map_distance);
		tvWord = (TextView) findViewById(R.id.tv_word);
		tvTime = (TextView) findViewById(R.id.tv_map_time);
		initMapView();
		keepMyLocationVisible = true;
		
		loadGame();
	}

	/**
	 * @see GameActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		//Resume paused timers
		if (timer != null && timer.isPaused()) {
			// Timers are paused by submitLetter before the proposal activity opens, so returning
			// here resumes them. Time spent proposing a letter is not counted.
			timer.start();
		}
		if (chrono != null && chrono.isPaused()) {
			chrono.start();
		}
	}

	/**
	 * @see GameActivity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Cancelled so no tick or finish callback touches the views after the activity is
		// destroyed.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (chrono != null) {
			chrono.cancel();
			chrono = null;
		}

		super.onDestroy();
	}

	/**
	 * Private method to load the game parameters, pick a word and start the timers
	 */
	private void loadGame() {
		// Without a game nothing is set up, and no timer runs.
		if (game != null) {

			//Init screen elements
			completed = false;
			mapOverlay.clearDestination();
			mapOverlay.clearLocations();
			mapView.postInvalidate();
			currentLocation = null;

			//Max time handling
			timer = null;
			chrono = null;

			words = new ArrayList<String>();
			proposals = new ArrayList<String>();
			// Works on a clone because getNextLocation removes and re-adds entries in this list.
			locations = (List<ParcelGameLocation>) game.getLocations().clone();

			// With no locations the game never starts, and neither timer is created.
			if (locations != null && locations.size() > 0) {
				//Prepare game parameters
				for (ParcelGameParam param : game.getParams()) {
					if (param.getKey().equals("word")) {
						// Words are lowercased and kept without duplicates.
						if (!words.contains(param.getValue().toLowerCase())) {
							words.add(param.getValue().toLowerCase());
						}
					} else if (param.getKey().equals("time_limit")) {
						// If parsing fails, the error is logged and the field keeps its previous
						// value (-1, or 1 for difficulty).
						try {
							timeLimit = Integer.parseInt(param.getValue());
						} catch (Exception e) {
							Log.e(TAG, "Error parsing game param", e);
						}
					} else if (param.getKey().equals("difficulty_mode")) {
						try {
							difficulty = Integer.parseInt(param.getValue());
						} catch (Exception e) {
							Log.e(TAG, "Error parsing game param", e);
						}
					} else if (param.getKey().equals("location_limit")) {
						try {
							locationLimit = Integer.parseInt(param.getValue());
						} catch (Exception e) {
							Log.e(TAG, "Error parsing game param", e);
						}
					} else if (param.getKey().equals("word_length")) {
						try {
							wordLength = Integer.parseInt(param.getValue());
						} catch (Exception e) {
							Log.e(TAG, "Error parsing game param", e);
						}
					}
				}

				tvTime.setText(getString(R.string.remaining_time_template, "-"));
				tvDistance.setText(getString(R.string.remaining_distance_template, "-"));

				//Load default word list
				if (words == null || words.size() == 0) {
					SaxWordParser parser = new SaxWordParser(this);
					try {
						words = parser.parse(R.raw.words);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (words != null && words.size() > 0 && wordLength > 0) {
						Iterator<String> iterator = words.iterator();
						while (iterator.hasNext()) {
							// wordLength is a minimum. With wordLength 5, "chat" (4 letters) is
							// removed.
							if (iterator.next().length() < wordLength) {
								iterator.remove();
							}
						}
					}
				}
				// No usable word ends the activity. This covers a failed parse and a list emptied
				// by the length filter.
				if (words == null || words.size() == 0) {
					//No word available
					finish();
					return;
				}
				
				//Retrieves a random word
				word = pickRandomWord(words).toLowerCase();
				encryptedWord = "";
				// One underscore per letter. "chat" becomes "____", displayed as "_ _ _ _ ".
				for (int i=0 ; i<word.length() ; i++) {
					encryptedWord += "_";
				}
				tvWord.setText(addSpaces(encryptedWord));

				if (timeLimit > 0) {
					// timeLimit is in seconds and the timer works in milliseconds, ticking once
					// per second.
					timer = new EnhancedCountDownTimer(timeLimit * 1000, 1000) {

						@Override
						public void onTick(long millisUntilFinished) {
							tvTime.setText(getString(R.string.remaining_time_template, millisUntilFinished / 1000));
						}

						@Override
						public void onFinish() {
							tvTime.setText(getString(R.string.remaining_time_template, 0));

							// When time runs out, the player still gets one last proposal.
							// onActivityResult then sees no remaining time and shows the result.
							// Any exception from opening it is ignored.
							try {
								//Open proposal activity
								submitLetter();
							} catch (Exception e) {
								//Time elapsed !
							}
						}
					};
					timer.start();
				} else {
					// With no time limit, elapsed seconds are shown counting up from zero.
					chrono = new EnhancedTimer(1000) {

						@Override
						public void onTick(long millisSinceStart) {
							tvTime.setText(getString(R.string.remaining_time_template, millisSinceStart / 1000));
						}
					};
					chrono.start();
				}

				//Retrieves first location to visit
				getNextLocation();
			}
		}
	}

	/**
	 * Pick up a random word amongst an available set
	 * 
	 * @param words available words
	 * @return a random word amongst an available set
	 */
	private String pickRandomWord(List<String> words) {
		String word = null;

		if (words != null && words.size() > 0) {
			if (words.size() == 1) {
				word = words.get(0);
			} else {
				// nextInt returns an index from 0 to size - 1.
				int position = rand.nextInt(words.size());
				word = words.get(position);
			}
		}

		return word;
	}

	/**
	 * Private method to add spaces between letters
	 * 
	 * @param word the word (encrypted)
	 * @return the word with added spaces between letters
	 */
	private String addSpaces (String word) {
		String tempWord = "";

		for (int i=0 ; i<word.length() ; i++) {
			// Every character is followed by a space, including the last: "ab" becomes "a b ".
			tempWord += word.charAt(i) + " ";
		}

		return tempWord;
	}

	/**
	 * Private method to pick randomly at least one location to visit
	 */
	private void getNextLocation() {

		mapOverlay.clearDestination();
		mapOverlay.clearLocations();

		ParcelGameLocation newLocation = null;
		if (locations != null && locations.size() > 0) {
			// With a single location, the player is sent back to the same place every round.
			if (locations.size() == 1) {
				newLocation = locations.get(0);
			} else {
				//Exclude previous location from list
				if (currentLocation != null && locations.contains(currentLocation)) {
					locations.remove(currentLocation);
				}
				//Pick a new location at random in the list
				newLocation = pickRandomLocation(locations);
				if (currentLocation != null) {
					//Add back currentLocation for game use
					locations.add(currentLocation);
				}
			}
			currentLocation = newLocation;
			currentLocationReached = false;

			// The distance text is reset on the UI thread whichever thread calls this.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					tvDistance.setText(getString(R.string.remaining_distance_template, "-"));
				}
			});


			if (currentLocation != null) {
				//Display destination
				mapOverlay.addLocation(currentLocation);
				mapView.postInvalidate();

				//Show destination
				leadToLocation(currentLocation);
			}
		}
	}

	/**
	 * Ends the pendu game and shows results
	 */
	private void displayResult() {
		// No target any more, so a fix still inside its radius gives no letter after the end
		currentLocation = null;
		//Update game in db
		providerUtils.updateGame(game);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		if (checkWord()) {
			builder.setTitle(getString(R.string.mission_completed));
			builder.setMessage("Vous avez trouvé le mot : " + word.toUpperCase());
		} else {
			builder.setTitle(getString(R.string.mission_failed));
			builder.setMessage("Le mot à trouver était : " + word.toUpperCase());
		}

		// Elapsed seconds. With a 300 s limit and 120500 ms remaining, time = 300 - 120 = 180. It
		// stays -1 if no timer exists.
		long time = -1;
		if (timer != null) {
			// Timers are paused and read before being cancelled. Nulling them keeps onResume from
			// restarting them.
			timer.pause();
			time = timeLimit - timer.getRemainingTime() / 1000;
			timer.cancel();
			timer = null;
		} else if (chrono != null) {
			chrono.pause();
			time = chrono.getElapsedTime() / 1000;
			chrono.cancel();
			chrono = null;
		}
		final long timeElapsed = time * 1000;

		builder.setPositiveButton(R.string.scores, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (demoModeEnabled()) {
					finish();
				} else {
					//Prepare scores saving
					Intent scoreIntent = new Intent(PenduGameActivity.this, ScoreActivity.class);

					//TODO: scoring algorithm
					ParcelGameScore playerScore = new ParcelGameScore();
					playerScore.setGameId(game.getId());
					// calScore() / word.length() is integer division: 1 only when every letter is
					// unlocked, otherwise 0. A completed word in 45000 ms scores 1000 - 450 = 550.
					// Any score below zero becomes 0.
					playerScore.setScore((int) Math.max((calScore() / word.length() * 1000 - timeElapsed / 100), 0));
					playerScore.setTimeElapsed(timeElapsed / 1000);
					playerScore.setLocations(0);

					scoreIntent.putExtra("extra_score", playerScore);
					startActivity(scoreIntent);
					finish();
				}
			}
		});
		builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * @see GameActivity#onCurrentLocationChanged(Location)
	 */
	@Override
	public void onCurrentLocationChanged(Location loc) {
		super.onCurrentLocationChanged(loc);

		// Distance is computed only when both the player's position and the destination are known.
		if (myLocation != null && currentLocation != null && currentLocation.getLocation() != null) {

			final double distance = currentLocation.getLocation().distanceTo(myLocation);

			//Update distance text display
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// distanceTo returns metres. Anything above 9999 m is shown as "-".
					if (distance <= 9999) {
						tvDistance.setText(getString(R.string.remaining_distance_template, (int)distance));
					} else {
						tvDistance.setText(getString(R.string.remaining_distance_template, "-"));
					}
				}
			});

			// Reaching the destination radius starts a round, once per target: maybe a free
			// letter, then a proposal.
			if (distance <= currentLocation.getRadius() && !currentLocationReached) {
				//Player near the current destination
				currentLocationReached = true;

				//Warn player
				beepManager.playBeepSoundAndVibrate();

				// Difficulty 1 always grants a letter. Any other value grants one only when
				// nextFloat() exceeds 0.5, slightly under half the time.
				if (difficulty == DifficultyMode.EASY || rand.nextFloat() > 0.5) {
					//Randomly choose a letter to unlock
					String letter = unlockRandomLetter();
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setCancelable(false);
					builder.setMessage("Lettre débloquée : " + letter.toUpperCase());
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (checkWord()) {
								//All letters unlocked, submit word
								displayResult();
							} else {
								submitLetter();
							}
						}
					});
					builder.show();
				} else {
					//No letter unlocked
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setCancelable(false);
					builder.setMessage("Pas de lettre !");
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (checkWord()) {
								//All letters unlocked, submit word
								displayResult();
							} else {
								submitLetter();
							}
						}
					});
					builder.show();
				}
			}

		}
	}

	/**
	 * Private method to unlock a random letter amongst found letters
	 * 
	 * @return the unlocked letter (if any)
	 */
	private String unlockRandomLetter() {
		//TODO: for now unlocked letters are picked ordered amongst the word
		String unlockLetter = null;
		// Takes the first letter of the word, in word order, that is not yet in proposals. It is
		// recorded as a proposal. For "chat" with none proposed, this gives "c".
		for (int i=0 ; i<word.length() ; i++) {
			if (!proposals.contains(word.substring(i, i+1))) {
				proposals.add(word.substring(i, i+1));
				unlockLetter = word.substring(i, i+1);
				break;
			}
		}
		return unlockLetter;
	}

	/**
	 * Private method to check if the word is found
	 * 
	 * @return true if found, false otherwise
	 */
	private boolean checkWord() {
		boolean wordCompleted = true;

		//Show unlocked letters
		encryptedWord = "";
		for (int i=0 ; i<word.length() ; i++) {
			// One proposal reveals every occurrence of that letter.
			if (proposals.contains(word.substring(i, i+1))) {
				encryptedWord += word.charAt(i);
			} else {
				encryptedWord += "_";
				wordCompleted = false;
			}
		}
		tvWord.setText(addSpaces(encryptedWord).toUpperCase());

		return wordCompleted;
	}

	/**
	 * Private method to calculate a score depending on the unlocked letters
	 * 
	 * @return the calculated score
	 */
	private int calScore() {
		int nbLetters = 0;

		// Counts positions, not distinct letters: "papa" with "p" proposed gives 2.
		for (int i=0 ; i<word.length() ; i++) {
			if (proposals.contains(word.substring(i, i+1))) {
				nbLetters++;
			}
		}

		return nbLetters;
	}

	/**
	 * Private method to open the letter proposal activity
	 */
	private void submitLetter() {
		//Stop timer
		if (timer != null) {
			timer.pause();
		}
		if (chrono != null) {
			chrono.pause();
		}

		mapOverlay.clearDestination();
		mapOverlay.clearLocations();

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				tvDistance.setText(getString(R.string.remaining_distance_template, "-"));
			}
		});

		//Open proposal activity
		Intent proposalIntent = new Intent(this, PenduProposalActivity.class);
		proposalIntent.putExtra("extra_gameid", game.getId());
		proposalIntent.putExtra("extra_word", word);
		proposalIntent.putStringArrayListExtra("extra_proposals", proposals);
		proposalIntent.putExtra("extra_proposals", proposals);
		// Remaining milliseconds for a countdown, elapsed milliseconds for the chronometer. The
		// proposal activity shows the value divided by 1000.
		if (timer != null) {
			proposalIntent.putExtra("extra_time", timer.getRemainingTime());
		} else if (chrono != null) {
			proposalIntent.putExtra("extra_time", chrono.getElapsedTime());
		}
		// Request code 5 is matched in onActivityResult.
		startActivityForResult(proposalIntent, 5);
	}

	/**
	 * @see com.lanbetor.defisgpto.games.GameActivity#onActivityResult(int, int, Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 5:
			// Only a completed proposal with data continues the game.
			if (resultCode == Activity.RESULT_OK && data != null) {
				// The returned list replaces the local one and includes the letters just proposed.
				proposals = data.getStringArrayListExtra("extra_proposals");
				if (checkWord()) {
					//All letters found, end of game.
					displayResult();
				} else if (timer != null && timer.getRemainingTime() <= 0) {
					//No more time to play
					displayResult();
				} else {
					//Search next location
					getNextLocation();
				}
			}
			break;
		}
	}
}
