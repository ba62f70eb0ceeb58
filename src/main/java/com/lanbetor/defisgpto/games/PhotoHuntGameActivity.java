/*
 * Runs one photo-hunt round. The player is shown one target location at a time, can move between
 * the remaining targets, and claims a find either by GPS distance or, in the code variant, by
 * scanning a code whose URL names the location id. Four inflated layouts share one container; each
 * switch method shows one of them, rebinds the shared widget fields to its views and calls
 * initInterface to reattach listeners. loadGame resets state, reads the game parameters, starts a
 * countdown or count-up clock that drains score every second, and then selects the first location.
 * A find adds points, pauses the clock and opens a found screen, whose result either moves on to
 * the next location or ends the round with a result dialog.
 */
package com.lanbetor.defisgpto.games;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbetor.defisgpto.ManipulableImageView;
import com.lanbetor.defisgpto.R;
import com.lanbetor.defisgpto.ScratchMatrix;
import com.lanbetor.defisgpto.capture.CaptureActivity;
import com.lanbetor.defisgpto.content.parcel.ParcelGame.DifficultyMode;
import com.lanbetor.defisgpto.content.parcel.ParcelGame.GameType;
import com.lanbetor.defisgpto.content.parcel.ParcelGameLocation;
import com.lanbetor.defisgpto.content.parcel.ParcelGameLocationParam;
import com.lanbetor.defisgpto.content.parcel.ParcelGameParam;
import com.lanbetor.defisgpto.content.parcel.ParcelGameScore;
import com.lanbetor.defisgpto.util.DefisURLParser;
import com.lanbetor.defisgpto.util.DrawableUtils;
import com.lanbetor.defisgpto.util.EnhancedCountDownTimer;
import com.lanbetor.defisgpto.util.EnhancedTimer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Targets API 11 because the compass needle is turned with View.setRotation, which that level
 * introduced. Implements the scratch listener so the picture view can report how much of its cover
 * has been scratched off, which costs points on NORMAL difficulty.
 */
@TargetApi(11)
public class PhotoHuntGameActivity extends GameActivity implements ManipulableImageView.ScratchListener {
    /**
     * Typefaces loaded from assets in onCreate; customFont1 is applied to the speech bubble and to
     * the title, score, clock and counter each time an interface is bound.
     */
    private Typeface customFont1 = null;
    private Typeface customFont2 = null;
    /**
     * Locations still to be found, in play order. Found entries are removed, so an empty list ends
     * the round in onActivityResult. The order, shuffled when requested, drives previous/next
     * navigation with wrap-around.
     */
    private List<ParcelGameLocation> locations;
    /**
     * Found locations; its size feeds the on-screen counter, the result dialog and the saved
     * score.
     */
    private ArrayList<ParcelGameLocation> locationsFound;
    /**
     * Locations whose map help has been bought; a location already in this list opens the map
     * again without charging the 50 points a second time.
     */
    private ArrayList<ParcelGameLocation> locationsHelped;
    /**
     * Locations whose guide has been bought; the guide cost of 100 points (PHOTO_HUNT) or 50
     * points (QRCODE_PHOTO_HUNT) is charged once per location.
     */
    private ArrayList<ParcelGameLocation> locationsGuided;
    /**
     * Maximum number of finds before the round ends; -1 or less means no limit. With 3, for
     * example, the third find leads to the result dialog even if locations remain.
     */
    private int locationLimit = -1;
    /**
     * Time limit in seconds, read from the "time_limit" param. Above zero a countdown runs;
     * otherwise a count-up chrono is used and time never ends the round.
     */
    private int timeLimit = -1;
    /**
     * Set from the "randomize_locations" param equal to "1"; when true, loadGame shuffles
     * locations before the first one is picked.
     */
    private boolean randomizeLocations = false;
    /**
     * Set from the "lock_locations" param equal to "1"; when true, initInterface hides the
     * previous and next buttons, so the player follows the list order.
     */
    private boolean lockLocations = false;
    /**
     * The four layouts inflated in onCreate and added to the interface group; after any switch
     * method exactly one of them is VISIBLE.
     */
    private RelativeLayout baseInterface;
    private RelativeLayout simpleInterface;
    private RelativeLayout mapInterface;
    private RelativeLayout secondClueInterface;
    private RelativeLayout intefaceGroup;
    /**
     * Only EASY and NORMAL are playable; any other value makes loadGame finish the activity.
     * NORMAL also sets up the scratch cover and its point cost.
     */
    private int difficulty = DifficultyMode.EASY;
    /**
     * loadGame creates exactly one of timer or chrono, depending on timeLimit. Both are paused
     * while the found screen is open and cancelled in displayResult and onDestroy.
     */
    private EnhancedCountDownTimer timer = null;
    private EnhancedTimer chrono = null;
    /**
     * Hides the speech bubble once an announcement has been shown long enough; replaced whenever a
     * new announcement starts.
     */
    private CountDownTimer announceTimer = null;
    /**
     * Keeps the one-minute warning to a single showing per round; reset in loadGame.
     */
    private boolean timeWarningDisplayed = false;
    /**
     * Flipped on every found attempt in demo mode, so attempts alternate between failure and
     * success. The first flip sets it to false, so the first attempt fails.
     */
    private boolean demoShouldValid = true;
    /**
     * Bearing from the player to the current location, in degrees as returned by
     * Location.bearingTo.
     */
    private float targetHeading = 0.0f;
    /**
     * Last accepted compass heading; it changes only when a new reading differs by more than one
     * degree.
     */
    private float lastHeading = 0.0f;
    /**
     * Kept as a float so each clock tick can remove 0.2 points; displays and the saved score cast
     * it to int, so 187.4 shows as 187.
     */
    private float score = 0;
    /**
     * Per-location scratch state keyed by location id. It is saved before leaving a location and
     * restored on return, so scratched areas persist across navigation.
     */
    private HashMap<Long, ScratchMatrix> scratchMatrix;
    private HashMap<Long, Region> scratchRegions;

    /**
     * These widget fields point into whichever interface is visible. The switch methods rebind
     * them and null the ones that layout lacks, which is why most uses check for null first.
     */
    private TextView tvCounter, tvTime, tvScore, tvClue;
    private TextView tvBubble, tvtitle;
    private ManipulableImageView ivPicture;

    private ImageButton btnBaseInterface, btnPrevious, btnNext, btnFound, btnGuide, btnHelp, btnBack;

    protected MenuItem menuInterface;

