/*
 * Tests how weather data is fetched, saved and played back, by running FastAGI scripts through
 * AgiHarness and reading the rows they leave in the database. The forecast comes from the server
 * at FETCH_WEATHER_URL, which derives its icons from the location: icon = (round(|lat|*100 +
 * |lng|*10) + day) % 45. GetUpdatedWeather saves daily, hourly and site_update_log rows.
 * getAutoWeather and getUserDetails then read those rows back. The setup in start() must run
 * first, and tests that change shared config restore it afterwards.
 */
package com.zalnevia.script;

import static com.zalnevia.AgiHarness.call;
import static com.zalnevia.AgiHarness.rows;
import static com.zalnevia.AgiHarness.sql;
import static com.zalnevia.AgiHarness.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalteria.helper.common.ConfigurationLoader;
import com.zalnevia.AgiHarness;
import com.zalnevia.common.Helper;
import com.zalnevia.common.HexCodeHelper;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The weather update, the auto weather, the weather helpers and the weather of getUserDetails. */
class WeatherTest {

	@BeforeAll
	static void start() throws Exception {
		AgiHarness.start();
		// punjab's evening window lasts one second, so its calls take the day's aw_type; kpk's
		// window spans the whole day, so its calls take the evening aw_type.
		sql("REPLACE INTO province (id, status, has_menu, menu_type, advisory_type, aw_type, eve_start_time, eve_end_time) VALUES "
				+ "('punjab', 100, 100, '5000', 100, 1, '00:00:00', '00:00:01'), ('kpk', 100, 100, '7000', 200, 1, '00:00:00', '23:59:59')");
		// A disable start far in the past keeps auto weather enabled unless a test changes these
		// rows.
		sql("REPLACE INTO config (param, `value`) VALUES ('aw_disable_start_time', '2000-01-01 00:00:00'), ('aw_disable_duration', '30'), ('aw_disabled', '0')");
		// One condition per icon code 0 to 44, the whole range the forecast's modulo 45 can give,
		// so every icon resolves to "Sky n" and cond_n.wav.
		for (int icon = 0; icon <= 44; icon++)
			sql("INSERT INTO aw_conditions (id, sms_txt, file_name) VALUES (?, ?, ?)", icon, "Sky " + icon, "cond_" + icon + ".wav");
		// The three ordered parts build the SMS: fixed text, the min-max pair, then the condition
		// text of today's icon.
		sql("INSERT INTO aw_parts (province, part_type, aw_type, part_sql, part_txt, part_order, status) VALUES "
				+ "(NULL, 100, NULL, NULL, 'Weather', 1, 1), (NULL, 100, NULL, 'SELECT CONCAT({min_temp}, ''-'', {max_temp})', NULL, 2, 1), "
				+ "(NULL, 100, NULL, 'SELECT sms_txt FROM aw_conditions WHERE id = {now_icon_id}', NULL, 3, 1)");
	}

	private static Map<String, String> updateWeather(String tehsil, String lat, String lng) throws Exception {
		// The caller, province and district are fixed, so tests vary only the place.
		return call("GetUpdatedWeather", "DB_CLI=923001230100", "PROVINCE=punjab", "DISTRICT=lahore", "TEHSIL=" + tehsil, "LAT=" + lat, "LNG=" + lng);
	}

	@Test
	void getUpdatedWeatherSavesTodayAndTheNextHours() throws Exception {
		sql("INSERT INTO site (tehsil, lat, lng, status) VALUES ('ravi', 31.5, 74.3, 0)");
		updateWeather("ravi", "31.5", "74.3");
		// the stand-in's sky at 31.5,74.3: icons 23 today and 24 tomorrow, 11 to 19 degrees
		Map<String, Object> today = rows("SELECT * FROM aw_daily_weather WHERE lat = 31.5 AND lng = 74.3 AND hrs IS NULL AND `date` = CURDATE()").get(0);
		// At 31.5,74.3 the icon seed is 3150 + 743 = 3893, and 3893 % 45 = 23; the coolest
		// temperature is 10 + 31 % 15 = 11, and the day-0 maximum is 11 + 8 = 19.
		assertEquals(11, today.get("min_temp"));
		assertEquals(19, today.get("max_temp"));
		assertEquals(23, today.get("now_file_id"));
		assertEquals("cond_23.wav", today.get("now_file_name"));
		assertEquals(24, today.get("future_file_id"));
		// Day 3's icon is 23 + 3 = 26.
		assertEquals("cond_26.wav", today.get("future_file_name_3"));
		assertEquals("Weather 11-19 Sky 23", today.get("sms_text"));
		// The hex text is UTF-16 code units: 'W' gives %00%57 and 'e' gives %00%65.
		assertTrue(today.get("hex_sms_text").toString().startsWith("%00%57%00%65"));
		assertEquals(1, today.get("aw_type"));
		assertEquals(6L, value("SELECT COUNT(*) FROM aw_daily_weather WHERE lat = 31.5 AND lng = 74.3 AND hrs IS NOT NULL"));
		// A successful update raises the site's status from 0 to 100.
		assertEquals(100, value("SELECT status FROM site WHERE tehsil = 'ravi'"));
		Map<String, Object> log = rows("SELECT * FROM site_update_log WHERE lat = 31.5 AND lng = 74.3").get(0);
		assertEquals("IVR", log.get("src"));
		assertEquals(11, log.get("min_temp"));
		assertTrue(log.get("response_txt").toString().contains("weather_details"));

		// a place with no site next logs no site
		updateWeather("unlisted", "31.6", "74.4");
		// No site row matches the tehsil, so the log row is kept with a null site_id.
		assertNull(value("SELECT site_id FROM site_update_log WHERE lat = 31.6"));
	}

