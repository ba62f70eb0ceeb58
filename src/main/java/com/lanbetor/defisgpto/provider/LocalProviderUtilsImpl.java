/*
 * Maps between parcel objects (users, games, game locations, game params and game location params)
 * and rows reached through an Android ContentResolver, with one content URI per kind. Each kind
 * has the same set of methods: a createContentValues that turns an object into column values for
 * insert and update, a create method that reads the cursor's current row back into an object, id
 * lookups and existence checks that open a cursor and close it in finally, list readers that walk
 * an _id-ordered cursor, and deletes. The records form a tree: users own games by user_id, games
 * own locations and params by game_id, and locations own location params by location_id. The user
 * and game deletes walk that tree so children go with their parent, and getGame with addLocations
 * builds the tree back up in memory. The only state is the ContentResolver given to the
 * constructor.
 */
package com.lanbetor.defisgpto.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Log;

import com.lanbetor.defisgpto.content.ProviderGameColumns;
import com.lanbetor.defisgpto.content.ProviderGameLocationColumns;
import com.lanbetor.defisgpto.content.ProviderGameLocationParamColumns;
import com.lanbetor.defisgpto.content.ProviderGameParamColumns;
import com.lanbetor.defisgpto.content.ProviderUserColumns;
import com.lanbetor.defisgpto.content.parcel.ParcelGame;
import com.lanbetor.defisgpto.content.parcel.ParcelGameLocation;
import com.lanbetor.defisgpto.content.parcel.ParcelGameLocationParam;
import com.lanbetor.defisgpto.content.parcel.ParcelGameParam;
import com.lanbetor.defisgpto.content.parcel.ParcelUser;

import java.util.ArrayList;
import java.util.List;

public class LocalProviderUtilsImpl implements LocalProviderUtils {

	/**
	 * Log tag for the debug traces on insert and update and for the warnings logged by the find
	 * helpers.
	 */
	private static final String TAG = LocalProviderUtilsImpl.class .getSimpleName();

	/**
	 * The one resolver that every query, insert, update and delete goes through; it is set once in
	 * the constructor.
	 */
	private final ContentResolver contentResolver;

	public LocalProviderUtilsImpl( ContentResolver contentResolver ) {
		super();
		// The resolver is kept as given, and every method dereferences it, so it must be non-null.
		this.contentResolver = contentResolver;
	}

	/**
	 * Create a value map for inserts/updates.
	 */
	@Override
	public ContentValues createContentValues( ParcelUser user ) {
		// The keys here are the same column names createUser reads, so an insert followed by
		// createUser gives back the same fields.
		ContentValues values = new ContentValues();
		// A negative id counts as unset and leaves _id out of the values. For example, id -1 puts
		// no _id, while id 5 puts _id=5, so an insert writes that exact key and an update rewrites
		// _id to the value it already has.
		if ( user.getId() >= 0 ) {
			values.put( "_id", user.getId() );
		}
		// A null field is put as a null value; createUser skips null columns on read, so the
		// ParcelUser keeps its default for that field.
		values.put( "firstname", user.getFirstName() );
		values.put( "lastname", user.getLastName() );
		values.put( "company", user.getCompany() );
		values.put( "splashscreen", user.getSplashscreen() );
		values.put( "theme", user.getTheme() );
		return values;
	}

	/**
	 * Create a {@link ParcelUser} from the current cursor row.
	 */
	@Override
	public ParcelUser createUser( Cursor cursor ) {
		// getColumnIndexOrThrow throws IllegalArgumentException when a column is absent, so the
		// cursor must carry every user column. A cursor projected to _id only, like the one
		// userExists builds, would fail here.
		final int idxId = cursor.getColumnIndexOrThrow( "_id" );
		final int idxFirstName = cursor.getColumnIndexOrThrow( "firstname" );
		final int idxLastName = cursor.getColumnIndexOrThrow( "lastname" );
		final int idxCompany = cursor.getColumnIndexOrThrow( "company" );
		final int idxSplashscreen = cursor.getColumnIndexOrThrow( "splashscreen" );
		final int idxTheme = cursor.getColumnIndexOrThrow( "theme" );

		// Each isNull check below leaves this fresh object's own value in place when the column is
		// NULL.
		final ParcelUser user = new ParcelUser();

		if ( !cursor.isNull( idxId ) ) {
			user.setId( cursor.getLong( idxId ) );
		}

		if ( !cursor.isNull( idxFirstName ) ) {
			user.setFirstName( cursor.getString( idxFirstName ) );
		}

		if ( !cursor.isNull( idxLastName ) ) {
			user.setLastName( cursor.getString( idxLastName ) );
		}

		if ( !cursor.isNull( idxCompany ) ) {
			user.setCompany( cursor.getString( idxCompany ) );
		}

		if ( !cursor.isNull( idxSplashscreen ) ) {
			user.setSplashscreen( cursor.getString( idxSplashscreen ) );
		}

		if ( !cursor.isNull( idxTheme ) ) {
			user.setTheme( cursor.getString( idxTheme ) );
		}
		return user;
	}

