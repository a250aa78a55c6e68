package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;

/**
 * Inspects and clears the declarative rule caches (ruleset and class caches) on one node or across
 * the tier.
 */
public interface IDeclarativeRulesManagementAPI {

  /**
   * Registered with ModuleVersion when the interface is initialised.
   */
  public static final String VERSION =
      ModuleVersion.register("$Id:$");

  /** Retrieve the low level report declarative rules in node, selected by node Id */
  public PegaManagementStringResult getSummary(String nodeId);

  /** List all cached ruleset and class caches. */
  public PegaManagementStringResult listCaches(String nodeId);
  
  /** Retrieve the declarative rule details*/
  public PegaManagementStringResult getRuleDetail(String ruleKey, String nodeId);

  /** Clear the declared rules in selected node */
  public PegaManagementStringResult clear(String nodeId);

  /** Clear the declarative rules in all the nodes of the Tier */
  public PegaManagementStringResult clearOnAllNodes();

  /** Retrieve the details of a ruleset cache in selected node */
  public PegaManagementStringResult getRulesetCacheDetail(String nodeId, String rulesetCacheKey);

  /** Retrieve the details of a class cache in selected node */
  public PegaManagementStringResult getClassCacheDetail(String nodeId, String classCacheKey, String rulesetCacheKey);

}
