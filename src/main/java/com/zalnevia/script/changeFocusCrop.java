/*
 * Handles one FastAGI call that changes the caller's selected service through the profile update
 * web service. It reads the caller number and call identifiers from channel variables and
 * normalizes the number. It sends them with SELECTED_FC as srvc_id and parses the JSON reply.
 * IS_AGI_EXECUTED_FINE is set to Y only when responseCode is 100. Every failure is logged and
 * swallowed, so the dialplan can tell failure only by that variable not being set here.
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

public class changeFocusCrop extends AbstractBaseAgiScript {

	private static final Logger logger = Logger.getLogger(changeFocusCrop.class);

	@Override
	public void service(AgiRequest request, AgiChannel channel) throws AgiException {

		logger.debug("============================start "+Thread.currentThread().getId()+" ============================");
		String cellno = "";
		try {

			cellno = channel.getVariable("DB_CLI");
			cellno=formatCellNumber(cellno);
			// formatCellNumber comes from the base class. This step drops the first two characters
			// of its result and prefixes 0, so 923001234567 becomes 03001234567. A result shorter
			// than two characters throws and is caught below.
			cellno = "0"+cellno.substring(2);

			// A null CALL_ID throws on toString and ends the call in the catch. The other ids fall
			// back to empty, and LAST_SUB_DT falls back to the text null, so the request always
			// carries every parameter.
			String callId = URLEncoder.encode(channel.getVariable("CALL_ID").toString(),"UTF-8");
			String uniqueId = channel.getVariable("UNIQUE_CALL_ID") == null ? "" : URLEncoder.encode(channel.getVariable("UNIQUE_CALL_ID"),"UTF-8");
			String subDt = channel.getVariable("LAST_SUB_DT") == null ? "null" : URLEncoder.encode(channel.getVariable("LAST_SUB_DT"),"UTF-8");
			String newSrvcId = channel.getVariable("SELECTED_FC") == null ? "" : channel.getVariable("SELECTED_FC");
			
			if(newSrvcId!=null && newSrvcId.length()>0 && !newSrvcId.equals("")){
				
				String apiResponse = Helper.makeWebServiceRequest("update/profile?cellno="+cellno+"&src=IVR&call_id="+callId+"&unique_id="+uniqueId+"&last_sub_dt="+subDt+"&srvc_id="+newSrvcId);

				JSONObject userProfile = (JSONObject) new JSONParser().parse(apiResponse);
				
				// A reply without responseCode makes toString throw, which is logged. Any code
				// other than 100 leaves the call with no log line at all.
				if(userProfile.get("responseCode").toString().equalsIgnoreCase("100")){
					channel.setVariable("IS_AGI_EXECUTED_FINE", "Y");
					logger.info("cellno:"+cellno+", threadID:"+Thread.currentThread().getId()+", selected focus crop:"+newSrvcId+", has been changed");
				}
			}else{
				logger.error("cellno:"+cellno+", threadID:"+Thread.currentThread().getId()+", CANNOT change to null or empty focus crop!!!");
			}
			
		} catch (Exception ex) {
			logger.error("cellno:"+cellno+", threadID:"+Thread.currentThread().getId()+", exception: "+ex.getMessage(), ex);
			
		}finally{
			logger.debug("============================end "+Thread.currentThread().getId()+" ============================");
		}
	}	
}
