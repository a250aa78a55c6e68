package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.management.PegaManagementBytesResult;

/**
 * Management operations that produce report downloads; every result is a bytes result that the
 * caller writes out to a file itself.
 */
public interface IAdvancedReportsAPI {

  /**
   * Plain literal, not passed through ModuleVersion.register, so this interface is not entered in
   * the module version registry the way most siblings are.
   */
  String VERSION = "$Id:$";

  /**
   * Generates the download reference to download the MRU cache pages. The downloaded binary can be
   * rendered to file at caller's end.
   *
   * @param nodeId id of the node
   * @return binary result of MRU cache pages
   */
  PegaManagementBytesResult downloadMRUReport(String nodeId);

  /**
   * Generates the download reference to download the property reference cache. The downloaded
   * binary can be rendered to file at caller's end.
   *
   * @param nodeId id of the node
   * @return binary result of property reference cache
   */
  public PegaManagementBytesResult downloadPropertyReferenceReport(String nodeId);

  /**
   * Generates the download reference to download the parameter summary reference cache. The
   * downloaded binary can be rendered to file at caller's end.
   *
   * @param className is the parameter summary className
   * @param requestType is the parameter summary requestType
   * @param nodeId id of the node
   * @return binary result of parameter summary reference cache
   */
  public PegaManagementBytesResult downloadConclusionCacheReport(
      String className, String requestType, String nodeId);

  /**
   * Generates download reference to export database details into excel. The downloaded binary can
   * be rendered to file at caller's end.
   *
   * @return binary result of database information
   */
  PegaManagementBytesResult downloadDatabaseReport();

  /**
   * Generate the download reference to download the table summary cache. The downloaded binary can
   * be rendered to file at caller's end.
   *
   * @param tableName will be the filter parameter
   * @param nodeId id of the node
   * @param tps int tps sayes Tuplecount,pageSize
   * @return binary result of property reference cache
   */
  public PegaManagementBytesResult downloadTableReport(
      String tableName, String nodeId, String tps);

  /**
   * Generate the download reference to download the class summary cache. The downloaded binary can
   * be rendered to file at caller's end.
   *
   * @param classPrefix value is used as the prefix for filtering class name list
   * @return binary result of class summary report
   */
  public PegaManagementBytesResult downloadClassReport(String classPrefix);
}
