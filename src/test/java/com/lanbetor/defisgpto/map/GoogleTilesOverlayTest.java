package com.lanbetor.defisgpto.map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.lanbetor.defisgpto.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.views.util.Mercator;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Offline tiles: a tile file in the tiles folder, laid out as osmdroid reads it, is drawn on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleTilesOverlayTest {

	@Test
	public void tileOfTheTilesFolderIsDrawnOnTheMap() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		android.graphics.Point tile = Mercator.projectGeoPoint(45.7772, 4.855, 16, null);
		File tileFile = new File(new FileUtils().buildExternalDirectoryPath("tiles"), "16/" + tile.x + "/" + tile.y + ".png");
		tileFile.getParentFile().mkdirs();
		FileOutputStream output = new FileOutputStream(tileFile);
		Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, output);
		output.close();

		// As GameActivity.initMapView makes them
		MapTileProvider provider = new MapTileProvider(context, new XYTileSource("", ResourceProxy.string.unknown, 15,
				21, 256, ".png", "http://otile4.mqcdn.com/tiles/1.0.0/osm/"), tileFile.getParentFile().getParentFile()
				.getParentFile());
		GoogleTilesOverlay overlay = new GoogleTilesOverlay(provider, context);
		MapView mapView = new MapView(context, "key");
		mapView.getOverlays().add(overlay);
		mapView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		mapView.layout(0, 0, 480, 480);
		mapView.getController().setCenter(new GeoPoint(45777200, 4855000));
		mapView.getController().setZoom(16);

		String drawn = "";
		for (int i = 0; i < 50 && !drawn.contains(tileFile.getPath()); i++) {
			Canvas canvas = new Canvas(Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888));
			mapView.draw(canvas);
			drawn = shadowOf(canvas).getDescription();
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(drawn, drawn.contains(tileFile.getPath()));
	}
}
