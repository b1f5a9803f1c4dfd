/*
 * Handles a caller pressing 2 during a live show. The action runs only when
 * IS_LIVE_SHOW_DTMF_2_ENABLED is "100" and the caller has no row in blacklist_liveshow. It then
 * sets dtmf = 2 on the caller's mj_prog_callers row for PROGRAM_ID and sets IS_DTMF_2_PRESSED to
 * "YES". A null or "-100" flag returns quietly, and any other value is logged as an error. Only
 * DatabaseException is caught here.
 */
package com.zalnevia.script;

import com.dalteria.helper.DBHelper;
import com.dalteria.helper.DatabaseException;
import com.dalteria.helper.common.AbstractBaseAgiScript;

import java.util.Map;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

public class SaveDtmfLiveShowV2 extends AbstractBaseAgiScript {
	private static Logger log = Logger.getLogger(SaveDtmfLiveShowV2.class);
	/**
	 * A static field shared by all instances, reassigned to the blacklist query right before each
	 * use.
	 */
	private static String query = "";


	@Override
	public void service(AgiRequest request, AgiChannel channel) throws AgiException {
		String cellno ="";
		try {
	
			cellno = channel.getVariable("DB_CLI");
			cellno = formatCellNumber(cellno);
			cellno = "0" + cellno.substring(2);
			String isDtmf2Enabled = channel.getVariable("IS_LIVE_SHOW_DTMF_2_ENABLED");
			// A null or "-100" flag ends the call without touching any channel variable.
			if(isDtmf2Enabled == null || (isDtmf2Enabled !=null && isDtmf2Enabled.equals("-100"))){
				log.info(cellno +"IS_LIVE_SHOW_DTMF_2_ENABLED is -100 : not enableed");
				return;
			}
			
			if(isDtmf2Enabled!=null && isDtmf2Enabled.equals("100")){
				log.info(cellno +"IS_LIVE_SHOW_DTMF_2_ENABLED is 100 : enabled");
			query = "SELECT * FROM blacklist_liveshow WHERE cellno = ?";
			// A missing or non-numeric PROGRAM_ID throws NumberFormatException, which the
			// DatabaseException catch does not handle, so it leaves service.
			Integer programId = Integer.parseInt(channel.getVariable("PROGRAM_ID"));
			// Set before the blacklist lookup, so it reads "YES" even for blacklisted callers.
			channel.setVariable("IS_BLACKLIST_AGI_FOR_LIVE_SHOW_EXECUTED", "YES");
			Map<String,Object> blackListRecord = DBHelper.getInstance().firstRow(query, getConnection(), cellno);
			// Any returned row means the caller is blacklisted, and IS_DTMF_2_PRESSED is not set.
			if(blackListRecord != null && blackListRecord.size() > 0){
				log.info("cellno:"+cellno+" black_listed not allowed to make question in conference");
				return ;
			}
			// Matches on the normalized 0-prefixed number and the program id together, so only
			// this caller's row for this show changes.
			DBHelper.getInstance().executeDml("UPDATE mj_prog_callers SET dtmf = 2 WHERE cellno = ? AND prog_id =?",getConnection(),cellno,
					programId);
			channel.setVariable("IS_DTMF_2_PRESSED", "YES");
			log.info("cellno:"+cellno+" has pressed dtmf 2");
			}else {
				log.error(cellno +"IS_LIVE_SHOW_DTMF_2_ENABLED = " + isDtmf2Enabled + " : not required value");
			}
			
		} catch (DatabaseException e) {
			log.error(cellno +"DatabaseException" , e);
		}
		
	}
}
