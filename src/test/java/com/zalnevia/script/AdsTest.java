/*
 * Checks how the ad and advisory scripts pick a sound file by the caller's location, trying
 * tehsil, district, province, then base, and which channel variables they set. The campaign and
 * detail rows are written once before all tests and only read afterwards, so the tests do not
 * depend on each other's order.
 */
package com.zalnevia.script;

import static com.zalnevia.AgiHarness.call;
import static com.zalnevia.AgiHarness.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalnevia.AgiHarness;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Ads and advisories, by level. */
class AdsTest {

	/**
	 * Campaign types in level order; index i names campaign 80 + i and advisory 90 + i.
	 */
	private static final String[] LEVELS = { "tehsil_wise", "district_wise", "province_wise", "base_wise" };

	@BeforeAll
	static void start() throws Exception {
		AgiHarness.start();
		// one active campaign a level, and a tehsil campaign that ended yesterday
		for (int i = 0; i < 4; i++) {
			sql("INSERT INTO ad_campaign (campaign_id, type, status, start_dt, end_dt, create_dt) VALUES (?, ?, 20, CURDATE(), CURDATE(), NOW())", 80 + i, LEVELS[i]);
			sql("INSERT INTO advsry_campaign (advsry_id, type, status, start_dt, end_dt, create_dt) VALUES (?, ?, 20, CURDATE(), CURDATE(), NOW())", 90 + i, LEVELS[i]);
		}
		// Campaign 85 holds the only detail row for tehsil t9, so a caller in t9 must not get
		// ad_ended.
		sql("INSERT INTO ad_campaign (campaign_id, type, status, start_dt, end_dt, create_dt) VALUES (85, 'tehsil_wise', 20, CURDATE() - INTERVAL 9 DAY, CURDATE() - INTERVAL 1 DAY, NOW())");
		sql("INSERT INTO campaign_details (campaign_id, campaign_type, tehsil, lang, slot, file_name) VALUES (80, 'tehsil_wise', 't1', 'urdu', 'pre', 'ad_t1'), "
				+ "(85, 'tehsil_wise', 't9', 'urdu', 'pre', 'ad_ended')");
		sql("INSERT INTO campaign_details (campaign_id, campaign_type, district, lang, slot, file_name) VALUES (81, 'district_wise', 'd1', 'urdu', 'pre', 'ad_d1')");
		sql("INSERT INTO campaign_details (campaign_id, campaign_type, province, lang, slot, file_name) VALUES (82, 'province_wise', 'p1', 'urdu', 'pre', 'ad_p1')");
		sql("INSERT INTO campaign_details (campaign_id, campaign_type, lang, slot, file_name) VALUES (83, 'base_wise', 'urdu', 'pre', 'ad_base')");
		// Advisory 90 has two tehsil rows: t1 for wheat and g1 for apricot, the second used by the
		// GB case.
		sql("INSERT INTO advsry_details (advsry_id, advsry_type, tehsil, lang, focus_crop, file_name) VALUES (90, 'tehsil_wise', 't1', 'urdu', 'wheat', 'adv_t1'), "
				+ "(90, 'tehsil_wise', 'g1', 'urdu', 'apricot', 'adv_gb')");
		sql("INSERT INTO advsry_details (advsry_id, advsry_type, district, lang, focus_crop, file_name) VALUES (91, 'district_wise', 'd1', 'urdu', 'wheat', 'adv_d1')");
		sql("INSERT INTO advsry_details (advsry_id, advsry_type, province, lang, focus_crop, file_name) VALUES (92, 'province_wise', 'p1', 'urdu', 'wheat', 'adv_p1')");
		sql("INSERT INTO advsry_details (advsry_id, advsry_type, lang, focus_crop, file_name) VALUES (93, 'base_wise', 'urdu', 'wheat', 'adv_base')");
	}

	private static Map<String, String> ad(String tehsil, String district, String province, String slot) throws Exception {
		// Each helper keeps a fixed caller number; only the location, slot or crop changes between
		// calls.
		return call("ZalneviaAd", "DB_CLI=923001230050", "LANG=urdu", "TEHSIL=" + tehsil, "DISTRICT=" + district, "PROVINCE=" + province, "AD_TYPE=" + slot);
	}

	private static Map<String, String> advisory(String tehsil, String district, String province, String crop) throws Exception {
		return call("ZalneviaAdvisory", "DB_CLI=923001230051", "LANG=urdu", "TEHSIL=" + tehsil, "DISTRICT=" + district, "PROVINCE=" + province, "SRVC_ID=" + crop);
	}

	@Test
	void zalneviaAdSetsTheFileOfTheCallersTehsil() throws Exception {
		Map<String, String> set = ad("t1", "d1", "p1", "pre");
		assertEquals("ad_t1", set.get("FILE_NAME"));
		assertEquals("/var/lib/asterisk/sounds/ads/tehsil/", set.get("PATH"));
		assertEquals("YES", set.get("IS_AD_FOUND"));
	}

	@Test
	void zalneviaAdvisorySetsTheFileOfTheCallersTehsilAndCrop() throws Exception {
		Map<String, String> set = advisory("t1", "d1", "p1", "wheat");
		assertEquals("adv_t1", set.get("ADV_FILE_NAME"));
		assertEquals("/var/lib/asterisk/sounds/advisory/tehsil/", set.get("ADV_PATH"));
		assertEquals("YES", set.get("IS_ADV_FOUND"));
	}

	@Test
	void adLevelsGoTehsilDistrictProvinceBaseAndSkipEndedCampaigns() throws Exception {
		// t2 has no tehsil row, so d1's district row wins; with d2 as well, province p1's row
		// wins.
		assertEquals("ad_d1", ad("t2", "d1", "p1", "pre").get("FILE_NAME"));
		assertEquals("/var/lib/asterisk/sounds/ads/district/", ad("t2", "d1", "p1", "pre").get("PATH"));
		assertEquals("ad_p1", ad("t2", "d2", "p1", "pre").get("FILE_NAME"));
		// t9 matches only the ended campaign, and d2 and p2 match nothing, so the base row is used
		// with the base path.
		Map<String, String> base = ad("t9", "d2", "p2", "pre");
		assertEquals("ad_base", base.get("FILE_NAME"));
		assertEquals("/var/lib/asterisk/sounds/ads/base/", base.get("PATH"));
		// No detail row has slot post, so nothing is found even where every level matches.
		assertEquals("NO", ad("t1", "d1", "p1", "post").get("IS_AD_FOUND"));
	}

	@Test
	void advisoryLevelsGoInTheSameOrderAndGbSkipsTheCrop() throws Exception {
		assertEquals("adv_d1", advisory("t2", "d1", "p1", "wheat").get("ADV_FILE_NAME"));
		assertEquals("adv_p1", advisory("t2", "d2", "p1", "wheat").get("ADV_FILE_NAME"));
		assertEquals("adv_base", advisory("t2", "d2", "p2", "wheat").get("ADV_FILE_NAME"));
		// Rice matches no row at any level, so IS_ADV_FOUND is NO.
		assertEquals("NO", advisory("t1", "d1", "p1", "rice").get("IS_ADV_FOUND"));
		// Province GB with tehsil g1 returns the apricot row though the crop asked for is wheat,
		// so the crop is not matched there.
		assertEquals("adv_gb", advisory("g1", "d2", "GB", "wheat").get("ADV_FILE_NAME"));
	}
}
