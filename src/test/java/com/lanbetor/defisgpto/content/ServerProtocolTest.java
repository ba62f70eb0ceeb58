package com.lanbetor.defisgpto.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanbetor.defisgpto.R;
import com.lanbetor.defisgpto.content.parcel.ParcelGame;
import com.lanbetor.defisgpto.content.parcel.ParcelGameLocation;
import com.lanbetor.defisgpto.content.parcel.ParcelGameScore;
import com.lanbetor.defisgpto.content.parcel.ParcelUser;
import com.lanbetor.defisgpto.util.HttpUtils;
import com.lanbetor.defisgpto.util.ZipUtils;

import gameserver.GameServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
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
 * The app's parsers and ZipUtils on the replies of the game-server stand-in, fetched through
 * HttpUtils' client as the screens fetch them.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerProtocolTest {

	private static int status;

	@BeforeClass
	public static void startServer() throws Exception {
		GameServer.start();
	}

	/** Posts a form as the app does, and gives the reply's body */
	public static byte[] post(String url, String... form) throws Exception {
		HttpPost post = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (int i = 0; i < form.length; i += 2) {
			params.add(new BasicNameValuePair(form[i], form[i + 1]));
		}
		post.setEntity(new UrlEncodedFormEntity(params));
		HttpResponse response = HttpUtils.getNewHttpClient().execute(post);
		status = response.getStatusLine().getStatusCode();
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		response.getEntity().writeTo(content);
		return content.toByteArray();
	}

	@Test
	public void userReplyGivesTheClientTreeAndServerTime() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		byte[] reply = post("https://games-server.example/games/user", "user_id", "42", "output", "xml");

		ParcelUser user = new SaxGameParser(context).parseUser(new ByteArrayInputStream(reply));

		assertEquals(200, status);
		assertEquals(42, user.getId());
		assertEquals(8, user.getGames().size());
		ParcelGame photoHunt = user.getGames().get(6);
		assertEquals(ParcelGame.GameType.PHOTO_HUNT, photoHunt.getType());
		ParcelGameLocation fontaine = photoHunt.getLocations().get(0);
		assertEquals(7, fontaine.getGameId());
		assertEquals(45.7772, fontaine.getLocation().getLatitude(), 1e-5);
		assertEquals("https://games-server.example/res/fontaine.png", fontaine.getParams().get(1).getValue());
		long serverTime = context.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE)
				.getLong(context.getString(R.string.key_server_time), -1);
		assertTrue(Math.abs(serverTime - System.currentTimeMillis()) < 60000);
	}

	@Test
	public void unknownUserGivesNotFoundWithItsErrorMessage() throws Exception {
		byte[] reply = post("https://games-server.example/games/user", "user_id", "999", "output", "xml");
		SaxGameParser parser = new SaxGameParser(RuntimeEnvironment.getApplication());

		assertEquals(404, status);
		assertTrue(parser.parseError(new ByteArrayInputStream(reply)).startsWith("Introuvable"));
		assertEquals(null, parser.parseUser(new ByteArrayInputStream(reply)));
	}

	@Test
	public void sentScoresComeBackRanked() throws Exception {
		SaxScoreParser parser = new SaxScoreParser(RuntimeEnvironment.getApplication());
		post("https://game-server.example/games/sendscores", "game_id", "5", "name", "Alice", "score", "900",
				"locations", "2", "time", "300", "limit", "50");
		byte[] reply = post("https://game-server.example/games/sendscores", "game_id", "5", "name", "Bob",
				"score", "500", "locations", "1", "time", "200", "limit", "50");

		ParcelGameScore player = parser.parsePlayerScore(new ByteArrayInputStream(reply));
		List<ParcelGameScore> ranking = parser.parseScores(new ByteArrayInputStream(
				post("https://scores.example/games/scores", "game_id", "5", "limit", "50")));

		assertEquals(5, player.getGameId());
		assertEquals(2, player.getRank());
		assertEquals(2, ranking.size());
		assertEquals("Alice", ranking.get(0).getName());
		assertEquals(1, ranking.get(0).getRank());
		assertEquals(300, ranking.get(0).getTimeElapsed());
		assertEquals("Bob", ranking.get(1).getName());
	}

	@Test
	public void themeZipIsUnzippedFlat() throws Exception {
		File zip = File.createTempFile("theme", ".zip");
		FileOutputStream output = new FileOutputStream(zip);
		output.write(post("https://games-server.example/res/theme_43_v1.zip"));
		output.close();
		File folder = new File(zip.getParentFile(), "interface-" + System.nanoTime());

		ZipUtils.unzip(zip, folder);

		assertTrue(new File(folder, "menu_background.png").length() > 0);
		assertTrue(new File(folder, "btn_flash_red.png").isFile());
	}
}
