/*
 * Tests the subscriber scripts through the harness: subscribe, unsubscribe, profile reads, setting
 * changes, help logging, welcome SMS and charging; ChargingThread is also called directly. The
 * BeforeAll hook seeds two provinces that differ in menu settings, plus config rows read by the
 * profile script. Most tests subscribe a fresh number first, since the profile and change scripts
 * act on an existing subscriber; changed bundles that order of subscribe, change and read.
 */
package com.zalnevia.script;

import static com.zalnevia.AgiHarness.atOnce;
import static com.zalnevia.AgiHarness.call;
import static com.zalnevia.AgiHarness.with;
import static com.zalnevia.AgiHarness.logOf;
import static com.zalnevia.AgiHarness.rows;
import static com.zalnevia.AgiHarness.smsTo;
import static com.zalnevia.AgiHarness.sql;
import static com.zalnevia.AgiHarness.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnevia.AgiHarness;
import com.zalnevia.common.ChargingThread;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The subscriber web service. */
class SubscriberTest {

	@BeforeAll
	static void start() throws Exception {
		AgiHarness.start();
		// punjab has has_menu 100 and menu type 5000, while sindh has a NULL has_menu; the profile
		// read reports these values.
		sql("REPLACE INTO province (id, status, has_menu, menu_type, advisory_type, aw_type, eve_start_time, eve_end_time) VALUES "
				+ "('punjab', 100, 100, '5000', 100, 1, '00:00:00', '00:00:01'), ('sindh', 100, NULL, '6000', 200, 1, '00:00:00', '00:00:01')");
		// With these values, the profile read is expected to set AW_DISABLE to N.
		sql("REPLACE INTO config (param, `value`) VALUES ('aw_disable_start_time', '2000-01-01 00:00:00'), ('aw_disable_duration', '30'), ('aw_disabled', '0')");
	}

	/** Subscribes the caller through the script and the service; returns the variables set. */
	private static Map<String, String> subscribe(String cellno, String province) throws Exception {
		// The number is passed as DB_CLI exactly as given, so tests can check that the 03, 92 and
		// +92 forms reach the same subscriber.
		return call("subscribe", "DB_CLI=" + cellno, "SUB_MODE=IVR", "OBD_PROVINCE=" + province);
	}

	@Test
	void getUserDetailsOfASubscriberSetsTheProfileAdvisoryAndCounters() throws Exception {
		subscribe("923001230080", "punjab");
		sql("INSERT INTO subscriber (cellno) VALUES ('03001230080')");
		// mo_call starts at 4, so one profile read must make it 5.
		sql("INSERT INTO sub_stats (cellno, mo_call) VALUES ('03001230080', 4)");
		Map<String, String> set = call("getUserDetails", "DB_CLI=923001230080");
		assertEquals("Y", set.get("IS_SUB"));
		assertEquals("punjab", set.get("PROVINCE"));
		assertEquals("urdu", set.get("LANG"));
		assertEquals("100", set.get("HAS_MENU"));
		assertEquals("5000", set.get("MAIN_MENU_TYPE"));
		// The advisory file name joins the province with today's date in year_month_day form.
		assertEquals("punjab_general_advisory_" + new SimpleDateFormat("yyyy_MM_dd").format(new Date()), set.get("ADVISORY_FILE_NAME"));
		assertEquals("YES", set.get("PLAY_FROM_PATH"));
		assertEquals("N", set.get("AW_DISABLE"));
		assertEquals("YES", set.get("IS_AGI_EXECUTED_FINE"));
		assertNotNull(value("SELECT last_call_dt FROM subscriber WHERE cellno = '03001230080'"));
		assertEquals(5, value("SELECT mo_call FROM sub_stats WHERE cellno = '03001230080'"));
		call("getUserDetails", "DB_CLI=923001230080");
		// A second read on the same day brings the daily mo_calls to 2.
		assertEquals(2, value("SELECT mo_calls FROM sub_daily_usage_stats WHERE cellno = '03001230080' AND dt = CURDATE()"));
	}

