/*
 * Builds the status shown for an application's batch indexing. It starts from a class-to-entity
 * map and a map of entities currently being indexed or canceled. From these it derives app-wide
 * progress flags, then the state and label of the app-level index control button, then one
 * EntityIndexingStatus per class with its own button state and document count. buildAppLevelStatus
 * runs these steps in that order, and each later step reads the results of the earlier ones.
 * Document counts come from index statistics fetched through the REST client and parsed by
 * EntityStatsParser. The getters report results only after buildAppLevelStatus has run.
 */
package com.lanritec.belvarex.priv.biindexing;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.lanritec.belvarex.priv.biindexing.BIConstants.CANCELING;
import static com.lanritec.belvarex.priv.biindexing.BIConstants.CANCEL_ALL;
import static com.lanritec.belvarex.priv.biindexing.BIConstants.RE_INDEX_ALL;

public class BIStatusInfoAPI
{

    public static final String COPYRIGHT = "Copyright (c) 2019  Pegasystems Inc.";

    public static final String VERSION = ModuleVersion
            .register("$Id: BIStatusInfoAPI.java 0 2019-10-10 14:59:41Z - $");

    public final static LogHelper LOG = new LogHelper(BIStatusInfoAPI.class);

    /**
     * Class name to entity name, stored as an ImmutableMap that keeps the source's iteration order
     * and rejects null keys or values.
     */
    private Map<String, String> classEntityMap;

    /**
     * Entity name to its current indexing status, held by reference to the caller's map; an entity
     * absent from it is treated as idle.
     */
    private Map<String, IndxingStatus> entityVsStatusMap;

    private List<EntityIndexingStatus> litsOfEntityIndexingStatus;

    /**
     * Filled from the index statistics; entities the statistics omit count as 0 in
     * getDocCountForEntity.
     */
    private Map<String, Long> entityVSDocCount;

    private boolean indexingAndCancelingNotInProgress;

    private boolean entityLevelIndexingOrCancelingInProgress;

    private boolean appLevelIndexingInProgress;

    private boolean appLevelCancelingInProgress;

    private boolean enableAppIndexControlButton;

    private String labelForAppIndexControlButton;

	private PegaAPI pega;

    public BIStatusInfoAPI(Map<String, String> classEntityMap, Map<String, IndxingStatus> entityVsStatusMap) {
        this.classEntityMap = ImmutableMap.copyOf(classEntityMap);
        this.entityVsStatusMap = entityVsStatusMap;
        this.indexingAndCancelingNotInProgress = true;
        this.entityLevelIndexingOrCancelingInProgress = false;
        this.appLevelIndexingInProgress = false;
        this.appLevelCancelingInProgress = false;
    }

    /**
     * Order matters: the button flags read the progress flags from buildIndexingStatus, and each
     * EntityIndexingStatus built last reads both those flags and the document counts.
     */
    public void buildAppLevelStatus() {
        log();
        buildIndexingStatus();
        buildFlagsForButton();
        buildEntityLevelStatus();
    }

    private void log()
    {
        if (!LOG.isDebugEnabled()) {
            return;
        }
        LOG.debug("Class Vs Entity Map : \n" + classEntityMap);
        LOG.debug("Entity Vs Status Map : \n" + entityVsStatusMap);
    }

    private void buildEntityDocCountMap() {
        // Stores the resolved API in the field, so later calls reuse it instead of looking it up
        // on the thread again.
        pega = getPegaAPI();
        ClipboardPage entityStats = pega.getBIRestConnectAPI().getBIIndexStats();
        parseEntityStats(entityStats);
    }

    @VisibleForTesting
    void setPegaAPI(PegaAPI pega) {
        this.pega = pega;
    }

    private PegaAPI getPegaAPI() {
        // A value injected through the test setter takes precedence; otherwise the public API of
        // the current thread is cast and used.
        return pega == null ? (PegaAPI)ThreadContainer.get().getPublicAPI() : pega;
    }

    private void parseEntityStats(ClipboardPage entityStats) {
        EntityStatsParser entityStatsParser = new EntityStatsParser();
        entityVSDocCount = entityStatsParser.parseEntityStats(entityStats);

    }

    /**
     * Relies on buildAppLevelStatus having filled entityVSDocCount; EntityIndexingStatus calls
     * this while that build is still running.
     */
    public Long getDocCountForEntity(String entity) {
        Long docCount = entityVSDocCount.get(entity);
        // Defaults to 0 when no count is available for the entity.
        docCount = docCount == null ? 0 : docCount;

        return docCount;
    }

