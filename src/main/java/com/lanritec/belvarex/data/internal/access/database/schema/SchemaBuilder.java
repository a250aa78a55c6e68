/*
 * Collects pending DDL changes for the one table or view mapped to a class, then previews, applies
 * or drops them. Chained calls such as optimizeClass, optimizeProperty, createIndex, createView or
 * dropTable first pass through isOperationAllowedNow, which records the operation and rejects
 * mixing table work with view work, and then add elements to the DOM held by SchemaBuilderUtil. To
 * turn those changes into DDL, a target SchemaManager is built from the DOM; when aForUpdates is
 * set it is compared with a source SchemaManager introspected from the live database, otherwise
 * plain create DDL is produced. DDL runs through PegaDatabase, or as bound statements on
 * Cassandra, and a successful apply, preview or drop resets the util, the cached source manager
 * and the operation queue. On DB2 for z/OS, entity values and tablespace attributes are copied
 * onto each SchemaManager before DDL is generated.
 */
package com.lanritec.belvarex.data.internal.access.database.schema;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.ddl.DuplicateObjectException;
import com.lanritec.belvarex.data.ddl.IntrospectionOption;
import com.lanritec.belvarex.data.ddl.InvalidSchemaXMLException;
import com.lanritec.belvarex.data.ddl.PrddlDom;
import com.lanritec.belvarex.data.ddl.SchemaManager;
import com.lanritec.belvarex.data.ddl.SchemaManagerBuilder;
import com.lanritec.belvarex.data.ddl.SchemaManagerTransformerException;
import com.lanritec.belvarex.data.ddl.UndefinedObjectException;
import com.lanritec.belvarex.data.external.access.DatabaseConfiguration;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.access.DatabaseValidationUtilsImpl;
import com.lanritec.belvarex.data.internal.access.SQLGenerator;
import com.lanritec.belvarex.data.internal.access.SchemaManagerEngineAdapter;
import com.lanritec.belvarex.data.internal.store.DataStoreConfiguration;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DataStoreInformation;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.cassandra.CassandraBoundStatement;
import com.lanritec.belvarex.data.internal.store.cassandra.CassandraConfiguration;
import com.lanritec.belvarex.data.internal.store.cassandra.CassandraConnection;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.IDatabaseValidationUtils;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.schema.PegaSchemaBuilder;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadDatabaseDefinitionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.table.TableRenameUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class enables DB Schema changes to corresponding tables/views. It uses SchemaManager provided Utility API to create and apply DDL to database.
 *
 */
public class SchemaBuilder implements PegaSchemaBuilder
{
    /**
     * Registering happens once, as a side effect of class initialisation.
     */
    private final static String VERSION = ModuleVersion.register("$Id: SchemaBuilder.java 202460 2016-07-08 08:57:48Z devuser $");

    /** Local logger reference */
    private final LogHelper oLog = new LogHelper(SchemaBuilder.class);
    /**
     * Class whose dictionary entry, key properties and table mapping drive every lookup and
     * generated name in this builder.
     */
    private final String className;
    private final PegaDatabase database;
    /**
     * Holds the DOM of pending changes. cleanUpAfterGettingDdl swaps in a fresh instance, while
     * the JUnit hook keeps the instance that existed at construction.
     */
    private SchemaBuilderUtil utility;
    private final String dbName;
    /**
     * Set by optimizeClass or optimizeClassWithNoLogging, or filled lazily from the class mapping
     * by calculateTableName; cleared again only when the queue being reset began with DROP_TABLE.
     */
    private String tableName;
    /**
     * Set by createView from the value prepareView returns; getFilterOn uses it when the first
     * queued operation is not a table operation.
     */
    private String viewName;
    /**
     * Cassandra keyspace or the default JDBC schema; the constructor throws rather than leave it
     * null.
     */
    private final String schemaName;
    /**
     * Platform passed to every DDL generator; fixed at construction.
     */
    private final SchemaManager.DatabasePlatform databasePlatform;
    private final DataStoreInformation dbi;
    /**
     * Last index name produced by createIndex, possibly changed by the rename utility; returned by
     * getUniqueIndexName.
     */
    private String indexNameGenerated;

    public static final String REQUIRED = "Required";
    private static final String UNABLE_TO_APPLY_SCHEMA_CHANGES = "Unable to apply schema changes ";

    /**
     * Cache of the introspected live schema. The first build is kept whatever filter later calls
     * pass, so callers that need a different filter null it first.
     */
    private SchemaManager sourceSchemaManager = null;
    /**
     * Entity key under which the z/OS database name is stored, both in zosEntityValues and in a
     * SchemaManager.
     */
    private static final String DB_NAME = "dbname";
    /**
     * z/OS entity values copied onto each SchemaManager. While the map is empty, values may
     * instead be loaded from engine settings.
     */
    private Map<String, String> zosEntityValues = new HashMap<String, String>();
    /**
     * Chooses between the two setTablespaceAttributes overloads for z/OS; stays true unless
     * optimizeClassWithNoLogging sets it.
     */
    private boolean isCreateNewTable = true;
    /**
     * Used only to generate unique table names for new classes.
     */
    private final IDatabaseValidationUtils dbValidationUtils;
    /**
     * Thread whose dictionary supplies class and property info; Cassandra statements also run with
     * it.
     */
    private final IPRThread thread;
    /**
     * Package protected hook that gives tests access to the internals of a SchemaBuilder object.
     */
    JUnit junit;

    /**
     * When true, DDL is a diff between the DOM and the live schema; when false, DDL creates
     * everything in the DOM.
     */
    private boolean aForUpdates;
    /**
     * Operations queued since the last reset, in call order. The first element decides the
     * introspection filter and the error text, and whether tableName is forgotten on reset.
     */
    private final List<SchemaBuilderOperation> currentOperations;

    /**
     * Supplies index names that fit the target database, used by createIndex.
     */
    private final TableRenameUtil renameUtility;

