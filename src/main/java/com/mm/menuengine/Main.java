/*
 * Runs the engine once: it fills a params map with menu_type 1000, a required count of 7 and
 * sample values, opens a connection, passes both to MenuEngine.getSegments and logs each returned
 * segment map.
 */
package com.mm.menuengine;

import com.dalteria.helper.DBConnectionManager;
import com.dalteria.helper.DatabaseException;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class Main {

	private static final Logger logger = Logger
			.getLogger(Main.class);

	public static void main(String[] args) {

		MenuEngine action = new MenuEngine();

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("menu_type", "1000");

		// put all other params using params.put("key_name","key_value")
		params.put("required_seg_count", "7");
		params.put("cellno", "03000000000");
		params.put("sample", "hello \\how are you i'm here");
		Connection dbConn = null;
		try {
			// If no connection is available, the trace is printed and getSegments still runs with
			// a null connection.
			dbConn = DBConnectionManager.getInstance().getConnection();
		} catch (DatabaseException e) {
			e.printStackTrace();
		}

		List<Map<String, String>> menu = action.getSegments(params, dbConn);
		for (Map<String, String> menuBox : menu) {
			logger.info("file"+menuBox);
		}

	}

}
