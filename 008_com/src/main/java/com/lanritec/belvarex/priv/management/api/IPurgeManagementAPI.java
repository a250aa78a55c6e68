package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;

/**
 * History purge summaries; the overload with a nodeId covers one node and the one without covers
 * the tier.
 */
public interface IPurgeManagementAPI {

  public static final String COPYRIGHT = "Copyright (c) 2018  Example Corp.";
  /**
   * Registered with ModuleVersion when the interface is initialised.
   */
  public static final String VERSION =
      ModuleVersion.register("$Id: IPurgeManagementAPI.java DevUserTwo $");

  /** Retrieve the summary of  history purge process in selected node */
  public PegaManagementStringResult getSummaryofPurgeResults(String nodeId);

  /** Retrieve summary of  history purge process in the Tier */
  public PegaManagementStringResult getSummaryofPurgeResults();
}
