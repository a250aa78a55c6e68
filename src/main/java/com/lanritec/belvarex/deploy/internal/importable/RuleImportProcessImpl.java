/*
 * Imports a rule archive and serves the views of it that a review step needs first. invokeImport
 * picks a loader (the custom one from the rule options or the standard one for the thread's
 * database) and a synchronizer (the custom one or an ImportSynchronizer built from the excluded
 * classes and hotfix mode), then runs the importer for the import mode over the archive. The
 * paging and prerequisite methods read the archive's inventory; getClassMigrations seeds the
 * archive's class definitions into the engine's class map to find table changes. The operator,
 * migration and column setters write into the shared rule options, so they take effect only if
 * called before the import.
 */
package com.lanritec.belvarex.deploy.internal.importable;

import com.google.common.collect.FluentIterable;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.deploy.external.archive.IPegaArchive;
import com.lanritec.belvarex.deploy.internal.archive.importer.ArchiveImporterImpl;
import com.lanritec.belvarex.deploy.internal.archive.importer.DeletingArchiveImporter;
import com.lanritec.belvarex.deploy.internal.archive.importer.ImporterDataModelImpl;
import com.lanritec.belvarex.deploy.internal.archive.importer.synchronization.ISynchronizer;
import com.lanritec.belvarex.deploy.internal.archive.metadata.ArchiveMetadataImpl;
import com.lanritec.belvarex.deploy.internal.inventory.ImportSynchronizer;
import com.lanritec.belvarex.deploy.internal.inventory.InventoryWrapper;
import com.lanritec.belvarex.deploy.internal.inventory.ParInventory;
import com.lanritec.belvarex.deploy.internal.loaders.ArchiveLoader;
import com.lanritec.belvarex.deploy.internal.loaders.LoaderFactory;
import com.lanritec.belvarex.deploy.internal.util.IImportRuleOptions;
import com.lanritec.belvarex.deploy.internal.util.IMgmtLog;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.importable.ClassMigration;
import com.lanritec.belvarex.priv.deploy.importable.FilterSortConfiguration;
import com.lanritec.belvarex.priv.deploy.importable.ImportMode;
import com.lanritec.belvarex.priv.deploy.importable.ImportOptions;
import com.lanritec.belvarex.priv.deploy.importable.PreRequisiteRSV;
import com.lanritec.belvarex.priv.deploy.importable.RuleImportProcess;
import com.lanritec.belvarex.priv.rulemgmt.ImportableInfo;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.priv.rulemgmt.PegaArchive;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * The import of a rule archive: its inventory is synchronized with the database (the import's
 * custom synchronizer, or the standard one, which in hotfix mode keeps newer database instances
 * and bypasses the classes excluded from update or delete) and loaded by the import's custom
 * loader or the standard rule loader; a restore import also deletes what its synchronization
 * marks for delete. The inventory's subsets are offered by page for review before the import.
 */
public class RuleImportProcessImpl extends AbstractArchiveImportProcess<IPegaArchive> implements RuleImportProcess
{
    private static final long serialVersionUID = 1L;
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(RuleImportProcessImpl.class);

    static final String CLASS_DEFINITION = "Rule-Obj-Class";
    static final String DECLARE_INDEX = "Rule-Declare-Index";

    /**
     * Classes the standard synchronizer leaves out of delete or update; never null, since the
     * setters turn null into an empty set. A custom synchronizer does not receive them.
     */
    private Set<String> mExcludeDeleteClasses = Collections.emptySet();
    private Set<String> mExcludeUpdateClasses = Collections.emptySet();
    /**
     * Null means not set on this process, so the rule options' own setting applies; invokeImport
     * copies a set value into the options.
     */
    private Boolean mCompileLibraries;

    public RuleImportProcessImpl(ImportableStrategy<IPegaArchive> aStrategy)
    {
        super(aStrategy);
    }

    public void setExcludeDeleteClasses(SortedSet<String> aClasses)
    {
        mExcludeDeleteClasses = aClasses == null ? Collections.<String>emptySet() : aClasses;
    }

