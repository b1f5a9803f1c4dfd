/*
 * Fetches promo menu segments for a caller and hands them to the Asterisk dialplan as numbered
 * channel variables. It reads caller and menu settings from the channel, opens a connection to the
 * promo database using the configured URL, user and password, and asks MenuEngine for the segment
 * list. Each segment is written back as MENU_SEG_n, MENU_SEG_TYPE_n, DTMF_FILE_n, SEG_DATA_n and
 * optional VALk_n variables. IS_AGI_EXECUTED_FINE becomes "Y" after the segments are written, or
 * when the menu is empty and HAS_MENU is -100. Any exception is logged and leaves that flag unset,
 * and the connection is closed in finally.
 */
package com.zalnevia.script;

import com.dalteria.helper.DBConnectionManager;
import com.dalteria.helper.DBHelper;
import com.dalteria.helper.common.AbstractBaseAgiScript;
import com.dalteria.helper.common.ConfigurationLoader;
import com.mm.menuengine.MenuEngine;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

public class PromoObdMenu extends AbstractBaseAgiScript {
	private static final Logger logger = Logger.getLogger(PromoObdMenu.class);
	
	@Override
	public void service(AgiRequest request, AgiChannel channel) throws AgiException {
		logger.debug("============================start "+ Thread.currentThread().getId() + " ============================");
		String cellno = "";
		Connection obdDBConn = null;
		try{
			cellno = channel.getVariable("DB_CLI");
			cellno = formatCellNumber(cellno);
			// Drops the first two characters of the formatted number and prefixes "0", so a value
			// such as 923001234567 becomes 03001234567.
			cellno = "0" + cellno.substring(2);
			String srvc_id = channel.getVariable("SRVC_ID");
			String other_srvc_id = channel.getVariable("OTHER_SRVC");
			// A missing or non-numeric HAS_MENU throws here; the catch logs it and no menu
			// variables are set.
			int hasMenu = Integer.parseInt(channel.getVariable("HAS_MENU"));
			
			obdDBConn = DBConnectionManager.getInstance().getConnection(
					ConfigurationLoader.getProperty("promo.obd.db.url"), 
					ConfigurationLoader.getProperty("promo.obd.db.user"), 
					ConfigurationLoader.getProperty("promo.obd.db.password"));
			
			// A non-empty OTHER_SRVC replaces SRVC_ID as the service passed to the menu lookup.
			if(other_srvc_id != null && other_srvc_id.length() > 0){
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
			// min_order is added only when present, so MenuEngine gets no such key otherwise,
			// rather than an empty value.
			if(null != minOrder && !minOrder.isEmpty()){
				params.put("min_order", minOrder);
			}
			MenuEngine me = new MenuEngine();
			List<Map<String,String>> menu = me.getSegments(params, obdDBConn);
			// The count is published before the per-segment variables and set again after the
			// loop.
			channel.setVariable("MENU_SEG_COUNT", "" + menu.size());
			logger.info("menu: " + menu +", menuSize: " + menu.size()+", hasMenu: " + hasMenu);
			
			// An empty menu counts as success only when HAS_MENU is -100. Otherwise the next check
			// returns without setting IS_AGI_EXECUTED_FINE, so the dialplan sees a failure.
			if((menu == null || menu.size() <= 0) && hasMenu == -100){
				logger.info("cellno:" + cellno + ", thread_id: " + Thread.currentThread().getId() + ", MENU_SEG_COUNT: requested menu is empty or disabled.");
				channel.setVariable("IS_AGI_EXECUTED_FINE", "Y");
				return;
			}
			
			if(menu == null || menu.size() <= 0){
				logger.info("cellno:" + cellno + ", thread_id: " + Thread.currentThread().getId() + ", MENU_SEG_COUNT: requested menu does not exists.");
				return;
			}
 		
			// Numbering starts at 1, so the first segment goes into MENU_SEG_1 and the last into
			// MENU_SEG_<MENU_SEG_COUNT>.
			int i=1;
			
			for (Map<String, String> item : menu) {
				logger.info("MENU_SEG_" + i + ": "+ item.get("seg_file") + 
							", MENU_SEG_TYPE_" + i + ": "+ item.get("seg_type") + 
							", DTMF_FILE_" + i + ": "+ item.get("dtmf_file") + 
							",  SEG_DATA_" + i + ": "+ item.get("seg_data"));
				
				// Each of val1 to val5 becomes VALk_n only when the segment map contains that key.
				if(item.containsKey("val1")) {
					logger.debug("val1_" + i + ":" + item.get("val1"));
					channel.setVariable("VAL1_" + i, item.get("val1"));					
				}
				if(item.containsKey("val2")) {
					logger.debug("val2_" + i + ":" + item.get("val2"));
					channel.setVariable("VAL2_" + i, item.get("val2"));					
				}
				if(item.containsKey("val3")) {
					logger.debug("val3_" + i + ":" + item.get("val3"));
					channel.setVariable("VAL3_" + i, item.get("val3"));					
				}
				if(item.containsKey("val4")) {
					logger.debug("val4_" + i + ":" + item.get("val4"));
					channel.setVariable("VAL4_" + i, item.get("val4"));					
				}
				if(item.containsKey("val5")) {
					logger.debug("val5_" + i + ":" + item.get("val5"));
					channel.setVariable("VAL5_" + i, item.get("val5"));					
				}								
				// These four variables are set for every segment, whether or not the map has the
				// key.
				channel.setVariable("MENU_SEG_" + i, item.get("seg_file"));				
				channel.setVariable("MENU_SEG_TYPE_" + i, item.get("seg_type"));
				channel.setVariable("DTMF_FILE_" + i, item.get("dtmf_file"));
				channel.setVariable("SEG_DATA_" + i, item.get("seg_data"));				
										
				i++;
			}
				
			channel.setVariable("MENU_SEG_COUNT", "" + menu.size());
				
			channel.setVariable("IS_AGI_EXECUTED_FINE", "Y");
			logger.info("cellno:" + cellno + ", thread_id: " + Thread.currentThread().getId() + ", MENU_SEG_COUNT:" + menu.size());
		}catch (Exception e) {
			logger.error("cellno:" + cellno + ", threadID:" + Thread.currentThread().getId() + ", exception: "+e.getMessage(),e);
		} finally {
			// Runs on every path, including the two early returns for an empty menu.
			DBHelper.getInstance().close(obdDBConn);
		}
		logger.debug("============================end "+ Thread.currentThread().getId() + " ============================");
	}	
}