    /**
     * Construct the builder object from the class name. This sets up the underlying data structures and prepares corresponding dbName. It is
     * mandatory to create single schema builder per table operation. Nested table operations are not allowed. This class provides ability to
     * perform table operation on single table at a time.
     *
     * @param aClassName  The Base class for optimization.
     * @param dbName
     * @param aForUpdates   if the schema changes are for schema alterations of existing classes. If false this is being used to generate new
     *                      table space.
     *  @param database
     *
     */
    public SchemaBuilder(String aClassName, String dbName, boolean aForUpdates, PegaDatabase database, IPRThread athread, IDatabaseValidationUtils dbValidationUtils) throws DatabaseException
    {
        this.className = aClassName;
        this.dbName = dbName;
        this.database = database;
        // dbi must be set before anything else because isCassandra and the type check read it. The
        // cast throws ClassCastException unless the database is a DatabaseImpl.
        this.dbi = ((DatabaseImpl) database).getDataStoreInfo(this.dbName);

        // database type 8 is Couchbase
        if (this.dbi.getDatabaseType() == 8)
        {
            // COUCHBASE SCHEMA MANAGER NOT YET IMPLEMENTED
            this.schemaName = null;
            oLog.warn("SchemaBuilder on a Couchbase system is currently unsupported, nullifying schema name");
        }
        else if (isCassandra())
        {
            // For Cassandra the keyspace of the store's configuration serves as the schema name.
            CassandraConfiguration config = (CassandraConfiguration) DatabaseImpl.getConnectionBroker().getDataStoreConfiguration(dbName);
            this.schemaName = config.getKeySpace();
        }
        else
        {
            // try fetching the default schema of the given database
            this.schemaName = DataProviderBridge.get().getConnectionBroker().getJdbcConnectionManager().getDefaultSchema(this.dbName);
        }

        // The type-8 branch always leaves the schema null, so a store of that type never gets past
        // this check.
        if (this.schemaName == null)
        {
            throw new DatabaseException("Unable to identify Schema for given DB name " + this.dbName);
        }

        // Cassandra gets its platform directly, so no JDBC connection is opened to detect it.
        if (isCassandra())
        {
            this.databasePlatform = SchemaManager.DatabasePlatform.CASSANDRA;
        }
        else
        {
            this.databasePlatform = prepareDatabasePlatform();
        }
        // Fresh util for this database. JUnit is built after it so that the hook holds this same
        // instance.
        this.utility = new SchemaBuilderUtil(dbName);
        this.aForUpdates = aForUpdates;
        this.currentOperations = new ArrayList<>();
        this.junit = new JUnit(this.utility);

        // A null thread or null validation utils falls back to the current thread from the
        // container and the shared singleton.
        if (athread != null)
        {
            thread = athread;
        }
        else
        {
            thread = (IPRThread) ThreadContainer.get();
        }

        if (dbValidationUtils != null)
        {
            this.dbValidationUtils = dbValidationUtils;
        }
        else
        {
            this.dbValidationUtils = DatabaseValidationUtilsImpl.getInstance();
        }
        renameUtility = PRModulesProvider.get().getSchemaGeneration().getTableRenameUtil();
    }

    // database type 9 is Cassandra
    private boolean isCassandra()
    {
        return this.dbi.getDatabaseType() == 9;
    }

