/*
 * Writes one audit row to `sub_help_log` for a caller who changes settings in the IVR menu. Each
 * row records the previous and the newly chosen service, location, language, BC mode and alert
 * type. Old values come from the profile variables and new values from the SELECTED_* variables.
 * IS_AGI_EXECUTED_FINE is set to "Y" only when the insert completes, so the dialplan can tell a
 * logged change from a failed one.
 */
package com.zalnevia.script;

import com.dalteria.helper.DBHelper;
import com.dalteria.helper.common.AbstractBaseAgiScript;
import com.zalnevia.common.DBConnectionManager;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

public class subHelpLog extends AbstractBaseAgiScript {
	
	private static final Logger logger = Logger.getLogger(subHelpLog.class);
	
	@Override
	public void service(AgiRequest request, AgiChannel channel) throws AgiException {
		logger.debug("============================start " + Thread.currentThread().getId() + " ============================");
		String cellno = "";
		try {
			
			cellno = channel.getVariable("DB_CLI");
			
			// CALL_ID must be numeric. A missing or non-numeric value throws here, which skips the
			// insert and leaves the success flag unset.
			Integer callId = Integer.parseInt(channel.getVariable("CALL_ID"));
			
			// A missing date is stored as the literal text "null", not as SQL NULL. The other
			// missing fields below become empty strings instead.
			String subDt = channel.getVariable("LAST_SUB_DT") == null?"null":channel.getVariable("LAST_SUB_DT");
			
			String uniqueId  = channel.getVariable("UNIQUE_CALL_ID") == null?"":channel.getVariable("UNIQUE_CALL_ID");
			
			String oldSrvcId = channel.getVariable("SRVC_ID") == null?"":channel.getVariable("SRVC_ID");
			
			String oldLocation = channel.getVariable("DISTRICT") == null?"":channel.getVariable("DISTRICT");
			
			String oldLang = channel.getVariable("LANG") == null?"":channel.getVariable("LANG");
			
			String oldBcMode = channel.getVariable("BC_MODE") == null?"":channel.getVariable("BC_MODE");
			
			String oldAlertType = channel.getVariable("ALERT_TYPE") == null?"":channel.getVariable("ALERT_TYPE");
			
			// Each new value falls back to its old value when the caller made no selection. A
			// setting that was not changed therefore appears identical in both columns of the row.
			String newSrvcId = channel.getVariable("SELECTED_FC") == null?oldSrvcId:channel.getVariable("SELECTED_FC");
			
			String newLocation = channel.getVariable("SELECTED_LOC") == null?oldLocation:channel.getVariable("SELECTED_LOC");
			
			String newLang = channel.getVariable("SELECTED_LANG") == null?oldLang:channel.getVariable("SELECTED_LANG");
			
			String newBcMode = channel.getVariable("SELECTED_BC_MODE") == null?oldBcMode:channel.getVariable("SELECTED_BC_MODE");
			
			String newAlertMode = channel.getVariable("SELECTED_ALERT_TYPE") == null?oldAlertType:channel.getVariable("SELECTED_ALERT_TYPE");
						
			cellno = formatCellNumber(cellno);
			cellno = "0" + cellno.substring(2);
			String fc = channel.getVariable("SELECTED_FC");
			
			// The fourteen `?` placeholders are bound in column order, starting with `cellno`.
			// `src` is fixed to 'IVR'. The connection comes from DBConnectionManager rather than
			// the inherited `getConnection()`.
			DBHelper.getInstance().executeDml("INSERT INTO sub_help_log (id, dt, cellno, call_id, unique_id, sub_dt, old_srvc_id, "
					+ "new_srvc_id, old_location, new_location, old_lang, new_lang, old_bc_mode, new_bc_mode, old_alert_type, new_alert_type, "
					+ "src) VALUES (null, now(), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'IVR')"
					, DBConnectionManager.getInstance().getConnection(), cellno, callId, uniqueId, subDt, oldSrvcId, newSrvcId, oldLocation, newLocation
					, oldLang, newLang, oldBcMode, newBcMode, oldAlertType, newAlertMode);
			
			// This is reached only when the insert returned without throwing.
			channel.setVariable("IS_AGI_EXECUTED_FINE", "Y");
			// `fc` is null when no service was selected, so the log line can show "null" even
			// though other settings changed.
			logger.info("cellno:" + cellno  + ", threadID:" + Thread.currentThread().getId() + ", selected focus crop:" + fc + ", has been changed");
		
		} catch (Exception ex) {
			logger.error("cellno:" + cellno  + ", threadID:" + Thread.currentThread().getId() + ", exception: " + ex.getMessage(), ex);
		}
		finally {
			logger.debug("============================end " + Thread.currentThread().getId() + " ============================");
		}
		
		
	}

}
