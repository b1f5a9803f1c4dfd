/*
 * Stand-in for the outside HTTP servers that the back end calls and that can't be had here, on
 * 127.0.0.1:8089 (the settings in application.properties point there):
 * - /sms: the SMS gateway (SMS_URL). It records each message, with to, from, smsc and the
 *   decoded text, prints it, and answers 202 as a gateway that accepted it.
 *
 * Run: java stubs/HttpStandIn.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class HttpStandIn {

	/** Every message the gateway accepted, oldest first: to, from, smsc and text. */
	public static final List<Map<String, String>> MESSAGES = Collections.synchronizedList(new ArrayList<>());

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
		server.createContext("/sms", HttpStandIn::sms);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("HTTP stand-in listening on 127.0.0.1:8089");
	}

	static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new LinkedHashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static void sms(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		Map<String, String> message = new LinkedHashMap<>();
		for (String key : new String[] { "to", "from", "smsc", "text" })
			message.put(key, query.get(key));
		MESSAGES.add(message);
		System.out.println("SMS " + message);
		answer(exchange, 202, "Accepted for delivery");
	}
}