    /**
     * Construct the builder object from the class name. This sets up the underlying data structures and prepares corresponding dbName. It is
     * mandatory to create single schema builder per table operation. Nested table operations are not allowed. This class provides ability to
     * perform table operation on single table at a time.
     *
     * @param aClassName  The Base class for optimization.
     * @param dbName
     * @param aForUpdates   if the schema changes are for schema alterations of existing classes. If false this is being used to generate new
     *                      table space.
     *  @param database
     */
    public SchemaBuilder(String aClassName, String dbName, boolean aForUpdates, PegaDatabase database) throws DatabaseException
    {
        // Passing nulls makes the main constructor pick the default thread and the default
        // validation utils.
        this(aClassName, dbName, aForUpdates, database, null, null);
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.priv.database.schema.PegaSchemaBuilder#setZOSConfigurationValue(java.lang.String, java.lang.String)
     */
    @Override
    public PegaSchemaBuilder setZOSConfigurationValue(String key, String value)
    {
        // A later value overwrites an earlier one for the same key, and any entry suppresses
        // loading z/OS values from settings. Returns this so calls can be chained.
        this.zosEntityValues.put(key, value);
        return this;
    }

    /**
     * This prepares a new table for the class.
     *
     * @return {@link SchemaBuilder} object.
     * @throws DatabaseException
     */
    @Override
    public PegaSchemaBuilder optimizeClass() throws DatabaseException
    {
        // CREATE_TABLE is allowed only as the first queued operation; any earlier operation makes
        // this throw IllegalStateException.
        isOperationAllowedNow(SchemaBuilderOperation.CREATE_TABLE);
        // Unlike column changes, the name is newly generated and unique rather than read from the
        // class mapping.
        this.tableName = createNewTableNameForClass(this.className);
        this.utility.prepareTable(this.tableName);
        return this;
    }

    /**
     * Package protected hook that gives tests access to the internals of a SchemaBuilder object.
     */
    class JUnit
    {
        /**
         * Captured at construction and never replaced, so dropSchemaChanges in this hook works on
         * the util the builder began with.
         */
        private SchemaBuilderUtil changesApplied;

        public JUnit(SchemaBuilderUtil util)
        {
            changesApplied = util;
        }

        public void dropSchemaChanges()
        {
            dropSchemaChanges(this.changesApplied);
        }

        public void applySchemaChanges(boolean drop) throws DatabaseException
        {
            try
            {
                // Uses the outer builder's current util and does no cleanup, so the queue and DOM
                // remain after a successful apply.
                List<String> updateDDL = getDdlToApplyChanges(drop);
                database.executeDBSchemaUpdates(updateDDL, dbName, null, null);
            }
            catch (Exception e)
            {
                oLog.error(UNABLE_TO_APPLY_SCHEMA_CHANGES + e);
                throw new DatabaseException(e, 30, UNABLE_TO_APPLY_SCHEMA_CHANGES, null, null);
            }
        }

        private void dropSchemaChanges(SchemaBuilderUtil util)
        {
            try
            {
                // Failures here are logged and swallowed; nothing is rethrown.
                SchemaManager target = prepareTargetSchemaManager(true, util);
                List<String> dropDDL = target.getDropDDL(databasePlatform, schemaName);
                if (oLog.isInfoEnabled()) oLog.info("Drop DDL statements - " + dropDDL);
                database.executeDBSchemaUpdates(dropDDL, dbName, null, null);
            }
            catch (Exception e)
            {
                oLog.error("Unable to apply schema drops " + e);
            }
        }

        /**
         * Returns the name getFilterOn picks (table, view or null), not a SchemaManager.
         */
        public String getSourceSchemaManager() throws DatabaseException
        {
            return getFilterOn();
        }
    }

    /**
     * This prepares SchemaBuilder for extending table space by optimizing class. Existing optimized class data structure is altered to add
     * more columns based on the property name. Before adding a column to a table we check if it already exists.
     *
     * @param aPropertyName
     * @return {@link SchemaBuilder} object after optimization.
     * @throws DatabaseException
     */
    @Override
    public PegaSchemaBuilder optimizeProperty(String aPropertyName) throws DatabaseException
    {
        // CHANGE_COLUMN may follow table or index operations and may repeat, but fails once a view
        // operation is queued.
        isOperationAllowedNow(SchemaBuilderOperation.CHANGE_COLUMN);
        ClassInfo classInfo = getClassInfo(this.className);
        // Null means the class has no such property, which is reported as a DatabaseException.
        ImmutablePropertyInfo immutablePropertyInfo = classInfo.getImmutablePropertyInfo(aPropertyName);
        if (immutablePropertyInfo == null)
        {
            throw new DatabaseException("Unable to identify property " + aPropertyName + " in the class " + this.className);
        }

        String columnName = this.utility.getColumnMapping(this.className, aPropertyName);
        // An existing column is only logged, and the method returns without changing the DOM; the
        // CHANGE_COLUMN already recorded stays in the queue.
        if (this.utility.doesColumnExist(this.tableName, columnName))
        {
            oLog.warn("The property" + aPropertyName + " on table " + this.tableName + " for class " + this.className + " is already optimized");
            return this;
        }
        // Ensures a table element exists in the DOM before the column is attached to it.
        prepareTableIfNotExistsInDOM();

        this.utility.prepareColumn(this.tableName, immutablePropertyInfo, columnName, this.className, false, this.databasePlatform);

        return this;
    }

    /**
     * This method removes the optimized property provided as part of the input along with building of the table.
     *
     * @param aPropertyName
     * @return {@link SchemaBuilder} object.
     * @throws DatabaseException
     */
    @Override
    public PegaSchemaBuilder unoptimizeProperty(String aPropertyName) throws DatabaseException
    {
        isOperationAllowedNow(SchemaBuilderOperation.CHANGE_COLUMN);

        // Resolved before the data check, which needs a concrete table name.
        calculateTableName();

        ClassInfo classInfo = getClassInfo(this.className);
        ImmutablePropertyInfo immutablePropertyInfo = classInfo.getImmutablePropertyInfo(aPropertyName);
        if (immutablePropertyInfo == null)
        {
            throw new DatabaseException("Unable to identify property " + aPropertyName + " in the class " + this.className);
        }

        String columnName = this.utility.getColumnMapping(this.className, aPropertyName);

        // Refuses to drop a column that still holds data, leaving both the DOM and the database
        // untouched.
        if (utility.doesColumnContainData(this.schemaName, this.tableName, columnName, this.databasePlatform))
        {
            throw new DatabaseException("Unable to drop column " + columnName + " from table " + this.tableName + " because the column contains data");
        }

        // The drop needs a table element in the DOM to attach to, even though the table already
        // exists in the database.
        prepareTableIfNotExistsInDOM();

        this.utility.dropColumn(this.tableName, columnName);
        return this;
    }

    /**
     * This creates index on the key columns/properties provided in the input.
     *
     * @param aPropertyName
     * @throws DatabaseException
     */
    @Override
    public PegaSchemaBuilder setPrimaryKeyColumns(String... aPropertyName) throws DatabaseException
    {
        // Records no operation in the queue. On Cassandra the argument list is ignored and the key
        // indexes come from the class definition.
        if (isCassandra())
        {
            this.utility.setIndexesFromClassDefinition(this.tableName, this.className);
        }
        else
        {
            this.utility.prepareKeyIndexes(this.tableName, this.className, aPropertyName);
        }
        return this;
    }

    @Override
    public PegaSchemaBuilder addPartitionToTable(String aPartitionName, String aLessThanCondition) throws DatabaseException
    {
        String partitionName = aPartitionName;
        // On Postgres the name is checked against the live schema; other platforms get a single
        // derived identifier.
        partitionName = generateUniquePartitionName(partitionName);
        utility.addTablePartition(this.tableName, partitionName, aLessThanCondition);
        return this;
    }

    private String generateUniquePartitionName(String aPartitionName)
    {
        String partitionName = aPartitionName;
        // Only Postgres checks existing tables for a clashing name; every other platform takes the
        // else branch.
        if (((DatabaseInformationImpl)this.dbi).getDatabaseTypeAsEnum() == DatabaseInformationImpl.DBType.POSTGRES)
        {
            int attempts = 0;
            try
            {
                // Loops until introspection finds no table with the candidate name. Each clash
                // feeds the current candidate back to getIdentifier with counters 0, 1, 2 and so
                // on, in that order.
                while (true)
                {
                    // The cached source schema manager is cleared before each probe so every
                    // probe introspects with its own filter name.
                    this.sourceSchemaManager = null;
                    if (prepareSourceSchemaManager(partitionName).getTableElement(partitionName) != null)
                    {
                        // After two clashes the name is getIdentifier(getIdentifier(original, 0),
                        // 1).
                        partitionName = SQLGenerator.getIdentifier(partitionName, attempts++);
                    }
                    else
                    {
                        break;
                    }
                }
            }
            catch (DatabaseException e)
            {
                // ignoring, work on original partition name.
                oLog.debug("Schema Builder failed to generate unique partition name - " + e);
            }
            finally
            {
                // The partition-filtered introspection must not remain cached, or a later diff
                // would compare against it instead of the builder's own filter.
                this.sourceSchemaManager = null;
            }
        }
        else
        {
            // An attempt count of -1 asks for a single identifier without any probing.
            partitionName = SQLGenerator.getIdentifier(partitionName, -1);
        }
        return partitionName;
    }

    /**
     * This method optimizes the class with partition key.
     *
     * @param aColumn
     * @param aFunctionName
     * @param aSchemeName
     * @throws DatabaseException
     */
    @Override
    public PegaSchemaBuilder optimizePartition(String aColumn, String aFunctionName, String aSchemeName) throws DatabaseException
    {
        // Records no operation; the partition details go straight into the DOM for the current
        // tableName.
        utility.prepareTablePartition(this.tableName, aColumn, aFunctionName, aSchemeName);
        return this;
    }

    private SchemaManager.DatabasePlatform prepareDatabasePlatform() throws DatabaseException
    {
        DataStoreConnection connection = null;
        try
        {
            // A pooled connection is borrowed only to read the JDBC metadata that SchemaManager
            // uses to detect the platform.
            connection = getDataStoreConnection(this.dbName);
            if (isCassandra())
            {
                return SchemaManager.DatabasePlatform.CASSANDRA;
            }
            // The cast to DatabaseConnection exposes the raw JDBC connection that platform
            // detection needs.
            return SchemaManager.getDatabasePlatform(((DatabaseConnection) connection).getRawConnection());
        }
        catch (SQLException e)
        {
            throw new DatabaseException(e, 30, "Unable to prepare database platfrom", null, null);
        }
        finally
        {
            // Runs on success and failure alike, so the borrowed connection always goes back to
            // the broker.
            closeConnection(connection);
        }
    }

    private DataStoreConnection getDataStoreConnection(String dbName) throws DatabaseException
    {
        // Borrows from the broker using the thread found in the thread container, not the thread
        // field.
        return DatabaseImpl.getConnectionBroker().getDataStoreConnection(dbName, (IPRThread)ThreadContainer.get(), false);
    }

    private void closeConnection(DataStoreConnection conn) throws DatabaseException
    {
        if (conn != null)
        {
            // A null connection is skipped, which lets finally blocks call this even when
            // acquisition failed.
            DatabaseImpl.getConnectionBroker().returnConnection(conn);
        }
    }

    /**
     * This method drop all the schema changes changes applied by the {@link SchemaBuilder} instance.
     *
     * @throws DatabaseException
     */
    public void dropSchemaChanges() throws DatabaseException
    {
        try
        {
            // drop=true makes z/OS use the schema-qualified tablespace overload.
            SchemaManager target = prepareTargetSchemaManager(true, this.utility);
            // The drop DDL covers the objects described in the pending DOM, not everything in the
            // live schema.
            List<String> dropDDL = target.getDropDDL(this.databasePlatform, this.schemaName);
            if (oLog.isInfoEnabled()) oLog.info("Drop DDL statements - " + dropDDL);
            this.database.executeDBSchemaUpdates(dropDDL, this.dbName, null, null);
            // Reset happens only after the statements ran; on failure the queue and DOM remain for
            // another attempt.
            cleanUpAfterGettingDdl();
        }
        catch (Exception e)
        {
            oLog.error("SchemaBuilder exception - " + e);
            throw new DatabaseException(e, 30, "Unable to apply schema drops ", null, null);
        }
    }

    private String calculateTableName() throws PRRuntimeError, DatabaseException
    {
        // A name already set, including a freshly generated one, wins over the class mapping.
        if (this.tableName == null)
        {
            this.tableName = getAssociatedTable();
        }
        return this.tableName;
    }

    private SchemaManager prepareSourceSchemaManager(String filterName) throws DatabaseException
    {
        // A cached manager is returned even if filterName differs from the one it was built with.
        if (this.sourceSchemaManager != null)
        {
            return this.sourceSchemaManager;
        }

        DataStoreConnection connection = null;
        try
        {
            connection = getDataStoreConnection(this.dbName);
            // Introspection is limited to the filter name (an explicit one, else the table or view
            // name, else unfiltered) and to the object kinds the queued operations need.
            this.sourceSchemaManager = this.utility.buildSchemaManagerFromDataStoreConnection(this.schemaName, connection,
                    filterName != null ? filterName : getFilterOn(), getIntrospectionOptions());
            updateSchemaManagerProperties(this.sourceSchemaManager);
            // z/OS settings apply only to JDBC connections; the cast assumes the implementation
            // class.
            if (connection instanceof DatabaseConnection)
            {

                updateZOSEntityValuesAndTableSpaceAttributes(this.sourceSchemaManager, (DatabaseConnectionImpl) connection, false);
            }
            return this.sourceSchemaManager;
        }
        catch (Exception e)
        {
            throw new DatabaseException(e, 30, "Unable to prepare Schema Manager", null, null);
        }
        finally
        {
            closeConnection(connection);
        }
    }

    private IntrospectionOption[] getIntrospectionOptions()
    {
        // An empty queue introspects tables, columns, indexes and views. Otherwise only the kinds
        // the queued operations ask for are introspected.
        return this.currentOperations.isEmpty() ? new IntrospectionOption[] { IntrospectionOption.oTables, IntrospectionOption.oColumns, IntrospectionOption.oIndexes, IntrospectionOption.oViews } : getIntrospectionOptionsFromOperationList();
    }

    private IntrospectionOption[] getIntrospectionOptionsFromOperationList()
    {
        // Order is first occurrence across the queue. For example, options [A, B] followed by [B,
        // C] give [A, B, C].
        List<IntrospectionOption> introspectionOptionList = new ArrayList<>();
        for (SchemaBuilderOperation op : this.currentOperations)
        {
            IntrospectionOption[] introspectionList = op.getIntrospectionOptions();
            addDistinctIntrospectionOptions(introspectionOptionList, introspectionList);
        }
        IntrospectionOption[] introspectionOptionArray = new IntrospectionOption[introspectionOptionList.size()];
        introspectionOptionList.toArray(introspectionOptionArray);
        return introspectionOptionArray;
    }

    private void addDistinctIntrospectionOptions(List<IntrospectionOption> aIntrospectionOptionList, IntrospectionOption[] aIntrospectionOptionArray)
    {
        for (IntrospectionOption option : aIntrospectionOptionArray)
        {
            if (!aIntrospectionOptionList.contains(option))
            {
                aIntrospectionOptionList.add(option);
            }
        }
    }

    private String getFilterOn()
    {
        String schemaBuilderName = null;
        // With no queued operations the filter is null and introspection covers the whole schema.
        if (!this.currentOperations.isEmpty())
        {
            SchemaBuilderOperation schemaBuilderOperation = this.currentOperations.get(0);
            // Only the first queued operation counts. CREATE_TABLE, DROP_TABLE, CHANGE_COLUMN and
            // CREATE_INDEX filter on the table name; any other first operation, such as
            // CREATE_VIEW, filters on the view name.
            schemaBuilderName = (SchemaBuilderOperation.CREATE_TABLE != schemaBuilderOperation && SchemaBuilderOperation.DROP_TABLE != schemaBuilderOperation && SchemaBuilderOperation.CHANGE_COLUMN != schemaBuilderOperation && SchemaBuilderOperation.CREATE_INDEX != schemaBuilderOperation) ? getViewName() : getTableName();
        }
        return schemaBuilderName;
    }

    private SchemaManager prepareTargetSchemaManager(boolean drop, SchemaBuilderUtil schemaBuilderUtil) throws DatabaseException
    {
        SchemaManager target;
        DataStoreConnection connection = null;
        try
        {
            connection = getDataStoreConnection(this.dbName);
            // The target describes the desired state and is built solely from the util's DOM; the
            // connection serves only the z/OS step.
            target = new SchemaManagerBuilder().setSchema(this.schemaName).createFromPrddlDom(schemaBuilderUtil.getDom()).setAdapter(new SchemaManagerEngineAdapter(dbName)).setPlatform(this.databasePlatform).build();
            if (connection instanceof DatabaseConnection)
            {
                // For z/OS, the drop flag chooses which tablespace attributes are set.
                updateZOSEntityValuesAndTableSpaceAttributes(target, (DatabaseConnectionImpl) connection, drop);
            }
            updateSchemaManagerProperties(target);
            return target;
        }
        catch (Exception e)
        {
            // Any failure, including the z/OS dbname check, is wrapped with an empty message.
            throw new DatabaseException(e, "");
        }
        finally
        {
            closeConnection(connection);
        }
    }

    private String getZosDbName(SchemaManager aSchemaManager)
    {
        // An explicitly set value wins. A null or empty one falls back to the entity already on
        // the SchemaManager, and the result may still be null.
        String dbname = this.zosEntityValues.get(DB_NAME);
        if(dbname==null || dbname.isEmpty())
        {
            dbname= aSchemaManager == null ? null : aSchemaManager.getEntityValue(DB_NAME);
        }
        return dbname;
    }

    private void updateSchemaManagerProperties(SchemaManager schemaManager) throws DatabaseException
    {
        // The flag follows the current environment each time, and both rules and data qualifiers
        // are set to the builder's schema.
        if (DataProviderBridge.get().isMultiTenantEnvironment())
        {
            schemaManager.setMultiTenantInstall(true);
        }
        else
        {
            schemaManager.setMultiTenantInstall(false);
        }
        schemaManager.setRulesSchemaQualifier(this.schemaName);
        schemaManager.setDataSchemaQualifier(this.schemaName);
    }

    /**
     * This method drops a table.
     *
     * @param withCascade Option to drop the table cascadley
     * @return {@link SchemaBuilder} object
     * @throws DatabaseException
     */
    @Override
    public PegaSchemaBuilder dropTable(Boolean withCascade) throws DatabaseException
    {
        // DROP_TABLE must be the first queued operation; once it is reset, tableName is forgotten
        // as well.
        isOperationAllowedNow(SchemaBuilderOperation.DROP_TABLE);

        // Adds the table element to the DOM if absent so the drop has an object to act on.
        prepareTableIfNotExistsInDOM();

        if (oLog.isInfoEnabled()) oLog.info("SchemaBuilder:dropTable - Dropping table corresponding to class - \"" + this.className + "\" mapped to table name - \"" + this.tableName + "\"");
        this.utility.dropTable(this.tableName, withCascade);

        return this;
    }

    /**
     * This method drops a table.
     *
     * @return {@link SchemaBuilder} object
     * @throws DatabaseException
     */
    @Override
    public PegaSchemaBuilder dropTable() throws DatabaseException
    {
        // Delegates without cascade.
        return dropTable(false);
    }

    @Override
    public String getTableName()
    {
        // May be null until optimizeClass or a table operation resolves it.
        return this.tableName;
    }

    private ClassInfo getClassInfo(String className)
    {
        return this.thread.getDictionary().getClassInfo(className);
    }

    /**
     * Returns the name of the database this builder works on.
     *
     * @return String DBName
     */
    public String getDatabaseName()
    {
        return this.dbName;
    }

    private DatabaseConnectionImpl getConnection(String dbName) throws DatabaseException
    {
        // The cast assumes a JDBC connection and fails for a Cassandra store.
        return (DatabaseConnectionImpl) getDataStoreConnection(dbName);
    }

    @Override
    public Object optimizeForBulkWrites() throws DatabaseException
    {
        SchemaManager schemaFromDB = null;
        // Records no operation; only resolves the table from the class mapping if none is set yet.
        calculateTableName();

        DatabaseConnectionImpl connection = null;
        try
        {
            connection = getConnection(this.dbName);
            // Introspects only the live table and its indexes, so the constraint DDL concerns this
            // table alone.
            schemaFromDB = new SchemaManagerBuilder().setAdapter(new SchemaManagerEngineAdapter(dbName)).setSchema(this.schemaName).createByIntrospectingConnection(connection.getRawConnection()).filterOnTableAndIndexes(this.tableName).build();

            // The delete-constraints flag must be on before getDropConstraintsDDL; restore
            // switches it back off.
            schemaFromDB.setDeleteConstraints(true);
            updateZOSEntityValuesAndTableSpaceAttributes(schemaFromDB, connection, false);
            List<String> dropConstraintsDDL = schemaFromDB.getDropConstraintsDDL(this.databasePlatform, this.schemaName);
            oLog.infoForced("Drop Constraints DDL statements - " + dropConstraintsDDL);
            // The dropped constraints run immediately, with no queue or DOM involved.
            this.database.executeDBSchemaUpdates(dropConstraintsDDL, this.dbName, null, null);
        }
        catch (Exception e)
        {
            throw new DatabaseException(e, 30, "Unable to drop constraints for the table " + this.tableName, null, null);
        }
        finally
        {
            closeConnection(connection);
        }

        // The introspected manager is returned as an opaque token, and passing it to restore
        // re-adds the same constraints after bulk writes.
        return schemaFromDB;
    }

    @Override
    public void restore(Object object) throws DatabaseException
    {
        // Null or any object that is not a SchemaManager is ignored silently.
        if (!(object instanceof SchemaManager))
            return;

        SchemaManager schemaFromDB = (SchemaManager)object;
        DataStoreConnection connection = null;
        try
        {
            connection = getConnection(this.dbName);
            // Turning the flag off before generating the DDL reverses the state
            // optimizeForBulkWrites set on the same manager.
            schemaFromDB.setDeleteConstraints(false);
            List<String> addConstraintsDDL = schemaFromDB.getAddConstraintsDDL(this.databasePlatform, this.schemaName);
            oLog.infoForced("Add Constraints DDL statements - " + addConstraintsDDL);
            this.database.executeDBSchemaUpdates(addConstraintsDDL, this.dbName, null, null);
        }
        catch (Exception e)
        {
            throw new DatabaseException(e, 30, "Unable to restore constraints for the table " + this.tableName, null, null);
        }
        finally
        {
            closeConnection(connection);
        }
    }

    /**
     * This method applies all the DB Schema changes.
     *
     */
    @Override
    public void applySchemaChanges() throws DatabaseException
    {
        try
        {
            // Not a drop, so z/OS uses the new-table tablespace overload when isCreateNewTable
            // holds.
            List<String> updateDDL = getDdlToApplyChanges(false);
            // Cassandra DDL runs statement by statement; other stores hand the whole list to the
            // database.
            if (isCassandra())
            {
                executeBoundStatementForCassandra(updateDDL);
            }
            else
            {
                this.database.executeDBSchemaUpdates(updateDDL, this.dbName, null, null);
            }
            // Reset happens only after the DDL ran; an exception keeps the queue so the caller can
            // retry or drop.
            cleanUpAfterGettingDdl();
        }
        catch (Exception e)
        {
            oLog.error(UNABLE_TO_APPLY_SCHEMA_CHANGES + e);
            throw new DatabaseException(e, 30, UNABLE_TO_APPLY_SCHEMA_CHANGES, null, null);
        }
    }

    private void executeBoundStatementForCassandra(List<String> aUpdateDDL) throws DatabaseException
    {
        CassandraBoundStatement statement = null;
        for (String ddl : aUpdateDDL)
        {
            // One connection is borrowed and returned per statement. The loop stops at the first
            // failure, and earlier statements stay executed.
            DataStoreConnection connection = DatabaseImpl.getConnectionBroker().getDataStoreConnection(this.dbName, thread, false);
            try
            {
                statement = new CassandraBoundStatement(ddl, "DDL Update", "", (CassandraConnection)connection,"","",thread);
                statement.execute();
            }
            catch (SQLException e)
            {
                throw new DatabaseException(e, "Error executing Cassandra DDL Statement");
            }
            finally
            {
                // Clearing the reference and returning the connection happen even when execute
                // fails.
                statement = null;
                closeConnection(connection);
            }
        }
    }

    /**
     * This method returns DDL to apply to add DB Schema changes.
     *
     * @return List of string representation of ddl statements.
     */
    @Override
    public List<String> previewSchemaChanges() throws DatabaseException
    {
        try
        {
            // Generating the DDL also resets the builder, so a later applySchemaChanges finds an
            // empty DOM unless the changes are queued again.
            List<String> createDDL = getDdlToApplyChanges(false);
            cleanUpAfterGettingDdl();
            return createDDL;
        }
        catch (Exception e)
        {
            oLog.error("Unable to preview schema changes" + e);
            throw new DatabaseException(e, 30, "Unable to preview schema changes", null, null);
        }
    }

    private void clearCurrentOperationQueue()
    {
        // After a table drop the name is forgotten, so the next operation resolves the name
        // afresh.
        if (!this.currentOperations.isEmpty() && this.currentOperations.get(0) == SchemaBuilderOperation.DROP_TABLE)
        {
            this.tableName = null;
        }
        this.currentOperations.clear();
    }

    /**
     * Rules: CREATE_TABLE, DROP_TABLE, CREATE_VIEW and DROP_VIEW must come first; CREATE_INDEX and
     * CHANGE_COLUMN may follow table operations, are stored once and fail after view operations;
     * any other operation is neither checked nor recorded. For example, optimizeClass then
     * createIndex gives [CREATE_TABLE, CREATE_INDEX], while createIndex then optimizeClass throws.
     */
    private void isOperationAllowedNow(SchemaBuilderOperation currentOp)
    {
        if (currentOp.equals(SchemaBuilderOperation.CREATE_INDEX))
        {
            if (this.currentOperations.contains(SchemaBuilderOperation.CREATE_VIEW) || this.currentOperations.contains(SchemaBuilderOperation.DROP_VIEW))
            {
                // The operation's message template is filled with the first queued operation's
                // name.
                throw new IllegalStateException(String.format(currentOp.getMessage(), this.currentOperations.get(0).toString()));
            }
            else
            {
                if (!this.currentOperations.contains(currentOp))
                {
                    this.currentOperations.add(currentOp);
                }
            }
        }
        else if (currentOp.equals(SchemaBuilderOperation.CREATE_TABLE) || currentOp.equals(SchemaBuilderOperation.DROP_TABLE) || currentOp.equals(SchemaBuilderOperation.CREATE_VIEW)
                || currentOp.equals(SchemaBuilderOperation.DROP_VIEW))
        {
            if (!this.currentOperations.isEmpty())
            {
                throw new IllegalStateException(String.format(currentOp.getMessage(), this.currentOperations.get(0).toString()));
            }
            else
            {
                this.currentOperations.add(currentOp);
            }
        }
        else if (currentOp.equals(SchemaBuilderOperation.CHANGE_COLUMN))
        {
            if (!this.currentOperations.isEmpty())
            {
                if (this.currentOperations.contains(SchemaBuilderOperation.CREATE_VIEW) || this.currentOperations.contains(SchemaBuilderOperation.DROP_VIEW))
                {
                    throw new IllegalStateException(String.format(currentOp.getMessage(), this.currentOperations.get(0).toString()));
                }
                else
                {
                    if (!this.currentOperations.contains(currentOp))
                    {
                        this.currentOperations.add(currentOp);
                    }
                }
            }
            else
            {
                this.currentOperations.add(currentOp);
            }
        }
    }

    private void cleanUpAfterGettingDdl() throws DatabaseException
    {
        // The util and cache are cleared before the queue, and clearCurrentOperationQueue still
        // reads the queue's first entry to decide whether to drop tableName.
        this.utility = new SchemaBuilderUtil(this.dbName);
        this.sourceSchemaManager = null;
        clearCurrentOperationQueue();
    }

    private List<String> getDdlToApplyChanges(boolean aDrop) throws DatabaseException, IOException, InvalidSchemaXMLException, SchemaManagerTransformerException
    {
        List<String> updateDDL;
        // The target is built first, so z/OS values loaded from settings during this step are also
        // on hand when the source is built.
        SchemaManager target = prepareTargetSchemaManager(aDrop, this.utility);

        if (isPerformingUpdates())
        {
            // A null filter lets getFilterOn pick the table or view name from the first queued
            // operation.
            SchemaManager source = prepareSourceSchemaManager(null);
            updateDDL = target.getUpdateDDL(source, this.databasePlatform, this.schemaName);
        }
        else
        {
            // Without updates the DDL is produced from the DOM alone, without introspecting the
            // live schema.
            updateDDL = target.getCreateDDL(this.databasePlatform, this.schemaName);
        }
        if (oLog.isInfoEnabled()) oLog.info("DDL statements - " + updateDDL);
        return updateDDL;
    }

    private boolean isPerformingUpdates()
    {
        return this.aForUpdates;
    }

    /**
     * This method allows to create view based on the query generated from the provided ClipboardPage data.
     *
     * @param page {@link ClipboardPage}
     * @return {@link SchemaBuilder} object
     * @throws DatabaseException
     */
    @Override
    public PegaSchemaBuilder createView(ClipboardPage page) throws DatabaseException
    {
        // CREATE_VIEW must be the first queued operation.
        isOperationAllowedNow(SchemaBuilderOperation.CREATE_VIEW);
        String preparedStSQL = DataProviderBridge.get().generateQueryWithPreparedValues(page, new ParameterPage(), this.thread);
        // A null, empty or whitespace-only query is rejected before any connection is borrowed.
        if (preparedStSQL == null || preparedStSQL.trim().length() == 0)
        {
            throw new DatabaseException("Unable to prepare view with provided inputs");
        }
        // For example, "SELECT a FROM t" becomes " AS SELECT a FROM t".
        preparedStSQL = appendAS(preparedStSQL);
        DatabaseConnectionImpl connection = getConnection(this.dbName);
        try
        {
            // The view name is whatever prepareView returns, and getFilterOn later uses it.
            this.viewName = this.utility.prepareView(className, this.schemaName, connection.getRawConnection(), preparedStSQL, (DatabaseInformationImpl) this.dbi);
        }
        finally
        {
            closeConnection(connection);
        }
        return this;
    }

    private void updateZOSEntityValuesAndTableSpaceAttributes(SchemaManager schemaManager, DatabaseConnectionImpl connection, boolean drop) throws SQLException, SchemaManagerTransformerException
    {
        // On every other platform this method does nothing.
        if (((DatabaseInformationImpl)this.dbi).getDatabaseTypeAsEnum() == DatabaseInformationImpl.DBType.DB2ZOS)
        {
            // Settings are consulted only when no value was set explicitly, and may still add
            // nothing.
            if (this.zosEntityValues.isEmpty())
            {
                populateZosPropertiesFromPrconfig(schemaManager);
            }
            // Each entry is copied as an entity value, overwriting any entity of the same key on
            // the manager.
            for (Map.Entry<String, String> aEntity : this.zosEntityValues.entrySet())
            {
                String key = aEntity.getKey();
                String value = aEntity.getValue();
                schemaManager.setEntityValue(key, value);
            }
            String dbname = getZosDbName(schemaManager);
            // A missing or empty dbname raises IllegalArgumentException, which the callers' catch
            // blocks wrap in DatabaseException.
            if(dbname == null || dbname.isEmpty())
            {
                throw new IllegalArgumentException("dbname entity is not set for z/OS.");
            }
            // Creating a new table (not a drop) uses the unqualified overload; drops and existing
            // tables pass the schema as well.
            if (!drop && this.isCreateNewTable)
            {
                schemaManager.setTablespaceAttributes(dbname, connection.getRawConnection());
            }
            else
            {
                schemaManager.setTablespaceAttributes(dbname, this.schemaName, connection.getRawConnection());
            }
        }
    }

    private String getAssociatedTable() throws DatabaseException
    {
        // The class mapping, not the dictionary, decides which table or view is associated with
        // the class.
        final EngineClassDefinition.I classDef = DataProviderBridge.get().getClassMap().getDefOrNull(this.className);
        if (classDef == null)
        {
            throw new PRRuntimeException(" Invalid class name is provided - " + this.className);
        }
        String mappedSchemaObject = classDef.getTable().getTableName();
        if (mappedSchemaObject == null)
        {
            throw new PRRuntimeException("Provided classname does not have any associated Table or View.");
        }
        else if ("pr_other".contentEquals(mappedSchemaObject))
        {
            throw new PRRuntimeException("Provided classname resolves to invalid table name, pr_other");
        }
        return mappedSchemaObject;
    }

    private String appendAS(String parsedSQL)
    {
        StringBuilder builder = new StringBuilder(parsedSQL);
        // The query is prefixed, so whatever prepareView emits must come before " AS ".
        builder.insert(0, " AS ");
        return builder.toString();
    }

    @Override
    public String getViewName()
    {
        return this.viewName;
    }

    /**
     * This method drops the View mapped to the class of this builder.
     *
     */
    @Override
    public PegaSchemaBuilder dropView() throws DatabaseException
    {
        // DROP_VIEW must be first. The view to drop comes from the class mapping, not from
        // viewName.
        isOperationAllowedNow(SchemaBuilderOperation.DROP_VIEW);
        String viewToDrop = getAssociatedTable();
        if (oLog.isInfoEnabled()) oLog.info("SchemaBuilder:dropView - Dropping view corresponding to class - \"" + this.className + "\" mapped to table name - \"" + this.tableName + "\"");
        this.utility.dropView(viewToDrop, databasePlatform);
        return this;
    }

    @Override
    public PegaSchemaBuilder createIndex(String aIndexPurpose, List<String> aProperties) throws DatabaseException
    {
        // Allowed after table operations, stored once, and rejected after view operations.
        isOperationAllowedNow(SchemaBuilderOperation.CREATE_INDEX);
        DatabaseConnectionImpl connection = null;
        try
        {
            connection = getConnection(this.dbName);
            // A table element is added to the DOM if absent, so the index attaches to the class's
            // table.
            prepareTableIfNotExistsInDOM();
            DBInfo dbInfo = PRModulesProvider.get().getSchemaManagement().getDBInfoFactory().getDBInfoMap().getInfoForDB(dbName);
            // The name may differ from the purpose text to fit the database's naming rules; it is
            // kept for getUniqueIndexName.
            this.indexNameGenerated = renameUtility.getModifiedIndexNameIfRequired(dbInfo, aIndexPurpose, this.tableName, schemaName, true);
            this.utility.addIndex(this.tableName, this.indexNameGenerated, aProperties);
        }
        catch (Exception e)
        {
            oLog.error("SchemaBuilder-createIndex exception - " + e);
            throw new DatabaseException(e, 30, "Unable to create index for the table " + this.tableName, null, null);
        }
        finally
        {
            closeConnection(connection);
        }
        return this;
    }

    @Override
    public String getUniqueIndexName()
    {
        return this.indexNameGenerated;
    }

    private void prepareTableIfNotExistsInDOM() throws DatabaseException
    {
        calculateTableName();
        if (!this.utility.doesTableExist(this.tableName))
        {
            this.utility.prepareTable(this.tableName);
        }
    }

    @Override
    public PegaSchemaBuilder cloneAndOptimizeForNewClass(String aClassName, String aTargetDbName) throws DatabaseException
    {
        // The source table is always read from this builder's database, even when the clone
        // targets another one.
        DataStoreConnection connection = getDataStoreConnection(this.dbName);
        // A null target means the clone goes to the same database.
        if (aTargetDbName == null)
        {
            aTargetDbName = this.dbName;
        }
        try
        {
            SchemaManager schemaManager = null;
            // Cassandra is introspected through its session; JDBC stores through the raw
            // connection. Both are limited to columns, indexes and tables of the mapped table.
            if (connection instanceof CassandraConnection)
            {
                schemaManager = new SchemaManagerBuilder().setSchema(schemaName).
                setCassandraSession(((CassandraConnection)connection).getSession()).
                setAdapter(new SchemaManagerEngineAdapter(dbName)).
                limitIntrospectionToObjects(new IntrospectionOption[] { IntrospectionOption.oColumns, IntrospectionOption.oIndexes, IntrospectionOption.oTables }).
                filterOnTableAndIndexes(calculateTableName()).build();
            }
            else
            {
                schemaManager = new SchemaManagerBuilder().setSchema(this.schemaName).
                createByIntrospectingConnection(((DatabaseConnectionImpl)connection).getRawConnection()).
                setAdapter(new SchemaManagerEngineAdapter(dbName)).
                limitIntrospectionToObjects(new IntrospectionOption[] { IntrospectionOption.oColumns, IntrospectionOption.oIndexes, IntrospectionOption.oTables }).
                filterOnTableAndIndexes(calculateTableName()).build();
            }

            // The DOM is a snapshot of the live source table, which is then rewritten for the new
            // class.
            PrddlDom dom = schemaManager.retrievePrddlDomRepresentation();
            String newTableName = createNewTableNameForClassForTargetDb(aClassName, aTargetDbName);
            // calculateTableName must return the same name used for the filter, or the rename
            // throws UndefinedObjectException.
            dom.renameTable(calculateTableName(), newTableName);
            if (connection instanceof DatabaseConnection)
            {
                // Tenant-column handling applies only to JDBC stores.
                updateMTColumnsAndIndexes(dom, newTableName);
            }
            dom.alterTimeStampsToEnhanced(newTableName);
            // Indexes are renamed after the table so their new names can follow the new table
            // name.
            dom.renameAllIndexesOnTable(newTableName, null);
            return createSchemaBuilderAroundDomWithTable(aTargetDbName, aClassName, dom, newTableName);
        }
        catch (UndefinedObjectException ex)
        {
            throw new DatabaseException(ex, "Inconsistent state when cloning a table--perhaps the table mapping for the original class has changed");
        }
        catch (DuplicateObjectException ex)
        {
            throw new DatabaseException(ex, "Inconsistent state when cloning a table--perhaps the table mapping for the original class has changed");
        }
        finally
        {
            closeConnection(connection);
        }
    }

    private void updateMTColumnsAndIndexes(PrddlDom aDom, String aNewTableName) throws UndefinedObjectException
    {
        boolean isMt = DataProviderBridge.get().isMultiTenantEnvironment();
        // The cast assumes the current requestor implements IPRRequestor.
        String tenantName = ((IPRRequestor)ThreadContainer.get().getRequestor()).getTenantName();
        if (aDom.doesColumnExist(aNewTableName, "pzTenantId"))
        {
            // Parsed as (isMt && not shared) || !isMt. With isMt false the column is removed; with
            // isMt true it is kept only for tenant "shared" and removed for any other tenant.
            if (isMt && !tenantName.equals("shared") || !isMt)
            {
                // The column is removed from the table and then from every index that contains it,
                // so no index still refers to it.
                aDom.removeColumnFromTable(aNewTableName, "pzTenantId");
                List<String> listOfIndexes = aDom.findIndexesFromTableWithAColumnName(aNewTableName, "pzTenantId");
                for (String indexName : listOfIndexes) {
                    aDom.removeColumnFromIndex(aNewTableName, indexName, "pzTenantId");
                }
            }
        }

    }

    private PegaSchemaBuilder createSchemaBuilderAroundDomWithTable(String aTargetDbName, String aClassName, PrddlDom aDom, String aTableName) throws DatabaseException
    {
        // aForUpdates is false, so the new builder generates create DDL for the cloned table.
        SchemaBuilder builderForNewClass = new SchemaBuilder(aClassName, aTargetDbName, false, this.database);
        DataStoreConfiguration config = DatabaseImpl.getConnectionBroker().getDataStoreConfiguration(aTargetDbName);

        // The clone's DOM replaces the new builder's empty one, and the name is set directly
        // instead of being generated again.
        builderForNewClass.utility.setDom(aDom);

        builderForNewClass.tableName = aTableName;

        // Only a Cassandra target gets its key columns added and the DOM adjusted.
        if (config instanceof CassandraConfiguration)
        {
            try
            {
                // Goes through optimizeProperty, so CHANGE_COLUMN is queued on the new builder.
                builderForNewClass.exposeKeyColumns(aClassName);
                builderForNewClass.utility.processDomForCassandra(aTableName,aClassName);
            }
            catch (UndefinedObjectException ex)
            {
                throw new DatabaseException(ex, "Inconsistent state when cloning a table--perhaps the table mapping for the original class has changed");
            }
        }

        return builderForNewClass;
    }

    /**
     * This method optimizes all the key properties of the given class.
     *
     * @param aClassName
     * @throws DatabaseException
     */
    private void exposeKeyColumns(String aClassName) throws DatabaseException
    {
        com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition.I classDef = DataProviderBridge.get().getClassMap().getDefOrNull(aClassName);
        // Each key property is passed to optimizeProperty; columns already present are logged and
        // skipped.
        List keyList = classDef.getKeyPropertyList();
        for (Object key : keyList) {
            optimizeProperty(key.toString());
        }

    }

    private String createNewTableNameForClass(String aClass) throws DatabaseException
    {
        return createNewTableNameForClassForTargetDb(aClass, this.dbName);
    }

    private String createNewTableNameForClassForTargetDb(String aClass, String aTargetDbName) throws DatabaseException
    {
        ClassInfo classInfo = getClassInfo(aClass);
        // The unique name is built from the class, its parent and the target database, then
        // decorated using this builder's own store information.
        String decorateObjectName = utility.decorateObjectName(dbValidationUtils.generateUniqueTableName(aClass, classInfo.getParentClassName(), aTargetDbName), this.dbi);
        return decorateObjectName;
    }

    @Override
    public PegaSchemaBuilder optimizeClassWithNoLogging(boolean isCreateNewTable,boolean isNologgingEnabled) throws DatabaseException
    {
        isOperationAllowedNow(SchemaBuilderOperation.CREATE_TABLE);
        // The override setting defaults to "true" when absent.
        String noLoggingPrconfig = PREngineProvider.getExec().getSettings().getSetting("identification/overrideEnableNoLogging", "true");
        boolean isNologgingAllowed = DatabaseValidationUtilsImpl.getInstance().isNologgingModeForClassAllowed(className);
       
        // Takes effect only if the setting is "true" (any case) and the class allows no-logging.
        // For example, a setting of "FALSE" forces false whatever the caller passed.
        boolean aIsNologgingEnabled = ("true".equalsIgnoreCase(noLoggingPrconfig) && isNologgingAllowed)?isNologgingEnabled:false;
        // Recorded for the z/OS step: true picks the new-table tablespace overload.
        this.isCreateNewTable = isCreateNewTable;
        // true generates a new unique table name; false reuses the table mapped to the class.
        if(isCreateNewTable)
        {
            this.tableName = createNewTableNameForClass(className);
            this.utility.prepareTableWithNoLogging(tableName, aIsNologgingEnabled);
        }
        else
        {
            this.tableName = getAssociatedTable();
            this.utility.prepareTableWithNoLogging(tableName, aIsNologgingEnabled);
        }
        return this;
    }

    private void populateZosPropertiesFromPrconfig(SchemaManager aSchemaManager) throws SchemaManagerTransformerException
    {
        String dbnameFromMap = this.zosEntityValues.get(DB_NAME);
        // Settings are used only if neither the map nor the manager already has a dbname.
        String dbnameFromSchemaManager = aSchemaManager == null ? null : aSchemaManager.getEntityValue(DB_NAME);

        Map<String, String> gConfigMap = PREngineProvider.getExec().getSettings().getAllSettings();
        String dataSchema ;
        try
        {
            // The configured default schema of a fixed, named data store decides whether the
            // settings apply.
            DatabaseConfiguration config = (DatabaseConfiguration) DatabaseImpl.getConnectionBroker().getDataStoreConfiguration("PegaDATA");
            dataSchema = config.getDefaultSchemaFromSettings();
        }
        catch (BadDatabaseDefinitionException e)
        {
            throw new SchemaManagerTransformerException(e);
        }

        // The builder's schema must equal that data schema; a null schema never matches.
        boolean isValidSchema = ((schemaName == null) ? false : schemaName.equals(dataSchema));
        if (dbnameFromMap == null && dbnameFromSchemaManager == null && isValidSchema)
        {
            for (Map.Entry<String, String> entry : gConfigMap.entrySet())
            {
                String key = entry.getKey();
                if (key.contains("pegadata/db2zos"))
                {
                    // The last path segment becomes the entity key. For example, a matching key
                    // ending in /dbname stores its value under dbname, which getZosDbName then
                    // reads.
                    int index = key.lastIndexOf("/");
                    String mapKey = key.substring(index + 1);
                    setZOSConfigurationValue(mapKey, entry.getValue());
                }
            }
        }
    }
}
