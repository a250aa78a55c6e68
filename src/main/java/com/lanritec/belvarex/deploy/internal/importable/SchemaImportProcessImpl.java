/*
 * Generates, shows and applies the schema changes of a schema archive. regenerateSchemaChanges
 * asks a SchemaImporterTool for the DDL of each inventory instance, leaving out unselected views,
 * and caches it as a Changes object in mChanges; getSchemaChanges builds it on first use, and
 * setViewSelected discards it so the next read reflects the new selection. The metadata, the
 * review pages and the column optimization scan all read this cached DDL. invokeImport applies the
 * archive through its own tool, which logs to the import log, and then records whether core class
 * changes were imported.
 */
package com.lanritec.belvarex.deploy.internal.importable;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.deploy.internal.archive.ISchemaArchive;
import com.lanritec.belvarex.deploy.internal.archive.metadata.ArchiveMetadataImpl;
import com.lanritec.belvarex.deploy.internal.schema.ColumnOptimizationScanner;
import com.lanritec.belvarex.deploy.internal.util.IMgmtLog;
import com.lanritec.belvarex.deploy.internal.util.SchemaImporterTool;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.importable.GeneratedSchemaChanges;
import com.lanritec.belvarex.priv.rulemgmt.schema.DDLWrapper;
import com.lanritec.belvarex.priv.rulemgmt.schema.SchemaInventoryInstance;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The import of a schema archive: the DDL its tables and views need on this system is generated
 * (once, or again on request), sorted into table and view changes and the changes that cannot be
 * applied (type changes, oversized rows, schemas out of reach, objects that cannot be imported,
 * views of another database vendor), shown on pages, and applied by the schema importer; views can
 * be left out. The properties whose new columns need population are found from the same DDL.
 */
public class SchemaImportProcessImpl extends AbstractArchiveImportProcess<ISchemaArchive> implements ISchemaImportProcess
{
    private static final long serialVersionUID = 1L;
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(SchemaImportProcessImpl.class);

    /**
     * Transient cache of the generated DDL: null until first needed, after a view selection change
     * and after deserialization.
     */
    private transient GeneratedSchemaChanges mChanges;
    private boolean mOptimizeOnImport = false;
    private boolean mQueueUASAfterImport = false;
    /**
     * Set only by invokeImport, so it stays false until an import has run.
     */
    private boolean mImportedCoreClassChanges = false;

    public SchemaImportProcessImpl(ImportableStrategy<ISchemaArchive> aStrategy)
    {
        super(aStrategy);
    }

    @Override
    public String getProcessClass()
    {
        return "Embed-ImportComponent-Schema";
    }

    @Override
    public ProcessType getType()
    {
        return ProcessType.SCHEMA;
    }

    @Override
    protected boolean shouldSkip()
    {
        // The schema import is skipped when the import options ask to skip schema.
        return options.isSkipSchema();
    }

    @Override
    public void populateMetadata(ArchiveMetadataImpl aMetadata) throws PRException
    {
        List<String> statements = new ArrayList<String>();
        // All statements, table changes first and then view changes, go into the metadata.
        for (DDLWrapper ddl : getSchemaChanges().getAllChanges())
            statements.add(ddl.getStatement());
        aMetadata.setSQLStatements(statements);
    }

    @SuppressWarnings("unchecked")
    private List<SchemaInventoryInstance> getInstances()
    {
        List<SchemaInventoryInstance> instances = new ArrayList<SchemaInventoryInstance>();
        // Every inventory entry is cast to SchemaInventoryInstance; any other kind throws a
        // ClassCastException.
        Iterator iter = getImportable().getImportableInventory().iterator();
        while (iter.hasNext())
            instances.add((SchemaInventoryInstance) iter.next());
        return instances;
    }

    @Override
    public Set<String> getDBNames() throws PRException
    {
        // The TreeSet lists each database name once, sorted.
        Set<String> names = new TreeSet<String>();
        for (SchemaInventoryInstance instance : getInstances())
            names.add(instance.getDatabaseName());
        return names;
    }

    @Override
    public boolean hasSchemaChanges()
    {
        // Generates the changes if they are not cached yet.
        return !getSchemaChanges().getAllChanges().isEmpty();
    }

    @Override
    public GeneratedSchemaChanges getSchemaChanges()
    {
        if (mChanges == null)
            mChanges = regenerateSchemaChanges();
        return mChanges;
    }

    @Override
    public GeneratedSchemaChanges regenerateSchemaChanges()
    {
        PRThread thread = ThreadContainer.get();
        // This tool has no log and is used only to obtain DDL; invokeImport creates another one
        // with the import log.
        SchemaImporterTool tool = new SchemaImporterTool(getImportable(), null);
        List<DDLWrapper> tables = new ArrayList<DDLWrapper>();
        List<DDLWrapper> views = new ArrayList<DDLWrapper>();
        for (SchemaInventoryInstance instance : getInstances())
        {
            // Unselected views contribute no DDL, while tables are always included.
            if (instance.isView() && !instance.isSelected())
                continue;
            List<DDLWrapper> ddl = tool.getDDL(thread, (com.lanritec.belvarex.deploy.internal.inventory.ISchemaInventoryInstance) instance);
            (instance.isView() ? views : tables).addAll(ddl);
        }
        // The cache is replaced even on an explicit regeneration, so later reads see the new DDL.
        mChanges = new Changes(tables, views);
        return mChanges;
    }