	@Test
	void iconCodes0And44TakeTheLastStoredOnes() throws Exception {
		// Yesterday's row supplies the fallback icons 7 and 8.
		sql("INSERT INTO aw_daily_weather (`date`, lat, lng, now_file_id, future_file_id, day1_file_id, upload_dt) VALUES "
				+ "(CURDATE() - INTERVAL 1 DAY, 0.44, 0, 7, 8, 9, NOW() - INTERVAL 1 DAY)");
		sql("INSERT INTO site (tehsil, lat, lng, status) VALUES ('icy', 0.44, 0, 0)");
		// the stand-in's sky at 0.44,0: icon 44 today and 0 tomorrow
		updateWeather("icy", "0.44", "0");
		Map<String, Object> today = rows("SELECT * FROM aw_daily_weather WHERE lat = 0.44 AND hrs IS NULL AND `date` = CURDATE()").get(0);
		assertEquals(7, today.get("now_file_id"));
		assertEquals("cond_7.wav", today.get("now_file_name"));
		assertEquals(8, today.get("future_file_id"));
		assertTrue(value("SELECT comment FROM site_update_log WHERE lat = 0.44").toString().contains("icon code - 44 but we use icon code - 7"));
		// a second call that day takes the icons of the rows the first one saved
		updateWeather("icy", "0.44", "0");
		// Every log row, including the second call's, holds a response.
		assertEquals(0L, value("SELECT COUNT(*) FROM site_update_log WHERE lat = 0.44 AND response_txt IS NULL"));
		assertEquals(100, value("SELECT status FROM site WHERE tehsil = 'icy'"));
	}

	@Test
	void anErrorAnswerOnlyFillsTheLogsResponse() throws Exception {
		// Latitude 95 exceeds 90, so the forecast answers with error true and "invalid location
		// 95,0".
		updateWeather("nowhere", "95", "0");
		Map<String, Object> log = rows("SELECT * FROM site_update_log WHERE lat = 95").get(0);
		assertTrue(log.get("response_txt").toString().contains("invalid location"));
		assertNull(log.get("min_temp"));
		assertEquals(0L, value("SELECT COUNT(*) FROM aw_daily_weather WHERE lat = 95"));
	}

	private static void todayRow(String province, int awType, String lat) throws Exception {
		// Today's daily row has a null hrs; its .wav names come back without the extension, as
		// "sunny" and "rain".
		sql("INSERT INTO aw_daily_weather (`date`, hrs, province, lat, lng, min_temp, max_temp, now_file_name, future_file_name, aw_type, upload_dt) "
				+ "VALUES (CURDATE(), NULL, ?, ?, 70, 12, 30, 'sunny.wav', 'rain.wav', ?, NOW())", province, lat, awType);
	}

	@Test
	void getAutoWeatherSetsTheAdvisoryAndTodaysWeather() throws Exception {
		todayRow("punjab", 1, "30.1");
		Map<String, String> set = call("getAutoWeather", "DB_CLI=923001230101", "PROVINCE=punjab", "SRVC_ID=wheat", "LANG=urdu", "TEHSIL=ravi", "LAT=30.1", "LNG=70");
		// The advisory name is built from province, service and "advisory_".
		assertTrue(set.get("ADVISORY_FILE_NAME").startsWith("punjab_wheat_advisory_"));
		assertEquals("YES", set.get("PLAY_FROM_PATH"));
		assertEquals("sunny", set.get("TODAY_CONDITION_FILE"));
		assertEquals("rain", set.get("FUTURE_CONDITION_FILE"));
		assertEquals("autoweather_min_12C", set.get("MINIMUM_TEMP"));
		assertEquals("autoweather_max_30C", set.get("MAXIMUM_TEMP"));
		assertEquals("autoweather_0", set.get("AW_TIME"));
		assertEquals("Y", set.get("IS_WEATHER_UP_TO_DATE"));
	}

