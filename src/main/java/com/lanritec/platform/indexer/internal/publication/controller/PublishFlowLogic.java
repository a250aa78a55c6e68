/*
 * Wraps a publication or unpublication run in a system-wide publication lock and announces its
 * outcome on the indexing event bus. The lock is set before the launcher runs and released in a
 * finally block, so it is cleared even if the launcher throws. The completion event is posted
 * after the lock is released, and only when a result was produced, so an exception from the
 * launcher skips the event.
 */
package com.lanritec.platform.indexer.internal.publication.controller;

import com.google.common.eventbus.EventBus;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.datamodeling.DataModelPublicationAPI;
import com.lanritec.belvarex.priv.datamodeling.PublicationResult;
import com.lanritec.platform.indexer.publication.facade.ApplicationFacade;
import com.lanritec.platform.indexer.publication.flow.FlowType;
import com.lanritec.platform.indexer.publication.processing.PublicationCompletedEvent;
import com.lanritec.platform.search.dispatcher.Indexing;

import java.util.List;
import java.util.Objects;

import javax.inject.Inject;

public class PublishFlowLogic {

    @SuppressWarnings({"unused", "squid:S1144"})
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final PublishFlowLauncher flowLauncher;
    private final ApplicationFacade applicationFacade;
    private final EventBus eventBus;

    @Inject
    public PublishFlowLogic(PublishFlowLauncher flowLauncher, ApplicationFacade facade, @Indexing EventBus eventBus) {
        this.flowLauncher = Objects.requireNonNull(flowLauncher);
        this.applicationFacade = facade;
        this.eventBus = eventBus;
    }

    public PublicationResult publishUnpublishModel(String flowDefinitionId, List<DataModelPublicationAPI.ApplicationData> applications, FlowType flowType) {
        final PublicationResult result;

        try {
            // Setting the lock inside the try means that a failure while setting it still triggers
            // the release in the finally block.
            applicationFacade.updateSystemPublicationLock(true);
            result = flowLauncher.runPublication(flowDefinitionId, applications, flowType);
        } finally {
            applicationFacade.updateSystemPublicationLock(false);
        }

        eventBus.post(new PublicationCompletedEvent(applications, result));
        return result;
    }

}
