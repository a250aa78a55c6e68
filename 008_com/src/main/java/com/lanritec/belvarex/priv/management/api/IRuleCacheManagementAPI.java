package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementBytesResult;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;

/**
 * Reads and changes the rule cache, either on one node given by its id or on all active nodes in
 * the cluster. The three report methods return byte arrays that can be read as UTF-8 text.
 * clearCache and clearCacheOnAllNodes are each overloaded: the version without a cache argument
 * clears the whole rule cache, while the version with one clears only the region or cache named.
 */
public interface IRuleCacheManagementAPI
{
  /**
   * Registered with ModuleVersion when the interface is first initialized. The keyword text names
   * a different interface file.
   */
  static final String VERSION = ModuleVersion.register("$Id: IAgentManagementAPI.java 207839 2016-08-16 13:32:44Z developer2 $");

  /**
   * Returns the summary of the rule cache statistics
   * @param nodeId
   */
  public PegaManagementStringResult getSummary(String nodeId);

  /**
   * Clear the rule cache on a node with a given id
   * @param nodeId
   */
  public PegaManagementStringResult clearCache(String nodeId);

  /**
   * Clear the rule cache on all active nodes in the cluster
   */
  public PegaManagementStringResult clearCacheOnAllNodes();

  /**
   * Enables the rule cache for a node with a give id
   * @param nodeId
   */
  public PegaManagementStringResult enableCache(String nodeId);

  /**
   * Enables the rule cache on all active nodes in the cluster
   */
  public PegaManagementStringResult enableCacheOnAllNodes();

  /**
   * Clears the cache for a particular cache type for a given node id
   * @param nodeId
   * @param regionId
   */
  public PegaManagementStringResult clearCache(String nodeId, String regionId);

  /**
   * Clears the cache for a particular cache type on all active nodes in the cluster
   * @param cacheName
   */
  public PegaManagementStringResult clearCacheOnAllNodes(String cacheName);

  /**
   * Get a detailed look at a rule in cache
   * @param nodeId
   * @param regionId The cache region identifier
   * @param key - The key for the rule
   */
  public PegaManagementStringResult getRuleCacheDetail(String nodeId, String regionId, String key);

  /**
   * Generates a rule resolution report for the node specified. The returned byte array can be
   * treated as a UTF-8 String
   * 
   * @param nodeId The id of the node to generate the report on.
   */
  public PegaManagementBytesResult getRuleResolutionReport(String nodeId);

  /**
   * Generates an instance cache report for the node specified. The returned byte array can be
   * treated as a UTF-8 String
   * 
   * @param nodeId The id of the node to generate the report on.
   */
  public PegaManagementBytesResult getInstanceCacheReport(String nodeId);

  /**
   * Generates a rule identities report for the node specified. The returned byte array can be
   * treated as a UTF-8 String
   * 
   * @param nodeId The id of the node to generate the report on.
   */
  public PegaManagementBytesResult getRuleIdentitiesReport(String nodeId);

  /**
   * Returns a summary of cache statistics filtered by rule type
   * @param nodeId
   * @param ruleType
   * @return
   */
  public PegaManagementStringResult getCacheSummaryForRuleType(String nodeId, String ruleType);
}
