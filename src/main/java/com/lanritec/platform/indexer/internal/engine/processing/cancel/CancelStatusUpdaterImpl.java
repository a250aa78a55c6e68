/*
 * Marks an entity's stored indexing progress as canceled. It reads the progress record by group
 * and entity name, builds a canceled copy and saves it back through the same facade. Database
 * failures are logged with the entity name and rethrown unchecked.
 */
package com.lanritec.platform.indexer.internal.engine.processing.cancel;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.IndexingProgress;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseIndexingProgressFacade;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.processing.CancelStatusUpdater;

import java.util.Optional;

import javax.inject.Inject;

public class CancelStatusUpdaterImpl implements CancelStatusUpdater {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper logger = new LogHelper(CancelStatusUpdaterImpl.class);

    private final DatabaseIndexingProgressFacade databaseIndexingProgressFacade;

    @Inject
    public CancelStatusUpdaterImpl(DatabaseIndexingProgressFacade databaseIndexingProgressFacade) {
        this.databaseIndexingProgressFacade = databaseIndexingProgressFacade;
    }

    @Override
    public void saveCancelStatus(IndexableEntity entity) {
        try {
            Optional<IndexingProgress> indexingProgress = this.databaseIndexingProgressFacade.getIndexingProgress(entity.getGroupName(), entity.getEntityName());
            // With no stored progress there is nothing to cancel, and the call returns without
            // writing.
            if (indexingProgress.isPresent()) {
                this.updateCancelStatus(indexingProgress.get());
            }
        } catch (DatabaseException e) {
            logger.error("[Indexer][CancelStatusUpdater] Cannot save cancel status into DB for entity %s." , entity.getEntityName());
            // saveCancelStatus declares no checked exceptions, so the DatabaseException is wrapped
            // in PRRuntimeException; callers get an unchecked failure after the log line.
            throw new PRRuntimeException(e);
        }
    }

    private void updateCancelStatus(IndexingProgress indexingProgress) throws DatabaseException {
        // What gets saved is the record built by canceledFrom from the stored progress, not the
        // stored object as read.
        indexingProgress = IndexingProgress.canceledFrom(indexingProgress).build();
        this.databaseIndexingProgressFacade.saveIndexingProgress(indexingProgress);
    }

}