	@Test
	void getUserDetailsOfANonSubscriberSetsOnlyTheProfile() throws Exception {
		subscribe("923001230081", "sindh");
		call("unsubscribe", "DB_CLI=03001230081", "PROVINCE=sindh", "LANG=urdu", "UNSUB_MODE=IVR");
		Map<String, String> set = call("getUserDetails", "DB_CLI=923001230081");
		assertEquals("N", set.get("IS_SUB"));
		assertEquals("sindh", set.get("PROVINCE"));
		// sindh's has_menu is NULL, which the profile reports as -100.
		assertEquals("-100", set.get("HAS_MENU"));
		assertEquals("YES", set.get("IS_USER_DETAILS_FOUND"));
		// For a non-subscriber, no menu type or success flag is set and no daily usage row is
		// written.
		assertFalse(set.containsKey("MAIN_MENU_TYPE"));
		assertFalse(set.containsKey("IS_AGI_EXECUTED_FINE"));
		assertNull(value("SELECT mo_calls FROM sub_daily_usage_stats WHERE cellno = '03001230081'"));
	}

	/** Plays the change script for a new subscriber; returns the profile that getUserDetails then reads. */
	private static Map<String, String> changed(String cellno, String script, String... selection) throws Exception {
		subscribe(cellno, "punjab");
		// Fixed call ids and a last subscription time go with every change script, and the
		// selection fields are appended.
		String[] call = { "DB_CLI=" + cellno, "CALL_ID=7", "UNIQUE_CALL_ID=7.1", "LAST_SUB_DT=2024-01-01 10:00:00" };
		// The change must report success before the profile is read, so a failing script stops the
		// test here rather than at the profile check.
		assertEquals("Y", call(script, with(call, selection)).get("IS_AGI_EXECUTED_FINE"));
		return call("getUserDetails", "DB_CLI=" + cellno);
	}

	@Test
	void callersAtOnceAreEachSubscribedAndRead() throws Exception {
		// Sixty numbers come from the index padded to three digits; each must subscribe and then
		// read as a subscriber.
		for (Map<String, String> set : atOnce(60, "subscribe", i -> new String[] { "DB_CLI=923001233" + String.format("%03d", i), "SUB_MODE=IVR", "OBD_PROVINCE=punjab" }))
			assertEquals("Y", set.get("SUBSCRIPTION_DONE"));
		for (Map<String, String> set : atOnce(60, "getUserDetails", i -> new String[] { "DB_CLI=923001233" + String.format("%03d", i) }))
			assertEquals("Y", set.get("IS_SUB"));
	}

	@Test
	void changeLanguageReachesTheService() throws Exception {
		assertEquals("english", changed("923001230082", "changeLanguage", "SELECTED_LANG=english").get("LANG"));
	}

	@Test
	void changeLocationReachesTheService() throws Exception {
		assertEquals("ravi", changed("923001230079", "changeLocation", "SELECTED_LOC=ravi").get("TEHSIL"));
	}

	@Test
	void changeFocusCropReachesTheService() throws Exception {
		assertEquals("wheat", changed("923001230078", "changeFocusCrop", "SELECTED_FC=wheat").get("SRVC_ID"));
	}

	@Test
	void changeAlertTypeReachesTheService() throws Exception {
		Map<String, String> profile = changed("923001230077", "changeAlertType", "SELECTED_BC_MODE=sms", "SELECTED_ALERT_TYPE=200");
		assertEquals("sms", profile.get("BC_MODE"));
		assertEquals("200", profile.get("ALERT_TYPE"));
	}

	@Test
	void anEmptySelectionOrAnUnknownCallerChangesNothing() throws Exception {
		subscribe("923001230083", "punjab");
		// An empty SELECTED_LANG, or a BC mode without an alert type, sets no success flag and
		// leaves the language at urdu.
		assertFalse(call("changeLanguage", "DB_CLI=923001230083", "CALL_ID=7", "SELECTED_LANG=").containsKey("IS_AGI_EXECUTED_FINE"));
		assertFalse(call("changeAlertType", "DB_CLI=923001230083", "CALL_ID=7", "SELECTED_BC_MODE=sms").containsKey("IS_AGI_EXECUTED_FINE"));
		assertEquals("urdu", call("getUserDetails", "DB_CLI=923001230083").get("LANG"));
		// A number that never subscribed gets no success flag either.
		assertFalse(call("changeFocusCrop", "DB_CLI=923001239999", "CALL_ID=7", "SELECTED_FC=wheat").containsKey("IS_AGI_EXECUTED_FINE"));
	}

