/*
 * Registers a caller joining a live show. service reads the caller's number, PROGRAM_ID, mute
 * state, caller type, channel ids, machine, location and subscriber fields from the channel. It
 * passes them to insertInMjProgCallers, which inserts the caller's mj_prog_callers row or, on a
 * duplicate key, updates it. Each join resets has_question to -100, the flag that
 * SaveHasQuestionLiveShowV2 later sets to 100. insertInMjProgCallers returns 100 on success and
 * -100 on a DatabaseException, and service sets AGI_STATUS to ERROR only for the latter.
 */
package com.zalnevia.script;

import com.dalteria.helper.DBHelper;
import com.dalteria.helper.DatabaseException;
import com.dalteria.helper.common.AbstractBaseAgiScript;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

/**
 * Save LiveShow Caller Data
 * 
 */
public class SetLiveShowV2Variables extends AbstractBaseAgiScript
{

	private static Logger log = Logger.getLogger( SetLiveShowV2Variables.class );
	/**
	 * Shared by every instance and thread; insertInMjProgCallers assigns it before each use, so no
	 * value carries over between calls.
	 */
	private static String query = "";

	public void service ( AgiRequest request, AgiChannel channel )
		throws AgiException
	{
		String cellno = "";

		try
		{

			cellno = channel.getVariable( "DB_CLI" );
			cellno = formatCellNumber( cellno );
			cellno = "0" + cellno.substring( 2 );

			Integer programId = Integer.parseInt( channel.getVariable( "PROGRAM_ID" ) );
			Integer isMute = Integer.parseInt( channel.getVariable( "IS_MUTE" ) );
			Integer callerType = Integer.parseInt( channel.getVariable( "CALLER_TYPE" ) );
			String channelId = channel.getVariable( "CHANNEL" );
			String uniqueId = channel.getVariable( "UNIQUEID" );
			Integer machineId = Integer.parseInt( channel.getVariable( "MACHINE_ID" ) );
			Integer onlineStatus = Integer.parseInt( channel.getVariable( "ONLINE_STATUS" ) );
			// Any missing or non-numeric integer variable throws NumberFormatException, which is
			// caught at the end of service, so no row is written and AGI_STATUS is left unchanged.
			Integer secondsSpentInLiveShow = Integer.parseInt( channel.getVariable( "SECONDS_SPENT" ) );
			String isSub = channel.getVariable( "IS_SUB" );
			String locationName = channel.getVariable( "DISTRICT" );
			String provinceName = channel.getVariable( "PROVINCE" );
			String tehsilName = channel.getVariable( "TEHSIL" );
			String srvcId = channel.getVariable( "SRVC_ID");
			String lang = channel.getVariable( "LANG");
			String subName = channel.getVariable( "SUB_NAME");

			// Logs the raw variable strings, labelling DISTRICT as locationId and SRVC_ID as
			// cropId, which matches how they are passed below.
			log.debug( "cellno" + cellno + ", programId" + channel.getVariable( "PROGRAM_ID" ) + ", isMute"
						+ channel.getVariable( "IS_MUTE" ) + ", callerType" + channel.getVariable( "CALLER_TYPE" )
						+ ", channelId" + channelId + ", uniqueId" + uniqueId + ", machineId"
						+ channel.getVariable( "MACHINE_ID" ) + ", locationId" + channel.getVariable( "DISTRICT" )
						+ ", cropId" + channel.getVariable( "SRVC_ID" ) + ", onlineStatus"
						+ channel.getVariable( "ONLINE_STATUS" ) + ", secondsSpentInLiveShow"
						+ channel.getVariable( "SECONDS_SPENT" ) );

			log.debug( "cellno:" + cellno + ", programId:" + programId + ", isMute:" + isMute + ", callerType:"
						+ callerType + ", channelId:" + channelId + ", uniqueId:" + uniqueId + ", machineId:"
						+ machineId + ", onlineStatus:" + onlineStatus + ", secondsSpentInLiveShow:"
						+ secondsSpentInLiveShow );

			log.info( "cellno:" + cellno + ", isSub:" + isSub + ", location:" + locationName + ", province:"
						+ provinceName + ", srvcId:" + srvcId + ", lang:" + lang + ", sub_name:" + subName
						+ ", tehsil_name:" + tehsilName );
			
			// The district name goes into the locationId parameter and SRVC_ID into cropId, so
			// they land in location_id and crop_id.
			Integer isRecordEntred = insertInMjProgCallers(
					programId,
					cellno,
					isMute,
					callerType,
					channelId,
					uniqueId,
					machineId,
					locationName,
					srvcId,
					onlineStatus,
					secondsSpentInLiveShow,
					provinceName,
					subName,
					tehsilName );

			// Success leaves AGI_STATUS as it was; only the -100 result sets it.
			if ( isRecordEntred != 100 )
			{
				channel.setVariable( "AGI_STATUS", "ERROR" );
			}
			else
			{
				log.info( cellno + "record has been entered ready for confBridge" );
			}

		}
		catch ( Exception e )
		{
			logger.error( "Exception", e );
		}

	}

	private Integer insertInMjProgCallers (
											Integer programId,
											String cellno,
											Integer isMute,
											Integer callerType,
											String channelId,
											String uniqueId,
											Integer machineId,
											String locationId,
											String cropId,
											Integer onlineStatus,
											Integer secondsSpentInLiveShow,
											String provinceName,
											String subName,
											String tehsilName )
	{

		// A new row starts with online_status 100, and with total_mins_online, cnt_unmute and
		// last_call_duration at 0. is_blocked and has_question start at -100, call_count at 1, and
		// both join dates at now; the onlineStatus argument is used only on the duplicate-key
		// path. That path keeps first_join_dt, last_join_dt and call_count, resets has_question,
		// and adds SECONDS_SPENT to total_mins_online, e.g. 120 plus 45 gives 165.
		query =
					"INSERT INTO mj_prog_callers ( prog_id, cellno, first_join_dt, last_join_dt, is_mute, cnt_unmute, online_status, caller_type, total_mins_online, current_channel_id, current_unique_id, is_blocked, has_question, machine_id, location_id, crop_id, last_call_duration, call_count, province, sub_name, tehsil)" +
								" VALUES ( ?, ?, NOW(), NOW(), ?, 0, 100, ?, 0, ?, ?, -100, -100, ?, ?, ?, 0, 1, ?, ?, ?  )" +
								" ON DUPLICATE KEY UPDATE is_mute=?, online_status=?, current_channel_id=?, current_unique_id=?, has_question=-100, machine_id=?, location_id=?, crop_id=?, total_mins_online=total_mins_online + ?, caller_type=?, province=?, sub_name=?, tehsil=?";
		log.info( cellno + "query:" + query );

		try
		{
			// The arguments follow placeholder order: twelve for the VALUES list, then twelve for
			// the UPDATE clause, which repeats most fields and adds onlineStatus and
			// secondsSpentInLiveShow. Moving either group breaks the mapping.
			DBHelper.getInstance().executeDml(
						query, getConnection(),
						programId,
						cellno,
						isMute,
						callerType,
						channelId,
						uniqueId,
						machineId,
						locationId,
						cropId,
						provinceName,
						subName,
						tehsilName,
						isMute,
						onlineStatus,
						channelId,
						uniqueId,
						machineId,
						locationId,
						cropId,
						secondsSpentInLiveShow,
						callerType,
						provinceName,
						subName,
						tehsilName );

			return 100;
		}
		catch ( DatabaseException e )
		{
			log.error( "cellno:" + cellno + " " + "DatabaseException", e );
			return -100;
		}

	}
}
