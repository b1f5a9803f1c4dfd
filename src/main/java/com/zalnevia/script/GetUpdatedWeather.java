/*
 * Refreshes the weather for one site when a FastAGI request arrives. It reads the caller number
 * and site location from channel variables, marks the site row and opens a site_update_log entry,
 * then posts the coordinates to the configured weather URL. The response is used only when STATUS
 * is 200 and error is "false". In that case it parses the daily list into DailyWeatherBean objects
 * and replaces icon codes 0 and 44 with stored ones. It then builds the SMS text from
 * database-held parts and, between an explicit BEGIN and COMMIT, writes daily and hourly
 * aw_daily_weather rows and sets the site status to 100. Per-call state sits in instance fields
 * that the helpers read, and service is synchronized, so concurrent calls on one instance do not
 * interleave on them.
 */
package com.zalnevia.script;

import com.dalteria.helper.DBHelper;
import com.dalteria.helper.DatabaseException;
import com.dalteria.helper.common.AbstractBaseAgiScript;
import com.dalteria.helper.common.ConfigurationLoader;
import com.zalnevia.beans.DailyWeatherBean;
import com.zalnevia.beans.TempratureBean;
import com.zalnevia.beans.WeatherBean;
import com.zalnevia.common.DBConnectionManager;
import com.zalnevia.common.HexCodeHelper;
import com.zalnevia.utils.Utils;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class GetUpdatedWeather extends AbstractBaseAgiScript {
	private static final Logger logger = Logger.getLogger(GetUpdatedWeather.class);
	
	JSONParser parser = new JSONParser();

	/**
	 * Per-call site attributes keyed province, district, tehsil, lat and lng, plus site_id when a
	 * matching site row exists; generateSMS, getPrevIconCode and addWeatherForNextHours read it
	 * directly instead of taking parameters.
	 */
	private Map<String, String> siteData = new HashMap<String, String>();
	/**
	 * Written to site_update_log.src; it ends up as the SITE_UPDATE_SRC channel variable, or IVR
	 * when that is null or empty.
	 */
	private String siteUpdateSrc;
	/**
	 * Caller number from DB_CLI, used only in log lines.
	 */
	private String msisdn;
		
	/**
	 * Lowercase English weekday names mapped to HTML numeric character references, refilled with
	 * the same seven entries on each service call.
	 */
	Map<String, String> asciiWeekDaysName = new HashMap<String, String>();
	
	@Override
	public synchronized void service(AgiRequest request, AgiChannel channel) throws AgiException {
		logger.debug("============================ start " + Thread.currentThread().getId() + " ============================");
		
		// Every query below takes its connection from DBConnectionManager rather than from conn,
		// and the helpers that receive conn do the same.
		Connection conn = null;
		// The SITE_UPDATE_SRC read below replaces this, so it remains only if an earlier
		// getVariable call throws.
		siteUpdateSrc = "OBD";	// Default value
		// The instance and this map are reused across calls; clearing prevents a site_id from a
		// previous caller surviving when the current site is not found.
		siteData.clear();
		
		asciiWeekDaysName.put("monday", "&#1662;&#1740;&#1585;" );
		asciiWeekDaysName.put("tuesday", "&#1605;&#1606;&#1711;&#1604;" );
		asciiWeekDaysName.put("wednesday", "&#1576;&#1583;&#1726;" );
		asciiWeekDaysName.put("thursday", "&#1580;&#1605;&#1593;&#1585;&#1575;&#1578;" );
		asciiWeekDaysName.put("friday", "&#1580;&#1605;&#1593;&#1729;" );
		asciiWeekDaysName.put("saturday", "&#1729;&#1601;&#1578;&#1729;" );
		asciiWeekDaysName.put("sunday", "&#1575;&#1578;&#1608;&#1575;&#1585;" );
		
		try {			
			// get the important variables
			msisdn = channel.getVariable("DB_CLI");
			siteUpdateSrc = channel.getVariable("SITE_UPDATE_SRC");

			siteData.put("province", channel.getVariable("PROVINCE"));
			siteData.put("district", channel.getVariable("DISTRICT"));
			siteData.put("tehsil", channel.getVariable("TEHSIL"));
			
			siteData.put("lat", channel.getVariable("LAT"));
			siteData.put("lng", channel.getVariable("LNG"));

			// An unset or empty variable gives src IVR in the log row.
			if (siteUpdateSrc == null || siteUpdateSrc.equals("")) {
		    	siteUpdateSrc = "IVR";
		    }
			
			logger.debug("cellno:"+msisdn+", threadID:"+Thread.currentThread().getId() +",  site DATA received : " + siteData + siteData.toString());

			// Now check if this site is already registered
			String sitequery = "SELECT id FROM site WHERE tehsil = ? AND lat = ? AND lng = ?";
			// Matches an existing site on tehsil, lat and lng, all bound as the strings read from
			// the channel.
			Map<String, Object> res = DBHelper.getInstance().firstRow(sitequery,DBConnectionManager.getInstance().getConnection(),
					siteData.get("tehsil"),siteData.get("lat"), siteData.get("lng"));
			
			if (res != null) {	// site exists.
				// When no row matches, site_id stays absent, so the status update and log insert
				// below receive null for it.
				siteData.put("site_id", res.get("id").toString());
			}
			
			String url = ConfigurationLoader.getProperty("FETCH_WEATHER_URL");
			
			String query = "UPDATE site SET status = 50,lock_dt=NOW() WHERE id = ? ";
			logger.info("cellno: "+msisdn+ "lat: " + siteData.get("lat") +"lng: " + siteData.get("lng") +", url: "+url +", Update Query - "+query);
			// Status 50 and lock_dt are set before the API call; only the success path later sets
			// status 100, and the non-200 branch does not touch the site row again.
			DBHelper.getInstance().executeDml(query, DBConnectionManager.getInstance().getConnection(), siteData.get("site_id"));
			// Add to site update log
			query = "INSERT INTO site_update_log (site_id,lat,lng,request_url,request_dt, src) VALUES(?,?,?,?,NOW(), ?)";
			List<Object> keys = DBHelper.getInstance().insert(query, DBConnectionManager.getInstance().getConnection(),siteData.get("site_id"),siteData.get("lat"), siteData.get("lng"), url, siteUpdateSrc);
			// The generated key of the log row, taken through its string form to long and then
			// int, identifies the row that either branch later fills with the response.
			int lastInsertionID = Long.valueOf(keys.get(0)+"").intValue(); 
			
			logger.info("cellno: "+msisdn+", lat: " + siteData.get("lat") +", lng: " + siteData.get("lng") +", url: "+url +", last inserted id - "+lastInsertionID);
			
			// Posts lat and lng to FETCH_WEATHER_URL; the JSON returned carries the STATUS, error
			// and data fields read below.
			JSONObject apiData = HexCodeHelper.sendPost(url, siteData.get("lat"), siteData.get("lng"));
			logger.info("cellno: "+msisdn+", lat: " + siteData.get("lat") +", lng: " + siteData.get("lng") +", url: "+url +",Json Response FROM API - "+apiData.toString());

			// Keys start as empty strings so later lookups give "" rather than null; the success
			// path overwrites most of them.
			Map<String, String> weatherData = new HashMap<>();
			weatherData.put("minTemp", "");
			weatherData.put("maxTemp", "");
			weatherData.put("iconCodeDay1", "");
			weatherData.put("iconCodeDay3", "");
			weatherData.put("iconCodeOfDay1", "");
			weatherData.put("iconCodeOfDay2", "");
			weatherData.put("iconCodeOfDay3", "");
			weatherData.put("minTempOfDay1", "");
			weatherData.put("minTempOfDay2", "");
			weatherData.put("minTempOfDay3", "");
			

			String comment="";

			Integer responseStatus = Utils.getInteger(apiData.get("STATUS").toString());
			// Both checks must pass; for example STATUS 200 with error true goes to the else
			// branch and only records the raw reply.
			if (responseStatus == HttpURLConnection.HTTP_OK && apiData.get("error").toString().equals("false")) {
				List<DailyWeatherBean> dailyWeatherList = readWeatherJson(apiData);
				JSONObject weatherDetails = (JSONObject)((JSONObject)apiData.get("data")).get("weather_details");
				JSONObject listDay1 = (JSONObject)((JSONArray) weatherDetails.get("list")).get(0);

				// Indices 1 to 5 are read, so the daily list needs at least six entries or get
				// throws and the catch block rolls back.
				DailyWeatherBean weatherDetailsOfDay1 = dailyWeatherList.get(1);
				DailyWeatherBean weatherDetailsOfDay2 = dailyWeatherList.get(2);
				DailyWeatherBean weatherDetailsOfDay3 = dailyWeatherList.get(3);
				DailyWeatherBean weatherDetailsOfDay4 = dailyWeatherList.get(4);
				DailyWeatherBean weatherDetailsOfDay5 = dailyWeatherList.get(5);

				JSONArray hourlyForecast = (JSONArray) weatherDetails.get("hourlyForecast");
				
				// Unix time in seconds of the first hourly entry; it becomes the daily row's date
				// through DATE(FROM_UNIXTIME(?)) and is logged as date_valid.
				String date = ((JSONObject) (hourlyForecast.get(0))).get("time").toString();
				JSONObject tempDay1 = (JSONObject) listDay1.get("temp");
				weatherData.put("minTemp", tempDay1.get("min").toString());
				// Without a max in the first daily entry, the highest truncated hourly temperature
				// of the current calendar day is used, e.g. hourly 31.7, 33.2, 32.9 gives "33".
				weatherData.put("maxTemp", tempDay1.containsKey("max") ? tempDay1.get("max").toString() : getMaxTemp(hourlyForecast));

				// iconCodeDay1 comes from list index 0 and iconCodeDay3 from index 1, which is
				// also where iconCodeOfDay1 comes from.
				weatherData.put("iconCodeDay1", dailyWeatherList.get(0).getWeatherBean().getIcon().toString());
				weatherData.put("iconCodeDay3", dailyWeatherList.get(1).getWeatherBean().getIcon().toString());
				weatherData.put("iconCodeOfDay1", weatherDetailsOfDay1.getWeatherBean().getIcon().toString());
				weatherData.put("iconCodeOfDay2", weatherDetailsOfDay2.getWeatherBean().getIcon().toString());
				weatherData.put("iconCodeOfDay3", weatherDetailsOfDay3.getWeatherBean().getIcon().toString());
				// dt values of list entries 3 to 5 in seconds; generateSMS turns them into weekday
				// names for day1_id to day3_id.
				String day3Date = weatherDetailsOfDay3.getDate();
				String day4Date = weatherDetailsOfDay4.getDate();
				String day5Date = weatherDetailsOfDay5.getDate();
				
				weatherData.put("minTempofDay1", weatherDetailsOfDay1.getTempratureBean().getMinimum());
				weatherData.put("minTempofDay2", weatherDetailsOfDay2.getTempratureBean().getMinimum());
				weatherData.put("minTempofDay3", weatherDetailsOfDay3.getTempratureBean().getMinimum());

				// 'begin' here - replace unusable icon ids (0, 44) with the previous ones
				DBHelper.getInstance().executeDml("BEGIN", DBConnectionManager.getInstance().getConnection());
				String iconCode = "";
				// Codes 0 and 44 are replaced by the matching column of the newest
				// aw_daily_weather row for this lat and lng, or "1" when none exists, and a note
				// is appended to comment for site_update_log; e.g. API icon 44 with a stored
				// now_file_id of 3 gives icon 3 and a note naming 44 and 3.
				if (weatherData.get("iconCodeDay1").equals("0") || weatherData.get("iconCodeDay1").equals("44")){
					iconCode = weatherData.get("iconCodeDay1");
					weatherData.put("iconCodeDay1", getPrevIconCode(conn, "now_file_id"));
					comment += "Api response for day one return icon code - "+iconCode+ " but we use icon code - "+weatherData.get("iconCodeDay1");
				} 
				if (weatherData.get("iconCodeDay3").equals("0") || weatherData.get("iconCodeDay3").equals("44")){
					iconCode = weatherData.get("iconCodeDay3");
					weatherData.put("iconCodeDay3", getPrevIconCode(conn, "future_file_id"));
					comment += " Api response for day three return icon code - "+iconCode+ " but we use icon code - "+weatherData.get("iconCodeDay3");
				}
				if (weatherData.get("iconCodeOfDay1").equals("0") || weatherData.get("iconCodeOfDay1").equals("44")){
					iconCode = weatherData.get("iconCodeOfDay1");
					weatherData.put("iconCodeOfDay1", getPrevIconCode(conn, "day1_file_id"));
					comment += "Api response for day one return icon code - "+iconCode+ " but we use icon code - "+weatherData.get("iconCodeOfDay1");
				} 
				if (weatherData.get("iconCodeOfDay2").equals("0") || weatherData.get("iconCodeOfDay2").equals("44")){
					iconCode = weatherData.get("iconCodeOfDay2");
					weatherData.put("iconCodeOfDay2", getPrevIconCode(conn, "day2_file_id"));
					comment += "Api response for day one return icon code - "+iconCode+ " but we use icon code - "+weatherData.get("iconCodeOfDay2");
				}
				if (weatherData.get("iconCodeOfDay3").equals("0") || weatherData.get("iconCodeOfDay3").equals("44")){
					iconCode = weatherData.get("iconCodeOfDay3");
					weatherData.put("iconCodeOfDay3", getPrevIconCode(conn, "day3_file_id"));
					comment += "Api response for day one return icon code - "+iconCode+ " but we use icon code - "+weatherData.get("iconCodeOfDay3");
				}

				// Handles list indices 2 and up with the same 0/44 substitution against
				// future_file_id_N, returning iconCodeDay_N and future_file_name_N keys.
				Map<String, String> iconCodesDetailMap = updateFutureDaysDetails(dailyWeatherList, conn);
				// icon update completed.
				  
				// Generate SMS
				weatherData.put("smstxt",
						generateSMS(conn, weatherData.get("minTemp"), weatherData.get("maxTemp"), weatherData.get("iconCodeDay1"), weatherData.get("iconCodeDay3"),
								iconCodesDetailMap.get("iconCodeDay_3"), iconCodesDetailMap.get("iconCodeDay_4"), iconCodesDetailMap.get("iconCodeDay_5"),
								day3Date, day4Date, day5Date));

				weatherData.put("hexSmsTxt", HexCodeHelper.getHexacode(weatherData.get("smstxt")));
				// File names come from aw_conditions.file_name by icon id, or are empty when no
				// row matches.
				weatherData.put("nowFileName", getWeatherFileName(conn, weatherData.get("iconCodeDay1")));
				weatherData.put("futureFileName", getWeatherFileName(conn, weatherData.get("iconCodeDay3")));

				query = "SELECT id,aw_type FROM province WHERE `status` > 0 AND id =?";
				Map<String, Object> result = DBHelper.getInstance().firstRow(query, DBConnectionManager.getInstance().getConnection(),siteData.get("province"));
				// Stays empty when the province is missing or its status is 0 or less.
				weatherData.put("aw_type", "");
				if (result != null) {
					weatherData.put("aw_type", result.get("aw_type").toString());
				}

				logger.info("cellno: "+msisdn+", lat: " + siteData.get("lat") +", lng: " + siteData.get("lng") +", url: "+url +", date_valid - "+date);	

				// Counts today's daily row, the one with hrs NULL, for this lat and lng; the daily
				// row is inserted only when none exists, so a later call on the same day keeps it
				// while the hourly rows are still refreshed.
				int weatherCnt = Integer.parseInt(DBHelper.getInstance().singleResult
						("select count(*) from aw_daily_weather where hrs IS NULL AND lat = ? AND lng = ? AND date = CURDATE()",
								DBConnectionManager.getInstance().getConnection(), siteData.get("lat"),siteData.get("lng")).toString());
				
				if (weatherCnt <= 0) {	// entry not present. insert weather into the DB
					logger.info("cellno: "+msisdn+"lat: " + siteData.get("lat") +"lng: " + siteData.get("lng") +", url: "+url +", no weather found in aw_daily_weather, inserting weather.");
					
					// Omits hrs, the column the count above filters on as NULL, and writes status
					// 100.
					String insertQuery = "INSERT INTO aw_daily_weather (date,province,district,min_temp,max_temp,now_file_id,now_file_name,future_file_id,future_file_name,sms_text,hex_sms_text,aw_type,upload_dt,STATUS,tehsil,lat,lng,future_file_id_2,future_file_name_2,future_file_id_3,future_file_name_3,future_file_id_4,future_file_name_4,future_file_id_5,future_file_name_5,future_file_id_6,future_file_name_6)" +
							"VALUES (DATE(FROM_UNIXTIME(?)),?,?,?,?,?,?,?,?,?,?,?,NOW(),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
					DBHelper.getInstance().insert(insertQuery, DBConnectionManager.getInstance().getConnection(),
							date, siteData.get("province"),siteData.get("district"),
							weatherData.get("minTemp"), weatherData.get("maxTemp"), weatherData.get("iconCodeDay1"), weatherData.get("nowFileName"), weatherData.get("iconCodeDay3"), weatherData.get("futureFileName"),
							weatherData.get("smstxt"), weatherData.get("hexSmsTxt"), weatherData.get("aw_type"), 100, siteData.get("tehsil"), siteData.get("lat"), siteData.get("lng"),
							iconCodesDetailMap.get("iconCodeDay_2"), iconCodesDetailMap.get("future_file_name_2"),
							iconCodesDetailMap.get("iconCodeDay_3"), iconCodesDetailMap.get("future_file_name_3"),
							iconCodesDetailMap.get("iconCodeDay_4"), iconCodesDetailMap.get("future_file_name_4"),
							iconCodesDetailMap.get("iconCodeDay_5"), iconCodesDetailMap.get("future_file_name_5"),
							iconCodesDetailMap.get("iconCodeDay_6"), iconCodesDetailMap.get("future_file_name_6")
							);
					
					logger.info("cellno: "+msisdn+", lat: " + siteData.get("lat") +", lng: " + siteData.get("lng") +", url: "+url +", no weather found in aw_daily_weather, weather inserted .");
				}
				else if (weatherCnt > 0){
					logger.info("cellno: "+msisdn+", lat: " + siteData.get("lat") +", lng: " + siteData.get("lng") +", url: "+url +", weather found in aw_daily_weather!!!");
				}
				
				// next hours weather. Save the future weather also
				String hoursToSaveWeather = ConfigurationLoader.getProperty("HOURS_TO_SAVE_WEATHER");
						
				logger.info("cellno: "+msisdn+", lat: " + siteData.get("lat") +", lng: " + siteData.get("lng") +", url: "+url +", hours_to_save_weather: " + hoursToSaveWeather +", save weather!!!");
				
				addWeatherForNextHours(conn, hourlyForecast, Integer.parseInt(hoursToSaveWeather), weatherData, iconCodesDetailMap);

				// Issued before COMMIT so status 100 is part of the same transaction as the
				// weather rows.
				String updateQuery = "UPDATE site SET status = 100,last_update_dt=NOW() WHERE id = ?";
				DBHelper.getInstance().executeDml(updateQuery, DBConnectionManager.getInstance().getConnection(),siteData.get("site_id"));

				// Here we commit our changes.
				DBHelper.getInstance().executeDml("COMMIT", DBConnectionManager.getInstance().getConnection());

				// Runs after COMMIT, outside the transaction, storing the full API JSON, today's
				// temperatures, the two main icons after substitution and the accumulated comment.
				updateQuery = "UPDATE site_update_log SET response_dt = NOW(),response_txt=?,min_temp=?,max_temp=?,icon_code_d1=?,icon_code_d3=?,comment = ? WHERE id = ?";
				DBHelper.getInstance().executeDml(updateQuery, DBConnectionManager.getInstance().getConnection(),
						apiData.toString(),weatherData.get("minTemp"),weatherData.get("maxTemp"), weatherData.get("iconCodeDay1"), weatherData.get("iconCodeDay3"),
						comment, lastInsertionID);
			} else {			
				logger.info("cellno: "+msisdn+", lat: " + siteData.get("lat") +", lng: " + siteData.get("lng") +", url: "+url +"not a valid response from api, api_data: " + apiData);
				// No BEGIN was issued on this path; only the response text and time are recorded.
				String updateQuery = "UPDATE site_update_log SET response_dt = NOW(),response_txt=? WHERE id = ?";
				DBHelper.getInstance().executeDml(updateQuery, DBConnectionManager.getInstance().getConnection(),
						apiData.toString(), lastInsertionID);
			}
		} catch (Exception e) {
			try {
				// Sent even when the failure came before BEGIN; a DatabaseException here is logged
				// and handling of the original exception continues.
				DBHelper.getInstance().executeDml("ROLLBACK", DBConnectionManager.getInstance().getConnection());
			} catch (DatabaseException e1) {
				logger.info("cellno: "+msisdn+", lat: " + siteData.get("lat") +", lng: " + siteData.get("lng") +", Execption"+e1);
				e1.printStackTrace();
			}
			
			String tName = Thread.currentThread().getName();
			logger.info("Thread name - "+tName);
			e.printStackTrace();
			
			// Joins the stack frames with newlines so the trace also reaches the log4j output, not
			// only standard error.
			StringBuilder sb = new StringBuilder();
			for (StackTraceElement element : e.getStackTrace()) {
				sb.append(element.toString());
				sb.append("\n");
			}
			logger.info("cellno: "+msisdn+", lat: " + siteData.get("lat") +", lng: " + siteData.get("lng") +", Execption" +sb);
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
			logger.debug("============================ end " + Thread.currentThread().getId() + " ============================");
		}
	}
	
	/**
	 * Builds the SMS from aw_parts rows in part_order. A row with part_sql runs that query after
	 * binding its {name} placeholders, and every column of its first result row is appended.
	 * Otherwise part_txt is appended as is.
	 */
	private String generateSMS(Connection conn, String minTemp, String maxTemp, String todayIconId, String nextIconId, String iconCodeOfDay3,
			String iconCodeOfDay4, String iconCodeOfDay5, String day3Date, String day4Date, String day5Date) throws DatabaseException{
		String province = siteData.get("province");
		
		Map<String, String> valuesReplaceMap = new HashMap<String, String>();
		valuesReplaceMap.put("tehsil_id", siteData.get("tehsil"));
		valuesReplaceMap.put("now_icon_id", todayIconId);
		valuesReplaceMap.put("min_temp", minTemp);
		valuesReplaceMap.put("max_temp", maxTemp);
		valuesReplaceMap.put("future_icon_id", nextIconId );
		valuesReplaceMap.put("day1_id", getDayFromDate(day3Date));
		valuesReplaceMap.put("day2_id", getDayFromDate(day4Date));
		valuesReplaceMap.put("day3_id", getDayFromDate(day5Date));

		valuesReplaceMap.put("iconCodeOfDay1", iconCodeOfDay3);
		valuesReplaceMap.put("iconCodeOfDay2", iconCodeOfDay4);
		valuesReplaceMap.put("iconCodeOfDay3", iconCodeOfDay5);

		// aw_time is 1 when the current time lies between the province's eve_start_time and
		// eve_end_time today, else 0; it stays 0 when the province is not found.
		String query = "SELECT IF(NOW() BETWEEN CONCAT(CURDATE(), ' ',eve_start_time) AND CONCAT(CURDATE(), ' ',eve_end_time),'1','0') AS aw_time " +
				" FROM province where id = ?";
		Map<String, Object> result = DBHelper.getInstance().firstRow(query, DBConnectionManager.getInstance().getConnection(),
				province);
		int aw_time = 0;
		if (result != null) {
			aw_time = Integer.parseInt(result.get("aw_time").toString());
		}
		logger.info("aw_time - "+aw_time);
		String smsText = "";
		// IFNULL(col, x)=x lets a NULL province or aw_type match any value; aw_type must otherwise
		// equal 100+aw_time, i.e. 100 outside the evening window and 101 inside it.
		query = "SELECT part_sql,part_txt FROM aw_parts WHERE IFNULL(province, ? )= ? AND part_type=100 AND IFNULL(aw_type, 100+?)=100+? AND STATUS > 0 ORDER BY part_order"; 
		List<Map<String, Object>> rows = DBHelper.getInstance().query(query, DBConnectionManager.getInstance().getConnection(),
				province, province, aw_time, aw_time);

		if (rows != null && rows.size() > 0) {
			int i=0;
			for (Map<String, Object> row : rows) {
				if (row.get("part_sql") != null) {
					String sql = row.get("part_sql").toString();
					
					// bind the {placeholders} of the stored query as parameters, in order of appearance
					List<Object> args = new ArrayList<Object>();
					// Each {name} found in valuesReplaceMap becomes ? with its value added to args
					// in order; unknown placeholders are copied back through quoteReplacement so $
					// or \ in them is not read as a group reference. E.g. "id={now_icon_id} AND
					// t={tehsil_id}" with icon 3 and tehsil 7 becomes "id=? AND t=?" with args
					// ["3","7"].
					Matcher m = Pattern.compile("\\{([^}]*)\\}").matcher(sql);
					StringBuffer bound = new StringBuffer();
					while (m.find()) {
						if (valuesReplaceMap.containsKey(m.group(1))) {
							// String.valueOf turns a null map value into the text "null" before
							// binding.
							args.add(String.valueOf(valuesReplaceMap.get(m.group(1))));
							m.appendReplacement(bound, "?");
						} else {
							m.appendReplacement(bound, Matcher.quoteReplacement(m.group(0)));
						}
					}
					m.appendTail(bound);
					
					Map<String, Object> res = DBHelper.getInstance().firstRow(bound.toString(), DBConnectionManager.getInstance().getConnection(), args.toArray());
					if (res != null) {
						// Columns are appended with no separator, in the order res.keySet() yields
						// them; a query returning no row adds no text.
						for (String k: res.keySet()) {
							smsText += res.get(k);
						}
					}
				} else {
					smsText += row.get("part_txt").toString();
				}
				// A space follows every part except the last, including parts that produced no
				// text.
				if (i<rows.size()-1) {
					smsText += " ";
				}
				i++;
			}
		}
		logger.info("sms text - "+smsText);
		return smsText;
	}
	
	/**
	 * Parses seconds since the epoch as an int and formats the full weekday name in the default
	 * time zone and locale, lowercased, e.g. "tuesday" under an English locale; values beyond the
	 * int range throw NumberFormatException.
	 */
	public String getDayFromDate(String unixTimeStamp) {
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
		Date dateFormat = new Date(Integer.parseInt(unixTimeStamp) * 1000L);
		String day = sdf.format(dateFormat);
		return day.toLowerCase();
	}
	
	/**
	 * Returns columnName from the newest aw_daily_weather row by upload_dt for this site's lat and
	 * lng, or "1" when none exists; columnName is concatenated into the SQL, and the callers pass
	 * fixed or index-built column names.
	 */
	private String getPrevIconCode(Connection conn, String columnName) throws DatabaseException{
		String iconCode = "1";
		String query = "SELECT "+columnName+" FROM aw_daily_weather  WHERE lat = ? AND lng = ? ORDER BY upload_dt DESC LIMIT 1";
	
		Map<String, Object> result = DBHelper.getInstance().firstRow(query, DBConnectionManager.getInstance().getConnection(), siteData.get("lat"), siteData.get("lng"));
		if (result != null) {
			iconCode = result.get(columnName).toString();
		}
		return iconCode;
	}
	
	/**
	 * Returns aw_conditions.file_name for the icon id, or an empty string when no row matches.
	 */
	private String getWeatherFileName(Connection conn, String iconCode) throws DatabaseException {
		String fileName = "";

		String query = "SELECT id,sms_txt,file_name FROM aw_conditions  WHERE id = ?";
		Map<String, Object> result = DBHelper.getInstance().firstRow(query, DBConnectionManager.getInstance().getConnection(), iconCode);
		if (result != null) {
			fileName = result.get("file_name").toString();
		} 
		return fileName;
	}
	
	/**
	 * Returns the icon of the first hourly entry whose hour of day equals the current hour plus
	 * one, else the passed default; at hour 23 the target is 24, which HOUR_OF_DAY does not
	 * produce, so the default comes back.
	 */
	private String getIconCodeForNextHour(JSONArray hourlyForecast, String iconcode) {
		Calendar currentDate = Calendar.getInstance();		
		for (Object obj: hourlyForecast) {
			JSONObject data = (JSONObject) obj;
			Calendar calendar = Calendar.getInstance();
			Integer timeStamp = Integer.parseInt(data.get("time").toString());
			calendar.setTimeInMillis(timeStamp * 1000L);
			if (currentDate.get(Calendar.HOUR_OF_DAY)+1 == calendar.get(Calendar.HOUR_OF_DAY)) {
				iconcode = data.get("icon").toString();
				break;
			} 
		}
		return iconcode;
	}
	
	// get max temp from hourly forecast 
	private String getMaxTemp(JSONArray hourlyForecast) {
		// -300 sits below any real reading; entries are scanned in order with each temperature
		// truncated toward zero, and the scan stops at the first entry on a different day of
		// month. If the first entry is already another day, "-300" is returned.
		int maxTemp = -300;
		Calendar currentDate = Calendar.getInstance();
		for (Object obj: hourlyForecast) {
			JSONObject data = (JSONObject) obj;
			float temperature = Float.parseFloat(data.get("temp").toString());
			int temp = (int) temperature;
			Calendar calendar = Calendar.getInstance();
			Integer timeStamp = Integer.parseInt(data.get("time").toString());
			calendar.setTimeInMillis(timeStamp * 1000L);
			if (currentDate.get(Calendar.DAY_OF_MONTH) != calendar.get(Calendar.DAY_OF_MONTH)) {
				break;
			} 
			if (temp > maxTemp ) {
				maxTemp = temp;
			}
		}
		return String.valueOf(maxTemp);
	}
	
	private void addWeatherForNextHours(Connection conn, JSONArray hourlyForecast, int totalHours, Map<String, String> data, Map<String, String> iconCodesDetailMap) throws DatabaseException {
		String insertQuery = "INSERT INTO aw_daily_weather "
				+ "(date,hrs,province,district,min_temp,max_temp,now_file_id,now_file_name,future_file_id,"
				+ "future_file_name,sms_text,hex_sms_text,aw_type,upload_dt,STATUS,tehsil,lat,lng,future_file_id_2,future_file_name_2,future_file_id_3,future_file_name_3,future_file_id_4,future_file_name_4,future_file_id_5,future_file_name_5,future_file_id_6,future_file_name_6)" +
				"VALUES (DATE(FROM_UNIXTIME(?)),HOUR(FROM_UNIXTIME(?)),?,?,?,?,?,?,?,?,?,?,?,NOW(),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		
		String updateQuery = "UPDATE aw_daily_weather "
				+ "SET date = DATE(FROM_UNIXTIME(?)),hrs = HOUR(FROM_UNIXTIME(?)),province=?,district=?,min_temp=?,max_temp=?,now_file_id=?,now_file_name=?,future_file_id=?,"
				+ "future_file_name=?,sms_text=?,hex_sms_text=?,aw_type=?,upload_dt=NOW(),status=?,tehsil=?,lat=?,lng=?,future_file_id_2=?,future_file_name_2=?,future_file_id_3=?,future_file_name_3=?,future_file_id_4=?,future_file_name_4=?,future_file_id_5=?,future_file_name_5=?,future_file_id_6=?,future_file_name_6=? "+
				"WHERE date= DATE(FROM_UNIXTIME(?)) AND hrs = HOUR(FROM_UNIXTIME(?)) AND lat = ? AND lng=?";
		
		// For each of the first totalHours hourly entries it tries an UPDATE keyed on date, hour,
		// lat and lng and inserts only when nothing was updated, so reruns refresh the same hour
		// rows instead of adding duplicates. Only the now icon and its file name vary per hour;
		// the other columns repeat the daily data.
		for (int i=0; i < totalHours; i++) {			
			JSONObject hourData = (JSONObject) hourlyForecast.get(i);
			String date = hourData.get("time").toString();
			String iconCode = hourData.get("icon").toString();
			String nowFileName = getWeatherFileName(conn, iconCode);
			
			Integer updateResult = DBHelper.getInstance().executeDml(updateQuery, DBConnectionManager.getInstance().getConnection(),
					date, date, siteData.get("province"),siteData.get("district"), 
					data.get("minTemp"), data.get("maxTemp"), iconCode, nowFileName, data.get("iconCodeDay3"), data.get("futureFileName"),
					data.get("smstxt"), data.get("hexSmsTxt"), data.get("aw_type"), 100, siteData.get("tehsil"), siteData.get("lat"), siteData.get("lng"),
					iconCodesDetailMap.get("iconCodeDay_2"), iconCodesDetailMap.get("future_file_name_2"),
					iconCodesDetailMap.get("iconCodeDay_3"), iconCodesDetailMap.get("future_file_name_3"),
					iconCodesDetailMap.get("iconCodeDay_4"), iconCodesDetailMap.get("future_file_name_4"),
					iconCodesDetailMap.get("iconCodeDay_5"), iconCodesDetailMap.get("future_file_name_5"),
					iconCodesDetailMap.get("iconCodeDay_6"), iconCodesDetailMap.get("future_file_name_6"),
					date, date, siteData.get("lat"), siteData.get("lng")
					);
			
			logger.info("cellno: "+msisdn+"lat: " + siteData.get("lat") +"lng: " + siteData.get("lng") +", time: "+date+", hours_to_save_weather: " + totalHours +", updated record!!!");			
			if (updateResult == 0) {	// no row found to update
				DBHelper.getInstance().insert(insertQuery, DBConnectionManager.getInstance().getConnection(),
						date, date, siteData.get("province"),siteData.get("district"),
						data.get("minTemp"), data.get("maxTemp"), iconCode, nowFileName, data.get("iconCodeDay3"), data.get("futureFileName"),
						data.get("smstxt"), data.get("hexSmsTxt"), data.get("aw_type"), 100, siteData.get("tehsil"), siteData.get("lat"), siteData.get("lng"),
						iconCodesDetailMap.get("iconCodeDay_2"), iconCodesDetailMap.get("future_file_name_2"),
						iconCodesDetailMap.get("iconCodeDay_3"), iconCodesDetailMap.get("future_file_name_3"),
						iconCodesDetailMap.get("iconCodeDay_4"), iconCodesDetailMap.get("future_file_name_4"),
						iconCodesDetailMap.get("iconCodeDay_5"), iconCodesDetailMap.get("future_file_name_5"),
						iconCodesDetailMap.get("iconCodeDay_6"), iconCodesDetailMap.get("future_file_name_6"));

			}
		}
	}

	/**
	 * Converts each entry of data.weather_details.list into a DailyWeatherBean in list order, then
	 * fills a missing first-day maximum from getMaxTemp over hourlyForecast; an empty list makes
	 * get(0) throw.
	 */
	public List<DailyWeatherBean> readWeatherJson(JSONObject json) throws Exception {

		JSONObject weatherDetails = (JSONObject) ((JSONObject) json.get("data")).get("weather_details");
		JSONArray jsonArray = (JSONArray) weatherDetails.get("list");
		JSONArray hourlyForecastArr = (JSONArray) weatherDetails.get("hourlyForecast");

		List<DailyWeatherBean> dailyWeatherList = new ArrayList<>();

		jsonArray.iterator().forEachRemaining(element -> {
			dailyWeatherList.add(readJsonString((JSONObject) element));
		});

		// if the first day has no max temperature in the json, take it from the hourly forecast
		DailyWeatherBean firstDay = dailyWeatherList.get(0);
		Integer firstDayMaxTemprature = firstDay.getTempratureBean().getMaximum();
		if (firstDayMaxTemprature == null) {
			firstDayMaxTemprature = Integer.parseInt(getMaxTemp(hourlyForecastArr));
			firstDay.getTempratureBean().setMaximum(firstDayMaxTemprature);
		}

		return dailyWeatherList;
	}

	/**
	 * Maps one daily entry: the first weather element supplies icon and main, and temp supplies
	 * min as its raw string and max when present.
	 */
	private DailyWeatherBean readJsonString(JSONObject jsonEntry) {
		DailyWeatherBean bean = new DailyWeatherBean();
		bean.setDate(jsonEntry.get("dt").toString());

		JSONArray weatherArr = (JSONArray) jsonEntry.get("weather");
		JSONObject weather = (JSONObject) weatherArr.get(0);

		JSONObject temprature = (JSONObject) jsonEntry.get("temp");

		WeatherBean weatherBean = new WeatherBean();
		// Parsed as float then truncated to int, so "10.0" and "10" both give 10.
		float iconCode = Float.parseFloat(weather.get("icon").toString());
		int icon = (int) iconCode;
		weatherBean.setIcon(icon);
		weatherBean.setMain(weather.get("main").toString());

		TempratureBean temperatureBean = new TempratureBean();
		temperatureBean.setMinimum(temprature.get("min").toString());

		// Stays null when the entry has no max, which readWeatherJson checks for the first day.
		Integer dayTemprature = null;
		if (temprature.containsKey("max")) {
			float temperature = Float.parseFloat(temprature.get("max").toString());
			dayTemprature = (int) temperature;
		}

		temperatureBean.setMaximum(dayTemprature);

		bean.setWeatherBean(weatherBean);
		bean.setTempratureBean(temperatureBean);
		return bean;
	}
	
	/**
	 * Starts at index 2; e.g. a seven-entry list yields iconCodeDay_2 to iconCodeDay_6 and
	 * future_file_name_2 to future_file_name_6, matching the future_file_id_N columns written to
	 * aw_daily_weather. With fewer entries the missing keys return null from the map.
	 */
	private Map<String, String> updateFutureDaysDetails(List<DailyWeatherBean> dailyWeatherList, Connection conn) throws DatabaseException {
		Map<String, String> iconData = new HashMap<>();
		for (int i = 2; i < dailyWeatherList.size(); i++) {
			String key = "iconCodeDay_" + i;
			String columnName = "future_file_id_" + i;
			String fileNameKey = "future_file_name_" + i;

			String iconCode = dailyWeatherList.get(i).getWeatherBean().getIcon().toString();
			if (iconCode.equals("0") || iconCode.equals("44")){
				iconCode = getPrevIconCode(conn, columnName);
			}
			iconData.put(key, iconCode);
			iconData.put(fileNameKey, getWeatherFileName(conn, iconCode));
		}
		return iconData;
	}

}
