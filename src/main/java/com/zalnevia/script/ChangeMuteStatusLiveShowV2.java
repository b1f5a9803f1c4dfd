/*
 * Stores a live-show caller's mute state in the mj_prog_callers row that matches the normalised
 * caller number and PROGRAM_ID. IS_MUTE_STATUS_AGI is set to OK on success; errors are logged and
 * leave it unset.
 */
package com.zalnevia.script;

import com.dalteria.helper.DBHelper;
import com.dalteria.helper.common.AbstractBaseAgiScript;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

public class ChangeMuteStatusLiveShowV2 extends AbstractBaseAgiScript
{

    private static Logger log = Logger.getLogger(ChangeMuteStatusLiveShowV2.class);

    @Override
    public void service(AgiRequest request, AgiChannel channel) throws AgiException
    {

        String cellno = "";

        try
        {
            cellno = channel.getVariable("DB_CLI");
            cellno = formatCellNumber(cellno);
            cellno = "0" + cellno.substring(2);

            String muteStatusDescription = channel.getVariable("MUTE_STATUS_DESCRIPTION");
            // Only the exact text UNMUTE maps to -100, and every other value, including an empty
            // string, stores 100. A null description throws here.
            Integer isMuteStatus = muteStatusDescription.equals("UNMUTE") ? -100 : 100;
            Integer programId = Integer.parseInt(channel.getVariable("PROGRAM_ID"));
            String query;


            if (muteStatusDescription.equals("UNMUTE"))
            {
                // Unmuting also adds one to cnt_unmute on every UNMUTE call, even when the stored
                // state is already -100.
                query = "UPDATE mj_prog_callers SET is_mute = ?, cnt_unmute = (cnt_unmute + 1) WHERE cellno = ? AND prog_id = ?";
            }
            else
            {
                query = "UPDATE mj_prog_callers SET is_mute = ? WHERE cellno = ? AND prog_id = ?";
            }

            // Both query forms take their placeholders in the same order: mute value, cellno,
            // prog_id.
            DBHelper.getInstance().executeDml(query, getConnection(), isMuteStatus, cellno, programId);

            channel.setVariable("IS_MUTE_STATUS_AGI", "OK");
        }
        catch (Exception e)
        {
            log.error("cellno:" + cellno + " Exception", e);

        }
    }
}
