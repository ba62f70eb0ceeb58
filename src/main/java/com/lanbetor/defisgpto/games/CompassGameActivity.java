package com.lanbetor.defisgpto.games;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanbetor.defisgpto.R;
import com.lanbetor.defisgpto.content.parcel.ParcelGame.DifficultyMode;
import com.lanbetor.defisgpto.content.parcel.ParcelGame.TrackMode;
import com.lanbetor.defisgpto.content.parcel.ParcelGameLocation;
import com.lanbetor.defisgpto.content.parcel.ParcelGameParam;
import com.lanbetor.defisgpto.content.parcel.ParcelGameScore;
import com.lanbetor.defisgpto.hud.CompassHUD;
import com.lanbetor.defisgpto.util.EnhancedCountDownTimer;
import com.lanbetor.defisgpto.util.EnhancedTimer;

import java.util.ArrayList;
import java.util.List;

public class CompassGameActivity extends GameActivity {

	/** Mode de suivi */
	private int mode = TrackMode.TRACK;

	/** Mode de difficulte */
	private int difficulty = DifficultyMode.EASY;

	/** Liste des points a decouvrir */
	private List<ParcelGameLocation> locations;
	/** Point suivant */
	private ParcelGameLocation currentLocation;

	/** Liste des points trouves */
	private ArrayList<ParcelGameLocation> locationsFound;

	/** Score courant */
	private long score = 0;

	/** Nombre de points a trouver (evite de terminer la mission plus tot) */
	private int locationLimit = -1;

	/** Temps limite */
	private int timeLimit = -1;
	/** Compte a rebours (null si temps illimite) */
	private EnhancedCountDownTimer timer = null;
	/** Chrono (null si timer actif) */
	private EnhancedTimer chrono = null;

	/** Boussole */
	private CompassHUD compass;

	/** Texte d'information sur la distance restante */
	private TextView tvDistance;

	/** Texte d'information sur le temps restant */
	private TextView tvTime;
	/** Texte d'information sur le nombre de points trouves **/
	private TextView tvCounter;
	/** Texte d'information sur le score courant **/
	private TextView tvScore;

	/** Cap cible */
	private float targetHeading;

	/** Mode d'interface */
	private boolean useSimplifiedInterface = false;

