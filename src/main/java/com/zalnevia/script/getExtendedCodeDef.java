/*
 * Looks up the dialled extended code for the caller's province and rewrites the channel's routing
 * variables from the matching extended_code_def row. The SQL resolves the service id: for the
 * listed service types it is the row's own srvc_id; otherwise it is main_srvc if the row says so,
 * else the caller's SRVC_ID, bound as the first parameter. A main_srvc result keeps the caller's
 * service and asks for a redirect to the short code.
 */
package com.zalnevia.script;

import com.dalteria.helper.DBHelper;
import com.dalteria.helper.common.AbstractBaseAgiScript;

import java.util.Map;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

public class getExtendedCodeDef extends AbstractBaseAgiScript {

	private static final Logger logger = Logger.getLogger(getExtendedCodeDef.class);

	@Override
	public void service(AgiRequest request, AgiChannel channel) throws AgiException {
		logger.debug("============================start " + Thread.currentThread().getId() + " ============================");
		String cellno = "";
		try {
			cellno = channel.getVariable("DB_CLI");
			cellno = formatCellNumber(cellno);
			cellno = "0" + cellno.substring(2);

			// A missing or non-numeric EXTENDED_CODE throws here, and the catch block returns with
			// no variables set.
			Integer extendedCode = Integer.parseInt(channel.getVariable("EXTENDED_CODE"));
			String province = channel.getVariable("PROVINCE");
			String srvc_id = channel.getVariable("SRVC_ID");

			Map<String, Object> extendedDef = DBHelper.getInstance()
					.firstRow("SELECT IF(((s.srvc_type='web_doc') OR (s.srvc_type='agri_insurance') OR (s.srvc_type='crop') OR "
							+ "(s.srvc_type='live_stock') OR (s.srvc_type='live_show_rec') OR (s.srvc_type='live_show_rec_sindh') OR (s.srvc_type='ka_lsr') OR (s.srvc_type='audio_game') ), e.srvc_id, IF(e.srvc_id='main_srvc', e.srvc_id, ?)) as srvc_id, IFNULL(menu_type,'MENULESS') AS menu_type FROM extended_code_def e "
							+ "LEFT OUTER JOIN srvc_def s ON s.srvc_id=e.srvc_id WHERE e.id = ? AND province = ? AND e.srvc_id IS NOT null", getConnection(), srvc_id, extendedCode, province);

			// When no row matches, every variable is left untouched, so IS_EXTENDED_CODE_DEF_GOOD
			// keeps whatever value it had.
			if (extendedDef != null && extendedDef.size() > 0) {
				String srvcId = extendedDef.get("srvc_id").toString();
				// menu_type is MENULESS when no srvc_def row joins.
				String menuType = extendedDef.get("menu_type").toString();
				logger.info("cellno: " + cellno + ", srvc_id: " + srvcId + ", menu_type: " + menuType);
				channel.setVariable("EXTENDED_MENU_TYPE", menuType);
				channel.setVariable("SRVC_ID", ((srvcId.equalsIgnoreCase("main_srvc")) ? srvc_id : srvcId));
				channel.setVariable("REDIRECT_TO_SHORT_CODE", ((srvcId.equalsIgnoreCase("main_srvc")) ? "Y" : "N"));
				channel.setVariable("IS_EXTENDED_CODE_DEF_GOOD", "Y");
			}
		} catch (Exception ex) {
			logger.error("cellno:" + cellno + ", threadID:" + Thread.currentThread().getId() + ", exception: " + ex.getMessage(), ex);
			return;
		} finally {
			logger.debug("============================end " + Thread.currentThread().getId() + " ============================");
		}
	}

}
