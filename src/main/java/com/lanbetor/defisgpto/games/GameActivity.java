/*
 * Runs the map screen of a location game. onCreate reads settings and the current user, and loads
 * the game whose id comes in the intent. onResume takes a wake lock and attaches to a
 * NavigationDataHub, whose callbacks update myLocation, the heading, the GPS status pane and the
 * satellite counts. onPause stops audio, detaches from the hub and releases the lock. The
 * protected helpers for centering, zooming, guiding to a target and audio all share the map
 * fields, which initMapView sets. Many of them check some of those fields and do nothing while
 * they are null.
 */
package com.lanbetor.defisgpto.games;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.lanbetor.defisgpto.R;
import com.lanbetor.defisgpto.content.parcel.ParcelGame;
import com.lanbetor.defisgpto.content.parcel.ParcelGame.GameType;
import com.lanbetor.defisgpto.content.parcel.ParcelGameLocation;
import com.lanbetor.defisgpto.content.parcel.ParcelUser;
import com.lanbetor.defisgpto.map.GoogleTilesOverlay;
import com.lanbetor.defisgpto.map.MapOverlay;
import com.lanbetor.defisgpto.map.MapTileProvider;
import com.lanbetor.defisgpto.map.MapView;
import com.lanbetor.defisgpto.map.RotatingMapView;
import com.lanbetor.defisgpto.navigation.NavigationDataHub;
import com.lanbetor.defisgpto.navigation.NavigationDataHub.ListenerDataType;
import com.lanbetor.defisgpto.navigation.NavigationDataListener;
import com.lanbetor.defisgpto.provider.LocalProviderUtils;
import com.lanbetor.defisgpto.util.BeepManager;
import com.lanbetor.defisgpto.util.FileUtils;
import com.lanbetor.defisgpto.util.GeoRect;
import com.lanbetor.defisgpto.util.LocationUtils;
import com.lanbetor.defisgpto.util.SystemUtils;
import com.lanbetor.defisgpto.util.api.ApiFeatures;

import java.io.File;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

/**
 * Acts as its own click listener, used only for the status pane, and as the navigation listener
 * that onResume registers with the hub.
 */
