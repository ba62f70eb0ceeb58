package com.lanbetor.defisgpto.util;

import android.net.Uri;

import java.util.List;

/**
 * Reads the QR codes of the games: a location's code is a link whose path ends with
 * /location/&lt;id&gt;, a client's key a link whose path ends with /user/&lt;id&gt;.
 */
public class DefisURLParser {

	/**
	 * @return the id of the location whose code this is, or null for any other code
	 */
	public static String parseLocationURL(Uri uri) {
		return parseId(uri, "location");
	}

	/**
	 * @return the user id of the client whose key this is, or null for any other code
	 */
	public static String parseUserURL(Uri uri) {
		return parseId(uri, "user");
	}

	private static String parseId(Uri uri, String kind) {
		if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) {
			return null;
		}
		List<String> segments = uri.getPathSegments();
		int count = segments.size();
		if (count >= 2 && segments.get(count - 2).equals(kind) && segments.get(count - 1).matches("\\d+")) {
			return segments.get(count - 1);
		}
		return null;
	}
}
