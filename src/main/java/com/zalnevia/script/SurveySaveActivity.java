/*
 * Saves the call's numbered IVR activity steps as rows of the activity table and reports the
 * outcome to the dialplan. Values shared by the whole call (caller number, call id, location and
 * LAST_SUB_DT) are read once. The loop then reads the per-step channel variables and adds one
 * batched insert for each step. IS_AGI_EXECUTED_FINE ends as Y after the batch runs, or as N on
 * any exception, and the connection is closed in the finally block on both paths.
 */
package com.zalnevia.script;

import com.dalteria.helper.common.AbstractBaseAgiScript;
import com.dalteria.helper.common.ConfigurationLoader;
import com.zalnevia.common.DBConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

public class SurveySaveActivity extends AbstractBaseAgiScript{
	private static Logger log = Logger.getLogger(SurveySaveActivity.class);

	@Override
	public void service(AgiRequest request, AgiChannel channel)
			throws AgiException {
		// A missing DB_CLI or UNIQUE_CALL_ID becomes an empty string, so these two columns are
		// never null in any row.
		String cellno = channel.getVariable("DB_CLI")==null ? "" : channel.getVariable("DB_CLI");
		String uniqueId = channel.getVariable("UNIQUE_CALL_ID")==null ? "" : channel.getVariable("UNIQUE_CALL_ID");
		Connection masterDB = null;
		Integer maxI;
		logger.debug("============================start "+Thread.currentThread().getId()+" ============================");
		try
		{
			maxI=Integer.parseInt(channel.getVariable("I"));
			String activityType;
			String context;
			String duration;
			String dtmf;
			String activityDt;
			String lat;
			String lng;
			String subDt;
			String district;
			String tehsil;
			String province;
			
			// A value that contains the text "null" anywhere is stored as SQL NULL. An empty
			// province, district or tehsil is kept as an empty string, while the lines below also
			// turn an empty LAT, LNG or LAST_SUB_DT into NULL.
			province = channel.getVariable("PROVINCE")!=null && !channel.getVariable("PROVINCE").contains("null")?channel.getVariable("PROVINCE"):null;
			district = channel.getVariable("DISTRICT")!=null && !channel.getVariable("DISTRICT").contains("null")?channel.getVariable("DISTRICT"):null;
			tehsil = channel.getVariable("TEHSIL")!=null && !channel.getVariable("TEHSIL").contains("null")?channel.getVariable("TEHSIL"):null;
			lat = (channel.getVariable("LAT") == null || channel.getVariable("LAT").isEmpty() || channel.getVariable("LAT").contains("null"))?null:channel.getVariable("LAT");
			lng = (channel.getVariable("LNG") == null || channel.getVariable("LNG").isEmpty() || channel.getVariable("LNG").contains("null"))?null:channel.getVariable("LNG");
			subDt = (channel.getVariable("LAST_SUB_DT") == null || channel.getVariable("LAST_SUB_DT").contains("null") || channel.getVariable("LAST_SUB_DT").isEmpty())?null:channel.getVariable("LAST_SUB_DT");			
			
			log.debug("DB connention opened");
			masterDB = DBConnectionManager.getInstance().getConnection(
					ConfigurationLoader.getProperty("master.db.url"),
					ConfigurationLoader.getProperty("master.db.user"),
					ConfigurationLoader.getProperty("master.db.password")
					);
			
			// Both dt and sub_dt go through MySQL FROM_UNIXTIME, so ACTIVITY_DT_ST_n and
			// LAST_SUB_DT are expected as Unix seconds.
			String query = "INSERT INTO activity (cellno, unique_id, dt, activity_type, duration, dtmf, context, sub_dt, province, district, tehsil, lat, lng) VALUES (?, ?, FROM_UNIXTIME(?), ?, ?, ?, ?, FROM_UNIXTIME(?), ?, ?, ?, ?, ?)";
			PreparedStatement statement =  masterDB.prepareStatement(query);
			Integer i;
			for (i = 1; i < maxI; i++) 
			{
				activityType = channel.getVariable("ACTIVITY_TYPE_"+i.toString());
				duration = channel.getVariable("DIFF_"+i.toString());
				dtmf = channel.getVariable("DTMF_"+i.toString());
				context = channel.getVariable("CONTEXT_NAME_"+i.toString());
				activityDt = channel.getVariable("ACTIVITY_DT_ST_"+i.toString());
				statement.setString(1, cellno);
				statement.setString(2, uniqueId);
				statement.setString(3, activityDt);
				// String.valueOf turns a missing per-step variable into the four-letter text
				// "null", not SQL NULL.
				statement.setString(4, String.valueOf(activityType));
				statement.setString(5, String.valueOf(duration));
				statement.setString(6, String.valueOf(dtmf));
				statement.setString(7, String.valueOf(context));
				statement.setString(8, subDt);
				statement.setString(9, province);
				statement.setString(10, district);
				statement.setString(11, tehsil);
				statement.setString(12, lat);
				statement.setString(13, lng);
				log.info(cellno+ ", threadID:"+Thread.currentThread().getId()+" : query : "+ query + " : values : " + uniqueId + ", " + activityDt + ", " + activityType + ", " + duration + ", " + dtmf + ", " + context + ", " + subDt + ", " + province + ", " + district + ", " + tehsil + ", " + lat + ", " + lng);
				statement.addBatch();				
				
			}
			statement.executeBatch();
			channel.setVariable("IS_AGI_EXECUTED_FINE", "Y");
		} catch (Exception e) {
			log.error(cellno+ ", threadID:"+Thread.currentThread().getId()+" : Exception : ", e);
			channel.setVariable("IS_AGI_EXECUTED_FINE", "N");
		} finally {
						
			// A failure to close is only logged and leaves the Y or N already set.
			try {
				if (masterDB != null) {
					masterDB.close();
					log.debug("DB connection closed");
				}
			} catch (SQLException e) {
				log.error(cellno+ ", threadID:"+Thread.currentThread().getId()+" : SQLException connection cannot be closed ", e);
			}
			
			log.info("=========== " + cellno + ", threadID:"+Thread.currentThread().getId()+" end =========");
		}		
		logger.debug("============================end "+Thread.currentThread().getId()+" ============================");
	}

}
