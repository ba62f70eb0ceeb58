package com.lanbetor.defisgpto.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanbetor.defisgpto.content.parcel.ParcelGame;
import com.lanbetor.defisgpto.content.parcel.ParcelGameLocation;
import com.lanbetor.defisgpto.content.parcel.ParcelGameLocationParam;
import com.lanbetor.defisgpto.content.parcel.ParcelGameParam;
import com.lanbetor.defisgpto.content.parcel.ParcelUser;

import java.util.List;

/**
 * Typed helpers over LocalProvider's five tables, obtained through Factory.get. The provider sets
 * the rules these calls must meet. Inserts need firstname and lastname for users, user_id for
 * games, game_id for locations and game params, and location_id for location params; otherwise an
 * IllegalArgumentException results. Deletes reach the provider only through collection URIs with a
 * where clause. Deleting users or games runs VACUUM, so those calls must not sit inside an open
 * database transaction. Removing a user or game does not remove its games, locations or params.
 */
public interface LocalProviderUtils {

    /**
     * LocalProvider registers every path under this authority. A URI built with any other
     * authority matches nothing, and the provider rejects it as an unknown URL.
     */
    String AUTHORITY = "com.lanbetor.defisgpto";

    /**
     * Factory for LocalProviderUtils instances, replaceable via overrideInstance
     */
    public static class Factory {

        /**
         * Static and replaceable, so overrideInstance changes what every later get call returns.
         * Objects already handed out keep the resolver they were built with.
         */
        private static Factory instance = new Factory();

        /**
         * Public static accessor
         */
        public static LocalProviderUtils get(Context context) {
            // Each call builds a new object through the current factory; nothing is cached per
            // context.
            return instance.newForContext(context);
        }

        /**
         * Public static accessor
         */
        public static Factory getInstance() {
            // Returns the current factory, which may be one set through overrideInstance.
            return instance;
        }

        /**
         * Replaces the factory instance
         */
        public static void overrideInstance(Factory f) {
            // Passing null makes every later get call throw NullPointerException until another
            // factory is set.
            instance = f;
        }

        /**
         * never null
         */
        protected LocalProviderUtils newForContext(Context context) {
            // The context must be non-null, since its ContentResolver is read at once. A subclass
            // passed to overrideInstance can return another implementation here.
            return new LocalProviderUtilsImpl(context.getContentResolver());
        }
    }


    /**
     * Gets games Cursor according to filter
     *
     * @param filter can be null
     * @return Cursor object can be null
     */
    Cursor getGamesCursor(String filter);

    /**
     * Gets games collection
     */
    List<ParcelGame> getAllGames();

    /**
     * Get games collection by user id
     *
     * @param userId
     * @return list of games
     */
    List<ParcelGame> getAllGames(long userId);

    /**
     * Checks game existence by id
     *
     * @param id
     * @return true if exist, false on other case
     */
    boolean gameExists(long id);

    /**
     * @param id game id
     * @return game value object
     */
    ParcelGame getGame(long id);

    /**
     * @param id game id
     * @param loadLocationList flag value of loading additional properties
     * @return game value object
     */
    ParcelGame getGame(long id, boolean loadLocationList);

    /**
     * Creates game value object from Cursor entity
     *
     * @param cursor
     * @return game value object
     */
    ParcelGame createGame(Cursor cursor);

    /**
     * Creates content values by game value object
     *
     * @param game
     * @return content values
     */
    ContentValues createContentValues(ParcelGame game);

    /**
     * delete game by game id
     *
     * @param id
     */
    void deleteGame(long id);

    /**
     * Deletes all games
     */
    void deleteAllGames();

    /**
     * Deletes all games by user id
     *
     * @param userId
     */
    void deleteAllGames(long userId);

    /**
     * Inserts game value object
     *
     * @param game
     * @return Uri
     */
    Uri insertGame(ParcelGame game);

    /**
     * Updates game
     *
     * @param game with name and id
     */
    void updateGame(ParcelGame game);

    /**
     * Gets game locations Cursor according to filter
     *
     * @param filter can be null
     * @return Cursor object can be null
     */
    Cursor getGameLocationCursor(String filter);

    /**
     * @return game locations collection
     */
    List<ParcelGameLocation> getAllGameLocations();

    /**
     * Get game locations collection by game id
     *
     * @param gameId
     * @param loadParamList game location parameters additional loading flag
     * @return list of game locations
     */
    List<ParcelGameLocation> getAllGameLocations(long gameId, boolean loadParamList);

    /**
     * Checks game location existence by id
     *
     * @param id
     * @return true if exist, false on other case
     */
    boolean gameLocationExists(long id);

    /**
     * @param id game location id
     * @return game location value object
     */
    ParcelGameLocation getGameLocation(long id);

    /**
     * Creates game location value object from Cursor entity
     *
     * @param cursor
     * @return game location value object
     */
    ParcelGameLocation createGameLocation(Cursor cursor);

    /**
     * delete game location by game location id
     *
     * @param id
     */
    void deleteGameLocation(long id);

    /**
     * Deletes all game locations
     */
    void deleteAllGameLocations();

