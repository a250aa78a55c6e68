/*
 * Declares rule cache management. It reads summaries, clears and enables caches on one node or on
 * all nodes, and clears a named cache. It reads cache detail and per-rule-type summaries, and
 * produces three reports as bytes. The nested enum ties reads to pzCacheObserver and changes to
 * pzCacheAdministrator, adding pzClusterAdministrator for the all-nodes forms.
 */
package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementBytesResult;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

public interface IRuleCacheManagementAPI {

  static final String COPYRIGHT = "Copyright (c) 2016  Pegasystems Inc.";
  static final String VERSION = ModuleVersion.register("$Id: IRuleCacheManagementAPI.java"
      + " 0 2019-10-10 14:59:46Z - $");


  public PegaManagementStringResult getSummary(String nodeId);

  /**
   * Node-scoped form; clearCacheOnAllNodes below takes no node and needs the extra cluster
   * privilege.
   */
  public PegaManagementStringResult clearCache(String nodeId);

  public PegaManagementStringResult clearCacheOnAllNodes();

  public PegaManagementStringResult enableCache(String nodeId);

  public PegaManagementStringResult enableCacheOnAllNodes();

  /**
   * Overload taking a cellId and a cache name instead of a node ID; both clearCache overloads
   * share the single clearCache enum constant.
   */
  public PegaManagementStringResult clearCache(String cellId, String cacheName);

  /**
   * Shares the clearCacheOnAllNodes enum constant with the no-argument form, so both need
   * pzClusterAdministrator.
   */
  public PegaManagementStringResult clearCacheOnAllNodes(String cacheName);

  /**
   * Needs both a rule type and a rule name, on top of the node ID.
   */
  public PegaManagementStringResult getRuleCacheDetail(String nodeId, String ruleType,
      String ruleName);

  /**
   * The three report methods return PegaManagementBytesResult, while the other methods return
   * string results.
   */
  public PegaManagementBytesResult getRuleResolutionReport(String nodeId);

  public PegaManagementBytesResult getInstanceCacheReport(String nodeId);

  public PegaManagementBytesResult getRuleIdentitiesReport(String nodeId);

  public PegaManagementStringResult getCacheSummaryForRuleType(String nodeId, String ruleType);

  public enum RuleCacheMgmt implements SystemOperation {

    getSummary("pzCacheObserver"), clearCache("pzCacheAdministrator"),
    clearCacheOnAllNodes("pzCacheAdministrator", "pzClusterAdministrator"),
    getRuleCacheDetail("pzCacheObserver"), getCacheSummaryForRuleType("pzCacheObserver"),
    getRuleResolutionReport("pzCacheObserver"), enableCache("pzCacheAdministrator"),
    enableCacheOnAllNodes("pzCacheAdministrator", "pzClusterAdministrator"),
    getInstanceCacheReport("pzCacheObserver"),
    getRuleIdentitiesReport("pzCacheObserver");


    String mPrivilegeName;
    /**
     * Set only for clearCacheOnAllNodes and enableCacheOnAllNodes, to pzClusterAdministrator; null
     * for the other constants.
     */
    String mClusterPrivilegeName;

    private static final String CACHE_ADMIN_PRIVILEGE = "pzCacheAdministrator";
    private static final String CACHE_OBSERVER_PRIVILEGE = "pzCacheObserver";

    RuleCacheMgmt(String privilegeName) {

      mPrivilegeName = privilegeName;
      mClusterPrivilegeName = null;
    }

    /**
     * Used by the two all-nodes constants, which need a cluster privilege as well.
     */
    RuleCacheMgmt(String privilegeName, String clusterPrivilegeName) {

      mPrivilegeName = privilegeName;
      mClusterPrivilegeName = clusterPrivilegeName;
    }

    @Override
    public String getPrivilegeName() {

      return mPrivilegeName;
    }

    @Override
    public String getClusterPrivilegeName() {
      return mClusterPrivilegeName;
    }
  }
}
