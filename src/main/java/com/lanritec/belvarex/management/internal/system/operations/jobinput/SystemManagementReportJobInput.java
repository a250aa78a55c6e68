package com.lanritec.belvarex.management.internal.system.operations.jobinput;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Job input for a file report. Report name and ruleset are set in constructors, and the database,
 * schema and table names only through setters.
 */
public class SystemManagementReportJobInput extends SystemOperationsJobInput
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  
  private static final long serialVersionUID = -6833312233002870318L;
  
  private SysMgmtFileReportName reportName;
  
  private String ruleSetName;
  
  /**
   * These three start null unless their setters are called.
   */
  private String databaseName;
  private String schemaName;
  private String tableName;
  
  public SystemManagementReportJobInput(SysMgmtFileReportName reportName, String ruleSetName)
  {
    // Delegates to the single-argument constructor so that the report name is set first, then the
    // ruleset.
    this(reportName);
    this.ruleSetName = ruleSetName;
  }
  
  /**
   * @return the ruleSetName
   */
  public String getRuleSetName()
  {
    return ruleSetName;
  }

  /**
   * @param ruleSetName
   *          the ruleSetName to set
   */
  public void setRuleSetName(String ruleSetName)
  {
    this.ruleSetName = ruleSetName;
  }
  
  /**
   * @return the databaseName
   */
  public String getDatabaseName()
  {
    return databaseName;
  }
  
  /**
   * @param aDatabaseName
   *          the databaseName to set
   */
  public void setDatabaseName(String aDatabaseName)
  {
    this.databaseName = aDatabaseName;
  }

  /**
   * @return the schemaName
   */
  public String getSchemaName()
  {
    return schemaName;
  }
  
  /**
   * @param aSchemaName
   *          the schemaName to set
   */
  public void setSchemaName(String aSchemaName)
  {
    this.schemaName = aSchemaName;
  }

  /**
   * @return the tableName
   */
  public String getTableName()
  {
    return tableName;
  }
  
  /**
   * @param aTableName
   *          the tableName to set
   */
  public void setTableName(String aTableName)
  {
    this.tableName = aTableName;
  }

  /**
   * Leaves ruleSetName null, and the caller may still set it with setRuleSetName.
   */
  public SystemManagementReportJobInput(SysMgmtFileReportName reportName)
  {
    this.reportName = reportName;
  }
  
  /**
   * @return the report name
   */
  public SysMgmtFileReportName getReportName()
  {
    return reportName;
  }


  /** Names the system management file report the job writes. */
  public enum SysMgmtFileReportName
  {
    DATABASE_CLASS_REPORT,
    DATABASE_TABLE_REPORT
  }
}
