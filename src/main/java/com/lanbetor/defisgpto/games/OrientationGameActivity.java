/*
 * Runs a timed orientation game: the player picks a target in a separate choice screen, is guided
 * to it by a compass HUD or a map HUD, and scores it on coming within the target's radius.
 * loadGame reads the game's time_limit and location_limit parameters, starts either a countdown or
 * an upward chrono, and calls chooseNextLocation, which pauses the clocks and opens the choice
 * screen under request code 4. onActivityResult sets currentLocation, and onCurrentLocationChanged
 * checks the distance to it. Each find either loops back to chooseNextLocation or ends in
 * displayResult. The clocks, score and found list are fields shared by these callbacks and by the
 * anonymous timer classes, and every clock tick lowers the score by 0.2.
 */
package com.lanbetor.defisgpto.games;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbetor.defisgpto.R;
import com.lanbetor.defisgpto.content.parcel.ParcelGameLocation;
import com.lanbetor.defisgpto.content.parcel.ParcelGameParam;
import com.lanbetor.defisgpto.content.parcel.ParcelGameScore;
import com.lanbetor.defisgpto.hud.MissionMapHUD;
import com.lanbetor.defisgpto.hud.MissionSimpleHUD;
import com.lanbetor.defisgpto.util.EnhancedCountDownTimer;
import com.lanbetor.defisgpto.util.EnhancedTimer;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the main activity for an orientation game.
 */
