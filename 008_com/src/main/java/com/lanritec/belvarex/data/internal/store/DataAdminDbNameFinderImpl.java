/*
 * Reads every Data-Admin-DB-Name record from the base table and decodes each row's stream column
 * into a clipboard page, returning them as a set. findAll calls findAllDbNameDefs, which builds
 * the query and passes it to selectDbNameDefs. That method opens and wraps a base-database
 * connection, runs the statement, collects pages row by row and closes the connection. Rows that
 * cannot be decoded are logged and skipped, while connection or query failures become a
 * DatabaseException.
 */
package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.internal.access.ConnectionManagerConstantsImpl;
import com.lanritec.belvarex.data.internal.access.ExceptionInformation;
import com.lanritec.belvarex.data.internal.access.PageDatabaseMapperImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.datastore.DataSourcePurpose;
import com.lanritec.platform.datastore.connection.Connection;
import com.lanritec.platform.logicaldatastore.connection.config.DataAdminDbNameFinder;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads all Data-Admin-DB-Name definitions from the base table.
 * 
 *
 */
public final class DataAdminDbNameFinderImpl implements DataAdminDbNameFinder
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  
	public static final LogHelper oLog = new LogHelper(DataAdminDbNameFinderImpl.class);
	private final com.lanritec.platform.logicaldatastore.connection.ConnectionBroker connectionManager;
	private final IPRThread thread;
	/**
	 * Used twice: it is formatted into the FROM clause of the query and passed to prepareStatement
	 * as the statement's table name.
	 */
	private String fullyQualifiedBaseTableName;
	private ConnectionWrapperUtil connectionWrapperUtil;
  private DataStoreConfiguration dataStoreConfiguration;

	public DataAdminDbNameFinderImpl(com.lanritec.platform.logicaldatastore.connection.ConnectionBroker connectionManager, ConnectionWrapperUtil connectionWrapperUtil, final IPRThread thread, String fullyQualifiedBaseTableName, DataStoreConfiguration dataStoreConfiguration)
	{
		this.connectionManager = connectionManager;
		this.connectionWrapperUtil = connectionWrapperUtil;
		this.thread = thread;
		this.fullyQualifiedBaseTableName = fullyQualifiedBaseTableName;
    this.dataStoreConfiguration = dataStoreConfiguration;
	}
	
  /**
   * Turns the checked DatabaseException of findAllDbNameDefs into an unchecked PRRuntimeException,
   * so callers of the interface method need not handle it.
   */
  @Override
  public Set<ClipboardPage> findAll()
  {
    try
    {
      return findAllDbNameDefs();
    }
    catch (DatabaseException e)
    {
      throw new PRRuntimeException(e);
    }
  }
	
	public Set<ClipboardPage> findAllDbNameDefs() throws DatabaseException
	{
		if(oLog.isDebugEnabled())
			oLog.debug("Reading D-A-DB-Name's for initialization  ");
		String queryString = queryForAllDbNameInstances();
		return selectDbNameDefs(queryString, null);
	}
	
	/**
	 * dbName decides whether a parameter is bound: when null nothing is bound, which fits the
	 * placeholder-free query findAllDbNameDefs passes; when set, it is uppercased and bound to
	 * placeholder 1.
	 */
	private Set<ClipboardPage> selectDbNameDefs(String queryString, String dbName) throws DatabaseException
	{
		Set<ClipboardPage> dbNameDefs = new HashSet<ClipboardPage>();
		try
		{
		  // The connection and its wrapper both use the base DB name with the STANDARD purpose,
		  // and the wrapper is what the statement runs on.
		  Connection connection = connectionManager.getConnection(ConnectionManagerConstantsImpl.getInstance().getBaseDBName(), DataSourcePurpose.STANDARD);
		  DataStoreConnection wrapConnection = connectionWrapperUtil.wrapConnection(connection, ConnectionManagerConstantsImpl.getInstance().getBaseDBName(), dataStoreConfiguration, thread);
			try
			{
				executeDbNameDefsStatement(queryString, dbName, dbNameDefs, wrapConnection);
			}
			finally
			{
			  wrapConnection.close();
			}
		}
		catch(SQLException ex)
		{
			// Any SQLException, whether from getting the connection or from preparing, running or
			// reading the query, becomes a DatabaseException with code 30 that names the base DB
			// and the query text.
			throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30, "Problem getting connection to read database definitions", ConnectionManagerConstantsImpl.getInstance().getBaseDBName(), queryString, null);
		}

		if(oLog.isDebugEnabled())
			oLog.debug("Identified '" + dbNameDefs.size() + "' D-A-DB-Name's for initialization  ");
		return dbNameDefs;
	}

	private void executeDbNameDefsStatement(String queryString, String dbName, Set<ClipboardPage> dbNameDefs,
			DataStoreConnection connection) throws SQLException, DatabaseException
	{
		DatabasePreparedStatement stmt = connection.prepareStatement(queryString, "Data-Admin-DB-Name",	DatabasePreparedStatementImpl.sSQLSelect, fullyQualifiedBaseTableName);
		try
		{
			if(dbName != null)
				stmt.setString(1, dbName.toUpperCase());
			DatabaseResultSet resultSet = (DatabaseResultSet)stmt.executeQuery();
			try
			{
				// The column type is read once from the metadata and reused for every row; column
				// 1 is pzPVStream, the only column the query selects.
				int streamType = resultSet.getMetaData().getColumnType(1);
				while(resultSet.next())
				{
					populateClipboardPage(dbNameDefs, resultSet, streamType);
				}
			}
			finally
			{
				closeResultSet(resultSet);
			}
		}
		finally
		{
			closeStatement(stmt);
		}
	}

	/**
	 * Close failures are only logged as warnings, so they neither hide an exception already thrown
	 * nor discard rows already collected.
	 */
	private void closeStatement(DatabasePreparedStatement stmt)
	{
		try
		{
			stmt.close();
		}
		catch(SQLException ex)
		{
			oLog.warn("Problem closing a statement after reading class groups: " + ex.getMessage(), ex);
		}
	}

	private void closeResultSet(DatabaseResultSet resultSet)
	{
		try
		{
			resultSet.close();
		}
		catch(SQLException ex)
		{
			oLog.warn("Problem closing a result set: " + ex.getMessage(), ex);
		}
	}

	/**
	 * A row that cannot be decoded is logged and skipped, so one bad definition shrinks the
	 * returned set instead of failing the whole read.
	 */
	private void populateClipboardPage(Set<ClipboardPage> dbNameDefs, DatabaseResultSet resultSet, int streamType)
	{
		try
		{
			ClipboardPageAPI dbPage = (ClipboardPageAPI)PageDatabaseMapperImpl.getInstance().populateReduxPageFromStreamColumn(resultSet,
					1, streamType, true, "Data-Admin-DB-Name");
			dbPage.setUseDictionaryLookup(false);
			dbNameDefs.add(dbPage);
		}
		catch(SQLException | BadInstanceDataException e)
		{
			oLog.warn("There was a problem reading a class group definition--the definition will be ignored: "
					+ e.getMessage(), e);
		}
	}

	/**
	 * The class name is fixed in the SQL literal, so no parameter is needed, and the table name is
	 * formatted in directly.
	 */
	private String queryForAllDbNameInstances() throws DatabaseException
	{
		return String.format("select pzPVStream from %s where pxObjClass = 'Data-Admin-DB-Name'",
				fullyQualifiedBaseTableName);
	}
}
