package com.lanbetor.defisgpto.navigation;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanbetor.defisgpto.navigation.NavigationDataListener.ProviderState;
import com.lanbetor.defisgpto.util.api.ApiFeatures;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gathers the navigation data of the device for the screens: fixes and status of the GPS provider,
 * the compass heading and the accelerometer. Each listener gets, on the main thread, only the data
 * types it registered for. One hub serves the whole process.
 */
public class NavigationDataHub implements LocationListener, SensorEventListener {

	private static final String TAG = NavigationDataHub.class.getSimpleName();

	/** Worst accuracy of a fix good enough to play, in meters */
	private static final float GOOD_FIX_ACCURACY = 50;

	/**
	 * The data types a listener can ask for.
	 */
	public static enum ListenerDataType {
		/** Fixes and provider states */
		LOCATION_UPDATES,
		/** GPS status events */
		GPS_STATUS_UPDATES,
		/** Compass headings */
		COMPASS_UPDATES,
		/** Accelerometer readings */
		ACCELEROMETER_UPDATES
	}

	private static NavigationDataHub instance;

	private final LocationManager locationManager;
	private final SensorManager sensorManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<NavigationDataListener, EnumSet<ListenerDataType>> listeners = new HashMap<NavigationDataListener, EnumSet<ListenerDataType>>();
	private boolean started = false;
	private ProviderState providerState = ProviderState.NO_FIX;
	private Location lastLocation;
	private Object gnssCallback;
	private GpsStatus.Listener gpsStatusListener;

