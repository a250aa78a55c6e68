package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;

/**
 * Inspects and clears declarative page caches on one node or across the cluster, and reads page
 * definitions.
 */
public interface IDeclarativePageCacheManagementAPI {

  /**
   * The registered string names another interface's file, so the version reported for this one is
   * shared with it.
   */
  static final String VERSION =
      ModuleVersion.register("$Id: IAgentManagementAPI.java 207839 2016-08-16 13:32:44Z DevUserOne $");

  /** Retrieve the low level report the cache content of declarative page in each node */
  public PegaManagementStringResult getSummaryOfDeclarativePageCache(String nodeId);

  /** Retrieve the list of declarative page in selected node */
  public PegaManagementStringResult getNodePages(String nodeId);

  /** Clear the declarative page in selected node */
  public PegaManagementStringResult clearCache(String nodeId);

  /**
   * Method for clearing cache of each node. Will be using <b>clearCache()</b> method for purging
   * cached objects one by one.
   *
   * @return result holding status message per node
   */
  public PegaManagementStringResult clearCacheOnAllNodes();

  /**
   * Selective clearing of declarative pages across all nodes. Will be using <b>clearPage()</b>
   * method for clearing one by one.
   *
   * @param pageName
   * @return result holding message per node
   */
  public PegaManagementStringResult clearPageOnAllNodes(String pageName);
  
  /** Clear the declarative page of the given class in selected node */
  public PegaManagementStringResult clearPage(String pageClass, String nodeId);

  /**
   * Returns the list of declarative page definitions stored in DB
   *
   * @param pageClass
   */
  public PegaManagementStringResult getPageDefinitions(String pageClass);

  /**
   * Get the ruleset list hash associations of declarative pages.
   *
   * @param declarativePageClass
   */
  public PegaManagementStringResult getRulesetListHashAssociations(String declarativePageClass);
  
  /** Retrieve the node declarative page details*/
  public PegaManagementStringResult getNodePageDetails(String pageClass, String nodeId);
  
  /** retrieve the declarative page definition details*/
  public PegaManagementStringResult getPageDefinitionDetails(String pageClass, String hashAssociations);
}
