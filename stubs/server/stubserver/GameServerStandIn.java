// Stand-in for the publisher's game server, its asset CDN and the public-IP service, for the tests
// and the example start only. It listens on 127.0.0.1:80 (stubs/hosts points the SDK's host names
// here) and computes each answer from the request and its own state.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class GameServerStandIn {

	private static final String[] ASSETS = { "background.png", "ok_button.png", "close_button.png",
			"cross_button.png", "issue_button.png", "faq_button.png", "rewards.png" };

	/** Each received event's form parameters, in order. */
	public final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** Each request's path and query, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** Registered users by user id: their gaid, creation time, shard, kiwi user id and utm values. */
	public final Map<String, Map<String, String>> users = new LinkedHashMap<String, Map<String, String>>();

	private final Map<String, String[]> games = new HashMap<String, String[]>();
	private final Properties gameParams = new Properties();
	private final Random random = new Random();
	private HttpServer server;

	public GameServerStandIn start() throws IOException {
		FileInputStream in = new FileInputStream("stubs/game-params.properties");
		gameParams.load(in);
		in.close();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				reply(exchange, 500, "error".getBytes());
			}
		});
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** The events received whose "event" parameter is this name, from the games it gave a tag to. */
	public List<Map<String, String>> events(String name) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		synchronized (events) {
			for (Map<String, String> event : events) {
				if (name.equals(event.get("event")) && knows(event.get("game_tag"))) found.add(event);
			}
		}
		return found;
	}

	private synchronized boolean knows(String gameTag) {
		for (String[] game : games.values()) {
			if (game[0].equals(gameTag)) return true;
		}
		return false;
	}

	private void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(path + (query == null ? "" : "?" + query));
		Map<String, String> q = parse(query);
		String host = exchange.getRemoteAddress().getAddress().getHostAddress();
		if (path.endsWith("/kiwipub/get_game_info")) {
			String[] game = gameInfo(q.get("pkg_name"));
			reply(exchange, 200, response(null, "game_tag", game[0], "dev_id", game[1]).getBytes("UTF-8"));
		} else if (path.endsWith("/users/new")) {
			reply(exchange, 200, encrypt(newUser(q), q.get("app_id")));
		} else if (path.endsWith("/customdiff")) {
			reply(exchange, 200, encrypt(diff(q, host), q.get("diff_tag")));
		} else if (path.endsWith("/users/update_utm_details")) {
			Map<String, String> user = users.get(q.get("user_id"));
			if (user != null) storeUtm(user, q);
			reply(exchange, 200, encrypt(user != null ? "updated" : "unknown user", q.get("app_id")));
		} else if (path.endsWith("/clientevents")) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = exchange.getRequestBody();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
			events.add(parse(body.toString("UTF-8")));
			reply(exchange, 200, "ok".getBytes());
		} else if (path.startsWith("/client_assets/publishing/")) {
			String file = path.substring(path.lastIndexOf('/') + 1);
			for (String asset : ASSETS) {
				if (file.contains("_" + asset + "_")) {
					reply(exchange, 200, Files.readAllBytes(Paths.get("stubs/assets", asset)));
					return;
				}
			}
			reply(exchange, 404, "not found".getBytes());
		} else if (path.equals("/ip2c.php")) {
			reply(exchange, 200, ("{\"ip\":\"" + host + "\"}").getBytes());
		} else {
			reply(exchange, 404, "not found".getBytes());
		}
	}

	/** A package seen for the first time gets a new short game tag and dev id. */
	private synchronized String[] gameInfo(String pkg) {
		String[] game = games.get(pkg);
		if (game == null) {
			game = new String[] { "gt" + Integer.toHexString(random.nextInt(0x10000)) + games.size(), "dev" + (games.size() + 1) };
			games.put(pkg, game);
		}
		return game;
	}

	/** A known user_id, or else a known gaid, gets that user; any other request a new one. */
	private synchronized String newUser(Map<String, String> q) {
		Map<String, String> user = users.get(q.get("user_id"));
		if (user == null) {
			for (Map<String, String> known : users.values()) {
				if (known.get("gaid").equals(q.get("gaid"))) user = known;
			}
		}
		if (user == null) {
			user = new HashMap<String, String>();
			String userId = String.valueOf(1000 + users.size());
			user.put("user_id", userId);
			user.put("gaid", String.valueOf(q.get("gaid")));
			user.put("creation_time", String.valueOf(System.currentTimeMillis() / 1000));
			user.put("user_shard", String.valueOf(users.size() % 4));
			user.put("kiwi_user_id", "k" + userId);
			users.put(userId, user);
		}
		storeUtm(user, q);
		return response(user.get("user_id"), "creation_time", user.get("creation_time"),
				"kiwi_user_id", user.get("kiwi_user_id"), "user_shard", user.get("user_shard"));
	}

	private void storeUtm(Map<String, String> user, Map<String, String> q) {
		for (Map.Entry<String, String> entry : q.entrySet()) {
			if (entry.getKey().startsWith("utm_")) user.put(entry.getKey(), entry.getValue());
		}
	}

	/** The game's parameters from the settings file, none for a client already at their version. */
	private String diff(Map<String, String> q, String host) {
		int version = Integer.parseInt(gameParams.getProperty("version"));
		StringBuilder json = new StringBuilder("{\"@type\":\"com.draviria.publish.MarketWrapper\",\"version\":")
				.append(version).append(",\"ip\":").append(quote(host)).append(",\"gameParams\":[");
		if (Integer.parseInt(q.get("last_version")) < version) {
			String separator = "";
			for (String name : gameParams.stringPropertyNames()) {
				if (name.equals("version")) continue;
				json.append(separator).append("{\"gameParamId\":").append(quote(name))
						.append(",\"value\":").append(quote(gameParams.getProperty(name))).append('}');
				separator = ",";
			}
		}
		return json.append("]}").toString();
	}

	private static String response(String itemId, String... parameters) {
		StringBuilder json = new StringBuilder("{\"@type\":\"com.draviria.publish.backend.GameResponse\"");
		if (itemId != null) json.append(",\"itemId\":").append(quote(itemId));
		json.append(",\"parameters\":{\"@type\":\"java.util.HashMap\"");
		for (int i = 0; i < parameters.length; i += 2) {
			json.append(',').append(quote(parameters[i])).append(':').append(quote(parameters[i + 1]));
		}
		return json.append("}}").toString();
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** AES/CFB8 with the key padded to 16 characters, as hex text: the SDK's protocol. */
	public static byte[] encrypt(String text, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(String.format("%-16s", key).getBytes(), "AES"),
				new IvParameterSpec("1234567890abcdef".getBytes()));
		StringBuilder hex = new StringBuilder();
		for (byte b : cipher.doFinal(text.getBytes("UTF-8"))) hex.append(String.format("%02x", b));
		return hex.toString().getBytes();
	}

	private static Map<String, String> parse(String form) throws IOException {
		Map<String, String> values = new LinkedHashMap<String, String>();
		if (form == null || form.isEmpty()) return values;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			values.put(name, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return values;
	}

	private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