    public void setExcludeUpdateClasses(SortedSet<String> aClasses)
    {
        mExcludeUpdateClasses = aClasses == null ? Collections.<String>emptySet() : aClasses;
    }

    @Override
    public String getProcessClass()
    {
        return "Embed-ImportComponent-Rules";
    }

    @Override
    public ProcessType getType()
    {
        return ProcessType.RULES;
    }

    @Override
    protected boolean shouldSkip()
    {
        // The whole rule import is skipped when the import options ask to skip rules.
        return options.isSkipRules();
    }

    @Override
    public void populateMetadata(ArchiveMetadataImpl aMetadata) throws PRException
    {
        try
        {
            // The archive is opened before its entry is added to the metadata; an IOException is
            // wrapped in a PRException.
            open();
        }
        catch (IOException e)
        {
            throw new PRException(e);
        }
        aMetadata.addToPegaArchiveMap(getImportable());
    }

    private ParInventory getParInventory()
    {
        // The cast assumes the archive's inventory is a ParInventory; any other kind throws a
        // ClassCastException.
        return (ParInventory) getImportable().getInventory();
    }

    @Override
    protected void invokeImport(IMgmtLog log) throws PRException
    {
        IImportRuleOptions ruleOptions = options.getRuleOptions();
        // A value set on this process overrides the option only now, at import time.
        if (mCompileLibraries != null)
            ruleOptions.setCompileLibraries(mCompileLibraries);
        EngineDatabase db = (EngineDatabase) ThreadContainer.get().getDatabase();
        // The double cast through ArchiveLoader<?> is unchecked, so the custom loader's archive
        // type is not verified here.
        @SuppressWarnings("unchecked")
        ArchiveLoader<PegaArchive> loader = ruleOptions.getCustomLoader().isPresent()
                ? (ArchiveLoader<PegaArchive>) (ArchiveLoader<?>) ruleOptions.getCustomLoader().get()
                : LoaderFactory.getPegaArchiveLoader(ruleOptions, db);
        loader.setMoveLog(log);
        ISynchronizer synchronizer = ruleOptions.getCustomSynchronizer();
        // The hotfix flag is true only for ImportMode.HOTFIX, and operator securing follows the
        // rule option, which setInsecureModeForOperators can switch off beforehand.
        if (synchronizer == null)
        {
            ImportSynchronizer standard = new ImportSynchronizer(mExcludeUpdateClasses, mExcludeDeleteClasses,
                    ruleOptions.getMode() == ImportMode.HOTFIX);
            standard.setSecureOperators(ruleOptions.getSecureOperatorsOnImport());
            synchronizer = standard;
        }
        // The log's total record count is the size of the whole inventory.
        log.setTotalRecords(getImportable().getInventory().size());
        // Only RESTORE gets the deleting importer; every other mode, hotfix included, uses the
        // plain importer with the same synchronizer, loader and data model.
        ArchiveImporterImpl importer = ruleOptions.getMode() == ImportMode.RESTORE
                ? new DeletingArchiveImporter(synchronizer, loader, new ImporterDataModelImpl(db))
                : new ArchiveImporterImpl(synchronizer, loader, new ImporterDataModelImpl(db));
        importer.importArchive(getImportable());
    }

    private List<Inventory.InventoryInstance> getAll(String aSubsetType, FilterSortConfiguration aConfig)
    {
        // A null configuration is replaced by a new FilterSortConfiguration; each call rebuilds
        // the subset's full list, so every page or count costs a full pass over the inventory.
        return new InventoryWrapper(getParInventory()).getAll(aSubsetType, aConfig == null ? new FilterSortConfiguration() : aConfig)
                .collect(Collectors.<Inventory.InventoryInstance>toList());
    }

    @Override
    public boolean hasInstancesOfType(String pageClass)
    {
        return !getAll(pageClass, null).isEmpty();
    }

    @Override
    public int getCountOfPagesForType(String pageClass)
    {
        int count = getAll(pageClass, null).size();
        // Ceiling division: if PAGE_SIZE were 50, 101 instances give (101 + 49) / 50 = 3 pages,
        // and an empty subset gives 0.
        return (count + Inventory.PAGE_SIZE - 1) / Inventory.PAGE_SIZE;
    }

