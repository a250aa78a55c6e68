/*
 * Bridges indexing commands requested by rules to the SRS indexing controller. Class-level actions
 * first make sure the SRS data model group is present, reloading it once if needed, then resolve
 * each class name to its SRS entity and send one controller command per entity. Pausing and
 * starting incremental indexing go straight to the incremental queue manager, and
 * tempAddIndexableEntity rebuilds the SRS group in the registry with one extra or replaced entity.
 */
package com.lanritec.platform.indexer.internal.storage.srs.rulebridge;

import com.google.api.client.repackaged.com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.IndexingCommandAPI;
import com.lanritec.platform.indexer.engine.controller.IndexingCommand;
import com.lanritec.platform.indexer.engine.controller.command.CancelAppBatchIndexCmd;
import com.lanritec.platform.indexer.engine.controller.command.CancelEntityBatchIndexCmd;
import com.lanritec.platform.indexer.engine.controller.command.PurgeEntityIndexCmd;
import com.lanritec.platform.indexer.engine.controller.command.StartEntityBatchIndexCmd;
import com.lanritec.platform.indexer.engine.facade.queue.QueueProcessorManager;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.indexer.engine.model.management.DataModelReloader;
import com.lanritec.platform.indexer.engine.model.registry.EntityIndexingRegistry;
import com.lanritec.platform.indexer.engine.model.registry.GroupIndexingRegistry;
import com.lanritec.platform.indexer.engine.model.registry.RegistryUpdateTrigger;
import com.lanritec.platform.indexer.infrastructure.controller.ControllerCommand;
import com.lanritec.platform.indexer.infrastructure.controller.IndexingController;
import com.lanritec.platform.indexer.internal.storage.srs.SRSConstants;
import com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl;
import com.lanritec.platform.search.dispatcher.Indexing;

import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

/**
 * Each public action is fire-and-forget: failures to find the model or a class are logged as
 * warnings and never thrown to the caller.
 */
public class SRSIndexingEngineImpl implements IndexingCommandAPI {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper LOG = new LogHelper(SRSIndexingEngineImpl.class);

    private final IndexingController indexingController;
    private final EntityIndexingRegistry entityIndexingRegistry;
    private final DataModelReloader dataModelReloader;
    private final GroupIndexingRegistry groupIndexingRegistry;
    private final QueueProcessorManager incrementalQueueManager;

    @Inject
    public SRSIndexingEngineImpl(
            IndexingController indexingController,
            EntityIndexingRegistry entityIndexingRegistry,
            GroupIndexingRegistry groupIndexingRegistry,
            DataModelReloader dataModelReloader,
            @Indexing.Incremental QueueProcessorManager incrementalQueueManager) {
        this.indexingController = indexingController;
        this.entityIndexingRegistry = entityIndexingRegistry;
        this.groupIndexingRegistry = groupIndexingRegistry;
        this.dataModelReloader = dataModelReloader;
        this.incrementalQueueManager = incrementalQueueManager;
    }

    @Override
    public void startBatchIndexing(List<String> classNames) {
        // findIndexableGroup has already logged a warning when the model is missing, so returning
        // silently here is enough.
        if (!findIndexableGroup("batch indexing").isPresent()) {
            return;
        }

        LOG.infoForced("[Indexer] Triggered batch indexing of classes '%s'", Joiner.on("', '").join(classNames));
        // Each class is handled independently: a class outside the SRS model is skipped with a
        // warning while the rest still get commands, and an empty list only produces the log line.
        classNames.forEach(it -> sendCommandForClass(it, StartEntityBatchIndexCmd::new));
    }

    @Override
    public void purgeIndexedData(List<String> classNames) {
        if (!findIndexableGroup("purge").isPresent()) {
            return;
        }

        LOG.infoForced("[Indexer] Triggered purging of classes '%s'", Joiner.on("', '").join(classNames));
        classNames.forEach(it -> sendCommandForClass(it, PurgeEntityIndexCmd::new));
    }

    @Override
    public void cancelBatchIndexing() {
        Optional<IndexableGroup> indexableGroup = findIndexableGroup("cancel");
        if (!indexableGroup.isPresent()) {
            return;
        }

        LOG.infoForced("[Indexer] Triggered cancelling of all ongoing reindex actions");
        // A single command for the whole group, rather than one per class, is what cancels every
        // ongoing reindex.
        indexingController.sendCommand(new CancelAppBatchIndexCmd(indexableGroup.get()));
    }

    @Override
    public void cancelBatchIndexing(List<String> classNames) {
        if (!findIndexableGroup("cancel").isPresent()) {
            return;
        }

        LOG.infoForced("[Indexer] Triggered cancelling reindex of classes '%s'", Joiner.on("', '").join(classNames));
        classNames.forEach(it -> sendCommandForClass(it, CancelEntityBatchIndexCmd::new));
    }

