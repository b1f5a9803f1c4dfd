/*
 * Builds menu segments for one menu type through the same box, segment and validity flow as
 * CopyOfMenuEngine, but segment and validity SQL name their inputs with "?1.<key>" placeholders
 * instead of numbered val_ params. For each such query, ModifySql rewrites the placeholders to
 * plain '?' and makeParamsObj gathers the matching params values, both scanning the words left to
 * right, so the rewritten text and the value array line up. parseSql offers another form that
 * inlines {key} values as quoted string literals.
 */
package com.mm.menuengine;

import com.dalteria.helper.DBConnectionManager;
import com.dalteria.helper.DBHelper;
import com.dalteria.helper.DatabaseException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class Copy_2_of_MenuEngine {

	private static final Logger logger = Logger
			.getLogger(Copy_2_of_MenuEngine.class);

	public List<Map<String, String>> getSegments(Map<String, Object> params) {
		logger.info("params received:" + params);
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Integer menuType = Integer.parseInt(params.get("menu_type")
				.toString());
		// Parsing happens outside the try block, so a missing or non-numeric menu_type or
		// required_seg_count throws to the caller.
		Integer requiredSegCnt = Integer.parseInt(params.get(
				"required_seg_count").toString());
		Connection conn = null;
		try {
			conn = DBConnectionManager.getInstance().getConnection();
			List<Map<String, Object>> menuBoxMap = DBHelper
					.getInstance()
					.query("SELECT id, title, menu_type, max_seg FROM menu_box WHERE menu_type=?",
							conn, menuType);
			if (!menuBoxMap.isEmpty()) {
				List<Map<String, Object>> menuSegMap = null;
				// i counts accepted segments plus one across all boxes and picks the seg_file_<i>
				// column when a segment has no seg_sql.
				int i = 1;
				for (Map<String, Object> menuBox : menuBoxMap) {

					int menu_id = Integer.parseInt(menuBox.get("id").toString());
					int maxSeg = Integer.parseInt(menuBox.get("max_seg")
							.toString());
					String menuTitle = menuBox.get("title").toString();
					logger.info("menu_id: " + menu_id + ", menu_type: " + menuType
							+ ", menu_title:" + menuTitle + ", max_seg:"
							+ maxSeg);
					menuSegMap = DBHelper
							.getInstance()
							.query("SELECT id, menu_id, title, seg_type, IFNULL(seg_sql,'') AS seg_sql, seg_file_1, seg_file_2, seg_file_3, seg_file_4, seg_file_5, seg_file_6, seg_file_7, seg_file_8, seg_file_9 FROM menu_segment WHERE menu_id=? and status = 100 ORDER BY seg_order LIMIT ?",
									conn, menu_id, maxSeg);
					for (Map<String, Object> menuSegment : menuSegMap) {
						String segmentFile = null;
						Integer seg_id = Integer.parseInt(menuSegment.get("id")
								.toString());
						Integer seg_type = Integer.parseInt(menuSegment.get("seg_type")
								.toString());
						String segSql = menuSegment.get("seg_sql").toString();
						String return_val_1 = null;
						String return_val_2 = null;
						String return_val_3 = null;
						String return_val_4 = null;
						String return_val_5 = null;
						logger.info("menu_type: " + menuType + ", menu_id: "
								+ menu_id + ", seg_id: " + seg_id
								+ ", seg_type: " + seg_type + ", seg_sql: "
								+ segSql);
						if (!segSql.trim().equals("")) {
							// Both helpers get the untouched segSql, ModifySql for the text to run
							// and makeParamsObj for its values. With "WHERE cell=?1.cellno" and
							// cellno "03000000000" in params, the query runs as "WHERE cell=?"
							// bound to that number.
							Map<String, Object> segSqlMap = DBHelper
									.getInstance().firstRow(ModifySql(segSql),
											conn, makeParamsObj(segSql, params));
							// When no row comes back, seg_file and the val_ fields stay null, and
							// the segment can still be accepted below.
							if (segSqlMap != null) {
								segmentFile = segSqlMap.get("seg_file")
										.toString();
								if (segSqlMap.containsKey("val_1")) {
									return_val_1 = segSqlMap.get("val_1")
											.toString();
								}
								if (segSqlMap.containsKey("val_2")) {
									return_val_2 = segSqlMap.get("val_2")
											.toString();
								}
								if (segSqlMap.containsKey("val_3")) {
									return_val_3 = segSqlMap.get("val_3")
											.toString();
								}
								if (segSqlMap.containsKey("val_4")) {
									return_val_4 = segSqlMap.get("val_4")
											.toString();
								}
								if (segSqlMap.containsKey("val_5")) {
									return_val_5 = segSqlMap.get("val_5")
											.toString();
								}
								logger.info("menu_type: "
										+ menuType
										+ ", menu_id: "
										+ menu_id
										+ ", seg_id: "
										+ seg_id
										+ ", seg_type: "
										+ seg_type
										+ ", seg_file: "
										+ segmentFile
										+ ", val_1: "
										+ return_val_1
										+ ", val_2: "
										+ return_val_2
										+ ", val_3:"
										+ return_val_3
										+ ", val_4: "
										+ return_val_4
										+ ", val_5: "
										+ return_val_5
										);
							}
						} else {
							// Objects.toString with a null default keeps an empty column null
							// instead of turning it into "null".
							segmentFile = Objects.toString(menuSegment.get("seg_file_" + i), null);
							logger.info("using menu_type: " + menuType
									+ ", menu_id: " + menu_id + ", seg_id: "
									+ seg_id + ", seg_type: " + seg_type
									+ ", seg_file: " + segmentFile + ", val_1: "
									+ return_val_1 + ", val_2: " + return_val_2
									+ ", val_3:" + return_val_3 + ", val_4: "
									+ return_val_4 + ", val_5: " + return_val_5);
						}
						List<Map<String, Object>> menuSegValiditySqls = DBHelper
								.getInstance()
								.query("SELECT validity_sql FROM menu_segment_validity WHERE seg_id=? ORDER BY validity_sql_order",
										conn, seg_id);

						boolean isSegValid = true;
						if (menuSegValiditySqls != null
								&& menuSegValiditySqls.size() > 0) {
							for (Map<String, Object> menuSegValiditySql : menuSegValiditySqls) {
								// Validity SQL uses the same placeholders, so each query is
								// rewritten and bound from params the same way. A null result
								// counts as 0 and fails the segment, and a non-numeric one throws
								// into the catch block.
								Integer res = Integer
										.parseInt(Objects.toString(DBHelper
												.getInstance()
												.singleResult(
														ModifySql(menuSegValiditySql.get(
																"validity_sql")
																.toString()),
														conn,
														makeParamsObj(menuSegValiditySql.get(
																"validity_sql")
																.toString(),
																params)), "0"));
								if (res == 0) {
									logger.info("menu_type: " + menuType
											+ ", menu_id: " + menu_id
											+ ", seg_id: " + seg_id
											+ ", seg_type: " + seg_type
											+ ", seg_file: " + segmentFile
											+ ", validity_sql: "
											+ menuSegValiditySql
													.get("validity_sql")
											+ ", validity failed");

									// The loop keeps running the remaining validity queries; any
									// single zero drops the segment.
									isSegValid = false;
								}
							}
						}
						if (isSegValid) {
							HashMap<String, String> mMap = new HashMap<String, String>();
							mMap.put("seg_file", segmentFile);
							mMap.put("seg_type", seg_type + "");
							if (return_val_1 != null) {
								mMap.put("val_1", return_val_1);
							}
							if (return_val_2 != null) {
								mMap.put("val_2", return_val_2);
							}
							if (return_val_3 != null) {
								mMap.put("val_3", return_val_3);
							}
							if (return_val_4 != null) {
								mMap.put("val_4", return_val_4);
							}
							if (return_val_5 != null) {
								mMap.put("val_5", return_val_5);
							}
							list.add(mMap);
							i++;
						}
					}
				}
				// The list is cut to requiredSegCnt only when it holds more, and subList returns a
				// view of the front of it.
				if (requiredSegCnt < list.size()) {
					return list.subList(0, requiredSegCnt);
				}

			}
		} catch (Exception e) {
			// On failure, the list comes back empty, not partial.
			logger.error("Exception", e);
			list.clear();

		} finally {
			if (conn != null) {
				try {
					DBConnectionManager.getInstance().returnConnection(conn);
				} catch (DatabaseException e) {
					logger.error("DatabaseException_finally");
				}
			}
		}
		return list;

	}

	// collects the values named by "?1.<key>" placeholders, in order of appearance
	public Object[] makeParamsObj(String sql, Map<String, Object> params) {

		// The array is sized by every '?' in the text, while only words containing "?1." fill it,
		// so a plain '?' leaves a trailing null slot.
		int numberOfParams = sql.length() - sql.replace("?", "").length();
		logger.info("number of params: " + numberOfParams);
		Object[] obj = new Object[numberOfParams];
		int i = 0;
		// Words are split on single spaces and the key is everything after the last "?1." in a
		// word, so a placeholder must be followed by a space or end the text; in "x=?1.cellno)"
		// the key read is "cellno)".
		for (String word : sql.split(" ")) {
			if (word.contains("?1.")) {
				logger.info("Last index of ?1.:" + word.indexOf("?1."));
				logger.info(word.substring(word.lastIndexOf("?1.") + 3));
				logger.info(word);
				// A key absent from params binds null.
				obj[i] = params.get(word
						.substring(word.lastIndexOf("?1.") + 3));
				i++;
			}
		}
		logger.info("returing object");
		return obj;
	}

	// turns each "?1.<key>" placeholder into a plain "?"
	public String ModifySql(String sql) {
		// "WHERE cell=?1.cellno" becomes "WHERE cell=?". Every occurrence is changed at its first
		// sighting, but not a longer placeholder that starts with it.
		for (String word : sql.split(" ")) {
			if (word.contains("?1.")) {
				logger.info("Last index of ?1.:" + word.indexOf("?1."));
				logger.info(word.substring(word.lastIndexOf("?1.")));
				// Pattern.quote keeps '?' and '.' literal, the lookahead needs a space or the end
				// of the text after the match, and the replacement "?" holds no '$' or '\' so
				// replaceAll inserts it as is.
				sql = sql.replaceAll(Pattern.quote(word.substring(word.lastIndexOf("?1."))) + "(?= |$)",
						"?");
			}
		}
		logger.info("returning sql:" + sql);
		return sql;
	}
	
	/**
	 * Inlines each {key} whose key is in params as a single-quoted literal and leaves unknown keys
	 * as written. With Main's sample value, {sample} becomes 'hello \\how are you i\'m here'.
	 */
	public String parseSql(String sql, Map<String, Object> params){
		logger.info("String received:"+sql);
		Pattern p = Pattern.compile("\\{([^}]*)\\}");
		Matcher m = p.matcher(sql);
		// The matcher keeps scanning the original text, so reassigning sql doesn't disturb it.
		// String.replace swaps every copy of a key at its first match, so later matches of the
		// same key change nothing.
		while(m.find()){
			logger.info(m.group(1));
			if(params.containsKey(m.group(1))){
				// Backslashes are doubled before quotes are escaped; the other order would double
				// the backslash just added before each quote.
				sql=sql.replace("{"+m.group(1)+"}", "'"+params.get(m.group(1)).toString().replace("\\", "\\\\").replace("'", "\\'")+"'");
			}	
		}
		
		
		logger.info("final string:"+sql);
		return sql;
	}
}
