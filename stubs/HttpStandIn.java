/*
 * Stand-in for the outside HTTP servers that the back end calls and that can't be had here, on
 * 127.0.0.1:8089 (the settings in application.properties point there):
 * - /sms: the SMS gateway (SMS_URL). It records each message, with to, from, smsc and the
 *   decoded text, prints it, and answers 202 as a gateway that accepted it.
 * - /ws/: the operator's subscriber web service (WEB_SERVICE_URL). It keeps the subscribers it is
 *   told about through subscribe, update/profile and unSubscribe, by number whatever its form, and
 *   answers getSubscriberDetail from them. charging is billing: it always answers unpaid.
 * - /weather: the weather API (FETCH_WEATHER_URL). It answers a forecast made from the location
 *   it is sent and the clock: seven days, and 24 hours from the present full hour on.
 *
 * Run: java stubs/HttpStandIn.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpStandIn {

	/** Every message the gateway accepted, oldest first: to, from, smsc and text. */
	public static final List<Map<String, String>> MESSAGES = Collections.synchronizedList(new ArrayList<>());

	/** The subscriber service's subscribers, by the 0 form of their number. */
	static final Map<String, Map<String, Object>> SUBSCRIBERS = new ConcurrentHashMap<>();

	/** The profile fields that update/profile may change. */
	static final String[] PROFILE = { "province", "district", "tehsil", "lat", "lng", "lang", "srvc_id", "sub_name", "bc_mode", "alert_type" };

	// billing answers unpaid; only the tests may set this
	private static boolean paid = false;

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
		server.createContext("/sms", HttpStandIn::sms);
		server.createContext("/ws/", HttpStandIn::subscriberService);
		server.createContext("/weather", HttpStandIn::weather);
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

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** 923001234567, +923001234567 and 03001234567 all give 03001234567. */
	static String zeroForm(String cellno) {
		String digits = cellno == null ? "" : cellno.replaceAll("\\D", "");
		return "0" + digits.substring(Math.max(0, digits.length() - 10));
	}

	static void subscriberService(HttpExchange exchange) throws IOException {
		String call = exchange.getRequestURI().getPath().substring("/ws/".length());
		Map<String, String> query = query(exchange);
		String cellno = zeroForm(query.get("cellno"));
		Map<String, Object> sub = SUBSCRIBERS.get(cellno);
		Map<String, Object> reply = new LinkedHashMap<>();
		if (call.equals("charging")) {
			System.out.println("charging " + cellno + ": " + (paid ? "paid" : "unpaid"));
			answer(exchange, 200, paid ? "100" : "-100");
			return;
		} else if (call.equals("subscribe")) {
			if (sub != null && "Y".equals(sub.get("IS_SUB"))) {
				reply.put("responseCode", 102);
				reply.put("message", "already subscribed");
			} else {
				reply.put("responseCode", 100);
				reply.put("message", "subscribed");
				reply.put("IS_RETURNING_USER", sub == null ? -100 : 100);
				if (sub == null) {
					sub = new LinkedHashMap<>();
					String province = query.get("province");
					Object[] defaults = { province == null || province.isEmpty() || province.equals("null") ? "punjab" : province, "unknown", "unknown", 0.0, 0.0, "urdu",
							"general", "", "ivr", 100 };
					for (int i = 0; i < PROFILE.length; i++)
						sub.put(PROFILE[i], defaults[i]);
					sub.put("HAS_SERVICE", "Y");
					sub.put("HAS_GRACE", "N");
					SUBSCRIBERS.put(cellno, sub);
				}
				sub.put("IS_SUB", "Y");
				sub.put("last_sub_dt", now());
				sub.put("last_update_dt", now());
			}
			for (String key : new String[] { "district", "province", "lang", "srvc_id", "last_sub_dt", "HAS_SERVICE", "HAS_GRACE" })
				reply.put(key, sub.get(key));
			reply.putIfAbsent("IS_RETURNING_USER", 100);
			reply.put("HAS_LOCATION", "unknown".equals(sub.get("district")) ? -100 : 100);
		} else if (sub == null) {
			reply.put("responseCode", 104);
			reply.put("message", "not a subscriber");
			reply.put("IS_SUB", "N");
		} else if (call.equals("getSubscriberDetail")) {
			reply.put("responseCode", 100);
			reply.putAll(sub);
		} else if (call.equals("update/profile")) {
			for (String key : PROFILE)
				if (query.containsKey(key))
					sub.put(key, query.get(key));
			sub.put("last_update_dt", now());
			reply.put("responseCode", 100);
			reply.put("message", "profile updated");
		} else if (call.equals("unSubscribe")) {
			reply.put("responseCode", 100);
			reply.put("IS_SUB", sub.get("IS_SUB"));
			reply.put("message", "unsubscribed");
			sub.put("IS_SUB", "N");
		} else {
			answer(exchange, 404, "no such call: " + call);
			return;
		}
		answer(exchange, 200, json(reply));
	}

	static void weather(HttpExchange exchange) throws IOException {
		String location = query(exchange).getOrDefault("location", "0,0");
		try (InputStream in = exchange.getRequestBody()) {
			Matcher posted = Pattern.compile("\"location\"\\s*:\\s*\"([^\"]*)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			if (posted.find())
				location = posted.group(1);
		}
		String[] latLng = location.split(",");
		double lat = Double.parseDouble(latLng[0].trim());
		double lng = latLng.length > 1 ? Double.parseDouble(latLng[1].trim()) : 0;
		// the same place gives the same sky: icon codes run from the location, 0 to 44
		long seed = Math.round(Math.abs(lat) * 100 + Math.abs(lng) * 10);
		int coolest = 10 + (int) Math.abs(lat) % 15;
		long now = System.currentTimeMillis() / 1000;
		List<Object> days = new ArrayList<>();
		for (int day = 0; day < 7; day++) {
			Map<String, Object> temp = new LinkedHashMap<>();
			temp.put("min", coolest + day % 3);
			temp.put("max", coolest + day % 3 + 8 + day % 2);
			Map<String, Object> sky = new LinkedHashMap<>();
			int icon = (int) ((seed + day) % 45);
			sky.put("icon", icon);
			sky.put("main", icon < 10 ? "Clear" : icon < 20 ? "Clouds" : icon < 30 ? "Rain" : "Haze");
			Map<String, Object> entry = new LinkedHashMap<>();
			entry.put("dt", now - now % 86400 + 43200 + day * 86400L);
			entry.put("temp", temp);
			entry.put("weather", List.of(sky));
			days.add(entry);
		}
		List<Object> hours = new ArrayList<>();
		long thisHour = now - now % 3600;
		for (int hour = 0; hour < 24; hour++) {
			Map<String, Object> entry = new LinkedHashMap<>();
			long time = thisHour + hour * 3600L;
			entry.put("time", time);
			entry.put("icon", (int) ((seed + hour) % 45));
			entry.put("temp", coolest + (time / 3600 % 24) % 9);
			hours.add(entry);
		}
		Map<String, Object> details = new LinkedHashMap<>();
		details.put("list", days);
		details.put("hourlyForecast", hours);
		Map<String, Object> reply = new LinkedHashMap<>();
		boolean outOfRange = Math.abs(lat) > 90 || Math.abs(lng) > 180;
		reply.put("error", outOfRange);
		reply.put("message", outOfRange ? "invalid location " + location : "ok");
		reply.put("data", Map.of("weather_details", details));
		answer(exchange, 200, json(reply));
	}

	static String json(Object value) {
		if (value instanceof Map) {
			StringBuilder out = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
				out.append(out.length() > 1 ? "," : "").append(json(e.getKey().toString())).append(':').append(json(e.getValue()));
			return out.append('}').toString();
		} else if (value instanceof List) {
			StringBuilder out = new StringBuilder("[");
			for (Object item : (List<?>) value)
				out.append(out.length() > 1 ? "," : "").append(json(item));
			return out.append(']').toString();
		} else if (value instanceof String) {
			return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		}
		return String.valueOf(value);
	}
}
