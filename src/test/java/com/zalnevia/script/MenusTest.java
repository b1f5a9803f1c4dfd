/*
 * Exercises the menu, extended-code, survey, content and bookmark scripts by seeding rows with
 * sql, calling a script through the harness and checking the numbered variables it sets.
 * threeKindsOfSegment seeds a menu with one segment of each kind under a given menu type.
 * assertThreeKinds checks the variables that getMenu, getObdMenu and PromoObdMenu must all set for
 * that menu, which holds the three scripts to the same output. Each test uses its own menu types,
 * ids and caller numbers, so rows left by one test do not meet another.
 */
package com.zalnevia.script;

import static com.zalnevia.AgiHarness.call;
import static com.zalnevia.AgiHarness.openConnections;
import static com.zalnevia.AgiHarness.with;
import static com.zalnevia.AgiHarness.rows;
import static com.zalnevia.AgiHarness.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnevia.AgiHarness;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Menus, extended codes, surveys and content. */
class MenusTest {

	@BeforeAll
	static void start() throws Exception {
		AgiHarness.start();
	}

	/** One menu of menu type 2000 + n with a static, an SQL and a dynamic segment. */
	static void threeKindsOfSegment(int menuType) throws Exception {
		// The menu box id equals its menu type, so each caller of this helper must pass a type
		// that no other test uses.
		sql("INSERT INTO menu_box (id, title, menu_type, max_seg) VALUES (?, 'kinds', ?, 9)", menuType, menuType);
		sql("INSERT INTO menu_segment (menu_id, title, seg_type, seg_file, seg_data, status, seg_order) VALUES (?, 'static', 1, 'welcome', 'w', 100, 1)", menuType);
		// The query holds placeholders for the caller's language, number and service, filled from
		// the call's variables; the doubled quotes keep the literal lang_ inside the stored
		// string.
		sql("INSERT INTO menu_segment (menu_id, title, seg_type, seg_sql, status, seg_order) VALUES (?, 'sql', 2, "
				+ "'SELECT CONCAT(''lang_'', {lang}) AS seg_file, {cellno} AS val1, {srvc_id} AS val2', 100, 2)", menuType);
		// This kind of segment takes its file from seg_file_3 rather than seg_file.
		sql("INSERT INTO menu_segment (menu_id, title, seg_type, seg_file_3, status, seg_order) VALUES (?, 'dynamic', 3, 'third', 100, 3)", menuType);
	}

	/**
	 * For the SQL segment, the query's seg_file becomes MENU_SEG_2, and its val1 and val2 columns
	 * become VAL1_2 and VAL2_2; lang_ joined with urdu gives lang_urdu. The caller 923001230020
	 * comes back in 03 form as VAL1_2, and DTMF_FILE_n follows each segment's position.
	 */
	static void assertThreeKinds(Map<String, String> set) {
		assertEquals("3", set.get("MENU_SEG_COUNT"));
		assertEquals("welcome", set.get("MENU_SEG_1"));
		assertEquals("w", set.get("SEG_DATA_1"));
		assertEquals("lang_urdu", set.get("MENU_SEG_2"));
		assertEquals("2", set.get("MENU_SEG_TYPE_2"));
		assertEquals("03001230020", set.get("VAL1_2"));
		assertEquals("crop", set.get("VAL2_2"));
		assertEquals("third", set.get("MENU_SEG_3"));
		assertEquals("dtmf_3", set.get("DTMF_FILE_3"));
		assertEquals("Y", set.get("IS_AGI_EXECUTED_FINE"));
	}

	@Test
	void getMenuSetsTheSegmentsOfTheMenuType() throws Exception {
		threeKindsOfSegment(2001);
		assertThreeKinds(call("getMenu", "DB_CLI=923001230020", "HAS_MENU=1", "MENU_TYPE=2001", "MAX_SEG=9", "SRVC_ID=crop", "LANG=urdu"));
	}

