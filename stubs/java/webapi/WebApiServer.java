// A small stand-in for the vendor's web API (not a rebuild of it), served on this machine: it
// answers the API point scan, serves broker logos, decodes install campaigns and serves the
// white-label broker list, from the files in stubs/webapi/. start() points the app at it through
// the system property "api.base.url" (read by ApiPoint.getBaseUrl).
package webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class WebApiServer {
	/** Folder of the served files: logos/ and whitelabels.txt. */
	private static final String DATA_DIR = "stubs/webapi";
	private static HttpServer server;
	private static String url;

	/**
	 * Starts the server on 127.0.0.1 at a free port (once; later calls return the same URL), sets
	 * "api.base.url" to its URL and returns it, e.g. "http://127.0.0.1:41234/".
	 */
	public static synchronized String start() {
		if (server == null) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			} catch (IOException e) {
				throw new IllegalStateException("web API stand-in: " + e.getMessage(), e);
			}
			server.createContext("/", WebApiServer::scan);
			server.createContext("/png/mt5/logos/", WebApiServer::logo);
			server.createContext("/api/google/campaign/decode", WebApiServer::decode);
			server.createContext("/whitelabel", WebApiServer::whiteLabel);
			server.createContext("/whitelabels", WebApiServer::whiteLabels);
			server.start();
			url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		}
		System.setProperty("api.base.url", url);
		return url;
	}

	/** Stops the server and clears "api.base.url", so the default hosts apply again. */
	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
		System.clearProperty("api.base.url");
	}

	/** HEAD (or GET) / of the point scan: 200 with the header ApiPointScanner checks. */
	private static void scan(HttpExchange exchange) throws IOException {
		if (!"/".equals(exchange.getRequestURI().getPath())) {
			send(exchange, 404, null, null);
			return;
		}
		exchange.getResponseHeaders().set("X-Service", "MQL5 API");
		send(exchange, 200, null, null);
	}

	/**
	 * GET /png/mt5/logos/{first char}/{icon}[_64].png: the file {icon}.png of logos/ (one size
	 * serves both), 404 when there is none.
	 */
	private static void logo(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1).replace("_64.png", ".png");
		File file = new File(new File(DATA_DIR, "logos"), name);
		if (!name.endsWith(".png") || !file.isFile()) {
			send(exchange, 404, null, null);
			return;
		}
		send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
	}

	/**
	 * GET /api/google/campaign/decode?{install referrer query}: the campaign's utm_source,
	 * utm_campaign and the servers it names (servers=a,b or server=a), as a query string.
	 */
	private static void decode(HttpExchange exchange) throws IOException {
		sendText(exchange, decodeCampaign(exchange.getRequestURI().getRawQuery()));
	}

	/**
	 * GET /whitelabel: the servers of the install's campaign, taken from the referrer query in its
	 * cookie (utm_android_referrer), in the decode's form.
	 */
	private static void whiteLabel(HttpExchange exchange) throws IOException {
		if (!"/whitelabel".equals(exchange.getRequestURI().getPath())) {
			send(exchange, 404, null, null);
			return;
		}
		String referrer = null;
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookie != null) {
			for (String pair : cookie.split(";")) {
				if (pair.trim().startsWith("utm_android_referrer="))
					referrer = decodePart(pair.trim().substring("utm_android_referrer=".length()));
			}
		}
		Map<String, String> campaign = parse(referrer);
		String servers = campaign.containsKey("servers") ? campaign.get("servers") : campaign.get("server");
		sendText(exchange, servers == null ? "" : "servers=" + encode(servers));
	}

	/** GET /whitelabels: the broker list of whitelabels.txt, one server label a line. */
	private static void whiteLabels(HttpExchange exchange) throws IOException {
		File file = new File(DATA_DIR, "whitelabels.txt");
		StringBuilder text = new StringBuilder();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty() && !line.startsWith("#"))
				text.append(line.trim()).append('\n');
		}
		sendText(exchange, text.toString());
	}

	static String decodeCampaign(String query) {
		Map<String, String> campaign = parse(query);
		StringBuilder answer = new StringBuilder();
		for (String key : new String[] { "utm_source", "utm_campaign", "servers", "server" }) {
			String value = campaign.get(key);
			if (value == null || value.isEmpty())
				continue;
			if (answer.length() > 0)
				answer.append('&');
			answer.append(key).append('=').append(encode(value));
		}
		return answer.toString();
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> result = new LinkedHashMap<>();
		if (query == null)
			return result;
		for (String pair : query.split("&")) {
			int separator = pair.indexOf('=');
			if (separator > 0)
				result.put(decodePart(pair.substring(0, separator)), decodePart(pair.substring(separator + 1)));
		}
		return result;
	}

	private static String decodePart(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return text;
		}
	}

	private static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}

	private static void sendText(HttpExchange exchange, String text) throws IOException {
		send(exchange, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		if (type != null)
			exchange.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(code, head || body == null || body.length == 0 ? -1 : body.length);
		if (!head && body != null && body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}
}
