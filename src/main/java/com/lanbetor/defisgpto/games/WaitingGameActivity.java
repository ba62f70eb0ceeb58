package com.lanbetor.defisgpto.games;

import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbetor.defisgpto.R;
import com.lanbetor.defisgpto.hud.WaitingGameSimpleHUD;
import com.lanbetor.defisgpto.util.EnhancedCountDownTimer;
import com.lanbetor.defisgpto.util.EnhancedTimer;
import com.lanbetor.defisgpto.util.GeometryUtils;

import java.util.Iterator;

/**
 * Tilt game: the ball drifts by a random offset that changes every 15 seconds, and the score grows
 * faster the closer the player keeps the ball to the arena center. GPS quality is shown as a
 * three-color icon.
 */
public class WaitingGameActivity extends GameActivity
{
    // ---------------------------------------- Adventurer --------------------------------------------
    private LinearLayout llAdventurer;
    private TextView tvBubble;
    private RelativeLayout simpleInterface;
    
    // ---------------------------------------- WaitingGame ---------------------------------------

    private Typeface customFont1 = null;
    private ImageView ivGPSStatus;
    
    // Board
    
    /** The radius of the arena */
    private int radius = 100;
    /** The horizontal offset of the ball */
    private float ballOffsetX = 0;
    /** The vertical version of ball offset */
    private float ballOffsetY = 0;
    /** The X component of acceleration */
    private float accX = 0;
    /** The Y component of acceleration */
    private float accY = 0;

    // Game logic control
    
    /** The current player score */
    private float score = 0;
    
    /** Timer used to trigger ball offset change */
    private EnhancedCountDownTimer changeTimer = null;
    
    /** Timer used for chronometer */
    private EnhancedTimer chrono = null;
    
    /** Timer used to hide the adventurer announcement */
    private CountDownTimer announceTimer = null;

    /** The ball position */
    private Point ballPosition;
    
    /** The evaluation of accuracy criteria as defined by 1/accuracy (relative to a desired value) */
    private float gpsAccuracyEvaluation = -1;
    
    /** The evaluation of GPS satellites criteria as defined by the number of used satellites (relative to a reference value) */
    private float gpsSatellitesEvaluation = -1;
    
    /** The TextView where we show the game title */
    private TextView tvtitle;
    /** The TextView where we show the game time */
    private TextView tvTime;
    /** The TextView where we show the game score */
    private TextView tvScore;
	private WaitingGameSimpleHUD simpleHUD;

    
    // ---------------------------------------- Lifecycle methods --------------------------------------------
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Defines content layout
        setContentView(R.layout.waiting_game);

        // ----------------- Elements from parent class -----------------
        // Get the panel which shows messages
        paneMessage = (LinearLayout) findViewById(R.id.pane_message);
        // Get the TextView for game messages
        tvMessage = (TextView) findViewById(R.id.tv_message);
		
        // ----------------- Elements from this child class -----------------
        // Game content
        customFont1 = Typeface.createFromAsset(getAssets(), "fonts/badabb.ttf");
        
        // Adventurer announcement
        llAdventurer = (LinearLayout) findViewById(R.id.llAdventurer);
        tvBubble = (TextView) findViewById(R.id.tvBubble);
        tvBubble.setTypeface(customFont1);

		// setupInterface looks up every HUD view inside simple_interface, so this lookup comes
		// first. setupInterface must also run before loadGame, which writes to tvTime and tvScore.
		simpleInterface = (RelativeLayout) findViewById(R.id.simple_interface);

        // Setup the interface
        setupInterface();