	@Test
	void getObdMenuSetsTheSegmentsFromTheObdDatabase() throws Exception {
		threeKindsOfSegment(2002);
		// The service placeholder is filled from OTHER_SRVC here, since SRVC_ID is x but VAL2_2
		// must still be crop.
		assertThreeKinds(call("getObdMenu", "DB_CLI=923001230020", "HAS_MENU=1", "MENU_TYPE=2002", "MAX_SEG=9", "OTHER_SRVC=crop", "SRVC_ID=x", "LANG=urdu"));
	}

	@Test
	void promoObdMenuSetsTheSegmentsFromThePromoDatabase() throws Exception {
		threeKindsOfSegment(2007);
		assertThreeKinds(call("PromoObdMenu", "DB_CLI=923001230020", "HAS_MENU=1", "MENU_TYPE=2007", "MAX_SEG=9", "OTHER_SRVC=crop", "SRVC_ID=x", "LANG=urdu"));
		// each call closes its connection to that database
		long open = openConnections();
		// Ten calls may raise the open-connection count by at most four, which ten connections
		// left open would exceed.
		for (int i = 0; i < 10; i++)
			call("PromoObdMenu", "DB_CLI=923001230020", "HAS_MENU=1", "MENU_TYPE=2007", "MAX_SEG=9", "SRVC_ID=crop", "LANG=urdu");
		assertTrue(openConnections() < open + 5);
	}

	@Test
	void anEmptyMenuIsFineOnlyWhenTheCallerHasNoMenu() throws Exception {
		// With HAS_MENU=-100, a menu type with no segments still counts as a fine run with zero
		// segments; with HAS_MENU=1, the same empty menu leaves the success flag unset.
		Map<String, String> set = call("getMenu", "DB_CLI=923001230020", "HAS_MENU=-100", "MENU_TYPE=2099", "MAX_SEG=9");
		assertEquals("0", set.get("MENU_SEG_COUNT"));
		assertEquals("Y", set.get("IS_AGI_EXECUTED_FINE"));
		assertNull(call("getObdMenu", "DB_CLI=923001230020", "HAS_MENU=1", "MENU_TYPE=2099", "MAX_SEG=9").get("IS_AGI_EXECUTED_FINE"));
	}

	@Test
	void aFailingValiditySqlDropsItsSegmentAndDtmfNumbersStayWithoutGap() throws Exception {
		sql("INSERT INTO menu_box (id, title, menu_type, max_seg) VALUES (2003, 'validity', 2003, 9)");
		// The segment named off has status 0 and is never listed.
		sql("INSERT INTO menu_segment (id, menu_id, title, seg_type, seg_file, status, seg_order) VALUES "
				+ "(20031, 2003, 'a', 1, 'a', 100, 1), (20032, 2003, 'b', 1, 'b', 100, 2), (20033, 2003, 'c', 1, 'c', 100, 3), (20034, 2003, 'off', 1, 'off', 0, 4)");
		// Segment b passes only for punjab. Segment c has a passing validity and a failing one
		// whose status is 0; only the active one counts, so c stays.
		sql("INSERT INTO menu_segment_validity (seg_id, validity_sql, status, validity_sql_order) VALUES "
				+ "(20032, 'SELECT {province} = ''punjab''', 1, 1), (20033, 'SELECT 1', 1, 1), (20033, 'SELECT 0', 0, 2)");
		// a validity SQL with no row fails too, and the segments after it stay
		sql("INSERT INTO menu_segment (id, menu_id, title, seg_type, seg_file, status, seg_order) VALUES (20035, 2003, 'd', 1, 'd', 100, 5), (20036, 2003, 'e', 1, 'e', 100, 6)");
		// Trace for PROVINCE=sindh: a is kept, b fails, c is kept, off is inactive, d gets no row
		// and fails, and e is kept. So a, c and e fill positions 1 to 3, and DTMF_FILE_2 belongs
		// to c.
		sql("INSERT INTO menu_segment_validity (seg_id, validity_sql, status, validity_sql_order) VALUES (20035, 'SELECT 1 FROM DUAL WHERE {province} = ''punjab''', 1, 1)");
		Map<String, String> set = call("getMenu", "DB_CLI=923001230020", "HAS_MENU=1", "MENU_TYPE=2003", "MAX_SEG=9", "PROVINCE=sindh");
		assertEquals("3", set.get("MENU_SEG_COUNT"));
		assertEquals("a", set.get("MENU_SEG_1"));
		assertEquals("c", set.get("MENU_SEG_2"));
		assertEquals("dtmf_2", set.get("DTMF_FILE_2"));
		assertEquals("e", set.get("MENU_SEG_3"));
		// With punjab, b passes and takes position 2.
		assertEquals("b", call("getMenu", "DB_CLI=923001230020", "HAS_MENU=1", "MENU_TYPE=2003", "MAX_SEG=9", "PROVINCE=punjab").get("MENU_SEG_2"));
	}

