/*
 * Records how long a caller stayed in a live show once the call ends. It writes the duration to
 * the caller's program entry and closes the statistics row for this call. All inputs come from
 * channel variables set earlier in the call, and nothing is written back to the channel.
 */
package com.zalnevia.script;

import com.dalteria.helper.DBHelper;
import com.dalteria.helper.common.AbstractBaseAgiScript;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

public class HangUpSavingLiveShowV2 extends AbstractBaseAgiScript {

    private static Logger logger = Logger.getLogger(HangUpSavingLiveShowV2.class);

    @Override
    public void service(AgiRequest request, AgiChannel channel)
            throws AgiException {
        String cellno = "";

        try {

            /* #######################################################
             * DYNAMIC VARIABLES
             */
            cellno = channel.getVariable("DB_CLI");
            cellno = formatCellNumber(cellno);
            cellno = "0" + cellno.substring(2);

            // All four parses must succeed; a missing or non-numeric variable throws
            // NumberFormatException, which is only logged, so neither update runs.
            Integer secondsSpentInLiveShow = Integer.parseInt(channel.getVariable("SECONDS_SPENT"));
            Integer programId = Integer.parseInt(channel.getVariable("PROGRAM_ID"));
            Integer callerType = Integer.parseInt(channel.getVariable("CALLER_TYPE"));
            Integer statsRecordId = Integer.parseInt(channel.getVariable("STATS_RECORD_ID"));


            logger.info("cellno:" + cellno
                    + ", seconds_spent_in_live_show:" + secondsSpentInLiveShow
                    + ", callerType:" + callerType
                    + ", statsRecordId:" + statsRecordId);

            /* #######################################################
             * STATIC VARIABLES
             */

            // update programmed caller for last_call_duration
            String query = "UPDATE mj_prog_callers SET last_call_duration = ? "
                    + "WHERE cellno = ? AND prog_id = ?";
            // The cellno bound here is the normalised leading-zero form, so it matches a row only
            // if mj_prog_callers stores numbers in that same form.
            DBHelper.getInstance().executeDml(query, getConnection(), secondsSpentInLiveShow, cellno, programId);

            // update call stats record
            query = "UPDATE mj_show_calls SET end_dt=NOW(), call_duration = ? WHERE id = ?";
            // Runs only after the first update; if that one throws, control goes to the catch
            // block and this statistics row is not updated.
            DBHelper.getInstance().executeDml(query, getConnection(), secondsSpentInLiveShow, statsRecordId);
        }
        catch (Exception e) {
            logger.error("Exception:" + cellno, e);
        }
    }
}
