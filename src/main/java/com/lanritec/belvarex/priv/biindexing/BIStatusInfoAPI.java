/*
 * Turns a class-to-entity map and an entity-to-status map into what an indexing control screen
 * shows: app-level and entity-level progress flags, the enabled state and label of the app-wide
 * button, and one EntityIndexingStatus per class. buildAppLevelStatus must be called first; it
 * sets the flags, derives the button from them, then fetches document counts over the BI REST API
 * and builds the per-entity statuses. Until then the doc-count map and the status list are null,
 * so getTotalDocCount and getDocCountForEntity throw and getLitsOfEntityIndexingStatus returns
 * null.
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
import java.util.Map.Entry;

public class BIStatusInfoAPI
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  public static final LogHelper LOG = new LogHelper(BIStatusInfoAPI.class);
  private Map<String, String> classEntityMap;
  private Map<String, IndxingStatus> entityVsStatusMap;
  private List<EntityIndexingStatus> litsOfEntityIndexingStatus;
  private Map<String, Long> entityVSDocCount;
  private Map<String, String> entityCategories;
  private boolean indexingAndCancelingNotInProgress;
  private boolean entityLevelIndexingOrCancelingInProgress;
  private boolean appLevelIndexingInProgress;
  private boolean appLevelCancelingInProgress;
  private boolean enableAppIndexControlButton;
  private String labelForAppIndexControlButton;
  private PegaAPI pega;


  /**
   * Class and category maps are copied into Guava immutable maps, which reject null keys and
   * values; the status map is kept by reference, so later changes the caller makes to it are seen
   * by buildIndexingStatus.
   */
  public BIStatusInfoAPI(Map<String, String> pClassEntityMap, Map<String, IndxingStatus> pentityVsStatusMap, Map<String, String> pCategoryVsEntityMap)
  {
    this.classEntityMap = ImmutableMap.copyOf(pClassEntityMap);
    this.entityVsStatusMap = pentityVsStatusMap;
    this.indexingAndCancelingNotInProgress = true;
    this.entityLevelIndexingOrCancelingInProgress = false;
    this.appLevelIndexingInProgress = false;
    this.appLevelCancelingInProgress = false;
    this.entityCategories = ImmutableMap.copyOf(pCategoryVsEntityMap);
  }

  /**
   * buildFlagsForButton needs the flags buildIndexingStatus sets, so that order is fixed. Flags
   * are only ever switched one way and never reset, so a second call keeps whatever the first call
   * set.
   */
  public void buildAppLevelStatus()
  {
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
    LOG.debug("Class Vs Entity Map : \n" + this.classEntityMap);
    LOG.debug("Entity Vs Status Map : \n" + this.entityVsStatusMap);
  }

  private void buildEntityDocCountMap()
  {
    // Stores the resolved API in the field, so later builds reuse it instead of asking the thread
    // container again.
    this.pega = getPegaAPI();
    ClipboardPage entityStats = this.pega.getBIRestConnectAPI().getBIIndexStats();
    parseEntityStats(entityStats);
  }
  
  @VisibleForTesting
  void setPegaAPI(PegaAPI pega) {
    this.pega = pega;
  }

  /**
   * An API injected through setPegaAPI wins; otherwise the current thread's public API is used,
   * cast to PegaAPI.
   */
  private PegaAPI getPegaAPI() {
    return this.pega == null ? (PegaAPI) ThreadContainer.get().getPublicAPI() : this.pega;
  }

  private void parseEntityStats(ClipboardPage entityStats) {
    EntityStatsParser  entityStatsParser = new EntityStatsParser();
    this.entityVSDocCount = entityStatsParser.parseEntityStats(entityStats);
  }

  /**
   * Gives 0 rather than null for an entity that has no count; for example, stats that list only
   * entity A return 0 for entity B.
   */
  public Long getDocCountForEntity(String entity) {
    Long docCount = this.entityVSDocCount.get(entity);
    docCount = Long.valueOf(docCount == null ? 0L : docCount.longValue());
    return docCount;
  }

  private void buildEntityLevelStatus() {
    buildEntityDocCountMap();
    this.litsOfEntityIndexingStatus = new ArrayList();
    for (Entry<String, String> entry : this.classEntityMap.entrySet()) {
      String className = entry.getKey();
      String entityName = entry.getValue();
      EntityIndexingStatus entityIndexingStatus = new EntityIndexingStatus(this, className, entityName);
      entityIndexingStatus.buildEntityStatus();
      this.litsOfEntityIndexingStatus.add(entityIndexingStatus);
    }
  }

  /**
   * Branches are tried in order, so app-level states win over entity-level ones. Example: statuses
   * {A: ProcessingApp, B: ProcessingEntity} set both the app-indexing and entity-level flags, and
   * the second branch gives an enabled "Cancel All". If every mapped entity has status Invalid, no
   * branch matches, and the button stays disabled with a null label.
   */
  private void buildFlagsForButton() {
    if (this.indexingAndCancelingNotInProgress) {
      this.enableAppIndexControlButton = true;
      this.labelForAppIndexControlButton = "Re Index All";
    } else if ((this.appLevelIndexingInProgress) & (!this.appLevelCancelingInProgress)) {
      this.enableAppIndexControlButton = true;
      this.labelForAppIndexControlButton = "Cancel All";
    } else if ((this.appLevelCancelingInProgress) & (!this.appLevelIndexingInProgress)) {
      this.enableAppIndexControlButton = false;
      this.labelForAppIndexControlButton = "Canceling";
    } else if ((this.appLevelCancelingInProgress) & (this.appLevelIndexingInProgress)) {
      this.enableAppIndexControlButton = false;
      this.labelForAppIndexControlButton = "Canceling";
    } else if (this.entityLevelIndexingOrCancelingInProgress) {
      this.enableAppIndexControlButton = false;
      this.labelForAppIndexControlButton = "Re Index All";
    }
  }

  /**
   * Only entities that appear as values in the class map are counted. Any status entry for such an
   * entity, even Invalid, clears the not-in-progress flag, and each flag ends up true if any one
   * entity sets it.
   */
  private void buildIndexingStatus()
  {
    for (Entry<String, String> entry : this.classEntityMap.entrySet())
    {
      String entityName = entry.getValue();
      if (this.entityVsStatusMap.containsKey(entityName))
      {
        IndxingStatus entityStatus = this.entityVsStatusMap.get(entityName);
        
        this.indexingAndCancelingNotInProgress = false;
        if ((entityStatus.equals(IndxingStatus.PROCESSING_ENTITY)) || (entityStatus.equals(IndxingStatus.CANCELLING_ENTITY)))
        {
          this.entityLevelIndexingOrCancelingInProgress = true;
        }
        if (entityStatus.equals(IndxingStatus.PROCESSING_APP)) {
          this.appLevelIndexingInProgress = true;
        }
        if (entityStatus.equals(IndxingStatus.CANCELLING_APP)) {
          this.appLevelCancelingInProgress = true;
        }
      }
    }
  }

  public boolean isIndexingAndCancelingNotInProgress() {
    return this.indexingAndCancelingNotInProgress;
  }

  public boolean isEntityLevelIndexingOrCancelingInProgress() {
    return this.entityLevelIndexingOrCancelingInProgress;
  }

  public boolean isAppLevelIndexingInProgress() {
    return this.appLevelIndexingInProgress;
  }

  public boolean isAppLevelCancelingInProgress() {
    return this.appLevelCancelingInProgress;
  }

  public boolean enableAppIndexControlButton() {
    return this.enableAppIndexControlButton;
  }

  public String getLabelForIndexControlButton() {
    return this.labelForAppIndexControlButton;
  }
  
  /**
   * Adds up every count the parsed BI stats hold, including entities that are not in the class
   * map.
   */
  public long getTotalDocCount() {
    return this.entityVSDocCount.values().stream().mapToLong(docCount -> docCount).sum();
  }

  public List<EntityIndexingStatus> getLitsOfEntityIndexingStatus() {
    return this.litsOfEntityIndexingStatus;
  }

  public Map<String, IndxingStatus> getEntityVsStatusMap() {
    return this.entityVsStatusMap;
  }

  public Map<String, String> getEntityCategories() {
    return this.entityCategories;
  }



}
