package com.lanbetor.defisgpto.util;

import com.google.android.maps.GeoPoint;

/**
 * An area of the map in microdegrees. As in android.graphics.Rect, top is lower than bottom: top
 * is the southern latitude and left the western longitude.
 */
public class GeoRect {

	public int top, bottom, left, right;

	/**
	 * The area of the given spans around the centre.
	 */
	public GeoRect(GeoPoint center, int latitudeSpan, int longitudeSpan) {
		top = center.getLatitudeE6() - latitudeSpan / 2;
		bottom = center.getLatitudeE6() + latitudeSpan / 2;
		left = center.getLongitudeE6() - longitudeSpan / 2;
		right = center.getLongitudeE6() + longitudeSpan / 2;
	}

	/**
	 * @return whether the point lies in the area
	 */
	public boolean contains(GeoPoint point) {
		return point.getLatitudeE6() >= top && point.getLatitudeE6() <= bottom && point.getLongitudeE6() >= left
				&& point.getLongitudeE6() <= right;
	}
}
