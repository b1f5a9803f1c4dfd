/*
 * Builds a query over srvc_content from the channel's variables, runs it, and writes each row back
 * as numbered variables CONTENT_n and CONTENT_ID_n, plus CONTENT_START_DT_n and CONTENT_END_DT_n
 * when the row's date window qualifies. Each non-empty filter variable adds one escaped AND
 * clause, and the service id decides whether LANG applies and how rows are ordered. The
 * SQL-computed start and end dates are then adjusted in Java by comparing their years.
 */
package com.zalnevia.script;

import com.dalteria.helper.DBHelper;
import com.dalteria.helper.common.AbstractBaseAgiScript;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

public class getContent extends AbstractBaseAgiScript {

	private static final Logger logger = Logger.getLogger(getContent.class);

	@Override
	public void service(AgiRequest request, AgiChannel channel) throws AgiException {
		logger.debug("============================start " + Thread.currentThread().getId() + " ============================");
		String cellno = "";
		try {
			cellno = channel.getVariable("DB_CLI");
			cellno = formatCellNumber(cellno);
			// Drops the first two characters of the formatted number and puts a single 0 in their
			// place; a value shorter than two characters throws and ends the call in the catch
			// block.
			cellno = "0" + cellno.substring(2);
			// Unset variables become empty strings, so the length checks below simply skip that
			// filter.
			String srvc_id = channel.getVariable("SRVC_ID") == null ? "" : channel.getVariable("SRVC_ID");
			String other_srvc_id = channel.getVariable("OTHER_SRVC") == null ? "" : channel.getVariable("OTHER_SRVC");
			String lang = channel.getVariable("LANG") == null ? "" : channel.getVariable("LANG");
			String tag1 = channel.getVariable("TAG_1") == null ? "" : channel.getVariable("TAG_1");
			String tag2 = channel.getVariable("TAG_2") == null ? "" : channel.getVariable("TAG_2");
			String tag3 = channel.getVariable("TAG_3") == null ? "" : channel.getVariable("TAG_3");
			String tag4 = channel.getVariable("TAG_4") == null ? "" : channel.getVariable("TAG_4");
			String tag5 = channel.getVariable("TAG_5") == null ? "" : channel.getVariable("TAG_5");
			String autoCalendarEnabled = channel.getVariable("AUTO_CALENDER_ENABLED") == null ? "" : channel.getVariable("AUTO_CALENDER_ENABLED");

			String content_id = channel.getVariable("CONTENT_ID") == null ? "" : channel.getVariable("CONTENT_ID");

			logger.info("cellno:" + cellno + ", srvc_id: " + srvc_id + ", threadID:" + Thread.currentThread().getId() + ", getting content");
			// start_dt and end_dt are rebuilt on the current year from each row's month and day;
			// when the end month comes before the start month, start moves to last year and end to
			// next year. For example, in year N a row from month 11 to month 2 gives (N-1)-11-dd
			// and (N+1)-02-dd, while one from month 3 to month 6 keeps both in N.
			String sql = "SELECT id, file_name, YEAR(curdate()) as current_year"
					+ " ,CONCAT(IF(MONTH(end_dt)<MONTH(start_dt), YEAR(CURDATE())-1,YEAR(CURDATE())), '-',  DATE_FORMAT(`start_dt`, '%m-%d')) AS start_dt"
					+ ", CONCAT(IF(MONTH(end_dt)<MONTH(start_dt),YEAR(CURDATE())+1,YEAR(CURDATE())), '-', DATE_FORMAT(`end_dt`, '%m-%d')) AS end_dt FROM srvc_content WHERE STATUS = 100 ";

			// The comparison is on a quoted string, so only rows whose id is at or after the given
			// content id are returned.
			if (content_id.length() > 0) {
				sql = sql + " AND id >= '" + escapeSqlValue(content_id) + "'";
			}

			if (tag1.length() > 0) {
				sql = sql + " AND tag_1 = '" + escapeSqlValue(tag1) + "'";
			}
			if (tag2.length() > 0) {
				sql = sql + " AND tag_2 = '" + escapeSqlValue(tag2) + "'";
			}
			if (tag3.length() > 0) {
				sql = sql + " AND tag_3 = '" + escapeSqlValue(tag3) + "'";
			}
			if (tag4.length() > 0) {
				sql = sql + " AND tag_4 = '" + escapeSqlValue(tag4) + "'";
			}
			if (tag5.length() > 0) {
				sql = sql + " AND tag_5 = '" + escapeSqlValue(tag5) + "'";
			}

			// The three live show services ignore LANG; every other service is filtered by it when
			// it is set.
			if (!(srvc_id.equals("live_show_rec_sindh") || srvc_id.equals("live_show_rec") || srvc_id.equals("ka_lsr"))) {
				if (lang.length() > 0) {
					sql = sql + " AND lang = '" + escapeSqlValue(lang) + "'";
				}
			}

			// When OTHER_SRVC is set, it replaces SRVC_ID in the service filter, but SRVC_ID alone
			// still picks the ordering below.
			if (other_srvc_id.length() > 0) {
				sql = sql + " AND srvc_id = '" + escapeSqlValue(other_srvc_id) + "'";
			} else {
				sql = sql + " AND srvc_id = '" + escapeSqlValue(srvc_id) + "'";
			}

			if (srvc_id.equals("live_show_rec") || srvc_id.equals("live_show_rec_sindh") || srvc_id.equals("ka_lsr")) {
				sql = sql + " ORDER BY dt DESC limit 1";
			} else {
				// Only the exact value Y applies the date window; anything else, including an
				// unset variable, orders all matching rows newest first, then by order.
				if (autoCalendarEnabled.equals("Y")) {
					// only content whose yearly start/end window contains today
					sql = sql + " AND (( CURDATE() BETWEEN CONCAT(YEAR(CURDATE()), '-', DATE_FORMAT(`start_dt`, '%m-%d')) "
							+ "AND CONCAT(IF(MONTH(end_dt) < MONTH(start_dt),YEAR(CURDATE()) + 1,YEAR(CURDATE())), '-', DATE_FORMAT(`end_dt`, '%m-%d'))) "
							+ "OR  "
							+ "(CURDATE() BETWEEN CONCAT(IF(MONTH(end_dt) < MONTH(start_dt), YEAR(CURDATE()) - 1, YEAR(CURDATE())), '-', DATE_FORMAT(`end_dt`, '%m-%d')) "
							+ "AND CONCAT(YEAR(CURDATE()), '-', DATE_FORMAT(`start_dt`, '%m-%d')))) "
							+ "ORDER BY `dt` DESC, `order`";
				} else {
					sql = sql + " ORDER BY `dt` DESC, `order`";
				}

			}

			List<Map<String, Object>> content = DBHelper.getInstance().query(sql, getConnection());
			if (content != null) {
				SimpleDateFormat yearFormatter = new SimpleDateFormat("yyyy");
				SimpleDateFormat monthAndDateFormatter = new SimpleDateFormat("MM-dd");
				SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

				int currentDtYear = Calendar.getInstance().get(Calendar.YEAR);
				int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
				Date startDtYear = null;
				Date endDtYear = null;

				Date startDtMonth = null;
				Date endDtMonth = null;

				int i = 1;
				// The count is written before the loop, so a failure partway leaves CONTENT_CNT
				// larger than the number of rows actually written.
				channel.setVariable("CONTENT_CNT", "" + content.size());
				for (Map<String, Object> c : content) {
					logger.info("cellno: " + cellno + ", start_dt: " + c.get("start_dt") + ", end_dt: " + c.get("end_dt") + ", java_current_year: " + currentDtYear + ", java_current_month: "
							+ currentMonth);
					// Parsing with a yyyy pattern reads only the leading year digits of the
					// yyyy-MM-dd strings; a null date makes toString throw.
					startDtYear = yearFormatter.parse(c.get("start_dt").toString());
					endDtYear = yearFormatter.parse(c.get("end_dt").toString());

					int startDateYear = Integer.parseInt(yearFormatter.format(startDtYear)); // sql_start_dt_year
					int endDateYear = Integer.parseInt(yearFormatter.format(endDtYear)); // sql_end_dt_year

					int yearsDifference = endDateYear - startDateYear;
					logger.info("cellno: " + cellno + ", sql_start_dt_year: " + startDateYear + ", sql_end_dt_year: " + endDateYear + ", yearDifference: " + yearsDifference);

					// Same-year windows get their dates only when the JVM's year matches the
					// database's current_year, so a clock mismatch leaves this row's date
					// variables unset.
					if (yearsDifference == 0 && currentDtYear == Integer.parseInt(c.get("current_year").toString())) {
						channel.setVariable("CONTENT_START_DT_" + i, c.get("start_dt") == null ? null : c.get("start_dt").toString());
						channel.setVariable("CONTENT_END_DT_" + i, c.get("end_dt") == null ? null : c.get("end_dt").toString());
					}

					 if (yearsDifference == 1) {
						channel.setVariable("CONTENT_START_DT_" + i, c.get("start_dt") == null ? null : c.get("start_dt").toString());
						channel.setVariable("CONTENT_END_DT_" + i, c.get("end_dt") == null ? null : c.get("end_dt").toString());
					}

					// window spans more than a year: pull one end into the current year depending on the half of the year
					if (yearsDifference > 1) {
						// Calendar months count from 0, so this covers January to July and gives
						// (N-1)-11-dd to N-02-dd; from August on, the window becomes N-11-dd to
						// (N+1)-02-dd.
						if(currentMonth < Calendar.AUGUST) {
							endDtMonth = dateFormatter.parse(c.get("end_dt").toString());
							channel.setVariable("CONTENT_START_DT_" + i, c.get("start_dt") == null ? null
									: c.get("start_dt").toString());
							channel.setVariable("CONTENT_END_DT_" + i, c.get("end_dt") == null ? null
									: currentDtYear + "-" + monthAndDateFormatter.format(endDtMonth));
						} else {
							startDtMonth = dateFormatter.parse(c.get("start_dt").toString());
							channel.setVariable("CONTENT_START_DT_" + i, c.get("start_dt") == null ? null
									:currentDtYear + "-" + monthAndDateFormatter.format(startDtMonth));
							channel.setVariable("CONTENT_END_DT_" + i, c.get("end_dt") == null ? null
									: c.get("end_dt").toString());
						}
					}

					// A null file_name or id throws here, leaving earlier rows written and
					// IS_AGI_EXECUTED_FINE unset.
					channel.setVariable("CONTENT_" + i, c.get("file_name").toString());
					channel.setVariable("CONTENT_ID_" + i, c.get("id").toString());
					logger.debug("CONTENT_ID_" + i + ":" + c.get("id").toString() + ", CONTENT_" + i + ": " + c.get("file_name").toString() + ", CONTENT_START_DT_" + i + ": "
							+ channel.getVariable("CONTENT_START_DT_" + i) + ", CONTENT_END_DT " + i + ": "
							+ channel.getVariable("CONTENT_END_DT_" + i));
					i++;
				}
				channel.setVariable("IS_AGI_EXECUTED_FINE", "Y");
			} else {
				// When there is no result, the call reports zero content and returns without
				// marking the run as fine.
				channel.setVariable("CONTENT_CNT", "0");
				return;
			}
		} catch (Exception ex) {
			// Errors are only logged; variables already set stay on the channel, and this call
			// does not set IS_AGI_EXECUTED_FINE.
			logger.error("cellno:" + cellno + ", threadID:" + Thread.currentThread().getId() + ", exception: " + ex.getMessage(), ex);
		}
		logger.debug("============================end " + Thread.currentThread().getId() + " ============================");
	}

	// escapes a value for use inside a single-quoted SQL literal
	private static String escapeSqlValue(String value) {
		// Backslashes are doubled so that a value ending in one cannot escape the closing quote,
		// and each single quote is doubled, which SQL reads as one literal quote.
		return value.replace("\\", "\\\\").replace("'", "''");
	}

}
