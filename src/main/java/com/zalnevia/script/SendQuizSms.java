/*
 * Builds and sends a quiz score SMS. It fetches the caller's latest QUESTION_CNT rows from
 * quiz_responses for SRVC_ID and LANG and counts the correct and wrong answers. It fills the
 * <correct>, <wrong> and <attempted> placeholders of the QUIZ_SMS template and sends the text
 * through SMSHelperEncoded. IS_AGI_EXECUTED_FINE is set to Y only when every step up to the send
 * returns without throwing.
 */
package com.zalnevia.script;

import com.dalteria.helper.DBHelper;
import com.dalteria.helper.common.AbstractBaseAgiScript;
import com.dalteria.helper.common.ConfigurationLoader;
import com.zalnevia.common.SMSHelperEncoded;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

/**
 * Count the caller's recent quiz answers and send the result as SMS
 * 
 * 
 */
public class SendQuizSms extends AbstractBaseAgiScript
{

	private static final Logger logger = Logger.getLogger( SendQuizSms.class );

	public void service ( AgiRequest request, AgiChannel channel )
		throws AgiException
	{
		logger.debug( "============================start " + Thread.currentThread().getId()
					+ " ============================" );

		String cellno = "";
		String smsText = "";
		int is_correct = 0;
		int total_correct = 0;
		int total_wrong = 0;
		int total_attempted = 0;
		String questions_count = "";

		try
		{

			cellno = channel.getVariable( "DB_CLI" );
			cellno = formatCellNumber( cellno );
			cellno = "0" + cellno.substring( 2 );

			questions_count = channel.getVariable( "QUESTION_CNT" );

			String srvcId = channel.getVariable( "SRVC_ID" ) == null ? "" : channel.getVariable( "SRVC_ID" );
			String lang = channel.getVariable( "LANG" );

			// the limit is parsed as a number so it cannot carry SQL
			List<Map<String, Object>> quizResponses = DBHelper.getInstance().query(
								"Select * from quiz_responses where  cellno = ? AND srvc_id = ? AND lang = ? " +
								" order by dt desc limit " + Integer.parseInt( questions_count.trim() ), getConnection(), cellno, srvcId, lang );

			// A null result leaves total_attempted at 0, but the loop below then throws on the
			// null list, so no SMS is sent.
			if ( quizResponses != null && quizResponses.size() > 0 )
			{
				total_attempted = quizResponses.size();
			}
			// This first log line runs before counting, so correct and wrong are still 0 here.
			logger.info( "Total attempted :" + total_attempted + ", total correct: " + total_correct
						+ ", total_wrong: " + total_wrong );

			smsText = ConfigurationLoader.getProperty( "QUIZ_SMS" );
			logger.info( "SMS TEXT before values " + smsText );
			for ( Map<String, Object> q : quizResponses )
			{
				// is_correct is read through toString, so a null column throws. Any value above 0
				// counts as correct, and 0 or below counts as wrong, e.g. rows with 1, 0, 1 give
				// correct 2, wrong 1, attempted 3.
				is_correct = Integer.parseInt( q.get( "is_correct" ).toString() );

				if ( is_correct > 0 )
				{
					total_correct++;
				}
				else
				{
					total_wrong++;
				}
			}

			logger.info( "Total attempted :" + total_attempted + ", total correct: " + total_correct
						+ ", total_wrong: " + total_wrong );

			// String.replace swaps every occurrence of a placeholder; a missing QUIZ_SMS property
			// makes contains throw, and the SMS is skipped.
			if ( smsText.contains( "<correct>" ) )
			{
				smsText = smsText.replace( "<correct>", String.valueOf( total_correct ) );
			}

			if ( smsText.contains( "<wrong>" ) )
			{
				smsText = smsText.replace( "<wrong>", String.valueOf( total_wrong ) );
			}

			if ( smsText.contains( "<attempted>" ) )
			{
				smsText = smsText.replace( "<attempted>", String.valueOf( total_attempted ) );
			}

			logger.info( "cellno:" + cellno + ", threadID:" + Thread.currentThread().getId() + ", smsText: " + smsText
						+ " success ********* " );

			// The 0-prefixed number loses its 0 and gains 92, e.g. 03001234567 becomes
			// 923001234567; the one-argument URLEncoder.encode uses the platform default charset.
			SMSHelperEncoded.sendSMS( ConfigurationLoader.getProperty( "SMS_URL" ), "92" + cellno.substring( 1 ),
						ConfigurationLoader.getProperty( "SMS_FROM" ), ConfigurationLoader.getProperty( "SMSC" ),
						URLEncoder.encode( smsText ) );

			channel.setVariable( "IS_AGI_EXECUTED_FINE", "Y" );

		}
		catch ( Exception ex )
		{
			logger.error( "cellno:" + cellno + ", threadID:" + Thread.currentThread().getId() + ", exception: "
						+ ex.getMessage(), ex );
		}
		logger.debug( "============================end " + Thread.currentThread().getId()
					+ " ============================" );
	}
}
