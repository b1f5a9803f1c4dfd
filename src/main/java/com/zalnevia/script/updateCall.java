/*
 * Closes the caller's row in `incoming_calls` at the end of a call by stamping the end time and
 * storing the elapsed seconds since `start_dt`. The row is found by the numeric CALL_ID channel
 * variable, and any failure is only logged.
 */
package com.zalnevia.script;

import com.dalteria.helper.DBHelper;
import com.dalteria.helper.common.AbstractBaseAgiScript;
import com.zalnevia.common.DBConnectionManager;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

public class updateCall extends AbstractBaseAgiScript {
	
	private static final Logger logger = Logger.getLogger(updateCall.class);
	
	@Override
	public void service(AgiRequest request, AgiChannel channel) throws AgiException {
		logger.debug("============================start " + Thread.currentThread().getId() + " ============================");
		
		String cellno = "";
		try {
			cellno = channel.getVariable("DB_CLI");
			
			// In this method the formatted number is used only for log lines.
			cellno = formatCellNumber(cellno);
			cellno = "0" + cellno.substring(2);
			
			// A missing or non-numeric CALL_ID throws here and skips the update.
			Integer callId = Integer.parseInt(channel.getVariable("CALL_ID"));
					
			logger.info("cellno:" + cellno  + ", threadID:" + Thread.currentThread().getId() + ", updating incoming call");
			
			// The duration is computed from the database clock, e.g. `start_dt` 10:00:00 and
			// `now()` 10:02:30 give TIMEDIFF 00:02:30, which TIME_TO_SEC turns into 150.
			DBHelper.getInstance().executeDml("UPDATE incoming_calls set end_dt = now(), duration = TIME_TO_SEC(TIMEDIFF(now(), start_dt)) WHERE id = ?"
					, DBConnectionManager.getInstance().getConnection(), callId);
			
		} catch (Exception ex) {
			logger.error("cellno:" + cellno  + ", threadID:" + Thread.currentThread().getId() + ", exception: " + ex.getMessage(), ex);
		}
		finally {
			logger.debug("============================end " + Thread.currentThread().getId() + " ============================");
		}
		
		
	}

}
