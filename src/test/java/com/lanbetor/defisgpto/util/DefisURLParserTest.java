/*
 * Checks that parseLocationURL gives null for codes that are not location URLs.
 */
package com.lanbetor.defisgpto.util;

import static org.junit.Assert.assertNull;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Codes that are neither a location nor a client key.
 */
@RunWith(RobolectricTestRunner.class)
public class DefisURLParserTest {

	@Test
	public void otherCodesGiveNothing() {
		assertNull(DefisURLParser.parseLocationURL(Uri.parse("WIFI:S:park;T:WPA;P:secret;;")));
		// A bare path with no scheme or host, then an https URL whose last segment is a word, not
		// a number.
		assertNull(DefisURLParser.parseLocationURL(Uri.parse("location/801")));
		assertNull(DefisURLParser.parseLocationURL(Uri.parse("https://example.org/location/fountain")));
	}
}