	/**
	 * Delete all users and all games from the database.
	 */
	@Override
	public void deleteAllUsers() {
		// A null selection removes every user row. deleteAllGames then clears every game and its
		// children regardless of owner, which also removes games whose user_id matches no user.
		contentResolver.delete( ProviderUserColumns.CONTENT_URI, null, null );
		deleteAllGames();
	}

	/**
	 * deleteAllGames(id) picks games by user_id and never reads the users table, so deleting the
	 * user row first does not stop its games from being found.
	 */
	@Override
	public void deleteUser( long id ) {
		// The id is a long, so concatenating it gives a purely numeric selection with no quoting
		// needed. The user row goes with its games and everything they hold.
		contentResolver.delete( ProviderUserColumns.CONTENT_URI, "_id=" + id, null );
		deleteAllGames( id );
	}

	/**
	 * Query for {@link ParcelUser}.
	 */
	private ParcelUser findUserBy( String select ) {
		// Returns the first matching row only. It returns null when there is no row, when the
		// resolver returns no cursor, or when a RuntimeException is thrown; the exception is
		// logged and not rethrown.
		Cursor cursor = null;

		try {
			cursor = contentResolver.query(ProviderUserColumns.CONTENT_URI, null, select, null, null);

			// A fresh cursor sits before its first row, so moveToNext lands on row one and returns
			// false on an empty result.
			if (null != cursor && cursor.moveToNext()) {
				return createUser(cursor);
			}
		} catch (RuntimeException ex) {
			Log.w(TAG, "Caught unexpected exception.", ex);
		} finally {
			if (null != cursor) {
				// Closing in finally also runs after the return inside the try, so the cursor is
				// released on every path.
				cursor.close();
			}
		}

		return null;

	}

	@Override
	public ParcelUser getUser( long id ) {
		// A negative id is treated as unset, matching createContentValues, and returns null
		// without a query.
		if ( id < 0 ) {
			return null;
		}
		// The id is a long, so the selection is a plain number; for example, 42 gives "_id=42".
		String select = "_id=" + id;
		return findUserBy( select );
	}

	@Override
	public List<ParcelUser> getAllUsers() {
		// A null selection reads every user, in _id order as set by getUsersCursor.
		final Cursor cursor = getUsersCursor( null );
		final ArrayList<ParcelUser> users = new ArrayList<ParcelUser>();
		if ( null != cursor ) {
			// Sizing the list to the row count up front avoids regrowing it while rows are added.
			users.ensureCapacity( cursor.getCount() );
			// moveToFirst is false on an empty cursor, so the result is then an empty list, never
			// null.
			if ( cursor.moveToFirst() ) {
				do {
					users.add( createUser( cursor ) );
				} while ( cursor.moveToNext() );
			}
			cursor.close();
		}

		return users;
	}

	/**
	 * Query for the user cursor.
	 */
	@Override
	public Cursor getUsersCursor( String selection ) {
		// Returns an open cursor sorted by _id that the caller owns and must close. The selection
		// is passed through as is, with no selection arguments.
		Cursor cursor = contentResolver.query( ProviderUserColumns.CONTENT_URI, null, selection, null, "_id" );

		return cursor;
	}

	@Override
	public Uri insertUser( ParcelUser user ) {
		// Logs the whole user through its toString.
		Log.d( TAG, "insertUser() : " + user );
		// Whether the insert carries an _id is decided by createContentValues from the user's id;
		// the returned Uri is whatever the provider hands back.
		return contentResolver.insert( ProviderUserColumns.CONTENT_URI, createContentValues( user ) );
	}

	/**
	 * @return true when user is already present in the DB
	 */
	@Override
	public boolean userExists( long id ) {
		// A negative id can never be stored through createContentValues, so it answers false
		// without a query.
		if ( id < 0 ) {
			return false;
		}

		Cursor cursor = null;

		try {
			// Only _id is projected because presence is all that is tested.
			final String [] projection = new String [] { "_id" };
			// Unlike findUserBy there is no catch here, so a RuntimeException reaches the caller,
			// though finally still closes the cursor.
			cursor = contentResolver.query( ProviderUserColumns.CONTENT_URI, projection, "_id=" + id, null, null );

			if ( null != cursor && cursor.moveToNext() ) {
				return true;
			}
			return false;

		} finally {
			if ( null != cursor ) {
				cursor.close();
			}
		}
	}

	@Override
	public void updateUser( ParcelUser user ) {
		Log.d( TAG, "updateUser()" );
		// The row is matched by the object's own id, so the object must carry the key it was
		// stored under, such as one read by createUser.
		contentResolver.update( ProviderUserColumns.CONTENT_URI, createContentValues( user ), "_id=" + user.getId(), null );
	}

	@Override
	public void deleteAllGames() {
		// All four tables are emptied without filters; none of these deletes looks at a parent
		// row, so their order does not matter.
		contentResolver.delete( ProviderGameColumns.CONTENT_URI, null, null );
		deleteAllGameLocations();
		deleteAllGameParams();
		deleteAllGameLocationParams();
	}

