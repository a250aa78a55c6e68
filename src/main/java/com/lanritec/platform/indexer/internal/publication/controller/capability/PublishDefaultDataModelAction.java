/*
 * Publishes the platform default data model to the search service, then starts batch indexing for
 * two fixed entity classes. Execution sends a platform-model publish command, then an applications
 * publish command, then one batch-index command for each class name that the registry holds under
 * the SRS deployment group. Only the results of the first publish command become the execution
 * result, and the results of the later commands are not read. A class with no SRS entity in the
 * registry is skipped with a forced warning instead of failing the action.
 */
package com.lanritec.platform.indexer.internal.publication.controller.capability;

import com.google.api.client.repackaged.com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.datamodeling.PublicationResult;
import com.lanritec.belvarex.priv.search.nextgen.CapabilityAction;
import com.lanritec.belvarex.priv.search.nextgen.ExecutionResult;
import com.lanritec.belvarex.priv.search.nextgen.SearchCapability;
import com.lanritec.platform.indexer.engine.controller.IndexingCommand;
import com.lanritec.platform.indexer.engine.controller.command.StartEntityBatchIndexCmd;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.registry.EntityIndexingRegistry;
import com.lanritec.platform.indexer.infrastructure.controller.CommandResults;
import com.lanritec.platform.indexer.infrastructure.controller.ControllerCommand;
import com.lanritec.platform.indexer.infrastructure.controller.IndexingController;
import com.lanritec.platform.indexer.internal.publication.PublicationConstants;
import com.lanritec.platform.indexer.internal.storage.srs.SRSConstants;
import com.lanritec.platform.indexer.publication.controller.PublishDataModelCommand;
import com.lanritec.platform.indexer.publication.flow.FlowDefinition;
import com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;

public class PublishDefaultDataModelAction implements CapabilityAction {

    @SuppressWarnings({"unused", "squid:S1144"})
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Processed in list order, and each name yields at most one batch-index command.
     */
    private static final List<String> ENTITY_CLASS_NAMES = ImmutableList.of("@AllRules", "@OtherDataInstances");
    private static final LogHelper oLog = new LogHelper(PublishDefaultDataModelAction.class);
    private final EntityIndexingRegistry entityIndexingRegistry;

    private final IndexingController controller;

    @Inject
    public PublishDefaultDataModelAction(IndexingController controller,
                                         @Named("CapabilityActionIndexingRegistry") EntityIndexingRegistry entityIndexingRegistry) {
        this.controller = Objects.requireNonNull(controller);
        this.entityIndexingRegistry = entityIndexingRegistry;
    }

    @Override
    public String getName() {
        return "Publish default platform data model to Search and Reporting Service";
    }

    @Override
    public String describeOnFailure() {
        return "after resolving the issues, call 'pxResetSearchModel' recovery activity in 'Pega-Landing-System-Search' to initialize the platform default data model";
    }

    @Override
    public SearchCapability getCapability() {
        return SearchCapability.SRS_PUBLISH_DEFAULT_DATA_MODEL;
    }

    @Override
    public ExecutionResult execute() {
        // Only this command's results feed the returned execution result.
        CommandResults results =
                controller.sendCommand(new PublishDataModelCommand(ExternalStorageServiceImpl.SEARCH_SERVICE,
                        FlowDefinition.key(ExternalStorageServiceImpl.SEARCH_SERVICE, "Platform"),
                        ImmutableList.of(PublicationConstants.PLATFORM_MODEL)));
        controller.sendCommand(new PublishDataModelCommand(ExternalStorageServiceImpl.SEARCH_SERVICE,
                FlowDefinition.key(ExternalStorageServiceImpl.SEARCH_SERVICE, "Application"),
                ImmutableList.of(PublicationConstants.APPLICATIONS)));

        // Indexing commands are sent whether or not publication succeeded, because the publish
        // results are read only at the end.
        ENTITY_CLASS_NAMES.forEach(item -> sendIndexingCommandForClass(item, StartEntityBatchIndexCmd::new));

        // Converts the publication result held in the first command's results into an execution
        // result carrying the same issues.
        return results.transform(PublicationResult.class, result -> ExecutionResult.resultOf(result.getIssues()));
    }

    private void sendIndexingCommandForClass(String className, Function<IndexableEntity, IndexingCommand> commandCreator) {
        // Among the registry entries for the class name, only those in the SRS deployment group
        // qualify, and if several match, findAny may return any one of them.
        Optional<IndexableEntity> entity = entityIndexingRegistry.findByClassName(className).stream()
                .filter(it -> SRSConstants.SRS_DEPLOYMENT.equals(it.getGroupName()))
                .findAny();

        if (!entity.isPresent()) {
            oLog.warnForced("[Indexer] Unable to execute command: class '%s' is not a part of the SRS data model", className);
            return;
        }

        // The created command is cast to a controller command for sending, so a creator that
        // returned anything else would fail here with a ClassCastException.
        controller.sendCommand((ControllerCommand) commandCreator.apply(entity.get()));
    }

}
