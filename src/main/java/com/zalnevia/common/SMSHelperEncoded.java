/*
 * Sends SMS requests over HTTP GET. sendSMS normalizes the recipient, builds a query URL from the
 * given base and parameters, and logs whether the server answered 200 or 202. Failures, thrown
 * ones included, are only logged. isValidCellNumber accepts a number only when its formatted form
 * has 12 characters and parses as a long.
 */
package com.zalnevia.common;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.log4j.Logger;

public class SMSHelperEncoded {
	private static Logger logger = Logger.getLogger(SMSHelperEncoded.class);

	public static boolean isValidCellNumber(String number) {
		number = formatCellNumber(number);
		if (number.length() != 12)
			return false;
		try {
			Long.parseLong(number);
			return true;
		} catch (Exception exception) {
			return false;
		}
	}

	/**
	 * Prefixes are checked in order. "+92" loses the plus, "0092" loses two zeros, "03" has its 0
	 * replaced by 92, and "3" gains 92, so "03001234567" becomes "923001234567". Other input comes
	 * back unchanged.
	 */
	public static String formatCellNumber(String cellNumber) {

		// remove the plus sign
		if (cellNumber.startsWith("+92"))
			cellNumber = cellNumber.substring(1);
		// Strip leading zeros
		else if (cellNumber.startsWith("0092"))
			cellNumber = cellNumber.substring(2);
		else if (cellNumber.startsWith("03"))
			cellNumber = "92" + cellNumber.substring(1);
		else if (cellNumber.startsWith("3"))
			cellNumber = "92" + cellNumber;

		return cellNumber;
	}

	public static void sendSMS(String smsURL, String to, String from, String smsc, String text) {

		try {
			logger.info("smsURL "+smsURL);
			logger.info("to "+to);
			logger.info(" from"+from);
			logger.info("smsc "+smsc);
			logger.info(" text"+text);
			to = formatCellNumber(to);
			logger.info("Sending SMS Cellno =" + to + "\nSMS=" + text);
			if (!invokeUrl(createSmsUrl(from, to, smsc, text, smsURL, false)))
				logger.error("SMS sending FAILED to=" + to);
			else
				logger.info("SMS sending Successful to=" + to);

		} catch (Exception e) {
			logger.error("Exception", e);
		}
	}

	private static boolean invokeUrl(String url) throws IOException {
		boolean rtnValue = false;
		URL ourl = new URL(url);
		logger.info("invokeUrl()----- url : " + url);
		HttpURLConnection connection = (HttpURLConnection) ourl.openConnection();
		// Only the connect step is limited, to five seconds.
		connection.setConnectTimeout(5000);
		connection.setRequestMethod("GET");
		connection.connect();
		if ((connection.getResponseCode() == HttpURLConnection.HTTP_OK) || (connection.getResponseCode() == HttpURLConnection.HTTP_ACCEPTED))
			rtnValue = true;
		else
			rtnValue = false;
		connection.disconnect();

		return rtnValue;
	}

	private static String createSmsUrl(String from, String to, String smsc, String msg, String SEND_SMS_URL,
			boolean coding) throws UnsupportedEncodingException {
		StringBuffer sb = new StringBuffer();
		// Each parameter starts with '&', so the base URL must already hold its '?'; smsc and text
		// are appended as given, while from and to are URL-encoded.
		sb.append(SEND_SMS_URL);
		sb.append("&smsc=" + smsc);
		sb.append("&from=" + URLEncoder.encode(from, "UTF-8"));
		sb.append("&to=" + URLEncoder.encode(to, "UTF-8"));
		sb.append("&text=" + msg);
		return sb.toString();
	}

	static String urduToKannelHex(String str) throws UnsupportedEncodingException {
		String encoded = "";

		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			int value = c;
			encoded += intToHex4(value);
		}

		System.out.print(encoded);
		return encoded;
	}

	static String intToHex4(int input) {

		String hex = Integer.toHexString(input);
		String padded = "";

		// Pads by the number of missing digits, so 1575 gives "627", then case 1, then "0627" and
		// "%06%27".
		switch (4 - hex.length()) {
		case 1:
			padded = "0" + hex;
			return "%" + padded.substring(0, 2) + "%" + padded.substring(2);
		case 2:
			padded = "00" + hex;
			return "%" + padded.substring(0, 2) + "%" + padded.substring(2);
		case 3:
			padded = "000" + hex;
			return "%" + padded.substring(0, 2) + "%" + padded.substring(2);
		default:
			padded = hex;
			return "%" + padded.substring(0, 2) + "%" + padded.substring(2);
		}
	}
}
