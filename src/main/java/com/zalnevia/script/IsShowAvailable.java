/*
 * Decides whether a caller can join the live show that is running now and in which role, reporting
 * the result through channel variables. The service method chains three lookups in order: the
 * current program, then the caller's type for that program, then, for guests and listeners only,
 * whether the host is online, stopping at the first negative or failed step. The helpers report
 * results as codes instead of throwing: -100 means no and -200 means a DatabaseException, while a
 * positive result is a program id, a caller type of 100, 200 or 300, or 100 for an online host.
 * service maps these codes onto PROGRAM_ID, IS_PROGRAM_AVAILABLE, CALLER_TYPE, IS_MJ_AVAILABLE,
 * IS_LIVE_SHOW_DTMF_2_ENABLED and AGI_STATUS, which it only ever sets to "ERROR".
 */
package com.zalnevia.script;

import com.dalteria.helper.DBHelper;
import com.dalteria.helper.DatabaseException;
import com.dalteria.helper.common.AbstractBaseAgiScript;

import java.util.Map;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

public class IsShowAvailable extends AbstractBaseAgiScript {

    private static Logger log = Logger
            .getLogger(IsShowAvailable.class);

    @Override
    public void service(AgiRequest request, AgiChannel channel)
            throws AgiException {
        String cellno = "";
        try {

            /*#####################################################################################################
            * DYNAMIC VARIABLES
            */
            cellno = channel.getVariable("DB_CLI");
            cellno = formatCellNumber(cellno);
            cellno = "0" + cellno.substring(2);

            // The -500 starting values are overwritten before they are read.
            Integer callerType = -500;
            Integer programId = -500;
            Integer is_mj_available = -500;

            programId = getScheduledProgramId(cellno);
            // Any non-positive id counts as no program: -100 (no row in the time window) is a
            // normal outcome, while -200 or any other value also sets AGI_STATUS to ERROR; in both
            // cases PROGRAM_ID ends up as "-100".
            if (programId <= 0) {
                if (programId == -100) {
                    log.info(cellno
                            + " no_program_available: available_programId:"
                            + programId + ", IS_PROGRAM_AVAILABLE: NO");
                    channel.setVariable("IS_PROGRAM_AVAILABLE", "NO"); // channel variable
                    channel.setVariable("PROGRAM_ID", programId.toString());
                } else {
                    log.info(cellno + " available_programId:" + programId
                            + ", IS_PROGRAM_AVAILABLE: NO");
                    channel.setVariable("IS_PROGRAM_AVAILABLE", "NO"); // channel variable
                    channel.setVariable("PROGRAM_ID", "-100");
                    channel.setVariable("AGI_STATUS", "ERROR");
                }
                return;
            } else {
                log.info(cellno + " available_programId:" + programId
                        + ", IS_PROGRAM_AVAILABLE: YES");
                channel.setVariable("IS_PROGRAM_AVAILABLE", "YES"); // channel variable
                channel.setVariable("PROGRAM_ID", programId.toString());
            }

            // Any code other than 100, 200 or 300, in practice -200 from a DatabaseException, is
            // reported as CALLER_TYPE -100 with AGI_STATUS ERROR and ends the checks.
            callerType = getCallerType(cellno, programId);
            if (callerType == 100) {
                log.info(cellno + " caller_status:" + callerType + ", MJ");
                channel.setVariable("CALLER_TYPE", "100"); // channel
                // variable
            } else if (callerType == 200) {
                log.info(cellno + " caller_status:" + callerType + ", Guest");
                channel.setVariable("CALLER_TYPE", "200"); // channel
                // variable
            } else if (callerType == 300) {
                log.info(cellno + " caller_status:" + callerType + ", User");
                channel.setVariable("CALLER_TYPE", "300"); // channel variable
            } else {
                log.error(cellno + " caller_status:" + callerType + ", None");
                channel.setVariable("CALLER_TYPE", "-100"); // channel
                // variable
                channel.setVariable("AGI_STATUS", "ERROR"); // channel
                // variable
                return;
            }

            // Only guests (200) and listeners (300) depend on the host being online; a type 100
            // caller is the program's own host, so IS_MJ_AVAILABLE is set to YES without a query.
            if (callerType == 200 || callerType == 300) {
                is_mj_available = isHostOnline(cellno, programId);
                if (is_mj_available == 100) {
                    log.info(cellno + " available_programId:" + programId
                            + ", IS_MJ_AVAILABLE: YES");
                    channel.setVariable("IS_MJ_AVAILABLE", "YES"); // channel
                    // variable
                    String isDtmf2OptionEnabled = getDtmf2OptionAvailablility(cellno);
                    // Only the exact config text "100" enables the option; any other text, such as
                    // "1", and the "-100" returned on a null result or an error, publish "-100".
                    if (isDtmf2OptionEnabled.equals("100")) {
                        channel.setVariable("IS_LIVE_SHOW_DTMF_2_ENABLED", "100");
                    } else {
                        channel.setVariable("IS_LIVE_SHOW_DTMF_2_ENABLED", "-100");
                    }
                    return;
                } else if (is_mj_available == -100) {
                    log.info(cellno + " available_programId:" + programId
                            + ", IS_MJ_AVAILABLE: NO");
                    channel.setVariable("IS_MJ_AVAILABLE", "NO"); // channel
                    // variable
                    return;
                } else {
                    log.info(cellno + " available_programId:" + programId
                            + ", IS_MJ_AVAILABLE: NO");
                    channel.setVariable("IS_MJ_AVAILABLE", "NO"); // channel
                    // variable
                    channel.setVariable("AGI_STATUS", "ERROR"); // channel
                    // variable
                    return;
                }
            } else if (callerType == 100) {
                log.info(cellno + " available_programId:" + programId
                        + ", IS_MJ_AVAILABLE: YES");
                channel.setVariable("IS_MJ_AVAILABLE", "YES"); // channel
                // variable
                return;
            } else {
                log.info(cellno + " available_programId:" + programId
                        + ", IS_MJ_AVAILABLE: NO");
                channel.setVariable("IS_MJ_AVAILABLE", "NO"); // channel
                // variable
                channel.setVariable("AGI_STATUS", "ERROR"); // channel
                // variable
                return;
            }
        } catch (Exception e) {

            logger.error("Exception", e);
            // Exceptions that the helpers do not turn into codes, such as a substring failure on a
            // short number, end here with AGI_STATUS ERROR; variables set before the failure stay
            // on the channel.
            channel.setVariable("AGI_STATUS", "ERROR");
        }
    }

