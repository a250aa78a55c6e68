// Stand-in for the embedded database engine's data source (org.apache.derby.jdbc.EmbeddedDataSource,
// carried as a renamed library copy under com.lanritec.org.apache.derby that no part holds and no
// registry serves). The engine is not in this build: the setters keep their values and every
// connection request fails, so the "embedded" storage type cannot start.
package com.lanritec.org.apache.derby.jdbc;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class EmbeddedDataSource implements DataSource
{
	private String databaseName;
	private String createDatabase;
	private String user;
	private String password;
	private PrintWriter logWriter;
	private int loginTimeout;

	public void setDatabaseName(String aName) { databaseName = aName; }
	public void setCreateDatabase(String aCreate) { createDatabase = aCreate; }
	public void setUser(String aUser) { user = aUser; }
	public void setPassword(String aPassword) { password = aPassword; }

	public Connection getConnection() throws SQLException
	{
		return getConnection(user, password);
	}

	public Connection getConnection(String aUser, String aPassword) throws SQLException
	{
		throw new SQLException("No embedded database engine in this build; database " + databaseName + " cannot be opened");
	}

	public PrintWriter getLogWriter() { return logWriter; }
	public void setLogWriter(PrintWriter aWriter) { logWriter = aWriter; }
	public void setLoginTimeout(int aSeconds) { loginTimeout = aSeconds; }
	public int getLoginTimeout() { return loginTimeout; }
	public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
	public <T> T unwrap(Class<T> aClass) throws SQLException { throw new SQLException("Not a wrapper"); }
	public boolean isWrapperFor(Class<?> aClass) { return false; }
}
