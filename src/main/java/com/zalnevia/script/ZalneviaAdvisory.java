/*
 * Looks up one audio advisory file for an incoming call and hands it back to the dialplan through
 * channel variables. service reads the caller's language, tehsil, district, province and service
 * id from the channel. It then walks four tiers in a fixed order: tehsil, district, province and
 * base. Each tier is fed by a helper that lists that tier's active campaigns, newest first, and
 * each campaign is checked for a matching row in advsry_details. The first hit sets ADV_FILE_NAME,
 * ADV_PATH from a per-tier configuration property and IS_ADV_FOUND=YES, then ends the call;
 * otherwise IS_ADV_FOUND stays NO.
 */
package com.zalnevia.script;

import com.dalteria.helper.DBHelper;
import com.dalteria.helper.DatabaseException;
import com.dalteria.helper.common.AbstractBaseAgiScript;
import com.dalteria.helper.common.ConfigurationLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

/**
 * Runs as a FastAGI script: service is invoked once per AGI request and reports its outcome only
 * by writing channel variables, never by a return value.
 */
public class ZalneviaAdvisory extends AbstractBaseAgiScript {

	private static final Logger logger = Logger.getLogger(ZalneviaAdvisory.class);

	@Override
	public void service(final AgiRequest request, final AgiChannel channel) throws AgiException {

		logger.debug("============================start " + Thread.currentThread().getId()
				+ " ============================");

		// Declared before the try so the outer catch can log cellno; it stays empty if the failure
		// happens before DB_CLI is read.
		String cellno = "";
		int campaignId = 0;

		try {
			String adType = null;
			Map<String, Object> ad = null;
			String fileName = null;
			// DB_CLI is stored as returned, so it can be null and then shows as null in the log
			// lines.
			cellno = channel.getVariable("DB_CLI");
			// Appending an empty string turns an unset variable into the text null, so these four
			// values are never null and province.equalsIgnoreCase below cannot throw; an unset
			// LANG is then matched against the lang column as that literal text.
			String lang = channel.getVariable("LANG") + "";
			String tehsil = channel.getVariable("TEHSIL") + "";
			String district = channel.getVariable("DISTRICT") + "";
			String province = channel.getVariable("PROVINCE") + "";
			// SRVC_ID and UNIQUE_CALL_ID fall back to an empty string, so outside GB an unset
			// service id makes the focus_crop filter compare against ''.
			String srvc_id = channel.getVariable("SRVC_ID") == null ? "" : channel.getVariable("SRVC_ID");
			String uniqueId = channel.getVariable("UNIQUE_CALL_ID") == null ? "" : channel.getVariable("UNIQUE_CALL_ID");
			long threadId = Thread.currentThread().getId();

			// These values come from the AGI request parameters, a separate source from the
			// channel variables actually used for the lookup, so this line and the next can
			// disagree.
			logger.info("QUERY PARAMETERS thread ID: " + threadId + " unique ID: " + request.getParameter("uniqueId")
					+ " srvc ID: " + request.getParameter("srvc_id") + " cellno: " + request.getParameter("cellno")
					+ ", lang:  " + request.getParameter("lang") + ", tehsil: " + request.getParameter("tehsil")
					+ ", district: " + request.getParameter("district") + ", province: "
					+ request.getParameter("province") + " checking advisory_type ...");
			logger.info("thread ID: " + threadId + " unique ID: " + uniqueId + " srvc ID: " + srvc_id + " cellno: "
					+ cellno + ", lang:  " + lang + ", tehsil: " + tehsil + ", district: " + district + ", province: "
					+ province + " checking advisory_type ...");

			// Exposes the handling thread's id to the dialplan as THREAD_ID_ADV; it is the same id
			// that tags every log line for this call.
			channel.setVariable("THREAD_ID_ADV", String.valueOf(threadId));
			// Defaulting to NO first means the dialplan sees NO on any exit that does not reach
			// one of the YES branches.
			channel.setVariable("IS_ADV_FOUND", "NO");

			/*
			 * Campaign advisory: tehsil, then district, then province, then base
			 */

			final List<Map<String, Object>> tehsilWiseAdv = istehsilWiseAdvIsEnabled();
			// Campaigns are tried newest first; a later one is reached only when an earlier one
			// found no detail row or threw inside the inner try.
			for (Map<String, Object> tehsilWiseAdvMap : tehsilWiseAdv) {
				if (tehsilWiseAdvMap != null) {
					if (tehsilWiseAdvMap.size() > 0) {
						// The type test repeats the query's own filter. A missing type value would
						// throw here, outside the inner try, as would a non-numeric advsry_id in
						// parseInt on the next line, so either aborts every remaining tier through
						// the outer catch instead of skipping one campaign.
						if (tehsilWiseAdvMap.get("type").equals("tehsil_wise")) {
							campaignId = Integer.parseInt(tehsilWiseAdvMap.get("advsry_id").toString());
							adType = tehsilWiseAdvMap.get("type").toString();
							logger.info("tehsil wise ADVISORY... " + "thread ID: " + threadId + " unique ID: " + uniqueId
									+ " srvc ID: " + srvc_id + " cellno: " + cellno + ", lang:  " + lang
									+ ", tehsil: " + tehsil + ", district: " + district + ", province: " + province
									+ ", advisory_type: " + adType + ", advisory_id: " + campaignId + " !!!");

							try {
								// For GB the lookup ignores focus_crop, so any service id matches;
								// other provinces also require focus_crop to equal SRVC_ID. The
								// test ignores case, so Gb, gB and GB all take this branch.
								if (province.equalsIgnoreCase("gb")) {
									logger.debug("thread ID: " + threadId + " unique ID: " + uniqueId + " srvc ID: "
											+ srvc_id + " cellno: " + cellno + "... getting ad agaisnt GB");
									ad = DBHelper.getInstance().firstRow(
											"SELECT file_name from advsry_details WHERE advsry_id = ? AND advsry_type = ? AND tehsil = ? AND lang = ?  limit 1",
											getConnection(), campaignId, adType, tehsil, lang);
								} else {
									logger.debug("thread ID: " + threadId + " unique ID: " + uniqueId + " srvc ID: "
											+ srvc_id + " cellno: " + cellno + "... getting ad agaisnt, tehsil"
											+ tehsil);
									ad = DBHelper.getInstance().firstRow(
											"SELECT file_name from advsry_details WHERE advsry_id = ? AND advsry_type = ? AND tehsil = ? AND lang = ? AND focus_crop=?  limit 1",
											getConnection(), campaignId, adType, tehsil, lang, srvc_id);
								}

								// A null row and an empty map both count as no match, and the loop
								// moves on to the next campaign of this tier.
								if (ad != null && ad.size() > 0) {
									// A null file_name throws here, is caught by the generic
									// handler below, and the next campaign is tried.
									fileName = ad.get("file_name").toString();
									channel.setVariable("ADV_FILE_NAME", fileName);
									// Directory and file name are published separately; the
									// directory comes from configuration per tier, here
									// TEHSIL_WISE_ADV_PATH.
									channel.setVariable("ADV_PATH",
											ConfigurationLoader.getProperty("TEHSIL_WISE_ADV_PATH"));
									channel.setVariable("IS_ADV_FOUND", "YES");
									logger.info("thread ID: " + threadId + " unique ID: " + uniqueId + " srvc ID: "
											+ srvc_id + " cellno: " + cellno + ", lang:  " + lang + ", tehsil: "
											+ tehsil + ", district: " + district + ", province: " + province
											+ ", advisory_type: " + adType + ", advisory_id: " + campaignId
											+ ", file_name: " + fileName + ", file_path: "
											+ ConfigurationLoader.getProperty("TEHSIL_WISE_ADV_PATH") + " !!!");
									// Returning here skips every lower tier and leaves
									// IS_ADV_FOUND at YES.
									return;
								}
							} catch (DatabaseException e) {
								logger.error("database exception occured... " + "thread ID: " + threadId
										+ " unique ID: " + uniqueId + " srvc ID: " + srvc_id + " cellno: " + cellno
										+ ", lang:  " + lang + ", tehsil: " + tehsil + ", district: " + district
										+ ", province: " + province + ", advisory_type: " + adType + ", advisory_id: "
										+ campaignId + ", file_name: " + fileName + ", file_path: "
										+ ConfigurationLoader.getProperty("TEHSIL_WISE_ADV_PATH") + " !!!");
								logger.info("Exception: " + e.getMessage());
								// A database error only skips this campaign; the loop then goes on
								// to the next one in the same tier.
								continue;
							} catch (Exception ex) {
								logger.error("exception occured... " + "thread ID: " + threadId + " unique ID: "
										+ uniqueId + " srvc ID: " + srvc_id + " cellno: " + cellno + ", lang:  " + lang
										+ ", tehsil: " + tehsil + ", district: " + district + ", province: " + province
										+ ", advisory_type: " + adType + ", advisory_id: " + campaignId + ", file_name: "
										+ fileName + ", file_path: "
										+ ConfigurationLoader.getProperty("TEHSIL_WISE_ADV_PATH") + " !!!");
								logger.debug("Exception: " + ex.getMessage());
								continue;
							}
						}
					}
				}
			}

			// Reached only when no tehsil campaign yielded a file. The per-campaign logic is the
			// same, but it matches on the district column and uses DISTRICT_WISE_ADV_PATH.
			final List<Map<String, Object>> districtWiseAdv = isdistrictWiseAdvIsEnabled();
			for (Map<String, Object> districtWiseAdvMap : districtWiseAdv) {
				if (districtWiseAdvMap != null) {
					if (districtWiseAdvMap.size() > 0) {
						if (districtWiseAdvMap.get("type").equals("district_wise")) {
							campaignId = Integer.parseInt(districtWiseAdvMap.get("advsry_id").toString());
							adType = districtWiseAdvMap.get("type").toString();
							logger.info("district wise ADVISORY... " + " thread ID: " + threadId + " unique ID: "
									+ uniqueId + " srvc ID: " + srvc_id + " cellno: " + cellno + ", lang:  " + lang
									+ ", tehsil: " + tehsil + ", district: " + district + ", province: " + province
									+ ", advisory_type: " + adType + ", advisory_id: " + campaignId + " !!!");

							try {
								// Same GB split as the tehsil tier: GB callers are matched by
								// district and language only, while other callers must also match
								// focus_crop.
								if (province.equalsIgnoreCase("gb")) {
									logger.debug("thread ID: " + threadId + " unique ID: " + uniqueId + " srvc ID: "
											+ srvc_id + " cellno: " + cellno + "... getting ad agaisnt GB");
									ad = DBHelper.getInstance().firstRow(
											"SELECT file_name from advsry_details WHERE advsry_id = ? AND advsry_type = ? AND district = ? AND lang = ? limit 1",
											getConnection(), campaignId, adType, district, lang);
								} else {
									logger.debug("thread ID: " + threadId + " unique ID: " + uniqueId + " srvc ID: "
											+ srvc_id + " cellno: " + cellno + "... getting ad agaisnt, district"
											+ district);
									ad = DBHelper.getInstance().firstRow(
											"SELECT file_name from advsry_details WHERE advsry_id = ? AND advsry_type = ? AND district = ? AND lang = ? AND focus_crop=? limit 1",
											getConnection(), campaignId, adType, district, lang, srvc_id);
								}

								// Example: with active district campaigns 12 (newer) and 9, a miss
								// on 12 leads to a query for 9; a row there sets ADV_PATH to
								// DISTRICT_WISE_ADV_PATH and the call ends without querying the
								// province tier.
								if (ad != null && ad.size() > 0) {

									fileName = ad.get("file_name").toString();
									channel.setVariable("ADV_FILE_NAME", fileName);
									channel.setVariable("ADV_PATH",
											ConfigurationLoader.getProperty("DISTRICT_WISE_ADV_PATH"));
									channel.setVariable("IS_ADV_FOUND", "YES");
									logger.info("thread ID: " + threadId + " unique ID: " + uniqueId + " srvc ID: "
											+ srvc_id + " cellno: " + cellno + ", lang:  " + lang + ", tehsil: "
											+ tehsil + ", district: " + district + ", province: " + province
											+ ", advisory_type: " + adType + ", advisory_id: " + campaignId
											+ ", file_name: " + fileName + ", file_path: "
											+ ConfigurationLoader.getProperty("DISTRICT_WISE_ADV_PATH") + " !!!");
									return;
								}
							} catch (DatabaseException e) {
								logger.error("database exception occured... " + "thread ID: " + threadId
										+ " unique ID: " + uniqueId + " srvc ID: " + srvc_id + " cellno: " + cellno
										+ ", lang:  " + lang + ", tehsil: " + tehsil + ", district: " + district
										+ ", province: " + province + ", advisory_type: " + adType + ", advisory_id: "
										+ campaignId + ", file_name: " + fileName + ", file_path: "
										+ ConfigurationLoader.getProperty("TEHSIL_WISE_ADV_PATH") + " !!!");
								logger.info("Exception: " + e.getMessage());
								continue;
							} catch (Exception ex) {
								logger.error("exception occured... " + "thread ID: " + threadId + " unique ID: "
										+ uniqueId + " srvc ID: " + srvc_id + " cellno: " + cellno + ", lang:  " + lang
										+ ", tehsil: " + tehsil + ", district: " + district + ", province: " + province
										+ ", advisory_type: " + adType + ", advisory_id: " + campaignId + ", file_name: "
										+ fileName + ", file_path: "
										+ ConfigurationLoader.getProperty("TEHSIL_WISE_ADV_PATH") + " !!!");
								logger.debug("Exception: " + ex.getMessage());
								continue;
							}
						}
					}
				}
			}

			// Reached after the tehsil and district tiers both miss; it matches the province
			// column against the raw PROVINCE value and uses PROVINCE_WISE_ADV_PATH.
			final List<Map<String, Object>> provinceWiseAdv = isprovinceWiseAdvIsEnabled();
			for (Map<String, Object> provinceWiseAdvMap : provinceWiseAdv) {
				if (provinceWiseAdvMap != null) {
					if (provinceWiseAdvMap.size() > 0) {
						if (provinceWiseAdvMap.get("type").equals("province_wise")) {
							campaignId = Integer.parseInt(provinceWiseAdvMap.get("advsry_id").toString());
							adType = provinceWiseAdvMap.get("type").toString();
							logger.info("province wise ADVISORY... " + " thread ID: " + threadId + " unique ID: "
									+ uniqueId + " srvc ID: " + srvc_id + " cellno: " + cellno + ", lang:  " + lang
									+ ", tehsil: " + tehsil + ", district: " + district + ", province: " + province
									+ ", advisory_type: " + adType + ", advisory_id: " + campaignId + " !!!");

							try {
								// For GB callers, the same PROVINCE text that selected this branch
								// is also the value compared with the province column.
								if (province.equalsIgnoreCase("gb")) {
									logger.debug("thread ID: " + threadId + " unique ID: " + uniqueId + " srvc ID: "
											+ srvc_id + " cellno: " + cellno + "... getting ad agaisnt GB");
									ad = DBHelper.getInstance().firstRow(
											"SELECT file_name from advsry_details WHERE advsry_id = ? AND advsry_type = ? AND province = ? AND lang = ? limit 1",
											getConnection(), campaignId, adType, province, lang);
								} else {
									logger.debug("thread ID: " + threadId + " unique ID: " + uniqueId + " srvc ID: "
											+ srvc_id + " cellno: " + cellno + "... getting ad agaisnt, province"
											+ province);
									ad = DBHelper.getInstance().firstRow(
											"SELECT file_name from advsry_details WHERE advsry_id = ? AND advsry_type = ? AND province = ? AND lang = ? AND focus_crop=? limit 1",
											getConnection(), campaignId, adType, province, lang, srvc_id);
								}

								if (ad != null && ad.size() > 0) {

									fileName = ad.get("file_name").toString();
									channel.setVariable("ADV_FILE_NAME", fileName);
									channel.setVariable("ADV_PATH",
											ConfigurationLoader.getProperty("PROVINCE_WISE_ADV_PATH"));
									channel.setVariable("IS_ADV_FOUND", "YES");
									logger.info("thread ID: " + threadId + " unique ID: " + uniqueId + " srvc ID: "
											+ srvc_id + " cellno: " + cellno + ", lang:  " + lang + ", tehsil: "
											+ tehsil + ", district: " + district + ", province: " + province
											+ ", advisory_type: " + adType + ", advisory_id: " + campaignId
											+ ", file_name: " + fileName + ", file_path: "
											+ ConfigurationLoader.getProperty("PROVINCE_WISE_ADV_PATH") + " !!!");
									return;
								}
							} catch (DatabaseException e) {
								logger.error("database exception occured... " + "thread ID: " + threadId
										+ " unique ID: " + uniqueId + " srvc ID: " + srvc_id + " cellno: " + cellno
										+ ", lang:  " + lang + ", tehsil: " + tehsil + ", district: " + district
										+ ", province: " + province + ", advisory_type: " + adType + ", advisory_id: "
										+ campaignId + ", file_name: " + fileName + ", file_path: "
										+ ConfigurationLoader.getProperty("TEHSIL_WISE_ADV_PATH") + " !!!");
								logger.info("Exception: " + e.getMessage());
								continue;
							} catch (Exception ex) {
								logger.error("exception occured... " + "thread ID: " + threadId + " unique ID: "
										+ uniqueId + " srvc ID: " + srvc_id + " cellno: " + cellno + ", lang:  " + lang
										+ ", tehsil: " + tehsil + ", district: " + district + ", province: " + province
										+ ", advisory_type: " + adType + ", advisory_id: " + campaignId + ", file_name: "
										+ fileName + ", file_path: "
										+ ConfigurationLoader.getProperty("TEHSIL_WISE_ADV_PATH") + " !!!");
								logger.debug("Exception: " + ex.getMessage());
								continue;
							}
						}
					}
				}
			}

			// Last fallback: no location column is used, so a campaign matches on id, type and
			// language alone, plus focus_crop outside GB.
			final List<Map<String, Object>> baseWiseAdv = isbaseWiseAdvIsEnabled();
			for (Map<String, Object> baseWiseAdvMap : baseWiseAdv) {
				if (baseWiseAdvMap != null) {
					if (baseWiseAdvMap.size() > 0) {
						if (baseWiseAdvMap.get("type").equals("base_wise")) {
							campaignId = Integer.parseInt(baseWiseAdvMap.get("advsry_id").toString());
							adType = baseWiseAdvMap.get("type").toString();
							logger.info("base wise ADVISORY... " + " thread ID: " + threadId + " unique ID: " + uniqueId
									+ " srvc ID: " + srvc_id + " cellno: " + cellno + ", lang:  " + lang + ", tehsil: "
									+ tehsil + ", district: " + district + ", province: " + province
									+ ", advisory_type: " + adType + ", advisory_id: " + campaignId + " !!!");

							try {
								// Even in the broadest tier, GB callers are exempt from the
								// focus_crop filter.
								if (province.equalsIgnoreCase("gb")) {
									logger.debug("thread ID: " + threadId + " unique ID: " + uniqueId + " srvc ID: "
											+ srvc_id + " cellno: " + cellno + "... getting ad agaisnt GB");
									// For GB the only conditions are campaign id, type and
									// language, so any detail row in the caller's language
									// qualifies.
									ad = DBHelper.getInstance().firstRow(
											"SELECT file_name from advsry_details WHERE advsry_id = ? AND advsry_type = ? AND lang = ? limit 1",
											getConnection(), campaignId, adType, lang);
								} else {
									logger.debug("thread ID: " + threadId + " unique ID: " + uniqueId + " srvc ID: "
											+ srvc_id + " cellno: " + cellno + "... getting ad agaisnt, base");
									ad = DBHelper.getInstance().firstRow(
											"SELECT file_name from advsry_details WHERE advsry_id = ? AND advsry_type = ? AND lang = ?  AND focus_crop=? limit 1",
											getConnection(), campaignId, adType, lang, srvc_id);
								}

								if (ad != null && ad.size() > 0) {

									fileName = ad.get("file_name").toString();
									channel.setVariable("ADV_FILE_NAME", fileName);
									channel.setVariable("ADV_PATH",
											ConfigurationLoader.getProperty("BASE_WISE_ADV_PATH"));
									channel.setVariable("IS_ADV_FOUND", "YES");
									logger.info("thread ID: " + threadId + " unique ID: " + uniqueId + " srvc ID: "
											+ srvc_id + " cellno: " + cellno + ", lang:  " + lang + ", tehsil: "
											+ tehsil + ", district: " + district + ", province: " + province
											+ ", advisory_type: " + adType + ", advisory_id: " + campaignId
											+ ", file_name: " + fileName + ", file_path: "
											+ ConfigurationLoader.getProperty("BASE_WISE_ADV_PATH") + " !!!");
									return;
								}
							} catch (DatabaseException e) {
								logger.error("database exception occured... " + "thread ID: " + threadId
										+ " unique ID: " + uniqueId + " srvc ID: " + srvc_id + " cellno: " + cellno
										+ ", lang:  " + lang + ", tehsil: " + tehsil + ", district: " + district
										+ ", province: " + province + ", advisory_type: " + adType + ", advisory_id: "
										+ campaignId + ", file_name: " + fileName + ", file_path: "
										+ ConfigurationLoader.getProperty("TEHSIL_WISE_ADV_PATH") + " !!!");
								logger.info("Exception: " + e.getMessage());
								continue;
							} catch (Exception ex) {
								logger.error("exception occured... " + "thread ID: " + threadId + " unique ID: "
										+ uniqueId + " srvc ID: " + srvc_id + " cellno: " + cellno + ", lang:  " + lang
										+ ", tehsil: " + tehsil + ", district: " + district + ", province: " + province
										+ ", advisory_type: " + adType + ", advisory_id: " + campaignId + ", file_name: "
										+ fileName + ", file_path: "
										+ ConfigurationLoader.getProperty("TEHSIL_WISE_ADV_PATH") + " !!!");
								logger.debug("Exception: " + ex.getMessage());
								continue;
							}
						}
					}
				}
			}

			// Reached only when all four tiers ran without a hit. adType and campaignId hold the
			// last campaign examined in any tier; if no tier had an active campaign they are null
			// and 0.
			logger.info("thread ID: " + threadId + " unique ID: " + uniqueId + " srvc ID: " + srvc_id + " cellno: "
					+ cellno + ", lang:  " + lang + ", tehsil: " + tehsil + ", district: " + district + ", province: "
					+ province + ", advisory_type: " + adType + ", advisory_id: " + campaignId + " !!!");
			// ADV_FILE_NAME and ADV_PATH are never written on this path, so the dialplan should
			// rely on IS_ADV_FOUND alone.
			channel.setVariable("IS_ADV_FOUND", "NO");
			return;
		} catch (Exception ex) {
			// Catches anything thrown outside the per-campaign handlers, such as reading channel
			// variables, parsing advsry_id or iterating a null campaign list, and reports NO. If
			// this setVariable itself fails, its AgiException leaves service.
			channel.setVariable("IS_ADV_FOUND", "NO");
			logger.error("cellno:" + cellno + ", threadID:" + Thread.currentThread().getId() + ", exception: "
					+ ex.getMessage(), ex);
			// The end banner is written only on this path; a normal return logs the start banner
			// with no matching end.
			logger.debug("============================end " + Thread.currentThread().getId() + "  ============================");
			return;
		}
	}

