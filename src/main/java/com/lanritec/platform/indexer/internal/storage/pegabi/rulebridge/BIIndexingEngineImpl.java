/*
 * Bridges BI commands and status queries to the indexing engine. Start and cancel requests look up
 * an entity in the entity registry, or the group keyed by the app name in the group registry, wrap
 * it in the matching command and send it to the indexing controller. An unknown name is logged at
 * error level, and nothing is sent or thrown. The temporary-add methods build a group definition
 * and push it to the group registry with the TEMPORARY_BI_COMMAND trigger. Status queries go to
 * the progress service and the status info manager.
 */
package com.lanritec.platform.indexer.internal.storage.pegabi.rulebridge;

import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.EventBus;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.BICommandAPI;
import com.lanritec.belvarex.priv.biindexing.BIStatusAPI;
import com.lanritec.belvarex.priv.biindexing.BIStatusInfoAPI;
import com.lanritec.belvarex.priv.biindexing.EntityStatusInfo;
import com.lanritec.platform.indexer.engine.controller.command.CancelAppBatchIndexCmd;
import com.lanritec.platform.indexer.engine.controller.command.CancelEntityBatchIndexCmd;
import com.lanritec.platform.indexer.engine.controller.command.StartEntityBatchIndexCmd;
import com.lanritec.platform.indexer.engine.controller.command.StartGroupBatchIndexCmd;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseFacade;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.indexer.engine.model.registry.EntityIndexingRegistry;
import com.lanritec.platform.indexer.engine.model.registry.GroupIndexingRegistry;
import com.lanritec.platform.indexer.engine.model.registry.RegistryUpdateTrigger;
import com.lanritec.platform.indexer.engine.processing.status.StatusInfoManager;
import com.lanritec.platform.indexer.infrastructure.controller.IndexingController;
import com.lanritec.platform.indexer.internal.engine.model.JsonDataModelFactory;
import com.lanritec.platform.indexer.internal.engine.processing.status.IndexingProgressService;
import com.lanritec.platform.indexer.storage.pegabi.BIIndexingEngine;
import com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl;
import com.lanritec.platform.search.dispatcher.Indexing;

import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;

public class BIIndexingEngineImpl implements BIIndexingEngine, BICommandAPI, BIStatusAPI {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper LOG = new LogHelper(BIIndexingEngineImpl.class);

    // External services
    private final IndexingController indexingController;

    private final EntityIndexingRegistry entityIndexingRegistry;
    private final GroupIndexingRegistry groupIndexingRegistry;

    private final DatabaseFacade databaseFacade;

    private final IndexingProgressService indexingProgressService;

    private final StatusInfoManager statusInfoManager;

    private final EventBus indexingEventBus;

    @Inject
    public BIIndexingEngineImpl(final IndexingController indexingController,
                                final EntityIndexingRegistry entityIndexingRegistry,
                                final GroupIndexingRegistry groupIndexingRegistry,
                                final DatabaseFacade databaseFacade,
                                final IndexingProgressService indexingProgressService,
                                @Indexing final EventBus indexingEventBus,
                                final StatusInfoManager statusInfoManager) {

        // services
        this.indexingController = indexingController;
        this.entityIndexingRegistry = entityIndexingRegistry;
        this.groupIndexingRegistry = groupIndexingRegistry;

        this.databaseFacade = databaseFacade;
        this.indexingProgressService = indexingProgressService;

        this.statusInfoManager = statusInfoManager;
        // Only the event bus is checked here; a null one makes construction fail with
        // NullPointerException.
        this.indexingEventBus = Objects.requireNonNull(indexingEventBus);
    }

    /**
     * These getters return the instances given to the constructor, so callers share the same
     * controller, registries, bus and database facade as this engine.
     */
    @Override
    public IndexingController getIndexingController() {
        return indexingController;
    }

    @Override
    public EntityIndexingRegistry getEntityIndexingRegistry() {
        return entityIndexingRegistry;
    }

    @Override
    public GroupIndexingRegistry getGroupIndexingRegistry() {
        return groupIndexingRegistry;
    }

    @Override
    public EventBus getIndexingEventBus() {
        return this.indexingEventBus;
    }

    @Override
    public DatabaseFacade getDatabaseFacade() {
        return databaseFacade;
    }

    @Override
    public void startEntityBatchIndexing(final String appName, final String indexableEntity) {
        // The entity is found by the app name and the entity name together; when it is absent, the
        // request ends with an error log and no command.
        Optional<IndexableEntity> entity = entityIndexingRegistry.findIndexableEntity(appName, indexableEntity);
        if (entity.isPresent()) {
            indexingController.sendCommand(new StartEntityBatchIndexCmd(entity.get()));
        } else {
            LOG.error("Indexer error: unknown indexable entity '" + indexableEntity + "'");
        }
    }

