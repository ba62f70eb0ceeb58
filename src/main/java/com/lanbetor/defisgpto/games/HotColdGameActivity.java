/*
 * Runs a hot/cold location hunt: it reads the game's locations and its time and location limits,
 * starts either a countdown or a count-up timer that slowly drains the score, and picks a target
 * location. Each location fix is turned into a 0–100 progress value from the distance to the
 * target, scaled by the distance from the first fix taken for that target. That value drives the
 * needle HUD and, while no bubble is pending, a hotter/colder announcement. Entering a target's
 * radius adds 100 points and then either picks the next target or ends the game with a result
 * dialog that can open the score screen.
 */
package com.lanbetor.defisgpto.games;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbetor.defisgpto.R;
import com.lanbetor.defisgpto.content.parcel.ParcelGameLocation;
import com.lanbetor.defisgpto.content.parcel.ParcelGameParam;
import com.lanbetor.defisgpto.content.parcel.ParcelGameScore;
import com.lanbetor.defisgpto.hud.HotColdSimpleHUD;
import com.lanbetor.defisgpto.util.EnhancedCountDownTimer;
import com.lanbetor.defisgpto.util.EnhancedTimer;

import java.util.ArrayList;
import java.util.List;

public class HotColdGameActivity extends GameActivity {

	private Typeface customFont1 = null;

	private TextView tvtitle;
	private TextView tvTime;
	private TextView tvScore;
	private TextView tvBubble;
	private LinearLayout llAdventurer;
	private RelativeLayout simpleInterface;
	private HotColdSimpleHUD simpleHUD;
	/**
	 * Last computed progress, clamped to 0..100; kept in a field so the UI-thread Runnable can
	 * read it.
	 */
	private float lastProgress;
	private int lastMessage;
	/**
	 * Distance in meters to the target at the previous fix; -1 means no earlier fix for this
	 * target, which suppresses the announcement on the first fix.
	 */
	private double lastDistance;
	/**
	 * First fix received after a target is chosen; its distance to the target sets the progress
	 * scale, and it is cleared whenever a new target is picked.
	 */
	private Location startLocation;

	// game management variable
	private List<ParcelGameLocation> locations;
	/**
	 * Targets reached so far; its size is the found count used in the result message, the location
	 * limit and the final score.
	 */
	private ArrayList<ParcelGameLocation> locationsFound;
	private ParcelGameLocation currentLocation;
	/**
	 * Drops by 0.2 on each one-second timer tick, floored at 0, and rises by 100 per target found;
	 * it is shown truncated to an int.
	 */
	private float score = 0;