	@Test
	void maxSegCapsEachMenuAndMaxSegCapsTheWholeAndMinOrderSkipsMenus() throws Exception {
		// Box first allows one segment and box second up to nine; both fall under menu type 2004
		// and are ordered by box_order.
		sql("INSERT INTO menu_box (id, title, menu_type, max_seg, box_order) VALUES (2004, 'first', 2004, 1, 1), (2005, 'second', 2004, 9, 2)");
		sql("INSERT INTO menu_segment (menu_id, title, seg_type, seg_file, status, seg_order) VALUES "
				+ "(2004, 'a', 1, 'a', 100, 1), (2004, 'b', 1, 'b', 100, 2), (2005, 'c', 1, 'c', 100, 1), (2005, 'd', 1, 'd', 100, 2), (2005, 'e', 1, 'e', 100, 3)");
		// Trace: box first gives only a, box second gives c then d, and the overall MAX_SEG of 3
		// stops before e.
		Map<String, String> set = call("getMenu", "DB_CLI=923001230020", "HAS_MENU=1", "MENU_TYPE=2004", "MAX_SEG=3");
		assertEquals("3", set.get("MENU_SEG_COUNT"));
		assertEquals("a", set.get("MENU_SEG_1"));
		assertEquals("c", set.get("MENU_SEG_2"));
		assertEquals("d", set.get("MENU_SEG_3"));
		// MIN_ORDER=2 skips the box with box_order 1, so c, d and e fill the three slots.
		set = call("getMenu", "DB_CLI=923001230020", "HAS_MENU=1", "MENU_TYPE=2004", "MAX_SEG=9", "MIN_ORDER=2");
		assertEquals("3", set.get("MENU_SEG_COUNT"));
		assertEquals("c", set.get("MENU_SEG_1"));
	}

	@Test
	void aKeyValueWithAQuoteIsBoundAsAValue() throws Exception {
		sql("INSERT INTO menu_box (id, title, menu_type, max_seg) VALUES (2006, 'quote', 2006, 9)");
		sql("INSERT INTO menu_segment (menu_id, title, seg_type, seg_sql, status, seg_order) VALUES (2006, 'q', 2, 'SELECT {district} AS seg_file', 100, 1)");
		// The district goes into the segment query as a value, so its quote comes back unchanged
		// as the segment file instead of breaking the SQL.
		assertEquals("d'khan", call("getMenu", "DB_CLI=923001230020", "HAS_MENU=1", "MENU_TYPE=2006", "MAX_SEG=9", "DISTRICT=d'khan").get("MENU_SEG_1"));
	}

