package com.lanbetor.defisgpto.games;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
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
 * This activity represents a mission game of ISP Defis.
 *
 */
public class MissionGameActivity extends GameActivity {

    // ===========================================================
    // Fields
    // ===========================================================

    private Typeface customFont1 = null;
    /**
     * -1 means no location limit; the end-of-game check in onCurrentLocationChanged only applies
     * the limit when it is above -1.
     */
    private int locationLimit = -1;

    /**
     * Seconds allowed for the mission. Only a value above 0 starts the countdown timer; otherwise
     * an elapsed-time chrono runs instead.
     */
    private int timeLimit = -1;
    private EnhancedCountDownTimer timer = null;
    private EnhancedCountDownTimer mapInterfaceTimer = null;
    private EnhancedTimer chrono = null;
    private CountDownTimer announceTimer = null;

    private boolean timeWarningDisplayed = false;

    private boolean useSimplifiedInterface = false;

    private RelativeLayout mapInterface;
    private RelativeLayout simpleInterface;

    private MissionMapHUD mapHUD;
    private MissionSimpleHUD simpleHUD;

    private TextView tvTime;
    private TextView tvScore;
    private TextView tvDistance;
    private TextView tvtitle;
    private Button btnChance;
    private ImageButton btnInterface;

    private LinearLayout llAdventurer;
    private TextView tvBubble;

    private ParcelGameLocation currentLocation;
    private List<ParcelGameLocation> locations;
    private ArrayList<ParcelGameLocation> locationsFound;

    private float score = 0; //TODO parameterize score