	protected MenuItem menuInterface;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanbetor.defisgpto.games.GameActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compass_game);
		findViewById(R.id.map_hud).setVisibility(View.VISIBLE);
		// Contenu de la boite de message
		paneMessage = (LinearLayout) findViewById(R.id.pane_message);
		// Texte de la boite de message
		tvMessage = (TextView) findViewById(R.id.tv_message);
		// Bascule vers l'interface carto, puis prepare la carte
		useSimplifiedInterface = true;
		// The flag is set to true just before the toggle, so the game always starts on the map
		// interface.
		switchInterface();
		initMapView();
		// On declare le centrage auto de la carte sur la position
		keepMyLocationVisible = true;
		// Initialise les composants de la mission
		loadGame();
	}

	/**
	 * Bascule entre l'interface "simple" et la carte.
	 */
	private void switchInterface() {
		// The flag is flipped first, so from here on it names the interface being shown.
		useSimplifiedInterface = !useSimplifiedInterface;
		if (useSimplifiedInterface) {
			// Choix de l'interface simplifie
			findViewById(R.id.map_hud).setVisibility(View.GONE);
			findViewById(R.id.interface_hud).setVisibility(View.VISIBLE);
			tvDistance = (TextView) findViewById(R.id.tv_interface_distance);
			tvTime = (TextView) findViewById(R.id.tv_interface_time);
			tvCounter = (TextView) findViewById(R.id.tv_interface_counter);
			tvScore = (TextView) findViewById(R.id.tv_interface_score_counter);
			compass = (CompassHUD) findViewById(R.id.interface_compass_hud);
			compass.setDisplayDestination(true);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			// Choix de l'interface carto
			findViewById(R.id.interface_hud).setVisibility(View.GONE);
			findViewById(R.id.map_hud).setVisibility(View.VISIBLE);
			tvDistance = (TextView) findViewById(R.id.tv_map_distance);
			tvTime = (TextView) findViewById(R.id.tv_map_time);
			tvCounter = (TextView) findViewById(R.id.tv_map_counter);
			tvScore = (TextView) findViewById(R.id.tv_map_score_counter);
			compass = (CompassHUD) findViewById(R.id.map_compass_hud);
			compass.setDisplayDestination(false);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// On reapplique les parametres de la boussole
		compass.setTargetHeading(targetHeading);
		// On reapplique les parametres de la mission
		tvDistance.setText(getString(R.string.remaining_distance_template, "-"));
		tvCounter.setText(getString(R.string.point_counter_template, "-"));
		tvScore.setText(getString(R.string.point_counter_template, score));
		if (locationsFound != null)
			tvCounter.setText(getString(R.string.point_counter_template,
					locationsFound.size()));
		if (myLocation != null && currentLocation != null) {
			double d = currentLocation.getLocation().distanceTo(myLocation);
			// Distances above 9999 m are shown as "-" rather than as a number.
			if (d <= 9999) {
				tvDistance.setText(getString(R.string.remaining_distance_template, (int) d));				
			} else {
				tvDistance.setText(getString(R.string.remaining_distance_template, "-"));
			}
		}
		tvTime.setText(getString(R.string.remaining_time_template, "-"));
		// The countdown shows seconds left and the chrono shows seconds elapsed, both truncated to
		// whole seconds.
		if (timer != null)
			tvTime.setText(getString(R.string.remaining_time_template,
					timer.getRemainingTime() / 1000));
		else if (chrono != null)
			tvTime.setText(getString(R.string.remaining_time_template,
					chrono.getElapsedTime() / 1000));
	}

	@Override
	protected void onDestroy() {
		// Both timers are stopped so that no tick touches the views after the activity is gone.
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
	 * Initialise les composants de la mission.
	 */
	private void loadGame() {

		if (game != null) {

			completed = false;

			// Nettoyage des composants de la carte
			mapOverlay.clearDestination();
			mapOverlay.clearLocations();
			mapView.postInvalidate();

			currentLocation = null;
			timer = null;
			chrono = null;

			// Prepare la liste des defis
			locationsFound = new ArrayList<ParcelGameLocation>();
			// Copie la liste des defis
			locations = (List<ParcelGameLocation>) game.getLocations().clone();
			// Verifie que le jeu possede au moins un point a faire decouvrir
			if ((locations != null) && (locations.size() > 0)) {
				// Lit les parametres du jeu
				for (ParcelGameParam param : game.getParams()) {
					// A value that fails to parse is logged and the field keeps its previous
					// value; the defaults are mode 1, difficulty 1 and no limit (-1).
					if (param.getKey().equals("time_limit")) {
						try {
							timeLimit = Integer.parseInt(param.getValue());
						} catch (Exception e) {
							Log.e(TAG, "Error parsing game param", e);
						}
					} else if (param.getKey().equals("track_mode")) {
						try {
							mode = Integer.parseInt(param.getValue());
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
					}
				}
				// On reinitialise le texte de temps restant
				score = 0;
				tvTime.setText(getString(R.string.remaining_time_template, "-"));
				tvCounter.setText(getString(R.string.point_counter_template,
						locationsFound.size()));
				tvScore.setText(getString(R.string.point_counter_template,
						score));
				tvDistance.setText(getString(R.string.remaining_distance_template, "-"));
				// Verifie que le mode de suivi existe reellement
				if ((mode != TrackMode.TRACK)
						&& (mode != TrackMode.HARVEST)) {
					// Sinon, ferme l'activite
					finish();
				} else if ((difficulty != DifficultyMode.EASY)
						&& (difficulty != DifficultyMode.NORMAL)) {
					// Sinon, ferme l'activite
					finish();
				} else {
					// Sinon, on lance le compte a rebours (si necessaire) ou le
					// chrono
					if (timeLimit > 0) {
						// timeLimit is in seconds; the countdown runs in milliseconds with a tick
						// every 250 ms.
						timer = new EnhancedCountDownTimer(timeLimit * 1000,
								250) {

							@Override
							public void onTick(long millisUntilFinished) {
								tvTime.setText(getString(
										R.string.remaining_time_template,
										millisUntilFinished / 1000));

								// Rajout d'un calcul de score base sur la
								// precision de la direction
								float angle = (targetHeading - (float) myHeading) % 360;
								// The angle off is taken the short way round, so 358 against 2 is
								// 4. The compound assignment truncates the float to the long score,
								// so 4 degrees off adds 10 per tick (40 per second) and more than
								// 49 degrees off adds nothing.
								score += 50.f / (Math.min(Math.abs(angle), 360 - Math.abs(angle)) + 1.f);
									
								tvScore.setText(getString(R.string.point_counter_template,
										score));
							}

							@Override
							public void onFinish() {

								tvTime.setText(getString(
										R.string.remaining_time_template, 0));
								try {
									displayResult();
								} catch (Exception e) {

								}
							}
						};
						timer.start();
					} else {
						// Sinon, on lance le chrono
						chrono = new EnhancedTimer(250) {

							@Override
							public void onTick(long millisSinceStart) {
								tvTime.setText(getString(
										R.string.remaining_time_template,
										millisSinceStart / 1000));

								// Rajout d'un calcul de score base sur la
								// precision de la direction
								float angle = (targetHeading - (float) myHeading) % 360;
								// Same scoring as the countdown: 50 / (angle off + 1), truncated on
								// each 250 ms tick.
								score += 50.f / (Math.min(Math.abs(angle), 360 - Math.abs(angle)) + 1.f);
								
								tvScore.setText(getString(
										R.string.point_counter_template,
										score));
							}
						};
						chrono.start();
					}
					// On tire une orientation de depart aleatoire
					randomizeHeading();
					// Tire un premier defi aleatoire
					getNextLocation();

				}
			}

		}
	}


	/*
	 * Selectione un point au hasard
	 */
	private void getNextLocation() {
		// Nettoie la carte
		mapOverlay.clearDestination();
		mapOverlay.clearLocations();
		// Verifie que la liste des points n'est pas vide
		if ((locations != null) && (locations.size() > 0)) {
			ParcelGameLocation pickedLocation;
			if (locations.size() == 1) {
				// Si un seul point reste, on le selectionne
				pickedLocation = locations.get(0);
			} else {
				// De maniere aleatoire, sinon.
				if (currentLocation != null && locations.contains(currentLocation)) {
					locations.remove(currentLocation);
				}
				pickedLocation = pickRandomLocation(locations);
				if (currentLocation != null) {
					locations.add(currentLocation);
				}
			}
			currentLocation = pickedLocation;

			// On reinitialise la distance a l'objectif
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					tvDistance.setText(getString(R.string.remaining_distance_template, "-"));					
				}
			});
			if (currentLocation != null) {
				// On ajoute le prochain defi
				mapOverlay.addLocation(currentLocation);
				mapView.postInvalidate();
				// On centre sur le point et le joueur
				leadToLocation(currentLocation);
			}
		}
	}

	/**
	 * Tire une orientation de depart au hasard
	 */
	private void randomizeHeading() {
		// nextInt(359) gives 0 to 358 degrees.
		targetHeading = rand.nextInt(359);
		compass.setTargetHeading(targetHeading);
	}

	private void displayResult() {
		mapOverlay.clearDestination();
		mapOverlay.clearLocations();
		currentLocation = null;
		providerUtils.updateGame(game);
		// Cree la boite de dialogue de fin
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.game_completed));
		long time = -1;
		// The elapsed time is in whole seconds; e.g. a limit of 300 s with 120 500 ms left gives
		// 300 - 120 = 180 s.
		if (timer != null) {
			// Declare la fin de mission
			timer.pause();
			// Calcule le temps ecoule
			time = timeLimit - (timer.getRemainingTime() / 1000);
			// Ajoute le message a la boite de dialogue
			builder.setMessage(getString(R.string.mission_result_time_template,
					locationsFound.size(), game.getLocations().size(), time));
			// The timer is nulled after cancel so onDestroy and later calls skip it.
			timer.cancel();
			timer = null;
		} else if (chrono != null) {
			chrono.pause();
			time = (chrono.getElapsedTime() / 1000);
			builder.setMessage(getString(R.string.mission_result_template,
					locationsFound.size(), game.getLocations().size(), time));
			chrono.cancel();
			chrono = null;
		}
		// Converted back to milliseconds, so the score keeps only whole seconds.
		final long timeElapsed = time * 1000;
		builder.setIcon(android.R.drawable.ic_menu_myplaces);
		// Et on ajoute 2 boutons : enregistrer score et quitter
		builder.setPositiveButton(R.string.scores,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (demoModeEnabled()) {
							finish();
						} else {
							Intent i = new Intent(CompassGameActivity.this,
									ScoreActivity.class);
							// On cree un score a envoyer
							ParcelGameScore score = new ParcelGameScore();
							// Example: 3 points in 180 s with a heading score of 5400 gives
							// max(3000 - 1800, 0) + 54000 / 180 = 1200 + 300 = 1500.
							score.setGameId(game.getId());
							// Moins d'une seconde ecoulee : compte une seconde
							score.setScore((int) (Math.max(
									(locationsFound.size() * 1000 - timeElapsed
											/ 100), 0L)
									+ (CompassGameActivity.this.score * 10 / Math.max(timeElapsed / 1000, 1L))));
							score.setTimeElapsed(timeElapsed / 1000);
							score.setLocations(locationsFound.size());
							i.putExtra("extra_score", score);
							// et on lance l'activite
							startActivity(i);
							// on ferme cette activite
							finish();
						}
					}
				});
		builder.setNegativeButton(R.string.close,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		builder.create().show();
	}



	@Override
	public void onCurrentLocationChanged(Location loc) {
		super.onCurrentLocationChanged(loc);
		if (myLocation != null && currentLocation != null && currentLocation.getLocation() != null) {
			// Rafraichit la direction de la destination
			if (compass != null) {
				compass.setDestinationHeading(myLocation
						.bearingTo(currentLocation.getLocation()));
			}
			// Rafraichit la distance
			final double d = currentLocation.getLocation().distanceTo(
					myLocation);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (d <= 9999) {
						tvDistance.setText(getString(R.string.remaining_distance_template, (int) d));						
					} else {
						tvDistance.setText(getString(R.string.remaining_distance_template, "-"));
					}
				}
			});
			// The point counts as found once the player is within its radius, in the same metres
			// that distanceTo returns.
			if (d <= currentLocation.getRadius()) {
				// On joue une vibration et un beep
				beepManager.playBeepSoundAndVibrate();
				// On ajoute le point a la liste des points decouverts
				locationsFound.add(currentLocation);
				// Et on l'efface de la liste des points restant
				locations.remove(currentLocation);
				// Enfin, on supprime le point courant
				currentLocation = null;
				// On met a jour le compteur de points trouves
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						tvCounter.setText(getString(
								R.string.point_counter_template,
								locationsFound.size()));
					}
				});
				// Tire un nouveau point au hasard
				if (locations.size() > 0 && (locationLimit <= -1 || locationLimit > locationsFound.size())) {
					getNextLocation();
				} else {
					displayResult();
				}
			}
		}
	}

	@Override
	public void onCurrentHeadingChanged(double orientation, int accuracy) {
		super.onCurrentHeadingChanged(orientation, accuracy);
		// Rafraichit la boussole
		if (compass != null) {
			// rotFix is added to the sensor heading; postInvalidate lets the redraw be requested
			// from outside the UI thread.
			if (compass.setHeading((float)orientation+rotFix)) {
				compass.postInvalidate();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item id 8 must match the case in onOptionsItemSelected.
		menuInterface = menu.add(0, 8, 0, "Interface Simplifiée");
		menuInterface.setIcon(android.R.drawable.ic_menu_mapmode);
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The title names the interface the item switches to, not the current one.
		if (useSimplifiedInterface) {
			menuInterface.setTitle("Interface Carto");
		} else {
			menuInterface.setTitle("Interface Simplifiée");
		}
		// Layers and rotation apply only to the map, so they are hidden on the simplified
		// interface.
		menuLayers.setEnabled(!useSimplifiedInterface);
		menuLayers.setVisible(!useSimplifiedInterface);
		menuRotation.setEnabled(!useSimplifiedInterface);
		menuRotation.setVisible(!useSimplifiedInterface);

		return super.onPrepareOptionsMenu(menu);
	}

	/*
	 * Option menu : Bascule entre l'interface simplifiee et la carte
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 8:
			switchInterface();
			break;
		}
		return super.onOptionsItemSelected(item);
	}		
}
