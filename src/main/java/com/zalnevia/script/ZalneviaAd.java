/*
 * Picks one audio ad for the caller and exposes it to the dialplan as FILE_NAME, PATH and
 * IS_AD_FOUND. service walks four levels in a fixed order: tehsil, district, province, then base.
 * At each level it fetches the currently running campaigns of that type, newest first, then looks
 * in campaign_details for a file that matches the campaign, the caller's area at that level, the
 * language and the AD_TYPE slot. The first hit sets the variables and returns, so a narrower level
 * with a matching file beats any broader one. The four lookup helpers return an empty list on
 * DatabaseException, which skips that level.
 */
package com.zalnevia.script;

import com.dalteria.helper.DBHelper;
import com.dalteria.helper.DatabaseException;
import com.dalteria.helper.common.AbstractBaseAgiScript;
import com.dalteria.helper.common.ConfigurationLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

public class ZalneviaAd extends AbstractBaseAgiScript {

	private static final Logger logger = Logger.getLogger(ZalneviaAd.class);

	/**
	 * Looks up an active ad campaign, trying tehsil wise, district wise,
	 * province wise and base wise campaigns in that order, and sets
	 * FILE_NAME, PATH and IS_AD_FOUND on the channel.
	 *
	 * @param request
	 * @param channel
	 * @throws AgiException
	 */
	@Override
	public void service(AgiRequest request, AgiChannel channel) throws AgiException {

		logger.debug("============================start "+ Thread.currentThread().getId() + " ============================");
		
		
		// cellno and campaignId are declared outside the try so the catch can log the caller.
		// campaignId ends up holding the last campaign tried, or 0 if no campaign was active.
		String cellno = "";
		int campaignId = 0 ;

		try {
			// getting and setting variables

			cellno = channel.getVariable("DB_CLI");

			// Concatenating an empty string turns an unset variable into the text null, so an
			// absent LANG or TEHSIL is matched against campaign_details as that literal string.
			String lang = channel.getVariable("LANG") + "";
			String tehsil = channel.getVariable("TEHSIL") + "";
			String district = channel.getVariable("DISTRICT") + "";
			String province = channel.getVariable("PROVINCE") + "";
			String adSlot = channel.getVariable("AD_TYPE") + "";
			long thread_id = Thread.currentThread().getId();
			String adType = null;
			Map<String, Object> ad = null;
			String fileName = null;
			channel.setVariable("THREAD_ID", String.valueOf(thread_id));

			// These logged values come from the AGI request parameters, not from the channel
			// variables read above, so they can differ from what the lookups use.
			logger.info(

					"QUERY PARAMETERS " + "thread id : " + thread_id +

							", cellno: " + request.getParameter("cellno") +

							", lang:  " + request.getParameter("lang") +

							", tehsil: " + request.getParameter("tehsil") +

							", district: " + request.getParameter("district") +

							", province: " + request.getParameter("province"));
			
			
			logger.info("cellno: " + cellno + ", checking ad_type ...");
			
			// IS_AD_FOUND starts as NO, so any exit without a hit leaves a defined answer for the
			// dialplan, including an exception mid-search.
			channel.setVariable("IS_AD_FOUND", "NO");
			// Campaigns arrive ordered by create_dt descending, so when several tehsil campaigns
			// are active the most recently created one that has a matching file is chosen.
			List<Map<String, Object>> tehsilWiseAd = isTehsilWiseAdIsEnabled();
			Map<String, Object> tehsilWiseAdMap;
			Iterator<Map<String, Object>> itr = tehsilWiseAd.iterator();	
			
			while (itr.hasNext()) {
			   tehsilWiseAdMap = itr.next();
			  
			   if(tehsilWiseAdMap != null && tehsilWiseAdMap.size() > 0){
		    	    	// A row without a type key throws a NullPointerException here, which ends
		    	    	// the whole search through the outer catch with IS_AD_FOUND NO.
		    	    	if(tehsilWiseAdMap.get("type").equals("tehsil_wise")) {
		    	    		
		    	    		// campaign_id arrives as an Object of unspecified numeric type, so it
		    	    		// goes through toString and parseInt; a value beyond int range would
		    	    		// throw and end the search.
		    	    		campaignId = Integer.parseInt(tehsilWiseAdMap.get("campaign_id").toString());	
		    	    		adType = tehsilWiseAdMap.get("type").toString();		    			
			    				
			    				
			    				logger.info("cellno: " + cellno + ", lang:  "
									+ lang + ", tehsil: " + tehsil + ", district: "
									+ district + ", province: " + province+  ", advisory_type: " + adType+  ", advisory_id: " + campaignId+ " !!!");
			    				
			    				// A DatabaseException for one campaign is logged, and the loop
			    				// moves on to the next campaign instead of abandoning the level.
			    				try {
			    					 ad = DBHelper
												.getInstance()
												.firstRow(
														"SELECT file_name from campaign_details WHERE campaign_id = ? AND campaign_type = ? AND tehsil = ? AND lang = ? AND slot=?  limit 1",
														getConnection(), campaignId, adType, tehsil, lang, adSlot);
												
			    					
									 // A null or empty row means this campaign has no file for
									 // this tehsil, language and slot, so the next campaign is
									 // tried.
									 if(ad != null && ad.size()>0)
									 {
										
										fileName = ad.get("file_name").toString();
							
										
										channel.setVariable("FILE_NAME", fileName);

										// PATH comes from a separate configuration key per level,
										// so tehsil, district, province and base files can live in
										// different directories.
										channel.setVariable("PATH", ConfigurationLoader.getProperty("TEHSIL_WISE_ADD_PATH"));
										channel.setVariable("IS_AD_FOUND","YES");
										logger.info("cellno: " + cellno + ", lang:  "
												+ lang + ", tehsil: " + tehsil + ", district: "
												+ district + ", province: " + province+  ", advisory_type: " + adType+  ", advisory_id: " + campaignId+ ", file_name: " + fileName+ ", file_path: " + ConfigurationLoader.getProperty("TEHSIL_WISE_ADD_PATH")+ " !!!");

										// Returning here skips the district, province and base
										// levels.
										return;
									}
								} catch (DatabaseException e) {
									logger.info("Exception: "+e.getMessage());
								}
		    	    		
		    			}



	    		}
			}
			// This level runs only if no tehsil campaign produced a file; it repeats the same
			// pattern, matched on DISTRICT.
			List<Map<String, Object>> districtWiseAd = isDistrictWiseAdIsEnabled();
			Map<String, Object> districtWiseAdMap;
			Iterator<Map<String, Object>> itrDistrict = districtWiseAd.iterator();	
			
			while (itrDistrict.hasNext()) {
			   districtWiseAdMap = itrDistrict.next();
			  
			   if(districtWiseAdMap != null && districtWiseAdMap.size() > 0){
		    	    	if(districtWiseAdMap.get("type").equals("district_wise")) {
		    	    		
		    	    		campaignId = Integer.parseInt(districtWiseAdMap.get("campaign_id").toString());	
		    	    		adType = districtWiseAdMap.get("type").toString();		    			
			    				
			    				
			    				logger.info("cellno: " + cellno + ", lang:  "
									+ lang + ", tehsil: " + tehsil + ", district: "
									+ district + ", province: " + province+  ", advisory_type: " + adType+  ", advisory_id: " + campaignId+ " !!!");
			    				
			    				try {
			    					 ad = DBHelper
												.getInstance()
												.firstRow(
														"SELECT file_name from campaign_details WHERE campaign_id = ? AND campaign_type = ? AND district = ? AND lang = ? AND slot=?  limit 1",
														getConnection(), campaignId, adType, district, lang, adSlot);
												
			    					
									 if(ad != null && ad.size()>0)
									 {
										
										fileName = ad.get("file_name").toString();
							
										
										channel.setVariable("FILE_NAME", fileName);

										channel.setVariable("PATH", ConfigurationLoader.getProperty("DISTRICT_WISE_ADD_PATH"));
										channel.setVariable("IS_AD_FOUND","YES");
										logger.info("cellno: " + cellno + ", lang:  "
												+ lang + ", tehsil: " + tehsil + ", district: "
												+ district + ", province: " + province+  ", advisory_type: " + adType+  ", advisory_id: " + campaignId+ ", file_name: " + fileName+ ", file_path: " + ConfigurationLoader.getProperty("DISTRICT_WISE_ADD_PATH")+ " !!!");

										return;
									}
								} catch (DatabaseException e) {
									logger.info("Exception: "+e.getMessage());
								}
		    	    		
		    			}



	    		}
			}
			// This level runs only if neither the tehsil nor the district level found a file; rows
			// are matched on PROVINCE.
			List<Map<String, Object>> provinceWiseAd = isProvinceWiseAdIsEnabled();
			Map<String, Object> provinceWiseAdMap;
			Iterator<Map<String, Object>> itrProvince = provinceWiseAd.iterator();	
			
			while (itrProvince.hasNext()) {
			   provinceWiseAdMap = itrProvince.next();
			  
			   if(provinceWiseAdMap != null && provinceWiseAdMap.size() > 0){
		    	    	if(provinceWiseAdMap.get("type").equals("province_wise")) {
		    	    		
		    	    		campaignId = Integer.parseInt(provinceWiseAdMap.get("campaign_id").toString());	
		    	    		adType = provinceWiseAdMap.get("type").toString();		    			
			    				
			    				
			    				logger.info("cellno: " + cellno + ", lang:  "
									+ lang + ", tehsil: " + tehsil + ", district: "
									+ district + ", province: " + province+  ", advisory_type: " + adType+  ", advisory_id: " + campaignId+ " !!!");
			    				
			    				try {
			    					 ad = DBHelper
												.getInstance()
												.firstRow(
														"SELECT file_name from campaign_details WHERE campaign_id = ? AND campaign_type = ? AND province = ? AND lang = ? AND slot=?  limit 1",
														getConnection(), campaignId, adType, province, lang, adSlot);
												
			    					
									 if(ad != null && ad.size()>0)
									 {
										
										fileName = ad.get("file_name").toString();
							
										
										channel.setVariable("FILE_NAME", fileName);

										channel.setVariable("PATH", ConfigurationLoader.getProperty("PROVINCE_WISE_ADD_PATH"));
										channel.setVariable("IS_AD_FOUND","YES");
										logger.info("cellno: " + cellno + ", lang:  "
												+ lang + ", tehsil: " + tehsil + ", district: "
												+ district + ", province: " + province+  ", advisory_type: " + adType+  ", advisory_id: " + campaignId+ ", file_name: " + fileName+ ", file_path: " + ConfigurationLoader.getProperty("PROVINCE_WISE_ADD_PATH")+ " !!!");

										return;
									}
								} catch (DatabaseException e) {
									logger.info("Exception: "+e.getMessage());
								}
		    	    		
		    			}



	    		}
			}
			
		
			// Base wise is the last fallback. Its campaign_details query filters on no area at
			// all, only on campaign, type, language and slot.
			List<Map<String, Object>> baseWiseAd = isBaseWiseAdIsEnabled();
			Map<String, Object> baseWiseAdMap;
			Iterator<Map<String, Object>> itrBase = baseWiseAd.iterator();	
			
			while (itrBase.hasNext()) {
			   baseWiseAdMap = itrBase.next();
			  
			   if(baseWiseAdMap != null && baseWiseAdMap.size() > 0){
		    	    	if(baseWiseAdMap.get("type").equals("base_wise")) {
		    	    		
		    	    		campaignId = Integer.parseInt(baseWiseAdMap.get("campaign_id").toString());	
		    	    		adType = baseWiseAdMap.get("type").toString();		    			
			    				
			    				
			    				logger.info("cellno: " + cellno + ", lang:  "
									+ lang + ", tehsil: " + tehsil + ", district: "
									+ district + ", province: " + province+  ", advisory_type: " + adType+  ", advisory_id: " + campaignId+ " !!!");
			    				
			    				try {
									ad = DBHelper
											.getInstance()
											.firstRow(
													"SELECT file_name from campaign_details WHERE campaign_id = ? AND campaign_type = ? AND lang = ? AND slot=? limit 1",
													getConnection(), campaignId, adType, lang, adSlot);
									
									
									if(ad != null && ad.size()>0)
									{
										
										fileName = ad.get("file_name").toString();
							
										
										channel.setVariable("FILE_NAME", fileName);

										channel.setVariable("PATH", ConfigurationLoader.getProperty("BASE_WISE_ADD_PATH"));
										
										logger.info("cellno: " + cellno + ", lang:  "
												+ lang + ", tehsil: " + tehsil + ", district: "
												+ district + ", province: " + province+  ", advisory_type: " + adType+  ", advisory_id: " + campaignId+ ", file_name: " + fileName+ ", file_path: " + ConfigurationLoader.getProperty("BASE_WISE_ADD_PATH")+ " !!!");
										// Here IS_AD_FOUND is set after logging rather than
										// before, but still before returning, so the dialplan sees
										// the same three variables as on the other levels.
										channel.setVariable("IS_AD_FOUND","YES");
										return;
									}
								} catch (DatabaseException e) {
									logger.info("Exception: "+e.getMessage());
								}
		    	    		
		    			}


	    		}
			}
			
			
			// This point is reached only when all four levels are exhausted. The log then shows
			// the last campaign tried, or 0 and null if no campaign of any level was active.
			logger.info("cellno: " + cellno + ", lang:  "
					+ lang + ", tehsil: " + tehsil + ", district: "
					+ district + ", province: " + province+  ", advisory_type: " + adType+  ", advisory_id: " + campaignId+ " !!!");
			channel.setVariable("IS_AD_FOUND","NO");
			return;

		} catch (Exception ex) {
			// Any exception outside the per-query DatabaseException handlers, such as a missing
			// type key or an unparseable campaign_id, ends the search here with NO.
			channel.setVariable("IS_AD_FOUND","NO");
			logger.error("cellno:" + cellno + ", threadID:" + Thread.currentThread().getId() + ", exception: " + ex.getMessage(), ex);
			
			logger.debug("============================end "+ Thread.currentThread().getId() + "  ============================");
			
		}
	}	




