/*
 * Fetches a response body with a GET from the web service named by the WEB_SERVICE_URL setting,
 * returning it as one string or null.
 */
package com.zalnevia.common;

import com.dalteria.helper.common.ConfigurationLoader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Logger;

public class Helper {
	private static Logger logger = Logger.getLogger(Helper.class);

	/**
	 * GET of the subscriber web service: WEB_SERVICE_URL followed by the path and query given.
	 * Returns the body on HTTP 200, otherwise null.
	 */
	public static String makeWebServiceRequest(String pathAndQuery) {
		String url = ConfigurationLoader.getProperty("WEB_SERVICE_URL") + pathAndQuery;
		try {
			logger.info("web service request: " + url);
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("GET");
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				logger.error("web service response code " + con.getResponseCode() + " for " + url);
				return null;
			}
			StringBuilder response = new StringBuilder();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"))) {
				String inputLine;
				// readLine drops the line breaks, so a body of several lines comes back joined
				// with no separator: "a\nb" becomes "ab".
				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
			}
			return response.toString();
		} catch (Exception e) {
			// Any failure, such as a malformed address or a refused connection, is logged and
			// returned as null, the same result as a non-200 status.
			logger.error("web service request failed: " + url, e);
			return null;
		}
	}
}