	@Test
	void getExtendedCodeDefSetsTheMenuTypeAndService() throws Exception {
		// Two services carry a menu type, and main_srvc has a NULL one.
		sql("INSERT INTO srvc_def (srvc_id, srvc_type, menu_type) VALUES ('livestock_1', 'live_stock', '3001'), ('news', 'news', '3002'), ('main_srvc', 'main', NULL)");
		sql("INSERT INTO extended_code_def (id, province, srvc_id) VALUES (11, 'punjab', 'livestock_1'), (12, 'punjab', 'news'), (13, 'punjab', 'main_srvc')");
		Map<String, String> set = call("getExtendedCodeDef", "DB_CLI=923001230021", "EXTENDED_CODE=11", "PROVINCE=punjab", "SRVC_ID=crop");
		assertEquals("3001", set.get("EXTENDED_MENU_TYPE"));
		assertEquals("livestock_1", set.get("SRVC_ID"));
		assertEquals("N", set.get("REDIRECT_TO_SHORT_CODE"));
		// Code 12 leads to service news, yet SRVC_ID stays the caller's crop.
		assertEquals("crop", call("getExtendedCodeDef", "DB_CLI=923001230021", "EXTENDED_CODE=12", "PROVINCE=punjab", "SRVC_ID=crop").get("SRVC_ID"));
		// The service of code 13 has no menu type, so the menu type is MENULESS, the service stays
		// crop and the call is redirected to the short code.
		set = call("getExtendedCodeDef", "DB_CLI=923001230021", "EXTENDED_CODE=13", "PROVINCE=punjab", "SRVC_ID=crop");
		assertEquals("MENULESS", set.get("EXTENDED_MENU_TYPE"));
		assertEquals("crop", set.get("SRVC_ID"));
		assertEquals("Y", set.get("REDIRECT_TO_SHORT_CODE"));
		// The codes exist for punjab only, so a sindh caller gets no SRVC_ID.
		assertFalse(call("getExtendedCodeDef", "DB_CLI=923001230021", "EXTENDED_CODE=11", "PROVINCE=sindh", "SRVC_ID=crop").containsKey("SRVC_ID"));
	}

	@Test
	void getSurveyMenuFindsTheNodeByIdFirstChildOrDtmf() throws Exception {
		sql("INSERT INTO survey (id, parent_id, dtmf, menu_file, `type`, sub_count, welcome_file, ending_file, correct_option) VALUES "
				+ "(501, NULL, NULL, 'root', 'menu', 2, 'hi', 'bye', NULL), (502, 501, '1', 'first', 'question', 0, NULL, NULL, '1'), "
				+ "(503, 501, '2', 'second', 'question', 0, NULL, NULL, '2')");
		// This script takes its inputs as query parameters in the name; with parent and dtmf
		// empty, it returns the node named by survey_id.
		Map<String, String> set = call("getSurveyMenu?cellno=03001230022&survey_id=501&parent_id=&dtmf=");
		assertEquals("501", set.get("CONTENT_ID"));
		assertEquals("root", set.get("MENU_FILE"));
		assertEquals("hi", set.get("WELCOME_FILE"));
		assertEquals("2", set.get("SUB_COUNT"));
		assertEquals("Y", set.get("IS_AGI_EXECUTED_FINE"));
		// A parent id alone gives that parent's first child, 502.
		assertEquals("502", call("getSurveyMenu?cellno=03001230022&survey_id=501&parent_id=501&dtmf=").get("CONTENT_ID"));
		// Parent and dtmf 2 pick the child whose dtmf is 2; a matched node sets INCORRECT_OPTION
		// to the empty string.
		set = call("getSurveyMenu?cellno=03001230022&survey_id=501&parent_id=501&dtmf=2");
		assertEquals("503", set.get("CONTENT_ID"));
		assertEquals("2", set.get("CORRECT_OPTION"));
		assertEquals("", set.get("INCORRECT_OPTION"));
		// No child has dtmf 9, so INCORRECT_OPTION is Y and no node variables are set.
		set = call("getSurveyMenu?cellno=03001230022&survey_id=501&parent_id=501&dtmf=9");
		assertEquals("Y", set.get("INCORRECT_OPTION"));
		assertFalse(set.containsKey("CONTENT_ID"));
	}

