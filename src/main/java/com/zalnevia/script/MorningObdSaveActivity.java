/*
 * Writes one row per recorded call activity into the activity table as a single JDBC batch, then
 * reports the outcome to the dialplan through IS_AGI_EXECUTED_FINE. service reads the caller, call
 * id and location variables once. It then reads the indexed ACTIVITY_TYPE_n, DIFF_n, DTMF_n,
 * CONTEXT_NAME_n and ACTIVITY_DT_ST_n variables for n from 1 up to one less than I, and binds each
 * set together with the shared call-wide values. Any exception, including an absent or non-numeric
 * I, ends in the N flag, and the pooled connection is closed in the finally block whenever one was
 * obtained.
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

public class MorningObdSaveActivity extends AbstractBaseAgiScript {

	private static Logger log = Logger.getLogger(MorningObdSaveActivity.class);

	/**
	 * Saves the activities collected on the channel (indexed 1 .. I-1) into
	 * the activity table as one batch.
	 *
	 * @param request
	 * @param channel
	 * @throws AgiException
	 */
	@Override
	public void service(AgiRequest request, AgiChannel channel) throws AgiException {

		// Missing caller and call id become empty strings rather than null, so every batched row
		// gets a non-null value in these two columns.
		String cellno = channel.getVariable("DB_CLI") == null ? "" : channel.getVariable("DB_CLI");
		String uniqueId = channel.getVariable("UNIQUE_CALL_ID") == null ? "" : channel.getVariable("UNIQUE_CALL_ID");

		Connection masterDB = null;
		logger.debug("============================start "+ Thread.currentThread().getId() + " ============================");

		try {

			Integer maxI = Integer.parseInt(channel.getVariable("I"));
			// Location values are stored as SQL NULL when unset or when they contain the text null
			// anywhere. LAT, LNG and LAST_SUB_DT also treat an empty string as unset; the other
			// location fields keep an empty string as is.
			String province = channel.getVariable("PROVINCE") == null || channel.getVariable("PROVINCE").contains("null") ? null: channel.getVariable("PROVINCE");
			String district = channel.getVariable("DISTRICT") == null || channel.getVariable("DISTRICT").contains("null") ? null: channel.getVariable("DISTRICT");
			String tehsil = channel.getVariable("TEHSIL") == null || channel.getVariable("TEHSIL").contains("null") ? null: channel.getVariable("TEHSIL");
			String lat = channel.getVariable("LAT") == null || channel.getVariable("LAT").isEmpty() || channel.getVariable("LAT").contains("null") ? null: channel.getVariable("LAT");	
			String lng = channel.getVariable("LNG") == null || channel.getVariable("LNG").isEmpty() || channel.getVariable("LNG").contains("null") ? null: channel.getVariable("LNG");
			String subDt = channel.getVariable("LAST_SUB_DT") == null || channel.getVariable("LAST_SUB_DT").contains("null") || channel.getVariable("LAST_SUB_DT").isEmpty() ? null: channel.getVariable("LAST_SUB_DT");
			log.debug("DB connention opened");
			masterDB = DBConnectionManager.getInstance().getConnection();
	
			// Both dt and sub_dt are passed as strings and converted by FROM_UNIXTIME in the
			// database, so ACTIVITY_DT_ST_n and LAST_SUB_DT must hold Unix epoch seconds.
			String query = "INSERT INTO activity (cellno, unique_id, dt, activity_type, duration, dtmf, context, sub_dt, province, district, tehsil, lat, lng) "
					+ "VALUES (?, ?, FROM_UNIXTIME(?), ?, ?, ?, ?, FROM_UNIXTIME(?), ?, ?, ?, ?, ?)";
			PreparedStatement statement = masterDB.prepareStatement(query);
						
			// One statement is reused. Each pass overwrites all 13 parameters before addBatch
			// captures them, because a parameter left unset would keep the previous row's value.
			for(Integer i = 1 ; i < maxI; i++) {
				
				String activityType = channel.getVariable("ACTIVITY_TYPE_"+i.toString());
				String duration = channel.getVariable("DIFF_"+i.toString());
				String dtmf = channel.getVariable("DTMF_"+i.toString());
				String context = channel.getVariable("CONTEXT_NAME_"+i.toString());
				String activityDt = channel.getVariable("ACTIVITY_DT_ST_"+i.toString());				
				
				statement.setString(1, cellno);
				statement.setString(2, uniqueId);
				statement.setString(3, activityDt);
				// String.valueOf turns a missing variable into the text null rather than SQL NULL,
				// unlike the location fields above.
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
				log.info(cellno+", threadID:" + Thread.currentThread().getId() + " : query : " + query
						+ " : values : " + uniqueId + ", " + activityDt + ", " + activityType + ", " + duration + ", " + dtmf
						+ ", " + context + ", " + subDt + ", " + province + ", " + district + ", " + tehsil + ", " + lat + ", " + lng);
				
				statement.addBatch();

			}
			
			
			// No row is sent to the database before this call, so an exception while reading
			// variables or binding leaves the table untouched.
			statement.executeBatch();
			channel.setVariable("IS_AGI_EXECUTED_FINE", "Y");
		} catch (Exception e) {

			log.error(cellno + ", threadID:" + Thread.currentThread().getId() + " : Exception : ", e);

			channel.setVariable("IS_AGI_EXECUTED_FINE", "N");
		} finally {
			// The close runs in finally so the connection returns even after a failed batch; a
			// failure to close is logged and does not change the flag.
			try {
				if (masterDB != null) {
					masterDB.close();
					log.debug("DB connection closed");
				}
			} catch (SQLException e) {
				log.error(cellno + ", threadID:" + Thread.currentThread().getId() + " : SQLException connection cannot be closed ", e);
			}
			log.info("=========== " + cellno + ", threadID:" + Thread.currentThread().getId() + " end =========");
		}

		logger.debug("============================end "+ Thread.currentThread().getId() + " ============================");

	}


}
