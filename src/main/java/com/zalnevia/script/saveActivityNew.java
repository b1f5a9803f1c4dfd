/*
 * Writes one activity row per step captured in the call's channel variables and sends them as a
 * single JDBC batch. Call-level values are read once and bound to every row: caller number, unique
 * call id, location fields and last subscription date. Per-step values come from variables
 * suffixed with the step index. The outcome goes back to the dialplan through
 * IS_AGI_EXECUTED_FINE: Y after the batch runs, N if anything throws. The connection is closed in
 * the finally block either way.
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

/** 
     * @Description • a batch of INSERT queries is sent to the database for all the caught activities  
*/
public class saveActivityNew extends AbstractBaseAgiScript {
	
	private static Logger log = Logger.getLogger(saveActivityNew.class);

	@Override
	public void service(AgiRequest request, AgiChannel channel) throws AgiException {
		
		// A missing caller number or call id becomes an empty string, so the log lines and these
		// two bound values never see null.
		String cellno = (channel.getVariable("DB_CLI")==null)?"":channel.getVariable("DB_CLI");
		String uniqueId = (channel.getVariable("UNIQUE_CALL_ID")==null)?"":channel.getVariable("UNIQUE_CALL_ID");
		Connection masterDB = null;
		logger.debug("============================start "+Thread.currentThread().getId()+" ============================");
		try 
		{
			Integer maxI = Integer.parseInt(channel.getVariable("I"));
			// Any value containing the text "null" is treated as absent and bound as null. The lat
			// and lng checks also treat an empty string that way.
			String province = (channel.getVariable("PROVINCE")!=null && !channel.getVariable("PROVINCE").contains("null"))?channel.getVariable("PROVINCE"):null;
			String district = (channel.getVariable("DISTRICT")!=null && !channel.getVariable("DISTRICT").contains("null"))?channel.getVariable("DISTRICT"):null;  
			String tehsil = (channel.getVariable("TEHSIL")!=null && !channel.getVariable("TEHSIL").contains("null"))?channel.getVariable("TEHSIL"):null;
			String lat = (channel.getVariable("LAT")!=null && !channel.getVariable("LAT").isEmpty() && !channel.getVariable("LAT").contains("null"))?channel.getVariable("LAT"):null;
			String lng = (channel.getVariable("LNG")!=null && !channel.getVariable("LNG").isEmpty() && !channel.getVariable("LNG").contains("null"))?channel.getVariable("LNG"):null;
			
			String subDtQuery = "";
			String subDtValue = null;
			
			if (channel.getVariable("LAST_SUB_DT")!=null && !channel.getVariable("LAST_SUB_DT").contains("null") && !channel.getVariable("LAST_SUB_DT").isEmpty())
			{
				// a value containing a space is already a formatted date, otherwise it is a unix timestamp
				subDtValue = channel.getVariable("LAST_SUB_DT");
				// Both placeholders bind the same string and differ only in how the database reads
				// it.
				subDtQuery = (subDtValue.indexOf(" ") != -1)?"?":"FROM_UNIXTIME(?)";
			}
			else
			{
				// With no usable LAST_SUB_DT, subDtValue stays null, so FROM_UNIXTIME receives a
				// null parameter.
				subDtQuery = "FROM_UNIXTIME(?)";
			}
			
			// Only the sub_dt placeholder varies. The step time always goes through FROM_UNIXTIME,
			// so each ACTIVITY_DT_ST_n must hold unix seconds.
			String query = "INSERT INTO activity (cellno, unique_id, dt, activity_type, duration, dtmf, context, sub_dt, province, district, tehsil, lat, lng) VALUES (?, ?, FROM_UNIXTIME(?), ?, ?, ?, ?, "+subDtQuery+", ?, ?, ?, ?, ?)";
			
			log.debug("DB connention opened");
			masterDB = DBConnectionManager.getInstance().getConnection();
			// One prepared statement is reused for every row, and all 13 parameters are set again
			// on each pass before addBatch.
			PreparedStatement statement = masterDB.prepareStatement(query);
			Integer i = 1;
			while(i<maxI)
			{
				String activityType = channel.getVariable("ACTIVITY_TYPE_"+i.toString());
				String duration = channel.getVariable("DIFF_"+i.toString());
				String dtmf = channel.getVariable("DTMF_"+i.toString());
				String context = channel.getVariable("CONTEXT_NAME_"+i.toString());
				String activityDt = channel.getVariable("ACTIVITY_DT_ST_"+i.toString());
				statement.setString(1, cellno);
				statement.setString(2, uniqueId);
				statement.setString(3, activityDt);
				// String.valueOf turns a missing step variable into the text "null" for these four
				// columns, while the step time above is bound as a real null.
				statement.setString(4, String.valueOf(activityType));
				statement.setString(5, String.valueOf(duration));
				statement.setString(6, String.valueOf(dtmf));
				statement.setString(7, String.valueOf(context));
				statement.setString(8, subDtValue);
				statement.setString(9, province);
				statement.setString(10, district);
				statement.setString(11, tehsil);
				statement.setString(12, lat);
				statement.setString(13, lng);
				log.info(cellno+", threadID:"+Thread.currentThread().getId()+" : query : "+query+" : values : "+uniqueId+", "+activityDt+", "+activityType+", "+duration+", "+dtmf+", "+context+", "+subDtValue+", "+province+", "+district+", "+tehsil+", "+lat+", "+lng);
				statement.addBatch();
				i++;
			}
			// Rows reach the database only here, so an exception while reading or binding any step
			// means none of them are sent.
			statement.executeBatch();
			
			channel.setVariable("IS_AGI_EXECUTED_FINE","Y");
		}
		catch(Exception e)
		{
			log.error(cellno+", threadID:"+Thread.currentThread().getId()+" : Exception : ",e);
			channel.setVariable("IS_AGI_EXECUTED_FINE","N");
		}
		finally
		{
			try {
				if (masterDB != null) {
					// The connection is opened only after the variable parsing succeeds, hence the
					// null check before closing.
					masterDB.close();
					log.debug("DB connection closed");
				}
			} catch (SQLException e) {
				log.error(cellno+", threadID:"+Thread.currentThread().getId()+" : SQLException connection cannot be closed ",e);
			}
			log.info("=========== "+cellno+", threadID:"+Thread.currentThread().getId()+" end =========");
		}
		logger.debug("============================end "+Thread.currentThread().getId()+" ============================");
	}
}
