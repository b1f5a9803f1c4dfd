/*
 * Plays calls of the scripts that write call, consent, duration and call-detail rows and reads the
 * rows back to check them. Most tests use their own caller number so their rows can be found
 * alone. The fm_fb test and the last test also look at database connections: how many a script
 * leaves open, and whether a script still works after its connections are killed on the server.
 */
package com.zalnevia.script;

import static com.zalnevia.AgiHarness.call;
import static com.zalnevia.AgiHarness.openConnections;
import static com.zalnevia.AgiHarness.rows;
import static com.zalnevia.AgiHarness.sql;
import static com.zalnevia.AgiHarness.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalteria.helper.DBConnectionManager;
import com.dalteria.helper.DBHelper;
import com.dalteria.helper.DatabaseException;
import com.zalnevia.AgiHarness;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Call records and consents. */
class CallRecordsTest {

	@BeforeAll
	static void start() throws Exception {
		AgiHarness.start();
	}

	@Test
	void insertNewCallThenUpdateCallClosesTheRow() throws Exception {
		// insertNewCall reports CALL_ID, the new row's id, which updateCall must get back to close
		// that row; the number sent as 923001230004 is stored as 03001230004.
		Map<String, String> set = call("insertNewCall", "DB_CLI=923001230004", "UNIQUE_CALL_ID=1700000000.4");
		assertEquals("Y", set.get("IS_AGI_EXECUTED_FINE"));
		String callId = set.get("CALL_ID");
		Map<String, Object> row = rows("SELECT * FROM incoming_calls WHERE id = ?", callId).get(0);
		assertEquals("03001230004", row.get("cellno"));
		assertEquals("1700000000.4", row.get("unique_id"));
		assertNull(row.get("end_dt"));

		call("updateCall", "DB_CLI=923001230004", "CALL_ID=" + callId);
		row = rows("SELECT * FROM incoming_calls WHERE id = ?", callId).get(0);
		assertNotNull(row.get("end_dt"));
		assertNotNull(row.get("duration"));
	}

	@Test
	void callerNumberFormsAllBecomeTheZeroForm() throws Exception {
		// Plus, 00, 0 and bare forms of one number all become the same 0-prefixed number, giving
		// four rows.
		for (String form : new String[] { "+923001230005", "00923001230005", "03001230005", "3001230005" }) {
			call("insertNewCall", "DB_CLI=" + form);
		}
		assertEquals(4L, value("SELECT COUNT(*) FROM incoming_calls WHERE cellno = '03001230005'"));
	}

	@Test
	void updateCallWithoutCallIdClosesNothing() throws Exception {
		String callId = call("insertNewCall", "DB_CLI=923001230006").get("CALL_ID");
		// Without CALL_ID there is no row to close, so end_dt of the earlier row stays null.
		call("updateCall", "DB_CLI=923001230006");
		assertNull(value("SELECT end_dt FROM incoming_calls WHERE id = ?", callId));
	}

	@Test
	void saveConsentStoresDtmfTimesHundredAndLogsIt() throws Exception {
		// The subscriber row is keyed by the 92 form, and the script's update must reach it.
		sql("INSERT INTO subscriber (cellno) VALUES ('923001230007')");
		call("SaveConsent", "DB_CLI=923001230007", "UNIQUE_CALL_ID=77.1", "DTMF=1", "JOB_ID=9");
		// DTMF=1 becomes has_consented 100, and a sub_help_log row records the change with the
		// call's unique id.
		assertEquals(100, value("SELECT has_consented FROM subscriber WHERE cellno = '923001230007'"));
		Map<String, Object> log = rows("SELECT * FROM sub_help_log WHERE cellno = '923001230007'").get(0);
		assertEquals("OBD", log.get("src"));
		assertEquals(100, log.get("new_has_consent"));
		assertEquals("77.1", log.get("unique_id"));

		// Without DTMF the consent is reset to 0.
		call("SaveConsent", "DB_CLI=923001230007");
		assertEquals(0, value("SELECT has_consented FROM subscriber WHERE cellno = '923001230007'"));
	}

	@Test
	void saveAgriHelpConsentWritesARowWithItsDefaults() throws Exception {
		assertEquals("Y", call("SaveAgriHelpConsent", "DB_CLI=923001230008", "CONSENT=2", "MODE=OBD").get("IS_AGI_EXECUTED_FINE"));
		call("SaveAgriHelpConsent", "DB_CLI=923001230008");
		// The second call sent no CONSENT, MODE or UNIQUE_CALL_ID: dtmf and unique_id are stored
		// as empty strings and mode defaults to IVR.
		List<Map<String, Object>> consents = rows("SELECT dtmf, mode, unique_id FROM agri_help_consent WHERE cellno = '03001230008' ORDER BY id");
		assertEquals("2", consents.get(0).get("dtmf"));
		assertEquals("OBD", consents.get(0).get("mode"));
		assertEquals("", consents.get(1).get("dtmf"));
		assertEquals("IVR", consents.get(1).get("mode"));
		assertEquals("", consents.get(1).get("unique_id"));
	}

