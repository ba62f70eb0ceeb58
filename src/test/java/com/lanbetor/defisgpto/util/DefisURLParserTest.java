package com.lanbetor.defisgpto.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The codes of the game: locations, client keys, and anything else.
 */
@RunWith(RobolectricTestRunner.class)
public class DefisURLParserTest {

	@Test
	public void locationCodeGivesItsId() {
		assertEquals("801", DefisURLParser.parseLocationURL(Uri.parse("https://games-server.example/games/location/801")));
		assertNull(DefisURLParser.parseUserURL(Uri.parse("https://games-server.example/games/location/801")));
	}

	@Test
	public void keyCodeGivesTheClientId() {
		assertEquals("42", DefisURLParser.parseUserURL(Uri.parse("https://games-server.example/games/user/42")));
		assertNull(DefisURLParser.parseLocationURL(Uri.parse("https://games-server.example/games/user/42")));
	}

	@Test
	public void otherCodesGiveNothing() {
		assertNull(DefisURLParser.parseLocationURL(Uri.parse("WIFI:S:park;T:WPA;P:secret;;")));
		assertNull(DefisURLParser.parseLocationURL(Uri.parse("location/801")));
		assertNull(DefisURLParser.parseLocationURL(Uri.parse("https://example.org/location/fountain")));
	}
}
