package com.lanbetor.defisgpto.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lanbetor.defisgpto.GameListActivity;
import com.lanbetor.defisgpto.R;
import com.lanbetor.defisgpto.content.parcel.ParcelGameLocation;
import com.lanbetor.defisgpto.games.IntroActivity;
import com.lanbetor.defisgpto.games.ScoreActivity;
import com.lanbetor.defisgpto.navigation.NavigationDataHub;
import com.lanbetor.defisgpto.provider.LocalProviderUtils;

import gameserver.GameServer;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part in the tests: what the system, the GPS and the camera do, and the player's
 * moves between the screens.
 */
public class Device {

	/**
	 * A device with the app freshly installed, in reach of the game-server stand-in: the manifest's
	 * permissions granted, as the system grants them at install for the app's target SDK, its sensors,
	 * and no navigation hub left running.
	 */
	public static Application install() throws Exception {
		GameServer.start();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
				Manifest.permission.READ_PHONE_STATE);
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		NavigationDataHub.newInstance(app);
		return app;
	}

	/** Runs the main thread until the condition holds, while background work goes on and its clock runs */
	public static void idleUntil(String what, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			pass(50);
			Thread.sleep(50);
		}
		pass(50);
		assertTrue(what, done.getAsBoolean());
	}

	/** Lets the main thread's clock run */
	public static void pass(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Starts the activity of the intent, as the system does */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
		return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent)
				.setup().get();
	}

	/** Starts the activity that the given one asked for last */
	public static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
		return start(shadowOf(from).getNextStartedActivity());
	}

	/** Opens the list of the client's games, as home does once its key is stored, until it shows them */
	public static GameListActivity openGameList(long client, final int games) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE).edit()
				.putLong(app.getString(R.string.key_current_client), client).commit();
		final GameListActivity list = Robolectric.buildActivity(GameListActivity.class).setup().get();
		idleUntil("games listed", () -> list.getListAdapter() != null && list.getListAdapter().getCount() == games);
		return list;
	}

	/** The GPS provider, switched on */
	public static ShadowLocationManager gps() {
		ShadowLocationManager gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		return gps;
	}

	/** A GPS fix at that place, with that accuracy in meters, a second after the last one */
	public static void walkTo(double latitude, double longitude, float accuracy) {
		pass(1000);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		gps().simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A reading of a sensor of the device */
	private static void sense(int type, float... values) {
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(manager.getDefaultSensor(type)).setValues(values).build());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The device tilted: the accelerometer reads x and y, and the earth's gravity on z */
	public static void tilt(float x, float y) {
		sense(Sensor.TYPE_ACCELEROMETER, x, y, 9.81f);
	}

	/** The device turned to that heading, in degrees from the north */
	public static void turnTo(float heading) {
		sense(Sensor.TYPE_ORIENTATION, heading, 0, 0);
	}

	/** Where the player stands before a game: the park's entrance, 200 m south of its first locations */
	public static final double START_LATITUDE = 45.7754, START_LONGITUDE = 4.855;

	/** The locations of a stored game */
	public static List<ParcelGameLocation> locationsOf(long gameId) {
		return LocalProviderUtils.Factory.get(RuntimeEnvironment.getApplication()).getGame(gameId, true).getLocations();
	}

	/** A good fix at the location */
	public static void walkTo(ParcelGameLocation location) {
		walkTo(location.getLocation().getLatitude(), location.getLocation().getLongitude(), 5);
	}

	/** Plays the game from its intro, once a good fix at the park's entrance enables Play */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> playFromIntro(long gameId) throws ClassNotFoundException {
		gps();
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, new Intent().putExtra("extra_gameid", gameId))
				.setup().get();
		walkTo(START_LATITUDE, START_LONGITUDE, 5);
		intro.findViewById(R.id.btn_play).performClick();
		Intent game = shadowOf(intro).getNextStartedActivity();
		return Robolectric.buildActivity((Class<T>) Class.forName(game.getComponent().getClassName()), game).setup();
	}

	/** Walks to each location of the game in turn until the condition holds */
	public static void walkUntil(long gameId, String what, BooleanSupplier done) {
		List<ParcelGameLocation> locations = locationsOf(gameId);
		for (int round = 0; round < 10 && !done.getAsBoolean(); round++) {
			for (int i = 0; i < locations.size() && !done.getAsBoolean(); i++) {
				walkTo(locations.get(i));
			}
		}
		assertTrue(what, done.getAsBoolean());
	}

	/** Whether the result dialog of a game shows */
	public static boolean resultShown() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() && RuntimeEnvironment.getApplication()
				.getString(R.string.game_completed).equals(String.valueOf(shadowOf(dialog).getTitle()));
	}

	/** The message of the latest dialog, or "" */
	public static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : "";
	}

	/** Presses a button of the latest dialog */
	public static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		pass(10);
	}

	/** Presses the scores button of the result dialog, and gives the score screen it opens */
	public static ScoreActivity scoreScreen(Activity game) throws ClassNotFoundException {
		press(DialogInterface.BUTTON_POSITIVE);
		return next(game);
	}

	/** Shows a QR code to the camera of a capture screen, as a preview frame of its size */
	public static void showCode(Activity capture, String text) throws Exception {
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				frame[y * size.width + x] = (byte) (x < code.getWidth() && code.get(x, y) ? 0 : 255);
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
	}
}
