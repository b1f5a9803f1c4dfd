/*
 * Builds the ordered list of audio segments for a menu type from database tables, and offers
 * helpers that turn placeholder SQL into runnable SQL. getSegments reads the menus of a menu box,
 * then each menu's active segments. It takes each segment's file from a query, a fixed column or a
 * numbered column, and keeps the segment only if every validity query passes. Queries stored in
 * the tables name request values as {key}, and bindSql turns these into ? markers plus an argument
 * list in marker order. ModifySql and makeParamsObj split the same space-separated tokens, so on
 * one SQL string their markers and arguments line up, while parseSql pastes quoted values into the
 * text.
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

public class MenuEngine {

	private static final Logger logger = Logger.getLogger(MenuEngine.class);
	

	public MenuEngine() {
	}

	/**
	 * This function return the list of the segment of given menu
	 * @return List<Map<String,String>> List containing list of files to be played
	 * @param params contains the params required for segment selection
	 * @param dbConns Database connection(s) in case application is already using connections. 
	 */
	public List<Map<String,String>> getSegments(Map<String,Object> params,Connection... dbConns)
	{
		logger.info("params received:"+params);
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		// menu_type and required_seg_count must be present and numeric. A missing key throws here,
		// before the try block, so the error reaches the caller instead of giving an empty list.
		Integer menuType = Integer.parseInt(params.get("menu_type").toString());
		Integer requiredSegCnt = Integer.parseInt(params.get("required_seg_count").toString());
		// Without min_order the floor is -100, the same value a NULL box_order is compared as in
		// the query, so menus with no order are kept. A higher min_order leaves them out.
		Integer minOrder = Integer.parseInt(params.containsKey("min_order")?params.get("min_order").toString():"-100");
		int segId ;
		int segType;
		String segFile = null;
		String dtmfFile = null;
		String return_val_1 = null;
		String return_val_2 = null;
		String return_val_3 = null;
		String return_val_4 = null;
		String return_val_5 = null;
		Connection conn = null;
		Connection pooled = null;
		try{
			// Use the last passed connection
			for(Connection c : dbConns)
			{
				// Only the last connection passed is used. It stays the caller's: only a
				// connection taken from the manager below is handed back in the finally block.
				conn = c;
			}
			// Get database connection if not passed
			if(conn == null)
				conn = pooled = DBConnectionManager.getInstance().getConnection();
			// Menus come in box_order order with NULL orders last, and id breaks ties. This order
			// fixes the dtmf numbering below.
			String sql = "SELECT id, title, menu_type, max_seg FROM menu_box " +
					"WHERE menu_type = ? AND IFNULL(box_order, '-100') >= ? " +
					"ORDER BY IF(ISNULL(box_order), 1, 0), box_order, id ";
			List<Map<String,Object>> menuBoxMap = DBHelper.getInstance().query(sql, conn, menuType, minOrder);
			if(!menuBoxMap.isEmpty()){
			// dtmf numbering continues across all menus of the box
			int dtmfIndex = 1;
			for(int j = 0;j < menuBoxMap.size();j++){// iterate All menus of Menu Box Loop
				Map<String, Object> menuBox = menuBoxMap.get(j);
				// Only segments with status 100 are read. IFNULL turns a NULL seg_sql, seg_file or
				// seg_data into an empty string, so the toString and trim calls below don't fail
				// on them.
				sql = "SELECT id, menu_id, title, seg_type, IFNULL(seg_sql,'') AS seg_sql, IFNULL(seg_file,'') AS seg_file, seg_file_1, " +
						"seg_file_2, seg_file_3, seg_file_4, seg_file_5,seg_file_6,seg_file_7,seg_file_8,seg_file_9, IFNULL(seg_data,'') as seg_data " +
						"FROM menu_segment WHERE menu_id=? and status = 100 " +
						"ORDER BY seg_order";
				List<Map<String,Object>> menuSegMap = null;
				int menu_id = Integer.parseInt(menuBox.get("id").toString());
				int maxSeg = Integer.parseInt(menuBox.get("max_seg").toString());
				String menuTitle = menuBox.get("title").toString();
				logger.info("menu_id: "+ menu_id + ", menu_type: " +menuType+", menu_title:"+menuTitle+", max_seg:"+maxSeg);
				menuSegMap = DBHelper.getInstance().query(sql, conn, menu_id);
				int segCount = 0;
				for(Map<String,Object> menuSegment : menuSegMap){// Iterate Segments in single Menu id
					// Once max_seg segments are kept for this menu, the rest are skipped without
					// running their queries. With max_seg 0 none is kept.
					if(segCount == maxSeg){
						continue;
					}
					segFile = null;
					dtmfFile = null;
					segId = Integer.parseInt(menuSegment.get("id").toString());
					segType = Integer.parseInt(menuSegment.get("seg_type").toString());
					String segSql = menuSegment.get("seg_sql").toString();
					String segFileColumn = menuSegment.get("seg_file").toString();
					String segData = menuSegment.get("seg_data").toString();
					boolean isSegValid = true;
					// The vals are reset for each segment, so a static or dynamic segment never
					// carries values from an earlier query segment.
					return_val_1 = null;
					return_val_2 = null;
					return_val_3 = null;
					return_val_4 = null;
					return_val_5 = null;
					logger.info("menu_type: " +menuType +", menu_id: "+ menu_id + ", seg_id: "+segId+", seg_type: "
							+ segType	+", seg_sql: "+segSql);
					// A non-empty seg_sql wins, then a non-empty seg_file, then the numbered
					// seg_file_N column.
					if(!segSql.trim().equals(""))
					{
						Map<String,Object> segSqlMap = null;
						List<Object> segSqlArgs = new ArrayList<Object>();
						// Request values are passed as bound arguments, not pasted into the text.
						// Only the first row of the result is used.
						String boundSegSql = bindSql(segSql, params, segSqlArgs);
						List<Map<String,Object>> segSqlRows = DBHelper.getInstance().query(boundSegSql, conn, segSqlArgs.toArray());
						if(segSqlRows != null && !segSqlRows.isEmpty())
							segSqlMap = segSqlRows.get(0);
						if(segSqlMap != null )
						{
							// The query must return a non-NULL seg_file column. Otherwise toString
							// throws and the whole call returns an empty list.
							segFile = segSqlMap.get("seg_file").toString();
							// The name is set here from the count of kept segments plus one, but
							// the index only advances if the segment is kept.
							dtmfFile = "dtmf_" + dtmfIndex;
							if(segSqlMap.containsKey("val1"))
								return_val_1 = segSqlMap.get("val1").toString();
							if(segSqlMap.containsKey("val2"))
								return_val_2 = segSqlMap.get("val2").toString();
							if(segSqlMap.containsKey("val3"))
								return_val_3 = segSqlMap.get("val3").toString();
							if(segSqlMap.containsKey("val4"))
								return_val_4 = segSqlMap.get("val4").toString();
							if(segSqlMap.containsKey("val5"))
								return_val_5 = segSqlMap.get("val5").toString();
							logger.info("menu_type: " +menuType +", menu_id: "+ menu_id + ", seg_id: "+segId+", seg_type: "
									+ segType	+ ", seg_file: "+segFile+ ", val_1: "+return_val_1+ ", val_2: "+return_val_2+ 
									", val_3:"+return_val_3+ ", val_4: "+return_val_4+ ", val_5: "+return_val_5);
						}
						else
						{
							// A query segment that returns no row is dropped, but its validity
							// queries still run below.
							isSegValid = false;
						}
					}
					else if(!segFileColumn.trim().equals(""))//for Static Segment
					{
						segFile = segFileColumn;
						dtmfFile = "dtmf_" + dtmfIndex;
						
					}
					else//For Dynamic
					{	
						// The column is picked by the running dtmfIndex, so the third valid
						// segment overall reads seg_file_3. No such column, or a NULL one, leaves
						// the segment out.
						segFile = Objects.toString(menuSegment.get("seg_file_" + dtmfIndex), null);
						isSegValid = segFile != null;
						dtmfFile = "dtmf_" + dtmfIndex;
						logger.info("using menu_type: " +menuType +", menu_id: "+ menu_id + ", seg_id: "+segId+", seg_type: "
								+ segType	+ ", seg_file: "+segFile+ ", val_1: "+return_val_1+ ", val_2: "+return_val_2+ 
								", val_3:"+return_val_3+ ", val_4: "+return_val_4+ ", val_5: "+return_val_5);
					}
					// Every segment's validity queries run in validity_sql_order, even if it is
					// already invalid. Only rows with status above 0 count.
					List<Map<String, Object>> menuSegValiditySqls = DBHelper.getInstance().query("SELECT validity_sql FROM menu_segment_validity WHERE seg_id=? AND status > 0 ORDER BY validity_sql_order", 
																conn, segId);
					if(menuSegValiditySqls != null && menuSegValiditySqls.size() > 0)
					{
						for(Map<String, Object> menuSegValiditySql : menuSegValiditySqls)
						{
							List<Object> validityArgs = new ArrayList<Object>();
							String boundValiditySql = bindSql(menuSegValiditySql.get("validity_sql").toString(), params, validityArgs);
							List<Map<String,Object>> validityRows = DBHelper.getInstance().query(boundValiditySql, conn, validityArgs.toArray());
							// The check uses the first column of the first row. A value of 0, no
							// row or NULL rejects the segment and stops further checks.
							Object validityValue = (validityRows == null || validityRows.isEmpty() || validityRows.get(0).isEmpty())
									? null : validityRows.get(0).values().iterator().next();
							// The first column must be numeric. A count of 2 passes, while a
							// non-number throws and empties the whole result.
							Integer validityResult = validityValue == null ? 0 : Integer.parseInt(validityValue.toString());
							if(validityResult == 0)
							{
								logger.info("menu_type: " +menuType +", menu_id: "+ menu_id + ", seg_id: "+segId+", seg_type: "
										+ segType	+ ", seg_file: "+segFile + ", validity_sql: "+menuSegValiditySql.get("validity_sql")+", validity failed");
								isSegValid = false;
								break;
							}
						}
					}
					
					if(isSegValid)
					{
						// seg_data is always present, as an empty string when the column was NULL.
						// val keys appear only when the query returned them.
						Map<String,String> mMap =  new HashMap<String,String>();
						mMap.put("seg_file", segFile);
						mMap.put("seg_id", ""+segId);
						mMap.put("seg_type", ""+segType);
						mMap.put("dtmf_file", dtmfFile);
						mMap.put("seg_data", segData);							
						if(return_val_1 != null)
							mMap.put("val1", return_val_1);
						if(return_val_2 != null)
							mMap.put("val2", return_val_2);
						if(return_val_3 != null)
							mMap.put("val3", return_val_3);
						if(return_val_4 != null)
							mMap.put("val4", return_val_4);
						if(return_val_5 != null)
							mMap.put("val5", return_val_5);
						list.add(mMap);
						// Kept segments are numbered 1, 2, 3 across all menus. For example, two
						// kept in the first menu make the first kept one of the next menu dtmf_3.
						dtmfIndex++;
						segCount++;
					}
				}// Segment Loop
			}// Menu Box Loop
			}
			// Trimming happens after all menus are read. For example, 7 kept segments and a
			// required count of 5 give the first 5, as a subList view of the built list.
			if(requiredSegCnt < list.size())
				list = list.subList(0, requiredSegCnt);
		}
		catch(Exception ex){
			// Any failure is logged and gives an empty list, not the part built so far.
			logger.error("Exception",ex);
			list.clear();
		}
		finally{
			try{
				// Only a connection taken from the manager is handed back. A failure there is
				// logged without the exception, and the list is still returned.
				if(pooled != null)
					DBConnectionManager.getInstance().returnConnection(pooled);
			}
			catch(DatabaseException ex){
				logger.error("DatabaseException_finally");
			}
		}
		return list;
	}


	public Object[] makeParamsObj(String sql,Map<String,Object> params) 
	{
		// The array size is the count of every ? character, e.g. 2 for "a=?1.x AND b=?1.y". A ?
		// outside a ?1. placeholder leaves a null slot at the end.
		int numberOfParams = sql.length() - sql.replace("?", "").length();
		logger.info("number of params: "+numberOfParams);
		int i=0;
		Object[] obj = new Object[numberOfParams];
		// Tokens are split on single spaces. The key is everything after the last ?1. up to the
		// next space, including any comma or bracket. Keys absent from params give null.
		for(String mapKey: sql.split(" ")){
			if(mapKey.contains("?1.")){
				logger.info("Last index of ?1.:" + mapKey.indexOf("?1."));
				logger.info(mapKey.substring(mapKey.lastIndexOf("?1.")+3));
				logger.info(mapKey);
				obj[i]= params.get(mapKey.substring(mapKey.lastIndexOf("?1.")+3));
				i++;
			}
		}
		logger.info("returing object");
		return obj;
	}


	public String ModifySql(String sql) 
	{


		// Uses the same tokens as makeParamsObj, so the ? markers left here line up with that
		// method's array.
		for(String mapKey: sql.split(" ")){
			if(mapKey.contains("?1.")){
				logger.info("Last index of ?1.:" + mapKey.indexOf("?1."));
				logger.info(mapKey.substring(mapKey.lastIndexOf("?1.")));
				// "id=?1.msisdn" becomes "id=?". Every occurrence of that placeholder is
				// rewritten, but not a longer one that starts with it.
				sql = sql.replaceAll(Pattern.quote(mapKey.substring(mapKey.lastIndexOf("?1."))) + "(?= |$)", "?");
			}
		}
		logger.info("returning sql:"+sql);
		return sql;
	}
	
	public String parseSql(String sqlToParse,Map<String,Object> params)
	{
		logger.info("String received:" + sqlToParse);
		Pattern p = Pattern.compile("\\{([^}]*)\\}");
		Matcher m = p.matcher(sqlToParse);

		// The matcher scans the text as received, so writing into sqlToParse does not disturb it.
		// Each known {key} is replaced everywhere at its first match, and unknown keys stay as
		// written.
		while (m.find()) {
			logger.info(m.group(1));
			if(params.containsKey(m.group(1)))
			{
				// Backslashes are doubled before quotes are escaped, so a value a'b becomes 'a\'b'
				// in the SQL. A key mapped to null makes toString throw.
				sqlToParse = sqlToParse
						.replace("{" + m.group(1) + "}", "'" + params.get(m.group(1)).toString().replace("\\", "\\\\").replace("'", "\\'") + "'");
			}
		}

		logger.info("final string:" + sqlToParse);
		return sqlToParse;
	}

	private String bindSql(String sqlToParse, Map<String,Object> params, List<Object> args)
	{
		// Each known {key} becomes ? and its value's string form is appended to args in the same
		// order. For example, "WHERE m={id}" with id 42 gives "WHERE m=?" and args ["42"], and a
		// key used twice adds two args.
		Matcher m = Pattern.compile("\\{([^}]*)\\}").matcher(sqlToParse);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String key = m.group(1);
			if(params.containsKey(key))
			{
				args.add(params.get(key).toString());
				m.appendReplacement(sb, "?");
			}
			else
			{
				// quoteReplacement keeps an unknown {key} verbatim even if it holds $ or a
				// backslash. Without it, appendReplacement would read those as group references or
				// escapes.
				m.appendReplacement(sb, Matcher.quoteReplacement(m.group(0)));
			}
		}
		m.appendTail(sb);
		logger.info("final string:" + sb + ", args:" + args);
		return sb.toString();
	}



}
