/*
 * Finds the caller's newest bookmark in sub_bookmarks for the current service and language, and
 * passes it to the dialplan so playback can resume. AUTO_CALENDER_ENABLED chooses the extra
 * filter. Y keeps rows whose start_dt to end_dt window contains now, N keeps rows at the current
 * stage, and any other value adds no filter. RESUME is set to N and switched to Y with the
 * RESUMED_* variables when a row is found. IS_AGI_EXECUTED_FINE is set to Y whenever the lookup
 * completes without an exception, found or not.
 */
package com.zalnevia.script;

import com.dalteria.helper.DBHelper;
import com.dalteria.helper.common.AbstractBaseAgiScript;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

public class checkBookmarking extends AbstractBaseAgiScript {

	private static final Logger logger = Logger.getLogger(checkBookmarking.class);

	@Override
	public void service(AgiRequest request, AgiChannel channel) throws AgiException {
		logger.debug("============================start "+Thread.currentThread().getId()+" ============================");
		String cellno = "";
		String query = "";
		String lang = "";
		try {
			cellno = channel.getVariable("DB_CLI");		
			cellno=formatCellNumber(cellno);
			cellno = "0"+cellno.substring(2);
			lang = channel.getVariable("LANG");
	
			String currentStage = channel.getVariable("CURRENT_STAGE")!=null && !channel.getVariable("CURRENT_STAGE").isEmpty() ? 
					channel.getVariable("CURRENT_STAGE") : null;
			String tag4 = channel.getVariable("TAG_4")!=null && !channel.getVariable("TAG_4").isEmpty() ? 
					channel.getVariable("TAG_4") : null;
			
			// A non-empty OTHER_SRVC overrides SRVC_ID. If OTHER_SRVC is empty and SRVC_ID is
			// unset, null is bound for srvc_id.
			String srvcId = channel.getVariable("OTHER_SRVC")!=null && !channel.getVariable("OTHER_SRVC").isEmpty() ? 
					channel.getVariable("OTHER_SRVC") : channel.getVariable("SRVC_ID");			
			String autoCalendarEnabled = channel.getVariable("AUTO_CALENDER_ENABLED") == null ? "" : 
				channel.getVariable("AUTO_CALENDER_ENABLED");
			
			// With no CURRENT_STAGE, TAG_4 stands in as the stage, and it may itself be null.
			if(currentStage != null && !currentStage.isEmpty()){
				logger.info("cellno: "+cellno+", tag_4: "+tag4+", tag_5: "+currentStage);
			}else{
				logger.info("cellno: "+cellno+", tag_4: "+tag4+", tag_5 is null/empty.");
				currentStage = tag4;
			}
			// query parameters bound in order of the placeholders
			List<Object> params = new ArrayList<Object>();
			// The order of params must match the order of the ? placeholders in the final SQL. Y
			// adds none, giving cellno, srvcId, lang. N adds the stage, giving cellno, srvcId,
			// currentStage, lang.
			params.add(cellno);
			params.add(srvcId);
			if(autoCalendarEnabled.equals("Y")){
				query = " AND (NOW() BETWEEN `start_dt` AND `end_dt`) ";
			}else if(autoCalendarEnabled.equals("N")){
				query = "AND current_stage = ?";
				params.add(currentStage);
			}
			
			// The language filter is always appended. With neither Y nor N, query holds only this
			// clause.
			query += " AND lang = ? ";
			params.add(lang);

			logger.info("cellno: "+cellno+", srvc_id: "+channel.getVariable("SRVC_ID")+", other_srvc: "+channel.getVariable("OTHER_SRVC")+
					", srvc_id/other_srvc: "+srvcId+", auto_calender: "+autoCalendarEnabled);
			
			// duration-0 forces a numeric value, and negatives are clamped to 0. Sorting by dt
			// descending puts the most recent matching bookmark first.
			Map<String,Object> bookmarkInfo = DBHelper.getInstance().firstRow("SELECT content_id, content_file_name, "
					+ "IF(duration-0 < 0, 0, duration-0) as duration FROM sub_bookmarks WHERE cellno = ? AND srvc_id = ? "
					+query+" order by dt desc", getConnection(),params.toArray());
			
			// RESUME is reset before the check, so it reads N whenever no row matches.
			channel.setVariable("RESUME", "N");
			
			if(bookmarkInfo!=null && bookmarkInfo.size()>0){
				channel.setVariable("RESUME", "Y");
				// Concatenating with an empty string turns a null column into the text null rather
				// than leaving the variable unset.
				channel.setVariable("RESUMED_CONTENT_ID", bookmarkInfo.get("content_id")+"");
				channel.setVariable("RESUMED_CONTENT", bookmarkInfo.get("content_file_name")+"");
				channel.setVariable("RESUMED_CONTENT_DURATION", bookmarkInfo.get("duration")+"");
			}
			channel.setVariable("IS_AGI_EXECUTED_FINE", "Y");
			
		} catch (Exception ex) {
			logger.error("cellno:"+cellno+", threadID:"+Thread.currentThread().getId()+", exception: "+ex.getMessage(), ex);
		}finally{
			
			logger.debug("============================end "+Thread.currentThread().getId()+" ============================");
		}
	}
}
