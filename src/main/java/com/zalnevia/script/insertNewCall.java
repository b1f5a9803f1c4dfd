/*
 * Records the start of an incoming call: it normalizes the caller number from DB_CLI the same way
 * the user lookup does, inserts it with the call's UNIQUE_CALL_ID into incoming_calls, and returns
 * the generated row id to the dialplan as CALL_ID.
 */
package com.zalnevia.script;

import com.dalteria.helper.DBHelper;
import com.dalteria.helper.common.AbstractBaseAgiScript;
import com.zalnevia.common.DBConnectionManager;

import java.util.List;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

public class insertNewCall extends AbstractBaseAgiScript {

    private static final Logger logger = Logger.getLogger(insertNewCall.class);
    @Override
    /**
     * 功能说明：插入新的来电信息。<br>
     */
    public void service(final AgiRequest request, final AgiChannel channel) throws AgiException {
        logger.debug("============================start " + Thread.currentThread().getId() + " ============================");
        String cellno = "";
        Integer latestId = -1;
        try {
            cellno = channel.getVariable("DB_CLI");
            cellno = formatCellNumber(cellno);
            cellno = "0" + cellno.substring(2);
            
            String uniqueId = channel.getVariable("UNIQUE_CALL_ID");
            // A missing UNIQUE_CALL_ID is stored as an empty string instead of null.
            uniqueId = uniqueId==null?"":channel.getVariable("UNIQUE_CALL_ID");
            
            logger.info("cellno:" + cellno + ", threadID:" + Thread.currentThread().getId() + ", inserting incoming call");
            List<Object> keys = DBHelper.getInstance().insert("INSERT INTO incoming_calls (id, cellno, unique_id, start_dt) VALUES (null, ?, ?, now())", DBConnectionManager.getInstance().getConnection(), cellno, uniqueId);
            // The first generated key is converted through its text form into a long and then
            // narrowed to an int; a key of 42 yields 42.
            latestId = Long.valueOf(""+keys.get(0)).intValue();
            // CALL_ID and IS_AGI_EXECUTED_FINE "Y" are set only for a positive id. Otherwise, or
            // after any exception, both stay unset.
            if(latestId>0){
            	channel.setVariable("CALL_ID", ""+latestId);
                channel.setVariable("IS_AGI_EXECUTED_FINE", "Y");
            }

        } catch (Exception ex) {
            // The exception is logged with its stack trace and swallowed, so the call proceeds
            // without CALL_ID.
            logger.error("cellno:" + cellno + ", threadID:" + Thread.currentThread().getId() + ", exception: " + ex.getMessage(), ex);
        } finally {
            logger.debug("============================end " + Thread.currentThread().getId() + " ============================");
        }
    }
}