        // Initialize game
        loadGame();
    }
    
    /**
     * Setup the game interface
     */
    private void setupInterface()
    {
        // Get the TextViews for title, clock and score
        tvtitle = (TextView) simpleInterface.findViewById(R.id.tv_title);
        tvTime = (TextView) simpleInterface.findViewById(R.id.hud_clock);
        tvScore = (TextView) simpleInterface.findViewById(R.id.hud_score);

        // Get the image view for GPS status
        ivGPSStatus = (ImageView) simpleInterface.findViewById(R.id.hud_gps_status);

        // Get HUD
		simpleHUD = (WaitingGameSimpleHUD) simpleInterface.findViewById(R.id.simple_interface_hud);
        simpleHUD.setBackground(R.drawable.balance_simple_interface_hud_green);
        simpleHUD.setBall(R.drawable.balance_ball_big);
        // Arena center and radius are fractions of the background image. When drawing, the radius
        // is multiplied by the displayed background width.
        simpleHUD.setArena(0.497f, 0.496f, 0.261f);
        // Customize HUD widgets
        simpleHUD.setGpsStatusImageMargin(0.50f, 0.91f);
        // Text positions are ratios of the background image, and each text is centered on its
        // point.
        simpleHUD.setClockTextMargin(0.25f, 0.091f);
        simpleHUD.setLocationCounterTextMargin(0.753f, 0.091f);

        simpleHUD.setScoreTextMargin(0.25f, 0.911f);
        simpleHUD.setDistanceTextMargin(0.753f, 0.911f);

        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Setup fonts
	    tvtitle.setTypeface(customFont1);
	    tvTime.setTypeface(customFont1);
	    tvScore.setTypeface(customFont1);
	    
	    // Init texts
	    tvtitle.setText(R.string.wait_playing);
	    tvScore.setText(getString(R.string.point_counter_template, "-"));
	    tvScore.setText(getString(R.string.point_counter_template, (int)score));
	    tvTime.setText(getString(R.string.remaining_time_template, "-"));
	    // chrono is still null on the first call from onCreate, so the clock keeps the placeholder
	    // text.
	    if (chrono != null)
	    {
	    	tvTime.setText(getString(R.string.remaining_time_template, chrono.getElapsedTime() / 1000));
	    }
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
    	// Once the window has focus and the views have sizes, this asks the HUD for another layout
    	// pass so it can place its elements from measured dimensions.
    	if (hasFocus && (simpleHUD != null))
        {
    		simpleHUD.requestLayout();
        }
    	
        super.onWindowFocusChanged(hasFocus);
    }
    
    @Override
    protected void onDestroy()
    {
        // changeTimer restarts itself in onFinish, so without this cancel it would keep firing
        // after the activity is gone.
        if (chrono != null)
        {
            chrono.cancel();
            chrono = null;
        }

        if (changeTimer != null)
        {
            changeTimer.cancel();
            changeTimer = null;
        }

        if (announceTimer != null)
        {
            announceTimer.cancel();
            announceTimer = null;
        }
        
        super.onDestroy();
    }
    
    // ---------------------------------------- Game's methods --------------------------------------------

    /**
     * loadGame : Init default values & start the game
     */
    private void loadGame()
    {
        accX = 0;
        accY = 0;
        ballOffsetX = 0;
        ballOffsetY = 0;
        
        this.completed = false;
        
        // Timers from a previous game are cancelled before new ones are created; otherwise two
        // chronometers would add to the score at once.
        if (chrono != null)
        {
            chrono.cancel();
            chrono = null;
        }
        
        if (changeTimer != null)
        {
            changeTimer.cancel();
            changeTimer = null;
        }
        
        if (announceTimer != null)
        {
            announceTimer.cancel();
            announceTimer = null;
        }
        
        score = 0;
        // The ball starts at the arena center. Positions are in arena units, where the radius is
        // 100.
        ballPosition = new Point(0, 0);
        tvTime.setText(getString(R.string.remaining_time_template, "-"));
        tvScore.setText(getString(R.string.point_counter_template, (int)score));

        // Set random offset to ball
        updateBallOffset();
        
        // Create the timer used for position change
        int tickRate = 200; // 0.2 seconds 
        // The tick interval equals the duration, so only onFinish matters. It picks a new offset
        // and restarts the timer, giving a new offset every 15 seconds.
        changeTimer = new EnhancedCountDownTimer(15000, 15000) { // Countdown a dt of 15 seconds
            
            @Override
            public void onTick(long millisUntilFinished)
            {
                // not used
            }
            
            @Override
            public void onFinish()
            {
                // Setup the new position to track
                updateBallOffset();
                changeTimer.start();
            }
        };
        
        // Start change timer
        changeTimer.start();
        
        // Create the timer used for chronometer
        chrono = new EnhancedTimer(tickRate)
        {
            @Override
            public void onTick(long millisSinceStart)
            {
                // Update clock
                tvTime.setText(getString(R.string.remaining_time_template, millisSinceStart / 1000));

                // Update score
                // The score depends on the distance between the ball and the arena center
                double distance = GeometryUtils.distance(ballPosition, new Point(0, 0));
                // Points added per tick are 100 / (1 + distance) / 10: 10 at the center and 0.1 at
                // distance 99.
                score += (radius / (1.0 + distance) / 10);

                // Show score
                tvScore.setText(getString(R.string.point_counter_template, (int)score));
            }
        };
        
        // Start the chronometer
        chrono.start();
    }
    
    /**
     * Generate a random ball offset and announce it
     */
    private void updateBallOffset()
    {
        // The maximum value that can be took by an offset
        final int maxOffset = 6;
        // The minimum value that can be took by an offset
        final int minOffset = 2;

        // Kill forced sway message if it is active
        if (announceTimer != null)
        {
            // The previous announcement is cancelled so its timer cannot hide the new message
            // early.
            announceTimer.cancel();
            announceTimer = null;
        }
        
        // View changes go through runOnUiThread because this method is also called from the
        // changeTimer callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // DISPLAY MESSAGE
                tvBubble.setText(getString(R.string.announce_swaying));
                llAdventurer.setVisibility(View.VISIBLE);
            }
        });
        
        // Hides the announcement after 5 seconds.
        announceTimer = new CountDownTimer(5000, 5000) { // Countdown a dt of 5 second
            
            @Override
            public void onTick(long millisUntilFinished)
            {
                // not used
            }
            
            @Override
            public void onFinish()
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        // REMOVE MESSAGE
                        llAdventurer.setVisibility(View.GONE);
                    }
                });
            }
        };
        
        // Start forced sway timer
        announceTimer.start();
        
        // X component
        float tempBallOffsetX = Math.max(rand.nextFloat() * maxOffset, minOffset);
        // The magnitude lies in [2, 6). Draws below 1/3 are raised to 2 (0.25 * 6 = 1.5 becomes
        // 2), so about a third of draws give exactly 2. The sign is then chosen with even odds.
        ballOffsetX = (rand.nextFloat() < .5 ? 1 : -1) * tempBallOffsetX;
        
        // Y component
        float tempBallOffsetY = Math.max(rand.nextFloat() * maxOffset, minOffset);
        ballOffsetY = (rand.nextFloat() < .5 ? 1 : -1) * tempBallOffsetY;
    }
    
    // ---------------------------------------- Sensors/GPS events --------------------------------------------

    @Override
    public void onCurrentLocationChanged(Location loc)
    {
    	// Call parent onCurrentLocationChanged() method
    	super.onCurrentLocationChanged(loc);
    	
        // Update GPS accuracy evaluation
	    if (loc != null)
	    {
		    // An accuracy of 0 is treated as unknown, and -1 leaves this criterion out of the
		    // average. For example, 30 m gives 15 / 30 = 0.5, and anything better than 15 m gives
		    // a value above 1.
		    if (loc.getAccuracy() > 0)
		    {
		    	// evaluation is defined by factor between desired accuracy (15 meters) and the current one
		    	gpsAccuracyEvaluation = 15.0f / loc.getAccuracy();
		    }
		    else
		    {
		    	gpsAccuracyEvaluation = -1.0f;
		    }

		    // Update status bar 
		    updateGPSEvaluation();
	    }
	}
	
    @Override
    public void onAccelerationChanged(float x, float y, float z, int accuracy)
    {
        // Call parent onAccelerationChanged() method
        super.onAccelerationChanged(x, y, z, accuracy);
        
        // Sensor events may arrive before loadGame has set ballPosition.
        if (ballPosition == null)
        {
            // If needed, init ball position
            ballPosition = new Point(0, 0);
        }
                    
        // Scale acceleration shifted by the current ball offset
        accX = (-x - ballOffsetX) * 3;
        // The player must tilt against the offset to hold the ball still. With ballOffsetX = 4 and
        // a level device, accX = -12, so the ball moves 12 units left per event. The int cast
        // below drops steps under 1 unit, so |x + ballOffsetX| < 1/3 leaves X unchanged.
        accY = (y + ballOffsetY) * 3;

        // Update ball position 
        ballPosition.offset((int) accX, (int) accY);
        // A ball pushed outside the circle of the given radius is snapped to the nearest point on
        // it.
        if (!GeometryUtils.isInsideCircle(ballPosition, new Point(0, 0), radius))
        {
            ballPosition = GeometryUtils.nearestCirclePoint(ballPosition, new Point(0, 0), radius);
        }
        
        // Update HUD
        if (simpleHUD != null)
        {
			// The position is passed as ratios of the radius, each within [-1, 1]. setBallPosition
			// does not redraw, hence postInvalidate.
			simpleHUD.setBallPosition((float) ballPosition.x / radius, (float) ballPosition.y / radius);
			simpleHUD.postInvalidate();
        }
    }

    @Override
    public void onCurrentHeadingChanged(double heading, int sensorStatus)
    {
        // Call parent onCurrentHeadingChanged() method
        super.onCurrentHeadingChanged(heading, sensorStatus);
        
        // Update HUD heading
        if (simpleHUD != null)
        {
        	// Redraws only when setHeading reports a change.
        	if (simpleHUD.setHeading((float)heading + rotFix))
        	{
        		simpleHUD.postInvalidate();
        	}
        }
    }

    @Override
    public void onProviderStatusChanged(int event, GpsStatus status)
    {
        // Call parent onProviderStatusChanged() method
        super.onProviderStatusChanged(event, status);
    
        // Get satellites count
        int nbSatellites = 0;
        // Only satellites used in the fix count: 9 used gives 1.0, 6 give about 0.67, and more
        // than 9 exceed 1.
        int nbSatellitesUsed = 0;
        
	    // Save status
	    gpsStatus = status;
	    
	    // Get satellites status
	    Iterable<GpsSatellite> iSatellites = gpsStatus.getSatellites();
	    Iterator<GpsSatellite> it = iSatellites.iterator();
	    while (it.hasNext())
	    {
	        GpsSatellite oSat = it.next();
	        nbSatellites++;
	        if (oSat.usedInFix())
	        {
	            nbSatellitesUsed++;
	        }
	    }
	    
	    // Update GPS satellites evaluation
	    gpsSatellitesEvaluation = (float)nbSatellitesUsed / 9.0f;
	    
	    // Update status bar
	    updateGPSEvaluation();
    }
    
    /**
     * Update evaluation on GPS accuracy and number of satellites
     */
    private void updateGPSEvaluation()
    {
        final float average;
        
        // Compute average
        float sum = 0.0f;
        int nb = 0;
        
        // -1 means no data yet, and such criteria are left out of the average.
        if (gpsAccuracyEvaluation > -1)
        {
        	sum += gpsAccuracyEvaluation;
            nb++;
    	}
        if (gpsSatellitesEvaluation > -1)
        {
        	sum += gpsSatellitesEvaluation;
            nb++;
        }

        // No data gives 0, which shows red. Green starts at 0.66, yellow at 0.33. Example:
        // accuracy 0.5 and 3 satellites (0.33) average 0.42, which shows yellow.
        average = (nb > 0) ? sum / (float)nb : 0.0f;
        
        // Update the GPS icon
        if (ivGPSStatus != null)
        {
            // Update the status bar
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    // good GPS evaluation
                    if (average >= 0.66)
                    {
                        ivGPSStatus.setImageResource(R.drawable.gps_status_green);
                    }
                    // medium GPS evaluation
                    else if (average >= 0.33)
                    {
                        ivGPSStatus.setImageResource(R.drawable.gps_status_yellow);
                    }
                    // poor GPS evaluation
                    else
                    {
                        ivGPSStatus.setImageResource(R.drawable.gps_status_red);
                    }
                }
            });
        }
    }

}
