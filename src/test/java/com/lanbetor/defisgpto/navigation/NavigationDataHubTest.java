/*
 * Tests that the navigation hub, running on Robolectric's location and sensor services, sends
 * fixes, compass headings and provider states only to listeners registered for that data type.
 * Each test registers Recorder instances and feeds the shadow GPS or sensor manager. It then idles
 * the main looper so that queued callbacks run before the assertions.
 */
package com.lanbetor.defisgpto.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.lanbetor.defisgpto.navigation.NavigationDataHub.ListenerDataType;
import com.lanbetor.defisgpto.navigation.NavigationDataListener.ProviderState;

import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The hub turns what the device's GPS and compass report into each listener's callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationDataHubTest {

	/** Records what the hub sends */
	private static class Recorder implements NavigationDataListener {
		/**
		 * Provider states in the order they arrive; the second test compares the whole list.
		 */
		final List<ProviderState> states = new ArrayList<ProviderState>();
		Location location;
		/**
		 * Boxed so that null shows the listener was never given a heading.
		 */
		Double heading;

		public void onProviderStateChange(ProviderState state) {
			states.add(state);
		}

		public void onCurrentLocationChanged(Location location) {
			this.location = location;
		}

		public void onCurrentHeadingChanged(double heading, int accuracy) {
			this.heading = heading;
		}

		public void onAccelerationChanged(float x, float y, float z, int accuracy) {
		}

		public void onProviderStatusChanged(int event, GpsStatus status) {
		}
	}

	private ShadowLocationManager gps;
	private ShadowSensorManager sensors;
	private Sensor compass;
	private NavigationDataHub hub;

	@Before
	public void startHub() {
		Context context = RuntimeEnvironment.getApplication();
		gps = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		// The GPS provider is enabled before the hub starts; the second test turns it off to see
		// DISABLED reported.
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
		// An orientation sensor whose first value the test expects back as the heading, as with 90
		// below.
		compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		sensors.addSensor(compass);
		hub = NavigationDataHub.newInstance(context);
		hub.start();
	}

	/**
	 * Builds a fix at one fixed position with the given accuracy in metres; the tests expect 8 to
	 * give GOOD_FIX and 200 to give BAD_FIX.
	 */
	private Location fix(float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(45.7772);
		location.setLongitude(4.855);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		// Both timestamps are read when the fix is built, so a fix built after the looper's clock
		// has moved on carries the later time.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	@Test
	public void fixesAndHeadingsReachOnlyTheListenersAskingForThem() {
		Recorder walker = new Recorder(), compassReader = new Recorder();
		hub.registerNavigationDataListener(walker, EnumSet.of(ListenerDataType.LOCATION_UPDATES));
		hub.registerNavigationDataListener(compassReader, EnumSet.of(ListenerDataType.COMPASS_UPDATES));

		gps.simulateLocation(fix(8));
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(compass)
				.setValues(new float[] { 90, 0, 0 }).build());
		// Runs what the main looper has queued, so callbacks posted there reach the recorders
		// before the asserts.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(45.7772, walker.location.getLatitude(), 1e-9);
		assertEquals(90, compassReader.heading, 1e-9);
		assertNull(walker.heading);
		assertNull(compassReader.location);
		// A compass-only listener is expected to get no provider-state callbacks at all.
		assertEquals(0, compassReader.states.size());
	}

	@Test
	public void providerStatesFollowTheFixesAndTheSwitch() {
		Recorder walker = new Recorder();
		hub.registerNavigationDataListener(walker, EnumSet.of(ListenerDataType.LOCATION_UPDATES));

		gps.simulateLocation(fix(8));
		// Moves the looper clock two seconds on before the coarser fix. The expected NO_FIX,
		// GOOD_FIX, BAD_FIX, DISABLED list rests on this order of fix, wait, fix, switch-off.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		gps.simulateLocation(fix(200));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(List.of(ProviderState.NO_FIX, ProviderState.GOOD_FIX, ProviderState.BAD_FIX,
				ProviderState.DISABLED), walker.states);
	}
}
