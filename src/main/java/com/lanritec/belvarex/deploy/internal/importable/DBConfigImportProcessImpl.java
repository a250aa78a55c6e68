/*
 * Checks, and where a configuration archive is present imports, the database names of a bundle.
 * The names come from the optional configuration archive held by the strategy and from the set the
 * schema archive uses, given through setDBNamesFromSchemaArchive. synchronizeDBNames runs a
 * DBNamesSynchronizerImpl over both and caches its result in mResult; the name getters and
 * populateMetadata compute it on first use, and setting new schema names discards it. invokeImport
 * always runs the check again, fails on any missing or invalid name, and otherwise loads the
 * archive with each definition marked insert, update or no change.
 */
package com.lanritec.belvarex.deploy.internal.importable;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.deploy.external.archive.IPegaArchive;
import com.lanritec.belvarex.deploy.internal.archive.importer.ArchiveImporterImpl;
import com.lanritec.belvarex.deploy.internal.archive.importer.ImporterDataModelImpl;
import com.lanritec.belvarex.deploy.internal.archive.metadata.ArchiveMetadataImpl;
import com.lanritec.belvarex.deploy.internal.inventory.DBNamesSynchronizerImpl;
import com.lanritec.belvarex.deploy.internal.loaders.ArchiveLoader;
import com.lanritec.belvarex.deploy.internal.loaders.LoaderFactory;
import com.lanritec.belvarex.deploy.internal.util.IMgmtLog;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.DBNamesSynchronizationResult;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.priv.rulemgmt.PegaArchive;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * The database configuration of a bundle: the database names its configuration archive defines
 * and its schema archive uses are checked against the system (valid, missing, invalid, to insert,
 * to update); the definitions to insert or update are imported, the others left as stored. With
 * no configuration archive only the schema archive's names are checked. Missing or invalid names
 * fail the import.
 */
public class DBConfigImportProcessImpl extends AbstractArchiveImportProcess<IPegaArchive> implements IDBConfigImportProcess
{
    private static final long serialVersionUID = 1L;
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(DBConfigImportProcessImpl.class);

    /**
     * Never null: the setter turns null into an empty set, so the synchronizer always gets a set
     * to check.
     */
    private Set<String> mDBNamesFromSchemaArchive = Collections.emptySet();
    /**
     * Cached synchronization result; transient, so after deserialization it is null and getResult
     * computes it again.
     */
    private transient DBNamesSynchronizationResult mResult;

    public DBConfigImportProcessImpl(FileStrategy<IPegaArchive> aStrategy)
    {
        super(aStrategy);
    }

    @Override
    public void setDBNamesFromSchemaArchive(Set<String> dbNamesFromSchemaArchive)
    {
        // A null argument becomes the empty set, and the cached result is dropped because it was
        // computed from the old names.
        mDBNamesFromSchemaArchive = dbNamesFromSchemaArchive == null ? Collections.<String>emptySet() : dbNamesFromSchemaArchive;
        mResult = null;
    }

    @Override
    public void synchronizeDBNames()
    {
        // Uses the current thread's database; the importable is passed only when the strategy
        // holds one, otherwise null, so only the schema archive's names are checked.
        PRThread thread = ThreadContainer.get();
        DBNamesSynchronizerImpl synchronizer = new DBNamesSynchronizerImpl(thread, thread.getDatabase(),
                PREngineProvider.getData().getDatabaseImplConnectionManager(),
                strategy.getImportable().isPresent() ? getImportable() : null, mDBNamesFromSchemaArchive);
        try
        {
            synchronizer.synchronize();
        }
        catch (PRException e)
        {
            // The checked PRException is rethrown unchecked because this method declares none;
            // mResult keeps its previous value when this happens.
            throw new PRRuntimeException(e);
        }
        mResult = synchronizer.getSynchronizationResult();
    }

    private DBNamesSynchronizationResult getResult()
    {
        // Computes the result on first use, so callers need not call synchronizeDBNames first.
        if (mResult == null)
            synchronizeDBNames();
        return mResult;
    }

