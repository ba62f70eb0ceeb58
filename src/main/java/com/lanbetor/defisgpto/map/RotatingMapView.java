package com.lanbetor.defisgpto.map;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * Holds the game map and turns it with the compass while rotation is enabled. The map is laid out
 * as a square as wide as this view's diagonal and centred on it, so that the turned map still
 * covers the corners.
 */
public class RotatingMapView extends ViewGroup {

	private MapView mapView;
	private boolean rotateEnabled = false;
	private float compassBearing = 0;

	public RotatingMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Creates the map, with the key of the maps service.
	 */
	public void setApiKey(String apiKey) {
		mapView = new MapView(getContext(), apiKey);
		addView(mapView);
	}

	/**
	 * @return the map, once setApiKey has created it
	 */
	public MapView getMapview() {
		return mapView;
	}

	/**
	 * @return whether the map turns with the compass
	 */
	public boolean isRotateEnabled() {
		return rotateEnabled;
	}

	/**
	 * Makes the map turn with the compass, or shows it north up.
	 */
	public void setRotateEnabled(boolean enabled) {
		rotateEnabled = enabled;
		postInvalidate();
	}

	/**
	 * Sets the heading of the device in degrees, which is drawn at the top while rotation is enabled.
	 */
	public void setCompassBearing(float bearing) {
		compassBearing = bearing;
		if (rotateEnabled) {
			postInvalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
		if (mapView != null) {
			int side = MeasureSpec.makeMeasureSpec((int) Math.hypot(getMeasuredWidth(), getMeasuredHeight()),
					MeasureSpec.EXACTLY);
			mapView.measure(side, side);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mapView != null) {
			int left = (getWidth() - mapView.getMeasuredWidth()) / 2;
			int top = (getHeight() - mapView.getMeasuredHeight()) / 2;
			mapView.layout(left, top, left + mapView.getMeasuredWidth(), top + mapView.getMeasuredHeight());
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.save();
		if (rotateEnabled) {
			canvas.rotate(-compassBearing, getWidth() / 2f, getHeight() / 2f);
		}
		super.dispatchDraw(canvas);
		canvas.restore();
	}
}
