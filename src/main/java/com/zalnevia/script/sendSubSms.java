/*
 * Sends the caller SMS messages after subscription. It reads the caller's profile from channel
 * variables that `subscribe` sets earlier in the call: IS_RETURNING_USER, HAS_LOCATION, PROVINCE,
 * LANG, SRVC_ID and DISTRICT. It then selects the matching SMS texts from the database and sends
 * each one through the configured HTTP SMS gateway. Any exception is logged and swallowed, so the
 * call goes on and any messages not yet sent are dropped.
 */
package com.zalnevia.script;

import com.dalteria.helper.DBHelper;
import com.dalteria.helper.common.AbstractBaseAgiScript;
import com.dalteria.helper.common.ConfigurationLoader;
import com.zalnevia.common.SMSHelperEncoded;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

public class sendSubSms extends AbstractBaseAgiScript {
	private static final Logger logger = Logger.getLogger(sendSubSms.class);
	
	@Override
	public void service(AgiRequest request, AgiChannel channel) throws AgiException {
		logger.debug("============================start " + Thread.currentThread().getId() + " ============================");
		String smsText = "", cellno = "", province = "", lang = "";
		
		try {
			
			cellno = channel.getVariable("DB_CLI");
			cellno = formatCellNumber(cellno);
			// Replaces the first two characters with "0", e.g. "923001234567" becomes
			// "03001234567". The SMS number below reverses this.
			cellno = "0" + cellno.substring(2);
			
			String isReturningUser = channel.getVariable("IS_RETURNING_USER");
			// A missing or empty value becomes the sentinel -100. That value is bound into the
			// `is_returning` filter below and also enables placeholder substitution in the loop.
			Integer returningUser = (isReturningUser != null && !isReturningUser.equals(""))?Integer.parseInt(isReturningUser):-100;
			
			// There is no null guard here, unlike IS_RETURNING_USER. If HAS_LOCATION is missing,
			// `toString()` throws, the catch below logs it, and no SMS is sent.
			Integer hasLocation = Integer.parseInt(channel.getVariable("HAS_LOCATION").toString());
			
			province = channel.getVariable("PROVINCE");
			
			lang = channel.getVariable("LANG");
			
			String srvcId =  channel.getVariable("SRVC_ID");
			
			String district =  channel.getVariable("DISTRICT");
			
			logger.info("cellno:" + cellno  + ", threadID:" + Thread.currentThread().getId() + ", returning user:" + returningUser + ", has location:" + hasLocation + ", province:" + province + ", lang:" + lang);
			
			
			// Each returned row becomes its own SMS, so several rows mean several messages. No
			// rows means nothing is sent.
			List<Map<String, Object>> smsList = DBHelper.getInstance().query("SELECT sc.sms_txt FROM province_lang_def pld INNER JOIN sms_content sc ON pld.sms_id = sc.sms_id AND pld.lang = sc.lang WHERE pld.lang = ? AND pld.province = ? AND pld.is_returning = ? AND pld.has_location = ?",
									getConnection(), lang ,province, returningUser, hasLocation);
			
			// The `if(count(*) > 0, ..., '')` form always yields exactly one row, so `toString()`
			// has a value. When there is no mapping it is '', and the placeholder is then replaced
			// with an empty string.
			String locationSmsName = DBHelper.getInstance()
									.singleResult("SELECT if(count(*) > 0, ifnull(sms_name,''), '') as sms_name from district_lang_def where district = ? and lang = ?"
									,getConnection(), district, lang).toString();
			
			String srvcSmsName = DBHelper.getInstance()
									.singleResult("SELECT if(count(*) > 0, ifnull(sms_name,''), '') as sms_name from srvc_lang_def where srvc_id = ? and lang = ?"
									,getConnection(), srvcId, lang).toString();
			
			for(Map<String, Object> sms:smsList) {
				smsText = sms.get("sms_txt").toString();
				logger.info("cellno:" + cellno  + ", threadID:" + Thread.currentThread().getId() + ", returning user:" + returningUser + ", has location:" + hasLocation + ", province:" + province + ", lang:" + lang + ", sending sms:" + smsText);
				
				// Substitution only happens for the exact pair hasLocation 100 and returningUser
				// -100. Every other combination sends the stored text unchanged, including any
				// literal placeholders.
				if(hasLocation == 100 && returningUser == -100) {
					
					smsText = smsText.replace("{district}", locationSmsName);
					
					smsText = smsText.replace("{srvc_id}", srvcSmsName);
					
					logger.info("cellno:" + cellno  + ", threadID:" + Thread.currentThread().getId() + ", sms after replacement:" + smsText);
					
				}
								
				// Turns the local form back into international form, e.g. "03001234567" becomes
				// "923001234567".
				SMSHelperEncoded.sendSMS(ConfigurationLoader.getProperty("SMS_URL"), "92"+cellno.substring(1), 
						ConfigurationLoader.getProperty("SMS_FROM"), ConfigurationLoader.getProperty("SMSC"), smsText);

			}
		}
		catch(Exception ex) {
			// An exception partway through the loop stops the remaining messages. Messages already
			// sent are not affected.
			logger.error("cellno:" + cellno  + ", threadID:" + Thread.currentThread().getId() + ", exception: " + ex.getMessage(), ex);
		}
		logger.debug("============================end " + Thread.currentThread().getId() + " ============================");
		
	}

}
