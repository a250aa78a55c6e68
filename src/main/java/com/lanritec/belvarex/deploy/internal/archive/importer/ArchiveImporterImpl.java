/*
 * importArchive runs the steps in a fixed order: optional clearing of the archive's classes with a
 * commit, a one-time synchronization of the inventory, the loader's import, and then the afterLoad
 * hook for subclasses. The value returned is how much the loader's move-log moved count rose
 * during the call.
 */
package com.lanritec.belvarex.deploy.internal.archive.importer;

import com.lanritec.belvarex.deploy.external.inventory.IParInventory;
import com.lanritec.belvarex.deploy.internal.archive.importer.synchronization.ISynchronizer;
import com.lanritec.belvarex.deploy.internal.loaders.ArchiveLoader;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.PegaArchive;
import com.lanritec.belvarex.pub.PRException;

/**
 * Imports a rule archive: its inventory is synchronized with the database (once), the instances
 * of its classes are cleared first when asked, and the loader writes the instances. Returns the
 * number of instances the move log counts as moved by the import.
 */
public class ArchiveImporterImpl implements ArchiveImporter<PegaArchive>
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(ArchiveImporterImpl.class);

    protected final ISynchronizer mSynchronizer;
    protected final ArchiveLoader<PegaArchive> mLoader;
    protected final ImporterDataModel mModel;
    /**
     * Off by default; it must be set before importArchive to take effect.
     */
    private boolean mClearFirst = false;

    public ArchiveImporterImpl(ISynchronizer aSynchronizer, ArchiveLoader<PegaArchive> aLoader, ImporterDataModel aModel)
    {
        mSynchronizer = aSynchronizer;
        mLoader = aLoader;
        mModel = aModel;
    }

    /** Whether all instances of the archive's classes are removed before it is loaded. */
    public void setClearFirst(boolean aClearFirst)
    {
        mClearFirst = aClearFirst;
    }

    @Override
    public int importArchive(PegaArchive archive) throws PRException
    {
        // The move log keeps counting across imports, so the result is a difference: a count of
        // 120 before and 155 after returns 35.
        int before = mLoader.getMoveLog().getRecordsMovedCount();
        if (mClearFirst)
        {
            for (Object className : archive.getInventory().getClasses())
                mModel.clearInstancesOfClass((String) className);
            // The clearing is committed before synchronization, so synchronization runs against
            // the cleared tables.
            mModel.getDatabase().commit();
        }
        // The archive's synchronized flag stops a second import of the same archive from
        // synchronizing again. With no synchronizer this step is skipped and the flag stays false.
        if (!archive.isSynchronized() && mSynchronizer != null)
        {
            mSynchronizer.performSynchronization((IParInventory) archive.getInventory());
            archive.setSynchronized(true);
        }
        archive.setImportInProgress(true);
        try
        {
            mLoader.importContents(archive);
            // afterLoad runs inside the try, so the in-progress flag still covers it and is
            // cleared even when the loader or the hook throws.
            afterLoad(archive);
        }
        finally
        {
            archive.setImportInProgress(false);
        }
        int moved = mLoader.getMoveLog().getRecordsMovedCount() - before;
        oLog.infoForced("Imported " + moved + " instances from " + archive.getFileName());
        return moved;
    }

    /** Work after the instances are loaded; none for a plain import. */
    protected void afterLoad(PegaArchive aArchive) throws PRException
    {
    }
}
