/*
 * Cancels batch indexing for the single entity named by the command by creating a new version for
 * it and then saving its cancel status; PurgeEntityIndexHandler calls handle directly to cancel an
 * entity whose indexing is in progress.
 */
package com.lanritec.platform.indexer.internal.engine.controller.command;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.controller.command.CancelEntityBatchIndexCmd;
import com.lanritec.platform.indexer.engine.processing.CancelStatusUpdater;
import com.lanritec.platform.indexer.engine.processing.EntityVersionTracker;
import com.lanritec.platform.indexer.infrastructure.controller.CommandResults;
import com.lanritec.platform.indexer.infrastructure.controller.ControllerCommandHandler;
import com.lanritec.platform.indexer.infrastructure.controller.IndexingController;

import javax.inject.Inject;

/**
 * Handles {@link CancelEntityBatchIndexCmd}
 */
public class CancelEntityBatchIndexHandler implements ControllerCommandHandler<CancelEntityBatchIndexCmd> {
  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final EntityVersionTracker entityVersionTracker;
  private final CancelStatusUpdater cancelStatusUpdater;

  @Inject
  public CancelEntityBatchIndexHandler(EntityVersionTracker entityVersionTracker, CancelStatusUpdater cancelStatusUpdater) {
    this.entityVersionTracker = entityVersionTracker;
    this.cancelStatusUpdater = cancelStatusUpdater;
  }

  @Override
  public Class<CancelEntityBatchIndexCmd> getHandledCommandType() {
    return CancelEntityBatchIndexCmd.class;
  }

  @Override
  public void handle(CancelEntityBatchIndexCmd command, CommandResults results, IndexingController callingController) {
    // The returned version is discarded here. The tracker is called before the cancel status is
    // saved, so if it throws, no status is written.
    entityVersionTracker.createNewVersion(command.getEntity());
    // The entity is read from the command again rather than held in a local, so each call gets
    // whatever getEntity returns at that moment.
    cancelStatusUpdater.saveCancelStatus(command.getEntity());
  }
}
