package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ZoomButtonsController;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for Google Maps v1's MapView (not the real library, which no registry serves, and whose
 * map tiles come from a service): it draws no base map. Centre, zoom, spans and the Mercator
 * projection are worked out for the view's size, so that overlays land where their points are, and
 * the overlays are drawn. Only the members that the app calls.
 */
public class MapView extends ViewGroup {

	private static final int TILE_SIZE = 256;

	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;

	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private boolean satellite;
	private ZoomButtonsController zoomButtonsController;

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MapView(Context context, String apiKey) {
		this(context, null, 0);
	}

	public int getZoomLevel() {
		return zoom;
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public boolean isSatellite() {
		return satellite;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		postInvalidate();
	}

	/** Shows no zoom controls either way */
	public void setBuiltInZoomControls(boolean on) {
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	/** @return the latitude shown from the top to the bottom of the view, in microdegrees */
	public int getLatitudeSpan() {
		Projection projection = getProjection();
		return projection.fromPixels(0, 0).getLatitudeE6() - projection.fromPixels(0, getHeight()).getLatitudeE6();
	}

	/** @return the longitude shown from the left to the right of the view, in microdegrees */
	public int getLongitudeSpan() {
		Projection projection = getProjection();
		return projection.fromPixels(getWidth(), 0).getLongitudeE6() - projection.fromPixels(0, 0).getLongitudeE6();
	}

	public ZoomButtonsController getZoomButtonsController() {
		if (zoomButtonsController == null) {
			zoomButtonsController = new ZoomButtonsController(this);
		}
		return zoomButtonsController;
	}

	/** @return the Mercator projection of the current centre and zoom on this view */
	public Projection getProjection() {
		final double size = (double) TILE_SIZE * (1 << zoom);
		final double centerX = worldX(center, size), centerY = worldY(center, size);
		return new Projection() {
			@Override
			public Point toPixels(GeoPoint point, Point out) {
				Point pixel = out != null ? out : new Point();
				pixel.set((int) Math.round(worldX(point, size) - centerX + getWidth() / 2.0),
						(int) Math.round(worldY(point, size) - centerY + getHeight() / 2.0));
				return pixel;
			}

			@Override
			public GeoPoint fromPixels(int x, int y) {
				double longitude = ((x - getWidth() / 2.0 + centerX) / size - 0.5) * 360;
				double mercator = (0.5 - (y - getHeight() / 2.0 + centerY) / size) * 2 * Math.PI;
				double latitude = Math.toDegrees(Math.atan(Math.sinh(mercator)));
				return new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
			}
		};
	}

	private static double worldX(GeoPoint point, double size) {
		return (point.getLongitudeE6() / 1E6 / 360 + 0.5) * size;
	}

	private static double worldY(GeoPoint point, double size) {
		double sin = Math.sin(Math.toRadians(point.getLatitudeE6() / 1E6));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}
}
