/*
 * Looks up one survey menu node and hands its fields to the dialplan as channel variables. The
 * four AGI request parameters choose the row through a single conditional query run on the
 * inherited getConnection(). The first matching row's columns become CONTENT_ID, MENU_FILE, TYPE
 * and the rest. Both the found and the not-found outcomes set IS_AGI_EXECUTED_FINE to Y, and an
 * exception only logs.
 */
package com.zalnevia.script;

import com.dalteria.helper.DBHelper;
import com.dalteria.helper.common.AbstractBaseAgiScript;

import java.util.Map;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

public class getSurveyMenu extends AbstractBaseAgiScript {

    private static final Logger logger = Logger.getLogger(getSurveyMenu.class);	
	
	@Override
	public void service(AgiRequest request, AgiChannel channel)
			throws AgiException {
		logger.debug("============================start "+Thread.currentThread().getId()+" ============================");
		
		String cellno = "";
		String surveyId = "";
		String parentId = "";
		String dtmf = "";
		
		try{
			// A missing parameter makes toString() throw a NullPointerException, which is caught
			// below.
			cellno = request.getParameter("cellno").toString();
			surveyId = request.getParameter("survey_id").toString();
			parentId = request.getParameter("parent_id").toString();
			dtmf = request.getParameter("dtmf").toString();
			logger.info("cellno: "+cellno+", surveyId: "+surveyId+", parentId: "+parentId+", dtmf: "+dtmf);
			StringBuilder sb = new StringBuilder();
			// The WHERE clause picks one of three lookups. When parent_id and dtmf are both empty,
			// it selects by id=survey_id. When only dtmf is empty, it selects by parent_id.
			// Otherwise it selects the child of parent_id reached by that dtmf: parent_id=5 and
			// dtmf=2 match the row with dtmf 2 under parent 5.
			sb.append("SELECT id, menu_file, `type`, sub_count, welcome_file, ending_file, IFNULL(`correct_option`, '') correct_option, IFNULL(`incorrect_option`, '') incorrect_option FROM survey WHERE ")
			.append("IF(?='' AND ?='', ")
			.append("id=?,")
			.append(" IF(?='', ")
			.append("parent_id = ?,")
			.append("(dtmf = ? AND parent_id = ?)")
			.append("))");
			// The seven bind values follow the placeholder order of the query text exactly.
			// Reordering either side changes which values each branch tests.
			Map<String, Object> surveyContents = DBHelper.getInstance().firstRow(sb.toString(), getConnection(), parentId, dtmf, surveyId, dtmf, parentId, dtmf, parentId);			
			if(surveyContents != null && surveyContents.size() > 0){
				// String concatenation turns a SQL NULL in these columns into the text "null".
				// correct_option and incorrect_option are wrapped in IFNULL, so they arrive as
				// empty strings instead.
				channel.setVariable("CONTENT_ID", ""+surveyContents.get("id"));
				channel.setVariable("MENU_FILE", ""+surveyContents.get("menu_file"));
				channel.setVariable("WELCOME_FILE", ""+surveyContents.get("welcome_file"));
				channel.setVariable("ENDING_FILE", ""+surveyContents.get("ending_file"));
				
				channel.setVariable("TYPE", ""+surveyContents.get("type"));
				channel.setVariable("SUB_COUNT", ""+surveyContents.get("sub_count"));
				channel.setVariable("CORRECT_OPTION", ""+surveyContents.get("correct_option"));
				channel.setVariable("INCORRECT_OPTION", ""+surveyContents.get("incorrect_option"));
				
				channel.setVariable("IS_AGI_EXECUTED_FINE", "Y");
			}else{
				// When no row matches, INCORRECT_OPTION is set to Y while the script still reports
				// that it executed fine.
				channel.setVariable("INCORRECT_OPTION", "Y");
				channel.setVariable("IS_AGI_EXECUTED_FINE", "Y");
			}
		}catch(Exception e){
			logger.error("cellno:"+cellno+", threadID:"+Thread.currentThread().getId()+", exception: "+e.getMessage(), e);
		} 		
		
	}
}