	/**
	 * Fetches active tehsil-wise campaigns with status 20 whose dates span today. Applying DATE()
	 * to both ends makes the window inclusive of whole days: a campaign whose end_dt is 10:00 on
	 * its last day still matches for all of that day. On DatabaseException the initial empty list
	 * is returned, so the caller's loop does nothing.
	 */
	private List<Map<String, Object>> isTehsilWiseAdIsEnabled()
	{
		List<Map<String, Object>> tehsilWiseAd = new ArrayList<Map<String, Object>>();
		
		try {
			tehsilWiseAd = DBHelper.getInstance()
					.query("SELECT campaign_id, type from ad_campaign where type = 'tehsil_wise' AND status = 20 AND CURDATE() " +
							"BETWEEN DATE(`start_dt` ) AND DATE(`end_dt`) ORDER BY `create_dt` desc ", getConnection());
			
			if(tehsilWiseAd != null && tehsilWiseAd.size()>0)
			{
				return tehsilWiseAd;
			}
		} catch (DatabaseException e) {
			logger.info("Exception: "+e.getMessage());
		}
		return tehsilWiseAd;
	} 
	
	
	/**
	 * Same lookup for district-wise campaigns, with the same date window, ordering and empty-list
	 * result on DatabaseException.
	 */
	private List<Map<String, Object>> isDistrictWiseAdIsEnabled()
	{
		List<Map<String, Object>> districtWiseAd = new ArrayList<Map<String, Object>>();
		
		try {
			districtWiseAd = DBHelper.getInstance()
					.query("SELECT campaign_id, type from ad_campaign where type = 'district_wise' AND status = 20 AND CURDATE() " +
							"BETWEEN DATE(`start_dt` ) AND DATE(`end_dt`) ORDER BY `create_dt` desc ", getConnection());
			
			if(districtWiseAd != null && districtWiseAd.size()>0)
			{
				return districtWiseAd;
			}
		} catch (DatabaseException e) {
			logger.info("Exception: "+e.getMessage());
		}
		return districtWiseAd;
	} 
	
	
	/**
	 * Same lookup for province-wise campaigns, returning the initial empty list when the query
	 * fails.
	 */
	private List<Map<String, Object>> isProvinceWiseAdIsEnabled()
	{
		List<Map<String, Object>> provinceWiseAd = new ArrayList<Map<String, Object>>();
		
		try {
			provinceWiseAd = DBHelper.getInstance()
					.query("SELECT campaign_id, type from ad_campaign where type = 'province_wise' AND status = 20 AND CURDATE() " +
							"BETWEEN DATE(`start_dt` ) AND DATE(`end_dt`) ORDER BY `create_dt` desc ", getConnection());
			
			if(provinceWiseAd != null && provinceWiseAd.size()>0)
			{
				return provinceWiseAd;
			}
		} catch (DatabaseException e) {
			// Logs only the message, without the Exception: prefix used by the tehsil and district
			// helpers.
			logger.info(e.getMessage());
		}
		return provinceWiseAd;
	} 

	
	/**
	 * Same lookup for base-wise campaigns. An empty result here means no ad can be found at all,
	 * because this is the final level service tries.
	 */
	private List<Map<String, Object>> isBaseWiseAdIsEnabled()
	{
		List<Map<String, Object>> baseWiseAd = new ArrayList<Map<String, Object>>();
		
		try {
			baseWiseAd = DBHelper.getInstance()
					.query("SELECT campaign_id, type from ad_campaign where type = 'base_wise' AND status = 20 AND CURDATE() " +
							"BETWEEN DATE(`start_dt` ) AND DATE(`end_dt`) ORDER BY `create_dt` desc ", getConnection());
			
			if (baseWiseAd != null && baseWiseAd.size() > 0) {
				return baseWiseAd;
			}
		} catch (DatabaseException e) {
			logger.info(e.getMessage());
		}
		return baseWiseAd;
	} 

}
