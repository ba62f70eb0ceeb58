package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * STAND-IN for the game server, the score server and the ranking server that the app calls (not
 * the real servers). One HTTPS server on 127.0.0.1 answers the three hosts, which stubs/hosts maps
 * to this machine; its certificate is made at build time into target/.
 * <ul>
 * <li>POST /games/user (user_id): the client of stubs/server/games.xml as a user document, with
 * the server time, the URLs of its splashscreen, theme and pictures; 404 for an unknown client.</li>
 * <li>POST /games/sendscores (game_id, name, email, score, locations, time, limit): keeps the score
 * in memory and answers the game's ranking with the player's score and rank.</li>
 * <li>POST /games/scores (game_id, score_id, limit): the game's ranking.</li>
 * <li>POST /res/name: the splashscreen and pictures as plain PNG images, the theme as a zip of
 * them; 404 for a theme marked withdrawn.</li>
 * </ul>
 */
public class GameServer {

	private static final String BASE = "https://games-server.example/res/";

	private static GameServer instance;

	private final Element data;
	private final Map<Long, List<Score>> scores = new HashMap<Long, List<Score>>();
	private long nextScoreId = 1;
	private HttpsServer server;

	/** A score sent for a game. */
	private static class Score {
		long id;
		String name;
		int score;
		long time;
		int locations;
	}

