/*
 * Handles an unpublish-data-model command by running the shared publication logic with the
 * command's flow name, its applications and the unpublish flow type, then adding the returned
 * result to the caller's result bag. It differs from the publish handler only in the command type
 * and the flow type, so the same lock and completion event apply to unpublishing.
 */
package com.lanritec.platform.indexer.internal.publication.controller;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.infrastructure.controller.CommandResults;
import com.lanritec.platform.indexer.infrastructure.controller.ControllerCommandHandler;
import com.lanritec.platform.indexer.infrastructure.controller.IndexingController;
import com.lanritec.platform.indexer.publication.controller.UnpublishDataModelCommand;
import com.lanritec.platform.indexer.publication.flow.FlowType;

import java.util.Objects;

import javax.inject.Inject;

public class UnpublishDataModelCommandHandler implements ControllerCommandHandler<UnpublishDataModelCommand> {

    @SuppressWarnings({"unused", "squid:S1144"})
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final PublishFlowLogic logic;

    @Inject
    public UnpublishDataModelCommandHandler(PublishFlowLogic logic) {
        // A missing logic fails at construction, not on the first handled command.
        this.logic = Objects.requireNonNull(logic);
    }

    @Override
    public Class<UnpublishDataModelCommand> getHandledCommandType() {
        return UnpublishDataModelCommand.class;
    }

    @Override
    public void handle(UnpublishDataModelCommand command, CommandResults resultBag, IndexingController callingController) {
        resultBag.addResult(logic.publishUnpublishModel(command.getFlowName(), command.getApplications(), FlowType.UNPUBLISH_DATA_MODEL));
    }

}
