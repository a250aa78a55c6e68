package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementBytesResult;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;
import com.lanritec.belvarex.priv.management.PegaPropertyReferenceReportResult;
import com.lanritec.belvarex.priv.management.SysManagementReportFilter;

/**
 * Interface methods for the management report methods
 * 
 */

public interface IReportsManagementAPI
{

  /**
   * Registered with ModuleVersion when the interface is first initialized. Every report method
   * takes a baseLogName that is used only if the report needs saving to a file. The two database
   * reports also accept zero or more SysManagementReportFilter values, passed as pModifier, which
   * set server-specific information. A call with no filters passes an empty array, not null.
   * getMRUCachesReportCSV returns bytes in comma-separated form, while the other reports return
   * strings.
   */
  static final String VERSION = ModuleVersion.register("$Id:$");
  
  /**
   * Returns a report on MRU caches and their hit ratio
   * 
   * @param baseLogName - file name if it needs saving
   * @return <code>PegaManagementStringResult</code> containing information as string
   */
  public PegaManagementStringResult getMRUCachesReport(String baseLogName);

  /**
   * Returns a report on MRU caches and their hit ratio in CSV format
   * 
   * @param baseLogName - file name if it needs saving
   * @return <code>PegaManagementBytesResult</code> containing information as comma seperated value
   */
  public PegaManagementBytesResult getMRUCachesReportCSV(String baseLogName);

  /**
   * Returns a list of properties and their reference count
   * 
   * @param baseLogName - file name if it needs saving
   * @return <code>PegaPropertyReferenceReportResult</code> containing information as PropertyRef
   *         objects
   */
  public PegaPropertyReferenceReportResult getPropertyReferenceReport(String baseLogName);

  /**
   * Returns a list of database names and their connection details.
   * 
   * @param baseLogName - file name if it needs saving
   * @return <code>PegaManagementStringResult</code> containing information on all database names
   *         their connection details.
   */
  public PegaManagementStringResult getDatebaseNameReport(String baseLogName);

  /**
   * Returns a report with information on database pool and the classes,id's being in the pool. The
   * pModifier param is used to set server specific information in the report.
   * 
   * @param baseLogName - file name if it needs saving
   * @return <code>PegaManagementStringResult</code> containing information on database pools
   *         related to classes
   */
  public PegaManagementStringResult getDatabaseClassReport(String baseLogName,
      SysManagementReportFilter... pModifier);

  /**
   * Returns a report with information on database pool and the classes, tables and id's being in
   * the pool. The pModifier param is used to set server specific information in the report.
   * 
   * @param baseLogName - file name if it needs saving
   * @return <code>PegaManagementStringResult</code> containing information on database pools
   *         related to classes and tables
   */
  public PegaManagementStringResult getDatabaseTableReport(String baseLogName,
      SysManagementReportFilter... pModifier);

  /**
   * Returns information about the size of lookup list objects used in the system.
   * 
   * @param baseLogName - file name if it needs saving
   * @return <code>PegaManagementStringResult</code> containing information on lookup list object
   *         sizes.
   */
  public PegaManagementStringResult getLookupListSizeReport(String baseLogName);

  /**
   * Returns a summary of rules that are active in all ruleset versions.
   * 
   * @param baseLogName - file name if it needs saving
   * @return <code>PegaManagementStringResult</code> containing the ruleset version information
   */
  public PegaManagementStringResult getRulesetVersionReport(String baseLogName);

  /**
   * Returns information about the locks currently held on rules.
   * 
   * @param baseLogName - file name if it needs saving
   * @return <code>PegaManagementStringResult</code> containing information about locks currently
   *         held
   */
  public PegaManagementStringResult getLockReport(String baseLogName);

  /**
   * Returns information about the classes and handlers used by the rules factory.
   * 
   * @param baseLogName - file name if it needs saving
   * @return <code>PegaManagementStringResult</code> containing information on factory handlers
   *         classes.
   */
  public PegaManagementStringResult getFactoryReport(String baseLogName);

}
