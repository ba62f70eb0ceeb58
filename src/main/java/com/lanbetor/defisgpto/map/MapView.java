package com.lanbetor.defisgpto.map;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class MapView extends com.google.android.maps.MapView {
	/**
	 * Defaults of 0 and Integer.MAX_VALUE leave every zoom level allowed.
	 */
	private int minimumZoomLevel = 0; // by default no minimum zoom
										// level

    private int maximumZoomLevel = Integer.MAX_VALUE; // by default no
									// maximum zoom level

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MapView(Context context, String apiKey) {
		super(context, apiKey);
	}

	/**
	 * @return The minimum zoom level that this MapView will support.
	 */
	public int getMinimumZoomLevel() {
		return minimumZoomLevel;
	}

	/**
	 * This runs on every draw and moves one zoom level per pass, so a zoom several levels out of
	 * range takes several draws to correct.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Prevent the map from being zoomed out past minZoomLevel
		if (getZoomLevel() < minimumZoomLevel)
			getController().zoomIn();

        // Prevent the map from being zoomed past maxZoomLevel
        if (getZoomLevel() > maximumZoomLevel) {
            getController().zoomOut();
        }
		super.dispatchDraw(canvas);
	}

	/**
	 * Set a minimum zoom level for the MapView.
	 * 
	 * @param zoom
	 *            The new minimum zoom level.
	 */
	public void setMinimumZoomLevel(int zoom) {
		minimumZoomLevel = zoom;
		// Do the initial zoom
		if (getZoomLevel() < minimumZoomLevel)
			getController().setZoom(minimumZoomLevel);
	}

    public int getMaximumZoomLevel() {
        return maximumZoomLevel;
    }

    /**
     * Unlike the per-draw check, this jumps straight to the new limit.
     */
    public void setMaximumZoomLevel(int zoom) {
        maximumZoomLevel = zoom;
        if (getZoomLevel() > maximumZoomLevel)
            getController().setZoom(maximumZoomLevel);
    }

}
