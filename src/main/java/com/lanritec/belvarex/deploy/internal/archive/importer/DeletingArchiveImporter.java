/*
 * Adds a delete pass to the plain import: after the loader has written the archive, the data model
 * deletes every inventory instance marked for delete and logs each delete to the loader's move
 * log.
 */
package com.lanritec.belvarex.deploy.internal.archive.importer;

import com.lanritec.belvarex.deploy.internal.archive.importer.synchronization.ISynchronizer;
import com.lanritec.belvarex.deploy.internal.loaders.ArchiveLoader;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.PegaArchive;
import com.lanritec.belvarex.pub.PRException;

/**
 * An import that also deletes the instances its synchronization marks for delete, after the
 * loader has written the others.
 */
public class DeletingArchiveImporter extends ArchiveImporterImpl
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /** Deletes are committed in batches of this many. */
    static final int DELETE_COMMIT_COUNT = 100;

    public DeletingArchiveImporter(ISynchronizer aSynchronizer, ArchiveLoader<PegaArchive> aLoader, ImporterDataModel aModel)
    {
        super(aSynchronizer, aLoader, aModel);
    }

    @Override
    protected void afterLoad(PegaArchive aArchive) throws PRException
    {
        // A null class name means instances of every class. With ImporterDataModelImpl each delete
        // also raises the move log's moved count, so the deletes are included in the value
        // importArchive returns.
        mModel.deleteInstancesMarkedForDelete(DELETE_COMMIT_COUNT, aArchive.getInventory(), mLoader.getMoveLog(), null);
    }
}