public class GameActivity extends MapActivity implements View.OnClickListener,
		NavigationDataListener {
	/**
	 * KEY_CURRENT_LOCATION is the bundle key that onSaveInstanceState writes and
	 * onRestoreInstanceState reads.
	 */
	protected static final String TAG = GameActivity.class.getSimpleName(),
			KEY_CURRENT_LOCATION = "myLocation";

	protected Handler mHandler;
	protected SharedPreferences preferences;
	protected LocalProviderUtils providerUtils;
	protected ParcelUser currentUser;
	protected LinearLayout paneMessage;
	protected TextView tvMessage;
	/**
	 * When true, showMyLocation recenters the map on every new fix. leadToLocation sets it to
	 * true, and zoomMapToBoundaries clears it.
	 */
	protected boolean keepMyLocationVisible = false;
	protected Random rand = new Random();

	protected MapView mapView;
	protected MapOverlay mapOverlay;
	protected NavigationDataHub dataHub;
	protected double myHeading;
	protected RotatingMapView rotMapView;
	protected MenuItem menuRotation, menuLayers;
	protected PowerManager.WakeLock wakeLock;
	protected Location myLocation;
	protected FileUtils fileUtils;
	private MapTileProvider customTileProvider;
	private GoogleTilesOverlay customTilesOverlay;

	protected MediaPlayer mediaPlayer;
	/**
	 * Game types in this set use no GPS, so onResume neither starts the hub nor registers
	 * listeners for them.
	 */
	private final Set<Integer> nogpsGames = new HashSet<Integer>(Arrays.asList(
			GameType.QRCODE_PHOTO_HUNT));
	/**
	 * Both stay -1 until updateRotationFix has run once.
	 */
	protected int orientation = -1, rotation = -1;
	/**
	 * Degrees added to every raw compass heading, so the bearing matches how the screen is turned;
	 * updateRotationFix recomputes it.
	 */
	protected float rotFix = 0;
	protected BeepManager beepManager;
	protected boolean completed = false;

	protected ParcelGame game;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		// Keep the screen on
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Construct layout
		setContentView(R.layout.game);

		// Preferences and providers
		preferences = getSharedPreferences("SettingsActivity",
				MODE_PRIVATE);
		providerUtils = LocalProviderUtils.Factory.get(this);
		// getCurrentUser reads preferences, so it must run after preferences is set above; it
		// yields -1 when the key is absent.
		currentUser = providerUtils.getUser(getCurrentUser());

		// Full screen mode
		if (forceForegroundEnabled()) {
			// Applied only when the force-foreground preference is true; that preference reads as
			// false when missing.
			getWindow()
					.setFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		fileUtils = new FileUtils();
		beepManager = new BeepManager(this);

		// Get common views
		paneMessage = (LinearLayout) findViewById(R.id.pane_message);
		tvMessage = (TextView) findViewById(R.id.tv_message);

		// Retrieves game instance attached to the intent
		Intent data = getIntent();
		// -1 is the "absent" value of the extra. When it is missing, game stays null and the rest
		// of the class treats that as having no game: only compass and accelerometer listeners are
		// registered, and no per-game tiles are used.
		if (data != null && data.getLongExtra("extra_gameid", -1) != -1) {
			game = providerUtils.getGame(data.getLongExtra("extra_gameid", -1),
					true);
		} else {
			Log.d(TAG, "onCreate(): No game id provided");
		}
		if (game != null)
			Log.d(TAG, String.format("onCreate(): game found : %1$s", game));
	}

	/**
	 * Here we register to listen for compass and location updates.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		aquireLocks();

		resumeSoundPlayer();

		// Retrieve the data hub instance
		try {
			// Any failure here is logged, and the null check below then creates a new hub.
			dataHub = NavigationDataHub.getStartedInstance();
		} catch (Exception ex) {
			Log.e(TAG, "Error getting NavigationDataHub instance", ex);
		}
		if (dataHub == null) {
			dataHub = NavigationDataHub.newInstance(this);
		} else {
			// An existing hub is stopped first. It is started again just below only when the game
			// needs GPS, so for types in nogpsGames it stays stopped.
			dataHub.stop();
		}

		if ((game == null) || (!nogpsGames.contains(game.getType()))) {

			dataHub.start();

			// With no game, or in demo mode, there are no location or GPS status callbacks.
			// myLocation then changes only through restored state.
			if (game == null || demoModeEnabled()) {
				dataHub.registerNavigationDataListener(this, EnumSet.of(
						ListenerDataType.COMPASS_UPDATES,
						ListenerDataType.ACCELEROMETER_UPDATES));

			} else {
				dataHub.registerNavigationDataListener(
						this,
						EnumSet.of(ListenerDataType.LOCATION_UPDATES,
								ListenerDataType.GPS_STATUS_UPDATES,
								ListenerDataType.COMPASS_UPDATES,
								ListenerDataType.ACCELEROMETER_UPDATES));
			}
			dataHub.forceUpdateLocation();
			// Recomputed here so heading callbacks that arrive after resume use the current screen
			// rotation.
			updateRotationFix();
		}

	}

	/**
	 * Here we unregister from compass and GPS location update events
	 */
	@Override
	protected void onPause() {

		stopSoundPlayer();

		// Unlisten and discard the data hub
		dataHub.unregisterNavigationDataListener(this);
		// Cleared so that the next onResume fetches or creates the hub again.
		dataHub = null;

		// Release any partial wake locks.
		releaseLocks();

		super.onPause();

	}

	@Override
	protected void onDestroy() {
		// After this, getCurrentUser, demoModeEnabled and the other preference readers return
		// their defaults.
		preferences = null;
		providerUtils = null;
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// showMyLocation does nothing here unless initMapView has already set mapOverlay and
		// mapView.
		if (savedInstanceState != null) {
			super.onRestoreInstanceState(savedInstanceState);

			// Restore my previous location if found
			if (savedInstanceState.containsKey(KEY_CURRENT_LOCATION)) {
				myLocation = savedInstanceState
						.getParcelable(KEY_CURRENT_LOCATION);
				if (myLocation != null) {
					showMyLocation();
				}
			} else {
				myLocation = null;
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved only when known. On restore, a missing key resets myLocation to null.
		if (myLocation != null) {
			outState.putParcelable(KEY_CURRENT_LOCATION, myLocation);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Orientation may have changed, so rotFix is recomputed before the superclass handles the
		// change.
		updateRotationFix();
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Returns -1 both when preferences is null and when the key has not been stored.
	 */
	protected long getCurrentUser() {
		if (preferences != null) {
			return preferences.getLong(getString(R.string.key_current_client),
					-1);
		} else
			return -1;

	}

	@Override
	public void onClick(View v) {
		// click on status message
		if (v.getId() == R.id.pane_message) {
			// The pane gets this listener only when onProviderStateChange reports GPS as disabled.
			startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		}
	}

	/**
	 * Looks up R.id.map, so it must run after setContentView. The map helpers depend on the
	 * rotMapView, mapView and mapOverlay fields it sets.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void initMapView() {

		rotMapView = (RotatingMapView) findViewById(R.id.map);
		rotMapView.setApiKey("YOUR_MAPS_API_KEY");
		mapView = rotMapView.getMapview();
		// setLayerType exists only from Honeycomb on, so older levels skip this call.
		if (ApiFeatures.ANDROID_API_LEVEL >= Build.VERSION_CODES.HONEYCOMB)
			rotMapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		//Set custom tiles if exist
		if (hasTiles()) {

			ITileSource customTileSource;
			// Tile directory must contain the zoom levels as to subdirectories,
			// and each subdirectory contain all the tiles as x.y.png
			String tileDir = "";
			// The game's own tiles directory, named with its id, is preferred. The shared tiles
			// directory is used when that one does not exist.
			if (game != null)
				tileDir = fileUtils.buildExternalDirectoryPath("tiles_"
						+ game.getId());
			if (!new File(tileDir).exists())
				tileDir = fileUtils.buildExternalDirectoryPath("tiles");

			if (new File(tileDir).exists()) {
				// Declares 256-pixel PNG tiles for zoom levels 15 to 21; the tiles are read from
				// the local directory passed to the provider.
				customTileSource = new org.osmdroid.tileprovider.tilesource.XYTileSource(
						"", ResourceProxy.string.unknown, 15, 21, 256, ".png",
						"http://otile4.mqcdn.com/tiles/1.0.0/osm/");
				customTileProvider = new MapTileProvider(
						getApplicationContext(), customTileSource, new File(
								tileDir));
				customTilesOverlay = new GoogleTilesOverlay(customTileProvider,
						getApplicationContext());
				mapView.getOverlays().add(customTilesOverlay);

				// Narrows the map's zoom range to the overlay's range. For example, if the overlay
				// reports 15 and 21, the map is limited to zoom 15 through 21.
				int minZoom = 0;
				int maxZoom = Integer.MAX_VALUE;
				// set the minzoomlevel
				if (customTilesOverlay.getMinimumZoomLevel() > minZoom)
					minZoom = customTilesOverlay.getMinimumZoomLevel();
				// set the maxzoom level
				if (customTilesOverlay.getMaximumZoomLevel() < maxZoom)
					maxZoom = customTilesOverlay.getMaximumZoomLevel();
				mapView.setMinimumZoomLevel(minZoom);

				mapView.setMaximumZoomLevel(maxZoom);
			}

		}

		// Force enables pan mode (may conflict with interactive overlays)
		mapView.setEnabled(true);
		mapView.setClickable(true);
		mapView.setFocusable(true);
		mapView.setFocusableInTouchMode(true);
		// Set default settings
		mapView.setSatellite(false);

		// Add custom overlay
		mapOverlay = new MapOverlay(this);
		// Added after any tile overlay, so it comes later in the overlay list.
		mapView.getOverlays().add(mapOverlay);
		mapView.setBuiltInZoomControls(false);
		mapView.postInvalidate();

	}

	/**
	 * Play an audio file.
	 * 
	 * @param soundFile
	 *            The sound file to play
	 * @param listener
	 *            An optional completion listener, invoked at the end of
	 *            playback.
	 */
	protected void playSound(File soundFile,
			final MediaPlayer.OnCompletionListener listener) {
		// When the file is missing, nothing changes and any current player keeps playing.
		if (soundFile.exists()) {
			// Stop current player, if any
			stopSoundPlayer();
			// Play audio file
			mediaPlayer = new MediaPlayer();
			try {
				mediaPlayer.setDataSource(soundFile.getAbsolutePath());
				// prepare() blocks until the player is ready, so start() can follow directly.
				// Errors from any step are only logged.
				mediaPlayer.prepare();
				if (listener != null) {
					mediaPlayer.setOnCompletionListener(listener);
				}
				mediaPlayer.start();

			} catch (Exception ex) {
				Log.e(TAG, "playSound() : Error playing sound", ex);
			}
		}
	}

	/**
	 * Play an audio file.
	 * 
	 * @param soundFileDescriptor
	 *            The sound file descriptor to play
	 * @param listener
	 *            An optional completion listener, invoked at the end of
	 *            playback.
	 */
	protected void playSound(AssetFileDescriptor soundFileDescriptor,
			final MediaPlayer.OnCompletionListener listener) {
		try {
			// Stop current player, if any
			stopSoundPlayer();
			// Play audio file
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(soundFileDescriptor.getFileDescriptor(),
					soundFileDescriptor.getStartOffset(),
					soundFileDescriptor.getLength());
			// The descriptor is closed here, after setDataSource has used it, so the caller hands
			// over ownership and must not use it afterwards.
			soundFileDescriptor.close();
			mediaPlayer.prepare();
			if (listener != null) {
				mediaPlayer.setOnCompletionListener(listener);
			}
			mediaPlayer.start();
		} catch (Exception ex) {
			Log.e(TAG, "playSound() : Error playing sound", ex);
		}
	}

	/**
	 * Resume a paused audio player. If media is null, do nothing.
	 */
	protected void resumeSoundPlayer() {
		if (mediaPlayer != null) {
			try {
				mediaPlayer.start();
			} catch (Exception e) {
				Log.e(TAG, "resumeSoundPlayer()", e);
			}
		}
	}

	/**
	 * Pause the current sound player. If media is null, do nothing.
	 */
	protected void pauseSoundPlayer() {
		if (mediaPlayer != null) {
			try {
				// A player that is not playing, for example one that has finished, is released
				// instead of paused. A later resumeSoundPlayer then finds it null.
				if (mediaPlayer.isPlaying())
					mediaPlayer.pause();
				else
					stopSoundPlayer();
			} catch (Exception e) {
				Log.e(TAG, "pauseSoundPlayer()", e);
			}
		}
	}

	/**
	 * Stop the current sound player. If media is null, do nothing.
	 */
	protected void stopSoundPlayer() {
		if (mediaPlayer != null) {
			try {
				mediaPlayer.stop();
				// stop() comes before release(). If either throws, the error is logged and the
				// field is still cleared, so the next playSound starts with a new player.
				mediaPlayer.release();
			} catch (Exception ex) {
				Log.e(TAG, "stopSoundPlayer()", ex);
			}
			mediaPlayer = null;
		}
	}

	/* BEGIN GUIDING BEHAVIOR */

	protected boolean isRouteDisplayed() {
		// MapActivity requires this answer; this screen reports that it shows no route.
		return false;
	}

	protected boolean isLocationDisplayed() {
		return true;
	}

	protected boolean locationIsVisible(Location loc) {
		// Checks whether the location lies in the visible map area
		if (loc != null && mapView != null) {
			// Returns false when loc or mapView is null.
			GeoPoint mapCenter = mapView.getMapCenter();
			int latitudeSpan = mapView.getLatitudeSpan();
			int longitudeSpan = mapView.getLongitudeSpan();

			GeoPoint top = mapView.getProjection().fromPixels(0,
					mapView.getHeight());
			GeoPoint bottom = mapView.getProjection().fromPixels(
					0,
					mapView.getHeight()
							- mapView.getZoomButtonsController()
									.getZoomControls().getHeight());
			// margin is the latitude difference between the bottom pixel row and the row one
			// zoom-controls height above it. It is added to the top edge of the visible rectangle
			// before the containment test.
			int margin = Math.abs(bottom.getLatitudeE6() - top.getLatitudeE6());

			GeoRect visibleArea = new GeoRect(mapCenter, latitudeSpan,
					longitudeSpan);
			visibleArea.top += margin;
			GeoPoint location = LocationUtils.getGeoPoint(loc);
			return visibleArea.contains(location);
		} else
			return false;
	}

	protected void showMyLocation() {
		// The overlay is updated even when myLocation is null.
		if (mapOverlay != null && mapView != null) {
			mapOverlay.setMyLocation(myLocation);
			mapView.postInvalidate();
			if (myLocation != null) {

				// With rotation on, the map jumps to the point with setCenter; otherwise animateTo
				// scrolls there. Zoom is raised to at least 18 and never lowered.
				if (keepMyLocationVisible) {
					GeoPoint point = LocationUtils.getGeoPoint(myLocation);
					MapController mapCtrl = mapView.getController();
					if (rotMapView.isRotateEnabled()) {
						// Center map on location
						mapCtrl.setCenter(point);
					} else {
						// Animates to current location
						mapCtrl.animateTo(point);
					}
					// Ensure we are zoomed enough so we can watch what's around
					if (mapView.getZoomLevel() < 18) {
						mapView.getController().setZoom(18);
					}
				}
			}
		}
	}

	protected void zoomMapToBoundaries() {

		// Needs at least two game locations; bounds are kept as integer microdegrees.
		if (mapView != null && game != null && game.getLocations() != null
				&& game.getLocations().size() >= 2) {
			int minLat = 0, maxLat = 0, minLon = 0, maxLon = 0;
			for (ParcelGameLocation markInfo : game.getLocations()) {
				Location loc = markInfo.getLocation();
				// The first location seeds all four bounds, and later ones widen them.
				if (minLat == 0 && maxLat == 0 && minLon == 0 && maxLon == 0) {
					minLat = (int) (loc.getLatitude() * 1E6);
					maxLat = (int) (loc.getLatitude() * 1E6);
					minLon = (int) (loc.getLongitude() * 1E6);
					maxLon = (int) (loc.getLongitude() * 1E6);
					continue;
				}
				if ((int) (loc.getLatitude() * 1E6) < (minLat))
					minLat = (int) (loc.getLatitude() * 1E6);
				else if ((int) (loc.getLatitude() * 1E6) > (maxLat))
					maxLat = (int) (loc.getLatitude() * 1E6);
				if ((int) (loc.getLongitude() * 1E6) < (minLon))
					minLon = (int) (loc.getLongitude() * 1E6);
				else if ((int) (loc.getLongitude() * 1E6) > (maxLon))
					maxLon = (int) (loc.getLongitude() * 1E6);
			}
			// Example: the points (48.85, 2.29) and (48.86, 2.31) give latSpan 10000 and longSpan
			// 20000, with the center at (48855000, 2300000).
			final int latSpan = maxLat - minLat;
			final int longSpan = maxLon - minLon;

			// The limits are 180 and 360 degrees in microdegrees. Locations that all share one
			// latitude or one longitude give a zero span, and nothing moves.
			if (latSpan > 0 && latSpan < 1.8E08
					&& longSpan > 0
					&& longSpan < 3.6E08) {
				// Rotation and follow-me are turned off so that later fixes do not pull the map
				// away from the fitted bounds.
				rotMapView.setRotateEnabled(false);
				keepMyLocationVisible = false;
				// Get the GeoPoint of the center of this span
				final GeoPoint center = new GeoPoint(minLat + latSpan / 2,
						minLon + longSpan / 2);
				// Pan to the newly calculated center
				if (LocationUtils.isValidGeoPoint(center)) {
					mapView.getController().setCenter(center);
					// Zoom the map to the calculated span
					mapView.getController().zoomToSpan(latSpan, longSpan);
				}

			}
		}
	}

	protected void showLocation(Location location, boolean enableAnimations) {
		if (location != null && rotMapView != null && mapView != null) {
			// Rotation is turned off. Zoom is raised to at least 18 but never lowered.
			rotMapView.setRotateEnabled(false);
			GeoPoint point = LocationUtils.getGeoPoint(location);
			if (enableAnimations) {
				mapView.getController().animateTo(point);
			} else {
				mapView.getController().setCenter(point);
			}

			if (mapView.getZoomLevel() < 18) {
				mapView.getController().setZoom(18);
			}
		}
	}

	/* END GUIDING BEHAVIOR */

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids 6 and 7 are the ones matched in onOptionsItemSelected.
		menuRotation = menu.add(Menu.NONE, 6, Menu.NONE,
				R.string.enable_rotation);
		menuRotation.setIcon(android.R.drawable.ic_menu_compass);
		menuLayers = menu.add(Menu.NONE, 7, Menu.NONE, R.string.switch_to_sat);
		menuLayers.setIcon(android.R.drawable.ic_menu_mapmode);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Skipped before initMapView. Titles are set to the action that the next tap will perform.
		if (rotMapView != null) {
			if (rotMapView.isRotateEnabled()) {
				menuRotation.setTitle(R.string.disable_rotation);
				menuRotation.setIcon(android.R.drawable.ic_menu_compass);
			} else {
				menuRotation.setTitle(R.string.enable_rotation);
				menuRotation.setIcon(android.R.drawable.ic_menu_compass);
			}
			menuLayers
					.setTitle(mapView.isSatellite() ? R.string.switch_to_map
							: R.string.switch_to_sat);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each case flips the current state. The return value comes from the superclass.
		switch (item.getItemId()) {

		case 6:
			// Toggle map rotation
			rotMapView.setRotateEnabled(!rotMapView.isRotateEnabled());
			break;
		case 7:
			// Toggle satellite view
			mapView.setSatellite(!mapView.isSatellite());
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	protected void updateRotationFix() {
		// Updates rotation fix
		rotFix = 0f;
		// Get ref to phone orientation:
		orientation = getResources().getConfiguration().orientation;
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (ApiFeatures.getInstance().getApiLevel() >= Build.VERSION_CODES.FROYO) {
			// getRotation needs Froyo; older levels fall back to getOrientation.
			rotation = display.getRotation();
		} else {
			rotation = display.getOrientation();
		}
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (rotation == Surface.ROTATION_90) {
				rotFix = 90;
			} else {
				rotFix = -90;
			}
		} else { // PORTRAIT
			rotFix = 0;
		}
	}

	@Override
	public void onProviderStateChange(final ProviderState state) {
		// Displays a warning message if GPS is not enabled
		final int messageIdValue;
		final boolean gpsDisabled;
		// A message id of -1 means the pane is hidden. Any state not listed throws.
		switch (state) {
		case NO_FIX:
		case BAD_FIX:
			messageIdValue = R.string.wait_for_fix;
			gpsDisabled = false;
			break;
		case GOOD_FIX:
			messageIdValue = -1;
			gpsDisabled = false;
			break;
		case DISABLED:
			messageIdValue = R.string.status_enable_gps;
			gpsDisabled = true;
			break;
		default:
			throw new IllegalArgumentException("Unexpected state: " + state);
		}
		// runOnUiThread applies the view changes on the UI thread, right away if this call is
		// already on it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Displays a warning message if location is unknown
				if (messageIdValue != -1) {
					tvMessage.setText(messageIdValue);
					paneMessage.setVisibility(View.VISIBLE);
					// Only the disabled-GPS message makes the pane open location settings on
					// click. Other messages clear the listener so that an old click handler does
					// not stay.
					if (gpsDisabled) {
						Toast.makeText(GameActivity.this,
								R.string.error_no_gps_location_provider,
								Toast.LENGTH_SHORT).show();
						paneMessage.setOnClickListener(GameActivity.this);
					} else {
						paneMessage.setOnClickListener(null);
					}
				} else {
					paneMessage.setVisibility(View.GONE);
				}
			}
		});

	}

	@Override
	public void onCurrentLocationChanged(final Location location) {
		// Null fixes are ignored, so myLocation keeps the last known value.
		if (location != null) {
			myLocation = location;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Layouts without this view skip it. Accuracy is cut down to whole metres, so
					// 12.7 shows as "12 m".
					if (findViewById(R.id.tv_gps_accuracy) != null) {
						((TextView) findViewById(R.id.tv_gps_accuracy))
								.setText(String.format("%1$d m",
										(int) location.getAccuracy()));
					}
				}
			});
			// Called directly on the callback's thread, not inside the posted runnable.
			showMyLocation();

		}
	}

	@Override
	public void onCurrentHeadingChanged(double heading, int accuracy) {
		// The stored heading, the map bearing and the overlay all use heading plus rotFix. The map
		// is redrawn only when setHeading returns true.
		synchronized (this) {
			myHeading = heading + rotFix;
			if (rotMapView != null && mapOverlay != null) {
				if (rotMapView.isRotateEnabled()) {
					rotMapView.setCompassBearing((float) heading + rotFix);
				}
				if (mapOverlay.setHeading((float) (heading + rotFix))) {
					mapView.postInvalidate();
				}
			}
		}
	}

	@Override
	public void onAccelerationChanged(float x, float y, float z, int accuracy) {
		// Not used
	}

	/**
	 * Last status received from onProviderStatusChanged.
	 */
	protected GpsStatus gpsStatus = null;

	@Override
	public void onProviderStatusChanged(int event, final GpsStatus status) {
		gpsStatus = status;
		// Counts every reported satellite and those used in the fix; 5 used out of 9 shows as
		// "5/9".
		int nbSatellites = 0, nbSatellitesUsed = 0;
		Iterable<GpsSatellite> iSatellites = gpsStatus.getSatellites();
		Iterator<GpsSatellite> it = iSatellites.iterator();
		while (it.hasNext()) {
			GpsSatellite oSat = it.next();
			nbSatellites++;
			if (oSat.usedInFix()) {
				nbSatellitesUsed++;
			}
		}
		final int nbSat = nbSatellites, nbSatUsed = nbSatellitesUsed;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (findViewById(R.id.tv_gps_signal) != null) {
					((TextView) findViewById(R.id.tv_gps_signal))
							.setText(String.format("%s/%s", nbSatUsed, nbSat));
				}
			}
		});
	}

	/**
	 * Chooses each entry with equal chance. Returns null for a null or empty list.
	 */
	protected ParcelGameLocation pickRandomLocation(List<ParcelGameLocation> locs) {
		ParcelGameLocation target = null;
		if (locs != null && locs.size() > 0) {
			int idx = rand.nextInt(locs.size());
			target = locs.get(idx);
		}
		return target;
	}

	/**
	 * Does nothing unless target, its location, mapOverlay and rotMapView are all non-null.
	 */
	protected void leadToLocation(ParcelGameLocation target) {
		// Draws direction line
		if (target != null && target.getLocation() != null && mapOverlay != null
				&& rotMapView != null) {
			mapOverlay.setDestination(target.getLocation());
			// Cleared first so that showMyLocation below only moves the marker and does not pull
			// the map back from the target.
			keepMyLocationVisible = false;

			rotMapView.setRotateEnabled(false);
			if (mapView.getZoomLevel() < 18) {
				mapView.getController().setZoom(18);
			}

			// Centers map on target location
			this.showLocation(target.getLocation(), false);
			showMyLocation();

			// Turned back on so later fixes recenter on the user.
			keepMyLocationVisible = true;
		}
	}

	/**
	 * Acquires a wake lock to ensure the user can continue to navigate.
	 */
	private void aquireLocks() {
		wakeLock = SystemUtils.acquireWakeLock(this, wakeLock);
	}

	/**
	 * Release resources.
	 */
	private void releaseLocks() {
		// Release any partial wake locks.
		if (wakeLock != null && wakeLock.isHeld()) {
			// Released only while held, so repeated pauses do not release twice.
			wakeLock.release();
			Log.i(TAG, "Releasing wake lock.");
		}
	}

	@Override
	public void onBackPressed() {

		// Back never finishes directly. OK sets RESULT_OK and finishes, while No and cancel just
		// close the dialog.
		AlertDialog.Builder ask = new AlertDialog.Builder(this);
		ask.setCancelable(true);
		ask.setTitle(R.string.are_you_sure_question);
		ask.setMessage(R.string.close_the_game);
		ask.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_OK);
						finish();
					}
				});

		ask.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		ask.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});
		Dialog alert = ask.create();
		alert.show();

	}

	@Override
	public boolean onSearchRequested() {
		// Returning false stops the search UI from opening.
		return false;
	}

	/**
	 * Both do nothing while exitAlert is null.
	 */
	public void displayExitAlert() {
		if (exitAlert != null)
			exitAlert.setVisibility(View.VISIBLE);
	}

	public void dismissExitAlert() {
		if (exitAlert != null)
			exitAlert.setVisibility(View.GONE);
	}

	protected View exitAlert;

	/**
	 * Server time stored in preferences, or -1 when it is absent or preferences is null.
	 */
	private long getServerTime() {
		if (preferences != null) {
			return preferences.getLong(getString(R.string.key_server_time), -1);
		} else
			return -1;
	}

	/**
	 * A start time of -1 means the game has not started. Otherwise it is compared with the stored
	 * server time when there is one, or with the device clock. For example, a start of 1000
	 * against a server time of 2000 counts as started.
	 */
	private boolean isGameStarted(long startingTime) {
		boolean started = false;
		if (startingTime != -1) {
			if (getServerTime() > -1) {
				started = (startingTime <= getServerTime());
			} else {
				started = (startingTime <= System.currentTimeMillis());
			}
		}
		return started;
	}

	private boolean isGameExpired(long expirationTime) {
		// Defaults to true, so an expiration of -1 counts as expired. Otherwise it uses the same
		// clock choice as isGameStarted.
		boolean expired = true;
		if (expirationTime != -1) {
			if (getServerTime() > -1) {
				expired = (expirationTime <= getServerTime());
			} else {
				expired = (expirationTime <= System.currentTimeMillis());
			}
		}
		return expired;
	}

	/**
	 * False when the key is missing or after onDestroy.
	 */
	public boolean demoModeEnabled() {
		if (preferences != null) {
			return preferences.getBoolean(getString(R.string.key_demo_mode),
					false);
		} else
			return false;
	}

	public boolean forceForegroundEnabled() {
		if (preferences != null) {
			return preferences.getBoolean(
					getString(R.string.key_force_foreground), false);
		} else
			return false;
	}

	/**
	 * True if either the shared or the per-game tiles directory exists; initMapView repeats these
	 * checks to pick one.
	 */
	public boolean hasTiles() {
		return new File(fileUtils.buildExternalDirectoryPath("tiles")).exists()
				|| ((game != null) && (new File(
						fileUtils.buildExternalDirectoryPath("tiles_"
								+ game.getId())).exists()));
	}

}