    /**
     * Location being hunted; null before the first selection and from a find until the next
     * location is picked.
     */
    private ParcelGameLocation currentLocation;
    private LinearLayout llAdventurer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.photohunt_game);

        paneMessage = (LinearLayout) findViewById(R.id.pane_message);
        tvMessage = (TextView) findViewById(R.id.tv_message);

        customFont1 = Typeface.createFromAsset(getAssets(), "fonts/badabb.ttf");
        customFont2 = Typeface.createFromAsset(getAssets(), "fonts/brushscript_std.otf");

        llAdventurer = (LinearLayout) findViewById(R.id.llAdventurer);
        tvBubble = (TextView) findViewById(R.id.tvBubble);
        tvBubble.setTypeface(customFont1);

        // Interfaces are inflated without attaching, so the theme can be applied to them first;
        // they are added to the group together further down.
        intefaceGroup = (RelativeLayout) findViewById(R.id.interface_group);
        baseInterface = (RelativeLayout) getLayoutInflater().inflate(R.layout.photohunt_game_base_interface, intefaceGroup, false);
        simpleInterface = (RelativeLayout) getLayoutInflater().inflate(R.layout.photohunt_game_simple_interface, intefaceGroup, false);
        mapInterface = (RelativeLayout) getLayoutInflater().inflate(R.layout.photohunt_game_map_interface, intefaceGroup, false);
        secondClueInterface = (RelativeLayout) getLayoutInflater().inflate(R.layout.photohunt_second_clue, intefaceGroup, false);

        // The exit alert is optional in the layout, so its buttons are wired only when it exists.
        exitAlert = findViewById(R.id.exit_alert);
        if (exitAlert != null) {
            findViewById(R.id.btn_exit_alert_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissExitAlert();
                    //End game and go back to the Game list
                    setResult(RESULT_OK);
                    finish();
                }
            });

            findViewById(R.id.btn_exit_alert_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissExitAlert();
                }
            });

            // Tapping the dimmed background behaves like the cancel button.
            findViewById(R.id.exit_alert_background).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissExitAlert();
                }
            });
        }

        // Themed graphics replace the built-in ones only when the user has a non-empty theme path
        // that exists on disk; otherwise the layout's own drawables stay.
        if (currentUser != null) {
            if (!currentUser.getTheme().equals("")) {
                if (new File(currentUser.getTheme()).exists()) {
                    ((ImageView) (this.findViewById(R.id.iv_character))).setImageDrawable(null);
                    ((TextView) (this.findViewById(R.id.tvBubble))).setBackgroundDrawable(null);
                    baseInterface.setBackgroundDrawable(null);
                    ((ImageView) (baseInterface.findViewById(R.id.background))).setImageDrawable(null);
                    simpleInterface.setBackgroundDrawable(null);
                    ((ImageView) (simpleInterface.findViewById(R.id.background))).setImageDrawable(null);
                    ((ImageView) (simpleInterface.findViewById(R.id.iv_compass))).setImageDrawable(null);
                    ((TextView) (simpleInterface.findViewById(R.id.tv_title))).setBackgroundDrawable(null);
                    mapInterface.setBackgroundDrawable(null);
                    ((ImageView) (mapInterface.findViewById(R.id.background))).setImageDrawable(null);
                    secondClueInterface.setBackgroundDrawable(null);
                    ((ImageView) (secondClueInterface.findViewById(R.id.background))).setImageDrawable(null);
                    // Every default drawable is cleared first and garbage collection is requested,
                    // so the old bitmaps can be released before the themed images are decoded from
                    // files.
                    System.gc();

                    // File names inside the theme folder are fixed. Drawable.createFromPath
                    // returns null when a file cannot be decoded, which leaves that view without
                    // an image.
                    File characterImage = new File(currentUser.getTheme(), "game_adventurer_left.png");
                    File bubbleImage = new File(currentUser.getTheme(), "bubble_right.png");
                    ((ImageView) (this.findViewById(R.id.iv_character))).setImageDrawable(Drawable.createFromPath(characterImage.getAbsolutePath()));
                    ((TextView) (this.findViewById(R.id.tvBubble))).setBackgroundDrawable(Drawable.createFromPath(bubbleImage.getAbsolutePath()));

					/*BASE INTERFACE*/
                    File baseInterfaceBack = new File(currentUser.getTheme(), "photohunt_game_bg.png");
                    File baseInterfaceForeground = new File(currentUser.getTheme(), "photohunt_base_interface_hud.png");
                    File btn_found_normal = new File(currentUser.getTheme(), "btn_photohunt_found_green.png");
                    File btn_found_pressed = new File(currentUser.getTheme(), "btn_photohunt_found_red.png");
                    File btn_back_normal = new File(currentUser.getTheme(), "btn_intro_back_green.png");
                    File btn_back_pressed = new File(currentUser.getTheme(), "btn_intro_back_red.png");
                    File btn_compas_normal = new File(currentUser.getTheme(), "btn_compass_green.png");
                    File btn_compas_pressed = new File(currentUser.getTheme(), "btn_compass_red.png");
                    baseInterface.setBackgroundDrawable(Drawable.createFromPath(baseInterfaceBack.getAbsolutePath()));
                    ((ImageView) (baseInterface.findViewById(R.id.background))).setImageDrawable(Drawable.createFromPath(baseInterfaceForeground.getAbsolutePath()));
                    DrawableUtils.setStates(baseInterface.findViewById(R.id.btn_found), btn_found_normal.getAbsolutePath(), btn_found_pressed.getAbsolutePath());
                    DrawableUtils.setStates(baseInterface.findViewById(R.id.btn_back), btn_back_normal.getAbsolutePath(), btn_back_pressed.getAbsolutePath());
                    // The compass toggle receives three paths, with the pressed image passed for
                    // both the second and the third.
                    DrawableUtils.setStates(baseInterface.findViewById(R.id.btn_interface), btn_compas_normal.getAbsolutePath(), btn_compas_pressed.getAbsolutePath(), btn_compas_pressed.getAbsolutePath());

					/*SIMPLE INTERFACE*/
                    File simpleInterfaceBack = new File(currentUser.getTheme(), "photohunt_game_bg.png");
                    File simpleInterfaceForeground = new File(currentUser.getTheme(), "photohunt_simple_interface_hud.png");
                    File photoHuntNeedle = new File(currentUser.getTheme(), "photohunt_needle.png");
                    File btnTitleBg = new File(currentUser.getTheme(), "game_title_bg.png");
                    File btn_interface_normal = new File(currentUser.getTheme(), "btn_interface_green.png");
                    File btn_interface_pressed = new File(currentUser.getTheme(), "btn_interface_red.png");
                    simpleInterface.setBackgroundDrawable(Drawable.createFromPath(simpleInterfaceBack.getAbsolutePath()));
                    ((ImageView) (simpleInterface.findViewById(R.id.background))).setImageDrawable(Drawable.createFromPath(simpleInterfaceForeground.getAbsolutePath()));
                    ((ImageView) (simpleInterface.findViewById(R.id.iv_compass))).setImageDrawable(Drawable.createFromPath(photoHuntNeedle.getAbsolutePath()));
                    ((TextView) (simpleInterface.findViewById(R.id.tv_title))).setBackgroundDrawable(Drawable.createFromPath(btnTitleBg.getAbsolutePath()));
                    DrawableUtils.setStates(simpleInterface.findViewById(R.id.btn_found), btn_found_normal.getAbsolutePath(), btn_found_pressed.getAbsolutePath());
                    DrawableUtils.setStates(simpleInterface.findViewById(R.id.btn_back), btn_back_normal.getAbsolutePath(), btn_back_pressed.getAbsolutePath());
                    DrawableUtils.setStates(simpleInterface.findViewById(R.id.btn_interface), btn_interface_normal.getAbsolutePath(), btn_interface_pressed.getAbsolutePath());

					/*MAP INTERFACE*/
                    File mapInterfaceBack = new File(currentUser.getTheme(), "menu_background.png");
                    File mapInterfaceForeground = new File(currentUser.getTheme(), "photohunt_map_interface_hud.png");
                    File buttonMapInterfaceNormal = new File(currentUser.getTheme(), "btn_compass_green.png");
                    File buttonMapInterfacePressed = new File(currentUser.getTheme(), "btn_compass_red.png");
                    mapInterface.setBackgroundDrawable(Drawable.createFromPath(mapInterfaceBack.getAbsolutePath()));
                    ((ImageView) (mapInterface.findViewById(R.id.background))).setImageDrawable(Drawable.createFromPath(mapInterfaceForeground.getAbsolutePath()));
                    DrawableUtils.setStates(mapInterface.findViewById(R.id.btn_found), btn_found_normal.getAbsolutePath(), btn_found_pressed.getAbsolutePath());
                    DrawableUtils.setStates(mapInterface.findViewById(R.id.btn_back), btn_back_normal.getAbsolutePath(), btn_back_pressed.getAbsolutePath());
                    DrawableUtils.setStates(mapInterface.findViewById(R.id.btn_interface), buttonMapInterfaceNormal.getAbsolutePath(), buttonMapInterfacePressed.getAbsolutePath());

					/*SECOND CLUE INTERFACE*/
                    File interfaceSecondClueBack = new File(currentUser.getTheme(), "photohunt_game_bg.png");
                    File interfaceSecondClueForeground = new File(currentUser.getTheme(), "photohunt_found_interface_hud.png");
                    secondClueInterface.setBackgroundDrawable(Drawable.createFromPath(interfaceSecondClueBack.getAbsolutePath()));
                    ((ImageView) (secondClueInterface.findViewById(R.id.background))).setImageDrawable(Drawable.createFromPath(interfaceSecondClueForeground.getAbsolutePath()));
                    DrawableUtils.setStates(secondClueInterface.findViewById(R.id.btn_found), btn_found_normal.getAbsolutePath(), btn_found_pressed.getAbsolutePath());
                    DrawableUtils.setStates(secondClueInterface.findViewById(R.id.btn_back), btn_back_normal.getAbsolutePath(), btn_back_pressed.getAbsolutePath());
                    DrawableUtils.setStates(secondClueInterface.findViewById(R.id.btn_back2), btn_back_normal.getAbsolutePath(), btn_back_pressed.getAbsolutePath());
                }
            }
        }

        // All four layouts live in the group at once; visibility alone decides which one the
        // player sees.
        intefaceGroup.addView(baseInterface);
        intefaceGroup.addView(simpleInterface);
        intefaceGroup.addView(mapInterface);
        intefaceGroup.addView(secondClueInterface);
        // Binds the base interface widgets before loadGame, which writes to tvTime, tvScore and
        // tvCounter without null checks.
        switchBaseInterface();
        initMapView();
        keepMyLocationVisible = true;

        // Runs last, because it uses the map overlay set up by initMapView and the widgets bound
        // by switchBaseInterface.
        loadGame();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Consumes the back key so a press does not close the game; leaving goes through the
        // on-screen back button and the exit alert instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A long press of back is consumed as well, so it cannot bypass the exit alert either.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyLongPress(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels all three timers so none of their callbacks touch views or score after the
        // activity is gone.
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
     * Shows the main view with the clue, the picture and the navigation arrows, and rebinds the
     * shared fields to its widgets.
     */
    private void switchBaseInterface() {
        mapInterface.setVisibility(View.GONE);
        simpleInterface.setVisibility(View.GONE);
        secondClueInterface.setVisibility(View.GONE);
        baseInterface.setVisibility(View.VISIBLE);
        tvCounter = (TextView) baseInterface.findViewById(R.id.location_counter);
        tvTime = (TextView) baseInterface.findViewById(R.id.clock);
        tvScore = (TextView) baseInterface.findViewById(R.id.score);
        btnFound = (ImageButton) baseInterface.findViewById(R.id.btn_found);
        btnBack = (ImageButton) baseInterface.findViewById(R.id.btn_back);
        btnPrevious = (ImageButton) baseInterface.findViewById(R.id.btn_previous);
        btnNext = (ImageButton) baseInterface.findViewById(R.id.btn_next);
        btnGuide = (ImageButton) baseInterface.findViewById(R.id.btn_interface);

        // Nulled because the base layout has no help button or title, so initInterface skips
        // wiring and writing them.
        btnHelp = null;
        tvtitle = null;
        tvClue = (TextView) baseInterface.findViewById(R.id.clue);
        ivPicture = (ManipulableImageView) baseInterface.findViewById(R.id.picture);
        // Every interface locks the screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Must run after the fields are rebound, since initInterface only attaches listeners to
        // the fields that are not null.
        initInterface();
    }

    /**
     * Shows the compass view. Needle updates from heading and location callbacks only happen while
     * this layout is visible.
     */
    private void switchSimpleInterface() {
        mapInterface.setVisibility(View.GONE);
        baseInterface.setVisibility(View.GONE);
        secondClueInterface.setVisibility(View.GONE);
        simpleInterface.setVisibility(View.VISIBLE);
        tvtitle = (TextView) simpleInterface.findViewById(R.id.tv_title);
        tvtitle.setVisibility(View.VISIBLE);
        tvTime = (TextView) simpleInterface.findViewById(R.id.clock);
        tvScore = (TextView) simpleInterface.findViewById(R.id.score);
        tvCounter = (TextView) simpleInterface.findViewById(R.id.location_counter);
        btnFound = (ImageButton) simpleInterface.findViewById(R.id.btn_found);
        // This back button returns to the base interface; the layout's btn_interface becomes the
        // help button that opens the map.
        btnBaseInterface = (ImageButton) simpleInterface.findViewById(R.id.btn_back);
        btnHelp = (ImageButton) simpleInterface.findViewById(R.id.btn_interface);

        // Nulling the picture and clue stops initInterface from saving or restoring scratch state
        // while this view is shown.
        btnGuide = null;
        btnBack = null;
        tvClue = null;
        ivPicture = null;
        btnNext = null;
        btnPrevious = null;

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        initInterface();
    }

    /**
     * Shows the current location's "second_clue" text. It relies on currentLocation being set,
     * which the guide button checks before it calls this.
     */
    private void switchSecondClueInterface() {
        simpleInterface.setVisibility(View.GONE);
        baseInterface.setVisibility(View.GONE);
        mapInterface.setVisibility(View.GONE);
        secondClueInterface.setVisibility(View.VISIBLE);
        btnFound = (ImageButton) secondClueInterface.findViewById(R.id.btn_found);
        btnBaseInterface = (ImageButton) secondClueInterface.findViewById(R.id.btn_back);

        btnGuide = null;
        tvtitle = null;
        tvScore = null;
        tvCounter = null;
        tvTime = null;
        btnHelp = null;
        btnBack = null;
        tvClue = null;
        ivPicture = null;
        btnNext = null;
        btnPrevious = null;

        // Both back buttons of this layout return to the base interface; btn_back2 has no field,
        // so it is wired directly here.
        secondClueInterface.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchBaseInterface();
            }
        });

        secondClueInterface.findViewById(R.id.btn_back2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchBaseInterface();
            }
        });

        ((TextView) secondClueInterface.findViewById(R.id.tvDescription)).setText(R.string.unknown);
        // The text was reset to the unknown string just above, so a location without a usable
        // second clue never shows an earlier location's text. The loop stops at the first
        // "second_clue" key even when its value is empty.
        for (ParcelGameLocationParam p : currentLocation.getParams()) {
            if (p.getKey().equals("second_clue")) {
                if (p.getValue() != null && p.getValue().length()>0) {
                    ((TextView) secondClueInterface.findViewById(R.id.tvDescription)).setText(p.getValue());
                }
                break;
            }
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        initInterface();
    }

    /**
     * Shows the map view. Its btn_interface is bound to btnGuide, so the guide purchase flow can
     * be reached from here as well as from the base view.
     */
    private void switchMapInterface() {
        simpleInterface.setVisibility(View.GONE);
        baseInterface.setVisibility(View.GONE);
        secondClueInterface.setVisibility(View.GONE);
        mapInterface.setVisibility(View.VISIBLE);
        tvtitle = (TextView) mapInterface.findViewById(R.id.tv_title);
        tvtitle.setVisibility(View.VISIBLE);
        tvTime = (TextView) mapInterface.findViewById(R.id.clock);
        tvScore = (TextView) mapInterface.findViewById(R.id.score);
        tvCounter = (TextView) mapInterface.findViewById(R.id.location_counter);
        btnFound = (ImageButton) mapInterface.findViewById(R.id.btn_found);
        btnBaseInterface = (ImageButton) mapInterface.findViewById(R.id.btn_back);
        btnGuide = (ImageButton) mapInterface.findViewById(R.id.btn_interface);

        btnHelp = null;
        btnBack = null;
        tvClue = null;
        ivPicture = null;
        btnNext = null;
        btnPrevious = null;

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        initInterface();
    }

    /**
     * Reattaches listeners and refreshes texts for whichever widgets the visible interface bound.
     * It runs on every switch and once from loadGame, and each call replaces the listeners
     * previously set on the same views.
     */
    private void initInterface() {
        if (btnFound != null) {
            btnFound.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A find is attempted when there is a GPS fix and a current location, in demo
                    // mode, or always in the code variant, where the scan itself decides.
                    if ((myLocation != null && currentLocation != null) || demoModeEnabled() || game.getType() == GameType.QRCODE_PHOTO_HUNT) {
                        foundLocation(currentLocation);
                    }
                }
            });
        }

        if (btnHelp != null) {
            btnHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentLocation != null) {
                        // Map help costs 50 points once per location; locations that were already
                        // paid for open the map directly.
                        if (locationsHelped == null || locationsHelped.contains(currentLocation)) {
                            switchMapInterface();
                        } else {
                            dismissExitAlert();

                            // The confirmation dialog is built with a ContextThemeWrapper using
                            // the platform Theme_Dialog style.
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(PhotoHuntGameActivity.this, android.R.style.Theme_Dialog));

                            builder.setCancelable(true);
                            builder.setTitle(R.string.are_you_sure_question);
                            builder.setMessage(getString(R.string.announce_use_help_template, 50));

                            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Points are deducted only on yes; no and cancel leave both
                                    // the score and the list unchanged.
                                    locationsHelped.add(currentLocation);
                                    score -= 50;
                                    switchMapInterface();
                                }
                            });

                            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    //Do Nothing
                                }
                            });

                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    //Do Nothing
                                }
                            });

                            builder.show();
                        }
                    }
                }
            });
        }

        if (btnGuide != null) {
            btnGuide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentLocation != null) {
                        // The guide opens the compass view for PHOTO_HUNT and the second clue for
                        // QRCODE_PHOTO_HUNT.
                        if (locationsHelped == null || locationsGuided.contains(currentLocation)) {
                            if (game.getType() == GameType.PHOTO_HUNT) {
                                switchSimpleInterface();
                            } else if (game.getType() == GameType.QRCODE_PHOTO_HUNT) {
                                switchSecondClueInterface();
                            }
                        } else {
                            dismissExitAlert();

                            AlertDialog.Builder builder = new AlertDialog.Builder(PhotoHuntGameActivity.this);
                            builder.setCancelable(true);
                            builder.setTitle(R.string.are_you_sure_question);
                            // The shown cost is 100 for PHOTO_HUNT and 50 for other types, which
                            // matches the QRCODE_PHOTO_HUNT deduction below.
                            builder.setMessage(getString(R.string.announce_use_help_template, game.getType() == GameType.PHOTO_HUNT ? 100 : 50));

                            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The location is recorded before any deduction, so a later
                                    // press opens the guide without asking again.
                                    locationsGuided.add(currentLocation);
                                    if (game.getType() == GameType.PHOTO_HUNT) {
                                        score -= 100;
                                        switchSimpleInterface();
                                    } else if (game.getType() == GameType.QRCODE_PHOTO_HUNT) {
                                        score -= 50;
                                        switchSecondClueInterface();
                                    }
                                }
                            });

                            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    //Do Nothing
                                }
                            });

                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    //Do Nothing
                                }
                            });

                            builder.show();
                        }
                    }
                }
            });
        }

        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The base back button asks for confirmation through the exit alert rather
                    // than leaving at once.
                    displayExitAlert();
                }
            });
        }

        // Returns to the base view from the simple, map and second-clue interfaces.
        if (btnBaseInterface != null) {
            btnBaseInterface.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchBaseInterface();
                }
            });
        }

        if (btnPrevious != null) {
            btnPrevious.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the current scratch state under this location's id before moving, so
                    // a later visit restores it.
                    if (currentLocation != null && ivPicture != null) {
                        scratchMatrix.put(currentLocation.getId(), ivPicture.getScratchMatrix());
                        scratchRegions.put(currentLocation.getId(), ivPicture.getCleanRegion());
                    }
                    getPreviousLocation();
                }
            });
        }

        if (btnNext != null) {
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentLocation != null && ivPicture != null) {
                        scratchMatrix.put(currentLocation.getId(), ivPicture.getScratchMatrix());
                        scratchRegions.put(currentLocation.getId(), ivPicture.getCleanRegion());
                    }
                    getNextLocation();
                }
            });
        }

        // With locked locations the arrows are hidden again each time the base view is bound.
        if (lockLocations) {
            if (btnPrevious != null) {
                btnPrevious.setVisibility(View.GONE);
            }
            if (btnNext != null) {
                btnNext.setVisibility(View.GONE);
            }
        }

        if (tvtitle != null) {
            tvtitle.setTypeface(customFont1);
        }

        if (tvScore != null) {
            tvScore.setTypeface(customFont1);
            // The score is shown truncated to int; -12.6, for example, shows as -12.
            tvScore.setText(getString(R.string.point_counter_template, (int) score));
        }

        if (tvTime != null) {
            tvTime.setTypeface(customFont1);
        }

        if (tvCounter != null) {
            tvCounter.setTypeface(customFont1);
            // Shows "-" until locationsFound exists; the count replaces it below once a round has
            // been loaded.
            tvCounter.setText(getString(R.string.location_counter_template, "-"));
        }

        if (game != null && tvtitle != null) {
            tvtitle.setText(game.getName());
        }

        if (locationsFound != null && tvCounter != null) {
            tvCounter.setText(getString(R.string.location_counter_template, locationsFound.size()));
        }

        // The clue is the value of the first "clue" param of the current location.
        if (tvClue != null && currentLocation != null) {
            for (ParcelGameLocationParam p : currentLocation.getParams()) {
                if (p.getKey().equals("clue")) {
                    tvClue.setText(p.getValue());
                    break;
                }
            }
        }

        if (ivPicture != null) {
            ivPicture.setScratchListener(this);
        }

        // Records the view's current scratch state for this location, then reapplies those entries
        // along with the picture decoded from the "picture" param path. If decoding returns null,
        // the view keeps its previous drawable.
        if (ivPicture != null && currentLocation != null) {
            scratchMatrix.put(currentLocation.getId(), ivPicture.getScratchMatrix());
            scratchRegions.put(currentLocation.getId(), ivPicture.getCleanRegion());
            for (ParcelGameLocationParam p : currentLocation.getParams()) {
                if (p.getKey().equals("picture")) {
                    Bitmap b = BitmapFactory.decodeFile(p.getValue());
                    if (b != null) {
                        ivPicture.setScratchMatrix(scratchMatrix.get(currentLocation.getId()));
                        ivPicture.setCleanRegion(scratchRegions.get(currentLocation.getId()));
                        ivPicture.requestLayout();
                        ivPicture.setDrawable(new BitmapDrawable(getResources(), b));
                    }
                    break;
                }
            }
        }

        // The clock shows remaining seconds for a countdown, elapsed seconds for the chrono, and
        // "-" before either exists; 42500 ms remaining, for example, shows 42.
        if (tvTime != null) {
            tvTime.setText(getString(R.string.remaining_time_template, "-"));
            if (timer != null) {
                tvTime.setText(getString(R.string.remaining_time_template, timer.getRemainingTime() / 1000));
            } else if (chrono != null) {
                tvTime.setText(getString(R.string.remaining_time_template, chrono.getElapsedTime() / 1000));
            }
        }
    }

    /**
     * Resets all round state. It does nothing when game is null, and it sets up clocks and selects
     * a location only when the game has at least one location.
     */
    private void loadGame() {
        if (game != null) {
            this.completed = false;
            mapOverlay.clearDestination();
            mapOverlay.clearLocations();
            mapView.postInvalidate();
            // Fresh maps each round, so scratch state from an earlier round does not carry over.
            this.scratchRegions = new HashMap<Long, Region>();
            this.scratchMatrix = new HashMap<Long, ScratchMatrix>();
            this.score = 0;
            this.currentLocation = null;
            this.timeWarningDisplayed = false;
            // Cancels any running clocks and the announcement timer before the reset, so old ticks
            // cannot keep changing the new round's score.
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
            this.locationsHelped = new ArrayList<ParcelGameLocation>();
            this.locationsGuided = new ArrayList<ParcelGameLocation>();
            this.locationsFound = new ArrayList<ParcelGameLocation>();
            // Cast needed because clone returns Object; found locations are then removed from this
            // list, not from the game's own list field.
            this.locations = (List<ParcelGameLocation>) game.getLocations().clone();

            if (locations != null && locations.size() > 0) {
                for (ParcelGameLocation pgl : locations) {
                    // Every location starts with an empty clean region, so navigation always finds
                    // an entry to restore for any id.
                    this.scratchRegions.put(pgl.getId(), new Region());
                }

                // Recognised keys are time_limit, randomize_locations, lock_locations,
                // location_limit and difficulty_mode; other keys are ignored. A value that fails
                // to parse is logged, and the field keeps its earlier value.
                for (ParcelGameParam p : game.getParams()) {
                    if (p.getKey().equals("time_limit")) {
                        try {
                            this.timeLimit = Integer.parseInt(p.getValue());
                        } catch (Exception e) {
                            android.util.Log.e(TAG, "Error parsing game param", e);
                        }
                    } else if (p.getKey().equals("randomize_locations")) {
                        try {
                            this.randomizeLocations = p.getValue().equals("1");
                        } catch (Exception e) {
                            android.util.Log.e(TAG, "Error parsing game param", e);
                        }
                    } else if (p.getKey().equals("lock_locations")) {
                        try {
                            this.lockLocations = p.getValue().equals("1");
                        } catch (Exception e) {
                            android.util.Log.e(TAG, "Error parsing game param", e);
                        }
                    } else if (p.getKey().equals("location_limit")) {
                        try {
                            this.locationLimit = Integer.parseInt(p.getValue());
                        } catch (Exception e) {
                            android.util.Log.e(TAG, "Error parsing game param", e);
                        }
                    } else if (p.getKey().equals("difficulty_mode")) {
                        try {
                            this.difficulty = Integer.parseInt(p.getValue());
                        } catch (Exception e) {
                            android.util.Log.e(TAG, "Error parsing game param", e);
                        }
                    }
                }

                // An unsupported difficulty ends the activity before any clock starts or any
                // location is picked.
                if (this.difficulty != DifficultyMode.EASY && this.difficulty != DifficultyMode.NORMAL) {
                    finish();
                    return;
                } else if (this.difficulty == DifficultyMode.NORMAL && ivPicture != null) {
                    // The scratch cover is set up only if the base picture view is bound at this
                    // point.
                    ivPicture.initScratch(Color.DKGRAY, 90);
                }

                if (randomizeLocations) {
                    // Fisher–Yates shuffle: each position i, going from the end, is swapped with a
                    // random index in 0..i. With three locations, i=2 swaps with an index in 0..2,
                    // then i=1 swaps with an index in 0..1.
                    for (int i = locations.size() - 1; i > 0; i--) {
                        int n = rand.nextInt(i + 1);
                        ParcelGameLocation temp = locations.get(n);
                        locations.set(n, locations.get(i));
                        locations.set(i, temp);
                    }
                }

                // These three fields were bound by switchBaseInterface in onCreate, before
                // loadGame runs.
                tvTime.setText(getString(R.string.remaining_time_template, "-"));
                tvScore.setText(getString(R.string.point_counter_template, (int) score));
                tvCounter.setText(getString(R.string.location_counter_template, locationsFound.size()));

                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                if (chrono != null) {
                    chrono.cancel();
                    chrono = null;
                }
                // The limit in seconds becomes milliseconds, with one tick per second; a limit of
                // 300 counts down from 300000 ms.
                if (timeLimit > 0) {
                    timer = new EnhancedCountDownTimer(timeLimit * 1000, 1000) {
                        public void onTick(long millisUntilFinished) {
                            // Warns once when less than 60 seconds remain.
                            if (millisUntilFinished < 1000 * 60 && !timeWarningDisplayed) {
                                timeWarningDisplayed = true;
                                showAnnounce(getString(R.string.announce_hurry_1_minute));
                            }
                            if (tvTime != null) {
                                tvTime.setText(getString(R.string.remaining_time_template, millisUntilFinished / 1000));
                            }
                            // Each one-second tick costs 0.2 points, so a minute costs 12 points;
                            // the chrono applies the same drain.
                            score -= .2;
                            if (tvScore != null) {
                                tvScore.setText(getString(R.string.point_counter_template, (int) score));
                            }
                        }

                        @Override
                        public void onFinish() {
                            if (tvTime != null) {
                                tvTime.setText(getString(R.string.remaining_time_template, 0));
                            }

                            // Any exception thrown by displayResult is caught and dropped here.
                            try {
                                displayResult();
                            } catch (Exception e) {
                                //Nothing
                            }
                        }
                    };
                    timer.start();
                } else {
                    // Without a limit the chrono counts up from the start in one-second steps, and
                    // only finds end the round.
                    chrono = new EnhancedTimer(1000) {
                        public void onTick(long millisSinceStart) {
                            if (tvTime != null) {
                                tvTime.setText(getString(R.string.remaining_time_template, millisSinceStart / 1000));
                            }
                            score -= .2;
                            if (tvScore != null) {
                                tvScore.setText(getString(R.string.point_counter_template, (int) score));
                            }
                        }
                    };
                    chrono.start();
                }

                // initInterface runs before getNextLocation so the listeners exist; with
                // currentLocation null, getNextLocation picks index 0.
                initInterface();
                getNextLocation();
            }
        }
    }

    /**
     * p and np are the previous and new scratch progress, and only growth costs points: 50 per 100
     * units. From 10 to 30, for example, (20 / 100) × 50 = 10 points are removed; a decrease is
     * clamped to 0. The label is updated through runOnUiThread, so it runs on the UI thread
     * whichever thread calls this.
     */
    @Override
    public void onScratchProgress(ManipulableImageView view, float p, float np) {
        if (this.difficulty == DifficultyMode.NORMAL) {
            score -= Math.max((np - p) / 100f, 0) * 50;
            runOnUiThread(new Runnable() {
                public void run() {
                    tvScore.setText(getString(R.string.point_counter_template, (int) score));
                }

            });
        }
    }

    /**
     * For PHOTO_HUNT it compares the GPS distance to the target with the location's radius. For
     * QRCODE_PHOTO_HUNT it opens the scanner, and validation happens in onActivityResult under
     * request code 2.
     */
    private void foundLocation(ParcelGameLocation location) {
        if (game.getType() == GameType.PHOTO_HUNT) {
            // Starts at Integer.MAX_VALUE so that in demo mode the distance test never passes and
            // only the alternating flag decides.
            double distance = Integer.MAX_VALUE;
            if (!demoModeEnabled()) {
                distance = currentLocation.getLocation().distanceTo(myLocation);
            } else {
                demoShouldValid = !demoShouldValid;
            }
            // With a radius of 30, a distance of 25.4 counts as found and 31 shows the not-found
            // announcement for 2.5 seconds.
            if (distance <= currentLocation.getRadius() || (demoModeEnabled() && demoShouldValid)) {
                this.switchBaseInterface();
                beepManager.playBeepSoundAndVibrate();
                // Moving the location from locations to locationsFound shrinks the remaining list
                // that onActivityResult checks under request code 6.
                locationsFound.add(location);
                locations.remove(location);
                // Clearing the current target makes the next getNextLocation start from index 0 of
                // the remaining list.
                currentLocation = null;

                // Each find is worth 200 points.
                score += 200;
                runOnUiThread(new Runnable() {
                    public void run() {
                        tvScore.setText(getString(R.string.point_counter_template, (int) score));
                        PhotoHuntGameActivity.this.switchBaseInterface();
                    }

                });

                // Clocks are paused while the found screen is open; the result under request code
                // 6 either resumes them or ends the round.
                if (timer != null) {
                    timer.pause();
                }
                if (chrono != null) {
                    chrono.pause();
                }

                Intent i = new Intent(this, PhotoHuntFoundActivity.class);
                i.putExtra("extra_location", location);
                // Request code 6 marks the return from the found screen.
                startActivityForResult(i, 6);
            } else {
                showAnnounce(getString(R.string.announce_photohunt_not_found), 2500);
            }
        } else if (game.getType() == GameType.QRCODE_PHOTO_HUNT) {
            // The location is validated by scanning its code, see onActivityResult
            Intent qrCodeIntent = new Intent(this, CaptureActivity.class);
            // Passes a zero RESULT_DISPLAY_DURATION_MS extra as a long; the scan comes back to
            // onActivityResult under request code 2.
            qrCodeIntent.putExtra("RESULT_DISPLAY_DURATION_MS", 0L);
            startActivityForResult(qrCodeIntent, 2);
        }
    }

    /**
     * False when there is no current location or it is at index 0.
     */
    private boolean hasPreviousLocation() {
        return currentLocation != null && locations != null && locations.size() > 0 && locations.indexOf(currentLocation) != 0;
    }

    /**
     * False when there is no current location or it is the last entry.
     */
    private boolean hasNextLocation() {
        return currentLocation != null && locations != null && locations.size() > 0 && locations.indexOf(currentLocation) != locations.size() - 1;
    }

    /**
     * Steps backward through the remaining locations, then updates the map marker, the clue, the
     * second-clue button and the picture. With a single location it always picks that one; with no
     * current location it picks the last.
     */
    private void getPreviousLocation() {
        mapOverlay.clearDestination();
        mapOverlay.clearLocations();

        if (locations != null && locations.size() > 0) {
            ParcelGameLocation pLocation = null;
            if (locations.size() == 1) {
                pLocation = locations.get(0);
            } else if (hasPreviousLocation()) {
                int pLocationIndex = locations.indexOf(currentLocation) - 1;
                pLocation = locations.get(pLocationIndex);
            } else {
                // Wraps around: in [A, B, C], stepping back from A gives C.
                pLocation = locations.get(locations.size() - 1);
            }
            currentLocation = pLocation;
            if (currentLocation != null) {
                mapOverlay.addLocation(currentLocation);
                mapView.postInvalidate();
                leadToLocation(currentLocation);
            }

            if (tvClue != null && currentLocation != null) {
                for (ParcelGameLocationParam p : currentLocation.getParams()) {
                    if (p.getKey().equals("clue")) {
                        tvClue.setText(p.getValue());
                        break;
                    }
                }
            }

            // In the code variant the guide button is enabled only when the location has a
            // non-empty "second_clue".
            if (game.getType() == GameType.QRCODE_PHOTO_HUNT) {
                boolean hasSecondClue = false;
                for (ParcelGameLocationParam p : currentLocation.getParams()) {
                    if (p.getKey().equals("second_clue")) {
                        if (p.getValue() != null && p.getValue().length()>0) {
                            hasSecondClue = true;
                        }
                        break;
                    }
                }
                btnGuide.setEnabled(hasSecondClue);
            }


            // The drawable is cleared first so an old picture is not left showing if the new one
            // fails to decode; the saved scratch state is then restored by id.
            if (ivPicture != null && currentLocation != null) {
                ivPicture.setDrawable(null);
                ivPicture.setScratchMatrix(scratchMatrix.get(currentLocation.getId()));
                ivPicture.setCleanRegion(scratchRegions.get(currentLocation.getId()));
                for (ParcelGameLocationParam p : currentLocation.getParams()) {
                    if (p.getKey().equals("picture")) {
                        Bitmap b = BitmapFactory.decodeFile(p.getValue());
                        if (b != null) {
                            ivPicture.requestLayout();
                            ivPicture.setDrawable(new BitmapDrawable(getResources(), b));
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Mirror of getPreviousLocation going forward, wrapping from last to first. With
     * currentLocation null it starts at index 0, which is how loadGame and the post-find step pick
     * the first remaining location.
     */
    private void getNextLocation() {
        mapOverlay.clearDestination();
        mapOverlay.clearLocations();

        if (locations != null && locations.size() > 0) {
            ParcelGameLocation pLocation = null;
            if (locations.size() == 1) {
                pLocation = locations.get(0);
            } else if (hasNextLocation()) {
                int pLocationIndex = locations.indexOf(currentLocation) + 1;
                pLocation = locations.get(pLocationIndex);
            } else {
                // Wraps around: in [A, B, C], stepping forward from C gives A.
                pLocation = locations.get(0);
            }
            currentLocation = pLocation;
            if (currentLocation != null) {
                mapOverlay.addLocation(currentLocation);
                mapView.postInvalidate();
                leadToLocation(currentLocation);
            }

            if (tvClue != null && currentLocation != null) {
                for (ParcelGameLocationParam p : currentLocation.getParams()) {
                    if (p.getKey().equals("clue")) {
                        tvClue.setText(p.getValue());
                        break;
                    }
                }
            }

            if (game.getType() == GameType.QRCODE_PHOTO_HUNT) {
                boolean hasSecondClue = false;
                for (ParcelGameLocationParam p : currentLocation.getParams()) {
                    if (p.getKey().equals("second_clue")) {
                        if (p.getValue() != null && p.getValue().length()>0) {
                            hasSecondClue = true;
                        }
                        break;
                    }
                }
                btnGuide.setEnabled(hasSecondClue);
            }

            if (ivPicture != null && currentLocation != null) {
                ivPicture.setDrawable(null);
                ivPicture.setScratchMatrix(scratchMatrix.get(currentLocation.getId()));
                ivPicture.setCleanRegion(scratchRegions.get(currentLocation.getId()));
                for (ParcelGameLocationParam p : currentLocation.getParams()) {
                    if (p.getKey().equals("picture")) {
                        Bitmap b = BitmapFactory.decodeFile(p.getValue());
                        if (b != null) {
                            ivPicture.requestLayout();
                            ivPicture.setDrawable(new BitmapDrawable(getResources(), b));
                        }
                        break;
                    }
                }

            }
        }
    }

    /**
     * Folds the angular difference into 0..180 and accepts the reading only if it moved more than
     * one degree, which ignores small jitter. For example, lastHeading 350 and heading 5 give
     * |345| % 360 = 345, folded to 15, which is accepted. Returns whether the reading was
     * accepted.
     */
    public boolean setHeading(float heading) {
        float diff = Math.abs(lastHeading - heading) % 360.0f;
        if (diff > 180.0f) {
            diff = Math.abs(diff - 360.0f);
        }
        boolean correct = diff > 1.0f;
        if (correct) {
            lastHeading = heading;
        }
        return correct;
    }

    public void setTargetHeading(float heading) {
        this.targetHeading = heading;
    }

    /**
     * Default announcement length is 5 seconds.
     */
    private void showAnnounce(String announce) {
        showAnnounce(announce, 5000);
    }

    private void showAnnounce(String announce, int duration) {
        // Cancels the previous timer so its finish cannot hide this new announcement early.
        if (announceTimer != null) {
            announceTimer.cancel();
            announceTimer = null;
        }
        // Showing the bubble goes through runOnUiThread, since announcements can also be started
        // from clock ticks.
        runOnUiThread(new Runnable() {
            public void run() {
                tvBubble.setText(announce);
                llAdventurer.setVisibility(View.VISIBLE);
            }
        });
        // With the interval equal to the duration, the only work is in onFinish; a duration of
        // 2500 hides the bubble after 2.5 seconds.
        announceTimer = new CountDownTimer(duration, duration) {
            public void onTick(long millisUntilFinished) {
                //Nothing
            }

            public void onFinish() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        llAdventurer.setVisibility(View.GONE);
                    }
                });
            }
        };
        announceTimer.start();
    }

    /**
     * Ends the round: clears the map markers, saves the game through providerUtils, and shows a
     * non-cancelable dialog with the found count out of the game's total and the elapsed seconds.
     * Only one clock exists, so only one message is set.
     */
    private void displayResult() {
        mapOverlay.clearDestination();
        mapOverlay.clearLocations();
        currentLocation = null;
        providerUtils.updateGame(game);
        dismissExitAlert();
        AlertDialog.Builder builder = new AlertDialog.Builder(PhotoHuntGameActivity.this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.game_completed));

        long time = -1;
        if (timer != null) {
            timer.pause();
            // Elapsed time is derived from the limit: with a limit of 300 and 120000 ms remaining,
            // 300 - 120 = 180 seconds.
            time = timeLimit - timer.getRemainingTime() / 1000;
            builder.setMessage(getString(R.string.mission_result_time_template, locationsFound.size(), game.getLocations().size(), time));
            timer.cancel();
            timer = null;
        }
        if (chrono != null) {
            chrono.pause();
            time = chrono.getElapsedTime() / 1000;
            builder.setMessage(getString(R.string.mission_result_template, locationsFound.size(), game.getLocations().size(), time));
            chrono.cancel();
            chrono = null;
        }
        // Final copy for the listener; it stays -1 when neither clock exists.
        final long timeElapsed = time;
        builder.setIcon(android.R.drawable.ic_menu_myplaces);
        builder.setPositiveButton(R.string.scores, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                // In demo mode the dialog closes the game without a score screen.
                if (demoModeEnabled()) {
                    finish();
                } else {
                    Intent resultIntent = new Intent(PhotoHuntGameActivity.this, ScoreActivity.class);
                    ParcelGameScore gameScore = new ParcelGameScore();
                    gameScore.setGameId(game.getId());
                    // The saved score is truncated to int, just like the display.
                    gameScore.setScore((int) score);
                    gameScore.setTimeElapsed(timeElapsed);
                    gameScore.setLocations(locationsFound.size());
                    resultIntent.putExtra("extra_score", gameScore);
                    startActivity(resultIntent);
                    finish();
                }
            }

        });
        // Close finishes the game without opening the score screen.
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                finish();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Recomputes the bearing to the target on mHandler, and only while the compass view is
     * visible. Location.bearingTo gives degrees east of true north.
     */
    @Override
    public void onCurrentLocationChanged(final Location loc) {
        super.onCurrentLocationChanged(loc);

        mHandler.postDelayed(new Runnable() {
            public void run() {
                if (simpleInterface.getVisibility() == View.VISIBLE && myLocation != null && currentLocation != null && currentLocation.getLocation() != null) {
                    setTargetHeading(myLocation.bearingTo(currentLocation.getLocation()));
                    Log.d(TAG, "bearing:" + targetHeading);
                    updateNeedle();
                }
            }
        }, 0);
    }

    /**
     * Adds the inherited rotFix value to the raw heading, filters it through setHeading, and turns
     * the needle only while the compass view is visible.
     */
    @Override
    public void onCurrentHeadingChanged(double heading, int accuracy) {
        super.onCurrentHeadingChanged(heading, accuracy);

        if (simpleInterface.getVisibility() == View.VISIBLE) {
            setHeading((float) heading + rotFix);
            Log.d(TAG, "heading:" + heading + " correct:" + lastHeading);
            updateNeedle();
        }
    }

    /**
     * The needle angle is the target bearing minus the heading: a target of 90 with a heading of
     * 30 gives 60. Java's % keeps the sign, so a target of 10 with a heading of 350 gives -340,
     * which points the same way as 20.
     */
    private void updateNeedle() {
        float bearing = (targetHeading - lastHeading) % 360;

        // The computed angle is captured by the runnable, and the rotation is applied when the
        // handler runs it.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                ((ImageView) simpleInterface.findViewById(R.id.iv_compass)).setRotation(bearing);
            }
        }, 0);
    }

    /**
     * Request code 2 handles a scan result and 6 the return from the found screen; any other
     * result, including a cancelled scan, only resumes a paused clock.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && resultCode == RESULT_OK && data != null && game != null) { // code scanned
            String contents = data.getStringExtra("SCAN_RESULT");
            // The scanned text is parsed as a URI, and DefisURLParser extracts the location id; a
            // null or empty id shows the not-found announcement.
            Uri uri = Uri.parse(contents);
            String locationId = DefisURLParser.parseLocationURL(uri);
            if (locationId != null && !locationId.equals("")) {
                // Stays -1 when the id is not a number, so a malformed id is compared as -1.
                long lid = -1;
                try {
                    lid = Long.parseLong(locationId);
                } catch (Exception e) {
                    android.util.Log.e(TAG, "error parsing game id", e);
                }
                // The scan is compared only with the current target, so a valid code of another
                // location counts as not found.
                ParcelGameLocation found = currentLocation;
                if (found.getId() == lid) {
                    switchBaseInterface();
                    beepManager.playBeepSoundAndVibrate();
                    locationsFound.add(found);
                    locations.remove(found);

                    currentLocation = null;
                    score += 200;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            tvScore.setText(getString(R.string.point_counter_template, (int) score));
                            PhotoHuntGameActivity.this.switchBaseInterface();
                        }
                    });
                    if (timer != null) {
                        timer.pause();
                    }
                    if (chrono != null) {
                        chrono.pause();
                    }
                    Intent i = new Intent(this, PhotoHuntFoundActivity.class);
                    i.putExtra("extra_location", found);
                    startActivityForResult(i, 6);
                } else {
                    // Any paused clock is resumed before the not-found announcement.
                    if (timer != null && timer.isPaused()) {
                        timer.start();
                    }
                    if (chrono != null && chrono.isPaused()) {
                        chrono.start();
                    }
                    showAnnounce(getString(R.string.announce_photohunt_not_found), 2500);
                }
            } else {
                showAnnounce(getString(R.string.announce_photohunt_not_found), 2500);
            }
        } else if (requestCode == 6) {
            // Play continues while unfound locations remain and a location limit, when set above
            // -1, is above the found count. Otherwise the game ends with the result dialog.
            if (locations.size() > 0 && (locationLimit <= -1 || locationLimit > locationsFound.size())) {
                if (timer != null && timer.isPaused()) {
                    timer.start();
                }
                if (chrono != null && chrono.isPaused()) {
                    chrono.start();
                }
                // Starts from index 0 of the remaining list, because currentLocation was cleared
                // when the find was recorded.
                getNextLocation();
            } else {
                // Reached when no locations remain or the limit is met; with a limit of 3 and 3
                // found, for example, the round ends here.
                displayResult();
            }
        } else {
            // Covers other request codes and scans that returned without OK data, resuming
            // whichever clock is paused.
            if (timer != null && timer.isPaused()) {
                timer.start();
            }
            if (chrono != null && chrono.isPaused()) {
                chrono.start();
            }
        }
    }
}
