/*
 * Sets up the environment every test class shares and gives tests one-line ways to drive it.
 * start() does its work once: it checks that ports 4573 and 8089 are free, rebuilds the databases
 * from schema.sql, compiles and loads AsteriskCall and HttpStandIn, and starts the FastAGI server.
 * call and atOnce then play calls through AsteriskCall, smsTo and billingPaid read and set
 * HttpStandIn's static state, and rows, value and sql use one kept connection to backend. These
 * read fields that start() sets, so it has to run first.
 */
package com.zalnevia;

import com.dalteria.helper.DBHelper;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.IntFunction;

import javax.tools.ToolProvider;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.asteriskjava.fastagi.DefaultAgiServer;

/**
 * Loads schema.sql into a fresh database, runs asterisk-java's DefaultAgiServer on 4573, and
 * plays calls through the Asterisk stand-in in stubs/ (compiled from that same file).
 */
public final class AgiHarness {

	/**
	 * Set only after every other step of start() succeeded, so it doubles as the started flag: a
	 * failed start leaves it null and the next start() tries again.
	 */
	private static Class<?> asteriskCall;
	private static Class<?> httpStandIn;
	/**
	 * One connection to backend, opened by loadSchema and kept open, behind rows, value and sql.
	 */
	private static Connection db;

