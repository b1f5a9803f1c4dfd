/*
 * Subscribes the caller through a web-service call and copies the returned profile into channel
 * variables. Those variables are read later by `sendSubSms`, `subHelpLog` and `unsubscribe`.
 * SUBSCRIPTION_DONE is set to "Y" when responseCode is 100 and to "N" for any other code. A null
 * response, or an exception while parsing or setting variables, ends the method without setting
 * SUBSCRIPTION_DONE, so the dialplan sees whatever value it had before.
 */
package com.zalnevia.script;

import com.dalteria.helper.common.AbstractBaseAgiScript;
import com.zalnevia.common.Helper;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class subscribe extends AbstractBaseAgiScript {
    private static final Logger logger = Logger.getLogger(subscribe.class);

	@Override
    public void service(AgiRequest request, AgiChannel channel) throws AgiException {
    	logger.debug("============================start " + Thread.currentThread().getId() + " ============================");
    	
    	String cellno = "", district = "", province = "", has_service = "", has_grace = "", lang = "", lastSubDt = "", srvc_id = "", defaultProvince = "";
    
    	try {
	        cellno = channel.getVariable("DB_CLI");
	        
	        String subMode = channel.getVariable("SUB_MODE");
	        defaultProvince = channel.getVariable("OBD_PROVINCE");
	        logger.info("cellno: " + cellno + ", sub_mode: " + subMode + ", default_provicne: " + defaultProvince);
	        
	        // The caller number is sent as read from DB_CLI. It does not go through the
	        // `formatCellNumber` step that the other scripts apply.
	        String apiResponse = Helper.makeWebServiceRequest("subscribe?cellno="+cellno+"&subMode="+subMode+"&province="+defaultProvince);	        
	        // A null response returns immediately, before any channel variable is written.
	        if(apiResponse == null){
	        	return;
	        }
	        logger.info("cellno: " + cellno + ", subscribeApi Response: " + apiResponse);
	        JSONObject userDetail = (JSONObject) new JSONParser().parse(apiResponse);
	    	  
	    	// Every `get(...).toString()` below requires its key to be present. A missing key
	    	// throws a NullPointerException into the catch, possibly after some variables have
	    	// already been set.
	    	int responseCode = Integer.parseInt(userDetail.get("responseCode").toString());
	    	district = userDetail.get("district").toString();
	    	province = userDetail.get("province").toString();
	    	lang = userDetail.get("lang").toString();
	    	srvc_id = userDetail.get("srvc_id").toString();
	    	lastSubDt = userDetail.get("last_sub_dt").toString();
	    	has_service = userDetail.get("HAS_SERVICE").toString();
	    	has_grace = userDetail.get("HAS_GRACE").toString();
	    	// The profile variables are written before responseCode is checked, so they are filled
	    	// in even when the subscription is refused.
	    	channel.setVariable("IS_RETURNING_USER",userDetail.get("IS_RETURNING_USER").toString());
	    	channel.setVariable("DISTRICT", district);
	    	channel.setVariable("PROVINCE", province);
	    	channel.setVariable("SRVC_ID", srvc_id);
	    	channel.setVariable("LANG", lang);
	    	channel.setVariable("HAS_LOCATION", userDetail.get("HAS_LOCATION").toString());
	    	channel.setVariable("LAST_SUB_DT", lastSubDt);
	    	
	    	logger.info("resCode: " + responseCode);

	    	// Any code other than 100 counts as failure. The service's "message" field is logged
	    	// for diagnosis.
	    	if(responseCode != 100) {
	    		logger.info("cellno: " + cellno + ", " + userDetail.get("message"));
	    			    				    				    		
	    		channel.setVariable("SUBSCRIPTION_DONE", "N");
	    		logger.info("cellno:" + cellno  + ", threadID:" + Thread.currentThread().getId() + ", province:" + province + ", district:" + district + ", lang:" + lang + ", srvc_id:" + srvc_id + ", " + userDetail.get("message"));
	    		channel.verbose("SUBSCRIPTION_DONE: N",0);
	    		
	    		return;
	    	}
	    	
	    	// After the early return above this condition is always true. Both branches return, so
	    	// no further code runs after the result flag is set.
	    	if(responseCode == 100){
	    		
	    		logger.info("cellno:" + cellno  + ", threadID:" + Thread.currentThread().getId() + ", province:" + province + ", district:" + district + ", lang:" + lang + ", srvc_id:" + srvc_id + ", " + userDetail.get("message"));
	    		
	    		channel.setVariable("SUBSCRIPTION_DONE", "Y");
				channel.verbose("SUBSCRIPTION_DONE: Y",0);
				return;
	    	}		
	    }
	    catch (Exception ex) {	    	
	    	// Builds the exception class, message and every stack frame into one string, so the
	    	// whole trace is logged as a single error entry.
	    	StringBuffer sb = new StringBuffer(500);
	        StackTraceElement st[] = ex.getStackTrace();
	        sb.append(ex.getClass().getName() + ": " + ex.getMessage() + "\n");
	        for (int i = 0; i < st.length; i++) {
	            sb.append("\t at "+ st[i].toString()+ "\n");
	        }
	        
	        logger.error("exception while creating burst: " + sb.toString());
	    }
    }
}