	private GameServer(File dataFile) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		data = factory.newDocumentBuilder().parse(dataFile).getDocumentElement();
	}

	/**
	 * Starts the server on 127.0.0.1, port 443 or the property stub.port, once per process. A port
	 * already taken is taken as the server already started by another class loader.
	 */
	public static synchronized void start() throws Exception {
		if (instance != null) {
			return;
		}
		GameServer gameServer = new GameServer(new File("stubs/server/games.xml"));
		int port = Integer.getInteger("stub.port", 443);
		try {
			gameServer.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (BindException e) {
			instance = gameServer;
			return;
		}
		gameServer.server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		gameServer.server.createContext("/", gameServer::handle);
		gameServer.server.start();
		instance = gameServer;
	}

	private static SSLContext sslContext() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream input = new FileInputStream(System.getProperty("stub.keystore",
				"target/stub-server.p12"))) {
			keyStore.load(input, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String pair : body.split("&")) {
			int equal = pair.indexOf('=');
			if (equal > 0) {
				form.put(URLDecoder.decode(pair.substring(0, equal), StandardCharsets.ISO_8859_1),
						URLDecoder.decode(pair.substring(equal + 1), StandardCharsets.ISO_8859_1));
			}
		}
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		byte[] reply;
		try {
			if (path.equals("/games/user")) {
				Element client = find(data, "client", form.get("user_id"));
				reply = client != null ? xml(user(client)) : null;
			} else if (path.equals("/games/sendscores")) {
				reply = xml(sendScore(form));
			} else if (path.equals("/games/scores")) {
				reply = xml(ranking(Long.parseLong(form.get("game_id")), parseId(form.get("score_id")),
						limit(form)));
			} else if (path.startsWith("/res/")) {
				reply = resource(path.substring(5));
			} else {
				reply = null;
			}
			if (reply == null) {
				status = 404;
				reply = xml(error("Introuvable : " + path));
			}
		} catch (RuntimeException e) {
			status = 400;
			reply = xml(error("Requête invalide : " + e));
		}
		exchange.sendResponseHeaders(status, reply.length);
		try (OutputStream output = exchange.getResponseBody()) {
			output.write(reply);
		}
	}

	private static byte[] xml(String document) {
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + document).getBytes(StandardCharsets.UTF_8);
	}

	private static String error(String message) {
		return "<error message=\"" + escape(message) + "\"/>";
	}

	/** The first child element of that name whose id is the given one, or null. */
	private static Element find(Element parent, String name, String id) {
		NodeList nodes = parent.getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++) {
			Element element = (Element) nodes.item(i);
			if (element.getAttribute("id").equals(id)) {
				return element;
			}
		}
		return null;
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> elements = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && node.getNodeName().equals(name)) {
				elements.add((Element) node);
			}
		}
		return elements;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String attribute(String name, String value) {
		return " " + name + "=\"" + escape(value) + "\"";
	}

	/** The user document of a client: its games, their locations and the params of both. */
	private String user(Element client) {
		StringBuilder out = new StringBuilder("<user");
		for (String name : new String[] { "id", "firstname", "lastname", "company" }) {
			out.append(attribute(name, client.getAttribute(name)));
		}
		String splashscreen = client.getAttribute("splashscreen");
		out.append(attribute("splashscreen", splashscreen.isEmpty() ? "" : BASE + splashscreen));
		List<Element> themes = children(client, "theme");
		out.append(attribute("interface", themes.isEmpty() ? "" : BASE + themes.get(0).getAttribute("name")));
		out.append(attribute("time", String.valueOf(System.currentTimeMillis()))).append("><games>");
		int paramId = 1, locationParamId = 1;
		for (Element game : children(client, "game")) {
			out.append("<game").append(attribute("id", game.getAttribute("id")))
					.append(attribute("name", game.getAttribute("name")))
					.append(attribute("type", game.getAttribute("type"))).append("><locations>");
			for (Element location : children(game, "location")) {
				out.append("<location");
				for (String name : new String[] { "id", "name", "latitude", "longitude", "radius" }) {
					out.append(attribute(name, location.getAttribute(name)));
				}
				out.append("><params>");
				for (Element param : children(location, "param")) {
					String value = param.getAttribute("value");
					if (param.getAttribute("key").equals("picture")) {
						value = BASE + value;
					}
					out.append("<param").append(attribute("id", String.valueOf(locationParamId++)))
							.append(attribute("key", param.getAttribute("key")))
							.append(attribute("value", value)).append("/>");
				}
				out.append("</params></location>");
			}
			out.append("</locations><params>");
			for (Element param : children(game, "param")) {
				out.append("<param").append(attribute("id", String.valueOf(paramId++)))
						.append(attribute("key", param.getAttribute("key")))
						.append(attribute("value", param.getAttribute("value"))).append("/>");
			}
			out.append("</params></game>");
		}
		return out.append("</games></user>").toString();
	}

	private static Long parseId(String id) {
		return id == null || id.isEmpty() ? null : Long.valueOf(id);
	}

	private static int limit(Map<String, String> form) {
		return form.containsKey("limit") ? Integer.parseInt(form.get("limit")) : 50;
	}

	private synchronized String sendScore(Map<String, String> form) {
		long gameId = Long.parseLong(form.get("game_id"));
		if (find(data, "game", String.valueOf(gameId)) == null) {
			return error("Jeu inconnu : " + gameId);
		}
		Score score = new Score();
		score.id = nextScoreId++;
		score.name = form.getOrDefault("name", "");
		score.score = Integer.parseInt(form.get("score"));
		score.locations = Integer.parseInt(form.get("locations"));
		score.time = Long.parseLong(form.get("time"));
		scores.computeIfAbsent(gameId, id -> new ArrayList<Score>()).add(score);
		return ranking(gameId, score.id, limit(form));
	}

	/**
	 * The best scores of a game, higher score first then shorter time; the root carries the
	 * player's score and rank when scoreId is one of the game's scores.
	 */
	private synchronized String ranking(long gameId, Long scoreId, int limit) {
		List<Score> ranked = new ArrayList<Score>(scores.getOrDefault(gameId, new ArrayList<Score>()));
		ranked.sort(Comparator.comparingInt((Score score) -> -score.score).thenComparingLong(score -> score.time)
				.thenComparingLong(score -> score.id));
		StringBuilder rows = new StringBuilder();
		StringBuilder out = new StringBuilder("<scores").append(attribute("game_id", String.valueOf(gameId)));
		for (int i = 0; i < ranked.size(); i++) {
			Score score = ranked.get(i);
			String rank = String.valueOf(i + 1);
			if (scoreId != null && score.id == scoreId) {
				out.append(attribute("score_id", String.valueOf(score.id)))
						.append(attribute("score", String.valueOf(score.score))).append(attribute("rank", rank));
			}
			if (i < limit) {
				rows.append("<score").append(attribute("id", String.valueOf(score.id)))
						.append(attribute("game_id", String.valueOf(gameId))).append(attribute("name", score.name))
						.append(attribute("score", String.valueOf(score.score)))
						.append(attribute("time_elapsed", String.valueOf(score.time)))
						.append(attribute("locations", String.valueOf(score.locations)))
						.append(attribute("rank", rank)).append("/>");
			}
		}
		return out.append(">").append(rows).append("</scores>").toString();
	}

	/** A download: a theme zip, or a picture named in the data; null when none has that name. */
	private byte[] resource(String name) throws IOException {
		NodeList themes = data.getElementsByTagName("theme");
		for (int i = 0; i < themes.getLength(); i++) {
			Element theme = (Element) themes.item(i);
			if (theme.getAttribute("name").equals(name) && !theme.hasAttribute("withdrawn")) {
				ByteArrayOutputStream zip = new ByteArrayOutputStream();
				try (ZipOutputStream output = new ZipOutputStream(zip)) {
					for (Element image : children(theme, "image")) {
						output.putNextEntry(new ZipEntry(image.getAttribute("name")));
						output.write(png(image.getAttribute("color")));
						output.closeEntry();
					}
				}
				return zip.toByteArray();
			}
		}
		NodeList images = data.getElementsByTagName("image");
		for (int i = 0; i < images.getLength(); i++) {
			Element image = (Element) images.item(i);
			if (image.getAttribute("name").equals(name) && image.getParentNode() == data) {
				return png(image.getAttribute("color"));
			}
		}
		return null;
	}

	/** A plain image of one colour, such as #336699. */
	private static byte[] png(String color) throws IOException {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = image.getGraphics();
		graphics.setColor(Color.decode(color));
		graphics.fillRect(0, 0, 64, 64);
		graphics.dispose();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		ImageIO.write(image, "png", output);
		return output.toByteArray();
	}
}
