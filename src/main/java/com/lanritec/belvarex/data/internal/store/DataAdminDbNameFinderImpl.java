/*
 * Loads every Data-Admin-DB-Name instance from the base database and turns each stored row into a
 * clipboard page. findAll delegates to findAllDbNameDefs, which builds a select over the
 * configured base table and passes it to selectDbNameDefs. That method takes a standard-purpose
 * connection to the base DB, wraps it with the stored configuration and thread, and runs
 * executeDbNameDefsStatement, which prepares, optionally binds and executes the query, feeding
 * each row to populateClipboardPage. Connection-level SQL failures become a DatabaseException,
 * findAll rethrows that unchecked, and a row that cannot be decoded is logged and skipped.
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

public final class DataAdminDbNameFinderImpl implements DataAdminDbNameFinder {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Logger
     */
    public final static LogHelper oLog = new LogHelper(DataAdminDbNameFinderImpl.class);

    /**
     * Used only to obtain the base DB connection, which is then wrapped through
     * connectionWrapperUtil before any statement runs.
     */
    private final com.lanritec.platform.logicaldatastore.connection.ConnectionBroker connectionManager;

    private final IPRThread thread;
    /**
     * Inserted verbatim into the query text and also passed to prepareStatement; no method here
     * reassigns it.
     */
    private String fullyQualifiedBaseTableName;
    private ConnectionWrapperUtil connectionWrapperUtil;
    private DataStoreConfiguration dataStoreConfiguration;

    /**
     * Constructor
     *
     * @param connectionManager connection manager to use
     * @param thread            threads to use
     */
    public DataAdminDbNameFinderImpl(
            com.lanritec.platform.logicaldatastore.connection.ConnectionBroker connectionManager,
            ConnectionWrapperUtil connectionWrapperUtil,
            IPRThread thread,
            String fullyQualifiedBaseTableName,
            DataStoreConfiguration dataStoreConfiguration) {

        this.connectionManager = connectionManager;
        this.connectionWrapperUtil = connectionWrapperUtil;
        this.thread = thread;
        this.fullyQualifiedBaseTableName = fullyQualifiedBaseTableName;
        this.dataStoreConfiguration = dataStoreConfiguration;
    }

    @Override
    public Set<ClipboardPage> findAll() {
        // Wraps the checked DatabaseException in the unchecked PRRuntimeException so the exception
        // can leave this method.
        try {
            return findAllDbNameDefs();
        } catch (final DatabaseException ex) {
            throw new PRRuntimeException(ex);
        }
    }

    /**
     *
     * @return cache of all D-A-DB-Name pages
     * @throws DatabaseException
     */
    public Set<ClipboardPage> findAllDbNameDefs() throws DatabaseException {
        if (oLog.isDebugEnabled()) {
            oLog.debug("Reading D-A-DB-Name's for initialization  ");
        }
        final String queryString = queryForAllDbNameInstances();
        // Passes a null DB name, so no parameter is bound; the all-instances query has no
        // placeholder to bind.
        return selectDbNameDefs(queryString, null);
    }

    /**
     * Selects the definitions of all databases. If a DB name is given as the
     * second parameter, it is bound to the query.
     *
     */
    private Set<ClipboardPage> selectDbNameDefs(final String queryString, final String dbName) throws DatabaseException {
        // build an empty list to put results into
        final Set<ClipboardPage> dbNameDefs = new HashSet<>();
        // get a connection and read the database definitions
        try {
            //read from BASE
            Connection connection = this.connectionManager.getConnection(
                    ConnectionManagerConstantsImpl.getInstance().getBaseDBName(), DataSourcePurpose.STANDARD);

            // wrap connection
            DataStoreConnection wrapConnection= connectionWrapperUtil.wrapConnection(connection,
                    ConnectionManagerConstantsImpl.getInstance().getBaseDBName(),
                    dataStoreConfiguration, thread);
            // The finally block closes the wrapped connection whether the query succeeds, throws
            // SQLException or throws DatabaseException.
            try {
                executeDbNameDefsStatement(queryString, dbName, dbNameDefs, wrapConnection);
            } finally {
                wrapConnection.close();
            }
        } catch (final java.sql.SQLException ex) {
            // problem getting connection
            throw ExceptionInformation.createExceptionDueToDBFailure(
                    ex,
                    30,
                    "Problem getting connection to read database definitions",
                    ConnectionManagerConstantsImpl.getInstance().getBaseDBName(),
                    queryString,
                    null);
        }
        // The count covers only rows that decoded successfully, since failing rows are dropped in
        // populateClipboardPage.
        if (oLog.isDebugEnabled()) {
            oLog.debug("Identified '" + dbNameDefs.size() +
                    "' D-A-DB-Name's for initialization  ");
        }
        return dbNameDefs;
    }

    /**
     * Resources are released innermost first, the result set and then the statement, each in its
     * own finally block, so a failure while reading rows still closes both.
     */
    private void executeDbNameDefsStatement(String queryString, String dbName, Set<ClipboardPage> dbNameDefs,
                                            DataStoreConnection connection)
            throws SQLException, DatabaseException {
        // execute the query
        DatabasePreparedStatement stmt = connection.prepareStatement(queryString, "Data-Admin-DB-Name",
                DatabasePreparedStatementImpl.sSQLSelect, fullyQualifiedBaseTableName);
        try {
            // bind the DBName, if we have one
            if (dbName != null) {
                // The name is upper-cased before being bound to the first parameter, so a
                // mixed-case name such as "pegadata" is bound as "PEGADATA".
                stmt.setString(1, dbName.toUpperCase());
            }
            DatabaseResultSet resultSet = (DatabaseResultSet) stmt.executeQuery();
            try {
                // The column type is read once from the metadata of the single selected column and
                // reused to decode every row.
                final int streamType = resultSet.getMetaData().getColumnType(1);
                // create a page for each instance read
                while (resultSet.next()) {
                    populateClipboardPage(dbNameDefs, resultSet, streamType);
                }
            } finally {
                // close the resultset
                closeResultSet(resultSet);
            }
        } finally {
            // close the statement
            closeStatement(stmt);
        }
    }

    /**
     * Close failures are logged as warnings and swallowed, so they never replace an exception
     * already leaving the try block or discard results already gathered.
     */
    private void closeStatement(DatabasePreparedStatement stmt) {
        try {
            stmt.close();
        } catch (final java.sql.SQLException ex) {
            // problem closing statement
            oLog.warn("Problem closing a statement after reading class groups: " + ex.getMessage(), ex);
        }
    }

    /**
     * Follows the same policy as closeStatement: a close failure is logged, not rethrown.
     */
    private void closeResultSet(DatabaseResultSet resultSet) {
        try {
            resultSet.close();
        } catch (final SQLException ex) {
            // problem closing result set
            oLog.warn("Problem closing a result set: " + ex.getMessage(), ex);
        }
    }

    /**
     * Decodes the stream in column 1 into a Data-Admin-DB-Name page. An SQLException or
     * BadInstanceDataException for one row is logged, and that row is left out while the loop
     * continues with the next.
     */
    private void populateClipboardPage(Set<ClipboardPage> dbNameDefs, DatabaseResultSet resultSet, int streamType) {
        try {
            final ClipboardPageAPI dbPage = (ClipboardPageAPI)
                    PageDatabaseMapperImpl.getInstance().populateReduxPageFromStreamColumn(
                            resultSet,
                            1,
                            streamType,
                            true,
                            "Data-Admin-DB-Name");
            dbPage.setUseDictionaryLookup(false);
            dbNameDefs.add(dbPage);
        } catch (final SQLException | BadInstanceDataException ex) {
            // problem reading the definition
            oLog.warn(
                    "There was a problem reading a class group definition--the definition will be ignored: "
                            + ex.getMessage(),
                    ex);
        }
    }

    private String queryForAllDbNameInstances() throws DatabaseException {
        // Selects only pzPVStream, which is why later steps read column 1. The table name is
        // formatted into the text rather than bound, because SQL identifiers cannot be bind
        // parameters.
        return String.format(
                "select pzPVStream from %s where pxObjClass = 'Data-Admin-DB-Name'",
                fullyQualifiedBaseTableName);
    }
}
