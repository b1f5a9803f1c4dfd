package com.dalteria.helper.common;

import com.dalteria.helper.DBConnectionManager;
import com.dalteria.helper.DatabaseException;
import com.zalnevia.common.SMSHelperEncoded;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.BaseAgiScript;

/**
 * Base of every FastAGI script: a logger, the caller number rule and one database connection
 * that the script keeps for its calls.
 */
public abstract class AbstractBaseAgiScript extends BaseAgiScript {

	protected Logger logger = Logger.getLogger(getClass());

	// kept and reused while open and valid; the scripts never close it
	private Connection connection = null;

	public AbstractBaseAgiScript() {
	}

	/**
	 * @param connectOnCreate open the connection now rather than at its first use
	 */
	public AbstractBaseAgiScript(boolean connectOnCreate) throws DatabaseException {
		if (connectOnCreate)
			getConnection();
	}

	protected synchronized Connection getConnection() throws DatabaseException {
		try {
			if (connection == null || connection.isClosed() || !connection.isValid(5)) {
				connection = DBConnectionManager.getInstance().getConnection();
			}
		} catch (SQLException e) {
			throw new DatabaseException(e, DatabaseException.DB_CONNECTION_FAILED);
		}
		return connection;
	}

	protected String formatCellNumber(String cellNumber) {
		return SMSHelperEncoded.formatCellNumber(cellNumber);
	}
}
