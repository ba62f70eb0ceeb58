package com.google.android.maps;

import android.graphics.Point;

/**
 * STAND-IN for Google Maps v1's Projection (not the real library): between positions and the
 * pixels of a MapView.
 */
public interface Projection {

	/** @return the pixel of the point on the view, in out when it is not null */
	Point toPixels(GeoPoint point, Point out);

	/** @return the position at that pixel of the view */
	GeoPoint fromPixels(int x, int y);
}