    @Override
    public void pauseIncrementalIndexing() {
        LOG.infoForced("[Indexer] Incremental indexing queue processor for SRS paused");
        incrementalQueueManager.pauseQueue(ExternalStorageServiceImpl.SEARCH_SERVICE);
    }

    @Override
    public void startIncrementalIndexing() {
        LOG.infoForced("[Indexer] Incremental indexing queue processor for SRS started");
        incrementalQueueManager.startQueue(ExternalStorageServiceImpl.SEARCH_SERVICE);
    }

    @Override
    public void tempAddIndexableEntity(String className, BiMap<String, String> properties) {
        // The new group is keyed by SRS_DEPLOYMENT, so the registry update below targets the same
        // group that findIndexableGroup looks up.
        IndexableGroup.Builder builder = new IndexableGroup.Builder("model-without-db-representation", SRSConstants.SRS_DEPLOYMENT);
        Optional<IndexableGroup> deployment = findIndexableGroup("development hack");
        // When no group exists even after a reload, the builder ends up holding only the new
        // entity.
        deployment.ifPresent(group -> repackApplication(builder, deployment.get(), className));
        // The class name doubles as entity name and database class name, and only the BiMap's keys
        // are used as property names; its values are ignored.
        builder.entity(IndexableEntity.entity(className, className).properties(properties.keySet()))
                .storageService(ExternalStorageServiceImpl.SEARCH_SERVICE);
        // The registry receives a one-element list tagged with the temporary trigger.
        groupIndexingRegistry.updateGroupModels(ImmutableList.of(builder.build()), RegistryUpdateTrigger.TEMPORARY_BI_COMMAND);
    }

    /**
     * At most one reload is attempted per call; the second lookup's result is returned whether or
     * not it succeeded.
     */
    private Optional<IndexableGroup> findIndexableGroup(String actionName) {
        Optional<IndexableGroup> indexableGroup = groupIndexingRegistry.findIndexableGroupByKey(SRSConstants.SRS_DEPLOYMENT);
        if (!indexableGroup.isPresent()) {
            // The level check skips building the debug message when debug logging is off.
            if (LOG.isDebugEnabled()) {
                LOG.debug("[Indexer] Attempting to reload the data model '%s' before executing action '%s'", SRSConstants.SRS_DEPLOYMENT, actionName);
            }
            dataModelReloader.reload(SRSConstants.SRS_DEPLOYMENT);
            indexableGroup = groupIndexingRegistry.findIndexableGroupByKey(SRSConstants.SRS_DEPLOYMENT);
            if (!indexableGroup.isPresent()) {
                LOG.warnForced("[Indexer] Unable to perform action '%s': SRS data model not found on this node. " +
                        "This might be an indicator of inter-node communication issues or actual lack of any SRS data model " +
                        "in 'System-BI-PublishedDataModel' class. " +
                        "Workarounds: publishing the data model again (if 'PlatformDefaultRules' present in the mentioned class) " +
                        "or calling 'pxResetSearchModel' fallback activity (warning: erases all data on SRS)", actionName);
            }
        }
        return indexableGroup;
    }

    private void sendCommandForClass(String className, Function<IndexableEntity, IndexingCommand> commandCreator) {
        // An entity counts only if its group name equals SRS_DEPLOYMENT; if several match, findAny
        // takes any one of them.
        Optional<IndexableEntity> entity = entityIndexingRegistry.findByClassName(className).stream()
                .filter(it -> SRSConstants.SRS_DEPLOYMENT.equals(it.getGroupName())).findAny();
        if (!entity.isPresent()) {
            LOG.warnForced("[Indexer] Unable to execute UI command: class '%s' is not a part of the SRS data model", className);
            return;
        }
        // The creator's result is cast to ControllerCommand, so every command type passed in must
        // also be a ControllerCommand or this throws ClassCastException.
        indexingController.sendCommand((ControllerCommand) commandCreator.apply(entity.get()));
    }

    private void repackApplication(IndexableGroup.Builder builder, IndexableGroup indexableGroup, String skipEntityName) {
        // The entity being re-added is skipped so the new definition replaces it instead of
        // appearing twice; the others are copied with their entity name, database class name and
        // direct property names.
        indexableGroup.getEntities().stream().filter(e -> !skipEntityName.equals(e.getEntityName())).forEach(e -> builder.entity(
                IndexableEntity.entity(e.getEntityName(), e.getDbClassName()).properties(e.getDirectStructure().getPropertyNames())
        ));
    }
}