	@Test
	void theEveningWindowTakesTheNextAwTypeAndUnknownTehsilOrDisabledWeatherNone() throws Exception {
		todayRow("kpk", 1, "34.1");
		todayRow("kpk", 2, "34.1");
		Map<String, String> set = call("getAutoWeather", "DB_CLI=923001230102", "PROVINCE=kpk", "TEHSIL=swat", "LAT=34.1", "LNG=70");
		// With no SRVC_ID the service part is left out, giving "kpk_advisory_".
		assertEquals("kpk_advisory_", set.get("ADVISORY_FILE_NAME").substring(0, 13));
		// kpk is in its evening window, so the aw_type 2 row is read and AW_TIME becomes
		// autoweather_1, where punjab gave autoweather_0.
		assertEquals("autoweather_1", set.get("AW_TIME"));
		assertFalse(call("getAutoWeather", "DB_CLI=923001230102", "PROVINCE=kpk", "TEHSIL=Unknown", "LAT=34.1", "LNG=70").containsKey("TODAY_CONDITION_FILE"));
		// Moving the evening row to aw_type 3 leaves nothing for the evening to read.
		sql("UPDATE aw_daily_weather SET aw_type = 3 WHERE province = 'kpk' AND aw_type = 2");
		assertFalse(call("getAutoWeather", "DB_CLI=923001230102", "PROVINCE=kpk", "TEHSIL=swat", "LAT=34.1", "LNG=70").containsKey("TODAY_CONDITION_FILE"));

		sql("UPDATE aw_daily_weather SET aw_type = 2 WHERE province = 'kpk' AND aw_type = 3");
		// Auto weather is switched off with a window that opened a minute ago, within the
		// configured duration.
		sql("REPLACE INTO config (param, `value`) VALUES ('aw_disable_start_time', NOW() - INTERVAL 1 MINUTE), ('aw_disabled', '1')");
		try {
			set = call("getAutoWeather", "DB_CLI=923001230102", "PROVINCE=kpk", "TEHSIL=swat", "LAT=34.1", "LNG=70");
			assertFalse(set.containsKey("AW_DISABLE"));
			assertFalse(set.containsKey("TODAY_CONDITION_FILE"));
			assertEquals("YES", set.get("IS_ADVISORY_GOOD"));
		} finally {
			// The database is shared across tests, so the disable settings are reset even if an
			// assertion fails.
			sql("REPLACE INTO config (param, `value`) VALUES ('aw_disable_start_time', '2000-01-01 00:00:00'), ('aw_disabled', '0')");
		}
	}

	@Test
	void getUserDetailsPlaysTheNextHoursWeather() throws Exception {
		sql("INSERT INTO site (tehsil, lat, lng, status) VALUES ('chenab', 32.5, 73.5, 0)");
		updateWeather("chenab", "32.5", "73.5");
		call("subscribe", "DB_CLI=923001230103", "SUB_MODE=IVR", "OBD_PROVINCE=punjab");
		Helper.makeWebServiceRequest("update/profile?cellno=03001230103&district=lahore&tehsil=chenab&lat=32.5&lng=73.5&srvc_id=wheat");
		Map<String, String> set = call("getUserDetails", "DB_CLI=923001230103");
		// the stand-in's sky at 32.5,73.5 starts at icon 25 (3250 + 735 = 3985, modulo 45) in the present hour; the next hour's row holds 26 and the next days
		assertEquals("cond_26", set.get("TODAY_CONDITION_FILE"));
		assertEquals("cond_26", set.get("FUTURE_CONDITION_FILE"));
		// The numbered future files follow the daily icons: day n is 25 + n, so day 2 is 27 and
		// day 6 is 31.
		assertEquals("cond_27", set.get("FUTURE_CONDITION_FILE_2"));
		assertEquals("cond_31", set.get("FUTURE_CONDITION_FILE_6"));
		int day2 = Integer.parseInt(set.get("FUTURE_CONDITION_FILE_2_DAY"));
		// Weekday numbers run 1 to 7 and wrap, so day 7 is followed by 1.
		assertEquals(day2 % 7 + 1, Integer.parseInt(set.get("FUTURE_CONDITION_FILE_3_DAY")));
		assertEquals("autoweather_min_12C", set.get("MINIMUM_TEMP"));
		assertEquals("Y", set.get("IS_WEATHER_UP_TO_DATE"));
		assertEquals("Y", set.get("IS_DETAILED_WEATHER_UPDATED"));
	}

	@Test
	void theSmsHexCodeTakesAPlainSemicolonAndAmpersandAsCharacters() {
		// Only "&#1575;" is read as a character reference: 1575 is 0x0627, giving %06%27. The
		// plain ";" and "&" are encoded as themselves.
		assertEquals("%00%41%00%3b%00%20%00%26%00%20%00%42%06%27", HexCodeHelper.getHexacode("A; & B&#1575;"));
	}

	@Test
	void sendGetRequestReadsTheForecast() throws Exception {
		JSONObject answer = HexCodeHelper.sendGetRequest(ConfigurationLoader.getProperty("FETCH_WEATHER_URL") + "?location=31.5,74.3");
		// STATUS is added by sendGetRequest; the forecast body itself has no such field.
		assertEquals(200, answer.get("STATUS"));
		assertEquals(false, answer.get("error"));
		JSONObject details = (JSONObject) ((JSONObject) answer.get("data")).get("weather_details");
		assertEquals(7, ((List<?>) details.get("list")).size());
		// Seven daily entries and 24 hourly ones, from the present full hour on.
		assertEquals(24, ((JSONArray) details.get("hourlyForecast")).size());
	}
}