	@Test
	void getContentSetsTheContentOfTheServiceNewestFirst() throws Exception {
		sql("INSERT INTO srvc_content (id, file_name, srvc_id, lang, tag_1, status, start_dt, end_dt, dt, `order`) VALUES "
				+ "(601, 'old', 'dairy', 'urdu', 'cows', 100, '2000-01-01', '2000-12-31', '2020-01-01', 1), "
				+ "(602, 'new', 'dairy', 'urdu', 'cows', 100, '2000-01-01', '2000-12-31', '2021-01-01', 1), "
				+ "(603, 'other tag', 'dairy', 'urdu', 'goats', 100, '2000-01-01', '2000-12-31', '2021-01-01', 1), "
				+ "(604, 'off', 'dairy', 'urdu', 'cows', 0, '2000-01-01', '2000-12-31', '2021-01-01', 1), "
				+ "(605, 'winter', 'dairy', 'urdu', 'cows', 100, '2025-10-01', '2026-02-15', '2019-01-01', 1)");
		// Of the five rows, 603 has another tag and 604 has status 0. That leaves 602, 601 and
		// 605, ordered by dt with the newest first.
		Map<String, String> set = call("getContent", "DB_CLI=923001230023", "SRVC_ID=dairy", "LANG=urdu", "TAG_1=cows");
		int year = java.time.LocalDate.now().getYear();
		assertEquals("3", set.get("CONTENT_CNT"));
		assertEquals("new", set.get("CONTENT_1"));
		assertEquals("602", set.get("CONTENT_ID_1"));
		// The window is stored with a past year but comes back moved to the current year, keeping
		// its month and day.
		assertEquals(year + "-01-01", set.get("CONTENT_START_DT_1"));
		assertEquals(year + "-12-31", set.get("CONTENT_END_DT_1"));
		assertEquals("old", set.get("CONTENT_2"));
		// a window over New Year starts this year from August on, and last year before
		int start = java.time.LocalDate.now().getMonthValue() >= 8 ? year : year - 1;
		// For example, in March an October-to-February window started in October of last year and
		// ends in February of this year; from August on, it starts this year and ends next year.
		assertEquals(start + "-10-01", set.get("CONTENT_START_DT_3"));
		assertEquals(start + 1 + "-02-15", set.get("CONTENT_END_DT_3"));
		assertEquals("Y", set.get("IS_AGI_EXECUTED_FINE"));
	}

	@Test
	void getContentCalendarKeepsOnlyContentWhoseWindowHoldsToday() throws Exception {
		sql("INSERT INTO srvc_content (id, file_name, srvc_id, lang, status, start_dt, end_dt, dt, `order`) VALUES "
				+ "(701, 'in season', 'wheat', 'urdu', 100, CURDATE() - INTERVAL 1 DAY, CURDATE() + INTERVAL 1 DAY, NOW(), 1), "
				+ "(702, 'out of season', 'wheat', 'urdu', 100, CURDATE() + INTERVAL 2 DAY, CURDATE() + INTERVAL 3 DAY, NOW(), 2)");
		// With the calendar mode on, row 702, whose window starts two days ahead, is dropped;
		// without the mode, both rows count.
		Map<String, String> set = call("getContent", "DB_CLI=923001230024", "SRVC_ID=wheat", "LANG=urdu", "AUTO_CALENDER_ENABLED=Y");
		assertEquals("1", set.get("CONTENT_CNT"));
		assertEquals("in season", set.get("CONTENT_1"));
		assertEquals("2", call("getContent", "DB_CLI=923001230024", "SRVC_ID=wheat", "LANG=urdu").get("CONTENT_CNT"));
	}