    /**
     * Deletes all game locations by game id
     *
     * @param gameId game id
     */
    void deleteAllGameLocations(long gameId);

    /**
     * Inserts game location value object
     *
     * @param gameLocation
     * @return Uri
     */
    Uri insertGameLocation(ParcelGameLocation gameLocation);

    /**
     * Updates game location
     *
     * @param gameLocation with name and id
     */
    void updateGameLocation(ParcelGameLocation gameLocation);

    /**
     * Gets game params Cursor according to filter
     *
     * @param filter can be null
     * @return Cursor object can be null
     */
    Cursor getGameParamsCursor(String filter);

    /**
     * @return game parameters collection
     */
    List<ParcelGameParam> getAllGameParams();

    /**
     * Get game parameters collection by game id
     *
     * @param gameId
     * @return list of game parameters
     */
    List<ParcelGameParam> getAllGameParams(long gameId);

    /**
     * Checks game parameter existence by id
     *
     * @param id
     * @return true if exist, false on other case
     */
    boolean gameParamExists(long id);

    /**
     * @param id game param id
     * @return game param value object
     */
    ParcelGameParam getGameParam(long id);

    /**
     * Creates game param value object from Cursor entity
     *
     * @param cursor
     * @return game param value object
     */
    ParcelGameParam createGameParam(Cursor cursor);

    /**
     * Creates content values by game parameter value object
     *
     * @param gameParam
     * @return content values
     */
    ContentValues createContentValues(ParcelGameParam gameParam);

    /**
     * delete game parameter by game parameter id
     *
     * @param id
     */
    void deleteGameParam(long id);

    /**
     * Deletes all game parameters
     */
    void deleteAllGameParams();

    /**
     * Deletes all game parameters by game id
     *
     * @param gameId
     */
    void deleteAllGameParams(long gameId);

    /**
     * Inserts game parameter value object
     *
     * @param gameParam
     * @return Uri
     */
    Uri insertGameParam(ParcelGameParam gameParam);

    /**
     * Updates game parameter
     *
     * @param gameParam with name and id
     */
    void updateGameParam(ParcelGameParam gameParam);

    /**
     * Gets game locations params Cursor according to filter
     *
     * @param filter can be null
     * @return Cursor object can be null
     */
    Cursor getGameLocationParamsCursor(String filter);

    /**
     * @return game location parameters collection
     */
    List<ParcelGameLocationParam> getAllGameLocationParams();

    /**
     * Get game location parameters collection by game location id
     *
     * @param gameLocationId
     * @return list of game location parameters
     */
    List<ParcelGameLocationParam> getAllGameLocationParams(long gameLocationId);

    /**
     * Checks game location parameter existence by id
     *
     * @param id
     * @return true if exist, false on other case
     */
    boolean gameLocationParamExists(long id);

    /**
     * @param id game location param id
     * @return game location param value object
     */
    ParcelGameLocationParam getGameLocationParam(long id);

    /**
     * Creates game location param value object from Cursor entity
     *
     * @param cursor
     * @return game location param value object
     */
    ParcelGameLocationParam createGameLocationParam(Cursor cursor);

    /**
     * Creates content values by game location parameter value object
     *
     * @param gameLocationParam
     * @return content values
     */
    ContentValues createContentValues(ParcelGameLocationParam gameLocationParam);

    /**
     * delete game location parameter by game location parameter id
     *
     * @param id
     */
    void deleteGameLocationParam(long id);

    /**
     * Deletes all game location parameters
     */
    void deleteAllGameLocationParams();

    /**
     * Deletes all game locations parameters by game location id
     *
     * @param gameLocationId
     */
    void deleteAllGameLocationParams(long gameLocationId);

    /**
     * Inserts game location parameter value object
     *
     * @param gameLocationParam
     * @return Uri
     */
    Uri insertGameLocationParam(ParcelGameLocationParam gameLocationParam);

    /**
     * Updates game location parameter
     *
     * @param gameLocationParam with name and id
     */
    void updateGameLocationParam(ParcelGameLocationParam gameLocationParam);

    /**
     * Gets users Cursor according to filter
     *
     * @param filter can be null
     * @return Cursor object can be null
     */
    Cursor getUsersCursor(String filter);

    /**
     * @return users collection
     */
    List<ParcelUser> getAllUsers();

    /**
     * Checks user existence by id
     *
     * @param id
     * @return true if exist, false on other case
     */
    boolean userExists(long id);

    /**
     * @param id user id
     * @return user value object
     */
    ParcelUser getUser(long id);

    /**
     * Creates user value object from Cursor entity
     *
     * @param cursor
     * @return user value object
     */
    ParcelUser createUser(Cursor cursor);

    /**
     * Creates content values by user value object
     *
     * @param user
     * @return content values
     */
    ContentValues createContentValues(ParcelUser user);

    /**
     * delete user by user id
     *
     * @param id
     */
    void deleteUser(long id);

    /**
     * Deletes all users
     */
    void deleteAllUsers();

    /**
     * Inserts user value object
     *
     * @param user
     * @return Uri
     */
    Uri insertUser(ParcelUser user);

    /**
     * Updates user
     *
     * @param user with name and id
     */
    void updateUser(ParcelUser user);
}