    /**
     * Classifies the caller for the given program: 100 when the number belongs to the mjs row that
     * mj_prog names for this program, else 200 when it appears in mj_guest, else 300, and -200 if
     * a query raises DatabaseException. A null and an empty first result both lead to the guest
     * lookup, so a number found in neither table is a listener.
     */
    private Integer getCallerType(String cellno, Integer programId) {
        Map<String, Object> queryResult;
        try {
            String query = "SELECT * FROM mjs WHERE cellno = ? and id = (SELECT mj_id FROM mj_prog WHERE id = ?)";
            log.info(cellno + " query: " + query);
            queryResult = DBHelper.getInstance().firstRow(query,
                    getConnection(), cellno, programId);
            if (queryResult != null) {
                if (!queryResult.isEmpty()) {
                    log.info("cellno:" + cellno + ", IS an mj...");
                    return 100;
                } else {
                    query = "SELECT * FROM mj_guest WHERE cellno = ?";
                    queryResult = DBHelper.getInstance().firstRow(query,
                            getConnection(), cellno);
                    if (!queryResult.isEmpty()) {
                        log.debug("cellno:" + cellno + "is a guest...");
                        return 200;
                    } else {
                        log.debug("cellno:" + cellno + ", is a listener...");
                        return 300; // listener
                    }
                }
            } else {
                log.debug("cellno:" + cellno + " is NOT an mj...");
                query = "SELECT * FROM mj_guest WHERE cellno = ?";
                queryResult = DBHelper.getInstance().firstRow(query,
                        getConnection(), cellno);
                if (queryResult != null) {
                    if (!queryResult.isEmpty()) {
                        log.debug("cellno:" + cellno + ", is a guest...");
                        return 200;
                    } else {
                        log.debug("cellno:" + cellno + ", is a listener...");
                        return 300; // listener
                    }
                } else {
                    log.debug("cellno:" + cellno + ", is a listener...");
                    return 300; // listener
                }
            }
        } catch (DatabaseException e) {
            log.error("cellno:" + cellno + " DatabaseException", e);
            return -200;
        }
    }

