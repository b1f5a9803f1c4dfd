/*
 * Serves as a FastAGI script that looks up the caller in a web service and passes the result to
 * the dialplan as channel variables. The caller number comes from DB_CLI and is normalized. The
 * JSON reply is parsed and published for every caller. Only subscribers with a language and a
 * province continue: the code loads the config table, decides whether auto-weather is off, builds
 * an advisory file name, bumps the call counters, and when weather is on and the tehsil is known,
 * publishes forecast file names and weekdays. Any exception is logged and swallowed, so variables
 * set before the failure stay on the channel.
 */
package com.zalnevia.script;

import com.dalteria.helper.DBHelper;
import com.dalteria.helper.common.AbstractBaseAgiScript;
import com.zalnevia.common.DBConnectionManager;
import com.zalnevia.common.Helper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class getUserDetails extends AbstractBaseAgiScript{

	private static final Logger logger = Logger.getLogger(getUserDetails.class);
	@Override
	/**
	 * 功能说明：获取|更新用户信息
	 * 
	 * 使用逻辑：<br>
	 *          ①获取用户信息，并赋值给相应的语音变量供拨号计划使用<br>
	 */
	public void service(final AgiRequest request,final AgiChannel channel) throws AgiException {
		// The thread id is logged at both start and end so that interleaved concurrent calls can
		// be told apart in the log.
		logger.debug("============================ start "+Thread.currentThread().getId()+" ============================");

		String cellno="";
		String isSub="";
		String hasService="";
		String hasGrace="";
		String province="";
		String district="";
		String tehsil="";
		double lat=0;
		double lng=0;
		String lang = "";
		String subName="";
		String srvcId="";
		String lastSubDt = "";
		String bcMode = "";
		String lastUpdateDt = null;
		Map<String, Object> configs = new HashMap<String, Object>();
		Map<String, Object> awDetails = null;
		Map<String, Object> pDetails = null;
		try{
			// PLAY_FROM_PATH is reset to NO before anything can fail, so the dialplan sees NO
			// unless a valid advisory name later switches it to YES.
			channel.setVariable("PLAY_FROM_PATH", "NO");
			cellno=channel.getVariable("DB_CLI");
			cellno=formatCellNumber(cellno);		
			// Drops the first two characters of the formatted number and prefixes a 0; for example
			// "923001234567" becomes "03001234567". A result shorter than five characters makes
			// the substring in the next log line throw, which ends the script in the catch block.
			cellno= "0"+cellno.substring(2);

			logger.info("cellno:"+cellno+", threadID:"+Thread.currentThread().getId()+", getting user details "+cellno.substring(4, 5));
			String apiResponse = Helper.makeWebServiceRequest("getSubscriberDetail?cellno="+cellno);

			// A null reply skips everything else, so IS_USER_DETAILS_FOUND is never set and the
			// dialplan must treat that as not found.
			if(apiResponse!=null){
        		logger.info("cellno: "+cellno+", getSubscriberDetail Response before parsing: "+ apiResponse);

                JSONObject userDetail = (JSONObject) new JSONParser().parse(apiResponse);
                // Fields read with toString() (responseCode, IS_SUB, lat, lng, alert_type) must be
                // present, or a NullPointerException aborts before any variable below is set. The
                // fields that are cast may be null.
                int responseCode = Integer.parseInt(userDetail.get("responseCode").toString());
                isSub = userDetail.get("IS_SUB").toString();
                // A missing HAS_SERVICE or HAS_GRACE defaults to "Y" instead of failing.
                hasService = userDetail.get("HAS_SERVICE") == null ? "Y" : userDetail.get("HAS_SERVICE").toString();
                hasGrace = userDetail.get("HAS_GRACE") == null ? "Y" : userDetail.get("HAS_GRACE").toString();
                province = (String) userDetail.get("province");
                district = (String) userDetail.get("district");
                tehsil = (String) userDetail.get("tehsil");
                lat = Double.parseDouble(userDetail.get("lat").toString());
                lng = Double.parseDouble(userDetail.get("lng").toString());
                lang = (String) userDetail.get("lang");
                srvcId = (String) userDetail.get("srvc_id");
                lastSubDt = (String) userDetail.get("last_sub_dt");
                subName = (String) userDetail.get("sub_name");
                bcMode = (String) userDetail.get("bc_mode");
                int alertType = Integer.parseInt(userDetail.get("alert_type").toString());
                lastUpdateDt = (String)userDetail.get("last_update_dt");
                		
                logger.info("cellno:"+cellno+", threadID:"+Thread.currentThread().getId()+", srvcId:"+srvcId+", lang:"+lang +", district:"+district+", province:"+province+", isSub: "+isSub);
                // The SQL ifnull turns a null has_menu into -100, so the dialplan receives -100
                // instead of an empty value.
                int hasMenu = Integer.parseInt(DBHelper.getInstance().singleResult("SELECT ifnull(has_menu,-100) has_menu FROM province WHERE `id` = ?", getConnection(), province).toString());
                // The ""+ prefix turns a null field into the literal text "null" rather than an
                // unset variable.
                channel.setVariable("IS_SUB", ""+isSub);
                channel.setVariable("HAS_SERVICE", ""+hasService);
                channel.setVariable("HAS_GRACE", ""+hasGrace);
                channel.setVariable("PROVINCE", ""+province);
                channel.setVariable("DISTRICT", ""+district);
                channel.setVariable("TEHSIL", ""+tehsil);
                channel.setVariable("LAT", ""+lat);
                channel.setVariable("LNG", ""+lng);
                channel.setVariable("SRVC_ID", ""+srvcId);
                channel.setVariable("LANG", ""+lang);
                channel.setVariable("SUB_NAME", ""+subName);
                channel.setVariable("BC_MODE", ""+bcMode);
                channel.setVariable("ALERT_TYPE", ""+alertType);
                channel.setVariable("LAST_SUB_DT", ""+lastSubDt);
                channel.setVariable("LAST_UPDATE_DT", ""+lastUpdateDt);
                // This YES is set for every parsed reply, including non-subscribers.
                // IS_AGI_EXECUTED_FINE, in contrast, is set only at the end of the subscriber
                // branch.
                channel.setVariable("IS_USER_DETAILS_FOUND", "YES");	
                channel.setVariable("HAS_MENU", ""+hasMenu);
                // Defaults to N and switches to Y only when a forecast row has all of its
                // later-day files.
                channel.setVariable("IS_DETAILED_WEATHER_UPDATED", "N");
                
                channel.verbose("SUB_NAME: "+subName, 0);
                logger.info("cellno:"+cellno+", resCode: "+responseCode+", isSub: "+isSub+", hasService: "+hasService+", hasGrace: "+hasGrace+
                		", lastSubDt: "+lastSubDt+", tehsil: "+tehsil+", subName: "+subName);
                
                // The subscriber path requires IS_SUB to equal "Y" in any letter case and needs
                // non-null lang and province, because both are used as query keys below.
                if(isSub.equalsIgnoreCase("Y")&&lang!=null&&province!=null){
                	channel.setVariable("IS_SUB", "Y");
                	List<Map<String, Object>> getConfigs = DBHelper.getInstance().query("SELECT param, ifnull(`value`,'') value FROM config", getConnection());
                	
                	if(getConfigs!=null){
                	
                		// Every config row is flattened into param to value strings. A duplicate
                		// param keeps the last row's value.
                		for(Map<String,Object> conf : getConfigs){
                			configs.put(""+conf.get("param"), ""+conf.get("value"));
                		}
                		
            		}

                	// The three aw_* params must exist in config; if one is missing, toString()
                	// throws and the rest of the subscriber path is skipped.
                	String awDisableStartTime = configs.get("aw_disable_start_time").toString();
                	String awDisabledDuration = configs.get("aw_disable_duration").toString();
                	int isAwDisabled = Integer.parseInt(configs.get("aw_disabled").toString());
                	
                	// Returns 1 only while the current time lies between the start time and start
                	// plus the duration in minutes, and aw_disabled is above 0. For example, start
                	// 10:00 and duration 30 give 1 at 10:15 and 0 at 10:45.
                	int awDisable = Integer.parseInt(DBHelper.getInstance().singleResult("SELECT  NOW() BETWEEN ? AND DATE_ADD(?, INTERVAL ? MINUTE) AND ? > 0 AS aw_disable", getConnection(), awDisableStartTime, awDisableStartTime, awDisabledDuration, isAwDisabled).toString());
        			// The province row supplies the menu type, the advisory naming mode, today's
        			// date as cdate in year_month_day form, and the evening window and base type
        			// used by the weather query.
        			pDetails = DBHelper.getInstance().firstRow("SELECT advisory_type, menu_type, DATE_FORMAT(CURRENT_DATE(), '%Y_%m_%d') AS cdate, aw_type, eve_start_time, eve_end_time FROM province WHERE id = ?", getConnection(), province);
    						
    		    	channel.setVariable("MAIN_MENU_TYPE", ""+pDetails.get("menu_type"));

                	channel.setVariable("AUTO_WEATHER_FILE_01", "weather_1");

                	String advisoryFileName = null;

                	// With advisory_type 100 the name includes the service id, e.g. province "5"
                	// and srvcId "12" give "5_12_advisory_" plus cdate. Any other value gives
                	// "5_advisory_" plus cdate.
                	if(Integer.parseInt(pDetails.get("advisory_type").toString())==100){
    					logger.info("advisory type =========== 100");
    					advisoryFileName = province+"_"+srvcId+"_advisory_"+pDetails.get("cdate");
    				}else{
    					logger.info("advisory type =========== 200");
    					advisoryFileName = province+"_advisory_"+pDetails.get("cdate");
    				}
                	
					if(advisoryFileName.trim().length()<=0){
						
						Map<String, Object> advisoryFile = DBHelper.getInstance().firstRow("SELECT file_name FROM srvc_content WHERE tag_1 = ? AND lang = ? AND srvc_id = ? AND `order` IS NOT NULL AND ( CONCAT(YEAR(CURDATE()), '-', DATE_FORMAT(NOW(), '%m-%d')) BETWEEN CONCAT(YEAR(CURDATE()), '-', DATE_FORMAT(`start_dt`, '%m-%d')) AND CONCAT(IF(MONTH(end_dt)<MONTH(start_dt),YEAR(CURDATE())+1,YEAR(CURDATE())), '-', DATE_FORMAT(`end_dt`, '%m-%d'))) ORDER BY `order` LIMIT 1", getConnection(), province, lang, srvcId);
						if(advisoryFile!=null){
							advisoryFileName = advisoryFile.get("file_name").toString();
						}
					}
				
                	// A name containing "_advisory_" tells the dialplan to play it from a path, so
                	// PLAY_FROM_PATH becomes YES. CROP_NAME carries the service id.
                	if(advisoryFileName!=null&&advisoryFileName.trim().length()>0){
                		if(advisoryFileName.contains("_advisory_"))
                			channel.setVariable("PLAY_FROM_PATH", "YES");
						channel.setVariable("ADVISORY_FILE_NAME", advisoryFileName);
						channel.setVariable("CROP_NAME", srvcId);
						channel.setVariable("IS_ADVISORY_GOOD", "YES");
					}else{
						channel.setVariable("IS_ADVISORY_GOOD", "NO");
					}


					// These three statements record the call only for subscribers. The first
					// stamps the last call time and the second increments the total MO call
					// counter.
					DBHelper.getInstance().executeDml("UPDATE subscriber Set last_call_dt = now() WHERE cellno = ?", DBConnectionManager.getInstance().getConnection(), cellno);
					DBHelper.getInstance().executeDml("UPDATE sub_stats Set mo_call = mo_call + 1  WHERE cellno = ?", DBConnectionManager.getInstance().getConnection(), cellno);
					// The first call of the day inserts a row with mo_calls 1. Later calls that
					// hit the duplicate key add 1, and IFNULL treats a null counter as 0.
					DBHelper.getInstance().executeDml("INSERT INTO sub_daily_usage_stats (cellno, dt, sub_dt, mo_calls, province) VALUES (?, CURDATE(), ?, 1, ?) ON DUPLICATE KEY UPDATE mo_calls = IFNULL(mo_calls, 0) + 1", DBConnectionManager.getInstance().getConnection(), cellno, lastSubDt, province);
				


					logger.info("cellno:"+cellno+", aw_disabled: "+awDisable+", is_aw_disabled: "+isAwDisabled+", aw_disable_startTime: "+awDisableStartTime+", aw_disable_duration: "+awDisabledDuration+", tehsil: "+tehsil);
					// Weather is published only when the disable window is not active, and only
					// for a tehsil other than "unknown".
					if(awDisable<=0){
						channel.setVariable("AW_DISABLE", "N");
						if(!tehsil.trim().equalsIgnoreCase("unknown")){
							// Selects the forecast for the next hour: at 14:xx it uses today with
							// hrs 15, and at 23:xx it uses tomorrow with hrs 0. aw_type is the
							// province's base type plus 1 inside the evening window, else plus 0.
							// The times are wrapped in spaces so that CONCAT with CURDATE() yields
							// a date, a space and a time.
							awDetails = DBHelper.getInstance().firstRow("SELECT min_temp, max_temp, date, REPLACE(now_file_name, '.wav', '') as now_file_name, REPLACE(future_file_name, '.wav', '') as future_file_name, REPLACE(future_file_name_2, '.wav', '') as future_file_name_2, REPLACE(future_file_name_3, '.wav', '') as future_file_name_3, REPLACE(future_file_name_4, '.wav', '') as future_file_name_4, REPLACE(future_file_name_5, '.wav', '') as future_file_name_5, REPLACE(future_file_name_6, '.wav', '') as future_file_name_6, IF(NOW() BETWEEN CONCAT(CURDATE(), ?) AND CONCAT(CURDATE(), ?),'1','0') as aw_time FROM aw_daily_weather  WHERE province = ? AND lat = ? AND lng = ? AND  `date` = IF(HOUR(NOW())+1<24,CURDATE(),DATE_ADD(CURDATE(),INTERVAL 1 DAY))  AND hrs = IF(HOUR(NOW())+1<24,HOUR(NOW())+1,23-HOUR(NOW())) AND aw_type = ? + IF(NOW() BETWEEN CONCAT(CURDATE(), ?) AND CONCAT(CURDATE(), ?),'1','0')", getConnection(),  " "+pDetails.get("eve_start_time")+" ",  " "+pDetails.get("eve_end_time")+" ", province, " "+lat+" ", " "+lng+" ", pDetails.get("aw_type"), " "+pDetails.get("eve_start_time")+" ",  " "+pDetails.get("eve_end_time")+" ");
							if(awDetails!=null){
						
								String date = awDetails.get("date").toString();
								Date dt1=new SimpleDateFormat("yyyy-MM-dd").parse(date); 
								Calendar c = Calendar.getInstance();  
								c.setTime(dt1); 
								// shift the Calendar weekday by two days, kept in the range 1..7
								int dayOfWeek = ((c.get(Calendar.DAY_OF_WEEK)+2) % 7 == 0) ? 7 : (c.get(Calendar.DAY_OF_WEEK)+2) % 7;
								
								channel.setVariable("TODAY_CONDITION_FILE", ""+awDetails.get("now_file_name"));
								channel.setVariable("FUTURE_CONDITION_FILE", ""+awDetails.get("future_file_name"));
								channel.setVariable("FUTURE_CONDITION_FILE_2", ""+awDetails.get("future_file_name_2"));
								// The forecast date's Calendar weekday is shifted by two and kept
								// within 1..7: weekday 3 gives 5, weekday 5 gives 7, and weekday 6
								// gives 1.
								channel.setVariable("FUTURE_CONDITION_FILE_2_DAY", ""+dayOfWeek);
								channel.setVariable("FUTURE_CONDITION_FILE_3", ""+awDetails.get("future_file_name_3"));
								// Each later file advances the weekday by one and wraps 7 back to
								// 1, so files 2 to 6 get consecutive days.
								dayOfWeek = getNextDay(dayOfWeek);
								channel.setVariable("FUTURE_CONDITION_FILE_3_DAY", ""+dayOfWeek);
								channel.setVariable("FUTURE_CONDITION_FILE_4", ""+awDetails.get("future_file_name_4"));
								dayOfWeek = getNextDay(dayOfWeek);
								channel.setVariable("FUTURE_CONDITION_FILE_4_DAY", ""+dayOfWeek);
								channel.setVariable("FUTURE_CONDITION_FILE_5", ""+awDetails.get("future_file_name_5"));
								dayOfWeek = getNextDay(dayOfWeek);
								channel.setVariable("FUTURE_CONDITION_FILE_5_DAY", ""+dayOfWeek);
								channel.setVariable("FUTURE_CONDITION_FILE_6", ""+awDetails.get("future_file_name_6"));
								dayOfWeek = getNextDay(dayOfWeek);
								channel.setVariable("FUTURE_CONDITION_FILE_6_DAY", ""+dayOfWeek);
								// Temperatures become prompt names, e.g. a min_temp of 12 gives
								// "autoweather_min_12C". AW_TIME is "autoweather_1" inside the
								// evening window and "autoweather_0" outside it.
								channel.setVariable("MINIMUM_TEMP", "autoweather_min_"+awDetails.get("min_temp")+"C");
								channel.setVariable("MAXIMUM_TEMP", "autoweather_max_"+awDetails.get("max_temp")+"C");
								channel.setVariable("AW_TIME", "autoweather_"+awDetails.get("aw_time"));
								channel.setVariable("IS_WEATHER_UP_TO_DATE", "Y");
								if(isDetailedWeatherUpdated(awDetails))
									channel.setVariable("IS_DETAILED_WEATHER_UPDATED", "Y");
							}
							
						}						
	
					}	
					channel.setVariable("IS_USER_DETAILS_FOUND", "YES");
					// Reached only when the whole subscriber path ran without an exception. The
					// dialplan can test this to tell a clean run from an aborted one.
					channel.setVariable("IS_AGI_EXECUTED_FINE", "YES");
					channel.verbose("IS_USER_DETAILS_FOUND === YES", 0);
                }
            }
        }catch (Exception e){
        	// The full stack trace is built into one string so that the error is logged as a
        	// single entry. No variable is set here.
        	StringBuffer sb = new StringBuffer(500);
    		StackTraceElement[] st = e.getStackTrace();
    		sb.append(e.getClass().getName() + ": " + e.getMessage()+ "\n");
    		for (int i = 0; i < st.length; i++) {
    			sb.append("\t at " + st[i].toString() + "\n");
    		}
    		logger.error("exception while creating burst: " + sb.toString());
		}finally{
			logger.debug("============================ end "+Thread.currentThread().getId()+" ============================");			
		}
	}

	/**
	 * Returns true only when future_file_name_2 through future_file_name_6 are all non-null.
	 * now_file_name and future_file_name are not checked.
	 */
	public Boolean isDetailedWeatherUpdated(Map<String, Object> awDetails){

		if(	awDetails.get("future_file_name_2") != null &&
			awDetails.get("future_file_name_3") != null &&
			awDetails.get("future_file_name_4") != null &&
			awDetails.get("future_file_name_5") != null &&
			awDetails.get("future_file_name_6") != null)
			return true;
		return false;
	}
	
	/**
	 * Advances a weekday within 1..7. For example, 3 gives 4 and 6 gives 7 (7 % 7 is 0, mapped to
	 * 7), while 7 gives 8 % 7, which is 1.
	 */
	private int getNextDay(int dayOfWeek){
		dayOfWeek = ++dayOfWeek % 7;
		return (dayOfWeek==0) ? 7 : dayOfWeek;
	}
}
