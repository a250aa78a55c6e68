/*
 * Builds a status map for one group: each registered entity of the group whose stored progress
 * resolves to IN_PROGRESS is listed under its database class name with PROCESSING_ENTITY. Entities
 * in any other state are left out, and a group id the registry does not know gives an empty map.
 */
package com.lanritec.platform.indexer.internal.engine.processing.status;

import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.IndexingStatusType;
import com.lanritec.belvarex.priv.biindexing.IndxingStatus;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.registry.GroupIndexingRegistry;
import com.lanritec.platform.indexer.engine.processing.status.IndexStatusCreator;

import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

/**
 * It combines information about registered indexable entities and data stored in {@link IndexingProgressService}
 * service to produce the conjured index status DTO.
 *
 */
public class IndexStatusCreatorImpl implements IndexStatusCreator {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final GroupIndexingRegistry registry;
    private final IndexingProgressService indexingProgressService;

    @Inject
    public IndexStatusCreatorImpl(final GroupIndexingRegistry registry,
                                  final IndexingProgressService indexingProgressService) {
        this.registry = registry;
        this.indexingProgressService = indexingProgressService;
    }

    @Override
    public Map<String, IndxingStatus> createIndexingStatus(final String groupId) {
        // Progress comes from IndexingProgressService, which wraps database failures in a
        // PRRuntimeException and resolves an entity with no stored progress to status NEW, so such
        // an entity is filtered out. Two matching entities sharing a database class name would
        // make Collectors.toMap throw an IllegalStateException.
        return registry.findIndexableGroupByKey(groupId).map(
            group -> group.getEntities().stream().filter(entity -> null != indexingProgressService.getIndexingProgress(groupId, entity.getEntityName()))
                .filter(
                    entity -> IndexingStatusType.IN_PROGRESS.equals(indexingProgressService.getIndexingProgress(groupId, entity.getEntityName()).getStatus()))
                .collect(Collectors.toMap(IndexableEntity::getDbClassName, entity -> IndxingStatus.PROCESSING_ENTITY)))
            .orElseGet(ImmutableMap::of);
    }
}
