/*
 * Inserts one solar_system_users_details row holding the caller's number and the database's
 * current time for each call that runs it.
 */
package com.zalnevia.script;

import com.dalteria.helper.DBHelper;
import com.dalteria.helper.DatabaseException;
import com.dalteria.helper.common.AbstractBaseAgiScript;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

public class saveSPUserDetails  extends AbstractBaseAgiScript {
	private static final Logger logger = Logger.getLogger(saveSPUserDetails.class);

	public saveSPUserDetails() throws DatabaseException {
		super(false);
	}

	@Override
	public void service(AgiRequest request, AgiChannel channel)
			throws AgiException {
		String cellno = "";
		
		try {
			cellno = channel.getVariable("DB_CLI");
			cellno = formatCellNumber(cellno);
			// Replaces the first two characters with 0, so "921234" becomes "01234". A null or
			// too-short number throws, and nothing is inserted.
			cellno = "0" + cellno.substring(2);
			
			logger.info("cellno:" + cellno + ", save solar systems call details.");
			String query = "INSERT INTO solar_system_users_details (cellno, call_dt) VALUES ( ?, now())";
			DBHelper.getInstance().executeDml(query, getConnection(), cellno);
			logger.info("cellno:" + cellno + ", save solar systems call details finished!!!");
			
			
		} catch (Exception ex) {
			// Errors are logged and swallowed, so the call goes on whether or not the row was
			// saved.
			logger.error(ex.getMessage(), ex);
		}
	}
}
