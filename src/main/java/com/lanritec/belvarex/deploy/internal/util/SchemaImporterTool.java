/*
 * Applies the schema changes held in a schema archive to the database. importContents checks the
 * thread and archive, then executeDDL walks each unique inventory entry, asks getDDL for the
 * statements whose origin matches that entry's key, applies them one at a time through the
 * platform schema change utility, and records progress in the move log. DDL for the whole
 * importable inventory is generated once and cached in mResults; setSchemaArchive and the end of
 * every executeDDL pass clear that cache. Generation first gathers database remappings, estimated
 * schema-qualified table names and deployment renames, then hands them with per-key table
 * definitions to the utility. An archive must be set before any import, DDL or remap query.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.deploy.internal.archive.SchemaArchiveImpl;
import com.lanritec.belvarex.deploy.internal.inventory.ISchemaInventory;
import com.lanritec.belvarex.deploy.internal.inventory.ISchemaInventoryInstance;
import com.lanritec.belvarex.deploy.internal.inventory.SchemaInventoryImpl;
import com.lanritec.belvarex.deploy.internal.inventory.SchemaInventoryInstanceImpl;
import com.lanritec.belvarex.deploy.internal.loaders.ArchiveLoader;
import com.lanritec.belvarex.deploy.internal.schema.ColumnOptimizationScanner;
import com.lanritec.belvarex.deploy.internal.schema.UndefinedDatabaseNamesPopulator;
import com.lanritec.belvarex.deploy.internal.schema.util.SchemaImporterUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.rulemgmt.MgmtLog;
import com.lanritec.belvarex.priv.rulemgmt.schema.DDLWrapper;
import com.lanritec.belvarex.priv.rulemgmt.schema.SchemaArchive;
import com.lanritec.belvarex.priv.rulemgmt.schema.SchemaInventoryInstance;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseInformation;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.schemageneration.table.Table;
import com.lanritec.platform.schemageneration.table.TargetDatabaseTable;
import com.lanritec.platform.schemamanagement.SchemaChangeUtility;
import com.lanritec.platform.schemamanagement.SchemaManagementException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SchemaImporterTool implements ArchiveLoader<SchemaArchive>
{

    private static final String VERSION = ModuleVersion.register("$Id:$");

    protected static final LogHelper oLog = new LogHelper(SchemaImporterTool.class);

    /**
     * Receives fatal errors, errors and per-object success counts during executeDDL, so it must be
     * set before an import or the first log call fails with a NullPointerException.
     */
    protected MgmtLog mMoveLog;

    /**
     * When true, the first SchemaManagementException ends the import with a PRException after a
     * fatal log entry; when false the error is logged and the remaining inventory entries still
     * run.
     */
    protected boolean failOnSchemaChangeFailure = true;

    /**
     * Last statement handed to the schema change utility, kept so the error message in executeDDL
     * can name it; reset to null when a pass ends.
     */
    private DDLWrapper currentWrapper;

    /**
     * Cached DDL for the whole importable inventory; null means not yet generated, while an empty
     * list is a valid result meaning no changes.
     */
    private List<DDLWrapper> mResults;

    private TableRemapUtil mRemapUtil;

    /**
     * Filled on the first call to containsTypeChange and reused on every later call.
     */
    private Boolean mContainsTypeChange;

    private SchemaArchiveImpl mSchemaArchive;

    /**
     * Database remappings from the latest generation, keyed by upper-cased object name, passed to
     * the ColumnOptimizationScanner.
     */
    private Map<String, String> mMovedToPegaDATA;

    /**
     * Inventory key to deployment table name for objects the schema change utility renames; filled
     * during DDL generation.
     */
    private Map<String, String> mRemappedTables = new HashMap<>();

    /**
     * Lower-cased table name to schema-qualified target table, rebuilt each time an archive is
     * set; tables whose schema cannot be determined are left out.
     */
    private Map<String, TargetDatabaseTable> mEstimatedTableSchemaMapping;

    public SchemaImporterTool()
    {
        super();
    }

    public void setFailOnSchemaChangeFailure(boolean fail) {
        failOnSchemaChangeFailure = fail;
    }

    public SchemaImporterTool(MgmtLog aMgmtLog)
    {
        super();
        mMoveLog = aMgmtLog;
    }

    public SchemaImporterTool(SchemaArchive aSchemaArchive, MgmtLog aMgmtLog)
    {
        super();
        // The log is set before the archive, which also clears cached DDL and builds the estimated
        // schema mapping.
        setMoveLog((IMgmtLog) aMgmtLog);
        setSchemaArchive(aSchemaArchive);
    }

    /**
     * Applies the archive's schema changes, logging against the given thread's database.
     *
     * @see PRThread#getDatabase()
     */
    public void importContents(PRThread aThread, SchemaArchive aArchive) throws PRException
    {
        // The thread is checked first so a null thread fails before the current archive is
        // replaced and its cached DDL discarded.
        validateThread(aThread);

        // Setting the archive clears cached DDL, so each import regenerates statements, even when
        // the same archive is passed again as the no-argument overload does.
        setSchemaArchive(Objects.requireNonNull(aArchive, "SchemaArchive is required."));

        SchemaArchiveImpl schemaArchive = (SchemaArchiveImpl) aArchive;

        executeDDL((EngineDatabase) aThread.getDatabase(), schemaArchive.getImportableInventory(), aThread);
    }

    private void validateThread(PRThread aThread)
    {
        Objects.requireNonNull(aThread, "Thread required for generating or executing DDL");
    }

    @Override
    public void importContents(SchemaArchive aArchive) throws PRException
    {
        // Uses the thread bound to the current context.
        importContents(ThreadContainer.get(), aArchive);

    }

    public void importContents() throws PRException
    {
        importContents(getSchemaArchive());
    }

    public void importContents(PRThread thread) throws PRException
    {
        importContents(thread, getSchemaArchive());

    }

    @Override
    public IMgmtLog getMoveLog()
    {
        return (IMgmtLog) mMoveLog;
    }

    @Override
    public void setMoveLog(IMgmtLog mMoveLog)
    {
        this.mMoveLog = mMoveLog;
    }

    public void setTableRemapUtility(TableRemapUtil util)
    {
        mRemapUtil = util;
        // Also pushed into the current archive; when called before setSchemaArchive, that setter
        // keeps this utility instead of taking the archive's own.
        if (mSchemaArchive != null && util != null)
        {
            mSchemaArchive.setRemapUtil(util);
        }
    }

    /**
     * Executes a set of DDL statements for a single database connection.
     *
     * @param schemaInventory the statements to execute
     */
    protected void executeDDL(EngineDatabase database, ISchemaInventory schemaInventory, PRThread thread) throws PRException
    {
        
        try
        {
            // Each key runs once here; extra occurrences of the same key are only counted in the
            // finally block below.
            for (SchemaInventoryInstance sii : (Iterable<SchemaInventoryInstance>) schemaInventory.getUniqueInventory())
            {
                try
                {
                    executeDDL(sii, database, thread);
                }
                catch (SchemaManagementException e)
                {
                    StringBuilder sb = StringBuilderFactory.acquire(1024).append(
                            "Encountered an issue applying DDL: ");

                    // Names the last statement passed to the utility, which is the failing one
                    // when the error came from applying it.
                    if (currentWrapper != null)
                    {
                        sb.append(currentWrapper.getStatement()).append(": ");
                    }

                    sb.append(e.getMessage()).append(" -- See the log for additional information.");

                    String errorMsg = StringBuilderFactory.exchangeForString(sb);
                    oLog.error(errorMsg, e);
                    // Fatal mode stops the loop at this entry; entries later in the inventory are
                    // not applied.
                    if (failOnSchemaChangeFailure)
                    {
                        mMoveLog.logFatalError(database, errorMsg);
                        throw new PRException(errorMsg, e);
                    }
                    else {
                        mMoveLog.logError(database, "APPLY_SCHEMA_CHANGE", "SCHEMA_CHANGE",  errorMsg, e);
                    }
                }
                finally
                {
                    // Check if we have any duplicate instances for this inventory object.
                    // If so increment the expected number of successes
                    int duplicateCount = (int) (schemaInventory.stream().filter(ii -> sii.getKey().equals(ii.getKey())).count()- 1);
                    // Example: if the inventory holds key K three times, the stream counts 3 and
                    // two extra success records are added beside the one executeDDL writes for K;
                    // because this is a finally block it runs even when the entry failed.
                    for (int i =0; i< duplicateCount; i++)
                    {
                        mMoveLog.incrementRecordsMovedCount(database, "Duplicate schema reference for '" + sii.getKey()+"'");
                    }
                }
            }
        }
        finally
        {
            // Clearing here makes the next import regenerate DDL and keeps a stale statement out
            // of later error messages.
            currentWrapper = null;
            clearCachedResults();
        }
    }

    /**
     * Executes the DDL statements generated for a single inventory object.
     *
     * @param schemaInventoryInstance the object whose statements are executed
     * @param database           the database the move log records progress against
     * @throws SchemaManagementException on errors generating or running the DDL
     */
    protected void executeDDL(SchemaInventoryInstance schemaInventoryInstance,
                              EngineDatabase database, PRThread thread) throws SchemaManagementException
    {
        SchemaChangeUtility schemaChangeUtility = PRModulesProvider.get().getSchemaManagement()
                .getSchemaChangeUtility();
        // Reuses the cached full-inventory DDL when present and keeps only statements whose origin
        // is this entry's key.
        List<DDLWrapper> ddlWrapperList = getDDL(thread, (ISchemaInventoryInstance) schemaInventoryInstance);

        if (oLog.isDebugEnabled())
        {
            oLog.debug(ddlWrapperList.size() + " changes found for " + schemaInventoryInstance.getDBObjectName());
        }

        if (!ddlWrapperList.isEmpty())
        {

            for (DDLWrapper wrapper : ddlWrapperList)
            {
                // Each statement goes to the utility in its own one-element list, so a failure
                // identifies exactly one statement and earlier ones have already been sent.
                currentWrapper = wrapper;
                List<DDLWrapper> wrappers = new ArrayList<>();
                wrappers.add(currentWrapper);
                schemaChangeUtility.applyImportDDL(wrappers);
            }
        }
        // Reached only when every statement applied without an exception, including when the entry
        // produced no statements.
        mMoveLog.incrementRecordsMovedCount(database,schemaInventoryInstance.getDBObjectName());
    }

    public Collection<String> getUndefinedDatabaseNames()
    {
        return new UndefinedDatabaseNamesPopulator().populate(getSchemaArchive());
    }

    /**
     * Generate DDL for specified objects in importable inventory.
     */
    public List<DDLWrapper> getDDL(SchemaInventoryInstance aInstance)
    {
        return getDDL(ThreadContainer.get(), (ISchemaInventoryInstance) aInstance);
    }

    /**
     * Generate DDL for specified objects in importable inventory.
     */
    public List<DDLWrapper> getDDL(PRThread aThread, ISchemaInventoryInstance aInstance)
    {
        // The DDL is generated for the thread's database; a null thread fails here.
        return getDDL((EngineDatabase) aThread.getDatabase(), aInstance);
    }

    /**
     * For each importable entry, asks the remap utility for the target database given the classes
     * mapped to the table, keeping only changed names. Example: object pr_x in dbA resolved to dbB
     * gives PR_X -> dbB. With no remap utility the map is empty; on DatabaseException the original
     * name is kept, so no entry is added.
     */
    private Map<String, String> scanArchiveForObjectsToRemap()
    {
        Map<String,String> remappedTables = new HashMap<>();
        if (mRemapUtil != null)
        {
            for(SchemaInventoryInstance sii: (Iterable<SchemaInventoryInstance>) getSchemaArchive().getImportableInventory())
            {
                String databaseName = sii.getDatabaseName();
                String catalogName = sii.getCatalogName();
                String schemaName = sii.getSchemaName();
                String objectName = sii.getDBObjectName();

                List<String> classes = SchemaImporterUtil.getClassesForTable(getSchemaArchive(), databaseName, catalogName, schemaName, objectName);
                String newDatabaseName = databaseName;
                try
                {

                    newDatabaseName = mRemapUtil.getDatabaseNameForSchemaObject(classes, databaseName, catalogName, schemaName, objectName);
                }
                catch (DatabaseException de)
                {
                   oLog.error("Unable to determine the correct database name for schema object -- will assume that it will not be remapped.", de);
                }
                if (!databaseName.equals(newDatabaseName))
                {
                    oLog.infoForced("Database object " + objectName + " will be remapped from " + databaseName+" to " + newDatabaseName);
                    remappedTables.put(objectName.toUpperCase(), newDatabaseName);
                }
            }
        }
        return remappedTables;
    }



    /**
     * Generate DDL for all objects in importable inventory, reusing cached results when present.
     */
    @VisibleForTesting
    protected List<DDLWrapper> getDDL(EngineDatabase database)
    {
        // Cached results are returned as the same list, so executeDDL, getDDL and
        // containsTypeChange share one generation per archive setting.
        if (areThereCachedResults())
        {
            return getCachedResults();
        }

        Map<String, String> remappedObjects = scanArchiveForObjectsToRemap();
        mMovedToPegaDATA =  remappedObjects;
        ISchemaInventory si = (ISchemaInventory) getSchemaArchive().getImportableInventory();
        Iterator<SchemaInventoryInstanceImpl> unsortedItr = si.uniqueIterator();

        SchemaInventoryImpl oSortedInventory = new SchemaInventoryImpl();
        // View ordering is registered before entries are added from the importable inventory's
        // unique iterator.
        oSortedInventory.addViewOrdering(mSchemaArchive.getViewOrdering());

        while (unsortedItr.hasNext())
        {
            SchemaInventoryInstanceImpl instance = unsortedItr.next();
            oSortedInventory.add(instance);
        }
        Map<String, Table> metadata = new HashMap<>();

        SchemaChangeUtility scu = PRModulesProvider.get().getSchemaManagement().getSchemaChangeUtility();

        // Must run before generateDDL: it fills the per-key table definitions passed to it and
        // records renames and display names.
        processSchemaInventoryInstances(oSortedInventory, metadata, scu);

        List<DDLWrapper> ddlList = scu.generateDDL(remappedObjects, mEstimatedTableSchemaMapping, metadata);
        // The scanner works on the generated list before it is cached, so cached results include
        // its effects.
        new ColumnOptimizationScanner(database,getSchemaArchive(), mMovedToPegaDATA).scan(ddlList);
        setCachedResults(ddlList);
        return ddlList;
    }

    private void processSchemaInventoryInstances(SchemaInventoryImpl oSortedInventory, Map<String, Table> metadata, SchemaChangeUtility scu)
    {
        for (SchemaInventoryInstanceImpl sii : (Iterable<SchemaInventoryInstanceImpl>) oSortedInventory)
        {
            String key = sii.getKey();
            // A key without a table definition throws IllegalStateException, which executeDDL does
            // not catch, so generation and the import stop.
            metadata.put(key,  ((SchemaArchiveImpl)getSchemaArchive()).getTableDefForKey(key).orElseThrow(
                    ()-> new IllegalStateException("Archive does not contain schema for key "+sii.getKey())));

            String newObjectName = sii.getDBObjectName();
            try
            {
                // If the lookup fails the original name is kept and no rename is recorded.
                newObjectName = scu.getDeploymentTableName(sii.getDatabaseName(), sii.getSchemaName(), sii.getDBObjectName());
            } catch (SchemaManagementException e)
            {
                oLog.error("Unable to determine if table requires renaming.", e);
            }
            // Comparison ignores case, so PR_X against pr_x is not treated as a rename.
            if (!sii.getDBObjectName().equalsIgnoreCase(newObjectName))
            {
                mRemappedTables.put(key, newObjectName);
                // Update the display name
                sii.setDisplayName(newObjectName);
            }
        }
    }

    /**
     * Filters the full cached list by origin equal to the entry's key, keeping generation order;
     * an entry with no matching statement gets an empty list.
     */
    protected List<DDLWrapper> getDDL(EngineDatabase database, ISchemaInventoryInstance aInstance)
    {
        List<DDLWrapper> ddlWrappers = getDDL(database);
        List<DDLWrapper> ddlWrappersForObject = new ArrayList<>();

        String siiKey = aInstance.getKey();
        for (DDLWrapper wrapper : ddlWrappers)
        {
            if (siiKey.equals(wrapper.getOrigin()))
            {
                ddlWrappersForObject.add(wrapper);
            }
        }

        return ddlWrappersForObject;
    }

    /**
     * Sets the schema archive.  Resets the cached results.
     *
     * @param aSchemaArchive the archive to import from
     */
    public void setSchemaArchive(SchemaArchive aSchemaArchive)
    {
        // A null archive is accepted and clears the cache; later calls that need the archive then
        // throw PRRuntimeException. Other implementations fail the cast.
        mSchemaArchive = (SchemaArchiveImpl) aSchemaArchive;
        clearCachedResults();
        if (mSchemaArchive != null)
        {
            if (mRemapUtil == null)
            {
                mRemapUtil = mSchemaArchive.getTableRemapUtil();
            }
            // Built after the remap utility is chosen because default-schema lookup consults it.
            setEstimatedTableSchemaMappings();
        }
    }

    /**
     * Returns the SchemaArchive.  If it has not been set then a PRRuntimeException is thrown.
     *
     * @throws PRRuntimeException if no SchemaArchive was set.
     */
    private SchemaArchive getSchemaArchive()
    {
        if (mSchemaArchive == null)
        {
            throw new PRRuntimeException("Schema Archive has not been set!");
        }
        return mSchemaArchive;
    }

    /**
     *  Creates an estimated mapping of table to schema.
     *
     */
    private void setEstimatedTableSchemaMappings()
    {
        mEstimatedTableSchemaMapping = new HashMap<>();

        for (SchemaInventoryInstance instance : (Iterable<SchemaInventoryInstance>) getSchemaArchive().getImportableInventory() )
        {
            TargetDatabaseTable table;
            String tableName = instance.getDBObjectName();
            String schemaName = instance.getSchemaName();

            // Whenever the schema name is empty, we will attempt to populate it with the default.
            if (schemaName == null || schemaName.isEmpty())
            {
                // Only used when the entry has no schema; the default schema of the resolved
                // database fills it, or null when that cannot be found.
                schemaName = getSchemaName(instance, tableName, schemaName);
            }

            if (!Strings.isNullOrEmpty(schemaName))
            {
                // Example: table pr_x with schema data in database dbA is stored under pr_x as
                // data.pr_x targeting dbA.
                table = new TargetDatabaseTable(schemaName + "." + tableName, instance.getDatabaseName());
                mEstimatedTableSchemaMapping.put(tableName.toLowerCase(), table);
            }
        }
    }

    /**
     * Resolves the entry's target database through the remap utility for BelvaRex entries only,
     * then returns that database's default connection schema, or null if its information is
     * unavailable or a lookup fails.
     */
    private String getSchemaName(SchemaInventoryInstance instance, String tableName, String schemaName)
    {
        // Determine what the default schema should be for the deployment
        String locSchemaName = null;
        String databaseName = instance.getDatabaseName();
        // The target database is resolved only for BelvaRex objects. For any other database the
        // name is used as given.
        if (mRemapUtil != null && "BelvaRex".equalsIgnoreCase(databaseName))
        {
            String catalogName = instance.getCatalogName();
            List<String> classes = SchemaImporterUtil.getClassesForTable(getSchemaArchive(), databaseName, catalogName, schemaName, tableName);
            try
            {
                databaseName = mRemapUtil.getDatabaseNameForSchemaObject(classes, databaseName, catalogName, schemaName, tableName);
            }
            catch (Exception e)
            {
                oLog.error("Error caught trying to determine if " + tableName +" will be remapped, assuming it will remain in "+ databaseName, e);
            }
        }
        DatabaseInformation dbInfo  = null;
        try
        {
            // A DatabaseException leaves dbInfo null, so the table gets no estimated mapping
            // rather than stopping the import.
            dbInfo  = PREngineProvider.getData().getDatabaseInformationMap().get(databaseName,null, null);
        }
        catch (DatabaseException e)
        {
            oLog.warnForced("Ignoring "+tableName+" Cause:  Unable to determine default schema for "+ databaseName);
            oLog.debug(e);
        }
        if ( dbInfo != null)
        {
            locSchemaName = dbInfo.getDefaultSchemaForConnection();
        }
        return locSchemaName;
    }

    public boolean containsTypeChange()
    {
       if ( mContainsTypeChange == null)
       {
           mContainsTypeChange = doesDDLContainIllegalTypeChange();
       }
       return mContainsTypeChange;
    }

    private boolean doesDDLContainIllegalTypeChange()
    {

        // Walks the full importable inventory, not just unique keys, generating DDL once through
        // the cache; anyMatch stops at the first type change found.
        return ((ISchemaInventory) getSchemaArchive().getImportableInventory()).stream().
            flatMap (inst -> getDDL(inst).stream()).anyMatch(DDLWrapper::isTypeChange);


    }

    public Map<String,String> getTableRemappings()
    {
        // Returns the live field, which stays empty until DDL has been generated.
        return mRemappedTables;
    }

    /**
     * Set the data structure containing previously generated, cached results.
     *
     * @param aResults DDL generation results to be cached
     */
    private void setCachedResults(List<DDLWrapper> aResults)
    {
        mResults = aResults;
    }

    private List<DDLWrapper> getCachedResults()
    {
        return mResults;
    }

    private void clearCachedResults()
    {
        mResults = null;
    }

    private boolean areThereCachedResults()
    {
        return mResults != null;
    }

}
