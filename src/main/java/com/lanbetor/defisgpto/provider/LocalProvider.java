/*
 * Exposes a local SQLite database through Android content URIs with five tables: users, games,
 * game_locations, game_params and game_location_params. The UriMatcher turns each URI into a code
 * for a whole table or for one row, and every operation switches on that code to pick its table.
 * The platform calls onCreate before any other callback, and it opens the shared db handle that
 * all the other methods use. Inserts go through insertType, which hands off to a per-table method
 * that checks a required key and builds the new row's URI. Each write then notifies observers of
 * the URI it was given.
 */
package com.lanbetor.defisgpto.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lanbetor.defisgpto.content.ProviderGameColumns;
import com.lanbetor.defisgpto.content.ProviderGameLocationColumns;
import com.lanbetor.defisgpto.content.ProviderGameLocationParamColumns;
import com.lanbetor.defisgpto.content.ProviderGameParamColumns;
import com.lanbetor.defisgpto.content.ProviderUserColumns;
import com.lanbetor.defisgpto.util.api.ApiFeatures;

import java.sql.SQLException;

public class LocalProvider extends ContentProvider {
    private final static String TAG = LocalProvider.class.getSimpleName();

    private static final String DATABASE_NAME = "defispgpto.db";
    /**
     * Raising this above 4 calls onUpgrade, which does nothing for an old version of 4 or more, so
     * a new schema step would have to be added there.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String GAMES_TABLE = "games";
    private static final String USERS_TABLE = "users";
    private static final String GAME_LOCATIONS_TABLE = "game_locations";
    private static final String GAME_PARAMS_TABLE = "game_params";
    private static final String GAME_LOCATION_PARAMS_TABLE = "game_location_params";
    /**
     * Codes returned by urlMatcher. Odd codes stand for a whole table and even codes for a single
     * row of the same table.
     */
    private static final int USERS = 1;
    private static final int USERS_ID = 2;
    private static final int GAMES = 3;
    private static final int GAMES_ID = 4;
    private static final int GAME_LOCATIONS = 5;
    private static final int GAME_LOCATIONS_ID = 6;
    private static final int GAME_PARAMS = 7;
    private static final int GAME_PARAMS_ID = 8;
    private static final int GAME_LOCATION_PARAMS = 9;
    private static final int GAME_LOCATION_PARAMS_ID = 10;

    /**
     * Opened once in onCreate and then shared by every query and write. It stays null if the
     * database could not be opened.
     */
    private SQLiteDatabase db;

