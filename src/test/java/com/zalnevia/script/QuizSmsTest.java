/*
 * Checks the quiz scripts, the SMS scripts and the solar response script through the harness,
 * reading back variables, stored rows and the messages captured by smsTo. The quiz tests seed
 * questions and options, then check how order, status and missing fields decide what is set. The
 * SMS tests check text, sender, gateway and destination number. The last test calls the
 * cell-number check of SMSHelperEncoded directly.
 */
package com.zalnevia.script;

import static com.zalnevia.AgiHarness.call;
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
import com.zalnevia.common.SMSHelperEncoded;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Quiz and SMS. */
class QuizSmsTest {

	@BeforeAll
	static void start() throws Exception {
		AgiHarness.start();
		// The solar test expects this text as the SMS sent after a second response.
		sql("INSERT INTO service_sms (key_word, sms_text) VALUES ('SOLAR_SYSTEM_SMS', 'Thank you for your interest in solar')");
	}

	@Test
	void getQuizContentSetsTheQuestionsInOrder() throws Exception {
		// Status 0 drops 803, and question_order, not id, puts 802 first.
		sql("INSERT INTO quiz_questions (id, question_file, question_order, total_options, correct_answer, lang, srvc_id, status) VALUES "
				+ "(801, 'q_second', 2, 3, '2', 'urdu', 'quiz_a', 100), (802, 'q_first', 1, 4, '1', 'urdu', 'quiz_a', 100), "
				+ "(803, 'q_off', 3, 4, '1', 'urdu', 'quiz_a', 0)");
		Map<String, String> set = call("GetQuizContent", "DB_CLI=923001230070", "SRVC_ID=quiz_a", "LANG=urdu");
		assertEquals("2", set.get("QUESTION_CNT"));
		assertEquals("q_first", set.get("QUESTION_1"));
		assertEquals("802", set.get("QUESTION_ID_1"));
		assertEquals("4", set.get("TOTAL_OPTIONS_1"));
		assertEquals("2", set.get("QUESTION_ORDER_2"));
		assertEquals("2", set.get("CORRECT_ANSWER_2"));
		assertEquals("Y", set.get("IS_AGI_EXECUTED_FINE"));

		// a question without its option count fails the whole quiz
		sql("INSERT INTO quiz_questions (question_file, question_order, total_options, correct_answer, lang, srvc_id, status) VALUES "
				+ "('q_a', 1, 3, '2', 'urdu', 'quiz_d', 100), ('q_b', 2, NULL, '1', 'urdu', 'quiz_d', 100)");
		// One question with NULL total_options makes the count zero and the flag N, even though
		// the other question is complete.
		set = call("GetQuizContent", "DB_CLI=923001230070", "SRVC_ID=quiz_d", "LANG=urdu");
		assertEquals("0", set.get("QUESTION_CNT"));
		assertEquals("N", set.get("IS_AGI_EXECUTED_FINE"));
	}

	@Test
	void getQuizOptionsSetsTheOptionsOfTheQuestion() throws Exception {
		// The rows are inserted out of order; option_order puts opt_a first, and status 0 drops
		// opt_off.
		sql("INSERT INTO quiz_options (question_id, option_file, option_order, status) VALUES (811, 'opt_b', 2, 100), (811, 'opt_a', 1, 100), (811, 'opt_off', 3, 0)");
		Map<String, String> set = call("GetQuizOptions", "DB_CLI=923001230071", "QUESTION_ID=811");
		assertEquals("2", set.get("OPTIONS_CNT"));
		assertEquals("opt_a", set.get("OPTION_1"));
		assertEquals("opt_b", set.get("OPTION_2"));

		// an option without its file fails the question, whatever the flag held before
		sql("INSERT INTO quiz_options (question_id, option_file, option_order, status) VALUES (812, 'opt_a', 1, 100), (812, NULL, 2, 100)");
		// Y is passed in so the test shows that the script overwrites the flag with N.
		set = call("GetQuizOptions", "DB_CLI=923001230071", "QUESTION_ID=812", "IS_AGI_EXECUTED_FINE=Y");
		assertEquals("0", set.get("OPTIONS_CNT"));
		assertEquals("N", set.get("IS_AGI_EXECUTED_FINE"));
	}

	@Test
	void saveAnswerWritesTheResponseOnlyWithAQuestionFile() throws Exception {
		assertEquals("Y", call("SaveAnswer", "DB_CLI=923001230072", "LANG=urdu", "SRVC_ID=quiz_b", "QUESTION_ID=802", "QUESTION_ORDER=1",
				"QUESTION_FILE=q_first", "CORRECT_ANSWER=1", "USER_CHOICE=2", "IS_CORRECT=0").get("IS_AGI_EXECUTED_FINE"));
		// Without QUESTION_FILE, the script sets no flag and writes no row, so only one response
		// exists.
		assertNull(call("SaveAnswer", "DB_CLI=923001230072", "LANG=urdu", "SRVC_ID=quiz_b", "QUESTION_ID=803").get("IS_AGI_EXECUTED_FINE"));
		List<Map<String, Object>> responses = rows("SELECT * FROM quiz_responses WHERE cellno = '03001230072'");
		assertEquals(1, responses.size());
		assertEquals("2", responses.get(0).get("user_answer"));
		assertEquals(0, responses.get(0).get("is_correct"));
	}

