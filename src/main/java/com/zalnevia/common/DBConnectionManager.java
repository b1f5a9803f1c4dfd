package com.zalnevia.common;

import com.dalteria.helper.DBHelper;
import com.dalteria.helper.DatabaseException;
import com.dalteria.helper.common.ConfigurationLoader;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Applications connection pool to MySQL database. An instance can be obtained like this:
 * <code>DBConnectionManager mngr = DBConnectionManager.getInstance();</code>
 */
public class DBConnectionManager {
	private final static Logger logger = Logger.getLogger(DBConnectionManager.class);

	// Singleton instance
	private static DBConnectionManager dbMngr = null;
	private static String cnxnString = null;
	private static List<Connection> pool = null;
	private static int initialConnection;
	private static int maxConnection;

	static{
		// The singleton is built when the class loads. A failure is only logged, so the next
		// getInstance call tries again.
		initConnection();
	}

	/**
	 * Created a new Connection manager
	 *
	 * @throws DatabaseException
	 */
	private DBConnectionManager() throws DatabaseException {

		// Credentials are appended as a query string, so db.url must not already contain '?'.
		cnxnString = ConfigurationLoader.getProperty("db.url") + "?user=" + ConfigurationLoader.getProperty("db.user") + 
				"&password=" + ConfigurationLoader.getProperty("db.password");

		// A missing key means 0. A non-numeric value throws NumberFormatException outside the try
		// below, so it is not wrapped in DatabaseException.
		initialConnection = Integer.valueOf(ConfigurationLoader.getProperty("INITIAL_ACTIVE_CONNECTION","0"));
		maxConnection = Integer.valueOf(ConfigurationLoader.getProperty("MAX_ACTIVE_CONNECTION","0"));
		initialConnection = (initialConnection < 0? 0 : initialConnection);
		maxConnection = (maxConnection < 0? 0 : maxConnection);		
		pool = new ArrayList<Connection>();		

		try {
			// Any failure in this block is reported as DB_DRIVER_LOAD_FAILED. init() handles its
			// own errors, so the pool may start with fewer than initialConnection entries.
			Class.forName( "com.mysql.jdbc.Driver" ).newInstance();			
			init();
		} catch (Exception e) {
			throw new DatabaseException(e, DatabaseException.DB_DRIVER_LOAD_FAILED);
		}
	}

	private void init(){

		try {
			if (initialConnection>0){
				logger.info("Creating init connection " + initialConnection + " with url = " + ConfigurationLoader.getProperty("db.url"));
				for(int i= 0; i< initialConnection; i++){
					logger.info("adding connection:" + i);
					// The first failure ends the loop; connections already added stay in the pool.
					pool.add(addConnection());
				}
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}		
	}

	private static void initConnection(){
		try {
			getInstance();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Returns an instance of this class. If there was never an instance created it creates a new one. This ensures that only one
	 * instance of this class is ever being instantiated.
	 *
	 * @return an instance of this class
	 */
	public static DBConnectionManager getInstance() throws DatabaseException{
		if (dbMngr == null) {
			dbMngr = new DBConnectionManager();
		}
		return dbMngr;
	}

	private Connection addConnection() throws DatabaseException{
		Connection conn = null;
		try {			
			conn = DriverManager.getConnection(cnxnString);
			logger.debug("Creating new db connection");
		} catch (SQLException e) {			
			throw new DatabaseException(e,DatabaseException.DB_CONNECTION_FAILED);
		}
		return conn;
	}

	/**
	 * Return a connection for the applications MySQL database.
	 *
	 * @return a Connection to the applications database.
	 * @throws DatabaseException If there is trouble getting a connection.
	 */
	public synchronized Connection getConnection() throws DatabaseException {

		Connection conn = null;	
		logger.debug("Current pool size  = " + pool.size());
		// An empty pool opens a new connection. maxConnection only limits how many idle
		// connections are kept on return, not how many are handed out.
		if(pool.size()==0){
			conn = addConnection();
		} else {
			// Takes the oldest idle connection and replaces it if it is null, closed, fails a 5
			// second validity check or the check throws; one still open is closed first.
			conn = pool.remove(0);
			try {
				if (conn != null && !conn.isClosed()) {
					if (!conn.isValid(5)){
						DBHelper.getInstance().close(conn);
						conn = addConnection(); //old connection droped, a new one created
					}
				} else {
					conn = addConnection(); //old connection droped, a new one created
				}
			} catch (SQLException e) {
				logger.error(e.getMessage(),e);
				DBHelper.getInstance().close(conn);
				conn = addConnection();
			}
		}
		return conn;
	}

	public Connection getConnection(String url, String user, String password) throws SQLException {
		return DriverManager.getConnection(url, user, password);
	}	

	/**
	 * Returns the specified Connection to the available connection pool so that it may be reused.
	 *
	 * @param conn - The connection to return.
	 */
	public synchronized void returnConnection(Connection conn) {
		if (conn==null) return;			
		// A maxConnection of 0 means no limit on idle connections. With a limit of 3 and 3 idle, a
		// fourth returned connection is closed.
		if (maxConnection>0){ //Limited connection pool
			if (pool.size()<maxConnection){
				pool.add(conn);
			} else {
				DBHelper.getInstance().close(conn);
			}
		} else { //Un restricted connection pool
			pool.add(conn);
		}
		logger.debug("Current pool size = " + pool.size());
	}

	@Override
	public void finalize(){
		// Closes only idle pooled connections and ignores close errors.
		for(Connection conn : pool) {
			try{
				if (conn != null && !conn.isClosed()) conn.close();
			}catch(SQLException e){
			}
		}
	}
}
