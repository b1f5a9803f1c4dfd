/*
 * Saves a caller's answers to a two-step prompt selected by Q_TYPE. FIRST inserts a row with a
 * "yes" first response and keeps its generated id in USER_ID. SECOND updates that row with a "yes"
 * second response, then looks up the SMS text stored under SOLAR_SYSTEM_SMS and sends it to the
 * caller when it is non-empty. Any other Q_TYPE writes nothing, and errors are only logged.
 */
package com.zalnevia.script;

import com.dalteria.helper.DBHelper;
import com.dalteria.helper.DatabaseException;
import com.dalteria.helper.common.AbstractBaseAgiScript;
import com.dalteria.helper.common.ConfigurationLoader;
import com.zalnevia.common.SMSHelperEncoded;

import java.net.URLEncoder;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

public class saveSPUserResponses  extends AbstractBaseAgiScript {
	
	private static final Logger logger = Logger.getLogger(saveSPUserResponses.class);

	public saveSPUserResponses() throws DatabaseException {
		super(false);
	}

	@Override
	public void service(AgiRequest request, AgiChannel channel)
			throws AgiException {
		String cellno = "";
		String q_type = "";
		String msisdn = "";
		
		try {
			cellno = channel.getVariable("DB_CLI");
			cellno = formatCellNumber(cellno);
			// msisdn keeps the number as formatCellNumber returned it, for sending the SMS. cellno
			// gets the 0-prefixed form stored in the tables.
			msisdn = cellno;
			cellno = "0" + cellno.substring(2);
			q_type = channel.getVariable("Q_TYPE");
			if(q_type.equalsIgnoreCase("FIRST")){
				logger.info("cellno:" + cellno + " Question:"+q_type+", save solar systems  user response.");
				String query = "INSERT INTO solar_systems_users_responses (cellno, first_response,first_response_dt) VALUES ( ?, ?, now())";
				int r_id = Integer.parseInt("" + DBHelper.getInstance().insert(query, getConnection(), cellno,"yes").get(0));
				// The generated id of the FIRST insert is kept in USER_ID. The SECOND step updates
				// that row, so it must follow FIRST on the same channel.
				channel.setVariable("USER_ID",""+r_id);
				logger.info("cellno:" + cellno + " Question:"+q_type+", finished save solar systems  user response.");
			} else if(q_type.equalsIgnoreCase("SECOND")){
				logger.info("cellno:" + cellno + " Question:"+q_type+", update solar systems  user response.");
				String query = "UPDATE solar_systems_users_responses SET second_response= ?,second_response_dt=now() where id=?";
				// The row id is passed straight from USER_ID as a string, so this relies on FIRST
				// having run earlier on the same channel.
				DBHelper.getInstance().executeDml(query, getConnection(),"yes",channel.getVariable("USER_ID"));
				logger.info("cellno:" + cellno + " Question:"+q_type+", finished update solar systems  user response.");
				String smsText = DBHelper.getInstance().singleResult("SELECT sms_text from " +
						"service_sms where key_word= ?", getConnection(),"SOLAR_SYSTEM_SMS").toString();
				logger.info("cellno:"+cellno+"smsText:"+smsText+", solar system sms");
				// An empty text skips sending. Otherwise the text is URL-encoded and passed to
				// sendSMS with the URL, sender and SMSC taken from configuration.
				if(!smsText.equals("")){
					SMSHelperEncoded.sendSMS(ConfigurationLoader.getProperty("SMS_URL"), msisdn,
							ConfigurationLoader.getProperty("SMS_FROM"), ConfigurationLoader.getProperty("SMSC"),
							URLEncoder.encode(smsText));
					logger.info("cellno:"+cellno+", solar system sms sent");
				}
			}
			
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}

	}

}
