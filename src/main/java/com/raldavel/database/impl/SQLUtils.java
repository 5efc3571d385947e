package com.raldavel.database.impl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Utility class for closing SQL objects and checking batch results.
 */
public class SQLUtils {
	/**
	 * Close the statement and result set. The connection is left open.
	 * @param con Connection in use.
	 * @param stmt Statement to close.
	 * @param rs ResultSet to close.
	 */
	public static void close(Connection con, Statement stmt, ResultSet rs) throws SQLException {		
		// The result set is closed before its statement. The connection argument is never closed
		// by any overload here.
		rs.close();
		stmt.close();
	}
	
	/**
	 * Close the statement. The connection is left open.
	 * @param con Connection in use.
	 * @param stmt Statement to close.
	 */
	public static void close(Connection con, Statement stmt) throws SQLException {
		stmt.close();
	}
	
	/**
	 * Close the result set. The connection is left open.
	 * @param con Connection in use.
	 * @param rs ResultSet to close.
	 */
	public static void close(Connection con, ResultSet rs) throws SQLException {
		rs.close();
	}
	
	/**
	 * Close the statement and result set.
	 * @param stmt Statement to close.
	 * @param rs ResultSet to close.
	 */
	public static void close(Statement stmt, ResultSet rs) throws SQLException {
		rs.close();
		stmt.close();
	}

	/**
	 * Does nothing, so connections are never closed through this class.
	 */
	public static void close(Connection con) throws SQLException {
		// The connection is left open.
	}

	public static void close(Statement stmt) throws SQLException {
		stmt.close();
	}

	public static void close(ResultSet rs) throws SQLException {
		rs.close();
	}

	/**
	 * Checks that every update count of a batch equals the expected value.
	 * @param rowsArray int[] containing rows affected.
	 * @param rowsMod expected number of rows affected.
	 * @return True if all values in rowsArray equals rowsMod, false otherwise.
	 */
	public static boolean modCheck(int[] rowsArray, int rowsMod) {
		// An empty array returns true. For example, {1, 1, 0} with rowsMod 1 returns false.
		for (int x : rowsArray)
			if (x != rowsMod)
				return false;
        return true;
	}
}
