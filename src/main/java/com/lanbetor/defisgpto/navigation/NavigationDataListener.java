package com.lanbetor.defisgpto.navigation;

import android.location.GpsStatus;
import android.location.Location;

/**
 * Receives the navigation data that a NavigationDataHub gathers from the device, on the main thread.
 */
public interface NavigationDataListener {

	/**
	 * State of the GPS location provider.
	 */
	enum ProviderState {
		/** The provider is off, or the app may not use it */
		DISABLED,
		/** No fix since the provider started */
		NO_FIX,
		/** The last fix is too inaccurate to play */
		BAD_FIX,
		/** The last fix is accurate enough to play */
		GOOD_FIX
	}

	/**
	 * Called when the provider state changes, and when the listener registers for locations.
	 */
	void onProviderStateChange(ProviderState state);

	/**
	 * Called with each new fix.
	 */
	void onCurrentLocationChanged(Location location);

	/**
	 * Called with each compass reading: the heading in degrees from the north, and the sensor's
	 * accuracy.
	 */
	void onCurrentHeadingChanged(double heading, int accuracy);

	/**
	 * Called with each accelerometer reading, in m/s², and the sensor's accuracy.
	 */
	void onAccelerationChanged(float x, float y, float z, int accuracy);

	/**
	 * Called with each GPS status event (a GpsStatus.GPS_EVENT_* value) and the satellites' status.
	 */
	void onProviderStatusChanged(int event, GpsStatus status);
}
