/*
 * Hands out JDBC connections from a DataSource in one of two modes fixed at construction: through
 * a JdbcJarReaderConnectionManager running on its own daemon thread, or by calling the DataSource
 * directly and retrying recoverable failures with a fixed pause between attempts.
 */
package com.lanritec.belvarex.internal.bootstrap.phase2.jdbc;

import com.lanritec.belvarex.internal.bootstrap.JdbcJarReaderConnectionManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.util.Objects;

import javax.sql.DataSource;

public class JdbcRetryConnectionManager {
	
	private static final String VERSION = "$Id: VersionedJdbcJarReader.java 188551 2016-04-20 12:55:54Z AuthorB $";
	
	private final JdbcJarReaderConnectionManager separateThreadedConnectionManager;
	private boolean USE_SEPARATE_THREAD;
	private final DataSource dataSource;
	private int retryMilis;
	private int retryCount;
	private Thread connectionManagerThread;
	
	JdbcRetryConnectionManager(boolean use_separate_thread, DataSource dataSource, int retryMilis, int retryCount) {
		this.USE_SEPARATE_THREAD = use_separate_thread;
		this.dataSource = Objects.requireNonNull(dataSource);
		this.retryMilis = retryMilis;
		this.retryCount = retryCount;
		if (USE_SEPARATE_THREAD) {
			separateThreadedConnectionManager = new JdbcJarReaderConnectionManager(this.dataSource);
		} else {
			separateThreadedConnectionManager = null;
		}
	}
	
	protected Connection getConnection() throws SQLException {
		if (USE_SEPARATE_THREAD) {
			// The manager thread is created and started by the first call that finds none, not by
			// the constructor.
			if (connectionManagerThread == null) {
				initializeConnectionManagerThread();
			}
			return separateThreadedConnectionManager.getConnection();
		}

		// retry recoverable connection failures up to retryCount times
		int tries = 0;
		SQLException _e = null;
		// Makes up to retryCount + 1 attempts. For example, retryCount 2 gives three calls, and
		// each failure is followed by a retryMilis sleep. Only SQLRecoverableException is retried;
		// any other SQLException propagates at once.
		while (tries <= retryCount) {
			try {
				return dataSource.getConnection();
			} catch (SQLRecoverableException e) {
				tries++;
				_e = e;
				try {
					Thread.sleep(retryMilis);
				} catch (InterruptedException e1) {
					// Restores the interrupt flag, then abandons the retries by wrapping the
					// connection failure just caught.
					Thread.currentThread().interrupt();
					throw new RuntimeException(e);
				}
			}
		}
		if (_e != null)
			throw _e;
		// Reached only when retryCount is negative, so the loop never ran and no exception was
		// recorded.
		throw new RuntimeException("Unable to retrieve SQL connection");
	}
	
	private void initializeConnectionManagerThread() {
		this.connectionManagerThread = new Thread(separateThreadedConnectionManager);
		this.connectionManagerThread.setDaemon(true);
		this.connectionManagerThread.setName("ConnectionManager");
		this.connectionManagerThread.start();
	}
}
