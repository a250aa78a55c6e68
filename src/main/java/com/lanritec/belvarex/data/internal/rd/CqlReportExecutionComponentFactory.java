/*
 * Supplies the report execution components for CQL reports. The resolver is built once per
 * factory, from a given list or from the standard report resolver list with a CQL post-filter step
 * added. A new SQL-style query executor is created on each request, and no query generator is
 * offered.
 */
package com.lanritec.belvarex.data.internal.rd;

import com.lanritec.belvarex.data.external.query.ContentResolver;
import com.lanritec.belvarex.data.external.query.ExecutionComponents;
import com.lanritec.belvarex.data.external.query.QueryExecutor;
import com.lanritec.belvarex.data.external.query.QueryGenerator;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.queryexec.SqlQueryExecutor;
import com.lanritec.belvarex.data.internal.rd.resolve.CqlPostFilterResolver;
import com.lanritec.belvarex.data.internal.rd.resolve.Resolver;
import com.lanritec.belvarex.data.internal.rd.resolve.SqlReportResolver;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.List;

/**
 * Provides the content resolver and query executor for CQL report execution.
 */
public class CqlReportExecutionComponentFactory implements ExecutionComponents<ReportContent, String, ClipboardPage>
{
  private static final String VERSION = ModuleVersion.register( "$Id: CqlQueryGenerationComponentFactory.java 128565 2015-03-18 11:12:39Z JaneDoe $" );

  public CqlReportExecutionComponentFactory()
  {
    // The argument false is passed through to the standard resolver list builder; the returned
    // list must allow insertion at an index for the next step to work.
    List<Resolver> resolvers = SqlReportResolver.getListOfResolvers(false);
    // the CQL post filter resolver goes in before the last 8 resolvers
    int insertionIndex = (resolvers.size() - 8 );
    resolvers.add( insertionIndex, new CqlPostFilterResolver() );
    resolver = new SqlReportResolver( resolvers );
  }

  /**
   * The caller's list is used as given, with no CQL post-filter resolver added.
   */
  public CqlReportExecutionComponentFactory(List<Resolver> resolvers) {
    resolver = new SqlReportResolver(resolvers);
  }
  /**
   * The null initializer runs before either constructor body, so the assignment made in the
   * constructor is the value that remains.
   */
  private SqlReportResolver resolver = null;

  /**
   * The same resolver instance is returned on every call to this factory.
   */
  @Override public ContentResolver<ReportContent> getContentResolver()
  {
    return resolver;
  }

  @Override public QueryExecutor<ReportContent, String, ClipboardPage> getQueryExecutor()
  {
    // A fresh executor is created on each call, so no executor state is shared between calls.
    return new SqlQueryExecutor<ReportContent>();
  }

  /**  query generation not supported
  */
  @Override
  public QueryGenerator<ReportContent, String> getQueryGenerator() {
    return null;
  }

}
