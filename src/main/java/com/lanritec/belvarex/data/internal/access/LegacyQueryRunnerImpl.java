/*
 * Runs prebuilt query definitions on a raw datastore connection, each in one of three ways: as an
 * update that returns a row count, as a plain execute that returns a boolean, or as a query whose
 * rows are mapped into objects of a caller-given class. Each public method looks up the datastore
 * configuration for the named database and the current thread, then hands off to a package-visible
 * variant that takes both as arguments, so tests can supply them directly. That variant wraps the
 * connection, prepares the query's SQL with its timeout, binds at most two parameters, runs it and
 * closes what it opened. An SQLException becomes a DatabaseException that carries the SQL and,
 * where parameters are bound, their text forms.
 */
package com.lanritec.belvarex.data.internal.access;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.LegacyQueryRunner;
import com.lanritec.belvarex.data.internal.store.ConnectionBroker;
import com.lanritec.belvarex.data.internal.store.ConnectionWrapperUtil;
import com.lanritec.belvarex.data.internal.store.DataStoreConfiguration;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.datastore.connection.Connection;
import com.lanritec.platform.datastore.query.QueryDefinition;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

public class LegacyQueryRunnerImpl implements LegacyQueryRunner
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    protected static final LogHelper oLog = new LogHelper(LegacyQueryRunnerImpl.class);
    /**
     * Wraps each raw connection before a statement is prepared; the no-argument constructor builds
     * a new one, while tests can pass their own.
     */
    private final ConnectionWrapperUtil connWrapperUtil;
    
    public LegacyQueryRunnerImpl()
    {
    	this(new ConnectionWrapperUtil());
    }
    
    @VisibleForTesting
    LegacyQueryRunnerImpl(ConnectionWrapperUtil wrapperUtil)
    {
    	connWrapperUtil = wrapperUtil;
    }

    @Override
	public int runUpdateQuery(Object connection, Object query, String dbName, Object...bindVariables) throws DatabaseException
	{
		// The broker is cast to ConnectionBroker to reach the per-database configuration, and the
		// current thread is cast to IPRThread; both are needed by the connection wrapper.
		DataStoreConfiguration config = ((ConnectionBroker)PREngineProvider.getData().getConnectionBroker()).getDataStoreConfiguration(dbName);
		return runUpdateQueryWithConfigurationAndThread(connection, query, dbName, config, (IPRThread)ThreadContainer.get(), bindVariables);
	}
    
    @VisibleForTesting
    int runUpdateQueryWithConfigurationAndThread(Object connection, Object query, String dbName, DataStoreConfiguration config, IPRThread thread, Object...bindVariables) throws DatabaseException
	{
        // Connection and query arrive as Object and are cast here, so passing any other type fails
        // with a ClassCastException before anything runs.
        final Connection conn = (Connection) connection;
        final QueryDefinition q = (QueryDefinition)query;
        final DataStoreConnection wrappedConnection = connWrapperUtil.wrapConnection(conn, dbName, config, thread);
        
        try
        {
            //Retrieve the SQL from queryDefinition and run it using systemdatastoreConnection
            final DatabasePreparedStatementImpl stmt = (DatabasePreparedStatementImpl) wrappedConnection.prepareDataStoreStatement(q.getSQL(), null, "update", null, null);
            // The timeout comes from the query definition, so each query carries its own limit.
            stmt.setQueryTimeoutInterval(q.getQueryTimeout());
            
            try{
                // Only positions 1 and 2 are ever bound, and only Timestamp or String values are;
                // any other type leaves that parameter unset. For example, (ts, "A1") binds
                // setTimestamp(1, ts) and then setString(2, "A1").
                if (bindVariables.length>0)
                {
                    if (bindVariables[0] instanceof Timestamp)
                    {
                        stmt.setTimestamp(1, (Timestamp)bindVariables[0]);
                    }
                    else if (bindVariables[0] instanceof String)
                    {
                        stmt.setString(1, (String)bindVariables[0]);
                    }
                }
                if (bindVariables.length>1)
                {
                    if (bindVariables[1] instanceof Timestamp)
                    {
                        stmt.setTimestamp(2, (Timestamp)bindVariables[1]);
                    }
                    else if (bindVariables[1] instanceof String)
                    {
                    	stmt.setString(2, (String)bindVariables[1]);
                    }
                }

                int updateCount = stmt.executeUpdate();
                
                return (updateCount);
            }finally{
                if (stmt!=null){
                    stmt.close();
                }
            }
        }
        catch (SQLException e)
        {
            // The bind values go into the exception as strings, so the failing SQL can be read
            // back with its inputs.
            throw ExceptionInformation.createExceptionDueToDBFailure(e, 30, "Error executing update query", dbName, q.getSQL(), getSQLInserts(bindVariables));
        }
	}

	@Override
	public boolean runExecute(Object connection, Object query, String dbName, Object...bindVariables) throws DatabaseException
	{
		DataStoreConfiguration config = ((ConnectionBroker)PREngineProvider.getData().getConnectionBroker()).getDataStoreConfiguration(dbName);
		return runExecuteWithConfigurationAndThread(connection, query, dbName, config,(IPRThread)ThreadContainer.get(), bindVariables);
	}
	
	@VisibleForTesting
	boolean runExecuteWithConfigurationAndThread(Object connection, Object query, String dbName, DataStoreConfiguration config, IPRThread thread, Object...bindVariables) throws DatabaseException
	{
        final Connection conn = (Connection) connection;
        final QueryDefinition q = (QueryDefinition)query;
        final DataStoreConnection wrappedConnection = connWrapperUtil.wrapConnection(conn, dbName, config, thread);
        
        try
        {
            //Retrieve the SQL from queryDefinition and run it using systemdatastoreConnection
            final DatabasePreparedStatementImpl stmt = (DatabasePreparedStatementImpl) wrappedConnection.prepareDataStoreStatement(q.getSQL(), null, null, null, null);
            stmt.setQueryTimeoutInterval(q.getQueryTimeout());
            try{
                return stmt.execute();
            }
            finally{
                if (stmt!=null){
                    stmt.close();
                }
            }
        }
        catch (SQLException e)
        {
            // Null is passed for the inserts because this path never binds any of the given
            // variables.
            throw ExceptionInformation.createExceptionDueToDBFailure(e, 30, "Encountered SQL exception while executing query", dbName, q.getSQL(), null);
        } 
	}
    
    @Override
	public <T> List<T> runQueryWithResults(Object connection, Object query, String dbName, Class<T> clazz, Object...bindVariables) throws DatabaseException
	{
		DataStoreConfiguration config = ((ConnectionBroker)PREngineProvider.getData().getConnectionBroker()).getDataStoreConfiguration(dbName);
		return runQueryWithResultsWithConfigurationAndThread(connection, query, dbName, clazz, config, (IPRThread)ThreadContainer.get(), bindVariables);
	}
    
	@VisibleForTesting
	<T> List<T> runQueryWithResultsWithConfigurationAndThread(Object connection, Object query, String dbName, Class<T> clazz, DataStoreConfiguration config, IPRThread thread, Object...bindVariables) throws DatabaseException
	{
        final Connection conn = (Connection) connection;
        final QueryDefinition q = (QueryDefinition)query;
        final DataStoreConnection wrappedConnection = connWrapperUtil.wrapConnection(conn, dbName, config, thread);
        // Stays null until mapping succeeds; an exception leaves the method before it is returned.
        List<T> resultList = null;
        
        DatabaseResultSet rs=null;
        try
        {
            //Retrieve the SQL from queryDefinition and run it using systemdatastoreConnection
            final DatabasePreparedStatementImpl stmt = (DatabasePreparedStatementImpl) wrappedConnection.prepareDataStoreStatement(q.getSQL(), null, null, null, null);
            stmt.setQueryTimeoutInterval(q.getQueryTimeout());
            try{
                if (bindVariables.length>0)
                {
                    if (bindVariables[0] instanceof Timestamp)
                    {
                        stmt.setTimestamp(1, (Timestamp)bindVariables[0]);
                    }
                    else if (bindVariables[0] instanceof String)
                    {
                        stmt.setString(1, (String)bindVariables[0]);
                    }
                }
                if (bindVariables.length>1)
                {
                    if (bindVariables[1] instanceof Timestamp)
                    {
                        stmt.setTimestamp(2, (Timestamp)bindVariables[1]);
                    }
                    else if (bindVariables[1] instanceof String)
                    {
                    	stmt.setString(2, (String)bindVariables[1]);
                    }
                }
                // The statement result is cast to DatabaseResultSet, which the mapper and the
                // close in the finally block both use.
                rs = (DatabaseResultSet)stmt.executeQuery();
                // The mapper builds instances of clazz from the rows by reflection, so clazz must
                // be instantiable; its access and instantiation failures are rethrown below as an
                // unchecked PRRuntimeException.
                resultList = ResultSetPojoMapper.mapResultSetToObject(rs, clazz);
            }
            finally{
                // The result set is closed before the statement that produced it, and only if
                // executeQuery got as far as returning one.
                if (rs!=null){
                    rs.close();
                }
                if (stmt!=null){
                    stmt.close();
                }
            }
            return resultList;
        }
        catch (SQLException e)
        {
            throw ExceptionInformation.createExceptionDueToDBFailure(e, 30, "Encountered SQL exception while executing update query", dbName, q.getSQL(), getSQLInserts(bindVariables));
        } catch (IllegalAccessException | InstantiationException e)
        {
            throw new PRRuntimeException(e);
        } 
	}
    
    /**
     * Gives null for an empty argument array, otherwise the toString of each value in order; (ts,
     * "A1") becomes {ts.toString(), "A1"}.
     */
    private String[] getSQLInserts(Object...bindVariables){
    	String[] stringArray = null;
    	
    	if (bindVariables.length > 0) {
    		stringArray = Arrays.stream(bindVariables).map(Object::toString).toArray(String[]::new);
    	}
    	return stringArray;
    }
}