    @Override public Set<String> getInvalidDbNames() { return getResult().getInvalidDbNames(); }
    @Override public Set<String> getMissingDbNames() { return getResult().getMissingDbNames(); }
    @Override public Set<String> getDbNamesToInsert() { return getResult().getDbNamesToInsert(); }
    @Override public Set<String> getDbNamesToUpdate() { return getResult().getDbNamesToUpdate(); }
    @Override public Set<String> getValidDbNames() { return getResult().getValidDbNames(); }

    @Override
    public String getProcessClass()
    {
        return "Embed-ImportComponent-DBConfig";
    }

    @Override
    public ProcessType getType()
    {
        return ProcessType.DB_CONFIG;
    }

    @Override
    public void populateMetadata(ArchiveMetadataImpl aMetadata) throws PRException
    {
        DBNamesSynchronizationResult result = getResult();
        // Each set is copied into a new list; valid, missing, invalid and to-insert names go into
        // the metadata, the names to update do not.
        aMetadata.setValidDatabaseNames(new java.util.ArrayList<String>(result.getValidDbNames()));
        aMetadata.setMissingDatabaseNames(new java.util.ArrayList<String>(result.getMissingDbNames()));
        aMetadata.setInvalidDatabaseNames(new java.util.ArrayList<String>(result.getInvalidDbNames()));
        aMetadata.setDatabaseNamesToInsert(new java.util.ArrayList<String>(result.getDbNamesToInsert()));
    }

    @Override
    protected void invokeImport(IMgmtLog log) throws PRException
    {
        // Run again rather than read from the cache, so the check reflects the database at import
        // time.
        synchronizeDBNames();
        // Either kind of bad name fails the whole import before anything is loaded.
        if (!mResult.getMissingDbNames().isEmpty() || !mResult.getInvalidDbNames().isEmpty())
            throw new PRException("Database names missing " + mResult.getMissingDbNames() + " or invalid " + mResult.getInvalidDbNames());
        // With no configuration archive there is nothing to load; only the count of valid names is
        // logged.
        if (!strategy.getImportable().isPresent())
        {
            log.logMessage("Database names checked: " + mResult.getValidDbNames().size() + " valid");
            return;
        }
        // Both sides are upper-cased so the match with instance names ignores case: a result name
        // "orders" and an instance named "Orders" both become "ORDERS".
        Set<String> toInsert = upper(mResult.getDbNamesToInsert());
        Set<String> toUpdate = upper(mResult.getDbNamesToUpdate());
        EngineDatabase db = (EngineDatabase) ThreadContainer.get().getDatabase();
        ArchiveLoader<PegaArchive> loader = LoaderFactory.getPegaArchiveLoader(options.getRuleOptions(), db);
        loader.setMoveLog(log);
        // The lambda takes the synchronizer's place: each inventory instance gets INSERT if its
        // name is in toInsert, else UPDATE if it is in toUpdate, else NOCHANGE, so a name in both
        // sets is inserted.
        new ArchiveImporterImpl(inventory -> {
            Iterator iter = inventory.iterator();
            while (iter.hasNext())
            {
                Inventory.InventoryInstance instance = (Inventory.InventoryInstance) iter.next();
                String name = instance.getInsName().toUpperCase();
                instance.setStatus(toInsert.contains(name) ? Inventory.InventoryInstance.INSERT
                        : toUpdate.contains(name) ? Inventory.InventoryInstance.UPDATE : Inventory.InventoryInstance.NOCHANGE);
            }
        }, loader, new ImporterDataModelImpl(db)).importArchive(getImportable());
    }

    private static Set<String> upper(Set<String> aNames)
    {
        // The TreeSet keeps the upper-cased names sorted and merges names that differ only in case
        // into one entry.
        Set<String> names = new TreeSet<String>();
        for (String name : aNames)
            names.add(name.toUpperCase());
        return names;
    }
}
