/*
 * Each operation takes the same path: look up the table of the class definition, borrow a
 * connection from the connection manager, run SQL through executeUpdate, and return the connection
 * in a finally block. A DatabaseException or SQLException is logged and becomes false, so callers
 * learn only success or failure. disableIndexes first reads index definitions into the caller's
 * list, while performVacuum goes to DataBroker and lets its exception through.
 */
package com.lanritec.platform.datastoreexecutor.schemaadministrator.internal;

import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.datastoreexecutor.internal.PageUtils;
import com.lanritec.platform.logicaldatastore.databroker.internal.DataBroker;

import java.sql.SQLException;
import java.util.List;

/**
 * Index and vacuum operations on the PostgreSQL table of a class.
 *
 * PostgreSQL cannot switch an index off, so disabling marks the table's non-unique indexes as
 * neither valid nor ready: inserts and updates stop maintaining them and queries stop using them,
 * while unique indexes keep enforcing their keys. Enabling rebuilds every index of the table
 * (REINDEX), which marks them valid and ready again. Changing pg_index needs a superuser.
 */
public class PgDBIndexManager implements GenericIndexManager
{
	private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$
	private static final LogHelper oLog = new LogHelper(PgDBIndexManager.class);

	/**
	 * Selects only non-unique indexes that are still valid, so indexes already disabled are not
	 * listed again.
	 */
	private static final String INDEX_DEFINITIONS_QUERY = "SELECT pg_get_indexdef(indexrelid) FROM pg_index"
			+ " WHERE indrelid = CAST(? AS regclass) AND NOT indisunique AND indisvalid";
	/**
	 * Bound to the same qualified name as the query above; the cast to regclass turns that name
	 * into the table's OID for matching indrelid.
	 */
	private static final String DISABLE_INDEXES_QUERY = "UPDATE pg_index SET indisvalid = false, indisready = false"
			+ " WHERE indrelid = CAST(? AS regclass) AND NOT indisunique";

	private final PRDataProviderForModules dataProvider;
	private final PageUtils pageUtils;
	private final DataBroker dataBroker;

	public PgDBIndexManager(final PRDataProviderForModules dataProvider, final PageUtils pageUtils,
			final DataBroker dataBroker)
	{
		this.dataProvider = dataProvider;
		this.pageUtils = pageUtils;
		this.dataBroker = dataBroker;
	}

	/**
	 * Adds the definition (CREATE INDEX statement) of each index it disables to the list.
	 */
	@Override
	public boolean disableIndexes(final String className, final List<String> queryList)
	{
		DatabaseConnection conn = null;
		try
		{
			EngineDatabaseTable table = getTable(className);
			String qualifiedName = table.getFullyQualifiedTableName();
			conn = getConnection(table);
			// Reading has to come before the update below: once indisvalid is false, the query no
			// longer returns these indexes and their definitions could not be saved.
			DatabasePreparedStatement select = conn.prepareStatement(INDEX_DEFINITIONS_QUERY, table.getTableName(), table.getSchemaName(), null);
			try
			{
				select.setString(1, qualifiedName);
				DatabaseResultSetAPI rs = select.executeQuery();
				try
				{
					while (rs.next())
					{
						// Definitions are appended to the caller's list as they are read, so they
						// stay there even if the update then fails.
						queryList.add(rs.getString(1));
					}
				}
				finally
				{
					// The nested finally blocks close the result set and then the statement, even
					// when reading throws.
					rs.close();
				}
			}
			finally
			{
				select.close();
			}
			executeUpdate(conn, table, DISABLE_INDEXES_QUERY, qualifiedName);
			oLog.info("Disabled the indexes of " + qualifiedName + " for class " + className);
			return true;
		}
		catch (DatabaseException | SQLException e)
		{
			oLog.error("Unable to disable the indexes of class " + className, e);
			return false;
		}
		finally
		{
			// conn is still null if looking up the table or the connection failed, and
			// returnConnection allows that.
			returnConnection(conn);
		}
	}

	@Override
	public boolean enableIndexes(final String className)
	{
		// REINDEX rebuilds the unique indexes as well as the disabled ones.
		return runDDL(className, "REINDEX TABLE %s", "rebuild the indexes");
	}

	@Override
	public boolean disableAutoVacuuming(final String className)
	{
		// Stops autovacuum for this table only; enableAutoVacuuming turns it back on.
		return runDDL(className, "ALTER TABLE %s SET (autovacuum_enabled = false)", "disable auto vacuuming");
	}

	@Override
	public boolean enableAutoVacuuming(final String className)
	{
		return runDDL(className, "ALTER TABLE %s SET (autovacuum_enabled = true)", "enable auto vacuuming");
	}

	@Override
	public void performVacuum(final String className) throws Exception
	{
		dataBroker.performVacuum(className);
	}

	/**
	 * Runs a statement on the class's table, whose qualified name (from the class definition)
	 * takes the place of %s.
	 */
	private boolean runDDL(final String className, final String statement, final String what)
	{
		DatabaseConnection conn = null;
		try
		{
			EngineDatabaseTable table = getTable(className);
			conn = getConnection(table);
			// The table name is written into the SQL text rather than bound, and no parameter is
			// passed.
			executeUpdate(conn, table, String.format(statement, table.getFullyQualifiedTableName()), null);
			// The same phrase also builds the error message, for example "Unable to rebuild the
			// indexes for class X".
			oLog.info("Done: " + what + " on " + table.getFullyQualifiedTableName() + " for class " + className);
			return true;
		}
		catch (DatabaseException | SQLException e)
		{
			oLog.error("Unable to " + what + " for class " + className, e);
			return false;
		}
		finally
		{
			returnConnection(conn);
		}
	}

	private void executeUpdate(DatabaseConnection conn, EngineDatabaseTable table, String sql, String parameter)
		throws DatabaseException, SQLException
	{
		// Read before the statement runs, so commit and rollback are issued only when the
		// connection is not auto-committing.
		boolean autoCommit = conn.getAutoCommit();
		DatabasePreparedStatement stmt = conn.prepareStatement(sql, table.getTableName(), table.getSchemaName(), null);
		try
		{
			if (parameter != null)
			{
				stmt.setString(1, parameter);
			}
			stmt.executeUpdate();
			if (!autoCommit)
			{
				conn.commit();
			}
		}
		catch (SQLException e)
		{
			if (!autoCommit)
			{
				// Only a SQLException leads to a rollback; it is rethrown for the caller to log.
				conn.rollback();
			}
			throw e;
		}
		finally
		{
			// Closed on success and on failure, so no statement stays open on the borrowed
			// connection.
			stmt.close();
		}
	}

	private EngineDatabaseTable getTable(final String className) throws DatabaseException
	{
		EngineClassDefinition.I classDefinition = dataProvider.getClass(className);
		// A missing class definition is reported as a DatabaseException, which the callers log and
		// turn into false.
		if (classDefinition == null)
		{
			throw new DatabaseException("Cannot open classDefinition for this class" + className); //$NON-NLS-1$
		}
		return classDefinition.getTable();
	}

	private DatabaseConnection getConnection(EngineDatabaseTable table) throws DatabaseException
	{
		return dataProvider.getConnectionManager().getConnection(table.getDBName(), null, true);
	}

	private void returnConnection(DatabaseConnection conn)
	{
		if (conn == null)
		{
			return;
		}
		try
		{
			dataProvider.getConnectionManager().returnConnection(conn);
		}
		catch (DatabaseException e)
		{
			oLog.error("Exception in returning the connection ", e);
		}
	}
}
