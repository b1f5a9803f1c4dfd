/*
 * Stores the caller's chosen location as their tehsil through the profile update web service. It
 * follows the same steps as the other profile changes: normalize the number, encode the call ids,
 * send SELECTED_LOC, and mark IS_AGI_EXECUTED_FINE as Y when the JSON responseCode is 100. Empty
 * selections and all exceptions are only logged.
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

public class changeLocation extends AbstractBaseAgiScript {

	private static final Logger logger = Logger.getLogger(changeLocation.class);

	@Override
	public void service(AgiRequest request, AgiChannel channel) throws AgiException {

		logger.debug("============================start "+Thread.currentThread().getId()+" ============================");
		String cellno = "";
		try {

			cellno = channel.getVariable("DB_CLI");
			cellno=formatCellNumber(cellno);
			// For example, a formatted number 923001234567 becomes 03001234567; input shorter than
			// two characters throws here.
			cellno = "0"+cellno.substring(2);

			String callId = URLEncoder.encode(channel.getVariable("CALL_ID").toString(),"UTF-8");
			String uniqueId = channel.getVariable("UNIQUE_CALL_ID") == null ? "" : URLEncoder.encode(channel.getVariable("UNIQUE_CALL_ID"),"UTF-8");
			String subDt = channel.getVariable("LAST_SUB_DT") == null ? "null" : URLEncoder.encode(channel.getVariable("LAST_SUB_DT"),"UTF-8");
			
			// An unset SELECTED_LOC becomes empty, so the test below skips the request for it.
			String newLocation = channel.getVariable("SELECTED_LOC") == null ?
					"" : channel.getVariable("SELECTED_LOC");
			
			if(newLocation!=null && newLocation.length()>0 && !newLocation.equals("")){
				
				// 'd' is a char literal, which string concatenation appends as the letter d, so
				// the URL ends with has_selected_loc=d. The location is appended without URL
				// encoding.
				String apiResponse = Helper.makeWebServiceRequest("update/profile?cellno="+cellno+"&src=IVR&call_id="+callId+"&unique_id="+uniqueId+"&last_sub_dt="+subDt+"&tehsil="+newLocation+"&has_selected_loc="+'d');

				JSONObject userProfile = (JSONObject) new JSONParser().parse(apiResponse);
				
				// Only code 100 sets the flag; a missing responseCode throws on toString and is
				// logged by the catch.
				if(userProfile.get("responseCode").toString().equalsIgnoreCase("100")){
					channel.setVariable("IS_AGI_EXECUTED_FINE", "Y");
					logger.info("cellno:"+cellno+", threadID:"+Thread.currentThread().getId()+", selected location:"+newLocation+", has been changed");
				}
			}else{
				logger.error("cellno:"+cellno+", threadID:"+Thread.currentThread().getId()+", CANNOT change to null or empty location!!!");
			}
			
		} catch (Exception ex) {
			logger.error("cellno:"+cellno+", threadID:"+Thread.currentThread().getId()+", exception: "+ex.getMessage(), ex);
		}finally{
			logger.debug("============================end "+Thread.currentThread().getId()+" ============================");
		}
	}
}
