/*
 * Builds a status answer for a group straight from the registry, after reloading the data model.
 */
package com.lanritec.platform.indexer.internal.engine.processing.status;

import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.BIStatusInfoAPI;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.management.DataModelReloader;
import com.lanritec.platform.indexer.engine.model.registry.GroupIndexingRegistry;
import com.lanritec.platform.indexer.engine.processing.status.StatusInfoManager;

import java.util.stream.Collectors;

import javax.inject.Inject;

/**
 * {@link StatusInfoManager} of JUnit mode. Queues run synchronously there, so no indexing is ever
 * in progress and no index status rows or BI index statistics exist: the status carries the
 * group's entities and categories with an empty status map, and is not built further against the
 * BI storage.
 */
public class StatusInfoManagerSimulator implements StatusInfoManager {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final GroupIndexingRegistry registry;
    private final DataModelReloader dataModelReloader;

    @Inject
    public StatusInfoManagerSimulator(GroupIndexingRegistry registry, DataModelReloader dataModelReloader) {
        this.registry = registry;
        this.dataModelReloader = dataModelReloader;
    }

    @Override
    public BIStatusInfoAPI buildBIStatusInfo(String appId) {
        // Reloads before the lookup so the registry reflects the application's current data model.
        dataModelReloader.reload(appId);
        // The first map goes from database class name to entity name, the last from entity name to
        // category name, and the middle status map is always empty. Both collectors throw
        // IllegalStateException when two entities share a key, so these names must be unique
        // within the group. An application with no registered group gets three empty maps.
        return registry.findIndexableGroupByKey(appId)
                .map(group -> new BIStatusInfoAPI(
                        group.getEntities().stream()
                                .collect(Collectors.toMap(IndexableEntity::getDbClassName, IndexableEntity::getEntityName)),
                        ImmutableMap.of(),
                        group.getEntities().stream()
                                .collect(Collectors.toMap(IndexableEntity::getEntityName, e -> e.getCategoryType().getName()))))
                .orElse(new BIStatusInfoAPI(ImmutableMap.of(), ImmutableMap.of(), ImmutableMap.of()));
    }
}