	/**
	 * Delete all {@link ParcelGame} linked to the user id given.
	 */
	@Override
	public void deleteAllGames( long userId ) {
		// The games whose user_id matches go with their params, locations and location params,
		// which are found through the games before these are removed.
		String[] args = { String.valueOf( userId ) };
		// The same one-element args array serves all three subqueries, each with a single ?
		// placeholder. For example, with userId 7 this removes every param whose game_id is the
		// _id of a game with user_id 7.
		contentResolver.delete( ProviderGameParamColumns.CONTENT_URI, "game_id IN (SELECT _id FROM games WHERE user_id=?)", args );
		// Location params are reached through game_locations, so they must be deleted before the
		// locations at the next call; if the two calls were swapped, the subquery would find no
		// locations and the params would remain.
		contentResolver.delete( ProviderGameLocationParamColumns.CONTENT_URI, "location_id IN (SELECT _id FROM game_locations"
				+ " WHERE game_id IN (SELECT _id FROM games WHERE user_id=?))", args );
		// These subqueries name the tables games and game_locations directly, so renaming those
		// tables means changing these strings.
		contentResolver.delete( ProviderGameLocationColumns.CONTENT_URI, "game_id IN (SELECT _id FROM games WHERE user_id=?)", args );
		// The games go last because all three subqueries above select through them.
		contentResolver.delete( ProviderGameColumns.CONTENT_URI, "user_id=" + userId, null );
	}

	@Override
	public void deleteGame( long id ) {
		// The game's params, locations and location params are removed with it, matched by game_id.
		contentResolver.delete( ProviderGameColumns.CONTENT_URI, "_id=" + id, null );
		contentResolver.delete( ProviderGameParamColumns.CONTENT_URI, "game_id=" + id, null );
		// Location params are found through game_locations by game_id, so they must go before
		// deleteAllGameLocations on the next line. None of these selections reads the games table,
		// so removing the game row first does no harm.
		contentResolver.delete( ProviderGameLocationParamColumns.CONTENT_URI,
				"location_id IN (SELECT _id FROM game_locations WHERE game_id=?)", new String[] { String.valueOf( id ) } );
		deleteAllGameLocations( id );	}

	/**
	 * Query for {@link ParcelGame}.
	 */
	private ParcelGame findGameBy( String select ) {
		Cursor cursor = null;

		try {
			cursor = contentResolver.query( ProviderGameColumns.CONTENT_URI, null, select, null, null );

			if ( null != cursor && cursor.moveToNext() ) {
				return createGame( cursor );
			}
		} catch ( RuntimeException ex ) {
			Log.w( TAG, "Caught unexpected exception.", ex );
		} finally {
			if ( null != cursor ) {
				cursor.close();
			}
		}

		return null;

	}

	@Override
	public ParcelGame getGame( long id ) {
		// Negative ids are treated as unset and return null without a query.
		if ( id < 0 ) {
			return null;
		}
		String select = "_id=" + id;
		return findGameBy( select );
	}

	@Override
	public ParcelGame getGame( long id, boolean addLocations ) {
		if ( id < 0 ) {
			return null;
		}
		String select = "_id=" + id;
		ParcelGame game = findGameBy( select );
		if ( addLocations && null != game ) {
			ArrayList<ParcelGameLocation> locations = new ArrayList<ParcelGameLocation>();
			// game.getId() equals id here, because the row was selected by _id.
			for ( ParcelGameLocation location : getAllGameLocations( game.getId(), addLocations ) ) {
				locations.add( location );
			}
			// The locations are copied into a fresh ArrayList before setLocations; the params
			// below are handled the same way.
			game.setLocations( locations );
			ArrayList<ParcelGameParam> params = new ArrayList<ParcelGameParam>();
			for ( ParcelGameParam param : getAllGameParams( game.getId() ) ) {
				params.add( param );
			}
			game.setParams( params );
		}
		return game;
	}

	@Override
	public List<ParcelGame> getAllGames() {
		// Reads every game of every user, ordered by _id.
		final Cursor cursor = getGamesCursor( null );
		final ArrayList<ParcelGame> games = new ArrayList<ParcelGame>();
		if ( null != cursor ) {
			games.ensureCapacity( cursor.getCount() );
			if ( cursor.moveToFirst() ) {
				do {
					games.add( createGame( cursor ) );
				} while ( cursor.moveToNext() );
			}
			cursor.close();
		}

		return games;
	}

	@Override
	public List<ParcelGame> getAllGames( long userId ) {
		// The user id is concatenated as a number; for example, 3 gives "user_id=3".
		final Cursor cursor = getGamesCursor( "user_id=" + userId );
		final ArrayList<ParcelGame> games = new ArrayList<ParcelGame>();
		if ( null != cursor ) {
			games.ensureCapacity( cursor.getCount() );
			if ( cursor.moveToFirst() ) {
				do {
					games.add( createGame( cursor ) );
				} while ( cursor.moveToNext() );
			}
			cursor.close();
		}

		return games;
	}

