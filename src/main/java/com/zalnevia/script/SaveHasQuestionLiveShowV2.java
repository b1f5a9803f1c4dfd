/*
 * Handles a live-show caller's request to ask a question. It normalises the caller number from
 * DB_CLI and looks it up in blacklist_liveshow. Unless a non-empty row comes back, it sets
 * has_question to 100 on the caller's mj_prog_callers row for PROGRAM_ID and on the mj_show_calls
 * row STATS_RECORD_ID, then sets HAS_QUESTION and IS_DTMF_1_PRESSED on the channel.
 * IS_BLACKLIST_AGI_FOR_LIVE_SHOW_EXECUTED is set before the lookup, so it is YES even when the
 * caller is blacklisted or a query fails.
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

/**
 * save the Livesho callers asking question
 *
 */
public class SaveHasQuestionLiveShowV2 extends AbstractBaseAgiScript
{

	private static Logger log = Logger.getLogger( SaveHasQuestionLiveShowV2.class );

	public void service ( AgiRequest request, AgiChannel channel )
		throws AgiException
	{
		String cellno = "";

		String query = "SELECT * FROM blacklist_liveshow WHERE cellno = ?";

		try
		{

			cellno = channel.getVariable( "DB_CLI" );
			cellno = formatCellNumber( cellno );
			// The result of formatCellNumber loses its first two characters, and a single 0 is put
			// in their place, e.g. 923001234567 becomes 03001234567. A result shorter than two
			// characters throws, and because only DatabaseException is caught, that leaves
			// service.
			cellno = "0" + cellno.substring( 2 );

			Integer programId = Integer.parseInt( channel.getVariable( "PROGRAM_ID" ) );
			Integer statsRecordId = Integer.parseInt( channel.getVariable( "STATS_RECORD_ID" ) );

			/**
			 * Marks that this AGI script has reached the blacklist check
			 */
			channel.setVariable( "IS_BLACKLIST_AGI_FOR_LIVE_SHOW_EXECUTED", "YES" );

			Map<String, Object> blackListRecord = DBHelper.getInstance().firstRow( query, getConnection(), cellno );

			// A null row and an empty row both mean not blacklisted. Both paths set has_question
			// to 100 in mj_prog_callers and mj_show_calls and set HAS_QUESTION and IS_DTMF_1_PRESSED.
			if ( blackListRecord != null )
			{
				// A non-empty row blocks the question: nothing is updated, and neither
				// HAS_QUESTION nor IS_DTMF_1_PRESSED is set.
				if ( blackListRecord.size() > 0 )
				{
					log.info( "cellno:" + cellno + " black_listed not allowed to make question in conference" );
				}
				else
				{
					query = "UPDATE mj_prog_callers SET has_question = 100 WHERE cellno = ? AND prog_id =?";
					DBHelper.getInstance().executeDml( query, getConnection(), cellno, programId );

					channel.setVariable( "HAS_QUESTION", "100" );

					query = "UPDATE mj_show_calls SET has_question=100 WHERE id = ?";
					DBHelper.getInstance().executeDml( query, getConnection(), statsRecordId );

					log.info( "cellno:" + cellno + " has been entered in question que" );
					channel.setVariable( "IS_DTMF_1_PRESSED", "YES" );
				}
			}
			else
			{
				query = "UPDATE mj_prog_callers SET has_question = 100 WHERE cellno = ? AND prog_id =?";
				DBHelper.getInstance().executeDml( query, getConnection(), cellno, programId );

				channel.setVariable( "HAS_QUESTION", "100" );

				query = "UPDATE mj_show_calls SET has_question=100 WHERE id = ?";
				DBHelper.getInstance().executeDml( query, getConnection(), statsRecordId );

				log.info( "cellno:" + cellno + " has been entered in question que" );
				channel.setVariable( "IS_DTMF_1_PRESSED", "YES" );

			}

		}
		catch ( DatabaseException e )
		{
			// A failed query is only logged; updates that already ran stay applied, and the later
			// channel variables are not set.
			log.error( cellno + "DatabaseException", e );
		}

	}
}
