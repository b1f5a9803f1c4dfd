/*
 * Drives the live-show scripts through the harness against a database, one program at a time. Each
 * test puts a program on air with onAir, which adds a host and a program whose window spans the
 * current time. The AfterEach hook then moves every program's end an hour into the past, so no
 * earlier program is still on air when the next test starts. The tests read back the variables
 * each script sets and the rows it leaves in the caller and show-call tables.
 */
package com.zalnevia.script;

import static com.zalnevia.AgiHarness.atOnce;
import static com.zalnevia.AgiHarness.call;
import static com.zalnevia.AgiHarness.rows;
import static com.zalnevia.AgiHarness.sql;
import static com.zalnevia.AgiHarness.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.zalnevia.AgiHarness;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The live show, as one show runs. */
class LiveShowTest {

	@BeforeAll
	static void start() throws Exception {
		AgiHarness.start();
		// The listener's IsShowAvailable result echoes this config value, which is set once for
		// the whole class.
		sql("INSERT INTO config (param, `value`) VALUES ('IS_LIVE_SHOW_DTMF_2_ENABLED', '100')");
	}

	@AfterEach
	void offAir() throws Exception {
		// Without this, a program from an earlier test would still be on air, and IsShowAvailable
		// could return it instead of the new one.
		sql("UPDATE mj_prog SET end_dt = NOW() - INTERVAL 1 HOUR");
	}

	private static String onAir(String hostCellno) throws Exception {
		sql("INSERT INTO mjs (cellno) VALUES (?)", hostCellno);
		// The program row takes the new host's id through LAST_INSERT_ID, so the two inserts must
		// stay in this order; the host starts at online status -100.
		sql("INSERT INTO mj_prog (mj_id, start_dt, end_dt, is_mj_online) VALUES (LAST_INSERT_ID(), NOW() - INTERVAL 1 HOUR, NOW() + INTERVAL 1 HOUR, -100)");
		// MAX(id) is the program just inserted, returned as text so it can be compared with the
		// PROGRAM_ID variable.
		return value("SELECT MAX(id) FROM mj_prog").toString();
	}

	@Test
	void aShowAsItRuns() throws Exception {
		String prog = onAir("03001230040");
		// The host row holds the number in 03 form while the scripts get the 92 form, yet
		// IsShowAvailable still gives the host caller type 100.
		String host = "DB_CLI=923001230040", listener = "DB_CLI=923001230041";

		Map<String, String> set = call("IsShowAvailable", host);
		assertEquals("YES", set.get("IS_PROGRAM_AVAILABLE"));
		assertEquals(prog, set.get("PROGRAM_ID"));
		assertEquals("100", set.get("CALLER_TYPE"));
		call("ChangeMjOnlineStatusV2", host, "PROGRAM_ID=" + prog, "IS_MJ_ONLINE=100");
		assertEquals(100, value("SELECT is_mj_online FROM mj_prog WHERE id = ?", prog));

		set = call("IsShowAvailable", listener);
		assertEquals("300", set.get("CALLER_TYPE"));
		assertEquals("YES", set.get("IS_MJ_AVAILABLE"));
		assertEquals("100", set.get("IS_LIVE_SHOW_DTMF_2_ENABLED"));

		// Index 8 of this array is SECONDS_SPENT, which the rejoin below overwrites.
		String[] joined = { listener, "PROGRAM_ID=" + prog, "IS_MUTE=100", "CALLER_TYPE=300", "CHANNEL=SIP/1", "UNIQUEID=9.1", "MACHINE_ID=1",
				"ONLINE_STATUS=100", "SECONDS_SPENT=0", "DISTRICT=lahore", "PROVINCE=punjab", "TEHSIL=model town", "SRVC_ID=crop", "SUB_NAME=ali" };
		call("SetLiveShowV2Variables", joined);
		// The stats record id returned here ties the question, the hang-up and the show-call
		// checks to one mj_show_calls row.
		String stats = call("UpdateCallCountLiveShowV2", listener, "PROGRAM_ID=" + prog, "CALLER_TYPE=300", "CALL_ORIGIN=IVR", "PROVINCE=punjab")
				.get("STATS_RECORD_ID");
		assertEquals("YES", call("SaveHasQuestionLiveShowV2", listener, "PROGRAM_ID=" + prog, "STATS_RECORD_ID=" + stats).get("IS_DTMF_1_PRESSED"));
		assertEquals("YES", call("SaveDtmfLiveShowV2", listener, "PROGRAM_ID=" + prog, "IS_LIVE_SHOW_DTMF_2_ENABLED=100").get("IS_DTMF_2_PRESSED"));
		assertEquals("OK", call("ChangeMuteStatusLiveShowV2", listener, "PROGRAM_ID=" + prog, "MUTE_STATUS_DESCRIPTION=UNMUTE").get("IS_MUTE_STATUS_AGI"));
		call("HangUpSavingLiveShowV2", listener, "PROGRAM_ID=" + prog, "CALLER_TYPE=300", "STATS_RECORD_ID=" + stats, "SECONDS_SPENT=95");

		// After hang-up, DTMF 1 has set has_question to 100 and DTMF 2 has stored dtmf 2. The
		// unmute left is_mute at -100 with cnt_unmute 1, SECONDS_SPENT 95 became
		// last_call_duration, and DISTRICT filled location_id.
		Map<String, Object> caller = rows("SELECT * FROM mj_prog_callers WHERE prog_id = ? AND cellno = '03001230041'", prog).get(0);
		assertEquals(100, caller.get("has_question"));
		assertEquals(2, caller.get("dtmf"));
		assertEquals(-100, caller.get("is_mute"));
		assertEquals(1, caller.get("cnt_unmute"));
		assertEquals(95, caller.get("last_call_duration"));
		assertEquals("lahore", caller.get("location_id"));
		Map<String, Object> showCall = rows("SELECT * FROM mj_show_calls WHERE id = ?", stats).get(0);
		assertEquals(100, showCall.get("has_question"));
		assertEquals(95, showCall.get("call_duration"));
		assertNotNull(showCall.get("end_dt"));

		// a rejoin keeps the row and drops the queued question
		joined[8] = "SECONDS_SPENT=30";
		// total_mins_online then equals the 30 passed as SECONDS_SPENT.
		call("SetLiveShowV2Variables", joined);
		caller = rows("SELECT * FROM mj_prog_callers WHERE prog_id = ? AND cellno = '03001230041'", prog).get(0);
		assertEquals(-100, caller.get("has_question"));
		assertEquals(30, caller.get("total_mins_online"));
	}

