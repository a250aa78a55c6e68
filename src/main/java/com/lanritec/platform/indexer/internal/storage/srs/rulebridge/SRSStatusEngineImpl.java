/*
 * Builds the indexing status report for the SRS deployment group by combining three sources:
 * per-entity progress from the progress service, storage statistics in megabytes from the
 * statistics client, and the group's entity list from the registry. getIndexingStatus fetches the
 * storage map, prepares one empty map per displayed category, then fills each with a status object
 * for every concrete entity in that category. Entities are added in name order, and the category
 * maps are wrapped in category status objects. The displayed-category list is read once at
 * construction and drives both the filtering and the shape of the result. Single-entity progress
 * and the incremental queue status are plain delegations.
 */
package com.lanritec.platform.indexer.internal.storage.srs.rulebridge;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.CategoryStatusInfo;
import com.lanritec.belvarex.priv.biindexing.EntityStatusInfo;
import com.lanritec.belvarex.priv.biindexing.IndexingStatusAPI;
import com.lanritec.belvarex.priv.biindexing.IndexingStatusInfo;
import com.lanritec.belvarex.priv.biindexing.StorageUsage;
import com.lanritec.platform.indexer.engine.facade.queue.QueueProcessorManager;
import com.lanritec.platform.indexer.engine.model.CategoryType;
import com.lanritec.platform.indexer.engine.model.EntityType;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.indexer.engine.model.registry.GroupIndexingRegistry;
import com.lanritec.platform.indexer.engine.processing.status.RemainingTimeGenerator;
import com.lanritec.platform.indexer.internal.engine.processing.status.IndexingProgressService;
import com.lanritec.platform.indexer.internal.infrastructure.toolset.Mappers;
import com.lanritec.platform.indexer.internal.storage.srs.SRSConstants;
import com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl;
import com.lanritec.platform.search.dispatcher.Indexing;
import com.lanritec.platform.search.saas.statistics.SAASStatisticsClient;
import com.lanritec.platform.search.saas.statistics.StorageUnit;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;

public class SRSStatusEngineImpl
implements IndexingStatusAPI {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper logger = new LogHelper(SRSStatusEngineImpl.class);
    /**
     * Handed to the statistics client as its class filter; the value is null.
     */
    private static final Set<String> NO_CLASSES_FILTER = null;
    private final GroupIndexingRegistry groupIndexingRegistry;
    private final IndexingProgressService indexingProgressService;
    private final SAASStatisticsClient saasStatisticsClient;
    private final RemainingTimeGenerator remainingTimeGenerator;
    private final QueueProcessorManager incrementalQueueManager;
    /**
     * Read once at construction, so every report uses the same categories: they decide which
     * category keys exist and which entities are kept.
     */
    private final List<CategoryType> displayedCategories;

    @Inject
    public SRSStatusEngineImpl(GroupIndexingRegistry groupIndexingRegistry, IndexingProgressService indexingProgressService, SAASStatisticsClient saasStatisticsClient, RemainingTimeGenerator remainingTimeGenerator, @Indexing.Incremental QueueProcessorManager incrementalQueueManager) {
        this.groupIndexingRegistry = groupIndexingRegistry;
        this.indexingProgressService = indexingProgressService;
        this.saasStatisticsClient = saasStatisticsClient;
        this.remainingTimeGenerator = remainingTimeGenerator;
        this.incrementalQueueManager = incrementalQueueManager;
        this.displayedCategories = CategoryType.getDisplayedCategories();
    }

    @Override
    public EntityStatusInfo getEntityStatus(String entityName) {
        // Unlike getIndexingStatus, this applies no category or entity-type filter; any name is
        // passed straight to the progress service for the SRS deployment group.
        return this.indexingProgressService.getIndexingProgress(SRSConstants.SRS_DEPLOYMENT, entityName);
    }

    @Override
    public String getIncrementalQueueStatus() {
        return this.incrementalQueueManager.fetchQueueStatus(ExternalStorageServiceImpl.SEARCH_SERVICE);
    }

    @Override
    public Map<String, CategoryStatusInfo> getIndexingStatus() {
        // Storage statistics are fetched first, in one request for the whole report, and looked up
        // per entity afterwards.
        Map<String, StorageUsage> storageUsage = this.createStorageUsageMap();
        Map<String, Map<String, IndexingStatusInfo>> statusMap = this.createEmptyStatusInfo();
        Optional<IndexableGroup> deployment = this.getIndexableGroup();
        // If the group is missing, nothing is added, and every displayed category still appears in
        // the result with an empty entity map.
        deployment.ifPresent(indexableGroup -> indexableGroup.getEntities().stream()
                .filter(e -> this.displayedCategories.contains(e.getCategoryType()))
                .filter(e -> EntityType.CONCRETE.equals(e.getEntityType()))
                .sorted(Comparator.comparing(IndexableEntity::getEntityName))
                .forEach(e -> statusMap.get(e.getCategoryType().getName()).put(e.getEntityName(), this.createStatusInfo(e, storageUsage.get(e.getEntityName())))));
        return Mappers.mapRepacked(this.displayedCategories, CategoryType::getName, category -> new SRSCategoryStatusInfo(category, statusMap.get(category.getName())));
    }

    private String extractEntityName(IndexableEntity e) {
        // Names starting with "@" are shown by their label; all others by their name.
        return this.isVirtualEntity(e) ? e.getEntityLabel() : e.getEntityName();
    }

    private boolean isVirtualEntity(IndexableEntity e) {
        return e.getEntityName().startsWith("@");
    }

    private Map<String, StorageUsage> createStorageUsageMap() {
        // Keyed by original name so the entity-name lookup in getIndexingStatus can match it;
        // Collectors.toMap throws IllegalStateException if two statistics share an original name.
        return this.saasStatisticsClient.getStatistics(NO_CLASSES_FILTER, StorageUnit.MB).stream().collect(Collectors.toMap(StorageUsage::getOriginalName, Function.identity()));
    }

    private Map<String, Map<String, IndexingStatusInfo>> createEmptyStatusInfo() {
        // Each category gets its own new LinkedHashMap, so entities of different categories never
        // share a map.
        return Mappers.mapRepacked(this.displayedCategories, CategoryType::getName, it -> new LinkedHashMap<>());
    }

    private IndexingStatusInfo createStatusInfo(IndexableEntity indexableEntity, StorageUsage storageUsage) {
        // Progress is queried per entity here, and its progress value also feeds the
        // remaining-time estimate, so the status and the estimate come from the same reading.
        EntityStatusInfo status = this.indexingProgressService.getIndexingProgress(SRSConstants.SRS_DEPLOYMENT, indexableEntity.getEntityName());
        return SRSIndexingStatusInfo.builder(indexableEntity).label(this.extractEntityName(indexableEntity)).status(status).storageUsage(storageUsage).remainingTime(this.remainingTimeGenerator.findRemainingTime(status.getProgress())).build();
    }

    private Optional<IndexableGroup> getIndexableGroup() {
        Optional<IndexableGroup> indexableGroup = this.groupIndexingRegistry.findIndexableGroupByKey(SRSConstants.SRS_DEPLOYMENT);
        // A missing group is only logged, not thrown; the caller then reports empty categories.
        if (!indexableGroup.isPresent()) {
            logger.error("SRS Indexing error: missing indexable group for SRS: %s", SRSConstants.SRS_DEPLOYMENT);
        }
        return indexableGroup;
    }
}
