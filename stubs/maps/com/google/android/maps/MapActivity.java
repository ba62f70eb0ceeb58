package com.google.android.maps;

import android.app.Activity;

/**
 * STAND-IN for Google Maps v1's MapActivity (not the real library, which no registry serves): the
 * activity that holds a MapView. Only the members that the app calls.
 */
public abstract class MapActivity extends Activity {

	/** @return whether the map shows a route */
	protected abstract boolean isRouteDisplayed();
}
