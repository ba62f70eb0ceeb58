/*
 * Shows the intro screen for one stored game, picked by the "extra_gameid" extra, and holds the
 * player there until the game may start. onCreate loads the game, applies an optional theme
 * folder, reads the time, location and difficulty params and builds the description text. Unless
 * demo mode is on or the type needs no GPS, onResume registers with the navigation data hub for
 * location and GPS status updates. The listener callbacks store a provider state and an accuracy
 * score, and updateGPSEvaluation turns them into the play button's label, enabled state and
 * action, and the needle's rotation. launchGame opens the activity for the game's type and closes
 * this screen.
 */
package com.lanbetor.defisgpto.games;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.GpsStatus;
import android.location.Location;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbetor.defisgpto.BaseActivity;
import com.lanbetor.defisgpto.R;
import com.lanbetor.defisgpto.content.parcel.ParcelGame;
import com.lanbetor.defisgpto.content.parcel.ParcelGame.DifficultyMode;
import com.lanbetor.defisgpto.content.parcel.ParcelGame.GameType;
import com.lanbetor.defisgpto.content.parcel.ParcelGameParam;
import com.lanbetor.defisgpto.navigation.NavigationDataHub;
import com.lanbetor.defisgpto.navigation.NavigationDataListener;
import com.lanbetor.defisgpto.util.DrawableUtils;
import com.lanbetor.defisgpto.util.SystemUtils;

import java.io.File;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * Serves as both the hub's data listener and the click handler for the back and mini-game buttons;
 * its view fields are set only when onCreate finds a game.
 */
public class IntroActivity extends BaseActivity implements	NavigationDataListener,View.OnClickListener {

	protected static final String TAG = IntroActivity.class.getSimpleName();

	private TextView tvTitle = null;
	private Button btnPlay = null;
	private ImageView ivGps;
	private TextView tvGameDescription;
	private Typeface customFont = null;
	/**
	 * Taken in onResume through SystemUtils and released in onPause if it is still held.
	 */
	private PowerManager.WakeLock wakeLock;
	private NavigationDataHub dataHub;
   
    /**
     * Loaded in onCreate; onResume, updateGPSEvaluation and onClick read its type directly.
     */
    private ParcelGame game;
	// game types playable without a GPS fix (8 = QR code photo hunt)
	private final Set<Integer> nogpsGames = new HashSet<Integer>(Arrays.asList(GameType.QRCODE_PHOTO_HUNT));
	
	/**
	 * Count of the game's locations; the three values below stay 0 when their param is absent or
	 * fails to parse.
	 */
	private int nbLocations = 0;
	private int locationLimit = 0;
	private int timeLimit = 0;
	private int difficultyMode = 0;
	
