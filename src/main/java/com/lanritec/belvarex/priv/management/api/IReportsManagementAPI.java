/*
 * Declares per-node system reports: MRU caches, property references, database names, classes and
 * tables, lookup list sizes, ruleset version usage, locks and factories. Most reports return a
 * PegaManagementStringResult. The CSV form of the MRU cache report returns bytes, and the property
 * reference report has its own result type. Every enum constant requires pzReportObserver and no
 * cluster privilege.
 */
package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementBytesResult;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.belvarex.priv.management.PegaPropertyReferenceReportResult;
import com.lanritec.belvarex.priv.management.SysManagementReportFilter;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

public interface IReportsManagementAPI {

  static final String COPYRIGHT = "Copyright (c) 2017  Pegasystems Inc.";
  static final String VERSION = ModuleVersion.register("$Id: IReportsManagementAPI.java"
      + " 0 2019-10-10 14:59:46Z - $");

  /**
   * Each report method takes the node ID to report on as its first argument.
   */
  public PegaManagementStringResult getMRUCachesReport(String nodeID);

  /**
   * The same MRU cache report as the method above, returned as CSV bytes in a
   * PegaManagementBytesResult rather than as a string result.
   */
  public PegaManagementBytesResult getMRUCachesReportCSV(String nodeID);

  // Property Reference Report
  public PegaPropertyReferenceReportResult getPropertyReferenceReport(String nodeID);

  // Database Report
  public PegaManagementStringResult getDatebaseNameReport(String nodeID);

  /**
   * filter is varargs, so it may be left out, which passes an empty array, or given one or more
   * SysManagementReportFilter values.
   */
  public PegaManagementStringResult getDatabaseClassReport(String nodeID,
      SysManagementReportFilter... filter);

  /**
   * Same filter handling as getDatabaseClassReport, applied to the table report.
   */
  public PegaManagementStringResult getDatabaseTableReport(String nodeID,
      SysManagementReportFilter... filter);

  /* Lookup List Size Report */
  public PegaManagementStringResult getLookupListSizeReport(String nodeID);

  /* Ruleset version Usage Report */
  public PegaManagementStringResult getRulesetVersionReport(String nodeID);

  // Locks Report
  public PegaManagementStringResult getLockReport(String nodeID);

  // Factory Report
  public PegaManagementStringResult getFactoryReport(String nodeID);

  /**
   * Each constant is named after a report method and built with the one-argument constructor.
   */
  public enum ReportsMgmt implements SystemOperation {

    manageReports("pzReportObserver"), getMRUCachesReport("pzReportObserver"),
    getPropertyReferenceReport("pzReportObserver"),
    getDatebaseNameReport("pzReportObserver"),
    getDatabaseClassReport("pzReportObserver"),
    getDatabaseTableReport("pzReportObserver"),
    getLookupListSizeReport("pzReportObserver"),
    getRulesetVersionReport("pzReportObserver"), getLockReport("pzReportObserver"),
    getFactoryReport("pzReportObserver");


    String mPrivilegeName;
    /**
     * Every constant uses the one-argument constructor, so this field is null throughout this
     * enum.
     */
    String mClusterPrivilegeName;

    private static final String REPORTS_ADMIN_PRIVILEGE = "pzReportAdministrator";
    private static final String REPORTS_OBSERVER_PRIVILEGE = "pzReportObserver";

    ReportsMgmt(String privilegeName) {

      mPrivilegeName = privilegeName;
      mClusterPrivilegeName = null;
    }

    ReportsMgmt(String privilegeName, String clusterPrivilegeName) {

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