	private NavigationDataHub(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * @return the hub of the process when it is started, else null
	 */
	public static synchronized NavigationDataHub getStartedInstance() {
		return instance != null && instance.started ? instance : null;
	}

	/**
	 * @return a new hub, which becomes the hub of the process
	 */
	public static synchronized NavigationDataHub newInstance(Context context) {
		instance = new NavigationDataHub(context.getApplicationContext());
		return instance;
	}

	/**
	 * Starts listening to the GPS provider and to the compass and accelerometer sensors that the
	 * device has.
	 */
	public synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		try {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
			listenToGpsStatus();
			setProviderState(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? ProviderState.DISABLED
					: lastLocation == null ? ProviderState.NO_FIX : stateOf(lastLocation));
		} catch (SecurityException e) {
			Log.e(TAG, "GPS provider not allowed", e);
			setProviderState(ProviderState.DISABLED);
		}
		for (int type : new int[] { Sensor.TYPE_ORIENTATION, Sensor.TYPE_ACCELEROMETER }) {
			Sensor sensor = sensorManager.getDefaultSensor(type);
			if (sensor != null) {
				sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI, handler);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.R)
	private void listenToGpsStatus() {
		if (ApiFeatures.ANDROID_API_LEVEL >= Build.VERSION_CODES.R) {
			GnssStatus.Callback callback = new GnssStatus.Callback() {
				private GnssStatus status = new GnssStatus.Builder().build();
				private int timeToFirstFix = 0;

				@Override
				public void onStarted() {
					sendStatus(GpsStatus.GPS_EVENT_STARTED, GpsStatus.create(status, timeToFirstFix));
				}

				@Override
				public void onStopped() {
					sendStatus(GpsStatus.GPS_EVENT_STOPPED, GpsStatus.create(status, timeToFirstFix));
				}

				@Override
				public void onFirstFix(int ttffMillis) {
					timeToFirstFix = ttffMillis;
					sendStatus(GpsStatus.GPS_EVENT_FIRST_FIX, GpsStatus.create(status, timeToFirstFix));
				}

				@Override
				public void onSatelliteStatusChanged(GnssStatus gnssStatus) {
					status = gnssStatus;
					sendStatus(GpsStatus.GPS_EVENT_SATELLITE_STATUS, GpsStatus.create(status, timeToFirstFix));
				}
			};
			locationManager.registerGnssStatusCallback(callback, handler);
			gnssCallback = callback;
		} else {
			gpsStatusListener = new GpsStatus.Listener() {
				@Override
				public void onGpsStatusChanged(int event) {
					sendStatus(event, locationManager.getGpsStatus(null));
				}
			};
			locationManager.addGpsStatusListener(gpsStatusListener);
		}
	}

	/**
	 * Stops listening to the provider and the sensors. The listeners stay registered.
	 */
	@TargetApi(Build.VERSION_CODES.R)
	public synchronized void stop() {
		if (!started) {
			return;
		}
		started = false;
		locationManager.removeUpdates(this);
		if (gnssCallback != null) {
			locationManager.unregisterGnssStatusCallback((GnssStatus.Callback) gnssCallback);
			gnssCallback = null;
		}
		if (gpsStatusListener != null) {
			locationManager.removeGpsStatusListener(gpsStatusListener);
			gpsStatusListener = null;
		}
		sensorManager.unregisterListener(this);
	}

	/**
	 * Sends the listener the data types it asks for from now on. A listener of locations is told the
	 * provider state at once.
	 */
	public synchronized void registerNavigationDataListener(NavigationDataListener listener,
			EnumSet<ListenerDataType> types) {
		listeners.put(listener, EnumSet.copyOf(types));
		if (types.contains(ListenerDataType.LOCATION_UPDATES)) {
			listener.onProviderStateChange(providerState);
		}
	}

	/**
	 * Sends the listener nothing more; a listener that is not registered is ignored.
	 */
	public synchronized void unregisterNavigationDataListener(NavigationDataListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Sends the last fix, if any, and the provider state to the listeners of locations at once.
	 */
	public synchronized void forceUpdateLocation() {
		if (lastLocation != null) {
			for (NavigationDataListener listener : listenersOf(ListenerDataType.LOCATION_UPDATES)) {
				listener.onCurrentLocationChanged(lastLocation);
			}
		}
		for (NavigationDataListener listener : listenersOf(ListenerDataType.LOCATION_UPDATES)) {
			listener.onProviderStateChange(providerState);
		}
	}

	/** A copy, so that a listener may unregister while it is called */
	private synchronized NavigationDataListener[] listenersOf(ListenerDataType type) {
		List<NavigationDataListener> found = new ArrayList<NavigationDataListener>();
		for (Map.Entry<NavigationDataListener, EnumSet<ListenerDataType>> entry : listeners.entrySet()) {
			if (entry.getValue().contains(type)) {
				found.add(entry.getKey());
			}
		}
		return found.toArray(new NavigationDataListener[found.size()]);
	}

	private ProviderState stateOf(Location location) {
		return location.hasAccuracy() && location.getAccuracy() <= GOOD_FIX_ACCURACY ? ProviderState.GOOD_FIX
				: ProviderState.BAD_FIX;
	}

	private void setProviderState(ProviderState state) {
		if (state != providerState) {
			providerState = state;
			for (NavigationDataListener listener : listenersOf(ListenerDataType.LOCATION_UPDATES)) {
				listener.onProviderStateChange(state);
			}
		}
	}

	private void sendStatus(int event, GpsStatus status) {
		for (NavigationDataListener listener : listenersOf(ListenerDataType.GPS_STATUS_UPDATES)) {
			listener.onProviderStatusChanged(event, status);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		lastLocation = location;
		setProviderState(stateOf(location));
		for (NavigationDataListener listener : listenersOf(ListenerDataType.LOCATION_UPDATES)) {
			listener.onCurrentLocationChanged(location);
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		setProviderState(ProviderState.NO_FIX);
	}

	@Override
	public void onProviderDisabled(String provider) {
		lastLocation = null;
		setProviderState(ProviderState.DISABLED);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			for (NavigationDataListener listener : listenersOf(ListenerDataType.COMPASS_UPDATES)) {
				listener.onCurrentHeadingChanged(event.values[0], event.accuracy);
			}
		} else {
			for (NavigationDataListener listener : listenersOf(ListenerDataType.ACCELEROMETER_UPDATES)) {
				listener.onAccelerationChanged(event.values[0], event.values[1], event.values[2], event.accuracy);
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
