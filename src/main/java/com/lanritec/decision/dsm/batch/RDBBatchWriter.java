/*
 * Inserts records of one class into its relational table in batches over a single borrowed
 * connection. The constructor looks up the class's insert SQL and table, borrows a connection,
 * turns auto-commit off and prepares the insert statement. addBatch maps each clipboard page onto
 * the statement's parameters and queues it. executeBatch sends the queued rows and commits them.
 * release restores the saved auto-commit setting, returns the connection and closes the statement,
 * so it must be the last call.
 */
package com.lanritec.decision.dsm.batch;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.PRDataProvider;
import com.lanritec.belvarex.data.external.access.ClassSQL;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.PageDatabaseMapper;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.SQLException;
import java.util.List;

/**
 * The BatchWriter implementation class for RDB(Relational Database system).
 */
public final class RDBBatchWriter implements BatchWriter
{
	public static final String COPYRIGHT = "Copyright (c) 2013  Example Vendor";
	public static final String VERSION = ModuleVersion.register("$Id: RDBBatchWriter.java 0 2019-10-10 14:59:39Z - $");
	private static final LogHelper oLog = new LogHelper(RDBBatchWriter.class);
	
	private DatabasePreparedStatement preparedStatement;
	private DatabaseConnection connection;
	private ConnectionManager connectionManager;
	private PageDatabaseMapper pageDatabaseMapper;
	private ClassSQL classSQL;
	private DatabaseTableKey tableKey;
	/**
	 * The connection's auto-commit setting as it was when borrowed; release and the constructor's
	 * failure path put it back.
	 */
	private boolean autoCommitFlag;

	/**
	 * @param dbName the database name of the data destination
	 * @param className the class name of the record
	 * @param fieldsToWrite the list of the fields to be written to the data destination
	 * @throws DatabaseException 
	 */
	public RDBBatchWriter(String dbName, String className, List<String> fieldsToWrite) throws DatabaseException
	{
		PublicAPI tools = ThreadContainer.get().getPublicAPI();
		PRDataProvider provider = PREngineProvider.getData();
		pageDatabaseMapper = provider.getPageDatabaseMapper();
		ClassMap classMap = provider.getClassMap();
		classSQL = classMap.getSQL(className, (IPRThread) tools.getThread());	
		EngineDatabaseTable table = PREngineProvider.getData().getClassMap().getTableName(className, (EngineDatabase) tools.getDatabase());
		// Built once from the table looked up through the current thread's database, then handed
		// to the mapper for every page.
		tableKey = new DatabaseTableKey(table);
		connectionManager = PREngineProvider.getData().getConnectionManager(ThreadContainer.get());
		connection = connectionManager.getConnection(dbName, (IPRThread)ThreadContainer.get(), true);
		// Becomes true only after setAutoCommit(false) succeeds, so the failure path restores the
		// flag only when it was actually changed. If getAutoCommit itself throws, nothing is
		// restored.
		boolean autoCommitChanged = false;
		try
		{
			autoCommitFlag = connection.getAutoCommit();
			// With auto-commit off, every row queued by addBatch joins one transaction that
			// executeBatch commits or rolls back.
			connection.setAutoCommit(false);
			autoCommitChanged = true;
			preparedStatement =  connection.prepareStatement(classSQL.getInsertStatement(), className, "insert", classSQL.getTableName());
		}
		catch (SQLException e)
		{
			// The finally returns the connection even when restoring auto-commit throws. A
			// SQLException from either step is only logged, so the caller still sees the original
			// prepare failure.
			try
			{
				try
				{
					if (autoCommitChanged)
					{
						connection.setAutoCommit(autoCommitFlag);
					}
				}
				finally
				{
					connectionManager.returnConnection(connection);
				}
			}
			catch (SQLException e2)
			{
				oLog.warn("Cannot restore auto-commit", e2);
			}
			throw new DatabaseException(e, "Cannot prepare statement");
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lanritec.decision.dsm.batch.BatchWriter#addBatch(com.lanritec.belvarex.pub.clipboard.ClipboardPage)
	 */
	public void addBatch(ClipboardPage page) throws DatabaseException
	{
		try
		{
			// The statement's parameters are filled from the page values for the class's insert
			// column list, and then the filled row is queued.
			pageDatabaseMapper.fillInSaveStatementWithoutStream(page, classSQL.getInsertColumnList(), preparedStatement, false, tableKey, classSQL, (IPRThread) ThreadContainer.get().getPublicAPI().getThread());
			preparedStatement.addBatch();
		}
		catch (SQLException e)
		{
			// Unlike the other methods, this one reports a SQLException as an unchecked
			// PRRuntimeException rather than the declared DatabaseException.
			throw new PRRuntimeException("Cannot add batch for page " + page, e);
		}
	}

	/* (non-Javadoc)
	 * @see com.lanritec.decision.dsm.batch.BatchWriter#executeBatch()
	 */
	public void executeBatch() throws DatabaseException
	{
		try
		{
			// Pending rows are sent and then committed together; if sending or committing fails,
			// the transaction is rolled back and the batch is cleared.
			preparedStatement.executeBatch();
			connection.commit();
			// Clearing after a successful commit keeps rows that were already written from being
			// sent again by the next executeBatch.
			preparedStatement.clearBatch();
		}
		catch (SQLException e)
		{
			try
			{
				try
				{
					connection.rollback();
				}
				finally
				{
					// Running in finally, the clear happens even when the rollback throws, so a
					// failed batch is never carried into the next one.
					preparedStatement.clearBatch();
				}
			}
			catch (SQLException e2)
			{
				oLog.warn("Cannot roll back batch", e2);
			}
			throw new DatabaseException(e, "Cannot execute batch");
		}
	}

	/* (non-Javadoc)
	 * @see com.lanritec.decision.dsm.batch.BatchWriter#release()
	 */
	public void release()
	{
		try
		{
			// Auto-commit is restored before the connection goes back to the pool. A SQLException
			// at any step skips the steps after it and is only logged.
			connection.setAutoCommit(autoCommitFlag);
			connectionManager.returnConnection(connection);
			preparedStatement.close();
		}
		catch (SQLException e)
		{
			oLog.warn("Cannot close prepared statement", e);
		}
	}
}
