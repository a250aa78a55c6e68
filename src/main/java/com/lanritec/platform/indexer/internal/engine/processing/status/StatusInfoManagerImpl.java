package com.lanritec.platform.indexer.internal.engine.processing.status;

import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.BIStatusInfoAPI;
import com.lanritec.belvarex.priv.biindexing.IndxingStatus;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.indexer.engine.model.management.DataModelReloader;
import com.lanritec.platform.indexer.engine.model.registry.GroupIndexingRegistry;
import com.lanritec.platform.indexer.engine.processing.status.IndexStatusCreator;
import com.lanritec.platform.indexer.engine.processing.status.StatusInfoManager;

import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

/**
 * Implementation of {@link StatusInfoManager} for Pega search
 */
public class StatusInfoManagerImpl implements StatusInfoManager {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    public static final LogHelper LOG = new LogHelper(StatusInfoManagerImpl.class);

    private final GroupIndexingRegistry registry;
    private final DataModelReloader dataModelReloader;
    private final IndexStatusCreator indexStatusCreator;

    @Inject
    public StatusInfoManagerImpl(GroupIndexingRegistry registry,
                                 DataModelReloader dataModelReloader,
                                 IndexStatusCreator indexStatusCreator) {
        this.registry = registry;
        this.dataModelReloader = dataModelReloader;
        this.indexStatusCreator = indexStatusCreator;
    }

    /**
     * Builds the {@code BIStatusInfoAPI} for the given application.
     * @param appId The application id for which reporting is required
     * @return The {@code BIStatusInfoAPI} containing the {@code com.lanritec.belvarex.priv.biindexing.IndxingStatus} objects
     */
    @Override
    public BIStatusInfoAPI buildBIStatusInfo(String appId) {
        // The data model is reloaded before statuses are built, so the group and entity lookups
        // below see the current model for this application.
        dataModelReloader.reload(appId);
        Map<String, IndxingStatus> entityVsStatusMap = indexStatusCreator.createIndexingStatus(appId);
        final BIStatusInfoAPI statusInfoAPI = createBIStatusInfoAPI(appId, entityVsStatusMap);
        // The application-level status is computed only after the per-entity status map has been
        // handed to the API object.
        statusInfoAPI.buildAppLevelStatus();
        return statusInfoAPI;
    }

    /**
     * Creates an instance of {@code BIStatusInfoAPI} for a given appId
     * @param appId The application id
     * @param entityVsStatusMap The map with class name vs. {@code com.lanritec.belvarex.priv.biindexing.IndxingStatus} object
     * @return The {@code BIStatusInfoAPI} interface
     */
    BIStatusInfoAPI createBIStatusInfoAPI(String appId,
                                          Map<String, IndxingStatus> entityVsStatusMap) {
        // An appId with no registered group yields an API built from three empty maps, and the
        // computed status map is dropped.
        return registry.findIndexableGroupByKey(appId)
                .map(group -> new BIStatusInfoAPI(getClassEntityMap(group),
                        entityVsStatusMap, getEntityCategoryMap(group)))
                .orElse(new BIStatusInfoAPI(ImmutableMap.of(),
                        ImmutableMap.of(), ImmutableMap.of()));
    }

    /**
     * Builds a map of class name vs entity name for an {@code IndexableGroup}
     * @param group The {@code IndexableGroup}
     * @return A map object of key class name and value entity name
     */
    Map<String, String> getClassEntityMap(IndexableGroup group) {
        // Collectors.toMap throws IllegalStateException on a duplicate key, so two entities
        // sharing a database class name make the whole build fail.
        return group.getEntities().stream()
                .collect(Collectors.toMap(IndexableEntity::getDbClassName, IndexableEntity::getEntityName));
    }

    /**
     * Builds a map of entity name vs category type for an {@code IndexableGroup}
     * @param indexableGroup The {@code IndexableGroup}
     * @return A map object of key entity name and value corresponding category type string
     */
    private Map<String, String> getEntityCategoryMap(IndexableGroup indexableGroup) {
        // Two entities with the same entity name also make toMap throw, and a null category name
        // makes it throw a NullPointerException.
        return indexableGroup.getEntities().stream()
                .collect(Collectors.toMap(IndexableEntity::getEntityName,
                        e -> e.getCategoryType().getName()));
    }
}
