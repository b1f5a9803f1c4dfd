/*
 * Saves the call's numbered IVR activity steps as batched inserts into the activity table and sets
 * IS_AGI_EXECUTED_FINE to Y after the batch runs, or to N on any exception. Shared values are read
 * once, then steps 1 to I-1 are each read from indexed channel variables. The connection comes
 * from the no-argument DBConnectionManager call and is closed in finally.
 */
package com.zalnevia.script;

import com.dalteria.helper.common.AbstractBaseAgiScript;
import com.zalnevia.common.DBConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

public class WinRockSaveActivity extends AbstractBaseAgiScript {
	private static final Logger log = Logger.getLogger(WinRockSaveActivity.class);

	@Override
	public void service(AgiRequest request, AgiChannel channel) throws AgiException {
		// A missing DB_CLI or UNIQUE_CALL_ID is stored as an empty string, never as null.
		String cellno = channel.getVariable("DB_CLI")==null ? "" : channel.getVariable("DB_CLI");
		String uniqueId = channel.getVariable("UNIQUE_CALL_ID")==null ? "" : channel.getVariable("UNIQUE_CALL_ID");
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
		Connection masterDB = null;
		Integer maxI;
		logger.debug("============================start "+Thread.currentThread().getId()+" ============================");
		try
		{
			maxI=Integer.parseInt(channel.getVariable("I"));
			// Values that contain "null" become SQL NULL. Only LAT, LNG and LAST_SUB_DT also map
			// an empty string to NULL.
			province = channel.getVariable("PROVINCE")!=null && !channel.getVariable("PROVINCE").contains("null")?channel.getVariable("PROVINCE"):null;
			district = channel.getVariable("DISTRICT")!=null && !channel.getVariable("DISTRICT").contains("null")?channel.getVariable("DISTRICT"):null;
			tehsil = channel.getVariable("TEHSIL")!=null && !channel.getVariable("TEHSIL").contains("null")?channel.getVariable("TEHSIL"):null;
			lat = (channel.getVariable("LAT") == null || channel.getVariable("LAT").isEmpty() || channel.getVariable("LAT").contains("null"))?null:channel.getVariable("LAT");
			lng = (channel.getVariable("LNG") == null || channel.getVariable("LNG").isEmpty() || channel.getVariable("LNG").contains("null"))?null:channel.getVariable("LNG");
			subDt = (channel.getVariable("LAST_SUB_DT") == null || channel.getVariable("LAST_SUB_DT").contains("null") || channel.getVariable("LAST_SUB_DT").isEmpty())?null:channel.getVariable("LAST_SUB_DT");			
			log.debug("DB connention opened");
			masterDB = DBConnectionManager.getInstance().getConnection();
			
			// Only dt is converted with FROM_UNIXTIME here. sub_dt is bound exactly as LAST_SUB_DT
			// arrives.
			String query = "INSERT INTO activity (cellno, unique_id, dt, activity_type, duration, dtmf, context, sub_dt, province, district, tehsil, lat, lng) VALUES (?, ?, FROM_UNIXTIME(?), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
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
				// String.valueOf stores a missing step variable as the text "null".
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
			// One failing row sends control to the catch, so the flag becomes N rather than Y.
			statement.executeBatch();
			channel.setVariable("IS_AGI_EXECUTED_FINE", "Y");
		}
		catch(Exception e)
		{
			logger.error("cellno:"+cellno + ", threadID:"+Thread.currentThread().getId()+", exception: "+ e.getMessage(),e);
			channel.setVariable("IS_AGI_EXECUTED_FINE", "N");
		}
		finally
		{
			// A failure to close is printed to standard error and does not change the flag.
			try 
			{
				if(masterDB!=null)
				{
					masterDB.close();
				}
			}
			catch(SQLException e) 
			{
				e.printStackTrace();
			}
			logger.debug("============================end "+Thread.currentThread().getId()+" ============================");
		}
	}
}