	public static synchronized void start() throws Exception {
		if (asteriskCall != null)
			return;
		for (int port : new int[] { 4573, 8089 }) {
			// A successful connect means some process already listens there, so start fails at
			// once; ConnectException means the port is free and the loop goes on.
			try (Socket taken = new Socket("127.0.0.1", port)) {
				throw new IllegalStateException("port " + port + " is taken: stop the server that runs there");
			} catch (java.net.ConnectException free) {
			}
		}
		loadSchema();
		File classes = new File("target/stub-classes");
		classes.mkdirs();
		if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), "stubs/AsteriskCall.java", "stubs/HttpStandIn.java") != 0)
			throw new IllegalStateException("stubs do not compile");
		ClassLoader stubs = new URLClassLoader(new URL[] { classes.toURI().toURL() }, AgiHarness.class.getClassLoader());
		Thread server = new Thread(() -> {
			try {
				new DefaultAgiServer().startup();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// startup() blocks while serving, so it runs on its own thread; as a daemon that thread
		// does not keep the JVM alive after the tests.
		server.setDaemon(true);
		server.start();
		// Calls made before the server accepts connections would fail, so start waits until 4573
		// answers.
		waitForPort(4573);
		httpStandIn = stubs.loadClass("HttpStandIn");
		httpStandIn.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		asteriskCall = stubs.loadClass("AsteriskCall");
	}

	private static void loadSchema() throws Exception {
		try (Connection root = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?user=root&password=");
				Statement st = root.createStatement();
				InputStream in = AgiHarness.class.getClassLoader().getResourceAsStream("schema.sql")) {
			// the scripts leave connections open as written
			st.execute("SET GLOBAL max_connections = 2000");
			// Dropping both databases first means each run starts from what schema.sql creates,
			// without rows left by an earlier run.
			st.execute("DROP DATABASE IF EXISTS backend");
			st.execute("DROP DATABASE IF EXISTS web_doc");
			StringBuilder sql = new StringBuilder();
			// Statements are cut where a line ends in a semicolon, so one statement may span
			// lines; lines starting with -- are skipped, and text after the last semicolon is
			// never run.
			for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
				if (line.startsWith("--"))
					continue;
				sql.append(line).append('\n');
				if (line.trim().endsWith(";")) {
					st.execute(sql.toString());
					sql.setLength(0);
				}
			}
		}
		db = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/backend?user=root&password=");
	}

	static void waitForPort(int port) throws InterruptedException {
		// Up to 100 tries 100 ms apart, about ten seconds, before giving up.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("nothing listens on " + port);
	}

	/** Plays one call of com.zalnevia.script.<script>; returns the variables it set. */
	@SuppressWarnings("unchecked")
	public static Map<String, String> call(String script, String... variables) throws Exception {
		Map<String, String> channel = new LinkedHashMap<>();
		for (String v : variables) {
			// Split at the first =, so "A=b=c" sets A to b=c; an entry with no = makes substring
			// throw.
			int eq = v.indexOf('=');
			channel.put(v.substring(0, eq), v.substring(eq + 1));
		}
		return (Map<String, String>) asteriskCall.getMethod("call", String.class, Map.class)
				.invoke(null, "com.zalnevia.script." + script, channel);
	}

	/** Plays n calls of the script at once, call i with the variables made for i; returns what each set. */
	public static List<Map<String, String>> atOnce(int n, String script, IntFunction<String[]> variables) throws Exception {
		// One thread per call, so all n calls can be in progress together; n of 0 makes
		// newFixedThreadPool throw IllegalArgumentException.
		ExecutorService pool = Executors.newFixedThreadPool(n);
		try {
			List<Future<Map<String, String>>> calls = new ArrayList<>();
			for (int i = 0; i < n; i++) {
				String[] v = variables.apply(i);
				calls.add(pool.submit(() -> call(script, v)));
			}
			List<Map<String, String>> set = new ArrayList<>();
			// Results are collected in submission order; a call that threw surfaces here as
			// ExecutionException.
			for (Future<Map<String, String>> c : calls)
				set.add(c.get());
			return set;
		} finally {
			pool.shutdown();
		}
	}

	/** The channel variables given, and more. */
	public static String[] with(String[] variables, String... more) {
		String[] all = java.util.Arrays.copyOf(variables, variables.length + more.length);
		System.arraycopy(more, 0, all, variables.length, more.length);
		return all;
	}

	/** The messages that the SMS gateway stand-in accepted for this number, oldest first. */
	@SuppressWarnings("unchecked")
	public static List<Map<String, String>> smsTo(String to) throws Exception {
		List<Map<String, String>> all = (List<Map<String, String>>) httpStandIn.getField("MESSAGES").get(null);
		List<Map<String, String>> messages = new ArrayList<>();
		// Holds the list's lock while filtering, so the copy does not race other code that locks
		// the same list.
		synchronized (all) {
			for (Map<String, String> m : all)
				if (to.equals(m.get("to")))
					messages.add(m);
		}
		return messages;
	}

	/** Sets the billing stand-in paid or unpaid: only the tests do this. */
	public static void billingPaid(boolean paid) throws Exception {
		java.lang.reflect.Field field = httpStandIn.getDeclaredField("paid");
		// paid is not public, so access checks are switched off before writing the static field.
		field.setAccessible(true);
		field.set(null, paid);
	}

	public static List<Map<String, Object>> rows(String sql, Object... params) throws Exception {
		return DBHelper.getInstance().query(sql, db, params);
	}

	public static Object value(String sql, Object... params) throws Exception {
		return DBHelper.getInstance().singleResult(sql, db, params);
	}

	public static void sql(String sql, Object... params) throws Exception {
		DBHelper.getInstance().executeDml(sql, db, params);
	}

	/** How many connections the database has open now. */
	public static long openConnections() throws Exception {
		return ((Number) value("SELECT COUNT(*) FROM information_schema.PROCESSLIST")).longValue();
	}

	/** Runs the action and returns what the named logger wrote meanwhile. */
	public static List<String> logOf(Class<?> source, Action action) throws Exception {
		List<String> lines = new ArrayList<>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				synchronized (lines) {
					lines.add(event.getRenderedMessage());
				}
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		Logger.getLogger(source).addAppender(appender);
		try {
			action.run();
		} finally {
			// Removed in finally so a throwing action does not leave the appender collecting for
			// later tests.
			Logger.getLogger(source).removeAppender(appender);
		}
		return lines;
	}

	public interface Action {
		void run() throws Exception;
	}
}
