/*
 * Unsubscribes the caller through a web-service call, reports the result in UNSUBSCRIPTION_DONE,
 * and sends a province-specific farewell SMS when one exists. The result is "Y" only when
 * responseCode is 100 and IS_SUB is not "N". It is "N" for a null response, any other code, or
 * IS_SUB equal to "N". An exception inside the try leaves the flag unset, while a missing DB_CLI
 * throws out of `service` before the try is reached.
 */
package com.zalnevia.script;

import com.dalteria.helper.DBHelper;
import com.dalteria.helper.common.AbstractBaseAgiScript;
import com.dalteria.helper.common.ConfigurationLoader;
import com.zalnevia.common.Helper;
import com.zalnevia.common.SMSHelperEncoded;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class unsubscribe extends AbstractBaseAgiScript {
    private static final Logger logger = Logger.getLogger(unsubscribe.class);

	@Override
    public void service(AgiRequest request, AgiChannel channel) throws AgiException {
    	logger.debug("============================ start " + Thread.currentThread().getId() + " ============================");
    	
    	String cellno = "";
    	
    	cellno = channel.getVariable("DB_CLI");
    	// Builds the SMS number from the raw DB_CLI by dropping its first character and prefixing
    	// "92", e.g. "03001234567" becomes "923001234567". This runs outside the try, so failures
    	// here are not logged by this method.
    	String msisdn = "92" + channel.getVariable("DB_CLI").toString().substring(1);
    	
    	cellno = formatCellNumber(cellno);
    	cellno = "0" + cellno.substring(2);
    
    	// PROVINCE and LANG are expected to have been set earlier by `subscribe`. They are used
    	// only to choose the farewell text.
    	String province = channel.getVariable("PROVINCE");
    	String lang = channel.getVariable("LANG");
    			
    	String unsub_mode = channel.getVariable("UNSUB_MODE");
    	
    	String isSub = null;
    	
    	try {
    		logger.info("cellno: " + cellno + ", making web request...");
	        String apiResponse = Helper.makeWebServiceRequest("unSubscribe?cellno="+ cellno+"&unSubMode=" + unsub_mode);	        
	        if(apiResponse == null){
	        	logger.info("cellno: " + cellno + ", unsub failed.");
	    		channel.setVariable("UNSUBSCRIPTION_DONE", "N");
	    		
	        	return;
	        }
	        logger.info("cellno: " + cellno + ", unSubscribeApi Response: " + apiResponse);
	        JSONObject unsubDetail = (JSONObject) new JSONParser().parse(apiResponse);
	    	  
	    	int responseCode = Integer.parseInt(unsubDetail.get("responseCode").toString());
	    	// IS_SUB is read before responseCode is checked, so a response without it throws even
	    	// when the code already signals failure.
	    	isSub = unsubDetail.get("IS_SUB").toString();

	    	if(responseCode != 100) {
	    		logger.info("cellno:" + cellno  + ", unable to unsubscribe from service");
	    		channel.setVariable("UNSUBSCRIPTION_DONE", "N");
	    		return;
	    	}
	    	
	    	// A successful code with IS_SUB "N" falls through to the else branch and is reported
	    	// as not done.
	    	if(responseCode == 100 && !isSub.equals("N")){
	    		logger.info("cellno:" + cellno  + ", has been unsubscribed from service");
	    		logger.info("cellno: " + cellno + ", " + unsubDetail.get("message"));
	    		channel.setVariable("UNSUBSCRIPTION_DONE", "Y");
	    		
	    		// The `sms_id` is the lowercased province plus "_unsub", e.g. "Punjab" becomes
	    		// "punjab_unsub". A null province throws here after UNSUBSCRIPTION_DONE is already
	    		// "Y".
	    		String smsText = DBHelper.getInstance().singleResult("SELECT if(count(*) > 0, ifnull(sms_txt,''),'') as smsTxt"
	    				+ " FROM sms_content WHERE sms_id = ? AND lang = ?", getConnection(), province.toLowerCase() + "_unsub", lang).toString();
	    		
	    		// An empty result means there is no text for that province and language. No SMS is
	    		// sent, but the flag stays "Y".
	    		if(!smsText.equals("")){
	    			SMSHelperEncoded.sendSMS(ConfigurationLoader.getProperty("SMS_URL"), msisdn,
	    					ConfigurationLoader.getProperty("SMS_FROM"), ConfigurationLoader.getProperty("SMSC"), smsText);
	    			logger.info("cellno:" + cellno  + ", unsubscription sms sent");
	    		}
	    		return;
	    	}
	    	else {
	    		channel.setVariable("UNSUBSCRIPTION_DONE", "N");
	    	}
	   	}
	    catch (Exception ex) {	    	
	    	logger.error("cellno:" + cellno  + ", exception: " + ex.getMessage(), ex);
	    }	    
    	logger.debug("============================ end " + Thread.currentThread().getId() + " ============================");
    }
}
