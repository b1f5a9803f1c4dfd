/*
 * Records calls in a separate database, with connection settings from the fmfb.db.* properties, in
 * two steps chosen by DETAIL_TYPE. NEW_CALL inserts a live row and keeps its generated id in
 * FMFB_ID. HANGUP_CALL reads that id back, writes the hangup time and duration to the same row,
 * and marks it no longer live. Both steps must therefore run on the same channel, in that order,
 * and the finally block closes the connection.
 */
package com.zalnevia.script;

import com.dalteria.helper.DBHelper;
import com.dalteria.helper.DatabaseException;
import com.dalteria.helper.common.AbstractBaseAgiScript;
import com.dalteria.helper.common.ConfigurationLoader;
import com.zalnevia.common.DBConnectionManager;

import java.sql.Connection;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

public class saveFmFbCallDetails extends AbstractBaseAgiScript {

	private static final Logger logger = Logger.getLogger(saveFmFbCallDetails.class);

	public saveFmFbCallDetails() throws DatabaseException {
		super(false);
	}

	@Override
	public void service(AgiRequest request, AgiChannel channel)
			throws AgiException {

		String cellno = "";
		String startTime = "";
		String endTime = "";
		String duration = "";
		String detailType = "";
		String uniqueId = "";
		String query = "";
		Connection fmfbDB = null;

		try {
			uniqueId = (channel.getVariable("UNIQUE_CALL_ID") == null) ? ""
					: channel.getVariable("UNIQUE_CALL_ID");
			// The connection is opened before DETAIL_TYPE is checked, so it is taken even when the
			// type matches neither branch.
			fmfbDB = DBConnectionManager.getInstance().getConnection
					(ConfigurationLoader.getProperty("fmfb.db.url"),ConfigurationLoader.getProperty("fmfb.db.user"),ConfigurationLoader.getProperty("fmfb.db.password"));
			cellno = channel.getVariable("DB_CLI");
			cellno = formatCellNumber(cellno);
			// Same conversion as the other scripts: the first two characters are replaced by 0, so
			// "921234" becomes "01234".
			cellno = "0" + cellno.substring(2);
			detailType = channel.getVariable("DETAIL_TYPE");
			
			// A null DETAIL_TYPE throws here and only the error is logged. A value other than the
			// two handled types writes nothing.
			if(detailType.equalsIgnoreCase("NEW_CALL")){
				startTime = channel.getVariable("START_TIME");
				System.out.println("cellno:" + cellno + ", expertCellno:"
						+ startTime + ", duration : " + duration + ", uniqueId: "+uniqueId+", save call details.");

				query = "INSERT INTO fm_fb_call_details (cellno, call_dt, is_live) VALUES ( ?, FROM_UNIXTIME(?), ? )";
				
				// The first element of the list returned by insert is taken as the new row's key
				// and parsed to an int.
				int id = Integer.parseInt("" + DBHelper.getInstance().insert(query, fmfbDB, cellno, startTime, "YES").get(0));
				// The generated id of the new row is kept in FMFB_ID so that a later HANGUP_CALL
				// on the same channel updates this row.
				channel.setVariable("FMFB_ID", ""+id);
				
				System.out.println("cellno:" + cellno + "id:" + id
						+ ", save fm_fb_call_details  finished!!!");
			}
			 else if(detailType.equalsIgnoreCase("HANGUP_CALL")){
				endTime = channel.getVariable("END_TIME");
				duration = channel.getVariable("DIFF");
				// Without a prior NEW_CALL on this channel, FMFB_ID is unset and parseInt throws,
				// so no update runs.
				int detail_id = Integer.parseInt(channel.getVariable("FMFB_ID"));

				query = "UPDATE fm_fb_call_details set hangup_dt=FROM_UNIXTIME(?), duration=?, is_live=? where id=?";
				DBHelper.getInstance().executeDml(query, fmfbDB, endTime, duration, "NO", detail_id);
				System.out.println("cellno:" + cellno + "endTime:"
						+ endTime + "duration:" + duration + "detail_id:"+detail_id
						+ ", update fm_fb_call_details  finished!!!");

			}

			// The finally block still runs after this return, so the connection is closed on every
			// path.
			return;
			
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			// The stack trace is rebuilt by hand into text, one "at" line per frame, so it can go
			// to standard output as well as the log.
			StringBuffer sb = new StringBuffer(500);

			StackTraceElement[] st = ex.getStackTrace();

			sb.append(ex.getClass().getName() + ": " + ex.getMessage() + "\n");

			for (int i = 0; i < st.length; i++) {
				sb.append("\t at " + st[i].toString() + "\n");
			}
			
			logger.error("exception : " + sb.toString());
			System.out.println("Exception: " + ex.getMessage());
			System.out.println("exception : " + sb.toString());
			System.out.println("Exception: " + ex.getMessage());

		} finally {
			DBHelper.getInstance().close(fmfbDB);
		}

	}
}
