/*
 * Creates and hands out JDBC connections to a MySQL database through one shared instance that is
 * built when the class loads. The static initializer calls getInstance, whose constructor reads
 * the URL, credentials and connection counts from configuration, loads the driver and fills the
 * list with the initial connections. getConnection takes from the front of that list and checks
 * each connection it takes, opening a fresh one when the list is empty or the check fails. No
 * method of this class puts connections back into the list.
 */
package com.mm.menuengine.common;

import com.dalteria.helper.DBHelper;
import com.dalteria.helper.DatabaseException;
import com.dalteria.helper.common.ConfigurationLoader;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DBConnectionManager {

	private final static Logger logger = Logger.getLogger(DBConnectionManager.class);
	private static DBConnectionManager dbMngr = null;
    /**
     * Holds the URL with user and password appended as query parameters, and is set only in the
     * constructor.
     */
    private static String cnxnString = null;
    private static List<Connection> pool = null;
    private static int initialConnection = 0;
    private static int maxConnection = 0;
    
    static{
    	initConnection();
    }
    
    private DBConnectionManager() throws DatabaseException {
    	cnxnString = ConfigurationLoader.getProperty("db.url")
		+ "?user=" + ConfigurationLoader.getProperty("db.user")
		+ "&password=" + ConfigurationLoader.getProperty("db.password");
    	
    	// A non-numeric value makes Integer.valueOf throw here, outside the try, so construction
    	// fails without a DatabaseException.
    	initialConnection = Integer.valueOf(ConfigurationLoader.getProperty("INITIAL_ACTIVE_CONNECTION", "0"));
    	maxConnection = Integer.valueOf(ConfigurationLoader.getProperty("MAX_ACTIVE_CONNECTION", "0"));
    	
    	// Negative counts become zero, so a setting of -3 leaves init opening no connections.
    	initialConnection = (initialConnection<0) ? 0: initialConnection;
    	maxConnection = (maxConnection<0) ? 0: maxConnection;
    	//DO NOT Remove below statement before reviewing init() method
    	
    	pool = new ArrayList<>();
    	
    	try {
    		Class.forName("com.mysql.jdbc.Driver").newInstance();
    		init();
    	} catch (Exception e) {
			// init catches its own exceptions, so in practice only a failure to load the driver
			// reaches this wrap.
			throw new DatabaseException(e, DatabaseException.DB_DRIVER_LOAD_FAILED);
		}
	}

    private void init() {
    	//TODO: Init the pool with init , max connections
    	try{
    	if(initialConnection >0){
    		// the password is masked so it never reaches the log
    		logger.info("Creating init connection "+initialConnection+" with url = "
    				+cnxnString.replaceFirst("&password=.*$", "&password=****"));
    		// If the k-th connection fails, the loop stops, the connections already added stay in
    		// the list, and the error is only logged.
    		for(int i=0; i<initialConnection; i++){
 	    		pool.add(addConnection());
	    	}
    	} 
    	} catch(Exception ex){
    		logger.error(ex.getMessage(), ex);
    	}   	
    }

	private static void initConnection() {
		try{
		// A failure is logged, not thrown, so the class still loads with dbMngr left null, and a
		// later getInstance call builds the instance again.
		getInstance();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			
		}
	}

	public static DBConnectionManager getInstance() throws DatabaseException {
		if(dbMngr == null){
			dbMngr = new DBConnectionManager();
		}
		return dbMngr;
	}

	private Connection addConnection() throws DatabaseException{
		try{
			Connection connection = DriverManager.getConnection(cnxnString);
			logger.debug("Creating new db connection");
			return connection;
		} catch(SQLException e){
			throw new DatabaseException(e, DatabaseException.DB_CONNECTION_FAILED);
		} 
	}
	
	public synchronized Connection getConnection() throws DatabaseException {
		Connection connection = null;
		logger.debug("Current pool size  = " +pool.size());
		// An empty list gives a new connection rather than waiting.
		if(pool.size() == 0){
			connection = addConnection();
    	} else{
    		connection = pool.remove(0);
    		
    		try {
				// Each pooled connection gets up to 5 seconds to pass the validity check; a
				// closed, null or invalid one is closed and a new connection returned instead, as
				// when the check itself throws.
				if(connection != null && !connection.isClosed() && connection.isValid(5)){
				return connection;
			}
			} catch (SQLException e) {
				logger.error(e.getMessage(), e);
			} 
			DBHelper.getInstance().close(connection);
			return addConnection();
    	}
		return connection;
	}
	
	/**
	 * Ignores the list and the configured URL and credentials, opening a separate connection each
	 * call.
	 */
	public Connection getConnection(final String url, final String user,
			final String password) throws SQLException {
		
		return DriverManager.getConnection(url, user, password);
	}

	@Override
	public void finalize(){
		// Closes only connections still in the list, and ignores errors from closing them.
		for(Connection conn: pool){
			try {
				if(conn!=null && !conn.isClosed()){
					conn.close();
				}						
			} catch (SQLException e) {
				//No Handling                     
			} 

		}

	}
}
