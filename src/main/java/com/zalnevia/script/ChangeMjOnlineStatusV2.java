/*
 * Sets the is_mj_online value of the mj_prog row chosen by PROGRAM_ID to the integer in
 * IS_MJ_ONLINE. Parse and database errors are logged with the caller number, the call returns
 * normally, and no channel variable is set.
 */
package com.zalnevia.script;

import com.dalteria.helper.DBHelper;
import com.dalteria.helper.common.AbstractBaseAgiScript;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

public class ChangeMjOnlineStatusV2 extends AbstractBaseAgiScript
{

    private static Logger log = Logger.getLogger(ChangeMjOnlineStatusV2.class);
    /**
     * Static, so it is shared by every instance and thread; each call reassigns it to the same
     * statement text before using it.
     */
    private static String query = "";

    @Override
    public void service(AgiRequest request, AgiChannel channel) throws AgiException
    {

        String cellno = "";
        try
        {
            cellno = channel.getVariable("DB_CLI");
            cellno = formatCellNumber(cellno);
            cellno = "0" + cellno.substring(2);


            // Integer.parseInt throws NumberFormatException for a null or non-numeric variable,
            // and the update is then skipped.
            Integer programId = Integer.parseInt(channel.getVariable("PROGRAM_ID"));
            Integer isMjOnline = Integer.parseInt(channel.getVariable("IS_MJ_ONLINE"));

            log.info(cellno + " UPDATE mj_prog SET is_mj_online = ? WHERE id = ? [ " + isMjOnline + ", " + programId + " ]");
            query = "UPDATE mj_prog SET is_mj_online = ? WHERE id = ?";

            DBHelper.getInstance().executeDml(query, getConnection(), isMjOnline, programId);

        }
        catch (Exception e)
        {
            log.error("Exception" + cellno, e);

        }
    }
}
