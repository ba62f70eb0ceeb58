/*
 * Shows every location of an orientation game as a tappable label and hands the tapped location's
 * id back to the launching activity. onCreate reads a game id, an elapsed time and the locations
 * already found from the launching intent. It loads the game and its locations through the local
 * provider and disables the labels of locations already found. Tapping an enabled label sets
 * RESULT_OK with the id under "extra_locationid" and finishes. A missing game id or unknown game
 * finishes the activity without setting a result.
 */
package com.lanbetor.defisgpto.games;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanbetor.defisgpto.R;
import com.lanbetor.defisgpto.content.parcel.ParcelGame;
import com.lanbetor.defisgpto.content.parcel.ParcelGameLocation;
import com.lanbetor.defisgpto.provider.LocalProviderUtils;
import com.lanbetor.defisgpto.util.FlowLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity lets the player choose a location of an orientation game.
 *
 */
public class OrientationChoiceActivity extends Activity {

    // ===========================================================
    // Constants
    // ===========================================================

    protected static final String TAG = OrientationChoiceActivity.class.getSimpleName();

    // ===========================================================
    // Fields
    // ===========================================================

    private ParcelGame game;
    private List<ParcelGameLocation> locations;
    /**
     * Null when the intent carries no "extra_location" list, so every use below checks for null
     * first.
     */
    private ArrayList<ParcelGameLocation> locationsFound;
    protected SharedPreferences preferences;

    /**
     * Elapsed time in milliseconds from "extra_time", shown in whole seconds: 125000 displays as
     * 125, and the -1 default shows as 0 through integer division.
     */
    private long time;
    private FlowLayout locationsFlow;
    private TextView tvTime;
    private TextView tvCounter;

    private LocalProviderUtils providerUtils;

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turn the screen always on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.orientation_choice);

        // Preferences must be loaded before forceForegroundEnabled runs, because that method falls
        // back to false while they are null.
        if (preferences == null) {
            preferences = getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
        }

        if (forceForegroundEnabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        providerUtils = LocalProviderUtils.Factory.get(this);

        locationsFlow = (FlowLayout) findViewById(R.id.flow_locations);
        tvTime = (TextView) findViewById(R.id.tv_time);
        tvCounter = (TextView) findViewById(R.id.tv_counter);

        Intent data = getIntent();
        // -1 is the "no id" marker here, so a launch without "extra_gameid" ends the activity at
        // once.
        if (data == null || data.getLongExtra("extra_gameid", -1) == -1) {
            Log.d(TAG, "onCreate(): No game id provided");
            finish();
        } else {
            game = providerUtils
                    .getGame(data.getLongExtra("extra_gameid", -1), true);
            if (game == null) {
                Log.d(TAG, "onCreate(): No game found");
                finish();
            } else {
                locationsFound = data.getParcelableArrayListExtra("extra_location");
                time = data.getLongExtra("extra_time", -1);
                tvTime.setText(getString(R.string.remaining_time_template, time / 1000));
                // The counter shows how many locations were already found, or 0 when no list was
                // passed.
                tvCounter.setText(getString(R.string.point_counter_template,
                        locationsFound != null ? locationsFound.size() : 0));
                // Locations are loaded again from the provider for this game id rather than taken
                // from the intent, so labels follow the stored list.
                locations = providerUtils.getAllGameLocations(game.getId(), true);
                if (locations != null && locations.size() > 0) {
                    for (ParcelGameLocation loc : locations) {
                        TextView tv = (TextView) getLayoutInflater().inflate(R.layout.orientation_choice_item, null);
                        locationsFlow.addView(tv);
                        tv.setText(loc.getName());
                        // The tag holds the location id that the click listener reads back as a
                        // Long.
                        tv.setTag(loc.getId());
                        // Matching uses ParcelGameLocation equality, and found locations stay
                        // listed but disabled so they cannot be picked again.
                        if (locationsFound != null && locationsFound.contains(loc)) {
                            tv.setEnabled(false);
                        }
                        tv.getId();
                        tv.setOnClickListener(locationClickListener);
                    }
                }
            }
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false keeps the search UI from opening over this screen.
        return false;
    }

    // ===========================================================
    // Methods
    // ===========================================================

    /**
     * Check if the force foreground is enabled
     *
     * @return true if forcing foreground is enabled, false otherwise
     */
    public boolean forceForegroundEnabled() {
        return preferences != null ? preferences.getBoolean(
                getString(R.string.key_force_foreground), false) : false;

    }

    // ===========================================================
    // Methods for location
    // ===========================================================

    private View.OnClickListener locationClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Each launch returns at most one choice, because the activity finishes right after
            // the result is set.
            Intent resultIntent = new Intent();
            resultIntent.putExtra("extra_locationid", (Long) v.getTag());
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    };

}
