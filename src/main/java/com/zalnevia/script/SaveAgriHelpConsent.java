/*
 * Records a caller's agri help consent keypress as one row in agri_help_consent, taken from
 * channel variables. The inserted values are the normalized cell number, UNIQUE_CALL_ID, the
 * CONSENT digits and MODE. IS_AGI_EXECUTED_FINE is set to "Y" only after the insert returns; any
 * exception is logged and leaves it unset.
 */
package com.zalnevia.script;

import com.dalteria.helper.DBHelper;
import com.dalteria.helper.common.AbstractBaseAgiScript;
import com.zalnevia.common.DBConnectionManager;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

public class SaveAgriHelpConsent extends AbstractBaseAgiScript {
	
	private static final Logger logger = Logger.getLogger(SaveAgriHelpConsent.class);

	@Override
	public void service(AgiRequest request, AgiChannel channel) throws AgiException {
		logger.debug("============================start "+ Thread.currentThread().getId() + " ============================");
		String cellno = "";
		String dtmf = "";		

		try{
			cellno = channel.getVariable("DB_CLI");
			cellno = formatCellNumber(cellno);
			cellno = "0" + cellno.substring(2);				
			// A missing call id is stored as an empty string and a missing MODE defaults to "IVR".
			String uniqueId = channel.getVariable("UNIQUE_CALL_ID")==null?"":channel.getVariable("UNIQUE_CALL_ID");
			String mode = channel.getVariable("MODE")==null?"IVR":channel.getVariable("MODE");
			dtmf = channel.getVariable("CONSENT")==null?"":channel.getVariable("CONSENT");
			// id is passed as null and dt comes from the database clock through now().
			String query = "INSERT INTO agri_help_consent (id, cellno, unique_id, dt, dtmf, mode) VALUES (null, ?, ?, now(), ?, ?)";
			
			logger.info("cellno:" + cellno + ", threadID:" + Thread.currentThread().getId() + ", inserting agri help consent");		
											
			// Uses the com.zalnevia.common connection manager, not the com.dalteria one used by
			// PromoObdMenu.
			DBHelper.getInstance().insert(query, DBConnectionManager.getInstance().getConnection(), 
					cellno, uniqueId, dtmf, mode);
	
			channel.setVariable("IS_AGI_EXECUTED_FINE", "Y");
		}catch (Exception ex) {
			logger.error("cellno:" + cellno + ", threadID:" + Thread.currentThread().getId() + ", exception: " + ex.getMessage(), ex);
		} finally {
			logger.debug("============================end "+ Thread.currentThread().getId() + " ============================");
		}
	}
}