    @Override
    public void startAppBatchIndexing(final String appName) {
        // The app name serves as the group key; an unknown key is logged and no command is sent,
        // so the caller gets no exception.
        Optional<IndexableGroup> group = groupIndexingRegistry.findIndexableGroupByKey(appName);
        if (group.isPresent()) {
            indexingController.sendCommand(new StartGroupBatchIndexCmd(group.get()));
        } else {
            LOG.error("Indexer error: unknown indexable group '" + appName + "'");
        }
    }

    @Override
    public void cancelEntityBatchIndexing(final String appName, final String indexableEntity) {
        // Cancellation resolves the entity the same way as start, so an entity unknown to the
        // registry cannot be cancelled and only leaves an error log.
        Optional<IndexableEntity> entity = entityIndexingRegistry.findIndexableEntity(appName, indexableEntity);
        if (entity.isPresent()) {
            indexingController.sendCommand(new CancelEntityBatchIndexCmd(entity.get()));
        } else {
            LOG.error("Indexer error: unknown indexable entity submitted for canceling '" + indexableEntity + "'");
        }
    }

    @Override
    public void cancelAppBatchIndexing(final String appName) {
        // Same lookup as startAppBatchIndexing, but it sends the cancel command for the whole
        // group.
        Optional<IndexableGroup> group = groupIndexingRegistry.findIndexableGroupByKey(appName);
        if (group.isPresent()) {
            indexingController.sendCommand(new CancelAppBatchIndexCmd(group.get()));
        } else {
            LOG.error("Indexer error: unknown indexable group submitted for canceling'" + appName + "'");
        }
    }

    @Override
    public void tempAddIndexableEntity(final String appName, final String entityName, final String className,
                                       final BiMap<String, String> properties) {
        // Re-add the group's other existing entities so they stay in the new group definition
        IndexableGroup.Builder builder = new IndexableGroup.Builder("model-without-db-representation", appName);
        Optional<IndexableGroup> currentApp = groupIndexingRegistry.findIndexableGroupByKey(appName);
        // The lambda reads currentApp.get(), which is the same group as its argument. For example,
        // if app A holds X and Y and entityName is Y, only X is copied here, so Y is not added
        // twice.
        currentApp.ifPresent(a -> this.repackApplication(builder, currentApp.get(), entityName));


        // Only the keys of the properties BiMap become property names; its values are not used.
        // The group is tagged with the BI storage service.
        builder.entity(IndexableEntity.entity(entityName, className).properties(properties.keySet()))
                .storageService(ExternalStorageServiceImpl.PEGA_BI);

        // A single group goes to the registry: the full definition for the app, holding the copied
        // entities plus the new one.
        groupIndexingRegistry.updateGroupModels(
                ImmutableList.of(builder.build()), RegistryUpdateTrigger.TEMPORARY_BI_COMMAND);

    }

    @Override
    public void tempAddIndexableApp(final String groupId, final String teamId, final String propertyDefJson) {
        // A new factory is created per call; it builds one group from groupId and propertyDefJson,
        // which is then pushed to the registry like the temporary entity path.
        final JsonDataModelFactory factory = new JsonDataModelFactory();
        final IndexableGroup group = factory.buildGroup(groupId, propertyDefJson);

        groupIndexingRegistry.updateGroupModels(ImmutableList.of(group), RegistryUpdateTrigger.TEMPORARY_BI_COMMAND);
        // The debug message is written only after the registry update returns, so it is skipped if
        // the update throws.
        LOG.debug("[Indexer] The data model for the group '" + groupId + "' has been created.");
    }

    // Fake builder for keeping old definition of properties in sync
    private void repackApplication(final IndexableGroup.Builder builder, final IndexableGroup indexableGroup,
                                   final String skipEntityName) {
        // Each copied entity keeps its name, its database class name and the property names of its
        // direct structure; the entity named skipEntityName is left out.
        indexableGroup.getEntities().stream()
                .filter(e -> !skipEntityName.equals(e.getEntityName()))
                .forEach(e -> builder.entity(IndexableEntity.entity(e.getEntityName(), e.getDbClassName())
                        .properties(e.getDirectStructure().getPropertyNames()))
                );
    }

    @Override
    public EntityStatusInfo getEntityStatus(final String appId, final String entityName) {
        // Progress for one entity comes straight from the progress service, looked up by app id
        // and entity name.
        return indexingProgressService.getIndexingProgress(appId, entityName);
    }

    @Override
    public BIStatusInfoAPI getBIStatusInfo(final String appId) {
        // The status info manager builds the status info from the app id on each call.
        return statusInfoManager.buildBIStatusInfo(appId);
    }

    @Override
    public void clearBIStatusInfo(final String appId) {
    }
}
