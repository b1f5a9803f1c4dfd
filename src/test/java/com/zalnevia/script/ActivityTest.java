/*
 * Plays calls of the activity-writing scripts with two indexed activities each and checks the
 * activity rows they insert: the shared fields, how LAST_SUB_DT is read as epoch seconds or as
 * datetime text, and how null-like and empty values are stored. Each test uses its own caller
 * number so its rows can be picked out alone.
 */
package com.zalnevia.script;

import static com.zalnevia.AgiHarness.call;
import static com.zalnevia.AgiHarness.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zalnevia.AgiHarness;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The activity writers. */
class ActivityTest {

	@BeforeAll
	static void start() throws Exception {
		AgiHarness.start();
	}

	/** Two activities (indexes 1 and 2 of I=3) of the caller; returns their rows in order. */
	private static List<Map<String, Object>> twoActivities(String script, String cellno, String... more) throws Exception {
		// The variables ending in _n describe activity n, and I=3 gives the two indexes 1 and 2.
		// Entries in more come after these, so a repeated name such as I=9 replaces the earlier
		// value in call's LinkedHashMap.
		List<String> vars = new ArrayList<>(Arrays.asList("DB_CLI=" + cellno, "UNIQUE_CALL_ID=55.1", "I=3", "STI=3", "PROVINCE=punjab", "LAT=31.5",
				"ACTIVITY_TYPE_1=menu", "DIFF_1=12", "DTMF_1=1", "DTMF_ST_1=1", "CONTEXT_NAME_1=main", "ACTIVITY_DT_ST_1=1700000000",
				"ACTIVITY_TYPE_2=content", "DIFF_2=40", "DTMF_2=2", "DTMF_ST_2=2", "CONTEXT_NAME_2=play", "ACTIVITY_DT_ST_2=1700000012"));
		vars.addAll(Arrays.asList(more));
		call(script, vars.toArray(new String[0]));
		// LIKE with a leading % matches the number whichever prefix the script stored it with.
		List<Map<String, Object>> activities = rows("SELECT *, UNIX_TIMESTAMP(dt) AS epoch, UNIX_TIMESTAMP(sub_dt) AS sub_epoch FROM activity "
				+ "WHERE cellno LIKE ? ORDER BY id", "%" + cellno);
		assertEquals(2, activities.size(), script);
		assertEquals("menu", activities.get(0).get("activity_type"));
		assertEquals("12", activities.get(0).get("duration"));
		assertEquals("main", activities.get(0).get("context"));
		assertEquals("55.1", activities.get(0).get("unique_id"));
		// The second row's dt is ACTIVITY_DT_ST_2 read as epoch seconds.
		assertEquals(1700000012L, ((Number) activities.get(1).get("epoch")).longValue());
		assertEquals("2", activities.get(1).get("dtmf"));
		return activities;
	}

	private static void withEpochSubDt(String script, String cellno) throws Exception {
		Map<String, Object> first = twoActivities(script, cellno, "LAST_SUB_DT=1690000000").get(0);
		assertEquals(1690000000L, ((Number) first.get("sub_epoch")).longValue());
		assertEquals("punjab", first.get("province"));
		assertEquals("31.5", first.get("lat"));
	}

	@Test
	void saveActivityNew() throws Exception {
		withEpochSubDt("saveActivityNew", "923001230060");
	}

	@Test
	void morningObdSaveActivity() throws Exception {
		withEpochSubDt("MorningObdSaveActivity", "923001230061");
	}

	@Test
	void consentObdSaveActivity() throws Exception {
		withEpochSubDt("ConsentObdSaveActivity", "923001230062");
	}

	@Test
	void gbPromoObdSaveActivity() throws Exception {
		withEpochSubDt("GbPromoObdSaveActivity", "923001230063");
	}

	@Test
	void surveySaveActivity() throws Exception {
		withEpochSubDt("SurveySaveActivity", "923001230064");
	}

	private static void withWrittenSubDt(String script, String cellno) throws Exception {
		// Here LAST_SUB_DT is datetime text, and sub_dt must hold that same time.
		assertEquals(java.sql.Timestamp.valueOf("2023-07-22 10:00:00").toLocalDateTime(),
				twoActivities(script, cellno, "LAST_SUB_DT=2023-07-22 10:00:00").get(0).get("sub_dt"));
	}

	@Test
	void liveShowSaveActivity() throws Exception {
		withWrittenSubDt("LiveShowSaveActivity", "923001230065");
	}

	@Test
	void winRockSaveActivity() throws Exception {
		withWrittenSubDt("WinRockSaveActivity", "923001230066");
	}

	@Test
	void savePromoActivityCountsToSti() throws Exception {
		// I=9 replaces I=3, yet exactly two rows come back, so this script stops by STI=3. The
		// bare ten-digit number is stored with a leading 0, and province stays null although
		// PROVINCE is given.
		Map<String, Object> first = twoActivities("SavePromoActivity", "3001230067", "I=9").get(0);
		assertEquals("03001230067", first.get("cellno"));
		assertNull(first.get("province"));
	}

	@Test
	void nullAndEmptyValuesAreStoredAsNull() throws Exception {
		// "null" and "(null)" become NULL and an empty DISTRICT stays an empty string, but an
		// empty LAT becomes NULL.
		Map<String, Object> first = twoActivities("saveActivityNew", "923001230068", "PROVINCE=null", "DISTRICT=", "TEHSIL=(null)", "LAT=", "LNG=null",
				"LAST_SUB_DT=null").get(0);
		assertNull(first.get("province"));
		assertEquals("", first.get("district"));
		assertNull(first.get("tehsil"));
		assertNull(first.get("lat"));
		assertNull(first.get("lng"));
		assertNull(first.get("sub_dt"));
		first = twoActivities("saveActivityNew", "923001230069", "LAST_SUB_DT=2023-07-22 10:00:00").get(0);
		assertEquals(java.sql.Timestamp.valueOf("2023-07-22 10:00:00").toLocalDateTime(), first.get("sub_dt"));
	}
}