	@Test
	void bookmarkContentWritesTheBookmarkInEachCalendarMode() throws Exception {
		// SRVC_ID is x and OTHER_SRVC is dairy, and the stored srvc_id must be dairy.
		String[] content = { "SRVC_ID=x", "OTHER_SRVC=dairy", "LANG=urdu", "CONTENT_ID=602", "CONTENT_NAME=new", "CONTENT_DURATION=35", "TAG_4=stage2",
				"CONTENT_START_DT=2000-01-01", "CONTENT_END_DT=2999-12-31" };
		for (String mode : new String[] { "N", "Y" }) {
			// The mode is passed as the assertion message, so a failure names the run that failed.
			assertEquals("Y", call("bookmarkContent", with(content, "DB_CLI=923001230025", "AUTO_CALENDER_ENABLED=" + mode)).get("IS_AGI_EXECUTED_FINE"), mode);
		}
		assertEquals("Y", call("bookmarkContent", with(content, "DB_CLI=923001230025")).get("IS_AGI_EXECUTED_FINE"), "no mode");
		// Each call writes one row, three in all. The first, in mode N, keeps TAG_4 as
		// current_stage; the second, in mode Y, stores none.
		List<Map<String, Object>> bookmarks = rows("SELECT * FROM sub_bookmarks WHERE cellno = '03001230025' ORDER BY id");
		assertEquals(3, bookmarks.size());
		assertEquals("dairy", bookmarks.get(0).get("srvc_id"));
		assertEquals(602, bookmarks.get(0).get("content_id"));
		assertEquals("new", bookmarks.get(0).get("content_file_name"));
		assertEquals("stage2", bookmarks.get(0).get("current_stage"));
		assertEquals("urdu", bookmarks.get(1).get("lang"));
		assertNull(bookmarks.get(1).get("current_stage"));
	}

	@Test
	void checkBookmarkingResumesByStageOrByDateWindow() throws Exception {
		// The staged row has a past window and stage2; the other has no stage, a window around now
		// and a negative duration.
		sql("INSERT INTO sub_bookmarks (cellno, srvc_id, content_id, content_file_name, duration, dt, start_dt, end_dt, current_stage, lang) VALUES "
				+ "('03001230026', 'dairy', 603, 'staged', 35, NOW() - INTERVAL 1 HOUR, '2000-01-01', '2000-12-31', 'stage2', 'urdu'), "
				+ "('03001230026', 'dairy', 604, 'in window', -5, NOW() - INTERVAL 2 HOUR, NOW() - INTERVAL 1 DAY, NOW() + INTERVAL 1 DAY, NULL, 'urdu')");
		String[] caller = { "DB_CLI=923001230026", "SRVC_ID=dairy", "LANG=urdu", "TAG_4=stage2" };
		// In mode N, the stage from TAG_4 matches the staged row, 603.
		Map<String, String> set = call("checkBookmarking", with(caller, "AUTO_CALENDER_ENABLED=N"));
		assertEquals("Y", set.get("RESUME"));
		assertEquals("603", set.get("RESUMED_CONTENT_ID"));
		assertEquals("staged", set.get("RESUMED_CONTENT"));
		assertEquals("35", set.get("RESUMED_CONTENT_DURATION"));
		// In mode Y, the row whose window holds now is resumed, and its duration of -5 is reported
		// as 0.
		set = call("checkBookmarking", with(caller, "AUTO_CALENDER_ENABLED=Y"));
		assertEquals("604", set.get("RESUMED_CONTENT_ID"));
		assertEquals("0", set.get("RESUMED_CONTENT_DURATION"));
		// With CURRENT_STAGE=stage3, no bookmark matches, yet the run still counts as fine.
		set = call("checkBookmarking", with(caller, "AUTO_CALENDER_ENABLED=N", "CURRENT_STAGE=stage3"));
		assertEquals("N", set.get("RESUME"));
		assertEquals("Y", set.get("IS_AGI_EXECUTED_FINE"));
	}
}
