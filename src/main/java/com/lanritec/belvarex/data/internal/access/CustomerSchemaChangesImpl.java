/*
 * Finds schema changes made outside the platform by running generator-built SQL against the base
 * database and by comparing live index metadata with the change log. The single enum constant
 * resolves the base database name, its DatabaseInformation, the rules and data schema names and
 * the SQL generator once, at construction, and every query method shares these fields.
 * getAllChanges borrows one connection from the current thread and passes it through the table,
 * column and index lookups. It packs their results into an AllSchemaChangesImpl and releases the
 * connection whether the lookups succeed or fail. Each query binds the rules schema as parameter 1
 * and, in split mode, the data schema as parameter 2.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.dictionary.ClassDefinitionImpl;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.IAllSchemaChanges;
import com.lanritec.belvarex.priv.database.IIndexChanges;
import com.lanritec.belvarex.priv.database.ISchemaChangesAPI;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseInformation;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An object of this class provides access to the schema changes made to the
 * database manually (that is, the changes were not made from the platform).
 */
public enum CustomerSchemaChangesImpl implements ISchemaChangesAPI
{

    /**
     * Sole instance: its constructor runs when the enum is initialized and reads the current
     * thread from ThreadContainer, so an exception thrown there aborts initialization of the whole
     * enum.
     */
    gInstance;

    private static final String VERSION = ModuleVersion.register("$Id: CustomerSchemaChangesImpl.java 191442 2016-05-06 13:18:56Z builduser $");

    private final LogHelper oLog = new LogHelper(
            CustomerSchemaChangesImpl.class);

    private SQLGenerator sqlGen;
    private DatabaseInformation dbInfo;
    private DatabaseInformation pegaDataDBInfo;
    private String rulesSchemaName;
    private String baseDbName;
    private String dataSchemaName;
    private String pegaDataDBName;
    /**
     * True only when both schema names are non-null and differ; it is passed to every query
     * builder and decides whether createStatement binds a second parameter.
     */
    private boolean isSplitSchema = false;

    /**
     * Borrows a base-database connection from the current thread only to resolve configuration,
     * and the finally block hands it back even when setup throws.
     */
    CustomerSchemaChangesImpl()
    {
        DatabaseConnection dbConn = null;
        IPRThread gThread = null;
        try
        {
            gThread = (IPRThread) ThreadContainer.get();
            Database db = gThread.getDatabase();
            baseDbName = DataProviderBridge.get().getConnectionManager()
                .getBaseDBName();
            dbConn = ((EngineDatabase) db).getConnectionStore().getConnection(
                    baseDbName);
            // dbInfo is later used to choose the SQL generator and to read the database type in
            // the index checks.
            dbInfo = DataProviderBridge.get().getDatabaseInformationMap().get(
                    baseDbName, dbConn, null);

            pegaDataDBName = ConnectionManagerConstantsImpl.getInstance()
                    .getBaseDataDBName();

            try
            {
                ClassDefinition classDef = DataProviderBridge.get()
                        .getClass("Log-System-Schema-Table");
                ClassDefinition dataClassDef = DataProviderBridge.get()
                        .getClass("Data-");
                // Both class lookups run before either null check; a missing
                // Log-System-Schema-Table or Data- definition aborts construction with
                // PRRuntimeException instead of leaving a schema unresolved.
                if (classDef == null)
                {
                    oLog
                            .error("Unable to find class Log-System-Schema-Table, so setting schema to null.");
                    throw new PRRuntimeException();
                }
                rulesSchemaName = ((ClassDefinitionImpl) classDef)
                        .getSchemaName();
                if (dataClassDef == null)
                {
                    oLog
                            .error("Unable to find class Data-, so setting schema to null.");
                    throw new PRRuntimeException();
                }
                dataSchemaName = ((ClassDefinitionImpl) dataClassDef)
                        .getSchemaName();
            }
            catch (DatabaseException e)
            {
                oLog
                        .error(
                                "Unable to determine schema name for class Log-System-Schema-Table",
                                e);
                throw new PRRuntimeException(e);
            }

            // The generator is chosen from the database information, so every query below is built
            // for that database's SQL dialect.
            sqlGen = SQLSelector.getSQLGenerator((DatabaseInformationImpl)dbInfo);

            //Determine if there's one schema or rules and data tables are in different schemas
            if ((rulesSchemaName != null && dataSchemaName != null)
                    && !rulesSchemaName.equals(dataSchemaName))
            {
                // Example: rules schema RULES and data schema DATA set this to true; equal names,
                // or a null on either side, leave it false, and only one schema is bound.
                isSplitSchema = true;
            }
        }
        catch (DatabaseException ex)
        {
            throw new PRRuntimeException(ex);
        }
        finally
        {
            SchemaChangeUtils.releaseConnection(gThread, (DatabaseConnectionImpl) dbConn);
        }
    }

