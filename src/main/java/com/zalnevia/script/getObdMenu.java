/*
 * Reads the caller's number, service and menu settings from channel variables, asks MenuEngine for
 * the menu segments from the OBD database, and writes each segment back to the channel as numbered
 * variables for the dialplan. A connection is opened per call and handed to DBHelper in the
 * finally block on every exit. IS_AGI_EXECUTED_FINE is set to Y only when segments were published,
 * or when the menu is empty and HAS_MENU is -100. Any other outcome only logs.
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

public class getObdMenu extends AbstractBaseAgiScript {

    private static final Logger logger = Logger.getLogger(getObdMenu.class);	
	
	@Override
	public void service(AgiRequest request, AgiChannel channel)
			throws AgiException {
		logger.debug("============================start "+Thread.currentThread().getId()+" ============================");
		String cellno = "";
		Connection obdDBConn = null;
		try{
			cellno = channel.getVariable("DB_CLI");
			cellno = formatCellNumber(cellno);
			// The formatted number has its first two characters replaced by a single "0", so a
			// formatted "ab5551234" becomes "05551234". A formatted value shorter than two
			// characters makes substring throw, which lands in the catch below.
			cellno = "0"+cellno.substring(2);
			String srvc_id = channel.getVariable("SRVC_ID");
			String other_srvc_id = channel.getVariable("OTHER_SRVC");
			// HAS_MENU must be a decimal integer. A missing or non-numeric value throws here
			// before the connection is opened, so the finally block receives null.
			int hasMenu = Integer.parseInt(channel.getVariable("HAS_MENU"));
			obdDBConn = DBConnectionManager.getInstance().getConnection(
					ConfigurationLoader.getProperty("obd.db.url"),
					ConfigurationLoader.getProperty("obd.db.user"),
					ConfigurationLoader.getProperty("obd.db.password"));
			// A non-empty OTHER_SRVC replaces SRVC_ID as the service sent to the menu engine. Null
			// or empty keeps SRVC_ID.
			if(other_srvc_id!=null && other_srvc_id.length() > 0){
				srvc_id = other_srvc_id;
			}
			String lang = channel.getVariable("LANG");
			String province = channel.getVariable("PROVINCE");
			String district = channel.getVariable("DISTRICT");
			String menu_id = channel.getVariable("MENU_TYPE");
			String max_seg = channel.getVariable("MAX_SEG");
			String minOrder = channel.getVariable("MIN_ORDER");
			
			// These keys are what MenuEngine.getSegments is given. Values are the raw channel
			// strings and may be null.
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("menu_type", menu_id);
			data.put("required_seg_count", max_seg);
			data.put("cellno", cellno);
			data.put("srvc_id", srvc_id);
			data.put("lang", lang);
			data.put("province", province);
			data.put("district", district);
			
			// min_order is added only when MIN_ORDER is non-empty, so otherwise the engine sees
			// the key absent rather than empty.
			if(minOrder!=null && !minOrder.isEmpty()){
				data.put("min_order", minOrder);
			}
			MenuEngine me = new MenuEngine();
			List<Map<String, String>> menu = me.getSegments(data, obdDBConn);								
			
			// The count is published before the branches, so an empty result still leaves
			// MENU_SEG_COUNT set to 0.
			channel.setVariable("MENU_SEG_COUNT", ""+menu.size());			
			
			logger.info("menu: "+menu+", menuSize: "+menu.size()+", hasMenu: "+hasMenu);
			
			// A HAS_MENU of -100 makes an empty menu count as success with zero segments. Any
			// other value with an empty result returns without setting IS_AGI_EXECUTED_FINE.
			if((menu == null || menu.size() <= 0) && hasMenu == -100){
				logger.info("cellno:"+cellno+", thread_id: "+Thread.currentThread().getId()+", MENU_SEG_COUNT: requested menu is empty or disabled.");			    			
				channel.setVariable("IS_AGI_EXECUTED_FINE", "Y");
			    return;	
			}else if(menu == null || menu.size() <= 0){
				logger.info("cellno:"+cellno+", thread_id: "+Thread.currentThread().getId()+", MENU_SEG_COUNT: requested menu does not exists.");						
				return;
			}else{
				// Segment variables are numbered from 1 in list order, so the third segment's file
				// goes into MENU_SEG_3.
				int i =1;
				for(Map<String, String> item : menu){	
					logger.info("MENU_SEG_"+i+": "+item.get("seg_file")+", MENU_SEG_TYPE_"+i+": "+item.get("seg_type") +", DTMF_FILE_"+i+": "+item.get("dtmf_file") +",  SEG_DATA_"+i+": "+item.get("seg_data"));	
					
					// VAL1 to VAL5 are set only for keys present in the segment map. An absent key
					// leaves that segment's VALn_i untouched.
					if(item.containsKey("val1")){
						logger.debug("val1_"+i+":"+item.get("val1"));
						channel.setVariable("VAL1_"+i, item.get("val1"));
					}
					
					if(item.containsKey("val2")){
						logger.debug("val2_"+i+":"+item.get("val2"));
						channel.setVariable("VAL2_"+i, item.get("val2"));
					}
					
					if(item.containsKey("val3")){
						logger.debug("val3_"+i+":"+item.get("val3"));
						channel.setVariable("VAL3_"+i, item.get("val3"));
					}
					
					if(item.containsKey("val4")){
						logger.debug("val4_"+i+":"+item.get("val4"));
						channel.setVariable("VAL4_"+i, item.get("val4"));
					}
					
					if(item.containsKey("val5")){
						logger.debug("val5_"+i+":"+item.get("val5"));
						channel.setVariable("VAL5_"+i, item.get("val5"));
					}
					
					channel.setVariable("MENU_SEG_"+i, item.get("seg_file"));
					channel.setVariable("MENU_SEG_TYPE_"+i, item.get("seg_type"));
					channel.setVariable("DTMF_FILE_"+i, item.get("dtmf_file"));
					channel.setVariable("SEG_DATA_"+i, item.get("seg_data"));
					i++;
				}
				
				channel.setVariable("MENU_SEG_COUNT", ""+menu.size());			    
				channel.setVariable("IS_AGI_EXECUTED_FINE", "Y");
				logger.info("cellno:"+cellno+", thread_id: "+Thread.currentThread().getId()+", MENU_SEG_COUNT:"+menu.size());
			}
		}catch(Exception e){
			// Any failure, including parse and database errors, is only logged, and
			// IS_AGI_EXECUTED_FINE is not set by this script.
			logger.error("cellno:"+cellno+", threadID:"+Thread.currentThread().getId()+", exception: "+e.getMessage(), e);
		} finally {
			// Runs on every exit path, including both early returns, so the connection obtained
			// above is always passed back.
			DBHelper.getInstance().close(obdDBConn);
		}
		
		logger.debug("============================end "+Thread.currentThread().getId()+" ============================");		
		
	}

}
