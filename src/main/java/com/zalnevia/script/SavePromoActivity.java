/*
 * Writes a call's IVR activity trail to the activity table. The dialplan leaves numbered channel
 * variables for each step, and service reads steps 1 up to STI minus one, adding each as a row to
 * a single JDBC batch. The batch runs on a connection from DBConnectionManager, which the finally
 * block closes. cellno and unique_id are the same for every row, and sub_dt and province are
 * always null.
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

/**
 * Stores the IVR activity log entries of a call
 * 
 * 
 */
public class SavePromoActivity extends AbstractBaseAgiScript
{

	private static final Logger log = Logger.getLogger( SavePromoActivity.class );

	/**
	 * Reads the activity variables from the channel and inserts them as one batch
	 *
	 * @param request
	 *            Instance of the AGI request
	 * @param channel
	 *            Channel the activity variables are read from
	 * @throws AgiException
	 *             Throws Asterisk packaged exceptions
	 */

	public void service ( AgiRequest request, AgiChannel channel )
		throws AgiException
	{

		// Unlike the other scripts, DB_CLI is not passed through formatCellNumber; a 0 is put
		// before the raw value, and a missing value gives an empty string.
		String cellno = channel.getVariable( "DB_CLI" ) == null ? "" : "0" + channel.getVariable( "DB_CLI" );
		String uniqueId = channel.getVariable( "UNIQUE_CALL_ID" ) == null ? "" : channel.getVariable( "UNIQUE_CALL_ID" );

		Connection masterDB = null;

		logger.debug( "============================start " + Thread.currentThread().getId()
					+ " ============================" );
		try
		{
			// A missing or non-numeric STI throws here, before any connection is opened, and the
			// catch below logs it.
			Integer maxI = Integer.parseInt( channel.getVariable( "STI" ) );

			log.debug( "DB connention opened" );

			masterDB = DBConnectionManager.getInstance().getConnection();

			String query = "INSERT INTO activity (cellno, unique_id, dt, activity_type, duration, dtmf, context, sub_dt,province)"
						+ " VALUES (?, ?, FROM_UNIXTIME(?), ?, ?, ?, ?, null, null)";

			PreparedStatement statement = masterDB.prepareStatement( query );

			// The bound is exclusive and the count starts at 1, so an STI of 4 yields rows for
			// indices 1, 2 and 3; an STI of 1 or less adds no rows.
			for ( int i = 1; i < maxI; i++ )
			{
				String context = channel.getVariable( "CONTEXT_NAME_" + String.valueOf( i ) );
				String activityType = channel.getVariable( "ACTIVITY_TYPE_" + String.valueOf( i ) );
				String duration = channel.getVariable( "DIFF_" + String.valueOf( i ) );
				String dtmf = channel.getVariable( "DTMF_ST_" + String.valueOf( i ) );
				String activityDt = channel.getVariable( "ACTIVITY_DT_ST_" + String.valueOf( i ) );

				statement.setString( 1, cellno );
				statement.setString( 2, uniqueId );
				// The ACTIVITY_DT_ST value goes to FROM_UNIXTIME, so it is expected to hold
				// seconds since the epoch.
				statement.setString( 3, activityDt );
				statement.setString( 4, activityType );
				statement.setString( 5, duration );
				statement.setString( 6, dtmf );
				statement.setString( 7, context );

				log.info( cellno + ", threadID:" + Thread.currentThread().getId() + " : query : " + query
							+ " values: " + uniqueId + ", " + activityDt + ", " + activityType + ", " + duration
							+ ", " + dtmf + ", " + context );
				statement.addBatch();
			}

			// All rows go to the database in this one call; an SQLException from it is caught
			// below and only logged.
			statement.executeBatch();
		}
		catch ( Exception e )
		{
			logger.error( "cellno:" + cellno + ", threadID:" + Thread.currentThread().getId() + ", exception: "
						+ e.getMessage(), e );
		}
		finally
		{
			try
			{
				if ( masterDB != null )
				{
					masterDB.close();
				}
			}
			catch ( SQLException e )
			{
				e.printStackTrace();
			}
			logger.debug( "============================end " + Thread.currentThread().getId()
						+ " ============================" );
		}

	}
}