    private void buildEntityLevelStatus() {
        buildEntityDocCountMap();
        // A new list is made on each build, so repeated builds do not add duplicate entries; its
        // order follows classEntityMap.
        this.litsOfEntityIndexingStatus = new ArrayList<>();
        for (Map.Entry<String,String> entry : classEntityMap.entrySet()) {
            String className = entry.getKey();
            String entityName = entry.getValue();
            EntityIndexingStatus entityIndexingStatus = new EntityIndexingStatus(this, className, entityName);
            entityIndexingStatus.buildEntityStatus();
            litsOfEntityIndexingStatus.add(entityIndexingStatus);
        }
    }

    /**
     * Branches are checked in order and the first match wins: with one entity PROCESSING_APP and
     * another PROCESSING_ENTITY the button is enabled as Cancel All, while with only
     * PROCESSING_ENTITY entries it is disabled but keeps the Re Index All label.
     */
    private void buildFlagsForButton() {
        // When no entities are in progress, we can enable the index control button
        // with 'Re Index All' label
        if (indexingAndCancelingNotInProgress) {
            enableAppIndexControlButton = true;
            labelForAppIndexControlButton = RE_INDEX_ALL;

        } else if (appLevelIndexingInProgress & !appLevelCancelingInProgress) {
            // When 'Re Index All' is performed and 'Cancel All' was not yet performed,
            // we can enable the index control button as
            // 'Cancel All'
            enableAppIndexControlButton = true;
            labelForAppIndexControlButton = CANCEL_ALL;
        } else if (appLevelCancelingInProgress & !appLevelIndexingInProgress) {
            // If 'Cancel All' is performed from the app level, then we disable
            // indexControl button and set the label as 'Canceling'.
            enableAppIndexControlButton = false;
            labelForAppIndexControlButton = CANCELING;
        } else if (appLevelCancelingInProgress & appLevelIndexingInProgress) {
            // If app level indexing and canceling are both in progress, then we disable
            // indexControl button and set the label as 'Canceling'.
            enableAppIndexControlButton = false;
            labelForAppIndexControlButton = CANCELING;
        } else if (entityLevelIndexingOrCancelingInProgress) {
            // Reached only when entity-level work runs with no app-level work, so the app button
            // stays off until those entities finish.
            enableAppIndexControlButton = false;
            labelForAppIndexControlButton = RE_INDEX_ALL;
        }
    }

    private void buildIndexingStatus() {
        for (Map.Entry<String,String> entry : classEntityMap.entrySet()) {
            String entityName = entry.getValue();
            // Every entity with an entry in entityVsStatusMap is being indexed or canceled,
            // either from the Entity level or from the App level.
            if (entityVsStatusMap.containsKey(entityName)) {
                IndxingStatus entityStatus = entityVsStatusMap.get(entityName);
                indexingAndCancelingNotInProgress = false;
                // One entity sets at most one of these flags, but flags from different entities
                // combine, which is how both app flags can be true together.
                if (entityStatus.equals(IndxingStatus.PROCESSING_ENTITY)
                        || entityStatus.equals(IndxingStatus.CANCELLING_ENTITY)) {
                    entityLevelIndexingOrCancelingInProgress = true;
                }
                if (entityStatus.equals(IndxingStatus.PROCESSING_APP)) {
                    appLevelIndexingInProgress = true;
                }
                if (entityStatus.equals(IndxingStatus.CANCELLING_APP)) {
                    appLevelCancelingInProgress = true;
                }
            }
        }
    }

    public boolean isIndexingAndCancelingNotInProgress() {
        return indexingAndCancelingNotInProgress;
    }

    public boolean isEntityLevelIndexingOrCancelingInProgress() {
        return entityLevelIndexingOrCancelingInProgress;
    }

    public boolean isAppLevelIndexingInProgress() {
        return appLevelIndexingInProgress;
    }

    public boolean isAppLevelCancelingInProgress() {
        return appLevelCancelingInProgress;
    }

    public boolean enableAppIndexControlButton() {
        return enableAppIndexControlButton;
    }

    public String getLabelForIndexControlButton() {
        return labelForAppIndexControlButton;
    }

    public long getTotalDocCount() {
        // Sums the counts of every entity in the statistics, including ones not in classEntityMap;
        // an empty map gives 0.
        return entityVSDocCount.values().stream().mapToLong(docCount -> docCount).sum();
    }

    public List<EntityIndexingStatus> getLitsOfEntityIndexingStatus() {
        return litsOfEntityIndexingStatus;
    }

    public Map<String, IndxingStatus> getEntityVsStatusMap() {
        return entityVsStatusMap;
    }

}