	/**
	 * Set from the "location_limit" param; -1 or lower means the game runs until no locations
	 * remain.
	 */
	private int locationLimit = -1;
	/**
	 * Seconds, set from the "time_limit" param; a value above 0 selects the countdown timer,
	 * otherwise the count-up chrono is used.
	 */
	private int timeLimit = -1;
	private EnhancedCountDownTimer timer = null;
	private EnhancedTimer chrono = null;
	private CountDownTimer announceTimer = null;
	/**
	 * Cleared while an announcement bubble is showing and set again by the announce timer's
	 * onFinish, so announcements never overlap.
	 */
	private boolean announceEnabled = true;
	/**
	 * Ensures the one-minute warning is announced only once per game.
	 */
	private boolean timeWarningDisplayed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.hotcold_game);
		paneMessage = (LinearLayout)findViewById(R.id.pane_message);
		tvMessage= (TextView)findViewById(R.id.tv_message);
		customFont1 = Typeface.createFromAsset(getAssets(), "fonts/badabb.ttf");

		llAdventurer =(LinearLayout)findViewById(R.id.llAdventurer);
		tvBubble = (TextView)findViewById(R.id.tvBubble);
		tvBubble.setTypeface(customFont1);

		simpleInterface = (RelativeLayout) findViewById(R.id.simple_interface);
		simpleInterface.setVisibility(View.VISIBLE);
		tvtitle = (TextView) simpleInterface.findViewById(R.id.tv_title);
		tvTime = (TextView) simpleInterface.findViewById(R.id.hud_clock);
		tvScore = (TextView) simpleInterface.findViewById(R.id.hud_score);
		simpleHUD = (HotColdSimpleHUD) simpleInterface.findViewById(R.id.simple_interface_hud);
		simpleHUD.setBackground(R.drawable.hotcold_simple_interface_hud_green);
		simpleHUD.setNeedle(R.drawable.hotcold_needle);
		simpleHUD.setNeedleMargin(0.5f, 0.376f);
		simpleHUD.setNeedleCenter(0.5f, 1f);
		simpleHUD.setViewingAngle(170);
		simpleHUD.setClockTextMargin(0.122f, 0.085f);
		simpleHUD.setScoreTextMargin(0.875f, 0.085f);
		tvtitle.setTypeface(customFont1);
		tvTime.setTypeface(customFont1);
		tvScore.setTypeface(customFont1);
		if (game != null) {
			tvtitle.setText(game.getName());
		}
		// "-" is a placeholder until the first timer tick writes a number.
		tvScore.setText(getString(R.string.point_counter_template, "-"));
		
		// load and start game
		loadGame();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Asks the HUD to lay itself out again once the window has focus.
		if (hasFocus && simpleHUD != null) {
			simpleHUD.requestLayout();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onDestroy() {
		// Timer callbacks keep firing after the activity is gone unless cancelled, so all three
		// timers are stopped here.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (chrono != null) {
			chrono.cancel();
			chrono = null;
		}
		if (announceTimer != null) {
			announceTimer.cancel();
			announceTimer = null;
		}
		super.onDestroy();
	}	

	/**
	 * Prepare game for playing
	 */
	private void loadGame() {
		if (game != null) {
			completed=false;
			currentLocation = null;

			timeWarningDisplayed = false;

			// Stops any timers still running from an earlier load so that only one timer ticks and
			// drains the score.
			if (this.timer != null) {
				this.timer.cancel();
				this.timer = null;
			}		
			if (chrono != null) {
				chrono.cancel();
				chrono = null;
			}		
			if (announceTimer != null) {
				announceTimer.cancel();
				announceTimer = null;
			}
			locationsFound = new ArrayList<ParcelGameLocation>();
			// Found locations are removed from this list, while displayResult reads the total
			// count from game.getLocations().
			locations = (List<ParcelGameLocation>) game.getLocations().clone();
			// With no locations, no timer starts and no target is chosen.
			if (locations != null && locations.size() > 0) {
				// An unparsable value is logged and the limit keeps its previous value.
				for (ParcelGameParam param : game.getParams()) {
					if (param.getKey().equals("time_limit")) {
						try {
							timeLimit = Integer.parseInt(param.getValue());
						}
						catch (Exception e) {
							Log.e(TAG, "Error parsing game param", e);
						}
					}
					else if (param.getKey().equals("location_limit")) {
						try {
							locationLimit = Integer.parseInt(param.getValue());
						}
						catch (Exception e) {
							Log.e(TAG, "Error parsing game param", e);
						}
					}
				}
				tvTime.setText(getString(R.string.remaining_time_template, "-"));
				tvScore.setText(getString(R.string.point_counter_template, "-"));

				if (timeLimit > 0) {
					// Seconds to milliseconds with one tick per second, e.g. a time_limit of 300
					// gives 300000 ms and about 300 ticks.
					timer = new EnhancedCountDownTimer(timeLimit * 1000, 1000) {

						@Override
						public void onTick(long millisUntilFinished) {
							// Under a minute left, the HUD turns red on every tick; the warning
							// bubble is shown once and also blocks hot/cold announcements until it
							// clears.
							if (millisUntilFinished < 60000) {
								if (simpleHUD != null) {
									simpleHUD.setBackground(R.drawable.hotcold_simple_interface_hud_red);
								}
								if (!timeWarningDisplayed) {
									timeWarningDisplayed = true;
									announceEnabled = false;
									showAnnounce(getString(R.string.announce_hurry_1_minute));
								}
							}
							tvTime.setText(getString(R.string.remaining_time_template, millisUntilFinished / 1000));
							// 0.2 per one-second tick costs one point every five seconds.
							score -= .2;
							if (score < 0) {
								score = 0;
							}
							tvScore.setText(getString(R.string.point_counter_template, (int)score));
						}

						@Override
						public void onFinish() {
							tvTime.setText(getString(R.string.remaining_time_template, 0));
							try {
								// Time ran out, so the game ends with whatever targets were found.
								displayResult();
							}
							catch (Exception e) {

							}
						}
					};
					timer.start();				
				}
				else {
					// Without a time limit, elapsed seconds are shown in the same time field and
					// the score drains at the same rate.
					chrono = new EnhancedTimer(1000) {
						
						@Override
						public void onTick(long millisSinceStart) {
							tvTime.setText(getString(R.string.remaining_time_template, millisSinceStart / 1000));
							score -= .2;
							if (score < 0) {
								score = 0;
							}
							tvScore.setText(getString(R.string.point_counter_template, (int)score));
						}
					};
					chrono.start();
				}
				// display the first location
				getNextLocation();
			}
		}
	}

	/**
	 * Chooses the next target: with one location left it is reused; otherwise a current target is
	 * removed before the random pick, so that a different one is chosen, and then put back.
	 */
	private void getNextLocation() {
		if (locations != null && locations.size() > 0) {			
			// Cleared so that the next fix becomes the new start point for scaling progress.
			startLocation = null;
			ParcelGameLocation newLocation = null;
			if (locations.size() == 1) {
				newLocation = locations.get(0);
			}
			else if (currentLocation != null) {
				if (locations.contains(currentLocation)) {
					locations.remove(currentLocation);
				}
				newLocation = pickRandomLocation(locations);
				if (currentLocation != null) {
					locations.add(currentLocation);
				}
			}
			else {
				newLocation = pickRandomLocation(locations);
			}
			currentLocation = newLocation;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (simpleHUD != null) {
						// HUD progression 0 matches progress 50, the value at the start point.
						simpleHUD.setProgression(0);
					}
				}
			});
			// Makes the first fix for the new target skip the announcement.
			lastDistance =-1;
			if (currentLocation != null) {
				leadToLocation(currentLocation);
			}
		}
	}

	/**
	 * Shows a message in the bubble for about five seconds and keeps announcements blocked for
	 * about ten.
	 */
	private void showAnnounce(final String announce) {
		if (announceTimer != null) {
			announceTimer.cancel();
			announceTimer = null;
		}
		runOnUiThread(new Runnable() {
			public void run() {
				tvBubble.setText(announce);
				tvBubble.setVisibility(View.VISIBLE);
			}
		});
		// Ten seconds with a five-second interval: the tick at start is skipped, the tick near
		// five seconds hides the bubble, and onFinish hides it again and re-enables announcements.
		announceTimer = new CountDownTimer(10000, 5000) {
			boolean firstTick = true;

			@Override
			public void onTick(long millisUntilFinished) {
				runOnUiThread(new Runnable() {
					public void run() {
						if (firstTick) {
							firstTick = false;
						}
						else {
							tvBubble.setVisibility(View.GONE);
						}
					}
				});
			}
			@Override
			public void onFinish() {
				runOnUiThread(new Runnable() {
					public void run() {
						tvBubble.setVisibility(View.GONE);
						announceEnabled = true;
					}
				});
			}
		};
		announceTimer.start();
	}

	/**
	 * Stops whichever timer is running, works out elapsed seconds and shows a non-cancelable
	 * dialog with the found count, the total count and the time.
	 */
	private void displayResult() {
		currentLocation = null;
		providerUtils.updateGame(game);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(getString(R.string.game_completed));
		long timeElapsed = -1;
		if (timer != null) {
			timer.pause();
			// Elapsed seconds from the remaining time, e.g. a limit of 300 with 120000 ms left
			// gives 300 - 120 = 180.
			timeElapsed = timeLimit - timer.getRemainingTime() / 1000;
			builder.setMessage(getString(R.string.mission_result_time_template, locationsFound.size(), game.getLocations().size(), timeElapsed));
			timer.cancel();
			timer = null;
		}
		else if (chrono != null) {
			chrono.pause();
			timeElapsed = chrono.getElapsedTime() / 1000;
			builder.setMessage(getString(R.string.mission_result_template, locationsFound.size(), game.getLocations().size(), timeElapsed));
			chrono.cancel();
			chrono = null;
		}
		final long finalTimeElapsed = timeElapsed;

		builder.setIcon(android.R.drawable.ic_menu_myplaces);
		builder.setPositiveButton(R.string.scores, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (demoModeEnabled()) {
					finish();
				}
				else {
					Intent i = new Intent(HotColdGameActivity.this, ScoreActivity.class);

					// This local score hides the float field; the stored score comes from the
					// found count and elapsed time, not from the value on screen.
					ParcelGameScore score = new ParcelGameScore();
					score.setGameId(game.getId());
					// Found times 1000 minus a tenth of the elapsed seconds using integer
					// division, floored at 0, e.g. 3 found in 180 s gives 3000 - 1 = 2999.
					score.setScore((int)Math.max(locationsFound.size() * 1000 - (finalTimeElapsed) / 100, 0));
					score.setTimeElapsed(finalTimeElapsed);
					score.setLocations(locationsFound.size());
					i.putExtra("extra_score", score);
					startActivity(i);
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Layer and rotation menu items are hidden for this game.
		menuLayers.setEnabled(false);
		menuLayers.setVisible(false);
		menuRotation.setEnabled(false);
		menuRotation.setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCurrentLocationChanged(Location loc) {
		super.onCurrentLocationChanged(loc);
		myLocation = loc;
		if (startLocation == null) {
			startLocation = loc;
		}
		if (myLocation != null && startLocation != null && currentLocation != null &&
				currentLocation.getLocation() != null) {
			double d = currentLocation.getLocation().distanceTo(myLocation);
			// Start-to-target distance; 1 is used when it is zero so the division below cannot
			// divide by zero.
			double maxRange = (currentLocation.getLocation().distanceTo(startLocation) > 0)?currentLocation.getLocation().distanceTo(startLocation):1;
			// progress is 50 at the start point and 100 at the target
			lastProgress = (float)(100 - (d / (2 * maxRange)) * 100);
			// e.g. a start 200 m away and the player now 100 m away gives 100 - 100/400*100 = 75;
			// anything beyond twice the start distance clamps to 0.
			if (lastProgress < 0) {
				lastProgress = 0;
			}
			if (lastProgress > 100) {
				lastProgress = 100;
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (simpleHUD != null) {
						// Shifted to -50..50 for the needle.
						simpleHUD.setProgression(lastProgress - 50);
					}
				}
			});
			int messageId = -1;
			if (lastDistance > -1 && announceEnabled) {
				// Getting closer or holding distance gives scorching above 66, hot from 33 to 66
				// and warm below 33; moving away gives freezing below 33, cold from 33 to 66 and
				// cool above 66.
				if (lastDistance >= d) {
					if (lastProgress > 66) {
						messageId = R.string.announce_scorching;
					}
					else if (lastProgress < 33) {
						messageId = R.string.announce_warm;
					}
					else if (lastProgress <=66) {
						messageId = R.string.announce_hot;
					}
				}
				else {
					if (lastProgress < 33) {
						messageId = R.string.announce_freezing;
					}
					else if (lastProgress <= 66) {
						messageId = R.string.announce_cold;
					}
					else if (lastProgress > 66) {
						messageId = R.string.announce_cool;
					}
				}
				if (messageId > -1) {
					lastMessage = messageId;
					announceEnabled = false;
					showAnnounce(getString(messageId));
				}
			}
			lastDistance = d;
			// The radius is compared with distanceTo, which is in meters.
			if (d <= currentLocation.getRadius()) {
				beepManager.playBeepSoundAndVibrate();

				locationsFound.add(currentLocation);
				locations.remove(currentLocation);
				currentLocation = null;
				startLocation = null;
				score += 100;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						tvScore.setText(getString(R.string.point_counter_template, (int)score));
					}
				});
				// Continues while targets remain and the limit is not reached, e.g. a limit of 3
				// ends the game once the third target is found.
				if (locations.size() > 0 && (locationLimit <= -1 || locationLimit > locationsFound.size())) {
					getNextLocation();
				}
				else {
					displayResult();
				}
			}
		}
	}
}
