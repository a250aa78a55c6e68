package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementBytesResult;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;

/**
 * Reports and clears the conclusion cache, filtered by class name and request type and scoped to
 * one node.
 */
public interface IConclusionCacheManagementAPI {

  /**
   * Registered with ModuleVersion when the interface is initialised.
   */
  public static final String VERSION =
      ModuleVersion.register("$Id:$");

  /**
   * Returns the summary report of node.
   *
   * @param nodeId identifies selected node
   * @return PegaManagementStringResult holding summary page or error message if operation was not
   *         successful
   */
  public PegaManagementStringResult getSummary(String nodeId);

  /**
   * Returns report of selected class type and request type
   *
   * @param classNameFilter
   * @param requestTypeFilter
   * @param nodeId
   * @return PegaManagementBytesResult holding conclusion cache report in bytes
   */
  public PegaManagementBytesResult getConclusionReport(String classNameFilter, String requestTypeFilter, String nodeId);

  /**
   * Clear parameter summary based on type (class and request type)
   *
   * @param classNameFilter
   * @param requestTypeFilter
   * @param nodeId
   * @return PegaManagementStringResult holding operation status(true/false) or error message if operation was not
   *         successful
   */
  public PegaManagementStringResult clearByType(String classNameFilter, String requestTypeFilter,String nodeId);

  /**
   * Clear all types of the selected conclusion cache
   *
   * @param classNameFilter
   * @param nodeId
   * @return PegaManagementStringResult holding operation status(true/false) or error message if operation was not
   *         successful
   */
  public PegaManagementStringResult clearAllTypes(String classNameFilter, String nodeId);


}