	@Test
	void saveObdDurationWritesARowOnlyWithAllItsNumbers() throws Exception {
		call("SaveObdDurationV2", "DB_CLI=923001230009", "JOB_ID=5", "DIFF=42", "FEEDBACK_STATUS=1");
		// DIFF=x is not a number, so this call writes no row.
		call("SaveObdDurationV2", "DB_CLI=923001230009", "JOB_ID=5", "DIFF=x", "FEEDBACK_STATUS=1");
		List<Map<String, Object>> durations = rows("SELECT job_id, duration, feedBackStatus FROM v2_obd_duration WHERE cellno = '03001230009'");
		assertEquals(1, durations.size());
		assertEquals(42, durations.get(0).get("duration"));
		assertEquals(1, durations.get(0).get("feedBackStatus"));
	}

	@Test
	void saveCallDetailsStoresTheRequestParameters() throws Exception {
		// The script reads its parameters from the query string attached to its name.
		call("saveCallDetails?expert=03009999999&start_time=1700000000&end_time=1700000090&duration=90&call_status=ANSWERED&attempts=2",
				"DB_CLI=923001230010");
		// Without start_time, end_time, call_status and attempts nothing is written, so only the
		// first call leaves a row.
		call("saveCallDetails?expert=03009999999&duration=90", "DB_CLI=923001230010");
		List<Map<String, Object>> info = rows("SELECT expert, duration, call_status, attempts_number, "
				+ "UNIX_TIMESTAMP(end_time) - UNIX_TIMESTAMP(start_time) AS span FROM call_info WHERE cellno = '03001230010'");
		assertEquals(1, info.size());
		assertEquals("03009999999", info.get(0).get("expert"));
		assertEquals("ANSWERED", info.get(0).get("call_status"));
		assertEquals(2, info.get(0).get("attempts_number"));
		// 1700000090 minus 1700000000 is the 90 seconds between the stored start and end times.
		assertEquals(90L, ((Number) info.get(0).get("span")).longValue());
	}

	@Test
	void fmFbHangupClosesTheRowOfItsOwnCall() throws Exception {
		String first = call("saveFmFbCallDetails", "DB_CLI=923001230011", "DETAIL_TYPE=NEW_CALL", "START_TIME=1700000000").get("FMFB_ID");
		String second = call("saveFmFbCallDetails", "DB_CLI=923001230012", "DETAIL_TYPE=NEW_CALL", "START_TIME=1700000100").get("FMFB_ID");
		// The hangup carries the second call's FMFB_ID, so only that row is closed and the first
		// stays live.
		call("saveFmFbCallDetails", "DB_CLI=923001230012", "DETAIL_TYPE=HANGUP_CALL", "END_TIME=1700000160", "DIFF=60", "FMFB_ID=" + second);
		Map<String, Object> closed = rows("SELECT cellno, is_live, duration FROM fm_fb_call_details WHERE id = ?", second).get(0);
		assertEquals("03001230012", closed.get("cellno"));
		assertEquals("NO", closed.get("is_live"));
		assertEquals(60, closed.get("duration"));
		assertEquals("YES", value("SELECT is_live FROM fm_fb_call_details WHERE id = ?", first));

		// each call closes its connection to that database
		long open = openConnections();
		// Ten more hangups may leave at most four extra connections open, so the script cannot be
		// holding one per call.
		for (int i = 0; i < 10; i++)
			call("saveFmFbCallDetails", "DB_CLI=923001230012", "DETAIL_TYPE=HANGUP_CALL", "END_TIME=1700000160", "DIFF=60", "FMFB_ID=" + second);
		assertTrue(openConnections() < open + 5);
	}

	@Test
	void insertGivesTheKeyOfEachRowItWrote() throws Exception {
		Connection conn = DBConnectionManager.getInstance().getConnection();
		try {
			// One statement inserts two rows; insert returns both generated keys in row order, so
			// keys.get(1) is the second row.
			List<Object> keys = DBHelper.getInstance().insert("INSERT INTO incoming_calls (cellno) VALUES (?), (?)", conn, "03001230014", "03001230015");
			assertEquals(2, keys.size());
			assertEquals("03001230015", value("SELECT cellno FROM incoming_calls WHERE id = ?", keys.get(1)));
		} finally {
			DBConnectionManager.getInstance().returnConnection(conn);
		}
	}

	@Test
	void saveSPUserDetailsWritesARowEachCall() throws Exception {
		call("saveSPUserDetails", "DB_CLI=923001230013");
		call("saveSPUserDetails", "DB_CLI=923001230013");
		assertEquals(2L, value("SELECT COUNT(*) FROM solar_system_users_details WHERE cellno = '03001230013' AND call_dt IS NOT NULL"));
	}

	@Test
	void aScriptReplacesTheKeptConnectionThatTheServerDropped() throws Exception {
		call("saveSPUserDetails", "DB_CLI=923001230014");
		// Kills every backend connection except the harness's own, including any a script keeps; a
		// connection may end before its KILL runs, so that error is ignored.
		for (Map<String, Object> p : rows("SELECT id FROM information_schema.processlist WHERE db = 'backend' AND id <> CONNECTION_ID()")) {
			try {
				sql("KILL " + p.get("id"));
			} catch (DatabaseException closedMeanwhile) {
			}
		}
		// The script must get a new connection in place of the killed one, so this second call
		// still writes and the count reaches 2.
		call("saveSPUserDetails", "DB_CLI=923001230014");
		assertEquals(2L, value("SELECT COUNT(*) FROM solar_system_users_details WHERE cellno = '03001230014'"));
	}
}
