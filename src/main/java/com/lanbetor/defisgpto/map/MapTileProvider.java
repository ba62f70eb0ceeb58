/*
 * Builds an osmdroid provider array and appends a module that reads tiles from a local cache
 * folder. The convenience constructors fill in the default tile source and a receiver that wraps
 * the Android context. The last constructor passes the source and receiver to the array base
 * class, then appends a MapTileFileProvider that gets both of them and the folder.
 */
package com.lanbetor.defisgpto.map;

import android.content.Context;

import java.io.File;

import org.osmdroid.tileprovider.IMapTileProviderCallback;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

public class MapTileProvider extends MapTileProviderArray implements
        IMapTileProviderCallback {


    public MapTileProvider(final Context pContext, final File aCacheDirectory) {
        this(pContext, TileSourceFactory.DEFAULT_TILE_SOURCE,  aCacheDirectory);
    }

    public MapTileProvider(final Context pContext,
                                         final ITileSource aTileSource, final File aCacheDirectory) {
        // The context is wrapped once here, and the same receiver is handed to both the array and
        // the file module.
        this(new SimpleRegisterReceiver(pContext), aTileSource, aCacheDirectory);
    }

    public MapTileProvider(final IRegisterReceiver pRegisterReceiver,
                                         final ITileSource aTileSource, final File aCacheDirectory) {
        super(aTileSource, pRegisterReceiver);

        // Cache manager
        final MapTileFileProvider mapTileFileSystemProvider = new MapTileFileProvider(
                pRegisterReceiver, aTileSource, aCacheDirectory);
        // Java runs super() first, so the inherited list can only be extended after it returns,
        // and the file module is appended then.
        mTileProviderList.add(mapTileFileSystemProvider);
    }
}