	/**
	 * Query for the {@link ParcelGame} cursor.
	 */
	@Override
	public Cursor getGamesCursor( String selection ) {
		// Returns an open cursor sorted by _id that the caller must close.
		Cursor cursor = contentResolver.query( ProviderGameColumns.CONTENT_URI, null, selection, null, "_id" );

		return cursor;
	}

	@Override
	public Uri insertGame( ParcelGame game ) {
		Log.d( TAG, "insertGame() : " + game );
		// The values come from createContentValues, which includes _id only for a non-negative id.
		return contentResolver.insert( ProviderGameColumns.CONTENT_URI, createContentValues( game ) );
	}

	/**
	 * @return true when game is already present in the DB
	 */
	@Override
	public boolean gameExists( long id ) {
		// A negative id answers false without a query; any other id is tested by projecting only
		// _id.
		if ( id < 0 ) {
			return false;
		}

		Cursor cursor = null;

		try {
			final String [] projection = new String [] { "_id" };
			// With no catch, a RuntimeException propagates, while finally still closes the cursor.
			cursor = contentResolver.query( ProviderGameColumns.CONTENT_URI, projection, "_id=" + id, null, null );

			if ( null != cursor && cursor.moveToNext() ) {
				return true;
			}
			return false;

		} finally {
			if ( null != cursor ) {
				cursor.close();
			}
		}
	}

	@Override
	public void updateGame( ParcelGame game ) {
		Log.d( TAG, "updateGame() : " + game );
		// The row is matched by game.getId(), so the game must carry its stored key.
		contentResolver.update( ProviderGameColumns.CONTENT_URI, createContentValues( game ), "_id=" + game.getId(), null );
	}

	/**
	 * Create a {@link ParcelGame} from the current cursor row.
	 */
	@Override
	public ParcelGame createGame( Cursor cursor ) {
		// All four columns must be present, so the cursor needs a full projection such as the null
		// one getGamesCursor uses.
		final int idxId = cursor.getColumnIndexOrThrow( "_id" );
		final int idxName = cursor.getColumnIndexOrThrow( "name" );
		final int idxUserId = cursor.getColumnIndexOrThrow( "user_id" );
		final int idxType = cursor.getColumnIndexOrThrow( "type" );

		final ParcelGame game = new ParcelGame();

		if ( !cursor.isNull( idxId ) ) {
			game.setId( cursor.getLong( idxId ) );
		}

		if ( !cursor.isNull( idxName ) ) {
			game.setName( cursor.getString( idxName ) );
		}

		if ( !cursor.isNull( idxUserId ) ) {
			game.setUserId( cursor.getLong( idxUserId ) );
		}

		if ( !cursor.isNull( idxType ) ) {
			// type is read as an int, the form createContentValues writes.
			game.setType( cursor.getInt( idxType ));
		}

		return game;
	}

	/*
	 * Create a value map for inserts/updates.
	 */
	@Override
	public ContentValues createContentValues( ParcelGame game ) {
		// Like the user version, a negative id leaves _id out, while name, user_id and type are
		// always put.
		ContentValues values = new ContentValues();
		if ( game.getId() >= 0 ) {
			values.put( "_id", game.getId() );
		}
		values.put( "name", game.getName() );
		values.put( "user_id", game.getUserId() );
		values.put( "type", game.getType() );
		return values;
	}

	@Override
	public void deleteAllGameLocations() {
		// Removes location rows only; deleteAllGames pairs this with deleteAllGameLocationParams
		// to clear the params too.
		contentResolver.delete( ProviderGameLocationColumns.CONTENT_URI, null, null );
	}

	@Override
	public void deleteAllGameLocations( long gameId ) {
		// Removes a game's locations by game_id; their params are not touched by this call, which
		// is why deleteGame removes them before calling it.
		contentResolver.delete( ProviderGameLocationColumns.CONTENT_URI, "game_id=" + gameId, null );
	}

	@Override
	public void deleteGameLocation( long id ) {
		// Removes a single location row by its key and nothing else.
		contentResolver.delete( ProviderGameLocationColumns.CONTENT_URI, "_id=" + id, null );
	}

	/**
	 * Query for {@link ParcelGameLocation}.
	 */
	private ParcelGameLocation findGameLocationBy( String select ) {
		// Same pattern as the other find helpers: first row only, and null on no row, no cursor or
		// a logged RuntimeException.
		Cursor cursor = null;

		try {
			cursor = contentResolver.query( ProviderGameLocationColumns.CONTENT_URI, null, select, null, null );

			if ( null != cursor && cursor.moveToNext() ) {
				return createGameLocation( cursor );
			}
		} catch ( RuntimeException ex ) {
			Log.w( TAG, "Caught unexpected exception.", ex );
		} finally {
			if ( null != cursor ) {
				cursor.close();
			}
		}

		return null;

	}