	@Test
	void listenersCallingAtOnceEachGetTheShow() throws Exception {
		String prog = onAir("03001230046");
		// The host is put online directly in the table, so every listener sees IS_MJ_AVAILABLE
		// YES.
		sql("UPDATE mj_prog SET is_mj_online = 100 WHERE id = ?", prog);
		// The index i, padded to three digits, gives 60 distinct callers; for example, 7 becomes
		// 923001232007.
		for (Map<String, String> set : atOnce(60, "IsShowAvailable", i -> new String[] { "DB_CLI=923001232" + String.format("%03d", i) })) {
			assertEquals(prog, set.get("PROGRAM_ID"));
			assertEquals("300", set.get("CALLER_TYPE"));
			assertEquals("YES", set.get("IS_MJ_AVAILABLE"));
		}
	}

	@Test
	void callerTypesAndAShowOffAir() throws Exception {
		// The AfterEach hook has ended every earlier program, so with none on air the script
		// answers NO with program id -100 and sets no caller type.
		Map<String, String> set = call("IsShowAvailable", "DB_CLI=923001230042");
		assertEquals("NO", set.get("IS_PROGRAM_AVAILABLE"));
		assertEquals("-100", set.get("PROGRAM_ID"));
		assertFalse(set.containsKey("CALLER_TYPE"));

		onAir("03001230043");
		// This number has a guest row, so it gets caller type 200. The host from onAir is still at
		// online status -100, so IS_MJ_AVAILABLE is NO.
		sql("INSERT INTO mj_guest (cellno) VALUES ('03001230042')");
		set = call("IsShowAvailable", "DB_CLI=923001230042");
		assertEquals("200", set.get("CALLER_TYPE"));
		assertEquals("NO", set.get("IS_MJ_AVAILABLE"));
		assertEquals("100", call("IsShowAvailable", "DB_CLI=923001230043").get("CALLER_TYPE"));
	}

	@Test
	void aBlacklistedCallerCannotQueueAQuestionNorPress2() throws Exception {
		String prog = onAir("03001230044");
		sql("INSERT INTO blacklist_liveshow (cellno) VALUES ('03001230045')");
		String caller = "DB_CLI=923001230045";
		// The blacklisted caller joins first so that a caller row exists; no press is recorded,
		// leaving has_question at -100 and dtmf null.
		call("SetLiveShowV2Variables", caller, "PROGRAM_ID=" + prog, "IS_MUTE=100", "CALLER_TYPE=300", "MACHINE_ID=1", "ONLINE_STATUS=100", "SECONDS_SPENT=0");
		Map<String, String> set = call("SaveHasQuestionLiveShowV2", caller, "PROGRAM_ID=" + prog, "STATS_RECORD_ID=0");
		assertEquals("YES", set.get("IS_BLACKLIST_AGI_FOR_LIVE_SHOW_EXECUTED"));
		assertFalse(set.containsKey("IS_DTMF_1_PRESSED"));
		assertFalse(call("SaveDtmfLiveShowV2", caller, "PROGRAM_ID=" + prog, "IS_LIVE_SHOW_DTMF_2_ENABLED=100").containsKey("IS_DTMF_2_PRESSED"));
		assertEquals(-100, value("SELECT has_question FROM mj_prog_callers WHERE cellno = '03001230045'"));
		assertEquals(null, value("SELECT dtmf FROM mj_prog_callers WHERE cellno = '03001230045'"));
	}
}
