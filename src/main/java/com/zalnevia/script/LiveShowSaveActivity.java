/*
 * Writes the activities a caller performed during a live show into the activity table, one row for
 * each entry the dialplan recorded under indexed channel variables. Per-call values (caller
 * number, call id, subscription date and location) are read once and repeated on every row, while
 * each index i supplies its own type, duration, DTMF, context and start time. All rows go through
 * one prepared statement as a single JDBC batch on a connection from DBConnectionManager, which
 * the finally block closes.
 */
package com.zalnevia.script;

import com.dalteria.helper.common.AbstractBaseAgiScript;
import com.zalnevia.common.DBConnectionManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.PreparedStatement;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

/**
 * class that logs activities in user history when a user is on live show.
 */
public class LiveShowSaveActivity extends AbstractBaseAgiScript {

    private static final Logger log = Logger.getLogger(LiveShowSaveActivity.class);

    @Override
    public void service(AgiRequest request, AgiChannel channel)
            throws AgiException {
        // DB_CLI is stored as it is, without the formatCellNumber normalisation the other scripts
        // apply, and a missing value becomes an empty string.
        String cellno = channel.getVariable("DB_CLI") == null ? ""
                : channel.getVariable("DB_CLI");
        String uniqueId = channel.getVariable("UNIQUE_CALL_ID") == null ? ""
                : channel.getVariable("UNIQUE_CALL_ID");

        Connection masterDB = null;

        logger.debug("============================"
                + "start " + Thread.currentThread().getId()
                + " ============================");

        try {
            Integer maxI = Integer.parseInt(channel.getVariable("I"));
            // A location value counts as absent when the variable is missing or contains the text
            // "null" anywhere, and is then bound as null; an empty string is kept.
            String province = channel.getVariable("PROVINCE") == null ? null
                    : channel.getVariable("PROVINCE").contains("null") ? null
                    : channel.getVariable("PROVINCE");
            String district = channel.getVariable("DISTRICT") == null ? null
                    : channel.getVariable("DISTRICT").contains("null") ? null
                    : channel.getVariable("DISTRICT");
            String tehsil = channel.getVariable("TEHSIL") == null ? null
                    : channel.getVariable("TEHSIL").contains("null") ? null
                    : channel.getVariable("TEHSIL");

            // LAT, LNG and LAST_SUB_DT also treat an empty string as absent.
            String lat = channel.getVariable("LAT") == null ? null
                    : channel.getVariable("LAT").isEmpty() ? null
                    : channel.getVariable("LAT").contains("null") ? null
                    : channel.getVariable("LAT");
            String lng = channel.getVariable("LNG") == null ? null
                    : channel.getVariable("LNG").isEmpty() ? null
                    : channel.getVariable("LNG").contains("null") ? null
                    : channel.getVariable("LNG");

            String subDt = channel.getVariable("LAST_SUB_DT") == null ? null
                    : channel.getVariable("LAST_SUB_DT").contains("null") ? null
                    : channel.getVariable("LAST_SUB_DT").isEmpty() ? null
                    : channel.getVariable("LAST_SUB_DT");

            log.debug("DB connention opened");

            masterDB = DBConnectionManager.getInstance().getConnection();
            // ACTIVITY_DT_ST_i goes through MySQL FROM_UNIXTIME, so it is expected as a count of
            // seconds since the Unix epoch.
            String query = "INSERT INTO activity (cellno, unique_id, dt, activity_type, duration, dtmf, context, sub_dt, province, district, tehsil, lat, lng) VALUES ("
                    + "?, ?, FROM_UNIXTIME(?), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            PreparedStatement statement = masterDB.prepareStatement(query);
            for (Integer i = 1; i < maxI; i++) {

                String activityType = channel.getVariable("ACTIVITY_TYPE_" + i.toString());
                String duration = channel.getVariable("DIFF_" + i.toString());
                String dtmf = channel.getVariable("DTMF_" + i.toString());
                String context = channel.getVariable("CONTEXT_NAME_" + i.toString());
                String activityDt = channel.getVariable("ACTIVITY_DT_ST_" + i.toString());

                // All thirteen parameters are set again on every pass because addBatch records the
                // current parameter set as one row.
                statement.setString(1, cellno);
                statement.setString(2, uniqueId);
                statement.setString(3, activityDt);
                statement.setString(4, activityType);
                statement.setString(5, duration);
                statement.setString(6, dtmf);
                statement.setString(7, context);
                statement.setString(8, subDt);
                statement.setString(9, province);
                statement.setString(10, district);
                statement.setString(11, tehsil);
                statement.setString(12, lat);
                statement.setString(13, lng);

                log.info(cellno + ", threadID:" + Thread.currentThread().getId() + " : query : " + query
                        + " : values : " + uniqueId + ", " + activityDt + ", " + activityType + ", "
                        + duration + ", " + dtmf + ", " + context + ", " + subDt + ", "
                        + province + ", " + district + ", " + tehsil + ", " + lat + ", " + lng);
                statement.addBatch();
            }
            // Nothing is inserted until this call, so an exception while reading any activity
            // means none of the batched rows are sent.
            statement.executeBatch();

            channel.setVariable("IS_AGI_EXECUTED_FINE", "Y");
        } catch (Exception e) {
            logger.error("cellno:" + cellno + ", threadID:" + Thread.currentThread().getId()
                    + ", exception: " + e.getMessage(), e);
            channel.setVariable("IS_AGI_EXECUTED_FINE", "N");
        } finally {
            // Close the master connection
            try {
                if (masterDB != null) {
                    // Closing in finally runs whether the batch succeeded or failed, so a failed
                    // call does not leave the connection open.
                    masterDB.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            logger.debug("============================"
                    + "end " + Thread.currentThread().getId()
                    + " ============================");
        }
    }
}
