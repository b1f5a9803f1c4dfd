/*
 * Changes the caller's bc mode and alert type through the update/profile web service. The request
 * is sent only when both SELECTED_BC_MODE and SELECTED_ALERT_TYPE are non-empty.
 * IS_AGI_EXECUTED_FINE becomes Y only when the JSON reply has responseCode 100. Any other reply,
 * or any exception, leaves the variable unset.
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

public class changeAlertType extends AbstractBaseAgiScript 
{
	private static final Logger logger = Logger.getLogger(changeAlertType.class);
	
	@Override
	public void service(AgiRequest request, AgiChannel channel) throws AgiException 
	{
		logger.debug("============================start "+Thread.currentThread().getId()+" ============================");
		String cellno = "";
		try
		{
			cellno = channel.getVariable("DB_CLI");
			cellno = formatCellNumber(cellno);
			cellno = "0" + cellno.substring(2);
			// CALL_ID must be set, because toString on a missing value throws. CALL_ID,
			// UNIQUE_CALL_ID and LAST_SUB_DT are URL-encoded before they go into the query string.
			String callId = URLEncoder.encode(channel.getVariable("CALL_ID").toString(),"UTF-8");
			String uniqueId = channel.getVariable("UNIQUE_CALL_ID")==null ? "" : URLEncoder.encode(channel.getVariable("UNIQUE_CALL_ID"),"UTF-8");
			// A missing LAST_SUB_DT is sent as the literal text "null".
			String subDt = channel.getVariable("LAST_SUB_DT") == null?"null":URLEncoder.encode(channel.getVariable("LAST_SUB_DT"),"UTF-8");			
			String newBcMode = channel.getVariable("SELECTED_BC_MODE")==null?"":channel.getVariable("SELECTED_BC_MODE");
			String newAlertMode = channel.getVariable("SELECTED_ALERT_TYPE")==null?"":channel.getVariable("SELECTED_ALERT_TYPE");
			
			if(newBcMode!=null && newBcMode.length()>0 && !newBcMode.equals("") && newAlertMode!=null && newAlertMode.length()>0 && !newAlertMode.equals(""))
			{
				String apiResponse = Helper.makeWebServiceRequest("update/profile?cellno="+cellno+"&src=IVR&call_id="+callId+"&unique_id="+uniqueId+"&last_sub_dt="+subDt+"&bc_mode="+newBcMode+"&alert_type="+newAlertMode);
				JSONObject userProfile = (JSONObject) new JSONParser().parse(apiResponse);
				// Comparing toString with equalsIgnoreCase accepts 100 whether the JSON holds it
				// as a number or as a string. A reply without responseCode throws and ends in the
				// catch.
				if(userProfile.get("responseCode").toString().equalsIgnoreCase("100"))
				{
					channel.setVariable("IS_AGI_EXECUTED_FINE", "Y");
					logger.info("cellno:"+cellno + ", threadID:"+Thread.currentThread().getId()+", bc_mode:"+newBcMode+ ", alert_type:" +newAlertMode +" has been changed");
				}			
			}
			else
			{
				logger.info("cellno:"+cellno + ", threadID:"+Thread.currentThread().getId()+", CANNOT change to null or empty bc mode/alert type!!!");
			}
		}
		catch(Exception ex)
		{
			logger.error("cellno:"+cellno + ", threadID:"+Thread.currentThread().getId()+", exception: "+ ex.getMessage(),ex);
		}
		finally {

			logger.debug("============================end "+Thread.currentThread().getId()+" ============================");
		}

	}
}
