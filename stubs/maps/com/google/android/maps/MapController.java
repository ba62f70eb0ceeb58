package com.google.android.maps;

/**
 * STAND-IN for Google Maps v1's MapController (not the real library): moves and zooms a MapView,
 * without animation.
 */
public class MapController {

	private static final int MIN_ZOOM = 1, MAX_ZOOM = 22;

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		mapView.postInvalidate();
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/** @return the zoom level set, kept between 1 and 22 */
	public int setZoom(int zoomLevel) {
		mapView.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		mapView.postInvalidate();
		return mapView.zoom;
	}

	/** @return whether the zoom changed */
	public boolean zoomIn() {
		int zoom = mapView.zoom;
		return setZoom(zoom + 1) != zoom;
	}

	/** @return whether the zoom changed */
	public boolean zoomOut() {
		int zoom = mapView.zoom;
		return setZoom(zoom - 1) != zoom;
	}

	/**
	 * Zooms in as far as the view still shows both spans, in microdegrees.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int zoom = MAX_ZOOM;
		setZoom(zoom);
		while (zoom > MIN_ZOOM && (mapView.getLatitudeSpan() < latSpanE6 || mapView.getLongitudeSpan() < lonSpanE6)) {
			setZoom(--zoom);
		}
	}
}