	@Override
	public ParcelGameLocation getGameLocation( long id ) {
		// Negative ids are treated as unset and return null without a query.
		if ( id < 0 ) {
			return null;
		}
		String select = "_id=" + id;
		return findGameLocationBy( select );
	}

	@Override
	public List<ParcelGameLocation> getAllGameLocations() {
		// Locations read here have no params filled in; use getAllGameLocations(gameId, true) for
		// that.
		final Cursor cursor = getGameLocationCursor( null );
		final ArrayList<ParcelGameLocation> gamelocations = new ArrayList<ParcelGameLocation>();
		if ( null != cursor ) {
			gamelocations.ensureCapacity( cursor.getCount() );
			if ( cursor.moveToFirst() ) {
				do {
					gamelocations.add( createGameLocation( cursor ) );
				} while ( cursor.moveToNext() );
			}
			cursor.close();
		}

		return gamelocations;
	}

	@Override
	public List<ParcelGameLocation> getAllGameLocations( long gameId, boolean addParams ) {
		// Selects a single game's locations in _id order.
		final Cursor cursor = getGameLocationCursor( "game_id=" + gameId );
		final ArrayList<ParcelGameLocation> gamelocations = new ArrayList<ParcelGameLocation>();
		if ( null != cursor ) {
			gamelocations.ensureCapacity( cursor.getCount() );
			if ( cursor.moveToFirst() ) {
				do {
					ParcelGameLocation location = createGameLocation( cursor );
					// Each location costs one extra query for its params; for example, a game with
					// 5 locations makes 1 + 5 queries.
					if ( addParams ) {
						ArrayList<ParcelGameLocationParam> params = new ArrayList<ParcelGameLocationParam>();
						for ( ParcelGameLocationParam param : getAllGameLocationParams( location.getId() ) ) {
							params.add( param );
						}
						location.setParams( params );
					}
					gamelocations.add( location );
				} while ( cursor.moveToNext() );
			}
			cursor.close();
		}

		return gamelocations;
	}

	@Override
	public Cursor getGameLocationCursor( String selection ) {
		// Returns an open cursor sorted by _id that the caller must close.
		Cursor cursor = contentResolver.query( ProviderGameLocationColumns.CONTENT_URI, null, selection, null, "_id" );

		return cursor;
	}

	@Override
	public Uri insertGameLocation( ParcelGameLocation gameLocation ) {
		Log.d( TAG, "insertGameLocation() : " + gameLocation );
		// createContentValues dereferences the location, so gameLocation.getLocation() must be set
		// before this insert.
		return contentResolver.insert( ProviderGameLocationColumns.CONTENT_URI, createContentValues( gameLocation ) );
	}

	/**
	 * @return true when gameLocation is already present in the DB
	 */
	@Override
	public boolean gameLocationExists( long id ) {
		// A negative id answers false without a query; any other id is tested by projecting only
		// _id, and finally closes the cursor.
		if ( id < 0 ) {
			return false;
		}

		Cursor cursor = null;

		try {
			final String [] projection = new String [] { "_id" };
			cursor = contentResolver.query( ProviderGameLocationColumns.CONTENT_URI, projection, "_id=" + id, null, null );

			if ( null != cursor && cursor.moveToNext() ) {
				return true;
			}
			return false;

		} finally {
			if ( null != cursor ) {
				cursor.close();
			}
		}
	}

	@Override
	public void updateGameLocation( ParcelGameLocation gameLocation ) {
		Log.d( TAG, "updateGameLocation() : " + gameLocation );
		// As with insert, getLocation() must be non-null, and the row is matched by the object's
		// own id.
		contentResolver.update( ProviderGameLocationColumns.CONTENT_URI, createContentValues( gameLocation ), "_id=" + gameLocation.getId(), null );
	}

	/**
	 * Create a {@link ParcelGameLocation} from the current cursor row.
	 * Coordinates are stored as microdegrees.
	 */
	@Override
	public ParcelGameLocation createGameLocation( Cursor cursor ) {
		// All six columns must be present, so the cursor needs a full projection.
		final int idxId = cursor.getColumnIndexOrThrow( "_id" );
		final int idxGameId = cursor.getColumnIndexOrThrow( "game_id" );
		final int idxName = cursor.getColumnIndexOrThrow( "name" );
		final int idxLongitude = cursor.getColumnIndexOrThrow( "longitude" );
		final int idxLatitude = cursor.getColumnIndexOrThrow( "latitude" );
		final int idxRadius = cursor.getColumnIndexOrThrow( "radius" );

		final ParcelGameLocation gamelocation = new ParcelGameLocation();

		if ( !cursor.isNull( idxId ) ) {
			gamelocation.setId( cursor.getLong(idxId) );
		}

		if ( !cursor.isNull( idxGameId ) ) {
			gamelocation.setGameId( cursor.getLong( idxGameId ) );
		}

		if ( !cursor.isNull( idxName ) ) {
			gamelocation.setName( cursor.getString( idxName ) );
		}

		// A Location is always created and set, even when both coordinate columns are NULL, so
		// getLocation() is non-null on every object built here and a missing coordinate stays at
		// 0.0.
		Location loc = new Location( LocationManager.GPS_PROVIDER );

		if ( !cursor.isNull( idxLongitude ) ) {
			// The column holds integer microdegrees, divided back to degrees; for example,
			// 48856600 becomes 48.8566. The full range of plus or minus 180000000 fits in an int.
			loc.setLongitude( ((double) cursor.getInt(idxLongitude))/1e6 );
		}

		if ( !cursor.isNull( idxLatitude ) ) {
			loc.setLatitude( ((double) cursor.getInt(idxLatitude))/1e6 );
		}
		gamelocation.setLocation( loc );

		if ( !cursor.isNull( idxRadius ) ) {
			// radius is read as an int, with no scaling, exactly as createContentValues writes it.
			gamelocation.setRadius( cursor.getInt( idxRadius ) );
		}

		return gamelocation;
	}

