/*
 * Stores a user, game, location and params tree through LocalProviderUtils before each test. The
 * tests then check that reading a game brings back its locations and params, and that deleting
 * users or a game removes the rows that hang from them. The ids set here link the rows: game 7 to
 * user 42, location 701 to game 7, both location params to 701, and the game param to game 7.
 */
package com.lanbetor.defisgpto.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.lanbetor.defisgpto.content.parcel.ParcelGame;
import com.lanbetor.defisgpto.content.parcel.ParcelGameLocation;
import com.lanbetor.defisgpto.content.parcel.ParcelGameLocationParam;
import com.lanbetor.defisgpto.content.parcel.ParcelGameParam;
import com.lanbetor.defisgpto.content.parcel.ParcelUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The provider through LocalProviderUtils, as the game list stores a refreshed client.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalProviderTest {

	private LocalProviderUtils providerUtils;

	@Before
	public void storeUserTree() {
		providerUtils = LocalProviderUtils.Factory.get(RuntimeEnvironment.getApplication());
		ParcelUser user = new ParcelUser();
		user.setId(42);
		user.setFirstName("Anne");
		user.setLastName("Martin");
		providerUtils.insertUser(user);

		ParcelGame game = new ParcelGame();
		game.setId(7);
		game.setUserId(42);
		game.setName("Chasse");
		game.setType(ParcelGame.GameType.PHOTO_HUNT);
		providerUtils.insertGame(game);

		ParcelGameLocation location = new ParcelGameLocation();
		location.setId(701);
		location.setGameId(7);
		location.setName("Fontaine");
		Location position = new Location("gps");
		position.setLatitude(45.7772);
		position.setLongitude(4.855);
		location.setLocation(position);
		location.setRadius(25);
		providerUtils.insertGameLocation(location);

		ParcelGameLocationParam clue = new ParcelGameLocationParam();
		clue.setId(1);
		clue.setGameLocationId(701);
		clue.setKey("clue");
		clue.setValue("L'eau");
		providerUtils.insertGameLocationParam(clue);
		// Built from clue rather than field by field; only id, key and value are changed here.
		ParcelGameLocationParam code = clue.clone();
		code.setId(2);
		code.setKey("code");
		code.setValue("0042");
		providerUtils.insertGameLocationParam(code);

		ParcelGameParam timeLimit = new ParcelGameParam();
		timeLimit.setId(1);
		timeLimit.setGameId(7);
		timeLimit.setKey("time_limit");
		timeLimit.setValue("600");
		providerUtils.insertGameParam(timeLimit);
	}

	@Test
	public void gameComesBackWithLocationsAndParams() {
		// Called with true, and the asserts below expect the locations and params to come with the
		// game.
		ParcelGame game = providerUtils.getGame(7, true);

		assertEquals("Chasse", game.getName());
		assertEquals(ParcelGame.GameType.PHOTO_HUNT, game.getType());
		assertEquals(1, game.getLocations().size());
		ParcelGameLocation location = game.getLocations().get(0);
		assertEquals("Fontaine", location.getName());
		// Coordinates are checked to within 1e-6 degrees rather than exactly.
		assertEquals(45.7772, location.getLocation().getLatitude(), 1e-6);
		assertEquals(4.855, location.getLocation().getLongitude(), 1e-6);
		assertEquals(25, location.getRadius());
		// Expects the location's params in the order of their ids, clue then code.
		assertEquals("L'eau", location.getParams().get(0).getValue());
		assertEquals("0042", location.getParams().get(1).getValue());
		assertEquals("600", game.getParams().get(0).getValue());
		ParcelUser user = providerUtils.getUser(42);
		assertEquals("Martin", user.getLastName());
	}

	@Test
	public void deletingAllUsersDeletesTheirWholeTree() {
		// Only users are deleted, but the asserts expect every game, location, game param and
		// location param below them to be gone too.
		providerUtils.deleteAllUsers();

		assertNull(providerUtils.getUser(42));
		assertFalse(providerUtils.gameExists(7));
		assertTrue(providerUtils.getAllGameLocations().isEmpty());
		assertTrue(providerUtils.getAllGameParams().isEmpty());
		assertTrue(providerUtils.getAllGameLocationParams().isEmpty());
	}

	@Test
	public void deletingAGameDeletesItsParams() {
		providerUtils.deleteGame(7);

		// Once the game is deleted, it and its params are expected gone, while user 42 stays.
		assertNull(providerUtils.getGame(7, true));
		assertTrue(providerUtils.getAllGameParams(7).isEmpty());
		assertEquals(1, providerUtils.getAllUsers().size());
	}
}
