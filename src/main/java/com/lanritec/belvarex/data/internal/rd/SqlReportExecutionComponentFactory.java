/*
 * Supplies the components for running SQL reports into a clipboard page. One resolver is created
 * at construction and returned on every getContentResolver call. Each call for a generator or
 * executor returns a new instance.
 */
package com.lanritec.belvarex.data.internal.rd;

import com.lanritec.belvarex.data.external.query.ContentResolver;
import com.lanritec.belvarex.data.external.query.ExecutionComponents;
import com.lanritec.belvarex.data.external.query.QueryExecutor;
import com.lanritec.belvarex.data.external.query.QueryGenerator;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.queryexec.SqlQueryExecutor;
import com.lanritec.belvarex.data.internal.rd.querygen.SqlQueryGenerator;
import com.lanritec.belvarex.data.internal.rd.resolve.Resolver;
import com.lanritec.belvarex.data.internal.rd.resolve.SqlReportResolver;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.List;

public class SqlReportExecutionComponentFactory implements ExecutionComponents<ReportContent, String, ClipboardPage>
{
  private static final String              VERSION  = ModuleVersion.register("$Id: SqlReportExecutionComponentFactory.java 188624 2016-04-21 05:09:32Z JaneDoe $");
  /**
   * Created once per factory, so every caller of getContentResolver shares this instance.
   */
  private SqlReportResolver resolver = null;
  
  public SqlReportExecutionComponentFactory() {
	  resolver = new SqlReportResolver();
  }
  /**
   * Builds the resolver from the given list. ReportSource's SQL_SKIP_SECURITYPOLICYRESOLUTION uses
   * this constructor.
   */
  public SqlReportExecutionComponentFactory(List<Resolver> resolvers) {
	  resolver = new SqlReportResolver(resolvers);
  }

  @Override
  public ContentResolver<ReportContent> getContentResolver()
  {
    return resolver;
  }

  @Override
  public QueryGenerator<ReportContent, String> getQueryGenerator()
  {
    // A new generator on each call, unlike the resolver.
    return new SqlQueryGenerator();
  }

  @Override
  public QueryExecutor<ReportContent, String, ClipboardPage> getQueryExecutor()
  {
    // A new executor on each call, writing results into a ClipboardPage.
    return new SqlQueryExecutor<ReportContent>();
  }



}
