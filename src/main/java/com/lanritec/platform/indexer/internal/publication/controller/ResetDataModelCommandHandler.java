/*
 * Resets the data model for the command's storage and, on success, republishes it through two
 * follow-up publish commands sent to the calling controller. The reset outcome is added to the
 * result bag first. On failure its issues are added a second time as a publication result and no
 * publish commands are sent. An exception from the reset or from the follow-up sends is reported
 * as a failure result carrying the exception message, and results already added stay in the bag.
 */
package com.lanritec.platform.indexer.internal.publication.controller;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.datamodeling.PublicationResult;
import com.lanritec.platform.indexer.engine.model.management.DataModelPublisher;
import com.lanritec.platform.indexer.infrastructure.controller.CommandResults;
import com.lanritec.platform.indexer.infrastructure.controller.ControllerCommandHandler;
import com.lanritec.platform.indexer.infrastructure.controller.IndexingController;
import com.lanritec.platform.indexer.internal.publication.PublicationConstants;
import com.lanritec.platform.indexer.internal.publication.facade.ResetDataModelLogic;
import com.lanritec.platform.indexer.publication.controller.PublishDataModelCommand;
import com.lanritec.platform.indexer.publication.controller.ResetDataModelCommand;
import com.lanritec.platform.indexer.publication.flow.FlowDefinition;

import javax.inject.Inject;

public class ResetDataModelCommandHandler implements ControllerCommandHandler<ResetDataModelCommand> {

    @SuppressWarnings({"unused", "squid:S1144"})
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final ResetDataModelLogic logic;

    @Inject
    public ResetDataModelCommandHandler(ResetDataModelLogic logic) {
        this.logic = logic;
    }

    @Override
    public Class<ResetDataModelCommand> getHandledCommandType() {
        return ResetDataModelCommand.class;
    }

    @Override
    public void handle(ResetDataModelCommand command, CommandResults resultBag, IndexingController callingController) {
        try {
            // The reset logic receives only the storage prefix, not the storage object.
            DataModelPublisher.PublicationOutcome result = logic.execute(command.getStorage().getPrefix());
            resultBag.addResult(result);

            if (result.isSuccessful()) {
                // The platform model is sent before the applications, and each flow is chosen by a
                // key built from the storage and a flow name.
                callingController.sendCommand(new PublishDataModelCommand(command.getStorage(),
                        FlowDefinition.key(command.getStorage(), "Platform"),
                        ImmutableList.of(PublicationConstants.PLATFORM_MODEL)));
                callingController.sendCommand(new PublishDataModelCommand(command.getStorage(),
                        FlowDefinition.key(command.getStorage(), "Application"),
                        ImmutableList.of(PublicationConstants.APPLICATIONS)));
            } else {
                resultBag.addResult(PublicationResult.resultOf(result.getIssues()));
            }
        } catch (Exception ex) {
            resultBag.addResult(PublicationResult.failure(ex.getMessage()));
        }
    }

}
