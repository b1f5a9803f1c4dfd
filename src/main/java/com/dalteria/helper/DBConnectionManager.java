/*
 * Keeps one process-wide pool of JDBC connections to a database configured through
 * ConfigurationLoader. Loading the class runs the static block, which builds the single instance;
 * the constructor assembles the connection string, reads the pool sizes, loads the MySQL driver
 * and pre-opens the initial connections. Callers borrow with getConnection, which reuses the
 * oldest idle connection if it still checks valid or else opens a new one. They hand it back with
 * returnConnection, which caps the idle list at the maximum. DBHelper closes the connections this
 * class discards.
 */
package com.dalteria.helper;

import com.dalteria.helper.common.ConfigurationLoader;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DBConnectionManager {
	private static final Logger logger = Logger.getLogger(DBConnectionManager.class);

	private static DBConnectionManager dbMngr = null;
	private static String cnxnString = null;
	/**
	 * Idle connections: getConnection removes from index 0 and returnConnection appends, so the
	 * oldest returned connection is reused first.
	 */
	private static List<Connection> pool = null;

	private static int initialConnection;
	/**
	 * Both sizes are clamped to zero or more; a maximum of 0 means returned connections are never
	 * dropped.
	 */
	private static int maxConnection;

	static {
		// A failure here is only logged by initConnection, leaving dbMngr null so the next
		// getInstance call tries again.
		initConnection();
	}

	private DBConnectionManager() throws DatabaseException {
		cnxnString = ConfigurationLoader.getProperty("db.url") + "?"
				+ "user=" + ConfigurationLoader.getProperty("db.user") + "&"
				+ "password=" + ConfigurationLoader.getProperty("db.password");

		// A non-numeric value throws NumberFormatException here, before the try, so it escapes
		// without being wrapped.
		initialConnection = Integer.valueOf(ConfigurationLoader.getProperty("INITIAL_ACTIVE_CONNECTION", "0"));
		maxConnection = Integer.valueOf(ConfigurationLoader.getProperty("MAX_ACTIVE_CONNECTION", "0"));

		initialConnection = (initialConnection < 0 ? 0 : initialConnection);
		maxConnection = (maxConnection < 0 ? 0 : maxConnection);

		pool = new ArrayList<Connection>();

		try {
			Class.forName("com.mysql.jdbc.Driver").newInstance();
			// init catches its own errors, so this catch sees failures from loading or
			// instantiating the driver.
			init();
		} catch (Exception e) {
			throw new DatabaseException(e, DatabaseException.DB_DRIVER_LOAD_FAILED);
		}
	}

	private void init() {
		Connection cnxn = null;
		try {
			if (initialConnection > 0) {
				// log only the base url so the credentials stay out of the log
				logger.info("Creating init connection " + initialConnection + " with url = "
						+ ConfigurationLoader.getProperty("db.url"));
				// If one connection fails to open, the loop stops and the error is logged;
				// connections opened before it stay in the pool.
				for (int i = 0; i < initialConnection; i++) {
					cnxn = addConnection();
					pool.add(cnxn);
				}
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}

	private static void initConnection() {
		try {
			getInstance();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}

	public static DBConnectionManager getInstance() throws DatabaseException {
		if (dbMngr == null)
			dbMngr = new DBConnectionManager();
		return dbMngr;
	}

	private Connection addConnection() throws DatabaseException {
		Connection conn = null;
		try {
			conn = DriverManager.getConnection(cnxnString);
			logger.debug("Creating new db connection");
		} catch (SQLException e) {
			throw new DatabaseException(e, DatabaseException.DB_CONNECTION_FAILED);
		}
		return conn;
	}

	public synchronized Connection getConnection() throws DatabaseException {
		logger.debug("Current pool size  = " + pool.size());
		// An empty pool opens a fresh connection rather than waiting; the maximum is not checked
		// when lending.
		if (pool.size() == 0) {
			return addConnection();
		}

		// Oldest idle connection first; it is reused only if open and valid within 5 seconds,
		// otherwise it is closed and dropped for a new one.
		Connection conn = pool.remove(0);
		try {
			if (conn != null && !conn.isClosed() && conn.isValid(5)) {
				return conn;
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		}
		// Also reached when the validity check throws; DBHelper.close does nothing for a null
		// connection.
		DBHelper.getInstance().close(conn);
		return addConnection();
	}

	public Connection getConnection(String url, String user, String password) throws SQLException {
		return DriverManager.getConnection(url, user, password);
	}

	public synchronized void returnConnection(Connection conn) {
		if (conn == null) {
			return;
		}
		// With maxConnection 2 and two idle connections, a third returned connection is closed
		// instead of kept.
		if (maxConnection > 0) {
			if (pool.size() < maxConnection) {
				pool.add(conn);
			} else {
				DBHelper.getInstance().close(conn);
			}
		} else {
			pool.add(conn);
		}
		logger.debug("Current pool size = " + pool.size());
	}

	/**
	 * Closes whatever is still idle when the instance is finalized; errors on close are ignored.
	 */
	@Override
	public void finalize() {
		for (Connection conn : pool) {
			try {
				if (conn != null && !conn.isClosed()) {
					conn.close();
				}
			} catch (SQLException e) {
			}
		}
	}
}
