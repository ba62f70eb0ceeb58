package com.google.android.maps;

import android.graphics.Canvas;

/**
 * STAND-IN for Google Maps v1's Overlay (not the real library): what a MapView draws over its map.
 */
public abstract class Overlay {

	/**
	 * Draws on the map; MapView calls it on each draw.
	 */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
