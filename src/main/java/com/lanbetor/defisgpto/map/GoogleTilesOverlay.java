package com.lanbetor.defisgpto.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.util.Mercator;

/**
 * Draws the tiles of an osmdroid tile provider over the map, at the map's zoom level and position.
 * The map is drawn again when a requested tile arrives.
 */
public class GoogleTilesOverlay extends Overlay {

	private final MapTileProviderBase tileProvider;
	/** The map last drawn on, drawn again when a tile arrives */
	private MapView mapView;

	public GoogleTilesOverlay(MapTileProviderBase tileProvider, Context context) {
		this.tileProvider = tileProvider;
		tileProvider.setTileRequestCompleteHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (mapView != null) {
					mapView.postInvalidate();
				}
			}
		});
	}

	/**
	 * @return the lowest zoom level of the tiles
	 */
	public int getMinimumZoomLevel() {
		return tileProvider.getMinimumZoomLevel();
	}

	/**
	 * @return the highest zoom level of the tiles
	 */
	public int getMaximumZoomLevel() {
		return tileProvider.getMaximumZoomLevel();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		this.mapView = mapView;
		int zoom = mapView.getZoomLevel();
		if (shadow || zoom < getMinimumZoomLevel() || zoom > getMaximumZoomLevel()) {
			return;
		}
		Projection projection = mapView.getProjection();
		Point first = tileOf(projection.fromPixels(0, 0), zoom);
		Point last = tileOf(projection.fromPixels(mapView.getWidth(), mapView.getHeight()), zoom);
		tileProvider.ensureCapacity((last.x - first.x + 1) * (last.y - first.y + 1));
		Point corner = new Point(), opposite = new Point();
		for (int x = first.x; x <= last.x; x++) {
			for (int y = first.y; y <= last.y; y++) {
				Drawable tile = tileProvider.getMapTile(new MapTile(zoom, x, y));
				if (tile != null) {
					projection.toPixels(cornerOf(x, y, zoom), corner);
					projection.toPixels(cornerOf(x + 1, y + 1, zoom), opposite);
					tile.setBounds(corner.x, corner.y, opposite.x, opposite.y);
					tile.draw(canvas);
				}
			}
		}
	}

	private static Point tileOf(GeoPoint point, int zoom) {
		return Mercator.projectGeoPoint(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6, zoom, null);
	}

	/** The north-west corner of a tile */
	private static GeoPoint cornerOf(int x, int y, int zoom) {
		return new GeoPoint((int) (Mercator.tile2lat(y, zoom) * 1E6), (int) (Mercator.tile2lon(x, zoom) * 1E6));
	}
}
