/*
 * Serves map tiles from files under one folder as an osmdroid module provider. The base class runs
 * TileLoader instances on a thread pool with a bounded pending queue, and each loader turns a
 * request into a file path through the current tile source. The source sits in an AtomicReference,
 * so setTileSource can swap it while loader threads read it. A null source makes the zoom bounds
 * fall back to 0 and 22 and makes every load return null. Files older than the maximum age are
 * still returned, with their drawable flagged as expired.
 */
package com.lanbetor.defisgpto.map;

import android.graphics.drawable.Drawable;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.MapTileFileStorageProviderBase;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads tiles from a folder on the sd card. The files cached on the sd card will expire - as soon
 * as one is loaded it will be checked to see if it has expired. An expired tile is still returned,
 * but its drawable is marked as expired.
 *
 */
public class MapTileFileProvider extends MapTileFileStorageProviderBase {

    private static final Logger logger = LoggerFactory.getLogger(MapTileFileProvider.class);
    /**
     * Default cache lifetime is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, and the L suffix keeps
     * the product in long arithmetic.
     */
    private static final long ONE_WEEK_MILLIS = 7L * 24 * 60 * 60 * 1000;

    /**
     * Loader threads read this field and setTileSource writes it, so the atomic reference gives
     * each read a whole, current value.
     */
    private final AtomicReference<ITileSource> mTileSource = new AtomicReference<ITileSource>();
    private final long mMaximumCachedFileAge;
    private final File mFolder;

    public MapTileFileProvider(final IRegisterReceiver aRegisterReceiver, final File aFolder) {
        this(aRegisterReceiver, TileSourceFactory.DEFAULT_TILE_SOURCE, aFolder);
    }

    public MapTileFileProvider(IRegisterReceiver aRegisterReceiver,
                               final ITileSource aTileSource, final File aFolder) {
        this(aRegisterReceiver, aTileSource, aFolder, ONE_WEEK_MILLIS);
    }

    public MapTileFileProvider(final IRegisterReceiver aRegisterReceiver,
                               final ITileSource aTileSource, final File aFolder,
                               final long aMaximumCachedFileAge) {
        // 8 loader threads, at most 40 pending requests
        this(aRegisterReceiver, aTileSource, aFolder, aMaximumCachedFileAge, 8, 40);
    }

    public MapTileFileProvider(final IRegisterReceiver aRegisterReceiver,
                               final ITileSource aTileSource, final File aFolder,
                               final long aMaximumCachedFileAge, int pThreadPoolSize, int pPendingQueueSize) {
        super(aRegisterReceiver, pThreadPoolSize, pPendingQueueSize);
        setTileSource(aTileSource);
        mFolder = aFolder;
        mMaximumCachedFileAge = aMaximumCachedFileAge;
    }


    @Override
    public boolean getUsesDataConnection() {
        // Only local files are read, so this module never needs a network connection.
        return false;
    }

    @Override
    protected String getName() {
        return "File System Cache Provider";
    }

    @Override
    protected String getThreadGroupName() {
        return "filesystem";
    }

    @Override
    protected Runnable getTileLoader() {
        // Each call builds a new loader with the same folder, and the loader reads mTileSource
        // from this outer instance each time it loads a tile.
        return new TileLoader(mFolder);
    }

    @Override
    public int getMinimumZoomLevel() {
        final ITileSource tileSource = mTileSource.get();
        return tileSource != null ? tileSource.getMinimumZoomLevel() : 0;
    }

    @Override
    public int getMaximumZoomLevel() {
        final ITileSource tileSource = mTileSource.get();
        // With no source set, the bounds default to the range 0 to 22.
        return tileSource != null ? tileSource.getMaximumZoomLevel() : 22;
    }

    @Override
    public void setTileSource(final ITileSource aTileSource) {
        mTileSource.set(aTileSource);
    }

    protected class TileLoader extends MapTileModuleProviderBase.TileLoader {

        private final File mFolder;

        public TileLoader(final File aFolder) {
            super();
            mFolder = aFolder;
        }

        @Override
        public Drawable loadTile(final MapTileRequestState pState) throws CantContinueException {

            // The source is read once per load, so the path and the decoding both use the same
            // source even if it is swapped during the call.
            final ITileSource tileSource = mTileSource.get();
            if (tileSource == null) {
                return null;
            }

            final MapTile tile = pState.getMapTile();

            // With no storage available, the request ends with null, the same result as a missing
            // file.
            if (!getSdCardAvailable()) {
                logger.debug("No sdcard - do nothing for tile: " + tile);
                return null;
            }

            // Check the tile source to see if its file is available and if so, then render the
            // drawable and return the tile
            final File file = new File(mFolder.getAbsolutePath(),
                    tileSource.getTileRelativeFilenameString(tile));

            logger.debug("Tile: " + tile);
            if (file.exists()) {
                try {
                    final Drawable drawable = tileSource.getDrawable(file.getPath());

                    // Check to see if file has expired
                    final long now = System.currentTimeMillis();
                    final long lastModified = file.lastModified();
                    // For example, with the one-week default, a file last modified eight days ago
                    // is older than now minus 604,800,000 ms, so it is flagged. File.lastModified
                    // returns 0 when the time cannot be read, so such a file counts as expired
                    // unless the maximum age exceeds the current time.
                    final boolean fileExpired = lastModified < now - mMaximumCachedFileAge;

                    if (fileExpired) {
                        logger.debug("Tile expired: " + tile);
                        // -1 marks the drawable as expired
                        drawable.setState(new int[] { -1 });
                    }

                    return drawable;
                } catch (final BitmapTileSourceBase.LowMemoryException e) {
                    logger.warn("LowMemoryException downloading MapTile: " + tile + " : " + e);
                    // Low memory is not swallowed: it is rethrown as the checked
                    // CantContinueException that loadTile declares, instead of returning null.
                    throw new CantContinueException(e);
                }
            } else {
                logger.debug("No file for tile: " + file.getAbsolutePath());
            }

            // This is reached only when the file does not exist, and null tells the caller that
            // this module has no tile for the request.
            return null;
        }
    }
}
