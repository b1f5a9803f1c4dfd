/*
 * Looks up the active answer options of one quiz question in quiz_options and passes their file
 * names to the dialplan as OPTION_1 through OPTION_n, with OPTIONS_CNT holding n. The question is
 * chosen by the QUESTION_ID channel variable. IS_AGI_EXECUTED_FINE reports whether the run
 * finished.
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

public class GetQuizOptions extends AbstractBaseAgiScript {

    private static final Logger logger = Logger.getLogger(GetQuizOptions.class);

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
            // Same normalisation as in the other scripts: the first two characters are replaced by
            // a single "0"; here cellno is only used in log lines.
            cellno = "0" + cellno.substring(2);
            // Unlike SRVC_ID and LANG, QUESTION_ID is not given a default, so whatever getVariable
            // returned, including null, is passed to the query.
            String questionId = channel.getVariable("QUESTION_ID");
            String srvc_id = channel.getVariable("SRVC_ID") == null ? ""
                    : channel.getVariable("SRVC_ID");
            String lang = channel.getVariable("LANG") == null ? ""
                    : channel.getVariable("LANG");

            logger.info("cellno:" + cellno
                    + ", question id: " + questionId
                    + ", srvc_id: " + srvc_id
                    + ", threadID:" + Thread.currentThread().getId()
                    + ", getting quiz options");

            /*####################################################
            * DB VARIABLES
            */
            String sql = "SELECT option_file  "
                    + "FROM quiz_options "
                    + "WHERE question_id = ? "
                    + "AND  status = 100 "
                    + "ORDER BY option_order asc ";

            List<Map<String, Object>> question_options = DBHelper.getInstance().query(sql, getConnection(), questionId);
            // A null result publishes zero options and returns before IS_AGI_EXECUTED_FINE is
            // written.
            if (question_options == null) {
                channel.setVariable("OPTIONS_CNT", "0");
                return;
            }

            /*####################################################
            * ITERATION VARIABLES
            */
            int i = 1;
            // Options are numbered from 1 in ascending option_order, e.g. four rows give OPTION_1
            // to OPTION_4 and OPTIONS_CNT "4".
            channel.setVariable("OPTIONS_CNT", "" + question_options.size());

            for (Map<String, Object> c : question_options) {
                // A null option_file makes toString throw; the catch block then sets OPTIONS_CNT
                // to "0" and IS_AGI_EXECUTED_FINE to "N", and OPTION_i values already written stay
                // in place.
                logger.info("cellno: " + cellno
                        + ", Total Options: " + question_options.size()
                );

                /*####################################################
                 * DB RETURN VARIABLES
                 */
                channel.setVariable("OPTION_" + i, c.get("option_file").toString());
                i++;
            }

            channel.setVariable("IS_AGI_EXECUTED_FINE", "Y");
        }
        catch (Exception ex) {
            logger.error("cellno:" + cellno
                    + ", threadID:" + Thread.currentThread().getId()
                    + ", exception: " + ex.getMessage(), ex);
            channel.setVariable("OPTIONS_CNT", "0");
            channel.setVariable("IS_AGI_EXECUTED_FINE", "N");
        }

        logger.debug("============================end " + Thread.currentThread().getId() + " ============================");
    }
}
