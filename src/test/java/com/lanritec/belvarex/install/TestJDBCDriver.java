/*
 * Stands in for a JDBC driver: connect checks the URL prefix and credentials, then returns a
 * Mockito connection; the other methods return fixed defaults.
 */
package com.lanritec.belvarex.install;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

import org.mockito.Mockito;

/**
 * A mock JDBC driver used for testing
 * 
 */
public class TestJDBCDriver implements Driver {
	public static final String COPYRIGHT = "Copyright (c) 2016 Example Corp.";
	public static final String VERSION = "$Id: TestJDBCDriver.java 189255 2016-04-26 05:43:50Z jdoe $";

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		// Both user and password must be present in info; a profile with a username but no
		// password fails here with invalid credentials.
		if (!url.startsWith("jdbc:pega")) {
			throw new SQLException("invalid url");
		} else if (!(info.getProperty("user") != null && info.getProperty("password") != null)) {
			throw new SQLException("invalid credentials");
		} else {
			Statement mockStatement = Mockito.mock(Statement.class);
			Connection mockConn = Mockito.mock(Connection.class);
			// Wires the two mocks both ways, so the statement from createStatement reports the
			// mock connection, and commit or rollback on it does nothing.
			Mockito.when(mockStatement.getConnection()).thenReturn(mockConn);
			Mockito.when(mockConn.createStatement()).thenReturn(mockStatement);
			return mockConn;
		}
	}

	@Override
	public boolean acceptsURL(String url) throws SQLException {
		// DriverManager.getConnection calls connect on each registered driver rather than checking
		// acceptsURL first, so returning false here does not stop connections made through
		// DriverManager.
		return false;
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 0;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return Logger.getAnonymousLogger();
	}
}