    protected MenuItem menuInterface;

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mission_game);

        paneMessage = (LinearLayout) findViewById(R.id.pane_message);
        tvMessage = (TextView) findViewById(R.id.tv_message);

        // The flag starts false because switchInterface() flips it before use, so the first call
        // shows the simple interface.
        useSimplifiedInterface = false; // used for INTERFACE switching in switchInterface() when called

        customFont1 = Typeface.createFromAsset(getAssets(), "fonts/badabb.ttf");

        // ADVENTURER'S ANNOUNCES
        llAdventurer = (LinearLayout) findViewById(R.id.llAdventurer);
        tvBubble     = (TextView) findViewById(R.id.tvBubble);
        tvBubble.setTypeface(customFont1);

        // MAP INTERFACE VIEW
        mapInterface = (RelativeLayout) findViewById(R.id.map_interface);

        // SIMPLE INTERFACE VIEW
        simpleInterface = (RelativeLayout) findViewById(R.id.simple_interface);

        // The first call flips the flag to true, so the game always opens on the simple interface.
        switchInterface(); //TODO brainstorm about a default interface according to story needs
        initMapView();

        keepMyLocationVisible = true; //TODO parameterize button to enable/disable (also in ClassicGameActivity)
        
        loadGame();
    }
    
    /**
     * Flips between the simple and map interfaces. The tvTime, tvScore, tvDistance, tvtitle and
     * btnChance fields are rebound to views inside the layout now visible. The inactive HUD field
     * is set to null, so timer ticks and heading updates only touch the active HUD.
     */
    private void switchInterface(){

        useSimplifiedInterface = !useSimplifiedInterface;
        if (useSimplifiedInterface){ // SIMPLE INTERFACE ACTIVATED
            // Swap between map interface and simple interface
            mapInterface.setVisibility(View.GONE);
            simpleInterface.setVisibility(View.VISIBLE);

            // Retrieve interface view components from simpleInterface
            tvtitle    = (TextView) simpleInterface.findViewById(R.id.tv_title);
            tvDistance = (TextView) simpleInterface.findViewById(R.id.hud_distance);
            tvTime     = (TextView) simpleInterface.findViewById(R.id.hud_clock);
            tvScore    = (TextView) simpleInterface.findViewById(R.id.hud_score);
            btnChance  = (Button)   simpleInterface.findViewById(R.id.hud_btn_chance);
            btnInterface = (ImageButton) simpleInterface.findViewById(R.id.hud_btn_interface);

            // Retrieve the missionSimpleHUD
            mapHUD        = null;
            // The HUD positions its parts by fractions of its own size. For example, 0.5 on the
            // first axis is the middle.
            simpleHUD = (MissionSimpleHUD) simpleInterface.findViewById(R.id.simple_interface_hud);

            // Initialize all needed parameters for the missionSimpleHUD
            simpleHUD.setBackground(R.drawable.mission_simple_interface_hud_green);
            simpleHUD.setNeedle(R.drawable.mission_needle);
            simpleHUD.setNeedleMargin((float) 0.5,(float) 0.32);
            simpleHUD.setNeedleCenter((float) 0.5,(float) 0.581);
            simpleHUD.setChanceButtonMargin((float) 0.508, (float) 0.884);
            simpleHUD.setInterfaceButtonMargin((float) 0.780, (float) 0.886);
            simpleHUD.setClockTextMargin((float) 0.114,(float) 0.088);
            simpleHUD.setScoreTextMargin((float) 0.885,(float) 0.088);
            simpleHUD.setDistanceTextMargin((float) 0.806,(float) 0.685);

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            simpleHUD.requestLayout();

            // Each manual switch costs 10 points. The score may go below zero.
            btnInterface.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // BAISSE de SCORE de 10 pour avoir essayé de switcher d'interface pour rien
                    score = score - 10;
                    switchInterface();
                }
            });
        }
        else{// MAP INTERFACE ACTIVATED
            // Swap between map interface and simple interface
            simpleInterface.setVisibility(View.GONE);
            mapInterface.setVisibility(View.VISIBLE);

            // Retrieve interface view components from mapInterface (Guiding Interface View)
            tvtitle    = (TextView) mapInterface.findViewById(R.id.tv_title);
            tvDistance = (TextView) mapInterface.findViewById(R.id.hud_distance);
            tvTime     = (TextView) mapInterface.findViewById(R.id.hud_clock);
            tvScore    = (TextView) mapInterface.findViewById(R.id.hud_score);

            // Retrieve the missionMapHUD
            simpleHUD = null;
            btnInterface = null;
            mapHUD    = (MissionMapHUD) mapInterface.findViewById(R.id.map_interface_hud);

            // Initialize all needed parameters for the missionMapHUD
            mapHUD.setBackground(R.drawable.mission_map_interface_hud_green);
            mapHUD.setChanceButtonMargin((float) 0.508, (float) 0.884);
            mapHUD.setClockTextMargin((float) 0.114,(float) 0.088);
            mapHUD.setScoreTextMargin((float) 0.885,(float) 0.088);
            mapHUD.setDistanceTextMargin((float) 0.856,(float) 0.771);
            btnChance  = (Button)   mapInterface.findViewById(R.id.hud_btn_chance);

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            mapHUD.requestLayout();

            // Start 15sec counting out for switching automatically to SIMPLIFIED INTERFACE
            // If the player ignores this interface
            // Cancel the previous mapInterfaceTimer
            if (mapInterfaceTimer != null) {
                mapInterfaceTimer.cancel();
                mapInterfaceTimer = null;
            }

            // Create a MapInterfaceTimer to stay on MapInterface for 15 seconds
            // Then switched automatically to SimpleInterface
            mapInterfaceTimer = new EnhancedCountDownTimer(15 * 1000, 1 * 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // do nothing
                }

                @Override
                public void onFinish() {
                    // Skips the switch if the player already went back to the simple interface.
                    if(!useSimplifiedInterface)
                        switchInterface();
                }
            };
            mapInterfaceTimer.start();
        }

        // Bind the listener to each swapped Chance button to get new location
        btnChance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapInterface.findViewById(R.id.hud_btn_chance).setEnabled(false);
                simpleInterface.findViewById(R.id.hud_btn_chance).setEnabled(false);
                // Set the new location after clicking on the chance button
                getNextLocation();
            }
        });

        // Initializing all TextViews
        // Apply the custom font
        tvtitle.setTypeface(customFont1);
        tvDistance.setTypeface(customFont1);
        tvScore.setTypeface(customFont1);
        tvTime.setTypeface(customFont1);
        btnChance.setTypeface(customFont1);

        // Set the game title on the current active interface
        if (game != null) {
            tvtitle.setText(game.getName());
        }

        // Set default values
        tvDistance.setText(getString(R.string.remaining_distance_template, "-"));
        tvScore.setText(getString(R.string.point_counter_template, "-"));

        // Replaces the "-" set just above, so the current score is shown right after a switch.
        tvScore.setText(getString(R.string.point_counter_template, (int) (score)));

        // Set distance to current location
        if ((myLocation != null) && (currentLocation != null)) {
            // Location.distanceTo() returns meters. Anything above 9999 m, e.g. 12 000 m, shows
            // "-" instead of a number.
            final double d = currentLocation.getLocation().distanceTo(myLocation);
            if (d <= 9999) {
                tvDistance.setText(getString(R.string.remaining_distance_template, (int) d));
            } else {
                tvDistance.setText(getString(R.string.remaining_distance_template, "-"));
            }
        }

        tvTime.setText(getString(R.string.remaining_time_template, "-"));
        if (this.timer != null){ // COUNTDOWN TIMER
            // Remaining milliseconds are shown as whole seconds. For example, 83 500 ms shows 83.
            tvTime.setText(getString(R.string.remaining_time_template, this.timer.getRemainingTime() / 1000));
        }
        else if (this.chrono != null){ // CHRONO
            tvTime.setText(getString(R.string.remaining_time_template, this.chrono.getElapsedTime() / 1000));
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Relays out whichever HUD is active whenever the window regains focus. The other HUD
        // field is null.
        if (hasFocus) {
            if (mapHUD != null) mapHUD.requestLayout();
            if (simpleHUD != null) simpleHUD.requestLayout();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onDestroy() {
        // All four timers are cancelled so none of their callbacks runs on a destroyed activity.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (chrono != null) {
            chrono.cancel();
            chrono = null;
        }
        if(mapInterfaceTimer != null){
            mapInterfaceTimer.cancel();
            mapInterfaceTimer = null;
        }
        if(announceTimer != null){
            announceTimer.cancel();
            announceTimer = null;
        }
        super.onDestroy();
    }

    // ===========================================================
    // Methods
    // ===========================================================

    private void loadGame() {

        // Without a game nothing is reset and no timer starts.
        if (game != null) {
            completed = false;

            // Initialize the location overlay
            mapOverlay.clearDestination();
            mapOverlay.clearLocations();
            // The chance buttons of both layouts are enabled for the first target.
            mapInterface.findViewById(R.id.hud_btn_chance).setEnabled(true);
            simpleInterface.findViewById(R.id.hud_btn_chance).setEnabled(true);
            mapView.postInvalidate();

            score = 0;

            currentLocation = null;

            timeWarningDisplayed = false;
            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }
            if (this.chrono != null) {
                this.chrono.cancel();
                this.chrono = null;
            }

            if(this.announceTimer!=null){
                this.announceTimer.cancel();
                this.announceTimer = null;
            }
            locationsFound = new ArrayList<ParcelGameLocation>();

            // Works on a clone because entries get removed from locations. The totals in
            // displayResult() and the end check still use game.getLocations().size().
            locations = (List<ParcelGameLocation>) game.getLocations().clone();

            // With no locations, no timer starts and no target is chosen.
            if (locations != null && locations.size() > 0) {

                // Parse game parameters
                for (ParcelGameParam param : game.getParams()) {

                    if (param.getKey().equals("time_limit")) {
                        try {
                            // If the value does not parse, the error is logged and timeLimit keeps
                            // its previous value, initially -1.
                            timeLimit = Integer.parseInt(param.getValue());
                        } catch (Exception e) {
                            Log.e(TAG, "Error parsing game param", e);
                        }
                    } else if (param.getKey().equals("location_limit")) {
                        try {
                            locationLimit = Integer.parseInt(param.getValue());
                        } catch (Exception e) {
                            Log.e(TAG, "Error parsing game param", e);
                        }
                    }
                }

                // Reset all stats on game start
                tvTime.setText(getString(R.string.remaining_time_template, "-"));
                tvScore.setText(getString(R.string.point_counter_template, (int) score));
                tvDistance.setText(getString(R.string.remaining_distance_template, "-"));

                if (this.timer != null) {
                    this.timer.cancel();
                    this.timer = null;
                }
                if (this.chrono != null) {
                    this.chrono.cancel();
                    this.chrono = null;
                }

                if (timeLimit > 0) {
                    // Initialize timer with the time allowed to finish the game (only if time limit is given by user)
                    this.timer = new EnhancedCountDownTimer(timeLimit * 1000, 1000) { // default value of 1000 millisec / 1 sec

                        @Override
                        public void onTick(long millisUntilFinished) {
                            // In the final minute the HUD turns red on every tick.
                            // timeWarningDisplayed makes the hurry announce show only once per
                            // game.
                            if (millisUntilFinished < 1 * 60 * 1000) {//TODO parameterize announces time

                                // Change interface colors for urgent final minute if one minute left
                                if (mapHUD != null) {
                                    mapHUD.setBackground(R.drawable.mission_map_interface_hud_red);
                                }
                                if (simpleHUD != null) {
                                    simpleHUD.setBackground(R.drawable.mission_simple_interface_hud_red);
                                }

                                if (!timeWarningDisplayed) {
                                    timeWarningDisplayed = true;
                                    // Show time left message
                                    showAnnounce(getString(R.string.announce_hurry_1_minute));
                                }
                            }

                            // Update the time left
                            tvTime.setText(getString(R.string.remaining_time_template, millisUntilFinished / 1000));

                            // Decrease the score by 0.2units/sec
                            score = (float) (score - 0.2);
                            tvScore.setText(getString(R.string.point_counter_template, (int) score));
                        }

                        @Override
                        public void onFinish() {
                            tvTime.setText(getString(R.string.remaining_time_template, 0));
                            try {
                                // When time runs out, the result dialog is attempted. Any
                                // exception it throws is swallowed.
                                displayResult();
                            } catch (Exception e) {
                                // Ignore
                            }
                        }
                    };

                    timer.start();

                } else {

                    // Without time limit, count the elapsed time
                    chrono = new EnhancedTimer(1000) {      // default value of 1000 millisec

                        @Override
                        public void onTick(long millisSinceStart) {
                            // Update the elapsed time
                            tvTime.setText(getString(R.string.remaining_time_template, millisSinceStart / 1000));

                            // Decrease the score by 0.2units/sec
                            score = (float) (score - 0.2);
                            tvScore.setText(getString(R.string.point_counter_template, (int) score));
                        }
                    };
                    chrono.start();
                }

                // Leading to the first location
                getNextLocation();

            }
        }
    }

    /**
     * Clears the map markers and chooses the next target. With a single location in the pool, that
     * same location is chosen again.
     */
    private void getNextLocation() {

        mapOverlay.clearDestination();
        mapOverlay.clearLocations();

        if (locations != null && locations.size() > 0) {
            ParcelGameLocation pickedLocation;

            if (locations.size() == 1) {
                // If there is only 1 location added to the list of location, display it
                pickedLocation = locations.get(0);
            } else {
                // Else if current location is set remove it
                if (currentLocation != null && locations.contains(currentLocation)) {
                    // Avoid picking the same location again
                    locations.remove(currentLocation);
                }
                // Pick a random location
                pickedLocation = pickRandomLocation(locations);
                // Add the previous current location back
                if (currentLocation != null)
                    locations.add(currentLocation);
            }

            // Set the new current location as the one picked above
            currentLocation = pickedLocation;

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Distance shows "-" until the next location fix measures the new target.
                    tvDistance.setText(getString(R.string.remaining_distance_template, "-"));
                }
            });

            // Markers and guidance are only set when pickRandomLocation returned a location.
            if (currentLocation != null) {
                mapOverlay.addLocation(currentLocation);
                mapView.postInvalidate();
                leadToLocation(currentLocation);
            }
        }
    }

    /**
     * Shows a message in the adventurer's bubble for 5 s. The previous announce timer is cancelled
     * first, so an older timer cannot hide the new message early.
     */
    private void showAnnounce(final String announce){

        // Cancel the previous announceTimer
        if(this.announceTimer != null){
            this.announceTimer.cancel();
            this.announceTimer = null;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvBubble.setText(announce); // set the announce bubble as message content
                llAdventurer.setVisibility(View.VISIBLE);
            }
        });

        // Set a CountDownTimer of 5sec delay to hide the announce automatically
        announceTimer = new CountDownTimer(5 * 1000, 5 * 1000) {// Timer set to 5sec, tick set to 5sec

            @Override
            public void onTick(long millisUntilFinished) {
                // Do nothing
            }

            @Override
            public void onFinish() {
                // Hide the announce bubble

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        llAdventurer.setVisibility(View.GONE);
                    }
                });
            }
        };

        announceTimer.start();// Starts the countDown and shows the announce
    }

    private void displayResult() {

        mapOverlay.clearDestination();
        mapOverlay.clearLocations();

        // Clearing the target stops later location updates from counting an arrival.
        currentLocation = null;
        // Save infos in DB

        providerUtils.updateGame(game);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed with back; both buttons finish the activity.
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.game_completed));

        // Stays -1 if neither timer nor chrono is running. In that case no message is set.
        long time = -1;

        if(mapInterfaceTimer != null){
            mapInterfaceTimer.cancel();
            mapInterfaceTimer = null;
        }

        if (timer != null) {
            // Paused before reading so the time shown and saved is fixed.
            timer.pause();
            // Elapsed seconds = limit minus remaining. For example, 600 - 123 400 ms / 1000 = 600
            // - 123 = 477.
            time = timeLimit - (this.timer.getRemainingTime() / 1000);
            builder.setMessage(getString(R.string.mission_result_time_template, locationsFound.size(), game
                    .getLocations().size(), time));
            timer.cancel();
            timer = null;

        }
        if (chrono != null) {
            chrono.pause();
            time = chrono.getElapsedTime() / 1000;
            builder.setMessage(getString(R.string.mission_result_template, locationsFound.size(), game.getLocations()
                    .size(), time));
            chrono.cancel();
            chrono = null;
        }

        final long timeElapsed = time;

        builder.setIcon(android.R.drawable.ic_menu_myplaces);
        builder.setPositiveButton(R.string.scores, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (demoModeEnabled()) {
                    // In demo mode, do not save score
                    finish();
                } else {
                    final Intent intent = new Intent(MissionGameActivity.this, ScoreActivity.class);
                    final ParcelGameScore score = new ParcelGameScore();
                    score.setGameId(game.getId());
                    // The float score is truncated to int when saved.
                    score.setScore((int) MissionGameActivity.this.score);
                    score.setTimeElapsed(timeElapsed);
                    score.setLocations(locationsFound.size());
                    intent.putExtra("extra_score", score);
                    MissionGameActivity.this.startActivity(intent);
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
        builder.create().show();
    }

    // ===========================================================
    // Methods for location
    // ===========================================================

    @Override
    public void onCurrentLocationChanged(Location loc) {
        super.onCurrentLocationChanged(loc);
        // myLocation is read once here so the checks below use one consistent position.
        final Location mLocation = myLocation;
        final Location destination = currentLocation != null ? currentLocation.getLocation() : null;
        if (mLocation != null && destination != null) {

            // Determine the bearingTo() angle (target heading)
            if (simpleHUD != null) {
                // The needle bearing is only set on the simple HUD. The map interface has no
                // needle.
                simpleHUD.setTargetHeading(mLocation.bearingTo(destination));
            }

            final double d = destination.distanceTo(mLocation);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Show the distance to the next location
                    if (d <= 9999) {
                        tvDistance.setText(getString(R.string.remaining_distance_template, (int) d));
                    } else {
                        tvDistance.setText(getString(R.string.remaining_distance_template, "-"));
                    }
                }
            });

            // The radius is compared with d in the same unit, meters.
            final float actualRadius = currentLocation.getRadius();

            if (d <= actualRadius) {
                beepManager.playBeepSoundAndVibrate();

                // The target moves from the pool to the found list and is cleared. The next
                // location fix therefore cannot count it twice.
                locationsFound.add(currentLocation);
                locations.remove(currentLocation);
                currentLocation = null;

                // When entering near a target, mark it & Give 100 points !
                score += 100;
                // Set the score on the current active interface immediately
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvScore.setText(getString(R.string.point_counter_template, (int) score));
                    }
                });

                // Continues while targets remain in the pool and a limit above -1 is still above
                // the found count. Any other case ends the game.
                if (locations.size() > 0 && (locationLimit <= -1 || locationLimit > locationsFound.size())) {
                    // Remaining locations to find, and location limit not reached yet
                    getNextLocation();
                    // A new target gets a fresh chance on both layouts.
                    mapInterface.findViewById(R.id.hud_btn_chance).setEnabled(true);
                    simpleInterface.findViewById(R.id.hud_btn_chance).setEnabled(true);
                } else {
                    // Display result when the last location is reached
                    displayResult();
                }
            }
        }
    }

    // ===========================================================
    // Methods for view
    // ===========================================================

    @Override
    public void onCurrentHeadingChanged(double heading, int accuracy) {
        super.onCurrentHeadingChanged(heading, accuracy);

        // rotFix is added to the sensor heading before the HUD uses it.
        final float h = (float) heading + rotFix;

        // Redraws only when setHeading() reports a change.
        if (simpleHUD != null && simpleHUD.setHeading(h)) {
            simpleHUD.postInvalidate();
        }
    }

    // ===========================================================
    // Methods for menu
    // ===========================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The layers and rotation items only apply to the map, so they are hidden on the simple
        // interface.
        menuLayers.setEnabled(!useSimplifiedInterface);
        menuLayers.setVisible(!useSimplifiedInterface);
        menuRotation.setEnabled(!useSimplifiedInterface);
        menuRotation.setVisible(!useSimplifiedInterface);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {

            // Item id 8 toggles the interface at the same 10 point cost as the HUD button. The
            // superclass still handles the item afterwards.
            case 8: // interface switch menu item //TODO parameterisable click via settings
                // BAISSE de SCORE de 10 pour avoir essayé de switcher d'interface pour rien
                score = score - 10;
                switchInterface();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

}