    /** The page (from 1) of the subset's instances, Inventory.PAGE_SIZE of them. */
    @Override
    public List<Inventory.InventoryInstance> getPageForType(String pageClass, int page, FilterSortConfiguration filterSortConfig)
    {
        List<Inventory.InventoryInstance> all = getAll(pageClass, filterSortConfig);
        // Pages count from 1, and a page of 0 or less is clamped to the first page. If PAGE_SIZE
        // were 50, page 3 starts at index 100; a start past the end yields an empty list.
        int from = Math.max(0, (page - 1) * Inventory.PAGE_SIZE);
        if (from >= all.size())
            return Collections.emptyList();
        // Copied into a new list so the returned page is not a view onto the full list.
        return new ArrayList<Inventory.InventoryInstance>(all.subList(from, Math.min(all.size(), from + Inventory.PAGE_SIZE)));
    }

    @Override
    public FluentIterable<Inventory.InventoryInstance> getAllForType(String pageClass, FilterSortConfiguration filterSortConfig)
    {
        return FluentIterable.from(getAll(pageClass, filterSortConfig));
    }

    @Override
    public ImportableInfo getArchiveInfo()
    {
        return getImportable().getImportableInfo();
    }

    @Override
    public ImportOptions getOptions()
    {
        return options;
    }

    @Override
    public List<PreRequisiteRSV> getMissingRuleSetPrerequisites()
    {
        try
        {
            return toPrerequisites(getImportable().getInventory().getMissingPrerequisites());
        }
        catch (InvalidStreamError e)
        {
            // A read failure of the archive's prerequisites becomes an unchecked
            // IllegalStateException naming the component.
            throw new IllegalStateException("The prerequisites of " + getComponentName() + " cannot be read", e);
        }
    }

    @Override
    public List<PreRequisiteRSV> getMissingABVPrerequisites(ClipboardProperty abvProperties)
    {
        try
        {
            return toPrerequisites(getImportable().getInventory().getMissingPrerequisites(true, abvProperties));
        }
        catch (PRException e)
        {
            throw new IllegalStateException("The prerequisites of " + getComponentName() + " cannot be read", e);
        }
    }

    /**
     * Each entry, whatever its type, becomes a prerequisite from its String.valueOf text, so a
     * null entry becomes the text "null".
     */
    private static List<PreRequisiteRSV> toPrerequisites(List aRuleSetVersions)
    {
        List<PreRequisiteRSV> prerequisites = new ArrayList<PreRequisiteRSV>();
        for (Object rsv : aRuleSetVersions)
            prerequisites.add(new PreRequisiteRSV(String.valueOf(rsv)));
        return prerequisites;
    }

    @Override
    public void setCompileLibraries(boolean flag)
    {
        mCompileLibraries = flag;
    }

    @Override
    public boolean getCompileLibraries()
    {
        // The value set on this process wins; otherwise the rule options' own setting is returned.
        return mCompileLibraries != null ? mCompileLibraries : options.getRuleOptions().compileLibraries();
    }

    @Override
    public void setInsecureModeForOperators() throws PRException
    {
        // Turns off both operator securing on import and securing of OOTB operators in the shared
        // rule options; the standard synchronizer reads the first when invokeImport builds it.
        options.getRuleOptions().setSecureOperatorsOnImport(false);
        options.getRuleOptions().setSecureOOTBOperators(false);
    }

    /** Adds a result (pxInsName, pxObjClass, pzInsKey) for each data instance the archive imports. */
    @Override
    public void populateImportedDataInstances(ClipboardProperty pxResults)
    {
        Iterator iter = getImportable().getInventory().iterator();
        while (iter.hasNext())
        {
            Inventory.InventoryInstance instance = (Inventory.InventoryInstance) iter.next();
            // Rules are skipped, so only data instances are reported.
            if (instance.isRule())
                continue;
            ClipboardPage result = ClipboardPageFactory.acquire();
            result.putString("pxObjClass", instance.getClassName());
            result.putString("pzInsKey", instance.getKey());
            result.putString("pxInsName", instance.getInsName());
            pxResults.add(result);
        }
    }

