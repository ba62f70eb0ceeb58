/*
 * Starts GameServer once for the class and posts forms with the HTTP client that HttpUtils gives,
 * then feeds the reply bytes to SaxGameParser. post is public and static, so GameListActivityTest
 * reuses it to send a score. Each post writes the reply's status to a static field that the test
 * reads afterwards. The test checks the parsed client tree for user 42, the server time stored in
 * the settings preferences, and that a reply cut in half parses to no user.
 */
package com.lanbetor.defisgpto.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanbetor.defisgpto.R;
import com.lanbetor.defisgpto.content.parcel.ParcelGame;
import com.lanbetor.defisgpto.content.parcel.ParcelGameLocation;
import com.lanbetor.defisgpto.content.parcel.ParcelUser;
import com.lanbetor.defisgpto.util.HttpUtils;

import gameserver.GameServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's parser on the replies of the game-server stand-in, fetched through HttpUtils' client as
 * the screens fetch them.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerProtocolTest {

	/**
	 * Static and overwritten by each post, so it holds the status of the latest call only.
	 */
	private static int status;

	@BeforeClass
	public static void startServer() throws Exception {
		// Runs once before any test in this class.
		GameServer.start();
	}

	/** Posts a form as the app does, and gives the reply's body */
	public static byte[] post(String url, String... form) throws Exception {
		HttpPost post = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// form holds name and value in turns: ("user_id", "42", "output", "xml") gives two
		// parameters; an odd length throws on the last name.
		for (int i = 0; i < form.length; i += 2) {
			params.add(new BasicNameValuePair(form[i], form[i + 1]));
		}
		// Sent as a URL-encoded form body.
		post.setEntity(new UrlEncodedFormEntity(params));
		HttpResponse response = HttpUtils.getNewHttpClient().execute(post);
		status = response.getStatusLine().getStatusCode();
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		// Reads the whole body into memory, so a test can parse all of it or only a slice.
		response.getEntity().writeTo(content);
		return content.toByteArray();
	}

	@Test
	public void userReplyGivesTheClientTreeAndServerTime() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Asks for user 42's data in XML.
		byte[] reply = post("https://games-server.example/games/user", "user_id", "42", "output", "xml");

		ParcelUser user = new SaxGameParser(context).parseUser(new ByteArrayInputStream(reply));

		assertEquals(200, status);
		assertEquals(42, user.getId());
		assertEquals(8, user.getGames().size());
		// The seventh game, index 6, is the photo hunt.
		ParcelGame photoHunt = user.getGames().get(6);
		assertEquals(ParcelGame.GameType.PHOTO_HUNT, photoHunt.getType());
		ParcelGameLocation fontaine = photoHunt.getLocations().get(0);
		// Its first location belongs to game 7.
		assertEquals(7, fontaine.getGameId());
		// Latitude compared to within 0.00001 degree.
		assertEquals(45.7772, fontaine.getLocation().getLatitude(), 1e-5);
		assertEquals("https://games-server.example/res/fontaine.png", fontaine.getParams().get(1).getValue());
		// The parser stores the server's time in the settings preferences; it must lie within a
		// minute of the local clock.
		long serverTime = context.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE)
				.getLong(context.getString(R.string.key_server_time), -1);
		assertTrue(Math.abs(serverTime - System.currentTimeMillis()) < 60000);
		// A reply cut short gives no user
		assertNull(new SaxGameParser(context).parseUser(new ByteArrayInputStream(reply, 0, reply.length / 2)));
	}
}
