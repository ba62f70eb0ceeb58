/*
 * Runs a GPS treasure hunt in which the player must also keep an accelerometer-driven ball near
 * the centre of a circular arena. loadGame reads the game parameters, starts either a countdown or
 * an elapsed-time timer and picks the first target. Each 200 ms tick adds points based on how
 * close the ball is to the centre, and onAccelerationChanged moves the ball.
 * onCurrentLocationChanged awards 100 points when a target is reached, then chooses the next one
 * or ends the game through displayResult. Two HUD layouts share the same label fields, which
 * switchInterface rebinds on each toggle; opening the map layout costs 10 points and it reverts to
 * the simple one after 15 seconds.
 */
package com.lanbetor.defisgpto.games;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbetor.defisgpto.R;
import com.lanbetor.defisgpto.content.parcel.ParcelGame.DifficultyMode;
import com.lanbetor.defisgpto.content.parcel.ParcelGame.TrackMode;
import com.lanbetor.defisgpto.content.parcel.ParcelGameLocation;
import com.lanbetor.defisgpto.content.parcel.ParcelGameParam;
import com.lanbetor.defisgpto.content.parcel.ParcelGameScore;
import com.lanbetor.defisgpto.hud.BalanceMapHUD;
import com.lanbetor.defisgpto.hud.BalanceSimpleHUD;
import com.lanbetor.defisgpto.util.EnhancedCountDownTimer;
import com.lanbetor.defisgpto.util.EnhancedTimer;
import com.lanbetor.defisgpto.util.GeometryUtils;

import java.util.ArrayList;
import java.util.List;

public class BalanceGameActivity extends GameActivity {
	
	/**
	 * Pool of targets still to find; loadGame fills it from a clone of the game's list, and
	 * entries are removed as they are reached.
	 */
	private List<ParcelGameLocation> locations;
	/**
	 * Targets reached so far; its size drives the counter label, the end check and the saved
	 * score.
	 */
	private ArrayList<ParcelGameLocation> locationsFound;
	/**
	 * Target the player is walking to, or null between a hit and the next pick and after the game
	 * ends.
	 */
	private ParcelGameLocation currentLocation;
	private TextView tvtitle; 
	private LinearLayout llAdventurer;
	private TextView tvBubble;
	private TextView tvScore;
	private TextView tvDistance;
	private TextView tvCounter;
	private TextView tvTime;
	private RelativeLayout mapInterface;
	private RelativeLayout simpleInterface;
	private BalanceMapHUD mapHUD;
	private BalanceSimpleHUD simpleHUD;
	private ImageButton btnInterface;
	protected MenuItem menuInterface;
	private Point ballPosition;
	private Typeface customFont1 = null;
	
