/*
 * Saves the caller's current quiz position from dialplan variables into question_bookmarks so that
 * a later call can resume from it. The caller number is normalised, the other values are read from
 * the channel, and one upsert writes them all. IS_AGI_EXECUTED_FINE is set to Y only when every
 * step succeeds; any failure is logged and leaves that flag as it was.
 */
package com.zalnevia.script;

import com.dalteria.helper.DBHelper;
import com.dalteria.helper.common.AbstractBaseAgiScript;
import com.zalnevia.common.DBConnectionManager;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

public class BookmarkQuestion extends AbstractBaseAgiScript
{

    private static final Logger logger = Logger
            .getLogger(BookmarkQuestion.class);

    @Override
    public void service(AgiRequest request, AgiChannel channel) throws AgiException
    {

        logger.debug("============================start "
                + Thread.currentThread().getId() + " ============================");
        String cellno = "", srvcId = "", questionId = "", questionOrder = "", questionFile = "", query = "", lang = "", counter = "" ;

        try
        {
            cellno = channel.getVariable("DB_CLI");
            cellno = formatCellNumber(cellno);
            // Drops the first two characters of the formatted number and prefixes 0, so
            // "993001234" becomes "03001234"; a result shorter than two characters throws into the
            // catch.
            cellno = "0" + cellno.substring(2);

            lang = channel.getVariable("LANG");

            // A missing SRVC_ID becomes the empty string, the same rule CheckQuizBookmarking uses
            // when it builds its lookup key.
            srvcId = channel.getVariable("SRVC_ID") == null ? "" : channel.getVariable("SRVC_ID");
            questionId = channel.getVariable("QUESTION_ID");
            questionOrder = channel.getVariable("QUESTION_ORDER");
            // If QUESTION_FILE is unset, toString throws here and no row is written.
            questionFile = channel.getVariable("QUESTION_FILE").toString();
            counter = channel.getVariable("COUNTER");

            logger.info("cellno: " + cellno + ", srvc_id: " + channel.getVariable("SRVC_ID")+ ", other_srvc: " + channel.getVariable("OTHER_SRVC") + "srvc_id/other_srvc: "+srvcId );
           
            // The arguments below fill the seven VALUES placeholders and then the six UPDATE
            // placeholders, so every value except cellno is passed twice. When the insert collides
            // on a unique key, the existing row takes the same values and a fresh dt.
            query = "INSERT into question_bookmarks (cellno, lang, srvc_id, question_id, question_file, question_order, counter, dt) VALUES ( ?, ?, ?, ?, ?, ? , ?, now()) ON DUPLICATE KEY UPDATE lang= ?, srvc_id = ?, question_id= ? , question_file= ?, question_order=?, counter=?, dt = now() " ;
            DBHelper.getInstance().executeDml(query, DBConnectionManager.getInstance().getConnection(), cellno, lang, srvcId, questionId, questionFile, questionOrder, counter, lang, srvcId, questionId, questionFile, questionOrder, counter);
            channel.setVariable("IS_AGI_EXECUTED_FINE", "Y");


        }
        catch (Exception ex)
        {
            logger.error("cellno:" + cellno + ", threadID:"
                    + Thread.currentThread().getId() + ", exception: " + ex.getMessage(), ex);
        }
        finally
        {
            logger.debug("============================end "
                    + Thread.currentThread().getId() + " ============================");
        }
    }
}
