/*
 * Stores one call_info row for a call to an expert. The caller comes from the channel, and the
 * expert, times, duration, status and attempt count come from the AGI request parameters.
 */
package com.zalnevia.script;

import com.dalteria.helper.DBHelper;
import com.dalteria.helper.DatabaseException;
import com.dalteria.helper.common.AbstractBaseAgiScript;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

public class saveCallDetails extends AbstractBaseAgiScript {

	private static final Logger logger = Logger.getLogger(saveCallDetails.class);

	public saveCallDetails() throws DatabaseException {
		super(false);
	}

	@Override
	public void service(AgiRequest request, AgiChannel channel)
			throws AgiException {
		
		String cellno = "";
		String expertCellNo = "";
		String startTime = "";
		String endTime = "";
		String duration = "";
		String callStatus = "";
		
		try {

			cellno = channel.getVariable("DB_CLI");
			cellno = formatCellNumber(cellno);
			// Drops the first two characters of the formatted number and prefixes 0, so "921234"
			// becomes "01234". A result shorter than two characters throws, and nothing is saved.
			cellno = "0" + cellno.substring(2);
			
			expertCellNo = request.getParameter("expert");
			startTime = request.getParameter("start_time");
			endTime = request.getParameter("end_time");
			duration = request.getParameter("duration");
			callStatus = request.getParameter("call_status");
			
			// A missing or non-numeric attempts parameter throws here, before the insert, so no
			// row is written.
			int callAttempts = Integer.parseInt(request.getParameter("attempts").toString());
			logger.info("cellno:"+cellno+", expertCellno:"+startTime+", duration : "+duration+", save call details.");
			// dt takes the database's current time, while start_time and end_time are expected as
			// unix seconds.
			String query = "INSERT INTO call_info (cellno, expert, dt, start_time, end_time, duration, call_status, attempts_number) VALUES ( ?, ?, now(), FROM_UNIXTIME(?), FROM_UNIXTIME(?), ?, ?, ? )";
			DBHelper.getInstance().executeDml(query, getConnection(), cellno, expertCellNo, startTime, endTime, duration, callStatus, callAttempts);
			logger.info("cellno:" + cellno + ", expertCellno:" + startTime	+ ", duration : " + duration + ", save call details finished!!!");
		} catch (Exception ex) {
			// Failures are only logged; no channel variable reports them to the dialplan.
			logger.error(ex.getMessage(), ex);
		}

	}

}
