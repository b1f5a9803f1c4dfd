/*
 * Charges one cell number per Runnable. run asks the web service through Helper to charge the
 * number given to the constructor. It logs success only when the reply equals "100", ignoring
 * case. Two further methods each read a single value through DBHelper on a connection from
 * DBConnectionManager. getToken reads an access token and iSValidtoCharge reads a 'Y' or 'N' flag.
 * Each returns null when singleResult returns null or anything throws.
 */
package com.zalnevia.common;

import com.dalteria.helper.DBHelper;

import org.apache.log4j.Logger;
import org.json.simple.parser.JSONParser;

public class ChargingThread implements Runnable{

	JSONParser parser = new JSONParser();
	String key = "RequestID";
	String responseCode;
	String isCharged=null;
	String cellno="";
	String access_token=null;
	String amount=null;
	private static final Logger logger = Logger.getLogger(ChargingThread.class);

	public ChargingThread(String cellno) {
		super();
		this.cellno = cellno;
	}



	public void run() {

		try {
			String apiResponse=Helper.makeWebServiceRequest("charging?cellno="+cellno);
			logger.info("cellno: "+cellno+",  apiResponse"+apiResponse);
			// A null reply throws here and is logged with the cell number by the catch; any text
			// other than "100" counts as a failed charge.
			if(apiResponse.equalsIgnoreCase("100")) {
				logger.info("cellno: "+cellno+",  Successfully charged");
			}else {
				logger.info("cellno: "+cellno+",  charging failed :(");
			}	

		}catch(Exception ex) {
			logger.info(ex+","+cellno);
		}}

	public String getToken() {
		String access_token=null;
		try { 
			// Only a token whose last_updated falls within the past 58 minutes is returned; older
			// rows give null.
			if(DBHelper.getInstance().singleResult("SELECT access_token FROM web_doc.web_doc_access_token where last_updated >=date_sub(now(), INTERVAL 58 MINUTE);", DBConnectionManager.getInstance().getConnection())!=null) {
				access_token= DBHelper.getInstance().singleResult("SELECT access_token FROM web_doc.web_doc_access_token where last_updated >=date_sub(now(), INTERVAL 58 MINUTE);", DBConnectionManager.getInstance().getConnection()).toString();
			}
		}catch(Exception ex) {
			logger.info("Exception: "+ex.getMessage());
			ex.printStackTrace();
		}
		return access_token;
	}


	public String iSValidtoCharge(String cellno) {
		String isValidToCharge=null;
		try {

			// Gives 'Y' when next_charge_dt is null or its date is before today, and 'N'
			// otherwise; for example, a next charge dated today gives 'N'.
			if(DBHelper.getInstance().singleResult("select IF(next_charge_dt is null,'Y',IF(date(now())> date(next_charge_dt),'Y','N')) as iscValid from "
					+ "subscriber_unsub where cellno=?", DBConnectionManager.getInstance().getConnection(),cellno)!=null) {
				isValidToCharge= DBHelper.getInstance().singleResult("select IF(next_charge_dt is null,'Y',IF(date(now())> date(next_charge_dt),'Y','N')) as iscValid from "
						+ "subscriber_unsub where cellno=?", DBConnectionManager.getInstance().getConnection(),cellno).toString();
			}

		}catch(Exception ex) {
			logger.info("Exception: "+ex.getMessage());
			ex.printStackTrace();
		}
		return isValidToCharge;
	}



}