public class OrientationGameActivity extends GameActivity {
    /** Custom font to use for text area. */
    private Typeface customFont1 = null;
    /** List of locations for the current game. */
    private List<ParcelGameLocation> locations;
    /** max number of location to find. */
    private int locationLimit = -1;
    /** Allowed time to complete the game. */
    private int timeLimit = -1;
    /** Timer. */
    private EnhancedCountDownTimer timer = null;
    /** Timer for map interface. */
    private EnhancedCountDownTimer mapInterfaceTimer = null;
    /** Chrono. */
    private EnhancedTimer chrono = null;
    /** Interface to display. */
    private RelativeLayout mapInterface, simpleInterface;
    /** Toggle between map and simplified interface. */
    private boolean useSimplifiedInterface = false;
    /** Menu item for interface. */
    protected MenuItem menuInterface;
    /** Simple HUD. */
    private MissionSimpleHUD simpleHUD;
    /** Map HUD. */
    private MissionMapHUD mapHUD;
    /** HUD: Title view. */
    private TextView tvtitle;
    /** HUD: Remaining distance view. */
    private TextView tvDistance;
    /** HUD: Remaining time view. */
    private TextView tvTime;
    /** HUD: Current score. */
    private TextView tvCounter;
    /** Location currently targeted. */
    private ParcelGameLocation currentLocation;
    /** Locations found. */
    private ArrayList<ParcelGameLocation> locationsFound;
    /** Game score. */
    private float score = 0;

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState the saved instance state
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.orientation_game);

        paneMessage = (LinearLayout) findViewById(R.id.pane_message);
        tvMessage = (TextView) findViewById(R.id.tv_message);

        // Set to false so that the switchInterface call below flips it to true, which makes the
        // activity always open on the simplified compass interface.
        useSimplifiedInterface = false;

        // Must be loaded before switchInterface, which applies this typeface to the HUD text
        // views.
        customFont1 = Typeface.createFromAsset(getAssets(), "fonts/badabb.ttf");
        mapInterface = (RelativeLayout) findViewById(R.id.map_interface);
        simpleInterface = (RelativeLayout) findViewById(R.id.simple_interface);

        switchInterface();

        // Map setup and game loading come after the interface switch because loadGame writes to
        // the tvTime, tvCounter and tvDistance views that switchInterface has just looked up.
        initMapView();
        keepMyLocationVisible = true;
        loadGame();
    }

    /**
     * Switch to the other interface.
     */
    private void switchInterface() {
        // Toggles the mode and rebinds tvtitle, tvDistance, tvTime, tvCounter and the HUD fields
        // to the views inside whichever layout becomes visible. The HUD of the hidden layout is
        // set to null, and every callback that touches a HUD checks for null, so updates only
        // reach the one on screen.
        useSimplifiedInterface = !useSimplifiedInterface;

        if (useSimplifiedInterface) {
            mapInterface.setVisibility(View.GONE);
            simpleInterface.setVisibility(View.VISIBLE);
            tvtitle = (TextView) simpleInterface.findViewById(R.id.tv_title);
            tvDistance = (TextView) simpleInterface.findViewById(R.id.hud_distance);
            tvTime = (TextView) simpleInterface.findViewById(R.id.tv_time);
            tvCounter = (TextView) simpleInterface.findViewById(R.id.tv_counter);
            mapHUD = null;
            simpleHUD = (MissionSimpleHUD) simpleInterface.findViewById(R.id.simple_interface_hud);
            // Switching resets the HUD background to green; if a countdown is in its last minute,
            // its next tick turns it red again.
            simpleHUD.setBackground(R.drawable.orientation_simple_interface_hud_green);
            simpleHUD.setNeedle(R.drawable.orientation_needle);
            simpleHUD.setNeedleMargin(0.496f, 0.295f);
            simpleHUD.setNeedleCenter(0.533f, 0.581f);
            simpleHUD.setDistanceTextMargin(0.80f, 0.67f);
            // Force portrait orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            simpleInterface.setVisibility(View.GONE);
            mapInterface.setVisibility(View.VISIBLE);
            tvtitle = (TextView) mapInterface.findViewById(R.id.tv_title);
            tvDistance = (TextView) mapInterface.findViewById(R.id.hud_distance);
            tvTime = (TextView) mapInterface.findViewById(R.id.tv_time);
            tvCounter = (TextView) mapInterface.findViewById(R.id.tv_counter);
            simpleHUD = null;
            mapHUD = (MissionMapHUD) mapInterface.findViewById(R.id.map_interface_hud);
            mapHUD.setBackground(R.drawable.orientation_map_interface_hud_green);
            mapHUD.setDistanceTextMargin(0.854f, 0.324f);
            // Force portrait orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // Switch back to the simple interface after 15 seconds
            if (mapInterfaceTimer != null) {
                mapInterfaceTimer.cancel();
                mapInterfaceTimer = null;
            }
            // The map view is temporary: after 15000 ms this timer flips back to the simple
            // interface. Any earlier timer is cancelled just above, so only one such countdown is
            // kept.
            mapInterfaceTimer = new EnhancedCountDownTimer(15000, 1000) {
                @Override
                public void onTick(final long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // If the user has already switched back to the simple interface through the
                    // menu, the timer finishes without toggling, since toggling would reopen the
                    // map.
                    if (!useSimplifiedInterface) {
                        switchInterface();
                    }
                }
            };
            mapInterfaceTimer.start();
        }

        tvtitle.setTypeface(customFont1);
        tvDistance.setTypeface(customFont1);
        tvCounter.setTypeface(customFont1);
        tvTime.setTypeface(customFont1);

        if (game != null) {
            tvtitle.setText(game.getName());
        }
        // Labels are reset to dashes and then refilled from the current state, so switching
        // mid-game keeps the found count, distance and time.
        tvDistance.setText(getString(R.string.remaining_distance_template, "-"));
        tvCounter.setText(getString(R.string.point_counter_template, "-"));

        if (locationsFound != null) {
            tvCounter.setText(getString(R.string.point_counter_template, locationsFound.size()));
        }

        if (myLocation != null) {
            if (currentLocation != null) {
                final double d = currentLocation.getLocation().distanceTo(myLocation);

                // Distances over 9999 metres show a dash. For example, 12345.6 shows "-", while
                // 850.7 shows 850 after truncation to int.
                if (d <= 9999) {
                    tvDistance.setText(getString(R.string.remaining_distance_template, (int) d));
                } else {
                    tvDistance.setText(getString(R.string.remaining_distance_template, "-"));
                }
            }
        }

        tvTime.setText(getString(R.string.remaining_time_template, "-"));
        // A countdown shows remaining seconds and a chrono shows elapsed seconds; both use integer
        // division, so 59999 ms shows 59.
        if (timer != null) {
            tvTime.setText(getString(R.string.remaining_time_template,
                    (timer.getRemainingTime() / 1000)));
        } else {
            if (chrono != null) {
                tvTime.setText(getString(R.string.remaining_time_template,
                        (chrono.getElapsedTime() / 1000)));
            }
        }
    }

    /**
     * Called when the activity resumes.
     */
    @SuppressWarnings("synthetic-access")
    @Override
    protected void onResume() {
        super.onResume();

        // A countdown paused by chooseNextLocation while the choice screen was open is resumed by
        // replacing it with a new one that starts from its remaining time. The new one carries the
        // same tick and finish logic as in loadGame.
        if (timer != null) {
            if (timer.isPaused()) {
                final long time = timer.getRemainingTime();
                timer.cancel();

                timer = new EnhancedCountDownTimer(time, 1000) {
                    @Override
                    public void onTick(final long millisUntilFinished) {
                        // Under 60000 ms left, the HUD turns red; for example, a tick at 59000 ms
                        // switches whichever HUD is present.
                        if (millisUntilFinished < 60000) {
                            if (mapHUD != null) {
                                mapHUD.setBackground(R.drawable.mission_map_interface_hud_red);
                            }
                            if (simpleHUD != null) {
                                simpleHUD.setBackground(R.drawable.mission_simple_interface_hud_red);
                            }
                        }

                        tvTime.setText(getString(R.string.remaining_time_template,
                                (millisUntilFinished / 1000)));
                        // Each one-second tick costs 0.2 points, so the 100 points of a find are
                        // used up after 500 seconds. On this countdown path the score has no floor
                        // at zero.
                        score = (float) (score - 0.2);
                        tvCounter.setText(getString(R.string.point_counter_template, (int) score));
                    }

                    @Override
                    public void onFinish() {
                        tvTime.setText(getString(R.string.remaining_time_template, 0));
                        // Any exception raised while showing the result is caught here and goes no
                        // further than this timer callback.
                        try {
                            displayResult();
                        } catch (final Exception e) {
                        }
                    }
                };
                timer.start();
            }
        }

        // Resume the timer switching back to the simple interface
        if (mapInterfaceTimer != null) {
            // The map-interface timer is resumed the same way, keeping whatever remained of its 15
            // seconds.
            if (mapInterfaceTimer.isPaused()) {
                final long time = mapInterfaceTimer.getRemainingTime();
                mapInterfaceTimer.cancel();
                mapInterfaceTimer = new EnhancedCountDownTimer(time, 1000) {
                    @Override
                    public void onTick(final long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        if (!useSimplifiedInterface) {
                            switchInterface();
                        }
                    }
                };
                mapInterfaceTimer.start();
            }
        }

        if (chrono != null) {
            // Unlike the countdowns, the chrono is not recreated: start is called again on the
            // same paused instance.
            if (chrono.isPaused()) {
                chrono.start();
            }
        }
    }

    /**
     * Called when the window focus changes.
     *
     * @param hasFocus focus
     */
    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        // Force the HUD to be laid out again.
        if (hasFocus) {
            if (mapHUD != null) {
                mapHUD.requestLayout();
            }
            if (simpleHUD != null) {
                simpleHUD.requestLayout();
            }
        }

        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Called when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // All three clocks are cancelled and dropped, so their tick and finish callbacks are not
        // left pointing at this activity's views.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (mapInterfaceTimer != null) {
            mapInterfaceTimer.cancel();
            mapInterfaceTimer = null;
        }
        if (chrono != null) {
            chrono.cancel();
            chrono = null;
        }
        super.onDestroy();
    }

    /**
     * Load a game.
     */
    private void loadGame() {
        // Does nothing without a game. Otherwise it clears earlier targets and clocks first, so a
        // load starts from zero score, no target and no running timers.
        if (game != null) {
            completed = false;
            mapOverlay.clearDestination();
            mapOverlay.clearLocations();
            mapView.postInvalidate();
            score = 0;
            currentLocation = null;
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (chrono != null) {
                chrono.cancel();
                chrono = null;
            }
            if (mapInterfaceTimer != null) {
                mapInterfaceTimer.cancel();
                mapInterfaceTimer = null;
            }
            locationsFound = new ArrayList<ParcelGameLocation>();
            // Found locations are removed from this cloned working list in
            // onCurrentLocationChanged, while displayResult still uses game.getLocations() for the
            // total count.
            locations = (List<ParcelGameLocation>) game.getLocations().clone();
            // An empty or null location list leaves the game idle: no clock starts and no choice
            // screen opens.
            if (locations != null) {
                if (locations.size() > 0) {
                    // Only the time_limit and location_limit keys are read, and other keys are
                    // ignored. A value that fails to parse is logged and leaves the field at its
                    // previous value, which starts at -1.
                    for (final ParcelGameParam param : game.getParams()) {
                        if (param.getKey().equals("time_limit")) {
                            try {
                                timeLimit = Integer.parseInt(param.getValue());
                            } catch (final Exception ex) {
                                Log.e(TAG, "Error parsing game param", ex);
                            }
                        } else {
                            if (param.getKey().equals("location_limit")) {
                                try {
                                    locationLimit = Integer.parseInt(param.getValue());
                                } catch (final Exception ex) {
                                    Log.e(TAG, "Error parsing game param", ex);
                                }
                            }
                        }
                    }

                    tvTime.setText(getString(R.string.remaining_time_template, "-"));
                    tvCounter.setText(getString(R.string.point_counter_template,
                            locationsFound.size()));
                    tvDistance.setText(getString(R.string.remaining_distance_template, "-"));

                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    if (chrono != null) {
                        chrono.cancel();
                        chrono = null;
                    }
                    // A positive time_limit, in seconds, selects a countdown; for example, 600
                    // gives a 600000 ms countdown ticking every second. Zero, a negative value or
                    // an absent key selects an open-ended chrono instead.
                    if (timeLimit > 0) {
                        timer = new EnhancedCountDownTimer(timeLimit * 1000, 1000) {
                            @Override
                            public void onTick(final long millisUntilFinished) {
                                if (millisUntilFinished < 60000) {
                                    if (mapHUD != null) {
                                        mapHUD.setBackground(R.drawable.mission_map_interface_hud_red);
                                    }
                                    if (simpleHUD != null) {
                                        simpleHUD.setBackground(R.drawable.mission_simple_interface_hud_red);
                                    }
                                }
                                tvTime.setText(getString(R.string.remaining_time_template,
                                        (millisUntilFinished / 1000)));
                                score = (float) (score - 0.2);
                                tvCounter.setText(getString(R.string.point_counter_template,
                                        (int) score));
                            }

                            @Override
                            public void onFinish() {
                                tvTime.setText(getString(R.string.remaining_time_template, 0));
                                try {
                                    displayResult();
                                } catch (final Exception e) {
                                }
                            }
                        };
                        timer.start();
                    } else {
                        chrono = new EnhancedTimer(1000) {
                            @Override
                            public void onTick(final long millisSinceStart) {
                                tvTime.setText(getString(R.string.remaining_time_template,
                                        (millisSinceStart / 1000)));
                                score = (float) (score - 0.2);
                                // In chrono mode the score is floored at zero, so long searches
                                // never show a negative count.
                                if (score < 0) {
                                    score = 0;
                                }
                                tvCounter.setText(getString(R.string.point_counter_template,
                                        (int) score));
                            }
                        };
                        chrono.start();
                    }
                    // The first target is chosen only after the clock is running;
                    // chooseNextLocation then pauses it at once while the choice screen is shown.
                    chooseNextLocation();
                }
            }
        }
    }

    /**
     * Choose the next location to lead to.
     */
    private void chooseNextLocation() {
        // The clocks are paused so that time spent in the choice screen is not counted; onResume
        // resumes them when this activity returns to the foreground.
        if (timer != null) {
            timer.pause();
        }
        if (mapInterfaceTimer != null) {
            mapInterfaceTimer.pause();
        }
        if (chrono != null) {
            chrono.pause();
        }

        mapOverlay.clearDestination();
        mapOverlay.clearLocations();

        // This can be reached from onCurrentLocationChanged, so the label change is posted to the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvDistance.setText(getString(R.string.remaining_distance_template, "-"));
            }
        });

        if (locations != null) {
            if (locations.size() > 0) {
                // The choice screen receives the game id, the locations already found and the
                // clock value in milliseconds: remaining time for a countdown, elapsed time for a
                // chrono.
                final Intent choiceIntent = new Intent(this, OrientationChoiceActivity.class);
                choiceIntent.putExtra("extra_gameid", game.getId());
                choiceIntent.putExtra("extra_location", this.locationsFound);

                if (timer != null) {
                    choiceIntent.putExtra("extra_time", timer.getRemainingTime());
                } else {
                    if (chrono != null) {
                        choiceIntent.putExtra("extra_time", chrono.getElapsedTime());
                    }
                }
                // Request code 4 is matched in onActivityResult to receive the chosen location id.
                startActivityForResult(choiceIntent, 4);
            }
        }
    }

    /**
     * Display mission result.
     */
    private void displayResult() {
        mapOverlay.clearDestination();
        mapOverlay.clearLocations();
        // currentLocation is cleared so that later location updates cannot score again after the
        // game has ended.
        currentLocation = null;

        providerUtils.updateGame(game);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed by the back key or by touches outside it, so it closes
        // only through one of its two buttons.
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.game_completed));

        if (mapInterfaceTimer != null) {
            mapInterfaceTimer.cancel();
            mapInterfaceTimer = null;
        }

        // Stays -1 if neither clock exists, in which case no message is set on the dialog.
        long time = -1;

        if (timer != null) {
            timer.pause();
            // Elapsed seconds for a countdown; for example, timeLimit 600 with 423500 ms remaining
            // gives 600 - 423 = 177.
            time = timeLimit - timer.getRemainingTime() / 1000;
            builder.setMessage(getString(R.string.mission_result_time_template,
                    locationsFound.size(), game.getLocations().size(), time));
            timer.cancel();
            timer = null;
        } else {
            if (chrono != null) {
                chrono.pause();
                time = chrono.getElapsedTime() / 1000;
                builder.setMessage(getString(R.string.mission_result_template, locationsFound.size(),
                        game.getLocations().size(), time));
                chrono.cancel();
                chrono = null;
            }
        }

        // Converted back to milliseconds and divided again when the score is built, so the
        // recorded time is in whole seconds.
        final long timeElapsed = time * 1000;

        builder.setIcon(android.R.drawable.ic_menu_myplaces);
        builder.setPositiveButton(R.string.scores, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // In demo mode no score is sent; the activity just finishes.
                if (demoModeEnabled()) {
                    finish();
                } else {
                    final Intent scoreIntent = new Intent(OrientationGameActivity.this,
                            ScoreActivity.class);
                    final ParcelGameScore score = new ParcelGameScore();
                    score.setGameId(game.getId());
                    // The local ParcelGameScore named score hides the float field, so the field is
                    // reached through OrientationGameActivity.this and truncated to int.
                    score.setScore((int) OrientationGameActivity.this.score);
                    score.setTimeElapsed(timeElapsed / 1000);
                    score.setLocations(locationsFound.size());
                    scoreIntent.putExtra("extra_score", score);

                    startActivity(scoreIntent);
                    finish();
                }
            }
        });
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * @see com.lanbetor.defisgpto.games.GameActivity#onCurrentLocationChanged(android.location.Location)
     */
    @SuppressWarnings("synthetic-access")
    @Override
    public void onCurrentLocationChanged(final Location loc) {
        super.onCurrentLocationChanged(loc);

        if (myLocation != null) {
            if (currentLocation != null) {
                if (currentLocation.getLocation() != null) {
                    if (simpleHUD != null) {
                        // The target bearing drives the simple HUD's needle; the map HUD receives
                        // no bearing here.
                        simpleHUD.setTargetHeading(myLocation.bearingTo(currentLocation
                                .getLocation()));
                    }

                    final double d = currentLocation.getLocation().distanceTo(myLocation);

                    // The distance label is updated on the UI thread, with the same 9999 cut-off
                    // as in switchInterface.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (d <= 9999) {
                                tvDistance.setText(getString(R.string.remaining_distance_template,
                                        (int) d));
                            } else {
                                tvDistance.setText(getString(R.string.remaining_distance_template,
                                        "-"));
                            }
                        }
                    });

                    // Coming within the target's radius counts as a find; for example, with radius
                    // 20, a distance of 18.5 scores. The target moves from the working list to the
                    // found list, and currentLocation is cleared so the same target cannot score
                    // twice.
                    if (d <= currentLocation.getRadius()) {
                        beepManager.playBeepSoundAndVibrate();
                        locationsFound.add(currentLocation);
                        locations.remove(currentLocation);
                        currentLocation = null;
                        // Each find adds 100 points, set against the 0.2 points lost per second of
                        // play.
                        this.score = this.score + 100;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tvCounter.setText(getString(R.string.point_counter_template,
                                        (int) score));
                            }
                        });

                        // Any location still in the working list leads to another choice, until a
                        // limit above -1 is reached.
                        if (locations.size() > 0 && (locationLimit <= -1 || locationLimit > locationsFound.size())) {
                            chooseNextLocation();
                        } else {
                            // Reached when the working list is empty or the limit is met; for
                            // example, with location_limit 3, the third find makes 3 > 3 false and
                            // ends the game here.
                            displayResult();
                        }
                    }
                }
            }
        }
    }

    /**
     * Called when the location choice activity returns.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results for request code 4 are handled. A cancelled choice, or a missing id that
        // falls back to -1, leaves currentLocation null, so location updates score nothing until
        // another location is picked.
        if (requestCode == 4) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    final long locId = data.getLongExtra("extra_locationid", -1);

                    if (locId != -1) {
                        // The chosen id is looked up through providerUtils. If a location comes
                        // back, it becomes the target, is drawn on the map and guidance to it
                        // starts.
                        currentLocation = providerUtils.getGameLocation(locId);

                        if (currentLocation != null) {
                            mapOverlay.addLocation(currentLocation);
                            mapView.postInvalidate();
                            leadToLocation(currentLocation);
                        }
                    }
                }
            }
        }
    }

    /**
     * Called when the current heading changes.
     */
    @Override
    public void onCurrentHeadingChanged(final double heading, final int accuracy) {
        super.onCurrentHeadingChanged(heading, accuracy);

        if (simpleHUD != null) {
            // rotFix is added to the sensor heading, and the HUD is redrawn only when setHeading
            // returns true.
            if (simpleHUD.setHeading((float) heading + rotFix)) {
                simpleHUD.postInvalidate();
            }
        }
    }

    /** Menu item for map and simple interface. */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Item id 8 is the value that onOptionsItemSelected matches to toggle the interface.
        menuInterface = menu.add(0, 8, 0, R.string.simple_interface);
        menuInterface.setIcon(android.R.drawable.ic_menu_mapmode);

        return true;
    }

    /**
     * Prepare the menu for displaying.
     *
     * @param menu the menu
     * @return true if the menu should be displayed
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The title names the interface the item switches to. Layer and rotation items are hidden
        // and disabled while the simple interface is shown.
        menuInterface.setTitle(useSimplifiedInterface ? R.string.map_interface
                : R.string.simple_interface);
        menuLayers.setEnabled(!useSimplifiedInterface);
        menuLayers.setVisible(!useSimplifiedInterface);
        menuRotation.setEnabled(!useSimplifiedInterface);
        menuRotation.setVisible(!useSimplifiedInterface);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle click on an option menu item.
     *
     * @param item the selected item
     * @return true if the event has been handled
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case 8:
                // After toggling, the item is still passed on to the superclass handler, whose
                // result is returned.
                switchInterface();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
