package com.lanbetor.defisgpto.util;

import android.location.Location;

import com.google.android.maps.GeoPoint;

/**
 * Conversions between Android locations and map points.
 */
public class LocationUtils {

	/**
	 * @return the map point of the location, in microdegrees
	 */
	public static GeoPoint getGeoPoint(Location location) {
		return new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
	}

	/**
	 * @return whether the point lies within the latitudes and longitudes of the earth
	 */
	public static boolean isValidGeoPoint(GeoPoint point) {
		return Math.abs(point.getLatitudeE6()) <= 90000000 && Math.abs(point.getLongitudeE6()) <= 180000000;
	}
}
