package com.lanbetor.defisgpto.util;

import android.graphics.Point;

/**
 * Plane geometry on points.
 */
public class GeometryUtils {

	/**
	 * @return the distance between the two points
	 */
	public static double distance(Point a, Point b) {
		return Math.hypot(a.x - b.x, a.y - b.y);
	}

	/**
	 * @return whether the point lies in the circle or on its edge
	 */
	public static boolean isInsideCircle(Point point, Point center, int radius) {
		return distance(point, center) <= radius;
	}

	/**
	 * @return the point of the circle on the way from its centre to the given point
	 */
	public static Point nearestCirclePoint(Point point, Point center, int radius) {
		double distance = distance(point, center);
		return new Point((int) Math.round(center.x + (point.x - center.x) * radius / distance),
				(int) Math.round(center.y + (point.y - center.y) * radius / distance));
	}
}