    /**
     * Returns a wrapper object that encapsulates the information about schema
     * changes to the BelvaRex and Data tables.
     *
     * @return the {@link IAllSchemaChanges} wrapper object that represents
     * the changes to BelvaRex and Data tables
     *
     * @exception com.lanritec.belvarex.pub.database.DatabaseException
     */
    @Override
    public IAllSchemaChanges getAllChanges() throws DatabaseException
    {
        IPRThread gThread = (IPRThread) ThreadContainer.get();
        DatabaseConnectionImpl aConn = SchemaChangeUtils
                .getConnection(gThread);
        // The result is filled in a fixed order: added tables, added columns, dropped tables,
        // dropped columns, index changes. An SQLException from any step skips the remaining
        // setters.
        IAllSchemaChanges allManualSchemaChanges = new AllSchemaChangesImpl();
        try
        {
            allManualSchemaChanges.setAddedTables(getCustomerAddedTables(aConn));
            allManualSchemaChanges
                    .setAddedColumns(getCustomerAddedColumns(aConn));

            allManualSchemaChanges.setDroppedTables(getCustomerDroppedTables(aConn));
            allManualSchemaChanges
                    .setDroppedColumns(getCustomerDroppedColumns(aConn));
            allManualSchemaChanges
            .setIndexChanges(getIndexChanges(gThread, aConn));
            return allManualSchemaChanges;
        }
        catch (SQLException e)
        {
            String message = "Exception while identifying customer changes to schema.";
            // Any SQLException from the five lookups is converted into the exception thrown here,
            // which carries this message.
            throw ExceptionInformation.createExceptionDueToDBFailure(e, 30, message, null, null, null);
        }
        finally
        {
            // Runs after the result has been built or after a failure, so the connection borrowed
            // above is returned on every path.
            SchemaChangeUtils.releaseConnection(gThread, aConn);
        }

    }

    @Override
    public String getBaseDBName()
    {
        return baseDbName;
    }

    @Override
    public String getBaseDBSchemaName()
    {
        // Returns the rules schema taken from Log-System-Schema-Table, even when data tables live
        // in a separate schema.
        return rulesSchemaName;
    }

    /**
     * Returns a set of {@link DatabaseTable}s that have been dropped from the
     * database.
     *
     * @return A set of {@link DatabaseTable} objects that represent the tables
     *         that have been dropped from the database.
     */
    private Set<DatabaseTable> getCustomerDroppedTables(DataStoreConnection aConn) throws SQLException
    {
        // Unlike the other lookups, this query also takes the base and data database names, and
        // its result is not checked for null before use.
        String customerDroppedTableQuery = sqlGen.getQueryForCustomerDroppedTables(baseDbName, pegaDataDBName, rulesSchemaName, isSplitSchema);
        Set<DatabaseTable> droppedTables = new HashSet<DatabaseTable>();

        DatabasePreparedStatement stmt = null;
        DatabaseResultSetAPI rs = null;
        try
        {
            stmt = createStatement(aConn, customerDroppedTableQuery);
            rs = stmt.executeQuery();
            while (rs.next())
            {
                // Each row gives the first DatabaseTableImpl argument from column 1 and the
                // remaining two names from columns 2 and 3. The HashSet merges rows that build
                // equal tables.
                droppedTables.add(new DatabaseTableImpl(rs.getString(1), "", "", rs.getString(2), rs.getString(3), null));
            }

            return Collections.unmodifiableSet(droppedTables);
        }
        finally
        {
            SchemaChangeUtils.closeResources(rs, stmt);
        }
    }

    /**
     * Returns a set of {@link DatabaseTable}s that have been added to the
     * database.
     *
     * @return A set of {@link DatabaseTable} objects that represent the new
     *         tables added to the database.
     * @throws SQLException
     */
    private Set<DatabaseTable> getCustomerAddedTables(DataStoreConnection aConn) throws DatabaseException, SQLException
    {
        String customerAddedTablesQuery = sqlGen.getQueryForCustomerAddedTables(rulesSchemaName, isSplitSchema);
        Set<DatabaseTable> addedTables = new HashSet<DatabaseTable>();

        DatabasePreparedStatement stmt = null;
        DatabaseResultSetAPI rs = null;
        // When the generator returns null for this database, no query runs and an empty set is
        // returned.
        if (customerAddedTablesQuery != null)
        {
            try
            {
                stmt = createStatement(aConn, customerAddedTablesQuery);
                rs = stmt.executeQuery();
                while (rs.next())
                {
                    // Added tables leave the first argument empty, whereas dropped tables fill it
                    // from column 1.
                    addedTables.add(new DatabaseTableImpl("", "", "", rs.getString(1), rs.getString(2), null));
                }
            }
            finally
            {
                SchemaChangeUtils.closeResources(rs, stmt);
            }
        }

        return Collections.unmodifiableSet(addedTables);
    }