    @Override
    public List<String> getRuleDeclareIndexOptimizationCandidates()
    {
        List<String> keys = new ArrayList<String>();
        // Collects the key of every Rule-Declare-Index instance in the archive.
        for (Object instance : getImportable().getInventory().getCollectionForClass(DECLARE_INDEX))
            keys.add(((Inventory.InventoryInstance) instance).getKey());
        return keys;
    }

    @Override
    public void setPerformPostImportColumnPopulation(boolean performPopulation)
    {
        options.getRuleOptions().setPerformPostImportColumnPopulation(performPopulation);
    }

    @Override
    public void setPerformInstanceMigration(boolean flag)
    {
        options.getRuleOptions().setMigrateInstances(flag);
    }

    /**
     * The classes whose instances would move to another table: the class definitions of the
     * archive are seeded into the class map and each class whose table changes, and which has
     * instances, is listed. For a preview the class map is left as it was.
     */
    @Override
    public List<ClassMigration> getClassMigrations(boolean forPreview) throws PRException
    {
        EngineDatabase db = (EngineDatabase) ThreadContainer.get().getDatabase();
        Map<String, ClipboardPage> classDefs = new HashMap<String, ClipboardPage>();
        Map<String, DatabaseTable> current = new HashMap<String, DatabaseTable>();
        for (Object item : getImportable().getInventory().getCollectionForClass(CLASS_DEFINITION))
        {
            ClipboardPage classDef = getImportable().getPage((Inventory.InventoryInstance) item);
            String className = classDef.getString("pyClassName");
            // Classes not yet defined in the database are skipped: they have no current table, so
            // nothing can move.
            ClassDefinition existing = db.getClassDef(className);
            if (existing == null)
                continue;
            classDefs.put(className, classDef);
            current.put(className, existing.getTable());
        }
        List<ClassMigration> migrations = new ArrayList<ClassMigration>();
        // When no archive class exists yet, the empty list is returned without touching the class
        // map.
        if (classDefs.isEmpty())
            return migrations;
        // The replacements stay in the class map after a non-preview call; only the finally block
        // clears them, for a preview, even when the loop throws.
        PREngineProvider.getData().getClassMap().addReplacements(classDefs);
        try
        {
            for (Map.Entry<String, DatabaseTable> entry : current.entrySet())
            {
                // The target is the table the class map now gives with the archive's definition,
                // the source the table read before the replacement.
                DatabaseTable target = PREngineProvider.getData().getClassMap().getDefOrNull(entry.getKey()).getTable();
                DatabaseTable source = entry.getValue();
                // A class counts only when both tables are known and their fully qualified names
                // differ ignoring case; DATA.PC_ORDERS against data.pc_orders is not a move.
                if (source != null && target != null
                        && !source.getFullyQualifiedTableName().equalsIgnoreCase(target.getFullyQualifiedTableName()))
                    migrations.add(new TableChange(entry.getKey(), source, target));
            }
        }
        finally
        {
            if (forPreview)
                PREngineProvider.getData().getClassMap().clearReplacements();
        }
        return migrations;
    }

    /** A class whose instances move from one table to another. */
    private static final class TableChange implements ClassMigration
    {
        private final String mClassName;
        private final DatabaseTable mSource;
        private final DatabaseTable mTarget;

        TableChange(String aClassName, DatabaseTable aSource, DatabaseTable aTarget)
        {
            mClassName = aClassName;
            mSource = aSource;
            mTarget = aTarget;
        }

        @Override public String getClassName() { return mClassName; }
        @Override public DatabaseTable getSourceTable() { return mSource; }
        @Override public DatabaseTable getTargetTable() { return mTarget; }
        /**
         * The names are read from the tables on each call.
         */
        @Override public String getSourceTableName() { return mSource.getFullyQualifiedTableName(); }
        @Override public String getTargetTableName() { return mTarget.getFullyQualifiedTableName(); }
    }
}