	/**
	 * Check whether tehsil wise advisory is enabled or not
	 * 
	 * @return active tehsil wise campaigns, newest first; empty on error
	 */
	private List<Map<String, Object>> istehsilWiseAdvIsEnabled() {
		// Starting from an empty list means an exception before the assignment returns an empty
		// list rather than null.
		List<Map<String, Object>> tehsilWiseAdv = new ArrayList<Map<String, Object>>();
		try {
			// An active campaign has status 20 and today's date between start_dt and end_dt
			// inclusive, comparing dates only so times of day are ignored. CURDATE is evaluated by
			// the database, and newer create_dt values come first.
			tehsilWiseAdv = DBHelper.getInstance().query("SELECT advsry_id, type from advsry_campaign where type = 'tehsil_wise' AND status = 20 AND CURDATE() BETWEEN DATE(`start_dt` ) AND DATE(`end_dt`) ORDER BY `create_dt` desc ", getConnection());

			// Both this return and the final one give back the same list; a null from query is
			// handed back as null, and the caller's loop would then throw into its outer catch.
			if (tehsilWiseAdv == null || tehsilWiseAdv.size() <= 0) {
				return tehsilWiseAdv;
			}
		} catch (DatabaseException e) {
			logger.info("Exception: " + e.getMessage());
		}catch (Exception e) {
			logger.info("Exception: " + e.getMessage());
		}
		return tehsilWiseAdv;
	}

