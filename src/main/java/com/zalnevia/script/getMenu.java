/*
 * Fetches menu segments for the caller's service from MenuEngine and exposes them to the dialplan
 * as numbered channel variables. Service, language, location, menu type and segment limit are read
 * from the channel into a parameter map, with OTHER_SRVC overriding SRVC_ID. Each returned segment
 * i, counted from 1, sets MENU_SEG_i, MENU_SEG_TYPE_i, DTMF_FILE_i and SEG_DATA_i, plus any of
 * VAL1_i to VAL5_i it carries. IS_AGI_EXECUTED_FINE is set for a filled menu, or for an empty one
 * when HAS_MENU allows it.
 */
package com.zalnevia.script;

import com.dalteria.helper.common.AbstractBaseAgiScript;
import com.mm.menuengine.MenuEngine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

public class getMenu extends AbstractBaseAgiScript {

	private static final Logger logger = Logger.getLogger(getMenu.class);

	@Override
	public void service(AgiRequest request, AgiChannel channel) throws AgiException {
		logger.debug("============================start " + Thread.currentThread().getId() + " ============================");
		String cellno = "";

		try {
			cellno = channel.getVariable("DB_CLI");
			cellno = formatCellNumber(cellno);
			cellno = "0" + cellno.substring(2);
			String srvc_id = channel.getVariable("SRVC_ID");
			String other_srvc_id = channel.getVariable("OTHER_SRVC");
			// A missing or non-numeric HAS_MENU throws here, and the call only logs the error.
			int hasMenu = Integer.parseInt(channel.getVariable("HAS_MENU"));
			if ((other_srvc_id != null) && (other_srvc_id.length() > 0)) {
				srvc_id = other_srvc_id;
			}
			String lang = channel.getVariable("LANG");
			String province = channel.getVariable("PROVINCE");
			String district = channel.getVariable("DISTRICT");

			String menu_id = channel.getVariable("MENU_TYPE");
			String max_seg = channel.getVariable("MAX_SEG");
			String minOrder = channel.getVariable("MIN_ORDER");

			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("menu_type", menu_id);
			params.put("required_seg_count", max_seg);
			params.put("cellno", cellno);
			params.put("srvc_id", srvc_id);
			params.put("lang", lang);
			params.put("province", province);
			params.put("district", district);
			// min_order is passed only when it is given, so MenuEngine sees no key rather than an
			// empty value.
			if ((minOrder != null) && (!minOrder.isEmpty())) {
				params.put("min_order", minOrder);
			}

			MenuEngine me = new MenuEngine();
			List<Map<String, String>> menu = me.getSegments(params);
			// MENU_SEG_COUNT is written before the checks, so an empty result still reports 0.
			channel.setVariable("MENU_SEG_COUNT", "" + menu.size());
			logger.info("menu: " + menu + ", menuSize: " + menu.size() + ", hasMenu: " +hasMenu );
			if ((menu != null) && (menu.size() > 0)) {
				int i = 1;
				for (Map<String, String> item : menu) {
					logger.info("MENU_SEG_" + i + ": " + item.get("seg_file") + ", MENU_SEG_TYPE_" + i + ": " + item.get("seg_type") + ", DTMF_FILE_" + i + ": " + item.get("dtmf_file")
							+ ",  SEG_DATA_" + i + ": " + item.get("seg_data"));

					// VAL variables are written only for keys the segment has, so a segment
					// without val3 leaves any existing VAL3_i unchanged.
					if (item.containsKey("val1")) {
						logger.debug("val1_" + i + ":" + item.get("val1"));
						channel.setVariable("VAL1_" + i, item.get("val1"));
					}
					if (item.containsKey("val2")) {
						logger.debug("val2_" + i + ":" + item.get("val2"));
						channel.setVariable("VAL2_" + i, item.get("val2"));
					}
					if (item.containsKey("val3")) {
						logger.debug("val3_" + i + ":" + item.get("val3"));
						channel.setVariable("VAL3_" + i, item.get("val3"));
					}
					if (item.containsKey("val4")) {
						logger.debug("val4_" + i + ":" + item.get("val4"));
						channel.setVariable("VAL4_" + i, item.get("val4"));
					}
					if (item.containsKey("val5")) {
						logger.debug("val5_" + i + ":" + item.get("val5"));
						channel.setVariable("VAL5_" + i, item.get("val5"));
					}

					channel.setVariable("MENU_SEG_" + i, item.get("seg_file"));
					channel.setVariable("MENU_SEG_TYPE_" + i, item.get("seg_type"));
					channel.setVariable("DTMF_FILE_" + i, item.get("dtmf_file"));
					channel.setVariable("SEG_DATA_" + i, item.get("seg_data"));

					i++;
				}
				channel.setVariable("MENU_SEG_COUNT", "" + menu.size());
				channel.setVariable("IS_AGI_EXECUTED_FINE", "Y");
			} else if(hasMenu == -100) {
				logger.info("cellno:" + cellno + ", thread_id: " + Thread.currentThread().getId() + ", MENU_SEG_COUNT: requested menu is empty or disabled.");
				channel.setVariable("IS_AGI_EXECUTED_FINE", "Y");
				return;
			} else {
				logger.info("cellno:" + cellno + ", thread_id: " + Thread.currentThread().getId() + ", MENU_SEG_COUNT: requested menu does not exists.");
				// Returning inside the try also skips the closing end log line.
				return;
			}
			logger.info("cellno:" + cellno + ", thread_id: " + Thread.currentThread().getId() + ", MENU_SEG_COUNT:" + menu.size());
		} catch (Exception e) {
			// Errors are only logged; segment variables set before the failure stay on the
			// channel.
			logger.error("cellno:" + cellno + ", threadID:" + Thread.currentThread().getId() + ", exception: " + e.getMessage(), e);
		}
		logger.debug("============================end " + Thread.currentThread().getId() + " ============================");
	}
}
