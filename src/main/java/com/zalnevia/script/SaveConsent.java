/*
 * Sets a subscriber's has_consented from the pressed DTMF key and logs the change in sub_help_log
 * with source 'OBD'. The raw DB_CLI is used as cellno, with no formatCellNumber step.
 * IS_AGI_EXECUTED_FINE is never set. Errors are logged and also echoed to the console through
 * channel.verbose.
 */
package com.zalnevia.script;

import com.dalteria.helper.DBHelper;
import com.dalteria.helper.common.AbstractBaseAgiScript;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

public class SaveConsent extends AbstractBaseAgiScript {

	private static final Logger logger = Logger.getLogger(SaveConsent.class);

	@Override
	public void service(AgiRequest request, AgiChannel channel)
	throws AgiException {
		String cellno = null;
		String uniqueId = null;
		int hasConsent = 100;
		int jobId = 0;
		int dtmf = 0;
		try {
			
			cellno = channel.getVariable("DB_CLI");
			uniqueId = channel.getVariable("UNIQUE_CALL_ID");
			// JOB_ID appears only in log lines and is not written to the database.
			jobId = channel.getVariable("JOB_ID") == null ? jobId : Integer.valueOf(channel.getVariable("JOB_ID"));
			dtmf = channel.getVariable("DTMF") == null ? dtmf : Integer.valueOf(channel.getVariable("DTMF"));
			// The key is scaled by 100: DTMF 1 gives 100, and DTMF 0 or a missing DTMF gives 0.
			hasConsent = dtmf*100;
			// The update runs first, so if it throws, no sub_help_log row is written.
			DBHelper.getInstance().executeDml("update subscriber set has_consented = ? where cellno = ?", getConnection(), hasConsent, cellno);
			
			logger.info("cellno: " + cellno + ", jobId: " + jobId + ", inserting into sub_help_log...");
			// old_has_consent is always written as null; only the new value is recorded.
			DBHelper.getInstance().executeDml("INSERT INTO sub_help_log (id, dt, cellno, unique_id, src, old_has_consent, new_has_consent) VALUES " +
					"(null, now(), ?, ?, 'OBD', null, ?)", getConnection(), cellno, uniqueId, hasConsent); 
			logger.info("cellno: " + cellno + ", jobId: " + jobId + " , inserted sub_help_log!!!");
				
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			logger.info("cellno: " + cellno + ", jobId: " + jobId + " , inserting sub_help_log failed!!!");
			channel.verbose("error, while inserting sub_help_log : "+e.getMessage(), 0);
		}
	}
}