	/**
	 * Check whether district wise advisory is enabled or not
	 * 
	 * @return active district wise campaigns, newest first; empty on error
	 */
	private List<Map<String, Object>> isdistrictWiseAdvIsEnabled() {
		// Same shape as the tehsil helper: empty on exception, and query's result passed back
		// unchanged otherwise.
		List<Map<String, Object>> districtWiseAdv = new ArrayList<Map<String, Object>>();
		try {
			// The filter differs only in type = 'district_wise'; status, date window and
			// newest-first order are as for tehsil.
			districtWiseAdv = DBHelper.getInstance().query("SELECT advsry_id, type from advsry_campaign where type = 'district_wise' AND status = 20 AND CURDATE() BETWEEN DATE(`start_dt` ) AND DATE(`end_dt`) ORDER BY `create_dt` desc ", getConnection());
			if (districtWiseAdv == null || districtWiseAdv.size() <= 0) {
				return districtWiseAdv;
			}
		} catch (DatabaseException e) {
			logger.info("Exception: " + e.getMessage());
		}catch (Exception e) {
			logger.info("Exception: " + e.getMessage());
		}
		return districtWiseAdv;
	}

	/**
	 * Check whether province wise advisory is enabled or not
	 * 
	 * @return active province wise campaigns, newest first; empty on error
	 */
	private List<Map<String, Object>> isprovinceWiseAdvIsEnabled() {
		// Same shape as the tehsil helper: empty on exception, and query's result passed back
		// unchanged otherwise.
		List<Map<String, Object>> provinceWiseAdv = new ArrayList<Map<String, Object>>();
		try {
			// The filter differs only in type = 'province_wise', with the same status, date window
			// and order.
			provinceWiseAdv = DBHelper.getInstance().query("SELECT advsry_id, type from advsry_campaign where type = 'province_wise' AND status = 20 AND CURDATE() BETWEEN DATE(`start_dt` ) AND DATE(`end_dt`) ORDER BY `create_dt` desc ", getConnection());

			if (provinceWiseAdv == null || provinceWiseAdv.size() <= 0) {
				return provinceWiseAdv;
			}
		} catch (DatabaseException e) {
			// Unlike the other handlers, this logs only the message, without the Exception prefix.
			logger.info(e.getMessage());
		}catch (Exception e) {
			logger.info("Exception: " + e.getMessage());
		}
		return provinceWiseAdv;
	}

	/**
	 * Check whether base wise advisory is enabled or not
	 * 
	 * @return active base wise campaigns, newest first; empty on error
	 */
	private List<Map<String, Object>> isbaseWiseAdvIsEnabled() {
		// Same shape as the tehsil helper: empty on exception, and query's result passed back
		// unchanged otherwise.
		List<Map<String, Object>> baseWiseAdv = new ArrayList<Map<String, Object>>();
		try {
			// The filter differs only in type = 'base_wise'; these rows feed the final fallback
			// tier in service.
			baseWiseAdv = DBHelper.getInstance().query("SELECT advsry_id, type from advsry_campaign where type = 'base_wise' AND status = 20 AND CURDATE() BETWEEN DATE(`start_dt` ) AND DATE(`end_dt`) ORDER BY `create_dt` desc ", getConnection());

			if (baseWiseAdv == null || baseWiseAdv.size() <= 0) {
				return baseWiseAdv;
			}
		} catch (DatabaseException e) {
			logger.info(e.getMessage());
		}catch (Exception e) {
			logger.info("Exception: " + e.getMessage());
		}
		return baseWiseAdv;
	}
}
