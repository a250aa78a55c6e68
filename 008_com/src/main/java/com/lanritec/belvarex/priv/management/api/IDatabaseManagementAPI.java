package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;

/**
 * Database management and configuration summaries; the overloads with a nodeId cover one node and
 * those without one cover the tier.
 */
public interface IDatabaseManagementAPI {

  public static final String COPYRIGHT = "Copyright (c) 2016  Example Corp.";
  /**
   * The registered string names another interface's file, so the version reported for this one is
   * shared with it.
   */
  public static final String VERSION =
      ModuleVersion.register("$Id: IAgentManagementAPI.java 207839 2016-08-16 13:32:44Z DevUserOne $");

  /** Retrieve the summary of database management in node, selected by node Id */
  public PegaManagementStringResult getSummaryOfDatabaseManagement(String nodeId);

  /** Retrieve the summary of database management in the Tier */
  public PegaManagementStringResult getSummaryOfDatabaseManagement();

  /** Retrieve the summary of database configurations in node, selected by node Id */
  public PegaManagementStringResult getSummaryOfDatabaseConfigs(String nodeId);

  /** Retrieve the summary of database configurations in the Tier */
  public PegaManagementStringResult getSummaryOfDatabaseConfigs();
}
