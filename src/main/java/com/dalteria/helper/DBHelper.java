/*
 * Runs parameterised SQL on a connection the caller supplies and turns results into plain Java
 * values. Each public query method follows the same steps: log the statement, prepare it, bind the
 * varargs by position, execute, convert the rows, then close the result set and statement in a
 * finally block while leaving the connection open. Any SQLException is logged and rethrown as a
 * DatabaseException carrying the SQL text and parameter list. The close helpers are also used by
 * DBConnectionManager to discard connections.
 */
package com.dalteria.helper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DBHelper {
	private Logger logger = Logger.getLogger(DBHelper.class);

	private static DBHelper mngr = null;

	public static DBHelper getInstance() {
		if (mngr == null) {
			mngr = new DBHelper();
		}
		return mngr;
	}

	/**
	 * Parameters bind to placeholders in array order starting at index 1; a null array binds
	 * nothing.
	 */
	private void bindParams(PreparedStatement statement, Object[] params) throws SQLException {
		if (params != null) {
			int i = 1;
			for (Object param : params) {
				statement.setObject(i++, param);
			}
		}
	}

	/**
	 * Builds the parameter text for logs and exception messages, e.g. (5, "a") gives [5,a]; null
	 * or empty input gives an empty string.
	 */
	private String toStringList(Object... params) {
		String toString = "";
		if (params != null && params.length > 0) {
			toString = "[";
			int i = 1;
			for (Object param : params) {
				if (i == 1) {
					toString += param;
				} else {
					toString += "," + param;
				}
				i++;
			}
			toString += "]";
		}
		return toString;
	}

	/**
	 * Returns one map per row in result order, or an empty list when no rows match.
	 */
	public List<Map<String, Object>> query(String query, Connection conn, Object... params) throws DatabaseException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();

		// Computed before the try so the catch block can put it in the exception message.
		String toStringParams = toStringList(params);

		try {
			if (logger.isDebugEnabled())
				logger.debug("Query: " + query + ", " + toStringParams);

			stmt = conn.prepareStatement(query);
			bindParams(stmt, params);

			rs = stmt.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			while (rs.next()) {
				records.add(getFieldValueMap(rs, rsmd));
			}
		} catch (SQLException e) {
			logger.error(query + ", " + toStringList(params), e);
			throw new DatabaseException(e, DatabaseException.QUERY_FAILED, query + ", " + toStringParams);
		} finally {
			close(rs);
			close(stmt);
		}

		if (logger.isDebugEnabled())
			logger.debug("Query Result Count = " + records.size());

		return records;
	}

	/**
	 * Reads only the first row; returns null rather than an empty map when there are no rows.
	 */
	public Map<String, Object> firstRow(String query, Connection conn, Object... params) throws DatabaseException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<String, Object> records = null;
		String toStringParams = toStringList(params);

		try {

			if (logger.isDebugEnabled())
				logger.debug("Query: " + query + ", " + toStringParams);

			stmt = conn.prepareStatement(query);
			bindParams(stmt, params);

			rs = stmt.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			if (rs != null && rs.next()) {
				records = getFieldValueMap(rs, rsmd);
			}
		} catch (SQLException e) {
			logger.error(query + ", " + toStringList(params), e);
			throw new DatabaseException(e, DatabaseException.QUERY_FAILED, query + ", " + toStringParams);
		} finally {
			close(rs);
			close(stmt);
		}

		return records;
	}

	/**
	 * Returns column 1 of the first row, or null both when there are no rows and when that value
	 * is SQL NULL.
	 */
	public Object singleResult(String query, Connection conn, Object... params) throws DatabaseException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String toStringParams = toStringList(params);

		try {
			if (logger.isDebugEnabled())
				logger.debug("Query: " + query + ", " + toStringParams);

			stmt = conn.prepareStatement(query);
			bindParams(stmt, params);

			rs = stmt.executeQuery();

			if (rs.next()) {
				return rs.getObject(1);
			}
		} catch (SQLException e) {
			logger.error(query + ", " + toStringList(params), e);
			throw new DatabaseException(e, DatabaseException.QUERY_FAILED, query + ", " + toStringParams);
		} finally {
			close(rs);
			close(stmt);
		}
		return null;
	}

	/**
	 * A null result casts to null; a value of another type throws ClassCastException.
	 */
	public <T> T singleResult(String query, Class<T> classType, Connection conn, Object... params) throws DatabaseException {
		return classType.cast(singleResult(query, conn, params));
	}

	/**
	 * Collects the first column of every generated-keys row, e.g. a multi-row insert producing ids
	 * 7 and 8 returns [7, 8]; returns null, not an empty list, when no keys come back.
	 */
	public List<Object> insert(String query, Connection conn, Object... params) throws DatabaseException {

		PreparedStatement stmt = null;
		ResultSet keys = null;
		List<Object> autoKeys = null;
		String toStringParams = toStringList(params);

		try {
			if (logger.isDebugEnabled())
				logger.debug("Query: " + query + ", " + toStringParams);

			// RETURN_GENERATED_KEYS has to be requested when preparing, or getGeneratedKeys has
			// nothing to return.
			stmt = conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			bindParams(stmt, params);
			stmt.executeUpdate();

			keys = stmt.getGeneratedKeys();

			if (keys != null && keys.next()) {
				autoKeys = new ArrayList<Object>();
				do {
					autoKeys.add(keys.getObject(1));
				} while (keys.next());
			}
		} catch (SQLException e) {
			logger.error(query + ", " + toStringList(params), e);
			throw new DatabaseException(e, DatabaseException.DML_FAILED, query + ", " + toStringParams);
		} finally {
			close(keys);
			close(stmt);
		}
		return autoKeys;
	}

	/**
	 * Returns the row count reported by executeUpdate.
	 */
	public Integer executeDml(String dml, Connection conn, Object... params) throws DatabaseException {

		PreparedStatement stmt = null;
		String toStringParams = toStringList(params);
		try {
			if (logger.isDebugEnabled())
				logger.debug("Query: " + dml + ", " + toStringParams);

			stmt = conn.prepareStatement(dml);
			bindParams(stmt, params);

			int rs = stmt.executeUpdate();

			if (logger.isDebugEnabled())
				logger.debug("DML Query Count = " + rs);

			return rs;
		} catch (SQLException e) {
			logger.error(dml + ", " + toStringList(params), e);
			throw new DatabaseException(e, DatabaseException.DML_FAILED, dml + ", " + toStringParams);
		} finally {
			close(stmt);
		}
	}

	/**
	 * Keys are column labels, so SQL aliases replace column names; two columns with the same label
	 * collapse to one entry holding the later value, and the HashMap keeps no column order.
	 */
	private Map<String, Object> getFieldValueMap(ResultSet rs, ResultSetMetaData rsmd) throws SQLException {
		Map<String, Object> rec = new HashMap<String, Object>();
		for (int i = 1; i <= rsmd.getColumnCount(); i++) {
			rec.put(rsmd.getColumnLabel(i), rs.getObject(i));
		}
		return rec;
	}

	/**
	 * Each close helper accepts null and swallows SQLException, so it can run in finally blocks
	 * without hiding the original error.
	 */
	public void close(Connection conn) {
		try {
			if (conn != null && !conn.isClosed()) {
				conn.close();
			}
		} catch (SQLException ignore) {
		}
	}

	public void close(ResultSet resultSet) {
		try {
			if (resultSet != null) {
				resultSet.close();
			}
		} catch (SQLException ignore) {
		}
	}

	public void close(PreparedStatement preparedStatement) {
		try {
			if (preparedStatement != null) {
				preparedStatement.close();
			}
		} catch (SQLException ignore) {
		}
	}

	/**
	 * Handles plain Statements; a PreparedStatement argument resolves to the more specific
	 * overload above.
	 */
	public void close(Statement statement) {
		try {
			if (statement != null) {
				statement.close();
			}
		} catch (SQLException ignore) {
		}
	}
}