	@Test
	void subHelpLogWritesOldAndNewSettings() throws Exception {
		// The current LANG and SRVC_ID are logged as old values and the SELECTED ones as new
		// values; DISTRICT becomes the new location.
		assertEquals("Y", call("subHelpLog", "DB_CLI=923001230084", "CALL_ID=8", "UNIQUE_CALL_ID=8.1", "SRVC_ID=general", "DISTRICT=lahore", "LANG=urdu",
				"BC_MODE=ivr", "ALERT_TYPE=100", "SELECTED_LANG=english", "SELECTED_FC=wheat").get("IS_AGI_EXECUTED_FINE"));
		Map<String, Object> log = rows("SELECT * FROM sub_help_log WHERE cellno = '03001230084'").get(0);
		assertEquals("urdu", log.get("old_lang"));
		assertEquals("english", log.get("new_lang"));
		assertEquals("general", log.get("old_srvc_id"));
		assertEquals("wheat", log.get("new_srvc_id"));
		assertEquals("lahore", log.get("new_location"));
		assertEquals("null", log.get("sub_dt"));
		assertEquals("IVR", log.get("src"));
	}

	@Test
	void subscribeSetsTheProfileAndAReturningCallerIsKnown() throws Exception {
		Map<String, String> set = subscribe("923001230085", "punjab");
		assertEquals("Y", set.get("SUBSCRIPTION_DONE"));
		assertEquals("punjab", set.get("PROVINCE"));
		assertEquals("-100", set.get("IS_RETURNING_USER"));
		assertEquals("-100", set.get("HAS_LOCATION"));
		assertNotNull(set.get("LAST_SUB_DT"));
		// The same number in 03 form is already subscribed, so the second attempt reports N.
		assertEquals("N", subscribe("03001230085", "punjab").get("SUBSCRIPTION_DONE"));

		call("unsubscribe", "DB_CLI=03001230085", "PROVINCE=punjab", "LANG=urdu", "UNSUB_MODE=IVR");
		// After unsubscribing, the +92 form subscribes again as a returning user and keeps its
		// earlier province, punjab, even though sindh is passed.
		set = subscribe("+923001230085", "sindh");
		assertEquals("Y", set.get("SUBSCRIPTION_DONE"));
		assertEquals("100", set.get("IS_RETURNING_USER"));
		assertEquals("punjab", set.get("PROVINCE"));
	}

	@Test
	void unsubscribeSendsTheProvinceMessageOnlyToASubscriber() throws Exception {
		// Plus signs in the stored text become spaces in the sent SMS.
		sql("INSERT INTO sms_content (sms_id, lang, sms_txt) VALUES ('punjab_unsub', 'urdu', 'You+have+left+the+service')");
		subscribe("923001230086", "punjab");
		// PROVINCE is given capitalised, yet it still finds the punjab_unsub text.
		assertEquals("Y", call("unsubscribe", "DB_CLI=03001230086", "PROVINCE=Punjab", "LANG=urdu", "UNSUB_MODE=IVR").get("UNSUBSCRIPTION_DONE"));
		assertEquals("You have left the service", smsTo("923001230086").get(0).get("text"));

		// A second unsubscribe and an unknown number both report N and send nothing, so one SMS is
		// sent in all.
		assertEquals("N", call("unsubscribe", "DB_CLI=03001230086", "PROVINCE=Punjab", "LANG=urdu", "UNSUB_MODE=IVR").get("UNSUBSCRIPTION_DONE"));
		assertEquals("N", call("unsubscribe", "DB_CLI=03001239998", "PROVINCE=Punjab", "LANG=urdu", "UNSUB_MODE=IVR").get("UNSUBSCRIPTION_DONE"));
		assertEquals(1, smsTo("923001230086").size());
		assertTrue(smsTo("923001239998").isEmpty());
	}

