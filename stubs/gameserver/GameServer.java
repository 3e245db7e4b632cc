/*
 * Stand-in for the game's server, on the JDK's HTTP server, at the host and port of Client_Url.
 * <Client_Url>/check_uid and <Client_Url>?operation=CHECK_UID answer {"status":1} when uid and
 * session are both given; <Client_Url>/getcpid answers a new order id when identityId and amount
 * are given; otherwise {"status":0}. Send_Imei_Url answers {"state":1}. Each request is logged
 * with tag "GameServer" and its parameters.
 */
package gameserver;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

public class GameServer {
	private static final String TAG = "GameServer";
	private static final AtomicLong orders = new AtomicLong(System.currentTimeMillis());
	private static HttpServer server;

	/** Starts the server once; a port that is already taken is left to the server on it. */
	public static synchronized void start(String clientUrl, String imeiUrl) {
		if (server != null) {
			return;
		}
		URI uri = URI.create(clientUrl);
		final String clientPath = uri.getPath();
		final String imeiPath = URI.create(imeiUrl).getPath();
		try {
			server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		} catch (IOException e) {
			Log.w(TAG, "port " + uri.getPort() + " not bound: " + e);
			return;
		}
		server.createContext("/", exchange -> answer(exchange, clientPath, imeiPath));
		server.start();
		Log.i(TAG, "listening on " + uri.getHost() + ":" + uri.getPort());
	}

	private static void answer(HttpExchange exchange, String clientPath, String imeiPath) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
		String body;
		if (path.equals(clientPath + "/check_uid")
				|| (path.equals(clientPath) && "CHECK_UID".equals(params.get("operation")))) {
			body = status(given(params, "uid") && given(params, "session"));
		} else if (path.equals(clientPath + "/getcpid")) {
			body = given(params, "identityId") && given(params, "amount")
					? "{\"status\":1,\"data\":{\"orderid\":\"" + orders.incrementAndGet() + "\"}}"
					: status(false);
		} else if (path.equals(imeiPath)) {
			body = "{\"state\":1}";
		} else {
			body = null;
		}
		Log.i(TAG, "GET " + path + " " + params + " -> " + body);
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String status(boolean ok) {
		return "{\"status\":" + (ok ? 1 : 0) + "}";
	}

	private static boolean given(Map<String, String> params, String key) {
		String value = params.get(key);
		return value != null && !value.isEmpty();
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> params = new TreeMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return params;
	}
}