	/**
	 * 15 divided by the last fix's accuracy, or -1 when the fix reports none; accuracy 30 gives
	 * 0.5. Written by onCurrentLocationChanged and read by updateGPSEvaluation.
	 */
	private float gpsAccuracyEvaluation = 0f;
    /**
     * Set by onProviderStateChange; it starts as DISABLED, so an evaluation before any callback
     * asks the user to enable GPS.
     */
    private ProviderState gpsProviderState = ProviderState.DISABLED;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro);

		// is there any data?
		Intent data = getIntent();
		// The intent and the id must both be present; -1 is the default that stands for no id, and
		// either miss leads to the finish() in the else branch.
		if (data != null && data.getLongExtra("extra_gameid", -1) != -1) {
		    if (forceForegroundEnabled()) 
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

			// set game
			game = providerUtils.getGame(data.getLongExtra("extra_gameid", -1), true);
			if (game == null) {
				Log.d(TAG, "onCreate(): No game found");
				finish();
			}

			else {
				tvGameDescription = (TextView) findViewById(R.id.tvGameDescription);
				customFont = Typeface.createFromAsset(getAssets(), "fonts/badabb.ttf");
				tvTitle = (TextView) findViewById(R.id.tv_title);
				ivGps = (ImageView) findViewById(R.id.iv_gps);
				btnPlay = (Button) findViewById(R.id.btn_play);
				btnPlay.setTypeface(customFont);
				// Opening the system location settings is the default action. The demo/no-GPS
				// block below replaces it, and so does each later GPS evaluation.
				btnPlay.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				});
				
				findViewById(R.id.btn_minigame).setOnClickListener(this);
				findViewById(R.id.btn_back).setOnClickListener(this);
				
				((TextView)findViewById(R.id.tv_minigame)).setTypeface(customFont);
				
				tvTitle.setTypeface(customFont);
				tvTitle.setText(game.getName());
				// The theme path must be non-empty and must exist; each image is then read from a
				// fixed file name inside that folder.
				if (currentUser != null && !(currentUser.getTheme().equals("")) && (new File(currentUser.getTheme()).exists())) {
				    ((ImageView)findViewById(R.id.background)).setImageDrawable(null);
				    ((ImageView)findViewById(R.id.top_background)).setImageDrawable(null);
				    ((ImageView)findViewById(R.id.bottom_background)).setImageDrawable(null);
				    // The three images are cleared and a collection is requested before the
				    // replacements are decoded from files.
				    System.gc();
				    File gameBackground = new File(currentUser.getTheme(),"intro_background.png");
				    File gameTopBackground = new File(currentUser.getTheme(),"intro_top_bar.png");
				    File gameBottomBackground = new File(currentUser.getTheme(),"intro_bottom_bar.png");
				    File playButtonNormal = new File(currentUser.getTheme(), "btn_intro_play_green.png");
	                File playButtonPressed = new File(currentUser.getTheme(), "btn_intro_play_red.png");
	                File backButtonNormal = new File(currentUser.getTheme(), "btn_intro_back_green.png");
	                File backButtonPressed = new File(currentUser.getTheme(), "btn_intro_back_red.png");
	                File minigameButtonNormal = new File(currentUser.getTheme(), "btn_intro_minigame_green.png");
	                File minigameButtonPressed = new File(currentUser.getTheme(), "btn_intro_minigame_red.png");
	                File gpsNeedle = new File(currentUser.getTheme(), "gps_needle.png");
				    ((ImageView)findViewById(R.id.background)).setImageDrawable(Drawable.createFromPath(gameBackground.getAbsolutePath()));
				    ((ImageView)findViewById(R.id.top_background)).setImageDrawable(Drawable.createFromPath(gameTopBackground.getAbsolutePath()));
                    ((ImageView)findViewById(R.id.bottom_background)).setImageDrawable(Drawable.createFromPath(gameBottomBackground.getAbsolutePath()));
                    // The play button gets three paths, with the pressed image used for the last
                    // two; the back and mini-game buttons get two.
                    DrawableUtils.setStates(btnPlay, playButtonNormal.getAbsolutePath(), playButtonPressed.getAbsolutePath(), playButtonPressed.getAbsolutePath());
                    DrawableUtils.setStates(findViewById(R.id.btn_back), backButtonNormal.getAbsolutePath(), backButtonPressed.getAbsolutePath());
                    DrawableUtils.setStates(findViewById(R.id.btn_minigame), minigameButtonNormal.getAbsolutePath(), minigameButtonPressed.getAbsolutePath());
                    ((ImageView)findViewById(R.id.iv_gps)).setImageDrawable(Drawable.createFromPath(gpsNeedle.getAbsolutePath()));
				}
				
				
				// nbLocations is reassigned just below; the limits are reset so that params
				// missing from this game leave them at 0.
				nbLocations = 0;
				locationLimit = 0;
				timeLimit = 0;
				difficultyMode = 0;
				
				nbLocations = game.getLocations().size();
				//TODO read this values in a generic way
				for (ParcelGameParam param : game.getParams()) {
					if(param.getKey().equals("time_limit")){
						try{
							timeLimit = Integer.parseInt(param.getValue()); 
						}catch(Exception e){
							Log.e(TAG,"Error parsing game param",e);
						}
						
					}else if(param.getKey().equals("location_limit")){
						try{
							locationLimit = Integer.parseInt(param.getValue()); 
						}catch(Exception e){
							Log.e(TAG,"Error parsing game param",e);
						}
						
					}else if(param.getKey().equals("difficulty_mode")){
						try{
							difficultyMode = Integer.parseInt(param.getValue()); 
						}catch(Exception e){
							Log.e(TAG,"Error parsing game param",e);
						}
					}
				}
				String desc = "";
				tvGameDescription.setVisibility(View.VISIBLE);
				// PENDU games get no station objective, only the time line.
				if(game.getType() != GameType.PENDU){
					if(locationLimit > 0){
						
						// Shows the smaller of limit and count: with 10 locations, limit 4 shows 4
						// of 10, while limit 10 or 12 shows 10 of 10.
						desc += getString(R.string.basic_objectives_find_stations_with_limit,
										nbLocations - locationLimit > 0 ? locationLimit : nbLocations, 
										nbLocations);
					}else{
						desc += getString(R.string.basic_objectives_find_stations, nbLocations);
					}
				}
				if(timeLimit > 0){
					// The limit is divided by 60 and rounded up to a whole number, so 90 gives 2
					// and 60 gives 1.
					desc += " "+getString(R.string.basic_objectives_time_limit, (int)Math.ceil((timeLimit/60.0)));
				}else{
					desc += " "+getString(R.string.basic_objectives_no_time_limit);
				}
				// Types without a case, such as PENDU, COMPASS and ORIENTATION, add no text beyond
				// the objectives.
				switch (game.getType()) {
				
				case GameType.MISSION:
					desc+=getString(R.string.mission_description);
					desc+=getString(R.string.mission_score);
					tvGameDescription.setVisibility(View.VISIBLE);
					break;
				case GameType.BALANCE:
					desc+=getString(R.string.balance_description);
					// A difficulty of 0 means the param was absent or unparsable, and the choice
					// text is shown; values other than 0, EASY and NORMAL add no difficulty line.
					if(difficultyMode == 0)
						desc+=getString(R.string.balance_difficulty_choice);
					if(difficultyMode == DifficultyMode.EASY)
						desc+=getString(R.string.balance_difficulty_1);
					if(difficultyMode == DifficultyMode.NORMAL)
						desc+=getString(R.string.balance_difficulty_2);
					desc+=getString(R.string.balance_score);
					tvGameDescription.setVisibility(View.VISIBLE);
					break;
				case GameType.PHOTO_HUNT:
					desc+=getString(R.string.photohunt_description);
					if(difficultyMode == 0)
						desc+=getString(R.string.photohunt_difficulty_choice);
					if(difficultyMode == DifficultyMode.EASY)
						desc+=getString(R.string.photohunt_difficulty_1);
					if(difficultyMode == DifficultyMode.NORMAL)
						desc+=getString(R.string.photohunt_difficulty_2);
					desc+=getString(R.string.photohunt_score);
					tvGameDescription.setVisibility(View.VISIBLE);
					break;
				case GameType.QRCODE_PHOTO_HUNT:
					desc+=getString(R.string.photohunt_qrcode_description);
                    if(difficultyMode == 0)
                        desc+=getString(R.string.photohunt_qrcode_difficulty_choice);
                    if(difficultyMode == DifficultyMode.EASY)
                        desc+=getString(R.string.photohunt_qrcode_difficulty_1);
                    if(difficultyMode == DifficultyMode.NORMAL)
                        desc+=getString(R.string.photohunt_qrcode_difficulty_2);
                    desc+=getString(R.string.photohunt_qrcode_score);
                    tvGameDescription.setVisibility(View.VISIBLE);
                    break;
				case GameType.HOTCOLD:
					desc+=getString(R.string.hotcold_description);
					desc+=getString(R.string.hotcold_score);
					tvGameDescription.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
				tvGameDescription.setText(desc);
				
				// onClick if demo mode or game without GPS
				if (demoModeEnabled() || nogpsGames.contains(game.getType())) {
					btnPlay.setText(R.string.play);
					btnPlay.setEnabled(true);
					btnPlay.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							launchGame(game);
						}
					});
				}
			}
		}

		// no data then close
		else {
			Log.d(TAG, "onCreate(): No game id provided");
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		aquireLocks();

		// Repeats the test from onCreate: only GPS games outside demo mode use the hub.
		if (!demoModeEnabled() && !nogpsGames.contains(game.getType())) {
			// The needle is reset to -90 degrees, the rotation updateGPSEvaluation also uses while
			// there is no usable fix.
			ivGps.setRotation(-90);
			
			try {
				// An exception here leaves dataHub null, and a new instance bound to this activity
				// is then created.
				dataHub = NavigationDataHub.getStartedInstance();
			} catch(Exception e) {
				Log.e(TAG,"Error getting NavigationDataHub instance",e);
			}
			if (dataHub == null) {
				dataHub = NavigationDataHub.newInstance(this);
			} else {
				// A running hub is stopped and restarted below, so in both branches the hub is
				// freshly started before registering.
				dataHub.stop();
			}

			dataHub.start();
			// Only location and GPS status updates are asked for; the heading, acceleration and
			// status callbacks below are empty.
			dataHub.registerNavigationDataListener(this, EnumSet.of(NavigationDataHub.ListenerDataType.LOCATION_UPDATES,NavigationDataHub.ListenerDataType.GPS_STATUS_UPDATES));
			
		}
	}

	@Override
	protected void onPause() {
		// Clearing the reference makes the next onResume fetch or create the hub again.
		if (dataHub != null) {
			dataHub.unregisterNavigationDataListener(this);
			dataHub = null;
		}
		releaseLocks();

		super.onPause();
	}

	/**
	 * Each known type opens its activity with the same id extra and finishes the intro; PHOTO_HUNT
	 * and QRCODE_PHOTO_HUNT share PhotoHuntGameActivity. An unknown type is only logged and the
	 * screen stays open; a null game does nothing.
	 */
	private void launchGame(ParcelGame game) {
		if (game != null) {
			switch (game.getType()) {
		    
            case GameType.MISSION:
                Intent intentGame = new Intent(IntroActivity.this, MissionGameActivity.class);
                intentGame.putExtra("extra_gameid", game.getId());
                startActivity(intentGame);
                finish();
                break;
			case GameType.PENDU:
				intentGame = new Intent(IntroActivity.this, PenduGameActivity.class);
				intentGame.putExtra("extra_gameid", game.getId());
				startActivity(intentGame);
				finish();
				break;

			case GameType.BALANCE:
				intentGame = new Intent(IntroActivity.this, BalanceGameActivity.class);
				intentGame.putExtra("extra_gameid", game.getId());
				startActivity(intentGame);
				finish();
				break;

			case GameType.COMPASS:
				intentGame = new Intent(IntroActivity.this, CompassGameActivity.class);
				intentGame.putExtra("extra_gameid", game.getId());
				startActivity(intentGame);
				finish();
				break;
			case GameType.PHOTO_HUNT:
				intentGame = new Intent(IntroActivity.this, PhotoHuntGameActivity.class);
				intentGame.putExtra("extra_gameid", game.getId());
				startActivity(intentGame);
				finish();
				break;
			case GameType.HOTCOLD:
				intentGame = new Intent(IntroActivity.this, HotColdGameActivity.class);
				intentGame.putExtra("extra_gameid", game.getId());
				startActivity(intentGame);
				finish();
				break;
			case GameType.ORIENTATION:
				intentGame = new Intent(IntroActivity.this, OrientationGameActivity.class);
				intentGame.putExtra("extra_gameid", game.getId());
				startActivity(intentGame);
				finish();
				break;
			case GameType.QRCODE_PHOTO_HUNT:
                intentGame = new Intent(IntroActivity.this, PhotoHuntGameActivity.class);
                intentGame.putExtra("extra_gameid", game.getId());
                startActivity(intentGame);
                finish();
                break;
			default:
				Log.d(TAG, "launchGame() : Unhandled game type : " + game.getType());
			}
		}

	}

	/**
	 * The state is stored on the calling thread, and the evaluation is posted to the UI thread
	 * because it changes views.
	 */
	public void onProviderStateChange(ProviderState state){
        gpsProviderState = state;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateGPSEvaluation();
            }
        });
    }
	/**
	 * The score falls as accuracy grows: 15 m gives 1.0 and 45 m gives about 0.33. An accuracy of
	 * 0 gives -1.
	 */
	public void onCurrentLocationChanged(final Location loc){
        if(loc.getAccuracy() > 0)
            gpsAccuracyEvaluation = (15.0f / loc.getAccuracy());
        else
            gpsAccuracyEvaluation = -1f;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateGPSEvaluation();
            }
        });
	}
    /**
     * These have empty bodies because only location and GPS status updates are registered for.
     */
    public void onCurrentHeadingChanged(final double heading, final int accuracy){};
    public void onAccelerationChanged(final float x, final float y, final float z, final int accuracy){};
    public void onProviderStatusChanged(int event, GpsStatus status){};
    /**
     * Maps the provider state to a message id, or -1 for GOOD_FIX, then updates the play button
     * and needle on the UI thread.
     */
    private void updateGPSEvaluation(){
        Log.d(TAG, "gps accuracy eval : "+gpsAccuracyEvaluation);
        // The score is read once, so the posted Runnable uses the value from this call even if a
        // newer location arrives first.
        final float average = gpsAccuracyEvaluation;
        int msgId = -1;
        boolean gpsDisabled = false;
        switch(gpsProviderState){
            case DISABLED:
                msgId = R.string.short_status_enable_gps;
                gpsDisabled = true;
                break;
            case NO_FIX:
                msgId=R.string.short_wait_for_fix;
                break;
            case BAD_FIX:
                msgId=R.string.short_wait_for_better_fix;
                break;
            case GOOD_FIX:
                msgId=-1;
                break;
            default:
                throw new IllegalArgumentException("Unexpected state: " + gpsProviderState);
        }
        // Final copies are needed because the anonymous Runnable captures them.
        final int finalMessageId = msgId;
        final boolean finalIsGpsDisabled = gpsDisabled;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Demo mode or a no-GPS type keeps the play button enabled and launching, whatever
                // the GPS state.
                if (demoModeEnabled() || nogpsGames.contains(game.getType())) {
                    btnPlay.setText(R.string.play);
                    btnPlay.setEnabled(true);
                    btnPlay.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchGame(game);
                        }
                    });
                } else {
                    // Status messages use 15sp; only the ready state below raises the text to
                    // 20sp.
                    btnPlay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    if (finalMessageId != -1) {
                        btnPlay.setText(finalMessageId);
                        ivGps.setRotation(-90);
                        // With GPS disabled, a toast is shown and the button stays enabled to open
                        // the location settings. NO_FIX and BAD_FIX disable the button and clear
                        // its listener.
                        if(finalIsGpsDisabled){
                            Toast.makeText(IntroActivity.this, R.string.error_no_gps_location_provider, Toast.LENGTH_SHORT).show();
                            btnPlay.setEnabled(true);
                            btnPlay.setOnClickListener(new OnClickListener() {
                                @Override
                    			public void onClick(View v) {
                    				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    			}
                            });
                        }else{
                            btnPlay.setOnClickListener(null);
                            btnPlay.setEnabled(false);
                        }
                    }else{
                        // Rotation is (score - 0.5) * 90: a score of 0 gives -45, 0.5 gives 0, 1.0
                        // gives 45 and -1 gives -135.
                        ivGps.setRotation((float) (average - 0.5) * 90);
                        // 0.33 matches an accuracy of about 45 m or better, since 15 / 45.45 is
                        // 0.33. The -1 score never passes, so a fix with no accuracy keeps the
                        // button disabled.
                        if (average >= .33) {
                            btnPlay.setText(R.string.play);
                            btnPlay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                            btnPlay.setEnabled(true);
                            btnPlay.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    launchGame(game);
                                }
                            });
                        } else {
                            btnPlay.setText(R.string.wait_for_better_signal);
                            btnPlay.setEnabled(false);
                        }
                    }
                }
            }
        });
    }

	private void aquireLocks() {
		// The current lock is passed in and the lock returned by SystemUtils replaces it.
		wakeLock = SystemUtils.acquireWakeLock(this, wakeLock);
	}

	private void releaseLocks() {
		// Release happens only for a lock that exists and is held, so a pause without a lock does
		// nothing.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			Log.i(TAG, "Releasing wake lock.");
		}
	}

	/**
	 * Returns false when preferences are not available or the key is unset.
	 */
	private boolean demoModeEnabled() {
		return preferences != null ? preferences.getBoolean(getString(R.string.key_demo_mode), false) : false;
	}
	
	public boolean forceForegroundEnabled() {
	    return preferences != null ? preferences.getBoolean(getString(R.string.key_force_foreground), false) : false;
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false keeps the search key from opening search on this screen.
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			onBackPressed();
			break;
		case R.id.btn_minigame:
		    Intent waitingGame = new Intent(this, WaitingGameActivity.class);
		    // Only a game that uses GPS lets the mini-game wait for its fix
		    if (!nogpsGames.contains(game.getType())) {
		        waitingGame.putExtra("extra_gameid", game.getId());
		    }
		    // The intro is not finished here, so coming back runs onResume again and restarts the
		    // hub.
		    startActivity(waitingGame);
		    break;
		default:
			break;
		}
	}
}