	@Test
	void sendSubSmsWelcomesByProvinceLanguageReturningAndLocation() throws Exception {
		sql("INSERT INTO sms_content (sms_id, lang, sms_txt) VALUES ('welcome_loc', 'urdu', 'Welcome+to+{district}+{srvc_id}+advice'), "
				+ "('welcome_back', 'urdu', 'Welcome+back')");
		// The text is chosen by province, language, returning flag and location flag; no row has
		// location -100, so that caller gets no SMS.
		sql("INSERT INTO province_lang_def (province, lang, is_returning, has_location, sms_id) VALUES "
				+ "('punjab', 'urdu', -100, 100, 'welcome_loc'), ('punjab', 'urdu', 100, 100, 'welcome_back')");
		// The placeholders {district} and {srvc_id} are filled with these names; for example,
		// lahore gives Lahore.
		sql("INSERT INTO district_lang_def (district, lang, sms_name) VALUES ('lahore', 'urdu', 'Lahore')");
		sql("INSERT INTO srvc_lang_def (srvc_id, lang, sms_name) VALUES ('wheat', 'urdu', 'wheat')");
		String[] caller = { "PROVINCE=punjab", "LANG=urdu", "SRVC_ID=wheat", "DISTRICT=lahore", "HAS_LOCATION=100" };
		call("sendSubSms", with(caller, "DB_CLI=923001230087", "IS_RETURNING_USER=-100"));
		call("sendSubSms", with(caller, "DB_CLI=923001230088", "IS_RETURNING_USER=100"));
		call("sendSubSms", with(caller, "DB_CLI=923001230089", "IS_RETURNING_USER=-100", "HAS_LOCATION=-100"));
		assertEquals("Welcome to Lahore wheat advice", smsTo("923001230087").get(0).get("text"));
		assertEquals("Welcome back", smsTo("923001230088").get(0).get("text"));
		assertTrue(smsTo("923001230089").isEmpty());
	}

	@Test
	void chargingLogsTheBillingOutcome() throws Exception {
		// logOf gathers the log lines ChargingThread writes while the block runs, and the
		// two-second sleep keeps the block open until the outcome is logged.
		List<String> unpaid = logOf(ChargingThread.class, () -> {
			call("Charging", "DB_CLI=03001230090");
			Thread.sleep(2000);
		});
		assertTrue(unpaid.contains("cellno: 03001230090,  charging failed :("), unpaid.toString());
		// Billing is switched to paid just before the try, and the finally block sets it back so
		// later tests see unpaid billing.
		AgiHarness.billingPaid(true);
		try {
			List<String> paid = logOf(ChargingThread.class, () -> {
				call("Charging", "DB_CLI=03001230090");
				Thread.sleep(2000);
			});
			assertTrue(paid.contains("cellno: 03001230090,  Successfully charged"), paid.toString());
		} finally {
			AgiHarness.billingPaid(false);
		}
	}

	@Test
	void chargingTokenCountsOnlyWhenRecent() throws Exception {
		// A token updated two hours ago is not returned; one updated ten minutes ago is.
		sql("INSERT INTO web_doc.web_doc_access_token (access_token, last_updated) VALUES ('stale', NOW() - INTERVAL 2 HOUR)");
		assertNull(new ChargingThread("03001230091").getToken());
		sql("INSERT INTO web_doc.web_doc_access_token (access_token, last_updated) VALUES ('fresh', NOW() - INTERVAL 10 MINUTE)");
		assertEquals("fresh", new ChargingThread("03001230091").getToken());
	}

	@Test
	void aCallerIsValidToChargeAfterTheNextChargeDate() throws Exception {
		// A past next charge date and a NULL one both give Y, a future date gives N, and a number
		// with no row gives null.
		sql("INSERT INTO subscriber_unsub (cellno, next_charge_dt) VALUES ('03001230092', NOW() - INTERVAL 1 DAY), "
				+ "('03001230093', NOW() + INTERVAL 1 DAY), ('03001230094', NULL)");
		ChargingThread charging = new ChargingThread("03001230092");
		assertEquals("Y", charging.iSValidtoCharge("03001230092"));
		assertEquals("N", charging.iSValidtoCharge("03001230093"));
		assertEquals("Y", charging.iSValidtoCharge("03001230094"));
		assertNull(charging.iSValidtoCharge("03001230095"));
	}
}
