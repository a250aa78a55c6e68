/*
 * Cancels batch indexing for each entity of the app carried by the command. For every entity, in
 * the order the app returns them, a new version is created through the version tracker and then a
 * cancel status is saved. These are the same two steps the single-entity cancel handler runs. The
 * results and calling controller are not used.
 */
package com.lanritec.platform.indexer.internal.engine.controller.command;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.controller.command.CancelAppBatchIndexCmd;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.processing.CancelStatusUpdater;
import com.lanritec.platform.indexer.engine.processing.EntityVersionTracker;
import com.lanritec.platform.indexer.infrastructure.controller.CommandResults;
import com.lanritec.platform.indexer.infrastructure.controller.ControllerCommandHandler;
import com.lanritec.platform.indexer.infrastructure.controller.IndexingController;

import javax.inject.Inject;

/**
 * Handles {@link CancelAppBatchIndexCmd}
 */
public class CancelAppBatchIndexHandler implements ControllerCommandHandler<CancelAppBatchIndexCmd>  {
  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final EntityVersionTracker entityVersionTracker;
  private final CancelStatusUpdater cancelStatusUpdater;

  @Inject
  public CancelAppBatchIndexHandler(EntityVersionTracker entityVersionTracker, CancelStatusUpdater cancelStatusUpdater) {
    this.entityVersionTracker = entityVersionTracker;
    this.cancelStatusUpdater = cancelStatusUpdater;
  }

  @Override
  public Class<CancelAppBatchIndexCmd> getHandledCommandType() {
    return CancelAppBatchIndexCmd.class;
  }

  @Override
  public void handle(CancelAppBatchIndexCmd command, CommandResults results, IndexingController callingController) {
    // An app with no entities does nothing. If one entity's steps throw, the entities before it
    // are already cancelled and the later ones are not reached.
    command.getApp().getEntities().forEach(this::cancelEntity);
  }

  private void cancelEntity(IndexableEntity entity){
    entityVersionTracker.createNewVersion(entity);
    cancelStatusUpdater.saveCancelStatus(entity);
  }
}
