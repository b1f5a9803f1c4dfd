/*
 * Sends the text in the channel variable SEG_DATA as an SMS to the caller, after normalising
 * DB_CLI the same way as the other scripts, and sets IS_AGI_EXECUTED_FINE to Y once
 * SMSHelperEncoded.sendSMS returns.
 */
package com.zalnevia.script;

import com.dalteria.helper.common.AbstractBaseAgiScript;
import com.dalteria.helper.common.ConfigurationLoader;
import com.zalnevia.common.SMSHelperEncoded;

import java.net.URLEncoder;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

/**
 * Send the SEG_DATA text as SMS to the caller
 * 
 * 
 */
public class SendSms extends AbstractBaseAgiScript
{

	private static final Logger logger = Logger.getLogger( SendSms.class );

	public void service ( AgiRequest request, AgiChannel channel )
		throws AgiException
	{
		logger.debug( "============================start " + Thread.currentThread().getId()
					+ " ============================" );

		String cellno = "";
		String smsText = "";

		try
		{

			cellno = channel.getVariable( "DB_CLI" );
			cellno = formatCellNumber( cellno );
			cellno = "0" + cellno.substring( 2 );

			// A missing SEG_DATA makes URLEncoder.encode throw below, so no SMS goes out and the
			// flag stays unset.
			smsText = channel.getVariable( "SEG_DATA" );
			logger.info( "cellno:" + cellno + ", threadID:" + Thread.currentThread().getId() + ", smsText: " + smsText
						+ " success ********* " );

			// Dropping the leading 0 and adding 92 turns 03001234567 into 923001234567; the
			// gateway URL, sender and SMSC come from configuration.
			SMSHelperEncoded.sendSMS( ConfigurationLoader.getProperty( "SMS_URL" ), "92" + cellno.substring( 1 ),
						ConfigurationLoader.getProperty( "SMS_FROM" ), ConfigurationLoader.getProperty( "SMSC" ),
						URLEncoder.encode( smsText ) );

			channel.setVariable( "IS_AGI_EXECUTED_FINE", "Y" );

		}
		catch ( Exception ex )
		{
			// Failures are only logged; the dialplan can tell that the send failed only because
			// IS_AGI_EXECUTED_FINE is unset.
			logger.error( "cellno:" + cellno + ", threadID:" + Thread.currentThread().getId() + ", exception: "
						+ ex.getMessage(), ex );
		}
		logger.debug( "============================end " + Thread.currentThread().getId()
					+ " ============================" );
	}
}