    /**
     * Returns a {@link Map} of {@link DatabaseTable} objects to their newly
     * added columns.
     *
     * @return a {@link Map} that represents the {@link DatabaseTable}s and
     *         their newly added columns respectively.
     * @throws SQLException
     */
    private Map<DatabaseTable, Set<String>> getCustomerAddedColumns(DataStoreConnection aConn) throws SQLException
    {
        String customerAddedColumnsQuery = sqlGen.getQueryForCustomerAddedColumns(rulesSchemaName, isSplitSchema);
        Map<DatabaseTable, Set<String>> addedColumns = new HashMap<DatabaseTable, Set<String>>();

        DatabasePreparedStatement stmt = null;
        DatabaseResultSetAPI rs = null;
        if (customerAddedColumnsQuery != null)
        {
            try
            {
                stmt = createStatement(aConn, customerAddedColumnsQuery);
                rs = stmt.executeQuery();
                while (rs.next())
                {
                    // Each row contributes one column name, column 3, under the table built from
                    // columns 1 and 2, so several rows for the same table collect into one set.
                    SchemaChangeUtils.addToMap(addedColumns,
                            new DatabaseTableImpl("", "", "", rs.getString(1), rs.getString(2), null), rs.getString(3));
                }
            }
            finally
            {
                SchemaChangeUtils.closeResources(rs, stmt);
            }
        }

        return Collections.unmodifiableMap(addedColumns);
    }

    /**
     * Returns a {@link Map} of {@link DatabaseTable} objects to their dropped
     * columns.
     *
     * @return a {@link Map} that represents the {@link DatabaseTable}s and
     *         their dropped columns respectively.
     * @throws SQLException
     */
    private Map<DatabaseTable, Set<String>> getCustomerDroppedColumns(DataStoreConnection aConn) throws SQLException
    {
        String dropQ = sqlGen.getQueryForCustomerDroppedColumns(baseDbName, pegaDataDBName, rulesSchemaName, isSplitSchema);
        Map<DatabaseTable, Set<String>> droppedColumns = new HashMap<DatabaseTable, Set<String>>();

        DatabasePreparedStatement stmt = null;
        DatabaseResultSetAPI rs = null;
        if (dropQ != null)
        {
            try
            {
                stmt = createStatement(aConn, dropQ);
                rs = stmt.executeQuery();
                while (rs.next())
                {
                    // Dropped-column rows have four columns: the first three build the table, as
                    // in getCustomerDroppedTables, and column 4 is the dropped column name.
                    SchemaChangeUtils.addToMap(droppedColumns,
                            new DatabaseTableImpl(rs.getString(1), "", "", rs.getString(2), rs.getString(3), null), rs
                                    .getString(4));
                }
            }
            finally
            {
                SchemaChangeUtils.closeResources(rs, stmt);
            }
        }

        return Collections.unmodifiableMap(droppedColumns);
    }

