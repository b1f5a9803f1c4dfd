/*
 * Saves a bookmark row for the caller's current content into sub_bookmarks. It gathers the caller
 * number, service id, content details and dates from channel variables, and takes the stage from
 * CURRENT_STAGE, or from TAG_4 when CURRENT_STAGE is missing. The column and placeholder lists
 * depend on AUTO_CALENDER_ENABLED. IS_AGI_EXECUTED_FINE is set to Y only after the insert
 * succeeds; an exception is only logged.
 */
package com.zalnevia.script;

import com.dalteria.helper.DBHelper;
import com.dalteria.helper.common.AbstractBaseAgiScript;
import com.zalnevia.common.DBConnectionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

public class bookmarkContent extends AbstractBaseAgiScript {
	private static final Logger logger = Logger.getLogger(bookmarkContent.class);	

	@Override
	public void service(AgiRequest request, AgiChannel channel) throws AgiException {
		logger.debug("============================start "+Thread.currentThread().getId()+" ============================");
		String tag4 = null;
		String cellno="";
		String srvcId = "";
		String contentName = "";
		String contentDuration = "";
		String contentStartDt = "";
		String contentEndDt = "";
		String currentStage = "";
		String autoCalendarEnabled = "";
		String query="";
		String parenthesis=")";
		String lang ="";
		try
		{
			cellno = channel.getVariable("DB_CLI");
			cellno = formatCellNumber(cellno);
			// Keeps the formatted number from index 2 onward, prefixed with "0". A result shorter
			// than two characters throws and ends in the catch.
			cellno = "0" + cellno.substring(2);
			
			lang = channel.getVariable("LANG");			
			// OTHER_SRVC, when set and non-empty, overrides SRVC_ID as the stored service id.
			srvcId = (channel.getVariable("OTHER_SRVC") == null || channel.getVariable("OTHER_SRVC").isEmpty())?(channel.getVariable("SRVC_ID")):(channel.getVariable("OTHER_SRVC"));
			// A missing or non-numeric CONTENT_ID, or a missing CONTENT_NAME or CONTENT_DURATION
			// on the next lines, throws and skips the insert.
			Integer contentId = Integer.parseInt(channel.getVariable("CONTENT_ID"));
			contentName = channel.getVariable("CONTENT_NAME").toString();
			contentDuration = channel.getVariable("CONTENT_DURATION").toString();
			currentStage = (channel.getVariable("CURRENT_STAGE") == null || channel.getVariable("CURRENT_STAGE").isEmpty())?null:channel.getVariable("CURRENT_STAGE");
			contentStartDt = (channel.getVariable("CONTENT_START_DT") == null || channel.getVariable("CONTENT_START_DT").isEmpty())?null:channel.getVariable("CONTENT_START_DT");
			contentEndDt = (channel.getVariable("CONTENT_END_DT") == null || channel.getVariable("CONTENT_END_DT").isEmpty())?null:channel.getVariable("CONTENT_END_DT");
			autoCalendarEnabled = channel.getVariable("AUTO_CALENDER_ENABLED")==null?"":channel.getVariable("AUTO_CALENDER_ENABLED");
			
			tag4 = (channel.getVariable("TAG_4") == null || channel.getVariable("TAG_4").isEmpty())?null:channel.getVariable("TAG_4");
			// When both CURRENT_STAGE and TAG_4 are absent, the stage stays null.
			if(currentStage == null || currentStage.isEmpty())
			{
				logger.info("cellno: "+cellno+", tag_4: "+tag4+", tag_5 is null/empty.");
				currentStage = tag4;
			}
			else
			{
				logger.info("cellno: "+cellno+", tag_4: "+tag4+", tag_5: "+currentStage);
			}
			
			List<Object> params = new ArrayList<Object>(Arrays.asList(cellno, srvcId, contentId, contentName, contentDuration, contentStartDt, contentEndDt));
			// With "N", columns get ", current_stage, lang " and values end ", ?, ?)", giving 9
			// parameters. With "Y" or any other value, they get ", lang " and ", ?)", giving 8.
			if(autoCalendarEnabled.equals("N") )
			{
				query =", current_stage";
				parenthesis = ", ?)";
				// String.valueOf stores a null stage as the text "null".
				params.add(String.valueOf(currentStage));
			}	
			else if(autoCalendarEnabled.equals("Y"))	
			{
				query="";
				parenthesis = ")";
			}
			// lang is appended in every mode, so it is always the last column and the last
			// parameter.
			query +=", lang ";
			parenthesis = parenthesis.replace(")", ", ?)");
			params.add(String.valueOf(lang));
			
			logger.info
			(
					"cellno: "+cellno
					+", srvc_id: "+channel.getVariable("SRVC_ID")
					+", other_srvc: "+channel.getVariable("OTHER_SRVC")
					+"srvc_id/other_srvc: "+srvcId
					+", auto_calender: "+ autoCalendarEnabled
			 );
						
			
			// id is given as null and dt as now(). The parameter order follows the column list,
			// with current_stage, when present, placed before lang.
			DBHelper.getInstance().executeDml("INSERT INTO sub_bookmarks (id, cellno, srvc_id, content_id, content_file_name, duration, dt, start_dt, end_dt "+query+") VALUES (null, ?, ?, ?, ?, ?, now(), ?, ?"+parenthesis,
								DBConnectionManager.getInstance().getConnection(),
								params.toArray());
						
			channel.setVariable("IS_AGI_EXECUTED_FINE", "Y");
		}
		catch(Exception ex)
		{
			logger.error("cellno:"+cellno + ", threadID:"+Thread.currentThread().getId()+", exception: "+ ex.getMessage(),ex);
		}
		finally 
		{
			logger.debug("============================end "+Thread.currentThread().getId()+" ============================");
		}

	}

}