	/*
	 * Create a value map for inserts/updates.
	 */
	public ContentValues createContentValues( ParcelGameLocation gamelocation ) {
		// A negative id leaves _id out; all other fields are always put.
		ContentValues values = new ContentValues();
		if ( gamelocation.getId() >= 0 ) {
			values.put( "_id", gamelocation.getId() );
		}
		values.put( "game_id", gamelocation.getGameId() );
		values.put( "name", gamelocation.getName() );
		// Degrees are scaled by 1e6 and rounded into microdegrees, the unit createGameLocation
		// divides back out. For example, a longitude of 2.3522 becomes 2352200. getLocation() is
		// dereferenced here, so the location must be set before these values are built.
		values.put( "longitude", Math.round(gamelocation.getLocation().getLongitude()*1e6));
		values.put( "latitude", Math.round(gamelocation.getLocation().getLatitude()*1e6));
		// The radius is stored as is, while only the coordinates are scaled.
		values.put( "radius", gamelocation.getRadius() );
		return values;
	}

	@Override
	public void deleteAllGameParams() {
		// Empties the game params table with no filter.
		contentResolver.delete( ProviderGameParamColumns.CONTENT_URI, null, null );
	}

	@Override
	public void deleteAllGameParams( long gameId ) {
		// Removes every param of one game, matched by game_id.
		contentResolver.delete( ProviderGameParamColumns.CONTENT_URI, "game_id=" + gameId, null );
	}

	@Override
	public void deleteGameParam( long id ) {
		// Removes a single game param by its key.
		contentResolver.delete( ProviderGameParamColumns.CONTENT_URI, "_id=" + id, null );
	}

	/**
	 * Query for {@link ParcelGameParam}.
	 */
	private ParcelGameParam findGameParamBy( String select ) {
		// Same pattern as the other find helpers: first row only, and null on no row, no cursor or
		// a logged RuntimeException.
		Cursor cursor = null;

		try {
			cursor = contentResolver.query( ProviderGameParamColumns.CONTENT_URI, null, select, null, null );

			if ( null != cursor && cursor.moveToNext() ) {
				return createGameParam( cursor );
			}
		} catch ( RuntimeException ex ) {
			Log.w( TAG, "Caught unexpected exception.", ex );
		} finally {
			if ( null != cursor ) {
				cursor.close();
			}
		}

		return null;

	}

	@Override
	public ParcelGameParam getGameParam( long id ) {
		// Negative ids are treated as unset and return null without a query.
		if ( id < 0 ) {
			return null;
		}
		String select = "_id=" + id;
		return findGameParamBy( select );
	}

	@Override
	public List<ParcelGameParam> getAllGameParams() {
		// Reads every game param, ordered by _id.
		final Cursor cursor = getGameParamsCursor( null );
		final ArrayList<ParcelGameParam> gameparams = new ArrayList<ParcelGameParam>();
		if ( null != cursor ) {
			gameparams.ensureCapacity( cursor.getCount() );
			if ( cursor.moveToFirst() ) {
				do {
					gameparams.add( createGameParam( cursor ) );
				} while ( cursor.moveToNext() );
			}
			cursor.close();
		}

		return gameparams;
	}

	@Override
	public List<ParcelGameParam> getAllGameParams( long gameId ) {
		// Selects one game's params; for example, gameId 9 gives "game_id=9".
		final Cursor cursor = getGameParamsCursor( "game_id=" + gameId );
		final ArrayList<ParcelGameParam> gameparams = new ArrayList<ParcelGameParam>();
		if ( null != cursor ) {
			gameparams.ensureCapacity( cursor.getCount() );
			if ( cursor.moveToFirst() ) {
				do {
					gameparams.add( createGameParam( cursor ) );
				} while ( cursor.moveToNext() );
			}
			cursor.close();
		}

		return gameparams;
	}

	@Override
	public Cursor getGameParamsCursor( String selection ) {
		// Returns an open cursor sorted by _id that the caller must close.
		Cursor cursor = contentResolver.query( ProviderGameParamColumns.CONTENT_URI, null, selection, null, "_id" );

		return cursor;
	}

