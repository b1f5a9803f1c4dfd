package com.zalnevia.script;

import com.dalteria.helper.common.AbstractBaseAgiScript;
import com.zalnevia.common.DBConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

public class GbPromoObdSaveActivity extends AbstractBaseAgiScript
{

    private static Logger log = Logger.getLogger(GbPromoObdSaveActivity.class);

    @Override
    public void service(AgiRequest request, AgiChannel channel) throws AgiException
    {

        // DB_CLI is used unformatted; when it is unset, the empty string is stored as cellno.
        String cellno = channel.getVariable("DB_CLI") == null ? "" : channel.getVariable("DB_CLI");
        String uniqueId = channel.getVariable("UNIQUE_CALL_ID") == null ? "" : channel.getVariable("UNIQUE_CALL_ID");
        Connection masterDB = null;
        logger.debug("============================start "
                + Thread.currentThread().getId() + " ============================");

        try
        {



            Integer maxI = Integer.parseInt(channel.getVariable("I"));

            // A value containing the substring null is sent as SQL NULL, but an empty string is
            // kept as an empty location.
            String province = (channel.getVariable("PROVINCE") != null && !channel.getVariable("PROVINCE").contains("null")) ? channel.getVariable("PROVINCE") : null;
            String district = (channel.getVariable("DISTRICT") != null && !channel.getVariable("DISTRICT").contains("null")) ? channel.getVariable("DISTRICT") : null;
            String tehsil = (channel.getVariable("TEHSIL") != null && !channel.getVariable("TEHSIL").contains("null")) ? channel.getVariable("TEHSIL") : null;

            // The latitude, longitude and subscription date checks also treat an empty string as
            // absent.
            String lat = (channel.getVariable("LAT") != null && !channel.getVariable("LAT").isEmpty() && !channel.getVariable("LAT").contains("null")) ? channel.getVariable("LAT") : null;
            String lng = (channel.getVariable("LNG") != null && !channel.getVariable("LNG").isEmpty() && !channel.getVariable("LNG").contains("null")) ? channel.getVariable("LNG") : null;

            String subDt = (channel.getVariable("LAST_SUB_DT") != null && !channel.getVariable("LAST_SUB_DT").contains("null") && !channel.getVariable("LAST_SUB_DT").isEmpty()) ? channel.getVariable("LAST_SUB_DT") : null;

            log.debug("DB connention opened");
            masterDB = DBConnectionManager.getInstance().getConnection();
            // ACTIVITY_DT_ST_n and LAST_SUB_DT are expected to be epoch seconds, which
            // FROM_UNIXTIME turns into datetimes.
            String query = "INSERT INTO activity (cellno, unique_id, dt, activity_type, duration, dtmf, context, sub_dt, province, district, tehsil, lat, lng) VALUES (?, ?, FROM_UNIXTIME(?), ?, ?, ?, ?, FROM_UNIXTIME(?), ?, ?, ?, ?, ?)";
            PreparedStatement statement = masterDB.prepareStatement(query);
            Integer i = 1;

            while (i < maxI)
            {

                String activityType = channel.getVariable("ACTIVITY_TYPE_" + i.toString());
                String duration = channel.getVariable("DIFF_" + i.toString());
                String dtmf = channel.getVariable("DTMF_" + i.toString());
                String context = channel.getVariable("CONTEXT_NAME_" + i.toString());
                String activityDt = channel.getVariable("ACTIVITY_DT_ST_" + i.toString());

                statement.setString(1, cellno);
                statement.setString(2, uniqueId);
                // The activity time is passed raw, so an unset value stays NULL, while the
                // String.valueOf calls below store an unset field as the literal text "null".
                statement.setString(3, activityDt);
                statement.setString(4, String.valueOf(activityType));
                statement.setString(5, String.valueOf(duration));
                statement.setString(6, String.valueOf(dtmf));
                statement.setString(7, String.valueOf(context));
                statement.setString(8, subDt);
                statement.setString(9, province);
                statement.setString(10, district);
                statement.setString(11, tehsil);
                statement.setString(12, lat);
                statement.setString(13, lng);

                log.info(cellno + ", threadID:" + Thread.currentThread().getId() + " : query : " + query + " [ " + uniqueId + ", " + activityDt + ", " + activityType + ", " + duration + ", " + dtmf + ", " + context + ", " + subDt + ", " + province + ", " + district + ", " + tehsil + ", " + lat + ", " + lng + " ]");

                statement.addBatch();
                i++;
            }

            // Nothing is written until this single batch call, and a failure here sets the flag to
            // N.
            statement.executeBatch();

            channel.setVariable("IS_AGI_EXECUTED_FINE", "Y");

        }
        catch (Exception e)
        {
            log.error(cellno + ", threadID:" + Thread.currentThread().getId() + " : Exception : ", e);
            channel.setVariable("IS_AGI_EXECUTED_FINE", "N");
        }
        finally
        {
            try
            {
                // The null check covers failures that occur before a connection was obtained, such
                // as a bad I.
                if (masterDB != null)
                {
                    masterDB.close();
                }
                log.debug("DB connection closed");
            }
            catch (SQLException e)
            {

                log.error(cellno + ", threadID:" + Thread.currentThread().getId() + " : SQLException connection cannot be closed ", e);
            }

            log.info("=========== " + cellno + ", threadID:" + Thread.currentThread().getId() + " end =========");

        }
        logger.debug("============================end "
                + Thread.currentThread().getId() + " ============================");

    }
}