    /**
     * Picks the program whose start_dt to end_dt window contains the database's current time; if
     * windows overlap, the row with the highest id wins. Returns that id, -100 when no row matches
     * or the helper returns null, and -200 on DatabaseException. The id is cast straight to
     * Integer, so any other type throws ClassCastException, which reaches the catch block in
     * service.
     */
    private Integer getScheduledProgramId(String cellno) {
        try {
            Map<String, Object> queryResult;
            String query = "SELECT * FROM mj_prog WHERE now() between start_dt and end_dt order by id desc limit 1";
            log.info(cellno + " query: " + query);
            queryResult = DBHelper.getInstance().firstRow(query, getConnection());
            if (queryResult != null) {
                if (!queryResult.isEmpty()) {
                    log.info("cellno:" + cellno + " live_show_available, program_id:" + queryResult.get("id").toString());
                    return (Integer) queryResult.get("id");
                } else {
                    log.warn("cellno:" + cellno
                            + " queryResult_is_empty");
                    return -100;
                }
            } else {
                log.warn("cellno:" + cellno + " queryResult_is_null");
                return -100;
            }

        } catch (DatabaseException e) {
            log.error("cellno:" + cellno + " DatabaseException", e);
            return -200;
        }
    }

    /**
     * Checks the is_mj_online flag of the given program: 100 when it equals 100, -100 when no such
     * row comes back or the result is null, -200 on DatabaseException.
     */
    private Integer isHostOnline(String cellno, Integer programId) {
        try {
            Map<String, Object> queryResult;
            String query = "SELECT * FROM mj_prog WHERE is_mj_online = 100 and id = ?  limit 1";
            log.info(cellno + " query: " + query);
            queryResult = DBHelper.getInstance().firstRow(query,
                    getConnection(), programId);
            if (queryResult != null) {
                if (!queryResult.isEmpty()) {
                    log.info("cellno:" + cellno + ", active prog found...");
                    return 100;
                } else {
                    log.warn("cellno:" + cellno
                            + " queryResult_is_empty");
                    return -100;
                }
            } else {
                log.warn("cellno:" + cellno + " queryResult_is_null");
                return -100;
            }

        } catch (DatabaseException e) {
            log.error("cellno:" + cellno + " DatabaseException", e);
            return -200;
        }
    }

    /**
     * Returns the IS_LIVE_SHOW_DTMF_2_ENABLED value from config unchanged; a null result or any
     * exception, including a ClassCastException if the value is not a String, becomes "-100", so
     * the option is off by default. cellno is used only for logging.
     */
    private String getDtmf2OptionAvailablility(String cellno) {
        try {
            String query = "SELECT value FROM config WHERE param = 'IS_LIVE_SHOW_DTMF_2_ENABLED'";
            String isLiveShowDtmfEnabled = (String)DBHelper.getInstance().singleResult(query, getConnection());
            if (isLiveShowDtmfEnabled == null) {
                return "-100";
            } else {
                return isLiveShowDtmfEnabled;
            }
        } catch (Exception e) {
            log.error("cellno:" + cellno + " Exception", e);
            return "-100";
        }
    }
}
