package com.lanritec.belvarex.data.internal.rd.query.resolution.rdbms;

import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.external.rd.constants.DatabaseType;
import com.lanritec.belvarex.data.external.rd.model.BasicInfo;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.PRDataProviderImpl;
import com.lanritec.belvarex.data.internal.rd.query.LogicalContentExecutor;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Default implementation for the {@link LogicalContentExecutorProvider}.
 *
 */
public class DefaultContentExecutorProvider implements
    LogicalContentExecutorProvider
  {

  private static final String VERSION = ModuleVersion.register(
      "$Id:$");

  private final PRDataProviderImpl prDataProvider;

  /**
   * @param prDataProvider provider of the SQL and CQL executors
   */
  public DefaultContentExecutorProvider(
      PRDataProviderImpl prDataProvider)
    {
    // The provider is stored as given; every later executor lookup goes through it.
    this.prDataProvider = prDataProvider;
    }


  /** 
   * @see ...data
   *      .internal.rd.query.resolution.rdbms.LogicalContentExecutorProvider
   *      #getLogicalExecutor(
   *      com.lanritec.belvarex.data
   *      .external.query.ReportQueryDefinition)
   */
  @Override
  public LogicalContentExecutor<ReportContent, ClipboardPage> getLogicalExecutor(
      ReportQueryDefinition reportQuery)
    {
    // The legacy structure decides the executor, so a report with no Cassandra marker in its basic
    // info always goes to the SQL executor.
    final ReportContent reportContent = reportQuery
        .getLegacyStructure(
            ReportContent.class);
    return isCassandra(reportContent) ? getCQLExecutor() : getSQLExecutor();
    }

  /**
   * Is this report for cassandra?
   * @param reportContent The report to check
   * @return if this is for cassandra
   */
  private boolean isCassandra(
      ReportContent reportContent)
    {
    final BasicInfo basicInfo = reportContent
        .getBasicInfo();
    // A missing basic info counts as not Cassandra rather than failing, so such reports fall back
    // to the SQL path.
    return basicInfo != null
        && basicInfo
            .getDatabaseType() == DatabaseType.CASSANDRA;
    }

  /**
   * @return non cassandra executor
   */
  private LogicalContentExecutor<ReportContent, ClipboardPage> getSQLExecutor()
    {
    // Each call asks the data provider again, so this class holds no executor of its own and
    // follows whatever the provider returns.
    return this.prDataProvider
        .getSQLExecutor();
    }

  /**
   * @return cassandra executor
   */
  private LogicalContentExecutor<ReportContent, ClipboardPage> getCQLExecutor()
    {
    return this.prDataProvider
        .getCQLExecutor();
    }
  }
