/*
 * Checks the menu engine classes against rows written straight into the shared test database: how
 * the copies of the engine bind segment SQL and filter segments, that MenuEngine leaves a caller's
 * connection alone, its SQL text helpers, and which database its own connection manager reaches.
 * Each test uses its own menu_box ids so one test's rows cannot change another's result.
 */
package com.mm.menuengine;

import static com.zalnevia.AgiHarness.sql;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.mm.menuengine.common.DBConnectionManager;
import com.zalnevia.AgiHarness;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The menu engine's public classes and calls. */
class MenuEngineTest {

	@BeforeAll
	static void start() throws Exception {
		AgiHarness.start();
	}

	/**
	 * Pairs consecutive arguments as key and value, so params("a", "1", "b", "2") gives {a=1,
	 * b=2}; an odd count throws ArrayIndexOutOfBoundsException on the last key.
	 */
	private static Map<String, Object> params(String... keyValues) {
		Map<String, Object> params = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2)
			params.put(keyValues[i], keyValues[i + 1]);
		return params;
	}

	@Test
	void copyOfMenuEngineBindsSegSqlFromValN() throws Exception {
		sql("INSERT INTO menu_box (id, title, menu_type, max_seg) VALUES (2101, 'copy', 2101, 2)");
		sql("INSERT INTO menu_segment (id, menu_id, title, seg_type, seg_sql, status, seg_order) VALUES "
				+ "(21011, 2101, 'sql', 2, 'SELECT CONCAT(?, ''_'', ?) AS seg_file, ? AS val_1', 100, 1)");
		sql("INSERT INTO menu_segment (id, menu_id, title, seg_type, seg_file_2, status, seg_order) VALUES (21012, 2101, 'dyn', 3, 'second', 100, 2), "
				+ "(21013, 2101, 'cut by max_seg', 3, 'third', 100, 3)");
		// Three active segments but max_seg 2, so only two come back even though
		// required_seg_count asks for 5. The three ? of the first segment's SQL take val_1, val_2
		// and val_3 in turn: CONCAT('wheat', '_', 'urdu') gives wheat_urdu and the val_1 column
		// becomes x.
		List<Map<String, String>> segments = new CopyOfMenuEngine().getSegments(params("menu_type", "2101", "required_seg_count", "5",
				"val_1", "wheat", "val_2", "urdu", "val_3", "x"));
		assertEquals(2, segments.size());
		assertEquals("wheat_urdu", segments.get(0).get("seg_file"));
		assertEquals("x", segments.get(0).get("val_1"));
		// The seg_type 3 segment reports its seg_file_2 value under the key seg_file.
		assertEquals("second", segments.get(1).get("seg_file"));
		assertEquals("3", segments.get(1).get("seg_type"));
	}

	@Test
	void copy2OfMenuEngineBindsNamedParameters() throws Exception {
		sql("INSERT INTO menu_box (id, title, menu_type, max_seg) VALUES (2102, 'copy2', 2102, 5)");
		sql("INSERT INTO menu_segment (id, menu_id, title, seg_type, seg_sql, status, seg_order) VALUES "
				+ "(21021, 2102, 'sql', 2, 'SELECT CONCAT(''hi_'', ?1.lang ) AS seg_file', 100, 1), "
				+ "(21022, 2102, 'sql', 2, 'SELECT ''never'' AS seg_file', 100, 2)");
		sql("INSERT INTO menu_segment_validity (seg_id, validity_sql, validity_sql_order) VALUES (21022, 'SELECT ?1.province = ''punjab''', 1)");
		// ?1.lang is bound from the lang entry, giving hi_urdu; the second segment's validity
		// query compares province with punjab, which is false for sindh, so that segment is
		// dropped.
		List<Map<String, String>> segments = new Copy_2_of_MenuEngine().getSegments(params("menu_type", "2102", "required_seg_count", "5",
				"lang", "urdu", "province", "sindh"));
		assertEquals(1, segments.size());
		assertEquals("hi_urdu", segments.get(0).get("seg_file"));
	}

	@Test
	void bothCopiesKeepTheSegmentsAfterATenthWithoutSql() throws Exception {
		for (int type : new int[] { 2103, 2104 }) {
			sql("INSERT INTO menu_box (id, title, menu_type, max_seg) VALUES (?, 'ten', ?, 20)", type, type);
			for (int order = 1; order <= 11; order++)
				sql("INSERT INTO menu_segment (menu_id, title, seg_type, seg_sql, status, seg_order) VALUES (?, 'seg', 2, ?, 100, ?)", type,
						order == 10 ? null : "SELECT 'file_" + order + "' AS seg_file", order);
		}
		// Eleven segments where the tenth has no seg_sql: both copies still return all eleven, the
		// tenth with no seg_file, rather than stopping at the gap.
		List<Map<String, String>> copy = new CopyOfMenuEngine().getSegments(params("menu_type", "2103", "required_seg_count", "20"));
		List<Map<String, String>> copy2 = new Copy_2_of_MenuEngine().getSegments(params("menu_type", "2104", "required_seg_count", "20"));
		for (List<Map<String, String>> segments : List.of(copy, copy2)) {
			assertEquals(11, segments.size());
			assertEquals(null, segments.get(9).get("seg_file"));
			assertEquals("file_11", segments.get(10).get("seg_file"));
		}
	}

	@Test
	void aCallersConnectionStaysTheCallers() throws Exception {
		sql("INSERT INTO menu_box (id, title, menu_type, max_seg) VALUES (2105, 'mine', 2105, 9)");
		sql("INSERT INTO menu_segment (menu_id, title, seg_type, seg_file, status, seg_order) VALUES (2105, 'static', 1, 'welcome', 100, 1)");
		Connection mine = com.dalteria.helper.DBConnectionManager.getInstance().getConnection();
		// getSegments with a passed-in connection must not hand it to the pool: taking 50
		// connections afterwards never yields that same object.
		assertEquals(1, new MenuEngine().getSegments(params("menu_type", "2105", "required_seg_count", "9"), mine).size());
		List<Connection> taken = new ArrayList<>();
		try {
			for (int i = 0; i < 50; i++) {
				taken.add(com.dalteria.helper.DBConnectionManager.getInstance().getConnection());
				assertNotSame(mine, taken.get(i));
			}
		} finally {
			for (Connection c : taken)
				com.dalteria.helper.DBConnectionManager.getInstance().returnConnection(c);
		}
	}

	@Test
	void menuEngineSqlHelpers() {
		MenuEngine engine = new MenuEngine();
		Map<String, Object> params = params("cellno", "03001230030", "name", "it's");
		// Each {key} marker is replaced by the quoted value with single quotes backslash-escaped,
		// and a marker with no matching key, {other}, stays as written.
		assertEquals("SELECT * FROM t WHERE a = '03001230030' AND b = 'it\\'s' AND c = {other}",
				engine.parseSql("SELECT * FROM t WHERE a = {cellno} AND b = {name} AND c = {other}", params));
		String named = "SELECT * FROM t WHERE a = ?1.cellno AND b = ?1.name";
		// ModifySql turns each ?1.name into a plain ?, and makeParamsObj lists the matching values
		// in the order the names appear.
		assertEquals("SELECT * FROM t WHERE a = ? AND b = ?", engine.ModifySql(named));
		assertArrayEquals(new Object[] { "03001230030", "it's" }, engine.makeParamsObj(named, params));
	}

	@Test
	void menuEngineConnectionManagerConnectsToTheConfiguredDatabase() throws Exception {
		// The menu engine's own DBConnectionManager, not the one in com.dalteria.helper, must land
		// in the backend database.
		Connection conn = DBConnectionManager.getInstance().getConnection();
		try (ResultSet rs = conn.createStatement().executeQuery("SELECT DATABASE()")) {
			rs.next();
			assertEquals("backend", rs.getString(1));
		}
	}
}