	@Override
	public Uri insertGameParam( ParcelGameParam gameparam ) {
		Log.d( TAG, "insertGameParam() : " + gameparam );
		// The values come from createContentValues, which includes _id only for a non-negative id.
		return contentResolver.insert( ProviderGameParamColumns.CONTENT_URI, createContentValues( gameparam ) );
	}

	/**
	 * @return true when gameparam is already present in the DB
	 */
	@Override
	public boolean gameParamExists( long id ) {
		// A negative id answers false without a query; any other id is tested by projecting only
		// _id, and finally closes the cursor.
		if ( id < 0 ) {
			return false;
		}

		Cursor cursor = null;

		try {
			final String [] projection = new String [] { "_id" };
			cursor = contentResolver.query( ProviderGameParamColumns.CONTENT_URI, projection, "_id=" + id, null, null );

			if ( null != cursor && cursor.moveToNext() ) {
				return true;
			}
			return false;

		} finally {
			if ( null != cursor ) {
				cursor.close();
			}
		}
	}

	@Override
	public void updateGameParam( ParcelGameParam gameparam ) {
		Log.d( TAG, "updateGameParam() : " + gameparam );
		// The row is matched by gameparam.getId(), so the param must carry its stored key.
		contentResolver.update( ProviderGameParamColumns.CONTENT_URI, createContentValues( gameparam ), "_id=" + gameparam.getId(), null );
	}

	/**
	 * Create a {@link ParcelGameParam} from the current cursor row.
	 */
	@Override
	public ParcelGameParam createGameParam( Cursor cursor ) {
		// All four columns must be present; key and value are both read as strings.
		final int idxId = cursor.getColumnIndexOrThrow( "_id" );
		final int idxGameId = cursor.getColumnIndexOrThrow( "game_id" );
		final int idxKey = cursor.getColumnIndexOrThrow( "key" );
		final int idxValue = cursor.getColumnIndexOrThrow( "value" );

		final ParcelGameParam gameparam = new ParcelGameParam();

		if ( !cursor.isNull( idxId ) ) {
			gameparam.setId( cursor.getLong(idxId) );
		}

		if ( !cursor.isNull( idxGameId ) ) {
			gameparam.setGameId( cursor.getLong( idxGameId ) );
		}

		if ( !cursor.isNull( idxKey ) ) {
			gameparam.setKey( cursor.getString( idxKey ) );
		}

		if ( !cursor.isNull( idxValue ) ) {
			gameparam.setValue( cursor.getString( idxValue ) );
		}

		return gameparam;
	}

	/*
	 * Create a value map for inserts/updates.
	 */
	@Override
	public ContentValues createContentValues( ParcelGameParam gameparam ) {
		// A negative id leaves _id out; game_id, key and value are always put.
		ContentValues values = new ContentValues();
		if ( gameparam.getId() >= 0 ) {
			values.put( "_id", gameparam.getId() );
		}
		values.put( "game_id", gameparam.getGameId() );
		values.put( "key", gameparam.getKey() );
		values.put( "value", gameparam.getValue() );
		return values;
	}

	@Override
	public void deleteAllGameLocationParams() {
		// Empties the location params table with no filter.
		contentResolver.delete( ProviderGameLocationParamColumns.CONTENT_URI, null, null );
	}

	@Override
	public void deleteAllGameLocationParams( long locationId ) {
		// Removes every param of one location, matched by location_id.
		contentResolver.delete( ProviderGameLocationParamColumns.CONTENT_URI, "location_id=" + locationId, null );
	}

	@Override
	public void deleteGameLocationParam( long id ) {
		// Removes a single location param by its key.
		contentResolver.delete( ProviderGameLocationParamColumns.CONTENT_URI, "_id=" + id, null );
	}

	/**
	 * Query for {@link ParcelGameLocationParam}.
	 */
	private ParcelGameLocationParam findGameLocationParamBy( String select ) {
		// Same pattern as the other find helpers: first row only, and null on no row, no cursor or
		// a logged RuntimeException.
		Cursor cursor = null;

		try {
			cursor = contentResolver.query( ProviderGameLocationParamColumns.CONTENT_URI, null, select, null, null );

			if ( null != cursor && cursor.moveToNext() ) {
				return createGameLocationParam( cursor );
			}
		} catch ( RuntimeException ex ) {
			Log.w( TAG, "Caught unexpected exception.", ex );
		} finally {
			if ( null != cursor ) {
				cursor.close();
			}
		}

		return null;

	}

	@Override
	public ParcelGameLocationParam getGameLocationParam( long id ) {
		// Negative ids are treated as unset and return null without a query.
		if ( id < 0 ) {
			return null;
		}
		String select = "_id=" + id;
		return findGameLocationParamBy( select );
	}

