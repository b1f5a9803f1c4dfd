/*
 * Looks up the caller's saved quiz bookmark and exposes it to the dialplan. The key is the
 * normalised caller number, SRVC_ID (empty when unset) and LANG, which are the same values
 * BookmarkQuestion stores. IS_AGI_EXECUTED_FINE becomes Y whenever the query runs without error,
 * whether or not a bookmark exists.
 */
package com.zalnevia.script;

import com.dalteria.helper.DBHelper;
import com.dalteria.helper.common.AbstractBaseAgiScript;

import java.util.Map;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

public class CheckQuizBookmarking extends AbstractBaseAgiScript
{

    private static final Logger logger = Logger
            .getLogger(CheckQuizBookmarking.class);

    @Override
    public void service(AgiRequest request, AgiChannel channel) throws AgiException
    {

        logger.debug("============================start "
                + Thread.currentThread().getId() + " ============================");
        String cellno = "", srvcId = "", lang="";

        try
        {
            cellno = channel.getVariable("DB_CLI");
            cellno = formatCellNumber(cellno);
            // Same normalisation as BookmarkQuestion, so "993001234" becomes "03001234" and
            // matches the stored cellno.
            cellno = "0" + cellno.substring(2);

            lang = channel.getVariable("LANG");

            srvcId = channel.getVariable("SRVC_ID") == null ? "" : channel.getVariable("SRVC_ID");

            logger.info("cellno: " + cellno + ", srvc_id: " + channel.getVariable("SRVC_ID") + ", other_srvc: " + channel.getVariable("OTHER_SRVC") + ", srvc_id/other_srvc: " + srvcId);
            
            Map<String, Object> bookmarkInfo =  DBHelper.getInstance().firstRow("SELECT question_file, question_order, counter FROM question_bookmarks WHERE cellno = ? AND srvc_id = ? AND lang = ? ", getConnection(), cellno, srvcId, lang );

            // A null or empty result means there is no bookmark, and HAS_BOOKMARK is then left as
            // the dialplan had it.
            if(bookmarkInfo!= null && bookmarkInfo.size() > 0)
            {
                channel.setVariable("HAS_BOOKMARK", "Y");
                // The resume id comes from the counter column, not question_id. Appending "" turns
                // a null column into the text "null".
                channel.setVariable("RESUMED_QUESTION_ID", bookmarkInfo.get("counter") +"");
                
                channel.setVariable("RESUMED_QUESTION_FILE", bookmarkInfo.get("question_file") +"");
            }
            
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
