package com.lanbetor.defisgpto.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.lanbetor.defisgpto.R;
import com.lanbetor.defisgpto.content.parcel.ParcelGameLocation;
import com.lanbetor.defisgpto.util.LocationUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the game over the map: the markers of the locations, the line from my location to the
 * target, and my location as an arrow turned by steps of 20 degrees to my heading.
 */
public class MapOverlay extends Overlay {

	private final Drawable[] arrows;
	private final Drawable pushpin;
	private final Paint linePaint = new Paint();
	private final List<ParcelGameLocation> locations = new ArrayList<ParcelGameLocation>();
	private Location myLocation;
	private Location destination;
	private int headingStep = 0;

	public MapOverlay(Context context) {
		Resources resources = context.getResources();
		int[] arrowIds = { R.drawable.arrow_0, R.drawable.arrow_20, R.drawable.arrow_40, R.drawable.arrow_60,
				R.drawable.arrow_80, R.drawable.arrow_100, R.drawable.arrow_120, R.drawable.arrow_140,
				R.drawable.arrow_160, R.drawable.arrow_180, R.drawable.arrow_200, R.drawable.arrow_220,
				R.drawable.arrow_240, R.drawable.arrow_260, R.drawable.arrow_280, R.drawable.arrow_300,
				R.drawable.arrow_320, R.drawable.arrow_340 };
		arrows = new Drawable[arrowIds.length];
		for (int i = 0; i < arrowIds.length; i++) {
			arrows[i] = resources.getDrawable(arrowIds[i]);
		}
		pushpin = resources.getDrawable(R.drawable.green_pushpin);
		linePaint.setColor(resources.getColor(R.color.red));
		linePaint.setStrokeWidth(4f);
		linePaint.setAntiAlias(true);
	}

	/**
	 * Sets my location, or none with null.
	 */
	public void setMyLocation(Location location) {
		myLocation = location;
	}

	/**
	 * Sets my heading in degrees.
	 * 
	 * @return true when the arrow drawn changes
	 */
	public boolean setHeading(float heading) {
		int step = Math.round(((heading % 360 + 360) % 360) / 20) % arrows.length;
		boolean changed = step != headingStep;
		headingStep = step;
		return changed;
	}

	/**
	 * Draws a line from my location to this target.
	 */
	public void setDestination(Location location) {
		destination = location;
	}

	/**
	 * Removes the line to the target.
	 */
	public void clearDestination() {
		destination = null;
	}

	/**
	 * Adds the marker of a location.
	 */
	public void addLocation(ParcelGameLocation location) {
		locations.add(location);
	}

	/**
	 * Removes the markers of all locations.
	 */
	public void clearLocations() {
		locations.clear();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		Projection projection = mapView.getProjection();
		Point me = myLocation != null ? projection.toPixels(LocationUtils.getGeoPoint(myLocation), null) : null;
		if (me != null && destination != null) {
			Point target = projection.toPixels(LocationUtils.getGeoPoint(destination), null);
			canvas.drawLine(me.x, me.y, target.x, target.y, linePaint);
		}
		for (ParcelGameLocation location : locations) {
			Point point = projection.toPixels(LocationUtils.getGeoPoint(location.getLocation()), null);
			// The pin's foot stands on the location
			pushpin.setBounds(point.x - pushpin.getIntrinsicWidth() / 2, point.y - pushpin.getIntrinsicHeight(),
					point.x + pushpin.getIntrinsicWidth() / 2, point.y);
			pushpin.draw(canvas);
		}
		if (me != null) {
			Drawable arrow = arrows[headingStep];
			arrow.setBounds(me.x - arrow.getIntrinsicWidth() / 2, me.y - arrow.getIntrinsicHeight() / 2,
					me.x + arrow.getIntrinsicWidth() / 2, me.y + arrow.getIntrinsicHeight() / 2);
			arrow.draw(canvas);
		}
	}
}