    private final UriMatcher urlMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);
    {
        urlMatcher.addURI(LocalProviderUtils.AUTHORITY, "users", USERS);
        urlMatcher.addURI(LocalProviderUtils.AUTHORITY, "users/#", USERS_ID);
        urlMatcher.addURI(LocalProviderUtils.AUTHORITY, "games", GAMES);
        urlMatcher.addURI(LocalProviderUtils.AUTHORITY, "games/#", GAMES_ID);
        urlMatcher.addURI(LocalProviderUtils.AUTHORITY, "gamelocations", GAME_LOCATIONS);
        urlMatcher.addURI(LocalProviderUtils.AUTHORITY, "gamelocations/#", GAME_LOCATIONS_ID);
        urlMatcher.addURI(LocalProviderUtils.AUTHORITY, "gameparams", GAME_PARAMS);
        urlMatcher.addURI(LocalProviderUtils.AUTHORITY, "gameparams/#", GAME_PARAMS_ID);
        urlMatcher.addURI(LocalProviderUtils.AUTHORITY, "gamelocationparams", GAME_LOCATION_PARAMS);
        urlMatcher.addURI(LocalProviderUtils.AUTHORITY, "gamelocationparams/#", GAME_LOCATION_PARAMS_ID);
    }

    /**
     * This class helps open, create, and upgrade the database file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            // Passing DATABASE_VERSION makes SQLiteOpenHelper call onCreate for a new file, or
            // onUpgrade when the stored version is lower.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Every table gets an autoincrement _id. The links between tables (user_id, game_id,
            // location_id) are plain integers with no foreign-key constraint, so deleting a parent
            // row leaves its children in place.
            db.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " firstname TEXT,"
                    + " lastname TEXT,"
                    + " company TEXT,"
                    + " splashscreen TEXT,"
                    + " theme TEXT"
                    + ");");
            db.execSQL("CREATE TABLE games (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " user_id INTEGER,"
                    + " name TEXT,"
                    + " type INTEGER"
                    + ");");
            db.execSQL("CREATE TABLE game_locations (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " game_id INTEGER,"
                    + " name TEXT,"
                    + " longitude INTEGER,"
                    + " latitude INTEGER,"
                    + " radius INTEGER"
                    + ");");
            db.execSQL("CREATE TABLE game_params (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " game_id INTEGER,"
                    + " key TEXT,"
                    + " value TEXT"
                    + ");");
            db.execSQL("CREATE TABLE game_location_params (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " location_id INTEGER,"
                    + " key TEXT,"
                    + " value TEXT"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // For example, an upgrade from 3 to 4 drops all five tables and rebuilds them empty
            // through onCreate, losing every stored row.
            if (oldVersion < 4) {
                Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
                db.execSQL("DROP TABLE IF EXISTS users");
                db.execSQL("DROP TABLE IF EXISTS games");
                db.execSQL("DROP TABLE IF EXISTS game_locations");
                db.execSQL("DROP TABLE IF EXISTS game_params");
                db.execSQL("DROP TABLE IF EXISTS game_location_params");
                onCreate(db);
            }
        }
    }

    /** {@inheritDoc} */
    public boolean onCreate() {
        DatabaseHelper dbHelper = new DatabaseHelper(getContext());
        try {
            // Opening the database here also runs the helper's onCreate or onUpgrade when they are
            // needed.
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            Log.e(TAG, "Unable to open database for writing", ex);
        }
        // Returning false reports that the provider failed to start. The exception has already
        // been logged and not rethrown.
        return db != null;
    }

    /** {@inheritDoc} */
    public int delete(Uri url, String where, String[] whereArgs) {
        String table;
        boolean needsVacuum = false;
        // Only collection URIs are accepted, so a single-row URI such as users/3 throws. To remove
        // one row, pass a where such as "_id=?" to the collection URI.
        switch (urlMatcher.match(url)) {
            case USERS:
                table = USERS_TABLE;
                needsVacuum = true;
                break;
            case GAMES:
                table = GAMES_TABLE;
                needsVacuum = true;
                break;
            case GAME_LOCATIONS:
                table = GAME_LOCATIONS_TABLE;
                break;
            case GAME_PARAMS:
                table = GAME_PARAMS_TABLE;
                break;
            case GAME_LOCATION_PARAMS:
                table = GAME_LOCATION_PARAMS_TABLE;
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }
        Log.w(TAG, "provider delete in " + table + "!");
        int count = db.delete(table, where, whereArgs);
        // Observers are notified even when count is 0, and this happens before any vacuum.
        getContext().getContentResolver().notifyChange(url, null, true);

        // VACUUM rebuilds the database file to give back the space freed by the delete. It runs
        // only after deletes from users or games.
        if (needsVacuum) {
            Log.i(TAG, "Vacuuming the database");
            db.execSQL("VACUUM");
        }

        return count;
    }

    /** {@inheritDoc} */
    public String getType(Uri url) {
        // Collection URIs map to vnd.android.cursor.dir types and single-row URIs to
        // vnd.android.cursor.item types, both with a per-table subtype.
        String type;
        switch (urlMatcher.match(url)) {
            case USERS:
                type = "vnd.android.cursor.dir/vnd.isp.defisgpto.user";
                break;
            case USERS_ID:
                type = "vnd.android.cursor.item/vnd.isp.defisgpto.user";
                break;
            case GAMES:
                type = "vnd.android.cursor.dir/vnd.isp.defisgpto.game";
                break;
            case GAMES_ID:
                type = "vnd.android.cursor.item/vnd.isp.defisgpto.game";
                break;
            case GAME_LOCATIONS:
                type = "vnd.android.cursor.dir/vnd.isp.defisgpto.gamelocation";
                break;
            case GAME_LOCATIONS_ID:
                type = "vnd.android.cursor.item/vnd.isp.defisgpto.gamelocation";
                break;
            case GAME_PARAMS:
                type = "vnd.android.cursor.dir/vnd.isp.defisgpto.gameparam";
                break;
            case GAME_PARAMS_ID:
                type = "vnd.android.cursor.item/vnd.isp.defisgpto.gameparam";
                break;
            case GAME_LOCATION_PARAMS:
                type = "vnd.android.cursor.dir/vnd.isp.defisgpto.gamelocationparam";
                break;
            case GAME_LOCATION_PARAMS_ID:
                type = "vnd.android.cursor.item/vnd.isp.defisgpto.gamelocationparam";
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }
        return type;
    }

    /** {@inheritDoc} */
    public Uri insert(Uri url, ContentValues initialValues) {
        Log.d(TAG, "LocalProvider.insert()");
        // A null argument becomes empty values, so it reaches the required-key check and fails
        // with IllegalArgumentException rather than inserting a blank row.
        ContentValues values = (initialValues != null) ? initialValues : new ContentValues();
        int match = urlMatcher.match(url);
        Uri ret = null;
        try {
            // A SQLException from the per-table insert is printed and null is returned.
            // IllegalArgumentException for a missing key or an unknown URI reaches the caller.
            ret = insertType(url, match, values);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Common method for insertion
     */
    private Uri insertType(Uri url, int type, ContentValues values) throws SQLException {
        Uri ret;
        // Only collection URIs can be inserted into. The new row's URI comes from each insert
        // method, not from url.
        switch (type) {
            case USERS:
                ret = insertUser(url, values);
                break;
            case GAMES:
                ret = insertGame(url, values);
                break;
            case GAME_LOCATIONS:
                ret = insertGameLocation(url, values);
                break;
            case GAME_PARAMS:
                ret = insertGameParam(url, values);
                break;
            case GAME_LOCATION_PARAMS:
                ret = insertGameLocationParam(url, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }
        return ret;
    }

    /**
     * Bulk insert method
     */
    public int bulkInsert(Uri url, ContentValues[] valuesArr) {
        Log.d(TAG, "LocalProvider.bulkInsert");
        int ret = 0;
        int failed = 0;
        try {
            // All rows share one transaction. A SQLException on one row is logged, left out of
            // the count, and the loop goes on. An IllegalArgumentException escapes before
            // setTransactionSuccessful, so endTransaction rolls back every row of the batch.
            db.beginTransaction();
            // The match is computed once for the whole batch.
            int match = urlMatcher.match(url);
            // The loop counter less the failed rows is the return value, and an empty array
            // returns 0.
            for (ret = 0; ret < valuesArr.length; ret++) {
                ContentValues values = (valuesArr[ret] != null) ? valuesArr[ret] : new ContentValues();
                try {
                    // Each successful row also calls notifyChange on url, so observers may be told
                    // once per row.
                    insertType(url, match, values);
                } catch (SQLException e) {
                    e.printStackTrace();
                    failed++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return ret - failed;
    }

    /**
     * Inserts a new user into the provider.
     */
    private Uri insertUser(Uri url, ContentValues initialValues) throws SQLException {
        // containsKey only checks that the key is present, so a key put with a null value passes
        // this check.
        boolean hasFirstname = initialValues.containsKey("firstname");
        boolean hasLastname = initialValues.containsKey("lastname");

        if (!hasFirstname || !hasLastname) {
            throw new IllegalArgumentException("firstname and lastname values required.");
        }

        // The "_id" null-column hack lets SQLite insert a row even if no other column is given.
        // db.insert returns -1 on failure, which the rowId > 0 test turns into a SQLException.
        long rowId = db.insert(USERS_TABLE, "_id", initialValues);
        if (rowId > 0) {
            // The returned URI is built from the table's CONTENT_URI plus the new row id.
            // Observers, however, are notified on the URI the caller passed in.
            Uri uri = ContentUris.appendId(ProviderUserColumns.CONTENT_URI.buildUpon(), rowId).build();
            getContext().getContentResolver().notifyChange(url, null, true);
            return uri;
        }

        throw new SQLException("Failed to insert row into " + url);
    }

    /**
     * Inserts a new game into the provider.
     */
    private Uri insertGame(Uri url, ContentValues initialValues) throws SQLException {
        // Only the key to the parent user is checked. Whether that user row exists is not checked.
        boolean hasUserId = initialValues.containsKey("user_id");

        if (!hasUserId) {
            throw new IllegalArgumentException("user_id value is required.");
        }

        long rowId = db.insert(GAMES_TABLE, "_id", initialValues);
        if (rowId > 0) {
            Uri uri = ContentUris.appendId(ProviderGameColumns.CONTENT_URI.buildUpon(), rowId).build();
            getContext().getContentResolver().notifyChange(url, null, true);
            return uri;
        }

        throw new SQLException("Failed to insert row into " + url);
    }

    /**
     * Inserts a new game location into the provider.
     */
    private Uri insertGameLocation(Uri url, ContentValues initialValues) throws SQLException {
        // Locations and game params both hang off a game through game_id, so this check matches
        // the one in insertGameParam.
        boolean hasGameId = initialValues.containsKey("game_id");

        if (!hasGameId) {
            throw new IllegalArgumentException("game_id value is required.");
        }

        long rowId = db.insert(GAME_LOCATIONS_TABLE, "_id", initialValues);
        if (rowId > 0) {
            Uri uri = ContentUris.appendId(ProviderGameLocationColumns.CONTENT_URI.buildUpon(), rowId).build();
            getContext().getContentResolver().notifyChange(url, null, true);
            return uri;
        }

        throw new SQLException("Failed to insert row into " + url);
    }

    /**
     * Inserts a new game param into the provider.
     */
    private Uri insertGameParam(Uri url, ContentValues initialValues) throws SQLException {
        boolean hasGameId = initialValues.containsKey("game_id");

        if (!hasGameId) {
            throw new IllegalArgumentException("game_id value is required.");
        }

        long rowId = db.insert(GAME_PARAMS_TABLE, "_id", initialValues);
        if (rowId > 0) {
            Uri uri = ContentUris.appendId(ProviderGameParamColumns.CONTENT_URI.buildUpon(), rowId).build();
            getContext().getContentResolver().notifyChange(url, null, true);
            return uri;
        }

        throw new SQLException("Failed to insert row into " + url);
    }

    /**
     * Inserts a new game location param into the provider.
     */
    private Uri insertGameLocationParam(Uri url, ContentValues initialValues) throws SQLException {
        // Location params link to game_locations through location_id, not game_id.
        boolean hasGameLocationId = initialValues.containsKey("location_id");

        if (!hasGameLocationId) {
            throw new IllegalArgumentException("location_id value is required.");
        }

        long rowId = db.insert(GAME_LOCATION_PARAMS_TABLE, "_id", initialValues);
        if (rowId > 0) {
            Uri uri = ContentUris.appendId(ProviderGameLocationParamColumns.CONTENT_URI.buildUpon(), rowId).build();
            getContext().getContentResolver().notifyChange(url, null, true);
            return uri;
        }

        throw new SQLException("Failed to insert row into " + url);
    }

    /** {@inheritDoc} */
    public Cursor query(Uri url, String[] projectionIn, String selection, String[] selectionArgs, String sort) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String orderBy = null;
        int match = urlMatcher.match(url);
        if (match == USERS) {
            qb.setTables(USERS_TABLE);
            // Collection queries default to ascending _id when sort is null, so rows come back in
            // insertion order.
            orderBy = (sort != null) ? sort : "_id";
        } else if (match == USERS_ID) {
            qb.setTables(USERS_TABLE);
            // Path segment 1 is the row id, and it is always digits because of the "#" pattern.
            // The selection given by the caller is still applied on top of this where. Single-row
            // queries leave orderBy null and ignore sort.
            qb.appendWhere("_id=" + url.getPathSegments().get(1));
        } else if (match == GAMES) {
            qb.setTables(GAMES_TABLE);
            orderBy = (sort != null) ? sort : "_id";
        } else if (match == GAMES_ID) {
            qb.setTables(GAMES_TABLE);
            qb.appendWhere("_id=" + url.getPathSegments().get(1));
        } else if (match == GAME_LOCATIONS) {
            qb.setTables(GAME_LOCATIONS_TABLE);
            orderBy = (sort != null) ? sort : "_id";
        } else if (match == GAME_LOCATIONS_ID) {
            qb.setTables(GAME_LOCATIONS_TABLE);
            qb.appendWhere("_id=" + url.getPathSegments().get(1));
        } else if (match == GAME_PARAMS) {
            qb.setTables(GAME_PARAMS_TABLE);
            orderBy = (sort != null) ? sort : "_id";
        } else if (match == GAME_PARAMS_ID) {
            qb.setTables(GAME_PARAMS_TABLE);
            qb.appendWhere("_id=" + url.getPathSegments().get(1));
        } else if (match == GAME_LOCATION_PARAMS) {
            qb.setTables(GAME_LOCATION_PARAMS_TABLE);
            orderBy = (sort != null) ? sort : "_id";
        } else if (match == GAME_LOCATION_PARAMS_ID) {
            qb.setTables(GAME_LOCATION_PARAMS_TABLE);
            qb.appendWhere("_id=" + url.getPathSegments().get(1));
        } else {
            throw new IllegalArgumentException("Unknown URL " + url);
        }


        // The built SQL is logged only when ApiFeatures allows SQLiteQueryBuilder to be used again
        // after buildQuery. The real query follows on the same builder.
        if (ApiFeatures.getInstance().canReuseSQLiteQueryBuilder()) {
            Log.i(TAG, "Build query: " + qb.buildQuery(projectionIn, selection, selectionArgs, null, null, orderBy, null));
        }

        Cursor c = qb.query(db, projectionIn, selection, selectionArgs, null, null, orderBy);
        // Registering url lets a cursor-based view see later notifyChange calls for this URI, such
        // as those made by insert, update and delete.
        c.setNotificationUri(getContext().getContentResolver(), url);

        return c;
    }

    /** {@inheritDoc} */
    public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
        int count;
        int match = urlMatcher.match(url);
        if (match == USERS) {
            count = db.update(USERS_TABLE, values, where, whereArgs);
        } else if (match == USERS_ID) {
            String segment = url.getPathSegments().get(1);
            // For example, users/5 with where "a=1 OR b=2" becomes "_id=5 AND (a=1 OR b=2)". The
            // parentheses keep the OR from matching rows other than 5, and an empty where leaves
            // just "_id=5".
            count = db.update(USERS_TABLE, values, "_id=" + segment
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
        } else if (match == GAMES) {
            count = db.update(GAMES_TABLE, values, where, whereArgs);
        } else if (match == GAMES_ID) {
            String segment = url.getPathSegments().get(1);
            count = db.update(GAMES_TABLE, values, "_id=" + segment
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
        } else if (match == GAME_LOCATIONS) {
            count = db.update(GAME_LOCATIONS_TABLE, values, where, whereArgs);
        } else if (match == GAME_LOCATIONS_ID) {
            String segment = url.getPathSegments().get(1);
            count = db.update(GAME_LOCATIONS_TABLE, values, "_id=" + segment
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
        } else if (match == GAME_PARAMS) {
            count = db.update(GAME_PARAMS_TABLE, values, where, whereArgs);
        } else if (match == GAME_PARAMS_ID) {
            String segment = url.getPathSegments().get(1);
            count = db.update(GAME_PARAMS_TABLE, values, "_id=" + segment
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
        } else if (match == GAME_LOCATION_PARAMS) {
            count = db.update(GAME_LOCATION_PARAMS_TABLE, values, where, whereArgs);
        } else if (match == GAME_LOCATION_PARAMS_ID) {
            String segment = url.getPathSegments().get(1);
            count = db.update(GAME_LOCATION_PARAMS_TABLE, values, "_id=" + segment
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
        } else {
            throw new IllegalArgumentException("Unknown URL " + url);
        }

        // Observers are notified after every update, even when count is 0.
        getContext().getContentResolver().notifyChange(url, null, true);
        return count;
    }

}
