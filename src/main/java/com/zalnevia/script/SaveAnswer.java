/*
 * Stores one quiz response per call. It reads the question, the correct answer and the caller's
 * choice from channel variables. These are inserted into quiz_responses together with the
 * normalized cell number, language and service id. IS_AGI_EXECUTED_FINE is set to "Y" only after
 * the insert returns; any exception is logged and no flag is set.
 */
package com.zalnevia.script;

import com.dalteria.helper.DBHelper;
import com.dalteria.helper.common.AbstractBaseAgiScript;
import com.zalnevia.common.DBConnectionManager;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

public class SaveAnswer extends AbstractBaseAgiScript {
	/** Logger. */
	private static final Logger logger = Logger.getLogger(SaveAnswer.class);

	@Override
	public void service(AgiRequest request, AgiChannel channel) throws AgiException {
		logger.debug("============================start "+ Thread.currentThread().getId() + " ============================");
		String cellno = "";
		String srvcId = "";
		String questionOrder = "";
		String questionFile = "";
		String query = "";
		String lang = "";
		
		String correctAnswer = "";
		String userAnswer = "";
		String questionId = "";
		String isCorrect = "";
		
		try{
			cellno = channel.getVariable("DB_CLI");	
			cellno = formatCellNumber(cellno);
			// Same normalization as the other scripts: the first two characters are dropped and
			// "0" is prefixed.
			cellno = "0" + cellno.substring(2);		
			lang = channel.getVariable("LANG");	
			// Only SRVC_ID is defaulted, to an empty string; the other variables are passed on as
			// the channel returns them.
			srvcId = channel.getVariable("SRVC_ID")==null?"":channel.getVariable("SRVC_ID");
			questionOrder = channel.getVariable("QUESTION_ORDER");
			// toString() throws if QUESTION_FILE is unset; the catch logs it and no row is
			// written.
			questionFile = channel.getVariable("QUESTION_FILE").toString();
			correctAnswer = channel.getVariable("CORRECT_ANSWER");
			userAnswer = channel.getVariable("USER_CHOICE");
			questionId = channel.getVariable("QUESTION_ID");
			// IS_CORRECT is taken as given; this script does not compare CORRECT_ANSWER with
			// USER_CHOICE itself.
			isCorrect = channel.getVariable("IS_CORRECT");			
			// The placeholder order must match the argument order in the executeDml call below:
			// cellno, lang, srvc_id, question_id, question_file, question_order, correct_answer,
			// user_answer, is_correct.
			query = "INSERT into quiz_responses (cellno, lang, srvc_id, question_id, question_file, question_order, correct_answer, "
					+ "user_answer, is_correct, dt) VALUES ( ?, ?, ?, ?, ?, ? , ?, ?, ?, now()) ";
			// Logs the raw SRVC_ID, which can print null even though srvcId was defaulted to "".
			logger.info("cellno: "+ cellno + ", srvc_id: "+ channel.getVariable("SRVC_ID") );		
			DBHelper.getInstance().executeDml(query, DBConnectionManager.getInstance().getConnection(), 
					cellno, lang,
					srvcId, 
					questionId,
					questionFile,
					questionOrder,
					correctAnswer,
					userAnswer,
					isCorrect);	
	
			channel.setVariable("IS_AGI_EXECUTED_FINE", "Y");
		}catch (Exception ex) {
			logger.error("cellno:" + cellno + ", threadID:" + Thread.currentThread().getId() + ", exception: " + ex.getMessage(), ex);
		} finally {
			logger.debug("============================end "+ Thread.currentThread().getId() + " ============================");
		}
	}
}
