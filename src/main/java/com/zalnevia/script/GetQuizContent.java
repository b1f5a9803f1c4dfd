/*
 * Loads the active quiz questions for the caller's language and service from quiz_questions and
 * hands them to the Asterisk dialplan as numbered channel variables. The dialplan reads
 * QUESTION_CNT, then QUESTION_1 to QUESTION_n together with the matching order, id, correct-answer
 * and option-count variables. IS_AGI_EXECUTED_FINE reports whether the whole run finished.
 */
package com.zalnevia.script;

import com.dalteria.helper.DBHelper;
import com.dalteria.helper.common.AbstractBaseAgiScript;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

public class GetQuizContent extends AbstractBaseAgiScript {

    private static final Logger logger = Logger.getLogger(GetQuizContent.class);

    @Override
    public void service(AgiRequest request, AgiChannel channel) throws AgiException {
        logger.debug("========================"
                + "====start " + Thread.currentThread().getId()
                + " ============================");
        String cellno = "";

        try {

            /*####################################################
            * DYNAMIC VARIABLES
            */
            cellno = channel.getVariable("DB_CLI");
            cellno = formatCellNumber(cellno);
            // Drops the first two characters of the formatted number and puts a single "0" in
            // their place, e.g. "923001234567" becomes "03001234567"; a value shorter than two
            // characters throws StringIndexOutOfBoundsException, which the catch block handles.
            cellno = "0" + cellno.substring(2);

            // A missing SRVC_ID, OTHER_SRVC or LANG becomes an empty string, so the query below
            // still runs with "" bound as the filter value instead of failing on null.
            String srvc_id = channel.getVariable("SRVC_ID") == null ? ""
                    : channel.getVariable("SRVC_ID");
            String other_srvc_id = channel.getVariable("OTHER_SRVC") == null ? ""
                    : channel.getVariable("OTHER_SRVC");
            String lang = channel.getVariable("LANG") == null ? ""
                    : channel.getVariable("LANG");
            logger.info("cellno:" + cellno
                    + ", srvc_id: " + srvc_id
                    + ", threadID:" + Thread.currentThread().getId()
                    + ", getting quiz");

            /*####################################################
            * DB VARIABLES
            */
            String sql = "SELECT id, question_file, question_order, "
                    + "total_options, correct_answer  "
                    + "FROM quiz_questions "
                    + "WHERE lang = ? "
                    + "AND srvc_id = ? "
                    + "AND  STATUS = 100 "
                    + "ORDER BY question_order asc ";

            List<Map<String, Object>> quiz_content = DBHelper.getInstance().query(sql, getConnection(), lang, srvc_id);
            // A null result sets the count to zero and returns early, before IS_AGI_EXECUTED_FINE
            // is written, so that variable keeps whatever value the channel already held.
            if (quiz_content == null) {
                channel.setVariable("QUESTION_CNT", "0");
                return;
            }

            /*####################################################
            * ITERATION VARIABLES
            */
            int i = 1;
            // The count is published before the loop so the dialplan knows how many numbered slots
            // to read; numbering starts at 1, so three rows give QUESTION_1 to QUESTION_3 in
            // ascending question_order.
            channel.setVariable("QUESTION_CNT", "" + quiz_content.size());

            for (Map<String, Object> c : quiz_content) {

                logger.info("cellno: " + cellno
                        + ", lang: " + lang
                        + ", crop: " + srvc_id
                        + ", quest_order: " + c.get("question_order")
                        + ", Total Questions: " + quiz_content.size()
                );


                /*####################################################
                 * DB RETURN VARIABLES
                 */
                channel.setVariable("QUESTION_" + i, c.get("question_file").toString());
                // Each column must be non-null, because toString on a null value throws; the catch
                // block then resets QUESTION_CNT to "0" and sets IS_AGI_EXECUTED_FINE to "N",
                // while variables already written for earlier rows stay on the channel.
                channel.setVariable("QUESTION_ORDER_" + i, c.get("question_order").toString());
                channel.setVariable("QUESTION_ID_" + i, c.get("id").toString());
                channel.setVariable("CORRECT_ANSWER_" + i, c.get("correct_answer").toString());
                channel.setVariable("TOTAL_OPTIONS_" + i, c.get("total_options").toString());


                logger.debug("QUESTION_ID_" + i + ":" + c.get("id").toString()
                        + ", QUESTION_" + i + ": " + c.get("question_file").toString()
                        + "CORRECT_ANSWER_" + i + ": " + c.get("correct_answer").toString()
                );
                i++;
            }

            channel.setVariable("IS_AGI_EXECUTED_FINE", "Y");
        }
        catch (Exception ex) {
            logger.error("cellno:" + cellno
                    + ", threadID:" + Thread.currentThread().getId()
                    + ", exception: " + ex.getMessage(), ex);
            // Forcing the count to zero here makes the dialplan skip the questions even when some
            // numbered variables were set before the error.
            channel.setVariable("QUESTION_CNT", "0");
            channel.setVariable("IS_AGI_EXECUTED_FINE", "N");
        }

        logger.debug("============================end " + Thread.currentThread().getId() + " ============================");
    }
}
