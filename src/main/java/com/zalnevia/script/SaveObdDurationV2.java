/*
 * Records one outbound-call outcome: it reads the caller number, JOB_ID, DIFF and FEEDBACK_STATUS
 * from the channel and inserts them as one v2_obd_duration row stamped with the database's now().
 */
package com.zalnevia.script;

import com.dalteria.helper.DBHelper;
import com.dalteria.helper.DatabaseException;
import com.dalteria.helper.common.AbstractBaseAgiScript;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

/**
 * Save caller duration and availbility status
 * 
 */
public class SaveObdDurationV2 extends AbstractBaseAgiScript
{

	private static final Logger logger = Logger.getLogger( SaveObdDurationV2.class );

	public SaveObdDurationV2()
		throws DatabaseException
	{
		super( false );
	}

	public void service ( AgiRequest request, AgiChannel channel )
		throws AgiException
	{

		String cellno = "";
		try
		{

			cellno = channel.getVariable( "DB_CLI" );
			cellno = formatCellNumber( cellno );
			cellno = "0" + cellno.substring( 2 );

			Integer jobId = Integer.valueOf( channel.getVariable( "JOB_ID" ) );
			// Integer.valueOf throws NumberFormatException when any of these variables is missing
			// or non-numeric; the catch below logs it and no row is inserted.
			Integer diff = Integer.valueOf( channel.getVariable( "DIFF" ) );
			Integer feedBackStatus = Integer.valueOf( channel.getVariable( "FEEDBACK_STATUS" ) );
			logger.info( "cellno:" + cellno + ", jobId:" + jobId + ", time difference : " + diff );

			String query = "INSERT INTO v2_obd_duration ( id, cellno, job_id, dt, duration, feedBackStatus ) VALUES ( null, ?, ?, now(), ?, ? )";
			DBHelper.getInstance().executeDml( query, getConnection(), cellno, jobId, diff, feedBackStatus);

		}
		catch ( Exception ex )
		{
			// Every failure, including one from the insert, ends here, so the dialplan gets no
			// sign that the row was not saved.
			logger.error( ex.getMessage(), ex );
		}
	}
}