	/**
	 * Arena radius in ball units; the ball is clamped to this circle and HUD positions are divided
	 * by it to get values from -1 to 1.
	 */
	private int radius = 100;
	/**
	 * Constant drift added to each acceleration reading in NORMAL difficulty; loadGame resets it
	 * to zero and updateBallOffset picks magnitudes from 2 to 6.
	 */
	private float ballOffsetX = 0;
	private float ballOffsetY = 0;
	private int mode = TrackMode.TRACK;
	private int difficulty = DifficultyMode.EASY;
	private float accX = 0;
	private float accY = 0;
	private float score = 0;
	/**
	 * Number of finds that ends the game; -1 means no limit, so the game ends only when the pool
	 * is empty.
	 */
	private int locationLimit = -1;
	/**
	 * Seconds allowed; a value above zero selects the countdown timer, otherwise the elapsed-time
	 * chrono runs instead.
	 */
	private int timeLimit = -1;
	private EnhancedCountDownTimer timer = null;
	/**
	 * Restarts itself every 30 seconds in NORMAL difficulty to pick a new ball offset.
	 */
	private EnhancedCountDownTimer changeTimer = null;
	/**
	 * Sends the player back to the simple interface 15 seconds after the map interface opens.
	 */
	private EnhancedCountDownTimer mapInterfaceTimer = null;
	private EnhancedTimer chrono = null;
	/**
	 * Hides the announcement bubble 5 seconds after showAnnounce.
	 */
	private CountDownTimer announceTimer = null;	
	/**
	 * Lets the one-minute warning appear once per game even though the countdown ticks every 200
	 * ms.
	 */
	private boolean timeWarningDisplayed = false;
	/**
	 * True while the simple interface is shown; switchInterface flips it before rebinding, so it
	 * must start false for the first call to open the simple interface.
	 */
	private boolean useSimplifiedInterface = false;
		
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.balance_game);
        
        paneMessage = (LinearLayout) findViewById(R.id.pane_message);
        tvMessage = (TextView) findViewById(R.id.tv_message);
        
        // Set false so the switchInterface call below flips it to true and opens the simple
        // interface first.
        useSimplifiedInterface = false;
        
        customFont1 = Typeface.createFromAsset(getAssets(), "fonts/badabb.ttf");
        llAdventurer = (LinearLayout)findViewById(R.id.llAdventurer);
        tvBubble = (TextView)findViewById(R.id.tvBubble);
        tvBubble.setTypeface(customFont1);

        mapInterface = (RelativeLayout) findViewById(R.id.map_interface);
        simpleInterface = (RelativeLayout) findViewById(R.id.simple_interface);
        
        // Must run before loadGame, which writes to the label fields this call binds; before it
        // they are still null.
        switchInterface();
        
        initMapView();
        
        keepMyLocationVisible = true;
        
        // Does nothing when no game is set or the game has no locations.
        loadGame();
    }
    
    /**
     * Toggles between the simple and map HUD layouts, rebinding every shared label field to the
     * views of the layout now shown, then refills those labels from the current score, counter,
     * distance and timer so nothing is lost on the switch. Reached from onCreate, from the
     * interface button, from the menu item and from mapInterfaceTimer.
     */
    private void switchInterface() {
    	//
    	// Change the active interface
    	//
    	useSimplifiedInterface = !useSimplifiedInterface;
        
        // Display/Hide interface
        if (useSimplifiedInterface) {
        	mapInterface.setVisibility(View.GONE);
        	simpleInterface.setVisibility(View.VISIBLE);
        	// Set interface labels
        	tvtitle = (TextView) simpleInterface.findViewById(R.id.tv_title);
            tvDistance = (TextView) simpleInterface.findViewById(R.id.hud_distance);
            tvTime = (TextView) simpleInterface.findViewById(R.id.hud_clock);
            tvCounter = (TextView) simpleInterface.findViewById(R.id.hud_location_counter);
            tvScore = (TextView) simpleInterface.findViewById(R.id.hud_score);
            btnInterface = (ImageButton) simpleInterface.findViewById(R.id.hud_btn_interface);
            // Get simplified hud view
            mapHUD = null;
            // Only one HUD reference is non-null at a time; the sensor and location callbacks
            // check for null to know which HUD to update.
            simpleHUD = (BalanceSimpleHUD) simpleInterface.findViewById(R.id.simple_interface_hud);
            simpleHUD.setBackground(R.drawable.balance_simple_interface_hud_green);
            simpleHUD.setNeedle(R.drawable.balance_needle);
            simpleHUD.setBall(R.drawable.balance_ball_big);
            simpleHUD.setArena(0.497f, 0.496f, 0.261f); // As a percentage of hud width (ratio)
            simpleHUD.setNeedleMargin(0.497f, 0.496f); // As a percentage of hud width
            simpleHUD.setNeedleCenter(0.5f, 1.0f); // As a percentage of needle image width and height
            simpleHUD.setClockTextMargin(0.25f, 0.091f); // As a percentage of hud width
            simpleHUD.setLocationCounterTextMargin(0.753f, 0.091f); // As a percentage of hud width
            simpleHUD.setScoreTextMargin(0.25f, 0.911f); // As a percentage of hud width
            simpleHUD.setDistanceTextMargin(0.753f, 0.911f); // As a percentage of hud width
            simpleHUD.setInterfaceButtonMargin(0.5f, 0.879f); // As a percentage of hud width
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            simpleHUD.requestLayout();
            
            // Set click event for the interface button 
            btnInterface.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Lower score a bit as the user uses the map interface
					score -= 10;
					
					// The penalty is taken before switching so the rebuilt labels already show the
					// lowered score.
					switchInterface();
				}
			});
        }
        else {
        	simpleInterface.setVisibility(View.GONE);
        	mapInterface.setVisibility(View.VISIBLE);
        	// Set interface labels
        	tvtitle = (TextView) mapInterface.findViewById(R.id.tv_title);
            tvDistance = (TextView) mapInterface.findViewById(R.id.hud_distance);
            tvTime = (TextView) mapInterface.findViewById(R.id.hud_clock);
            tvCounter = (TextView) mapInterface.findViewById(R.id.hud_location_counter);
            tvScore = (TextView) mapInterface.findViewById(R.id.hud_score);
            // Get mapview HUD view
            simpleHUD = null;
            btnInterface = null;
            mapHUD = (BalanceMapHUD) mapInterface.findViewById(R.id.map_interface_hud);
            mapHUD.setBackground(R.drawable.balance_map_interface_hud_green);
            mapHUD.setBall(R.drawable.balance_ball_small);
            mapHUD.setArena(0.5f, 0.253f, 0.131f); // As a percentage of hud width (ratio)
            mapHUD.setClockTextMargin(0.25f, 0.091f); // As a percentage of hud width
            mapHUD.setLocationCounterTextMargin(0.753f, 0.091f); // As a percentage of hud width
            mapHUD.setScoreTextMargin(0.25f, 0.911f); // As a percentage of hud width
            mapHUD.setDistanceTextMargin(0.753f, 0.911f); // As a percentage of hud width
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mapHUD.requestLayout();
            
            // Start the timer for mapview interface display
            if (mapInterfaceTimer != null) {
            	mapInterfaceTimer.cancel();
            	mapInterfaceTimer = null;
            }
            // Any earlier countdown is cancelled first so only one revert is pending; onFinish
            // switches back only if the map is still shown, since the menu item may already have
            // switched it.
            mapInterfaceTimer = new EnhancedCountDownTimer(15*1000, 1000) {
				
				@Override
				public void onTick(long millisUntilFinished) {
				}
				
				@Override
				public void onFinish() {
					if (! useSimplifiedInterface) {
						switchInterface();
					}
				}
			};
			mapInterfaceTimer.start();
        }
        
        // Set the interface fonts
        tvtitle.setTypeface(customFont1);
        tvDistance.setTypeface(customFont1);
        tvCounter.setTypeface(customFont1);
        tvTime.setTypeface(customFont1);
        tvScore.setTypeface(customFont1);
        
        // Update the interface
        
        if (game != null) {
        	tvtitle.setText(game.getName());
        }
        // Placeholders first; each is overwritten below when the data it needs exists, so a label
        // with no data keeps the dash.
        tvDistance.setText(getString(R.string.remaining_distance_template, "-"));
        tvCounter.setText(getString(R.string.location_counter_template, "-"));
        tvScore.setText(getString(R.string.point_counter_template, "-"));
        
        
        if (locationsFound != null) {
			tvCounter.setText(getString(R.string.location_counter_template, locationsFound.size()));
		}
		tvScore.setText(getString(R.string.point_counter_template, (int)score));
		if (myLocation != null && currentLocation != null) {
			double distance = currentLocation.getLocation().distanceTo(myLocation);
			// Location.distanceTo returns metres; anything above 9999 m shows a dash instead of a
			// number.
			if (distance <= 9999) {
				tvDistance.setText(getString(R.string.remaining_distance_template, (int) distance));
			}
			else {
				tvDistance.setText(getString(R.string.remaining_distance_template, "-"));
			}
		}
		tvTime.setText(getString(R.string.remaining_time_template, "-"));
		// A countdown shows seconds left and the chrono shows seconds elapsed, both as whole
		// seconds; e.g. 125400 ms shows 125.
		if (timer != null) {
			tvTime.setText(getString(R.string.remaining_time_template, timer.getRemainingTime()/1000));
		}
		else if (chrono != null) {
			tvTime.setText(getString(R.string.remaining_time_template, chrono.getElapsedTime()/1000));
		}
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	// Layout is requested again for whichever HUD exists when the window gains focus.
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
    
    @Override
    protected void onDestroy() {
    	// Cancels every timer so none of their callbacks update views or show dialogs after the
    	// activity is gone.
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
    	if (changeTimer != null) {
    		changeTimer.cancel();
    		changeTimer = null;
    	}
    	if (announceTimer != null) {
    		announceTimer.cancel();
    		announceTimer = null;
    	}
    	super.onDestroy();
    }
    
    /**
     * Resets state and starts a round: clears the map, cancels old timers, rebuilds the location
     * pool, reads parameters, validates mode and difficulty, starts the timers and picks the first
     * target. Nothing is started when game is null or has no locations.
     */
    private void loadGame() {
    	if (game != null) {
	    	accX = 0;
	    	accY = 0;
	    	ballOffsetX = 0.0f;
	        ballOffsetY = 0.0f;
	    	completed = false;
	    	mapOverlay.clearDestination();
	    	mapOverlay.clearLocations();
	    	mapView.postInvalidate();
	    	currentLocation = null;
	    	timeWarningDisplayed = false;
	    	if (timer != null) {
	    		timer.cancel();
	    		timer = null;
	    	}
	    	if (chrono != null) {
	    		chrono.cancel();
	    		chrono = null;
	    	}	
	    	if (changeTimer != null) {
	    		changeTimer.cancel();
	    		changeTimer = null;
	    	}
	    	if (announceTimer != null) {
	    		announceTimer.cancel();
	    		announceTimer = null;
	    	}
	    	locationsFound = new ArrayList<ParcelGameLocation>();
	    	// Removals during play happen on this clone, while the end check and displayResult
	    	// read the total from game.getLocations().
	    	locations = (List<ParcelGameLocation>) game.getLocations().clone();
	    	
	    	if (locations != null && locations.size() > 0) {
	    		// Read game params
	    		List<ParcelGameParam> params = game.getParams();
	    		// Unknown keys are ignored; a value that fails to parse is logged and the field
	    		// keeps its previous value, so a non-numeric time_limit on a first load leaves
	    		// timeLimit at -1.
	    		for (ParcelGameParam param : params) {
	    			if (param.getKey().equals("time_limit")) {
	    				try {
	    					timeLimit = Integer.parseInt(param.getValue());
	    				}
	    				catch (Exception ex) {
	    					Log.e(TAG, "Error parsing game param", ex);
	    				}
	    			}
	    			else if (param.getKey().equals("track_mode")) {
	    				try {
	    					mode = Integer.parseInt(param.getValue());
	    				}
	    				catch (Exception ex) {
	    					Log.e(TAG, "Error parsing game param", ex);
	    				}
	    			}
	    			else if (param.getKey().equals("difficulty_mode")) {
	    				try {
	    					difficulty = Integer.parseInt(param.getValue());
	    				}
	    				catch (Exception ex) {
	    					Log.e(TAG, "Error parsing game param", ex);
	    				}
	    			}
	    			else if (param.getKey().equals("location_limit")) {
	    				try {
	    					locationLimit = Integer.parseInt(param.getValue());
	    				}
	    				catch (Exception ex) {
	    					Log.e(TAG, "Error parsing game param", ex);
	    				}
	    			}
	    		}
	    		// Score and ball restart at zero for each round.
	    		score = 0.0f;
	    		ballPosition = new Point(0, 0);
	    		
	    		tvTime.setText(getString(R.string.remaining_time_template, "-"));
				tvCounter.setText(getString(R.string.location_counter_template, locationsFound.size()));
				tvScore.setText(getString(R.string.point_counter_template, score));
				tvDistance.setText(getString(R.string.remaining_distance_template, "-"));
				
				// Only modes and difficulties 1 and 2 are supported
				if (mode != TrackMode.TRACK &&
						mode != TrackMode.HARVEST) {
					// Any other mode ends the activity before timers start or a target is picked;
					// the difficulty check below does the same.
					finish();
					return;
				}
				if (difficulty != DifficultyMode.EASY && 
						difficulty != DifficultyMode.NORMAL) {
					finish();
					return;
				}
				// NORMAL adds a random constant tilt to the ball that changes every 30 s; EASY
				// keeps the zero offsets set above.
				if (difficulty == DifficultyMode.NORMAL) {
					// Initially generate a ball offset
					updateBallOffset();
					// Start timer to change ball offset every X seconds
					changeTimer = new EnhancedCountDownTimer(30*1000, 1000) {
						
						@Override
						public void onTick(long millisUntilFinished) {
							
						}
						
						// onFinish restarts the same timer, giving an endless 30 s cycle that only
						// cancel() stops.
						@Override
						public void onFinish() {
							// change ball offset
							updateBallOffset();
							// re-start timer
							changeTimer.start();
						}
					};
					changeTimer.start();
				}
				if (timeLimit > 0) {
					// Ticks every 200 ms for timeLimit seconds; e.g. a time_limit of 300 gives a
					// 300000 ms countdown.
					timer = new EnhancedCountDownTimer(timeLimit*1000, 200) {
											
    					@Override
    					public void onTick(long millisUntilFinished) {
    						// The red background is set on every tick in the last minute, but the
    						// announcement is guarded by timeWarningDisplayed so it shows once.
    						if (millisUntilFinished < 1*60*1000) {
    							// If less than 1 minute left, turn the hud red and
    							// display the hurry announce once
    							if (mapHUD != null) {
	    							mapHUD.setBackground(R.drawable.balance_map_interface_hud_red);
	    						}
	    						if (simpleHUD != null) {
	    							simpleHUD.setBackground(R.drawable.balance_simple_interface_hud_red);
	    						}
    							if (! timeWarningDisplayed) {
    								timeWarningDisplayed = true;
    								showAnnounce(getString(R.string.announce_hurry_1_minute));
    							}
    						}
    						tvTime.setText(getString(R.string.remaining_time_template, millisUntilFinished/1000));
    						// Scoring per tick is radius/(1+d)/10 points minus 0.2, where d is the
    						// ball's distance from the centre. With the ball at the centre that is
    						// 100/1/10 - 0.2 = 9.8; at d = 49 the gain is 0.2 and the net is zero;
    						// at the rim d = 100 the net is about -0.1, so a ball kept far out
    						// slowly loses points.
    						double distanceFromDestination = GeometryUtils.distance(ballPosition, new Point(0, 0));
    						score += (radius / (1 + distanceFromDestination)) / 10;
    						score -= 0.2;
    						tvScore.setText(getString(R.string.point_counter_template, (int)score));
    					}
    					
    					@Override
    					public void onFinish() {
    						tvScore.setText(getString(R.string.point_counter_template, score));
    						// completed is set before displayResult; any exception raised while
    						// building the result dialog is swallowed so the timer callback does
    						// not propagate it.
    						try {
       							completed = true;
    							displayResult();
    						}
						    catch (Exception ex) {
							    // Do nothing
							} 
    					}
    				};
    				timer.start();
				}
				else {
					// Without a time limit there is no end by time; the chrono counts up and
					// scores on the same 200 ms formula as the countdown.
					chrono = new EnhancedTimer(200) {
    					
    					@Override
    					public void onTick(long millisSinceStart) {
    						tvTime.setText(getString(R.string.remaining_time_template, millisSinceStart/1000));
    						double distanceFromDestination = GeometryUtils.distance(ballPosition, new Point(0, 0));
    						score += (radius / (1 + distanceFromDestination)) / 10;
    						score -= 0.2;
    						tvScore.setText(getString(R.string.point_counter_template, (int)score));
    					}
    				};
    				chrono.start();
				}
				// The first target is chosen only after every parameter check has passed and the
				// timers are running.
				getNextLocation();
	    	}
    	}
    }
    
    /**
     * Shows the swaying announcement and picks a new constant tilt for each axis. Each magnitude
     * is max(rand*6, 2), so it lies from 2 up to 6 with smaller draws raised to 2 (e.g. 0.2*6 =
     * 1.2 becomes 2), and each sign is chosen with even odds.
     */
    private void updateBallOffset() {
    	// Display bubble
		showAnnounce(getString(R.string.announce_swaying));
		// update ball offset
		float rx = Math.max(rand.nextFloat()*6.0f, 2.0f);
		ballOffsetX = rx*(rand.nextFloat()< 0.5 ? 1 : -1);
		float ry = Math.max(rand.nextFloat()*6.0f, 2.0f);
		ballOffsetY = ry*(rand.nextFloat()< 0.5 ? 1 : -1);
    }
    
    /**
     * Chooses the next target at random from the remaining pool, avoiding the current target when
     * more than one remains, then marks it on the map and starts guidance to it. The distance
     * label is reset to a dash until the next location fix.
     */
    private void getNextLocation() { 
    	mapOverlay.clearDestination();
    	mapOverlay.clearLocations();
    	//
    	// aleatoire parmi la liste de positions restantes
    	//
    	ParcelGameLocation location = null;
    	
    	if (locations != null && locations.size() > 0) {
    		// With a single entry there is nothing to exclude, so it is taken even if it equals
    		// the current target.
    		if (locations.size() == 1) {
    			// Il nous reste une seule location, donc on la prend
    			location = locations.get(0);
    		}
    		else {
    			// On supprime la derniere location de la liste et on va chercher
    			// une location aleatoire dans la liste restante
    			if (currentLocation != null && locations.contains(currentLocation)) {
    				// Excluding currentLocation avoids picking the same target twice in a row; it
    				// is added back afterwards, at the end of the list, so the pool size is
    				// unchanged.
    				locations.remove(currentLocation);
    			}
    			// On choisit une localisation aleatoire
    			location = pickRandomLocation(locations);
    			// Cleanup: On remet la localisation dans la liste
    			if (currentLocation != null) {
    				locations.add(currentLocation);
    			}
    		}
    		currentLocation = location;
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				tvDistance.setText(getString(R.string.remaining_distance_template, "-"));
    			}
    		});
    		//
    		// on l'ajoute sur la carte
    		//
    		if (currentLocation != null) {
	    		mapOverlay.addLocation(currentLocation);
	    		mapView.postInvalidate();
    		}
    		// Wayfinder
    		if (currentLocation != null) {
    			leadToLocation(currentLocation);
    		}
    	}
    }
    
    /**
     * Shows text in the speech bubble for 5 seconds. A pending hide timer is cancelled first so an
     * older announcement cannot hide a newer one early.
     */
    private void showAnnounce(final String announce) {
    	if (announceTimer != null) {
    		announceTimer.cancel();
    		announceTimer = null;
    	}
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				tvBubble.setText(announce);
				llAdventurer.setVisibility(View.VISIBLE);				
			}
		});
    	// Duration and tick interval are both 5000 ms, so onTick does no work and only onFinish
    	// matters.
    	announceTimer = new CountDownTimer(5000, 5000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
			}
			
			@Override
			public void onFinish() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						llAdventurer.setVisibility(View.GONE);
					}
				});
			}
		};
		announceTimer.start();
    }
    
    /**
     * Ends the round: clears the target, saves the game through providerUtils, stops all game
     * timers and shows a dialog with the counts and time that leads either to the score screen or
     * back.
     */
    private void displayResult() {
    	mapOverlay.clearDestination();
    	mapOverlay.clearLocations();
    	currentLocation = null;
    	providerUtils.updateGame(game);
		//
    	// reussi
    	//
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	// Not cancelable, so the player must pick one of the two buttons, each of which finishes
    	// the activity.
    	builder.setCancelable(false);
    	builder.setTitle(getString(R.string.game_completed));
    	long timeElapsed = -1;
    	// Each timer is paused before it is read so the time is fixed; with a countdown, elapsed =
    	// timeLimit minus whole seconds left, e.g. 300 - 120500/1000 = 300 - 120 = 180 s.
    	if (timer != null) {
    		timer.pause();
    		timeElapsed = timeLimit - (timer.getRemainingTime()/1000);
    		builder.setMessage(getString(R.string.mission_result_time_template, 
    				locationsFound.size(), game.getLocations().size(), timeElapsed));
    		timer.cancel();
    		timer = null;
    	}
    	// loadGame creates only one of timer and chrono, so just one of these blocks sets the
    	// message.
    	if (chrono != null) {
    		chrono.pause();
    		timeElapsed = chrono.getElapsedTime()/1000;
    		builder.setMessage(getString(R.string.mission_result_template, locationsFound.size(), game.getLocations().size(), timeElapsed));
    		chrono.cancel();
    		chrono = null;
    	}
    	if (mapInterfaceTimer != null) {
    		mapInterfaceTimer.cancel();
    		mapInterfaceTimer = null;
    	}
    	if (changeTimer != null) {
    		changeTimer.cancel();
    		changeTimer = null;
    	}
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				tvScore.setText(getString(R.string.point_counter_template, (int)score));
			}
		});
    	
    	// Copied to a final local so the button listener can read it.
    	final long resultTimeElapsed = timeElapsed;
    	
    	builder.setIcon(android.R.drawable.ic_menu_myplaces);
		builder.setPositiveButton(R.string.scores, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	//
		    	// Ouvrir l'ecran des scores
		    	//
		    	if (demoModeEnabled()) {
		    		finish();
		    	}
		    	else {
			    	Intent intent = new Intent(BalanceGameActivity.this, ScoreActivity.class);
			    	// This local shadows the score field, hence the qualified
			    	// BalanceGameActivity.this.score below; the float score is truncated to int.
			    	ParcelGameScore score = new ParcelGameScore();
			    	score.setGameId(game.getId());
			    	score.setScore((int)BalanceGameActivity.this.score);
			    	score.setTimeElapsed(resultTimeElapsed);
			    	score.setLocations(locationsFound.size());
			    	intent.putExtra("extra_score", score);
			    	BalanceGameActivity.this.startActivity(intent);
			    	finish();
		    	}
		    }
		});
		builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				BalanceGameActivity.this.finish();
			}
		});
    	
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
    }
    
    /**
     * On each position fix, points the simple HUD's needle at the target, updates the distance
     * label and, once within the target's radius, records the find, adds 100 points and either
     * ends the game or picks the next target.
     */
    @Override
    public void onCurrentLocationChanged(Location loc) {
    	super.onCurrentLocationChanged(loc);
    	if (myLocation != null && currentLocation != null &&
    			currentLocation.getLocation() != null) {
    		// Update simplified interface if need to
    		if (simpleHUD != null) {
    			// Rotate needle
    			simpleHUD.setTargetHeading(myLocation.bearingTo(currentLocation.getLocation()));
    		}
    		final double d = currentLocation.getLocation().distanceTo(myLocation);
    		//
    		// Mise a jour la distance
    		//
    		runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (d <= 9999) {
						tvDistance.setText(getString(R.string.remaining_distance_template, (int)d));
					}
					else {
						tvDistance.setText(getString(R.string.remaining_distance_template, "-"));
					}
				}
			});
    		//
    		// Verifier si atteint
    		// si statut atteint et plus de localisation, la mission est accomplie
    		//
    		if (d <= currentLocation.getRadius()) {
    			// A hit is any fix within the target's own radius, compared with the metre
    			// distance from distanceTo.
    			beepManager.playBeepSoundAndVibrate();
    			locationsFound.add(currentLocation);
    			locations.remove(currentLocation);
    			// Cleared before getNextLocation so the found target, already removed from the
    			// pool, is not added back there.
    			currentLocation = null;
    			score += 100;
    			//
    			// mettre a jour ce qu'on vient de reperer
    			//
    			runOnUiThread(new Runnable() {
    				@Override
					public void run() {
    					tvCounter.setText(getString(R.string.location_counter_template, locationsFound.size()));
    					tvScore.setText(getString(R.string.point_counter_template, (int)score));
    				}
    			});
    			//
    			// verifier si on a trouve toutes les localisations
    			// si fin
    			//
    			if (locations.size() <= 0 || (locationLimit > -1 && locationLimit <= locationsFound.size())) {
    				// The outer test fires when the pool is empty or the limit is reached; the
    				// inner one ends the game for no limit, a reached limit or all targets found.
    				// E.g. limit 5 with 3 targets: after the third find the pool is empty and 3 >=
    				// 3 ends it; limit 2 with 5 targets ends after the second find.
    				if (locationLimit <= -1 || locationLimit <= locationsFound.size() ||
							locationsFound.size() >= game.getLocations().size()) {
						// finish
						displayResult();
    				}
    				else {
    					// continue
    					getNextLocation();
    				}
    			}
    			else {
    				getNextLocation();
    			}   			    			
    		}
    	}
    }
    
    /**
     * Moves the ball by the tilt reading, scaled by 3 and truncated to whole units per axis; x is
     * negated and the NORMAL offsets shift the reading. E.g. x = 1.5 and y = -0.8 with no offset
     * give accX = -4.5 and accY = -2.4, so the ball moves by (-4, -2).
     */
    @Override
    public void onAccelerationChanged(float x, float y, float z, int accuracy) {
    	super.onAccelerationChanged(x, y, z, accuracy);
    	// Readings can arrive before loadGame creates the ball, or after it returned early, so a
    	// ball at the centre is created here.
    	if (ballPosition == null) {
    		ballPosition = new Point(0, 0);
    	}
    	 Log.d("Test", "accel x:" + x + " y:" + y);
    	
    	accX = (-x - ballOffsetX) * 3.0f;
    	accY = (ballOffsetY + y) * 3.0f;
	    					
    	ballPosition.offset((int)accX, (int)accY);
    	
    	// A ball pushed past the rim is put on the nearest point of the circle, keeping its
    	// distance at most radius, which bounds the score formula.
    	if (!GeometryUtils.isInsideCircle(ballPosition, new Point(0, 0), radius)) {
    		// if not inside the circle
    		ballPosition = GeometryUtils.nearestCirclePoint(ballPosition, new Point(0, 0), radius);
    	}
    	if (mapHUD != null) {
    		// Dividing by radius gives the HUD a value between -1 and 1 per axis.
    		mapHUD.setBallPosition((float)ballPosition.x/radius, (float)ballPosition.y/radius);
    		mapHUD.postInvalidate();
    	}
    	if (simpleHUD != null) {
    		simpleHUD.setBallPosition((float)ballPosition.x/radius, (float)ballPosition.y/radius);
    		simpleHUD.postInvalidate();
    	}
    }
    
    /**
     * Rotates the simple HUD with the compass heading plus rotFix and redraws only when setHeading
     * returns true; the map HUD is not rotated.
     */
    @Override
    public void onCurrentHeadingChanged(double heading, int accuracy) {
    	super.onCurrentHeadingChanged(heading, accuracy);
    	// Heading changed
    	if (simpleHUD != null) {
    		// Rotate ball and circle
    		if (simpleHUD.setHeading((float) heading + rotFix)) {
    			simpleHUD.postInvalidate();
    		}
    	}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Layer and rotation items act on the map, so they are hidden and disabled while the
    	// simple interface is shown.
    	menuLayers.setEnabled(!useSimplifiedInterface);
    	menuLayers.setVisible(!useSimplifiedInterface);
    	menuRotation.setEnabled(!useSimplifiedInterface);
    	menuRotation.setVisible(!useSimplifiedInterface);
    	return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    		// Switch interface menu item
    		case 8:
    			// Item id 8 costs the same 10 points as the on-screen button and toggles the
    			// interface; the event still goes to the superclass afterwards.
    			score -= 10;
    			switchInterface();
    			break;
    	}
    	return super.onOptionsItemSelected(item);
    }
}