	@Test
	void aSecondBookmarkReplacesTheFirstAndIsResumed() throws Exception {
		call("BookmarkQuestion", "DB_CLI=923001230073", "LANG=urdu", "SRVC_ID=quiz_a", "QUESTION_ID=802", "QUESTION_ORDER=1", "QUESTION_FILE=q_first", "COUNTER=1");
		call("BookmarkQuestion", "DB_CLI=923001230073", "LANG=urdu", "SRVC_ID=quiz_a", "QUESTION_ID=801", "QUESTION_ORDER=2", "QUESTION_FILE=q_second", "COUNTER=2");
		// Two bookmarks for the same number leave one row.
		assertEquals(1L, value("SELECT COUNT(*) FROM question_bookmarks WHERE cellno = '03001230073'"));
		Map<String, String> set = call("CheckQuizBookmarking", "DB_CLI=923001230073", "LANG=urdu", "SRVC_ID=quiz_a");
		assertEquals("Y", set.get("HAS_BOOKMARK"));
		// The resumed id is 2, matching the second bookmark's order and counter rather than its
		// question id 801.
		assertEquals("2", set.get("RESUMED_QUESTION_ID"));
		assertEquals("q_second", set.get("RESUMED_QUESTION_FILE"));
		// Bookmarks are matched by language, so english finds none.
		assertFalse(call("CheckQuizBookmarking", "DB_CLI=923001230073", "LANG=english", "SRVC_ID=quiz_a").containsKey("HAS_BOOKMARK"));
	}

	@Test
	void sendQuizSmsCountsTheLastAnswers() throws Exception {
		int[] answers = { 1, 0, 1, 1 };
		for (int correct : answers)
			sql("INSERT INTO quiz_responses (cellno, lang, srvc_id, is_correct, dt) VALUES ('03001230074', 'urdu', 'quiz_c', ?, NOW())", correct);
		// This day-old answer is left out, so today's four answers give 3 correct and 1 wrong.
		sql("INSERT INTO quiz_responses (cellno, lang, srvc_id, is_correct, dt) VALUES ('03001230074', 'urdu', 'quiz_c', 0, NOW() - INTERVAL 1 DAY)");
		assertEquals("Y", call("SendQuizSms", "DB_CLI=923001230074", "LANG=urdu", "SRVC_ID=quiz_c", "QUESTION_CNT=4").get("IS_AGI_EXECUTED_FINE"));
		Map<String, String> sms = smsTo("923001230074").get(0);
		assertEquals("Quiz result: 3 correct and 1 wrong of 4 attempted.", sms.get("text"));
		assertEquals("8001", sms.get("from"));
		assertEquals("smsc1", sms.get("smsc"));

		// A number with no responses still gets a message, with every count at zero.
		call("SendQuizSms", "DB_CLI=923001230075", "LANG=urdu", "SRVC_ID=quiz_c", "QUESTION_CNT=4");
		assertEquals("Quiz result: 0 correct and 0 wrong of 0 attempted.", smsTo("923001230075").get(0).get("text"));
	}

	@Test
	void sendSmsSendsTheSegmentDataToTheCaller() throws Exception {
		// The number given in 03 form receives the SMS in 92 form, and the ampersand arrives
		// unchanged.
		assertEquals("Y", call("SendSms", "DB_CLI=03001230076", "SEG_DATA=Call 1234 for help & advice").get("IS_AGI_EXECUTED_FINE"));
		assertEquals("Call 1234 for help & advice", smsTo("923001230076").get(0).get("text"));
	}

	@Test
	void solarResponsesSecondUpdatesEachCallersOwnRowAndSendsTheText() throws Exception {
		// Each FIRST response creates a row and returns its id as USER_ID.
		String first = call("saveSPUserResponses", "DB_CLI=923001230077", "Q_TYPE=FIRST").get("USER_ID");
		String other = call("saveSPUserResponses", "DB_CLI=923001230078", "Q_TYPE=FIRST").get("USER_ID");
		// The SECOND response names the other caller's row, so only that row gets a second
		// response date, and only that caller gets the text.
		call("saveSPUserResponses", "DB_CLI=923001230078", "Q_TYPE=SECOND", "USER_ID=" + other);
		assertEquals("03001230078", value("SELECT cellno FROM solar_systems_users_responses WHERE id = ?", other));
		assertNotNull(value("SELECT second_response_dt FROM solar_systems_users_responses WHERE id = ?", other));
		assertNull(value("SELECT second_response FROM solar_systems_users_responses WHERE id = ?", first));
		assertEquals("Thank you for your interest in solar", smsTo("923001230078").get(0).get("text"));
		assertTrue(smsTo("923001230077").isEmpty());
	}

	@Test
	void validCellNumbersAreTwelveDigitsIn92Form() {
		// Each form is read as the same 12-digit 92 number: with a plus sign, a 00 prefix, a
		// leading 0, or ten bare digits.
		for (String valid : new String[] { "923001234567", "+923001234567", "00923001234567", "03001234567", "3001234567" })
			assertTrue(SMSHelperEncoded.isValidCellNumber(valid), valid);
		// Too few digits, a letter, or a different country code all fail.
		for (String invalid : new String[] { "0300123456", "92300123456a", "4423001234567" })
			assertFalse(SMSHelperEncoded.isValidCellNumber(invalid), invalid);
	}
}
