/*
 * Handles a publish-data-model command by passing its flow name and application list to the shared
 * publication logic with the publish flow type, then adding the returned publication result to the
 * caller's result bag. The injected logic does the locking, the flow run and the completion event,
 * so this handler keeps no state beyond that logic.
 */
package com.lanritec.platform.indexer.internal.publication.controller;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.infrastructure.controller.CommandResults;
import com.lanritec.platform.indexer.infrastructure.controller.ControllerCommandHandler;
import com.lanritec.platform.indexer.infrastructure.controller.IndexingController;
import com.lanritec.platform.indexer.publication.controller.PublishDataModelCommand;
import com.lanritec.platform.indexer.publication.flow.FlowType;

import java.util.Objects;

import javax.inject.Inject;

public class PublishDataModelCommandHandler implements ControllerCommandHandler<PublishDataModelCommand> {

    @SuppressWarnings({"unused", "squid:S1144"})
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final PublishFlowLogic logic;

    @Inject
    public PublishDataModelCommandHandler(PublishFlowLogic logic) {
        // A missing logic fails at construction rather than on the first handled command.
        this.logic = Objects.requireNonNull(logic);
    }

    @Override
    public Class<PublishDataModelCommand> getHandledCommandType() {
        return PublishDataModelCommand.class;
    }

    @Override
    public void handle(PublishDataModelCommand command, CommandResults resultBag, IndexingController callingController) {
        resultBag.addResult(logic.publishUnpublishModel(command.getFlowName(), command.getApplications(), FlowType.PUBLISH_DATA_MODEL));
    }

}
