/*
 * listKeys and deleteByBatch each borrow a connection to the database named at construction and
 * hand it back in their finally block on every path. listKeys binds its parameters by position and
 * collects the first column. deleteByBatch turns autocommit off, queues every prepared statement
 * once per key, flushes them together at the threshold and turns autocommit back on. SQL failures
 * are logged rather than thrown, so callers get partial results instead of an exception.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The work shared by the system cleaner's batch deletes of passivated data in the database: the
 * keys of the rows to delete are listed first, then deleted one statement per key, committed every
 * DatabaseStorage.gCommitOnDeleteThreshold keys so that a long clean-up holds no long locks.
 */
abstract class AbstractBatchCleaner
{
	/**
	 * Logs under DatabaseStorage's class, so messages from the batch clean-up appear in that
	 * storage's log category.
	 */
	static final LogHelper oLog = new LogHelper(DatabaseStorage.class);

	protected final String mDBName;
	protected final String mContextTableClass;
	protected final String mContextTableName;
	protected final String mPageTableClass;
	protected final String mPageTableName;

	AbstractBatchCleaner(String aDBName, String aContextTableClass, String aContextTableName, String aPageTableClass, String aPageTableName)
	{
		mDBName = aDBName;
		mContextTableClass = aContextTableClass;
		mContextTableName = aContextTableName;
		mPageTableClass = aPageTableClass;
		mPageTableName = aPageTableName;
	}

	/**
	 * @param aParams String or Timestamp values of the query's parameters, in order
	 * @return the first column of each row; the rows read so far when the query fails
	 */
	protected List<String> listKeys(String aSQL, String aTableClass, String aTableName, IPRThread aThread, Object... aParams)
		throws DatabaseException
	{
		List<String> keys = new ArrayList<String>();
		ConnectionManager connMgr = PREngineProvider.getData().getConnectionManager();
		DatabaseConnection conn = connMgr.getConnection(mDBName, aThread, false);
		DatabasePreparedStatement stmt = null;
		try
		{
			stmt = conn.prepareStatement(aSQL, aTableClass, null, aTableName);
			// Parameter indexes start at 1, hence i + 1; any value that is not a Timestamp is
			// bound with setString.
			for (int i = 0; i < aParams.length; i++)
			{
				if (aParams[i] instanceof Timestamp)
					stmt.setTimestamp(i + 1, (Timestamp) aParams[i]);
				else
					stmt.setString(i + 1, (String) aParams[i]);
			}
			DatabaseResultSetAPI resultSet = stmt.executeQuery();
			try
			{
				while (resultSet.next())
				{
					keys.add(resultSet.getString(1));
				}
			}
			finally
			{
				resultSet.close();
			}
		}
		catch (SQLException e)
		{
			// Only SQLException is swallowed here; a DatabaseException still reaches the caller.
			// getConnection sits outside the try, so if it fails there is no connection to return.
			oLog.error("Error while listing passivated data to clean up: " + aSQL, e);
		}
		finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (SQLException e)
				{
					oLog.error("Could not close the statement listing passivated data", e);
				}
			}
			connMgr.returnConnection(conn);
		}
		return keys;
	}

	/**
	 * Runs each statement once per key, the key bound to its one parameter, committing every
	 * gCommitOnDeleteThreshold keys; a failed batch is rolled back and the clean-up stops there.
	 * @param aStatements triples of SQL text, table class and table name, all run on the same connection
	 * @return the keys whose deletion was attempted
	 */
	protected List<String> deleteByBatch(List<String> aKeys, IPRThread aThread, String... aStatements)
		throws DatabaseException
	{
		// Null or empty input takes no connection: null becomes an empty immutable list, and an
		// empty list is returned as is.
		if (aKeys == null || aKeys.isEmpty())
		{
			return aKeys == null ? Collections.<String>emptyList() : aKeys;
		}
		ConnectionManager connMgr = PREngineProvider.getData().getConnectionManager();
		DatabaseConnection conn = connMgr.getConnection(mDBName, aThread, false);
		// Statements come in triples, so six strings give two statements; one or two trailing
		// strings that do not make a full triple are dropped by the integer division.
		DatabasePreparedStatement[] stmts = new DatabasePreparedStatement[aStatements.length / 3];
		try
		{
			// With autocommit off, each executeAndCommit forms one transaction, and a rollback
			// reaches only the batch not yet committed.
			conn.setAutoCommit(false);
			for (int s = 0; s < stmts.length; s++)
			{
				stmts[s] = conn.prepareStatement(aStatements[3 * s], aStatements[3 * s + 1], null, aStatements[3 * s + 2]);
			}
			int inBatch = 0;
			for (String key : aKeys)
			{
				// Every statement gets the same key as parameter 1 and one batch entry per key, so
				// all the statements stay in step.
				for (DatabasePreparedStatement stmt : stmts)
				{
					stmt.setString(1, key);
					stmt.addBatch();
				}
				// inBatch counts keys, not statement entries. If the threshold were 100 and there
				// were 250 keys, commits would follow keys 100 and 200, and the last 50 would go
				// in the final flush below.
				if (++inBatch >= DatabaseStorage.gCommitOnDeleteThreshold)
				{
					executeAndCommit(conn, stmts);
					inBatch = 0;
				}
			}
			// Flushes the remainder; this is skipped when the key count is an exact multiple of
			// the threshold, because the last pass of the loop already committed.
			if (inBatch > 0)
			{
				executeAndCommit(conn, stmts);
			}
		}
		catch (SQLException e)
		{
			// Batches committed earlier stay deleted, so a failure leaves the clean-up partly
			// done, and the exception does not reach the caller.
			oLog.error("Error while deleting passivated data in batches", e);
			try
			{
				conn.rollback();
			}
			catch (SQLException e2)
			{
				oLog.error("Could not roll back the batch delete of passivated data", e2);
			}
		}
		finally
		{
			for (DatabasePreparedStatement stmt : stmts)
			{
				if (stmt != null)
				{
					try
					{
						stmt.close();
					}
					catch (SQLException e)
					{
						oLog.error("Could not close a batch delete statement of passivated data", e);
					}
				}
			}
			try
			{
				// Autocommit is restored before the connection goes back to the connection
				// manager, so its next user gets the default mode.
				conn.setAutoCommit(true);
			}
			catch (SQLException e)
			{
				oLog.error("Could not reset autocommit to true for connection in DatabaseStorage" + e.getMessage());
			}
			connMgr.returnConnection(conn);
		}
		return aKeys;
	}

	/**
	 * Executes each statement's queued batch in order and then commits once, so a single
	 * transaction covers every statement for those keys.
	 */
	private static void executeAndCommit(DatabaseConnection aConn, DatabasePreparedStatement[] aStmts) throws SQLException
	{
		for (DatabasePreparedStatement stmt : aStmts)
		{
			stmt.executeBatch();
		}
		aConn.commit();
	}
}