    /**
     * Returns a list of {@link IIndexChanges} describing manual index changes.
     * The indexes in the current schema are compared to the index data in the
     * change log to find out which ones have been created, modified or dropped.
     *
     * @return a list of the index changes.
     * @throws SQLException
     */
    private List<IIndexChanges> getIndexChanges(IPRThread aThread, DatabaseConnectionImpl aConn) throws DatabaseException, SQLException
    {

        // This query lists every index column. A null query skips the whole comparison, so an
        // empty list is returned, with no DROP entries either.
        String dropQ = sqlGen.getAllIndexesQuery(isSplitSchema);
        Map<String, Set<String>> indexCols = new HashMap<String, Set<String>>();
        Map<String, DatabaseTable> indexTbl = new HashMap<String, DatabaseTable>(100);

        DatabasePreparedStatement stmt = null;
        DatabaseResultSetAPI rs = null;
        List<IIndexChanges> indexChanges = new ArrayList<IIndexChanges>();
        if (dropQ != null)
        {
            try
            {
                stmt = createStatement(aConn, dropQ);
                rs = stmt.executeQuery();
                while (rs.next())
                {
                   // Index and column names are upper-cased before they are used as keys, so rows
                   // that differ only in case fall under one index. For an index with several
                   // rows, the table entry is overwritten by each row.
                   SchemaChangeUtils.addToMap(indexCols, rs.getString("INDEX_NAME").toUpperCase(), rs
                            .getString("COLUMN_NAME").toUpperCase());
                    indexTbl.put(rs.getString("INDEX_NAME").toUpperCase(),
                            new DatabaseTableImpl("-NA-", "", "", rs.getString("TABLE_SCHEMA"), rs
                                    .getString("TABLE_NAME").toUpperCase(), null));
                }

                //Special handling for Oracle functional indexes
                if (dbInfo.getDatabaseType() == 4)
                {
                   SchemaChangeUtils.handleOracleFunctionalIndexes(aConn, indexCols);
                }
            }
            finally
            {
                SchemaChangeUtils.closeResources(rs, stmt);
            }
            // Get index data from ChangeLog now
            Map<String, Set<String>> autoIndexes = new HashMap<String, Set<String>>();
            Map<String, DatabaseTable> autoIndTblMap = new HashMap<String, DatabaseTable>(100);
            Map<String, String> autoIndColHsh = new HashMap<String, String>();
            // Fills three maps from the change log: column set per index, table per index and a
            // column-hash string per index, all keyed by index name.
            SchemaChangeUtils.loadIndexInfoFromChangeLog(aThread, autoIndexes, autoIndTblMap, autoIndColHsh, false);

            // Now, let's compare the changed indexes in the DB to auto_generated index.
            // At the end the indexes left in changeLog will be dropped DB index.
            Map<String, Set<String>> autoIndexesCopy = new HashMap<String, Set<String>>();
            // Copy taken so that removals during the loop leave autoIndexes intact for lookups;
            // whatever stays in the copy afterwards exists only in the log.
            autoIndexesCopy.putAll(autoIndexes);
            for (String indexInDB : indexCols.keySet())
            {
                Set<String> indexColsInDB = indexCols.get(indexInDB);
                DatabaseTable databaseTbl = indexTbl.get(indexInDB);
                String colHash = autoIndColHsh.get(indexInDB);
                // Example: IX_A in the database on {C1,C2} but absent from the log becomes CREATE
                // INDEX. If the log holds IX_A on {C1}, it becomes MODIFY INDEX. An IX_B found
                // only in the log becomes DROP INDEX with old columns and no new ones.
                if (!autoIndexes.containsKey(indexInDB))
                {
                    if (!isAutoGeneratedIndexForZos(indexInDB, indexColsInDB, databaseTbl))
                    {
                        indexChanges.add(new IndexChangesImpl(databaseTbl, indexInDB, "CREATE INDEX",
                                null, indexColsInDB, colHash));
                    }
                }
                else
                {
                    Set<String> indexColsInChangeLog = autoIndexes.get(indexInDB);
                    // Set equality ignores column order, and indexes accepted by
                    // IndexInfoUtils.isDBSpecificIndex are never reported as modified. Both cases
                    // are still removed from the copy, so neither is reported as dropped.
                    if (!indexColsInDB.equals(indexColsInChangeLog) && !IndexInfoUtils.isDBSpecificIndex(indexInDB))
                    {
                        indexChanges.add(new IndexChangesImpl(databaseTbl, indexInDB, "MODIFY INDEX",
                                indexColsInChangeLog, indexColsInDB, colHash));
                    }
                    autoIndexesCopy.remove(indexInDB);
                }
            }

            for (String indexName : autoIndexesCopy.keySet())
            {
                indexChanges.add(new IndexChangesImpl(autoIndTblMap.get(indexName), indexName,
                        "DROP INDEX", autoIndexesCopy.get(indexName), null, autoIndColHsh.get(indexName)));
            }

        }
        return Collections.unmodifiableList(indexChanges);
    }
    /**
     * True only when dbInfo reports type 3, the index and table names both start with AUX_ and the
     * columns include AUXID and AUXVER; such indexes are left out of the CREATE INDEX results.
     */
    private boolean isAutoGeneratedIndexForZos(String indexInDB,
            Set<String> indexColsInDB, DatabaseTable databaseTbl) {
        if ( (dbInfo.getDatabaseType() == 3) && indexInDB.startsWith("AUX_") && databaseTbl.getTableName().startsWith("AUX_") && indexColsInDB.contains("AUXID") && indexColsInDB.contains("AUXVER") ) {
                return true;
        }
        return false;
    }

    /**
     * Binds the rules schema to parameter 1 and, in split mode, the data schema to parameter 2, so
     * every generated query must have one placeholder, or two in split mode. The callers close the
     * statement.
     */
    private DatabasePreparedStatement createStatement(DataStoreConnection aConn, String dropQ) throws SQLException
    {
        DatabasePreparedStatement stmt = aConn.prepareStatement(dropQ, null, null, null);
        stmt.setString(1, rulesSchemaName);
        if (isSplitSchema)
        {
            stmt.setString(2, dataSchemaName);
        }
        return stmt;
    }

}
