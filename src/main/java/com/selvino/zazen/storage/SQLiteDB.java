/*
 * Wraps one SQLite file and opens a fresh JDBC connection on every select or update. The
 * connection and statement are kept in shared fields, so each call replaces the handles left by
 * the one before. A select leaves both open so the caller can read its result set, and the caller
 * must then call closeDatabase(). An update commits and closes them itself.
 */
package com.selvino.zazen.storage;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Base class for SQLite databases
 */
public class SQLiteDB 
{
	private Connection connection = null;

	private Statement stmt = null;
	private String databaseName;
	private String databasePath;

	public SQLiteDB(String databasePath, String databaseName)
	{
		this.databasePath = databasePath;
		this.databaseName = databaseName;
	}

	public boolean connectDatabase() throws ClassNotFoundException, SQLException
	{
		Class.forName("org.sqlite.JDBC");
		// Joins folder and file name with the platform separator, so "data" and "app.db" become
		// "data/app.db" on Unix.
		String path = Paths.get(databasePath, databaseName).toString();
		connection = DriverManager.getConnection("jdbc:sqlite:" + path);
		return true;
	}
	
	// The connection stays open for the caller to read the result set; closeDatabase() closes it
	public ResultSet select(String sqlSelectQuery) throws SQLException, ClassNotFoundException{
		connectDatabase();

		connection.setAutoCommit(false);

		stmt = connection.createStatement();
		ResultSet rs = stmt.executeQuery(sqlSelectQuery);
		
		return rs;
	}
	
	public void closeDatabase() throws SQLException{
		stmt.close();
		connection.close();
	}
	
	public int update(String sqlUpdateQuery) throws SQLException, ClassNotFoundException
	{
		connectDatabase();

		connection.setAutoCommit(false);

		stmt = null;
		try
		{
			stmt = connection.createStatement();
			int result = stmt.executeUpdate(sqlUpdateQuery);

			// Autocommit was turned off above, so without this commit the change is never
			// committed.
			connection.commit();
			
			return result;
		}
		finally
		{
			if (stmt != null) stmt.close();
			connection.close();
		}
	}
}
