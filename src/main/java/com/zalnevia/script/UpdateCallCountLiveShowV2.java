/*
 * Records one caller joining a live show program. It updates the caller's row in mj_prog_callers,
 * logs the call in mj_show_calls and hands that row's key to the dialplan as STATS_RECORD_ID. When
 * CALLER_TYPE is 100, it also resets flags for every caller of the program. Exceptions are only
 * logged, and no channel variable reports the failure.
 */
package com.zalnevia.script;

import com.dalteria.helper.DBHelper;
import com.dalteria.helper.common.AbstractBaseAgiScript;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

public class UpdateCallCountLiveShowV2 extends AbstractBaseAgiScript{
	private static Logger logger = Logger.getLogger(UpdateCallCountLiveShowV2.class);

	@Override
	public void service(AgiRequest request, AgiChannel channel) throws AgiException {
		String cellno = "";
		try
		{
			cellno = channel.getVariable("DB_CLI");
			cellno = formatCellNumber(cellno);
			// Keeps the formatted number from index 2 onward and prefixes it with "0".
			cellno = "0" + cellno.substring(2);
			
			Integer programId = Integer.parseInt(channel.getVariable("PROGRAM_ID"));
			Integer callerType = Integer.parseInt(channel.getVariable("CALLER_TYPE"));
			String callOrigin = channel.getVariable("CALL_ORIGIN");
			String provinceName = channel.getVariable("PROVINCE");
			logger.info("cellno:"+cellno + ", programId:" + programId + ", callerType:" + callerType);
			
			String query = "UPDATE mj_prog_callers SET call_count = call_count + 1  WHERE last_join_dt < (SELECT start_dt FROM mj_prog WHERE id = ?) AND cellno = ? AND prog_id = ?";
			DBHelper.getInstance().executeDml(query, getConnection(), programId, cellno, programId);
			
			query = "UPDATE mj_prog_callers SET last_join_dt=NOW() WHERE cellno = ? AND prog_id = ?";
			DBHelper.getInstance().executeDml(query, getConnection(), cellno, programId);
			
			query = "INSERT INTO mj_show_calls (cellno, start_dt, call_origin, program_id, province) VALUES (?, NOW(), ?, ?, ?)";
			// The id of the row just inserted is its generated key.
			Object callRecordId = DBHelper.getInstance().insert(query, getConnection(), cellno, callOrigin, programId, provinceName).get(0);
			channel.setVariable("STATS_RECORD_ID", callRecordId.toString());
			
			if(callerType==100)
			{
				logger.info(cellno + " MJ is resting all flags ha ha haaa " );
				// The reset covers every row of the program, not just this caller's row.
				query = "UPDATE mj_prog_callers SET is_mute=100, online_status=-100, has_question =-100 WHERE prog_id = ?";
				DBHelper
						.getInstance()
						.executeDml(
								query,
								getConnection(), programId);				
			}
						
		}
		
		catch(Exception e)
		{
			logger.error("Exception:"+cellno, e);
		}
	}
}