	@Override
	public List<ParcelGameLocationParam> getAllGameLocationParams() {
		// Reads every location param of every location, ordered by _id.
		final Cursor cursor = getGameLocationParamsCursor( null );
		final ArrayList<ParcelGameLocationParam> gamelocationparams = new ArrayList<ParcelGameLocationParam>();
		if ( null != cursor ) {
			gamelocationparams.ensureCapacity( cursor.getCount() );
			if ( cursor.moveToFirst() ) {
				do {
					gamelocationparams.add( createGameLocationParam( cursor ) );
				} while ( cursor.moveToNext() );
			}
			cursor.close();
		}

		return gamelocationparams;
	}

	@Override
	public List<ParcelGameLocationParam> getAllGameLocationParams( long locationId ) {
		// Selects one location's params; getAllGameLocations calls this once per location when
		// addParams is true.
		final Cursor cursor = getGameLocationParamsCursor( "location_id=" + locationId );
		final ArrayList<ParcelGameLocationParam> gamelocationparams = new ArrayList<ParcelGameLocationParam>();
		if ( null != cursor ) {
			gamelocationparams.ensureCapacity( cursor.getCount() );
			if ( cursor.moveToFirst() ) {
				do {
					gamelocationparams.add( createGameLocationParam( cursor ) );
				} while ( cursor.moveToNext() );
			}
			cursor.close();
		}

		return gamelocationparams;
	}

	@Override
	public Cursor getGameLocationParamsCursor( String selection ) {
		// Returns an open cursor sorted by _id that the caller must close.
		Cursor cursor = contentResolver.query( ProviderGameLocationParamColumns.CONTENT_URI, null, selection, null, "_id" );

		return cursor;
	}

	@Override
	public Uri insertGameLocationParam( ParcelGameLocationParam gameLocationParam ) {
		Log.d( TAG, "insertGameLocationParam() : " + gameLocationParam );
		// The values come from createContentValues, which includes _id only for a non-negative id.
		return contentResolver.insert( ProviderGameLocationParamColumns.CONTENT_URI, createContentValues( gameLocationParam ) );
	}

	/**
	 * @return true when gameLocationParam is already present in the DB
	 */
	@Override
	public boolean gameLocationParamExists( long id ) {
		// A negative id answers false without a query; any other id is tested by projecting only
		// _id, and finally closes the cursor.
		if ( id < 0 ) {
			return false;
		}

		Cursor cursor = null;

		try {
			final String [] projection = new String [] { "_id" };
			cursor = contentResolver.query( ProviderGameLocationParamColumns.CONTENT_URI, projection, "_id=" + id, null, null );

			if ( null != cursor && cursor.moveToNext() ) {
				return true;
			}
			return false;

		} finally {
			if ( null != cursor ) {
				cursor.close();
			}
		}
	}

	@Override
	public void updateGameLocationParam( ParcelGameLocationParam gameLocationParam ) {
		Log.d( TAG, "updateGameLocationParam() : " + gameLocationParam );
		// The row is matched by the param's own id, so the param must carry its stored key.
		contentResolver.update( ProviderGameLocationParamColumns.CONTENT_URI, createContentValues( gameLocationParam ), "_id=" + gameLocationParam.getId(), null );
	}

	/**
	 * Create a {@link ParcelGameLocationParam} from the current cursor row.
	 */
	@Override
	public ParcelGameLocationParam createGameLocationParam( Cursor cursor ) {
		final int idxId = cursor.getColumnIndexOrThrow( "_id" );
		// The location_id column fills the object's game location id through setGameLocationId.
		final int idxLocationId = cursor.getColumnIndexOrThrow( "location_id" );
		final int idxKey = cursor.getColumnIndexOrThrow( "key" );
		final int idxValue = cursor.getColumnIndexOrThrow( "value" );

		final ParcelGameLocationParam gamelocationparam = new ParcelGameLocationParam();

		if ( !cursor.isNull( idxId ) ) {
			gamelocationparam.setId( cursor.getLong(idxId) );
		}

		if ( !cursor.isNull( idxLocationId ) ) {
			gamelocationparam.setGameLocationId( cursor.getLong( idxLocationId ) );
		}

		if ( !cursor.isNull( idxKey ) ) {
			gamelocationparam.setKey( cursor.getString( idxKey ) );
		}

		if ( !cursor.isNull( idxValue ) ) {
			gamelocationparam.setValue( cursor.getString( idxValue ) );
		}

		return gamelocationparam;
	}

	/*
	 * Create a value map for inserts/updates.
	 */
	@Override
	public ContentValues createContentValues( ParcelGameLocationParam gamelocationparam ) {
		// A negative id leaves _id out; the other three fields are always put.
		ContentValues values = new ContentValues();
		if ( gamelocationparam.getId() >= 0 ) {
			values.put( "_id", gamelocationparam.getId() );
		}
		// getGameLocationId is written under location_id, the same column the per-location reads
		// and deletes select on.
		values.put( "location_id", gamelocationparam.getGameLocationId() );
		values.put( "key", gamelocationparam.getKey() );
		values.put( "value", gamelocationparam.getValue() );
		return values;
	}
}
