/*
 * Updates the caller's language through the profile update web service for one FastAGI call. The
 * number is normalized, the call ids are URL-encoded, and SELECTED_LANG is sent as lang. The JSON
 * reply is parsed, and IS_AGI_EXECUTED_FINE becomes Y only on responseCode 100. Errors, including
 * a missing CALL_ID or an unparseable reply, are logged and not rethrown.
 */
package com.zalnevia.script;

import com.dalteria.helper.common.AbstractBaseAgiScript;
import com.zalnevia.common.Helper;

import java.net.URLEncoder;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class changeLanguage extends AbstractBaseAgiScript {

	private static final Logger logger = Logger.getLogger(changeLanguage.class);

	@Override
	public void service(AgiRequest request, AgiChannel channel) throws AgiException {

		logger.debug("============================start "+Thread.currentThread().getId()+" ============================");
		String cellno = "";
		try {

			cellno = channel.getVariable("DB_CLI");
			cellno=formatCellNumber(cellno);
			// Replaces the first two characters of the formatted number with 0; for example,
			// 923001234567 becomes 03001234567.
			cellno = "0"+cellno.substring(2);

			String callId = URLEncoder.encode(channel.getVariable("CALL_ID").toString(),"UTF-8");
			String uniqueId = channel.getVariable("UNIQUE_CALL_ID") == null ? "" : URLEncoder.encode(channel.getVariable("UNIQUE_CALL_ID"),"UTF-8");
			String subDt = channel.getVariable("LAST_SUB_DT") == null ? "null" : URLEncoder.encode(channel.getVariable("LAST_SUB_DT"),"UTF-8");
			// Null is mapped to empty here, so the check below treats an unset and an empty
			// SELECTED_LANG alike and sends no request for either.
			String lang = channel.getVariable("SELECTED_LANG") == null ? "" : channel.getVariable("SELECTED_LANG");
			
			if(lang!=null && lang.length()>0 && !lang.equals("")){
				
				String apiResponse = Helper.makeWebServiceRequest("update/profile?cellno="+cellno+"&src=IVR&lang="+lang+"&call_id="+callId+"&unique_id="+uniqueId+"&last_sub_dt="+subDt);

				JSONObject userProfile = (JSONObject) new JSONParser().parse(apiResponse);
				
				// If responseCode is absent, get returns null and toString throws into the catch.
				// Any other code is neither logged nor flagged.
				if(userProfile.get("responseCode").toString().equalsIgnoreCase("100")){
					channel.setVariable("IS_AGI_EXECUTED_FINE", "Y");
					logger.info("cellno:"+cellno+", threadID:"+Thread.currentThread().getId()+", selected lang:"+lang+", has been changed");
				}
			}else{
				logger.error("cellno:"+cellno+", threadID:"+Thread.currentThread().getId()+", CANNOT change to null or empty language!!!");
			}
			
		} catch (Exception ex) {
			logger.error("cellno:"+cellno+", threadID:"+Thread.currentThread().getId()+", exception: "+ex.getMessage(), ex);
			
		}finally{
			logger.debug("============================end "+Thread.currentThread().getId()+" ============================");
		}
	}	
}
