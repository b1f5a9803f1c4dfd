/*
 * Runs the whole program from outside: every compiled script must be reachable through the FastAGI
 * server, and the menu engine's Main and ConfigurationLoader's main must log or print what is
 * expected.
 */
package com.zalnevia;

import static com.zalnevia.AgiHarness.call;
import static com.zalnevia.AgiHarness.logOf;
import static com.zalnevia.AgiHarness.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalteria.helper.common.ConfigurationLoader;
import com.mm.menuengine.Main;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The FastAGI server and the two console programs. */
class ProgramTest {

	@BeforeAll
	static void start() throws Exception {
		AgiHarness.start();
	}

	@Test
	void serverServesEveryScriptByItsClassName() throws Exception {
		// Lists the top-level classes of the script package, skipping inner classes whose file
		// names contain $; 54 are expected, and each must be found by name.
		String[] scripts = new File("target/classes/com/zalnevia/script").list((d, n) -> n.endsWith(".class") && !n.contains("$"));
		assertEquals(54, scripts.length);
		for (String script : scripts) {
			String name = script.replace(".class", "");
			assertNotEquals("NOT_FOUND", call(name, "DB_CLI=923001230001").get("AJ_AGISTATUS"), name);
		}
		assertEquals("NOT_FOUND", call("NoSuchScript").get("AJ_AGISTATUS"));
	}

	@Test
	void menuEngineConsoleLogsEachSegmentOfMenuType1000() throws Exception {
		sql("INSERT INTO menu_box (id, title, menu_type, max_seg) VALUES (1000, 'console', 1000, 5)");
		sql("INSERT INTO menu_segment (menu_id, title, seg_type, seg_file, status, seg_order) VALUES (1000, 'hello', 1, 'hello_file', 100, 1)");
		// One menu type 1000 segment in the database gives exactly one log line from Main, naming
		// its seg_file.
		List<String> log = logOf(Main.class, () -> Main.main(new String[0]));
		assertEquals(1, log.size());
		assertTrue(log.get(0).contains("seg_file=hello_file"), log.get(0));
	}

	@Test
	void configurationLoaderPrintsTheDatabaseUser() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			ConfigurationLoader.main(new String[0]);
		} finally {
			// System.out is put back in finally so a throwing main does not leave later output
			// captured.
			System.setOut(out);
		}
		assertEquals("root", printed.toString().trim());
	}
}
