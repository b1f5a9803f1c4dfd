/*
 * Builds the segment list for one menu type: it reads every menu_box row of that type, then each
 * box's segments with status 100 in seg_order up to max_seg, takes each segment's file from its
 * own seg_sql query or from a numbered seg_file column, and keeps the segment only if each of its
 * validity queries returns a non-zero integer. One connection from DBConnectionManager is taken at
 * the start, shared by every query and handed back in the finally block. The result is cut to at
 * most required_seg_count entries.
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

import org.apache.log4j.Logger;

public class CopyOfMenuEngine {

	private static final Logger logger = Logger
			.getLogger(CopyOfMenuEngine.class);

	public List<Map<String, String>> getSegments(Map<String, Object> params) {
		logger.info("params received:" + params);
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// Both counts are parsed before the try block, so a missing or non-numeric menu_type or
		// required_seg_count throws to the caller instead of giving an empty list.
		Integer menuType = Integer.parseInt(params.get("menu_type")
				.toString());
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
				// i is one more than the number of segments accepted so far across all boxes, not
				// per box. It picks the seg_file_<i> column for segments without seg_sql, so the
				// third accepted segment overall reads seg_file_3.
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
							// The number of bind values is the count of '?' characters: removing
							// them shortens "a=? AND b=?" by 2, which gives two slots filled from
							// val_1 and val_2 in params.
							int numberOfVals = segSql.length()
									- segSql.replace("?", "").length();
							Object[] obj = new Object[numberOfVals];
							for (int j = 1; j <= numberOfVals; j++) {
								// A missing val_<j> leaves that slot null instead of failing.
								if (params.containsKey("val_" + j)) {

									obj[j - 1] = params.get("val_" + j)
											.toString();
								}
							}
							Map<String, Object> segSqlMap = DBHelper
									.getInstance().firstRow(segSql, conn, obj);
							// With no row returned, segmentFile and the val_ fields stay null, and
							// the segment can still be added below with a null seg_file.
							if (segSqlMap != null) {
								// The query's row must carry a seg_file column; val_1 to val_5 are
								// optional and copied only when present.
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
							// Objects.toString with a null default keeps an empty column as null
							// instead of the text "null".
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
								// A null result becomes "0" and so counts as a failure; a
								// non-numeric result throws and ends in the catch block.
								Integer res = Integer
										.parseInt(Objects.toString(DBHelper
												.getInstance()
												.singleResult(
														menuSegValiditySql.get(
																"validity_sql")
																.toString(),
														conn), "0"));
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

									// There is no break, so the remaining validity queries still
									// run and log, but one zero is enough to drop the segment.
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
							// i moves only for accepted segments, so rejected ones don't use up a
							// seg_file column.
							i++;
						}
					}
				}
				// subList gives a view of the first requiredSegCnt entries, and the finally block
				// still hands back the connection before the method returns.
				if (requiredSegCnt < list.size()) {
					return list.subList(0, requiredSegCnt);
				}

			}
		} catch (Exception e) {
			// Any failure gives an empty list, not the segments gathered so far.
			logger.error("Exception", e);
			list.clear();

		} finally {
			if (conn != null) {
				try {
					// A failure to hand back the connection is only logged, and the list is
					// returned anyway.
					DBConnectionManager.getInstance().returnConnection(conn);
				} catch (DatabaseException e) {
					logger.error("DatabaseException_finally");
				}
			}
		}
		return list;

	}
}
