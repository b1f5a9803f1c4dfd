/*
 * Prepares the advisory prompt and today's auto weather for the caller's province and location,
 * and publishes them as channel variables. The config table is read into a map to decide whether
 * auto weather is inside a disabled time window. The province row is then used to build the
 * advisory file name. If weather is not disabled and the tehsil is known, today's aw_daily_weather
 * row for the caller's coordinates is read. Any exception stops the remaining steps and is only
 * logged, and variables already set stay set.
 */
package com.zalnevia.script;

import com.dalteria.helper.DBHelper;
import com.dalteria.helper.common.AbstractBaseAgiScript;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

public class getAutoWeather extends AbstractBaseAgiScript {

	private static final Logger logger = Logger.getLogger(getAutoWeather.class);

	@Override
	public void service(AgiRequest request, AgiChannel channel)
			throws AgiException {
		logger.debug("============================start "+Thread.currentThread().getId()+" ============================");
		String cellno = "";
		String advisoryFileName = null;
		try{

			// The default is NO, so PLAY_FROM_PATH is YES only when an advisory name containing
			// _advisory_ is chosen below.
			channel.setVariable("PLAY_FROM_PATH", "NO");
			cellno = channel.getVariable("DB_CLI");
			String srvc_id = channel.getVariable("SRVC_ID");
			String lang = channel.getVariable("LANG");
			String province = channel.getVariable("PROVINCE");
			String lat = channel.getVariable("LAT");
			String lng = channel.getVariable("LNG");
			String tehsil = channel.getVariable("TEHSIL");
			
			// convert to local number format with a leading 0
			cellno=formatCellNumber(cellno);
			cellno = "0"+cellno.substring(2);

			Map<String,Object> configs = new HashMap<String,Object>();
			// ifnull turns NULL values into empty strings, and each entry is keyed by param as
			// text. A later duplicate param overwrites an earlier one.
			List<Map<String,Object>> getConfigs = DBHelper.getInstance().query("SELECT param, ifnull(`value`,'') value FROM config", getConnection());

			if(getConfigs != null){
				for (Map<String, Object> conf : getConfigs) {
					configs.put(conf.get("param")+"", conf.get("value")+"");
				}
			}
			// A missing config key makes get return null, and toString then throws. aw_disabled
			// must also parse as an integer.
			String awDisableStartTime = configs.get("aw_disable_start_time").toString();
			String awDisabledDuration = configs.get("aw_disable_duration").toString();
			int isAwDisabled = Integer.parseInt(configs.get("aw_disabled").toString());
			
			// The database returns 1 when now lies between the start time and the start time plus
			// the duration in minutes, and aw_disabled is above 0; otherwise it returns 0. For
			// example, with duration 30 and aw_disabled 1, a call 15 minutes after the start gives
			// 1.
			int awDisable = Integer.parseInt(DBHelper.getInstance().singleResult("SELECT  "
					+ "NOW() BETWEEN ? AND DATE_ADD(?, INTERVAL ? MINUTE) AND ? > 0 AS aw_disable", 
					getConnection(), awDisableStartTime, awDisableStartTime, awDisabledDuration, isAwDisabled)+"");			
			
			// An unknown province yields no row, and the advisory_type read below then throws.
			Map<String,Object> pDetails = DBHelper.getInstance().firstRow("SELECT advisory_type, "
					+ "DATE_FORMAT(CURRENT_DATE(), '%Y_%m_%d') AS cdate, aw_type, eve_start_time, eve_end_time "
					+ "FROM province WHERE id = ?", getConnection(),province);
			
			// Type 100 puts the service id in the name. For province 3 and service 7 this gives
			// 3_7_advisory_ followed by today's date as year_month_day. Any other type, logged as
			// 200, gives 3_advisory_ and the date.
			if(Integer.parseInt(pDetails.get("advisory_type").toString()) == 100){
				logger.info("advisory type =========== 100");
				advisoryFileName = province+"_"+srvc_id+"_advisory_"+pDetails.get("cdate") ;
			}else{
				logger.info("advisory type =========== 200");
				advisoryFileName = province+"_advisory_"+pDetails.get("cdate") ;
			}
			if(advisoryFileName.trim().length()<=0){
				Map<String,Object> advisoryFile = DBHelper.getInstance().firstRow("SELECT file_name FROM srvc_content WHERE "
						+ "tag_1 = ? AND lang = ? AND srvc_id = ? AND `order` IS NOT NULL AND ( CONCAT(YEAR(CURDATE()), '-', "
						+ "DATE_FORMAT(NOW(), '%m-%d')) BETWEEN CONCAT(YEAR(CURDATE()), '-', DATE_FORMAT(`start_dt`, '%m-%d')) "
						+ "AND CONCAT(IF(MONTH(end_dt)<MONTH(start_dt),YEAR(CURDATE())+1,YEAR(CURDATE())), '-', "
						+ "DATE_FORMAT(`end_dt`, '%m-%d'))) ORDER BY `order` LIMIT 1",getConnection(), province, lang, srvc_id);
				if (advisoryFile != null) {
					advisoryFileName = advisoryFile.get("file_name").toString();
				}
			}
			if(advisoryFileName != null && advisoryFileName.trim().length()>0){
				// Both built names contain _advisory_, so they mark PLAY_FROM_PATH as YES.
				if(advisoryFileName.contains("_advisory_")){
					channel.setVariable("PLAY_FROM_PATH", "YES");
				}
				channel.setVariable("ADVISORY_FILE_NAME", advisoryFileName);
				channel.setVariable("IS_ADVISORY_GOOD", "YES");
			}else{
				channel.setVariable("IS_ADVISORY_GOOD", "NO");
			}
			logger.info("cellno:"+cellno+", aw_disabled: "+awDisable+", is_aw_disabled: "+isAwDisabled+", aw_disable_startTime: "+awDisableStartTime
					+", aw_disable_duration: "+awDisabledDuration+", tehsil: "+tehsil+"advisory_file: "+advisoryFileName);
			// AW_DISABLE is only ever set here, to N. When the window check returns 1, it is left
			// as it was and no weather is looked up.
			if(awDisable <=0){
				channel.setVariable("AW_DISABLE", "N");
				// A tehsil of unknown in any letter case skips the weather lookup. A null TEHSIL
				// throws here.
				if(!(tehsil.trim().equalsIgnoreCase("unknown"))){
					// code to get auto weather details
					Map<String,Object> awDetails = DBHelper.getInstance().firstRow("SELECT min_temp, max_temp, "
							+ "REPLACE(now_file_name, '.wav', '') as now_file_name, REPLACE(future_file_name, '.wav', '') "
							+ "as future_file_name, IF(NOW() BETWEEN "
							+ "CONCAT(CURDATE(), ?) AND CONCAT(CURDATE(), ?),'1','0') as aw_time "
							+ "FROM aw_daily_weather  WHERE province = ? AND lat = ? AND lng = ? AND `date` = CURRENT_DATE() AND "
							+ "hrs IS NULL AND aw_type = ? + IF(NOW() BETWEEN CONCAT(CURDATE(), ?) AND CONCAT(CURDATE(), ?),'1','0')",
							getConnection(),
							" " + pDetails.get("eve_start_time"), 
							" " + pDetails.get("eve_end_time"), 
							province, lat, lng, pDetails.get("aw_type"), 
							" " + pDetails.get("eve_start_time"), 
							" " + pDetails.get("eve_end_time"));
					// The weather query prefixes the evening times with a space, so
					// CONCAT(CURDATE(), ?) forms a date-time. Inside that window it selects
					// aw_type plus 1 and reports aw_time 1; otherwise it selects aw_type and 0.
					// For example, aw_type 2 in the evening matches rows of type 3. With no row,
					// none of the weather variables, including IS_WEATHER_UP_TO_DATE, are set
					// here.
					if(awDetails != null){
						channel.setVariable("TODAY_CONDITION_FILE", awDetails.get("now_file_name")+"");
						channel.setVariable("FUTURE_CONDITION_FILE", awDetails.get("future_file_name")+"");
						// Temperatures become prompt names; for example, min_temp 12 gives
						// autoweather_min_12C.
						channel.setVariable("MINIMUM_TEMP", "autoweather_min_"+awDetails.get("min_temp")+"C");
						channel.setVariable("MAXIMUM_TEMP", "autoweather_max_"+awDetails.get("max_temp")+"C");
						// This gives autoweather_1 inside the evening window and autoweather_0
						// otherwise.
						channel.setVariable("AW_TIME", "autoweather_"+awDetails.get("aw_time"));
						channel.setVariable("IS_WEATHER_UP_TO_DATE", "Y");
					}
				}
			}

		}catch(Exception ex){
			logger.error("cellno:"+cellno+", threadID:"+Thread.currentThread().getId()+", exception: "+ex.getMessage(), ex);
		}finally{

			logger.debug("============================end "+Thread.currentThread().getId()+" ============================");
		}
	}	
}