    @Override
    public void setViewSelected(String instanceKey, String schemaInstanceName, boolean selected)
    {
        // Views match by key ignoring case, and also by object name ignoring case when a schema
        // instance name is given; a null name changes every view with that key.
        for (SchemaInventoryInstance instance : getInstances())
            if (instance.isView() && instance.getKey().equalsIgnoreCase(instanceKey)
                    && (schemaInstanceName == null || schemaInstanceName.equalsIgnoreCase(instance.getDBObjectName())))
                instance.setSelected(selected);
        // The cache is cleared even when nothing matched, so the next read generates the DDL
        // again.
        mChanges = null;
    }

    private static void populate(ClipboardProperty aList, List<DDLWrapper> aChanges)
    {
        for (DDLWrapper ddl : aChanges)
        {
            ClipboardPage page = ClipboardPageFactory.acquire();
            page.putString("pyDatabaseName", ddl.getDatabaseName());
            page.putString("pySchemaName", ddl.getTargetSchemaName());
            page.putString("pyTableName", ddl.getTableName());
            page.putString("pyStatement", ddl.getStatement());
            // The affected classes are joined with commas: classes A and B become "A,B".
            page.putString("pyClasses", String.join(",", ddl.getAffectedClasses()));
            aList.add(page);
        }
    }

    @Override
    public void populatePageWithTableChanges(ClipboardProperty schemaTables)
    {
        populate(schemaTables, getSchemaChanges().getTableChanges());
    }

    @Override
    public void populatePageWithViewChanges(ClipboardProperty schemaViews)
    {
        populate(schemaViews, getSchemaChanges().getViewChanges());
    }

    @Override
    public Map<String, Set<String>> getPropertyOptimizationInfo()
    {
        EngineDatabase db = (EngineDatabase) ThreadContainer.get().getDatabase();
        // The scan gets a new empty map and the cached DDL of both tables and views.
        return new ColumnOptimizationScanner(db, getImportable(), new HashMap<String, String>()).scan(getSchemaChanges().getAllChanges());
    }

    @Override public void setOptimizeOnImport(boolean optimize) { mOptimizeOnImport = optimize; }
    @Override public boolean isOptimizeOnImport() { return mOptimizeOnImport; }
    @Override public void setQueueUASAfterImport(boolean execUASAfterImport) { mQueueUASAfterImport = execUASAfterImport; }
    @Override public boolean isQueueUASAfterImport() { return mQueueUASAfterImport; }

    @Override
    public boolean containsCoreClasses()
    {
        return !getImportable().getCoreClasses().isEmpty();
    }

    @Override
    public boolean importedCoreClassChanges()
    {
        return mImportedCoreClassChanges;
    }

    @Override
    protected void invokeImport(IMgmtLog log) throws PRException
    {
        // Taken before importContents runs, from the cached or newly generated DDL.
        boolean changes = hasSchemaChanges();
        SchemaImporterTool tool = new SchemaImporterTool(getImportable(), log);
        // The tool applies the archive's contents itself; the cached DDL is not passed to it.
        tool.importContents(ThreadContainer.get());
        // True only when there were changes and the archive contains core classes.
        mImportedCoreClassChanges = changes && containsCoreClasses();
        // The count logged is that of the cached DDL, not a count reported by the tool.
        log.logMessage("Applied " + getSchemaChanges().getAllChanges().size() + " schema changes of " + getComponentName());
    }

    /** The generated changes, sorted. */
    private static final class Changes implements GeneratedSchemaChanges
    {
        private final List<DDLWrapper> mTables;
        private final List<DDLWrapper> mViews;

        Changes(List<DDLWrapper> aTables, List<DDLWrapper> aViews)
        {
            mTables = aTables;
            mViews = aViews;
        }

        private List<DDLWrapper> select(Predicate<DDLWrapper> aTest)
        {
            // Each selector filters a fresh combined list of table and view changes.
            return getAllChanges().stream().filter(aTest).collect(Collectors.toList());
        }

        @Override
        public List<DDLWrapper> getAllChanges()
        {
            // A new list on every call, tables first and then views, so changing it never changes
            // the stored lists.
            List<DDLWrapper> all = new ArrayList<DDLWrapper>(mTables);
            all.addAll(mViews);
            return all;
        }

        /**
         * Read-only views over the stored lists.
         */
        @Override public List<DDLWrapper> getTableChanges() { return Collections.unmodifiableList(mTables); }
        @Override public List<DDLWrapper> getViewChanges() { return Collections.unmodifiableList(mViews); }
        @Override public List<DDLWrapper> getIllegalTypeChanges() { return select(DDLWrapper::isTypeChange); }
        @Override public List<DDLWrapper> getIllegalRequirementChanges() { return select(DDLWrapper::exceedsPageSize); }
        @Override public List<DDLWrapper> getTablesInInaccessibleSchema() { return select(ddl -> !ddl.isChangeInAccessibleSchema()); }
        @Override public List<DDLWrapper> getTableGenerationErrors() { return select(DDLWrapper::containsNonImportableObjects); }

        @Override
        public List<DDLWrapper> getIllegalVendorSpecificChanges()
        {
            // Only view changes are checked for their vendor, so table DDL never appears here.
            return mViews.stream().filter(ddl -> !ddl.wasExportedFromSameDBVendor()).collect(Collectors.toList());
        }

        @Override
        public List<DDLWrapper> getChangesForClass(String className)
        {
            // Changes without an affected-class list never match.
            return select(ddl -> ddl.getAffectedClasses() != null && ddl.getAffectedClasses().contains(className));
        }
    }
}
