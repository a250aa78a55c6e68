/*
 * Lists the report execution strategies. Each constant pairs a component factory with an executor
 * and builds a new pair on every getReportExecutor call, so callers never share executor state
 * through the enum. Callers choose a constant and then run the returned executor.
 */
package com.lanritec.belvarex.data.internal.rd;

import com.lanritec.belvarex.data.external.query.ContentExecutor;
import com.lanritec.belvarex.data.external.query.ExecutionComponents;
import com.lanritec.belvarex.data.internal.rd.query.LogicalContentExecutor;
import com.lanritec.belvarex.data.internal.rd.resolve.SqlReportResolver;
import com.lanritec.belvarex.data.internal.sqlapi.NativeSQLAPIReturnsCPExecutionComponentFactory;
import com.lanritec.belvarex.data.internal.sqlapi.NativeSQLAPIReturnsListExecutionComponentFactory;
import com.lanritec.belvarex.data.internal.sqlapi.exec.NativeSQLListExecutor;
import com.lanritec.belvarex.data.internal.sqlapi.exec.NativeSQLPageExecutor;
import com.lanritec.belvarex.data.internal.sqlapi.exec.NativeSQLResultSetExecutor;
import com.lanritec.belvarex.priv.ModuleVersion;

public enum ReportSource
{
  
  CQL
  {
    // Its return type is narrowed to LogicalContentExecutor, which is allowed only because that
    // type is a subtype of the abstract method's ContentExecutor.
    @Override
    public LogicalContentExecutor getReportExecutor()
    {
      ExecutionComponents factory = new CqlReportExecutionComponentFactory();
      // CQL content goes to its own factory and executor; every other constant here works with SQL
      // or native SQL.
      return new CqlReportExecutor(factory);
    }
  }
  ,
  SQL
  {
    @Override
    public LogicalContentExecutor getReportExecutor()
    {
      ExecutionComponents factory = new SqlReportExecutionComponentFactory();
      return new SqlReportExecutor(factory);
    }
  }
  ,SQL_PREPAREDVALS_REPLACED
  {
    @Override
    public ContentExecutor getReportExecutor()
    {
      ExecutionComponents factory = new SqlQueryGenerationComponentFactory();
      // Produces SQL text only. Its factory returns null for the query executor, which this
      // executor never asks for.
      return new SqlQueryGeneratorWithPrepValues(factory);
    }
  }
  
  ,NATIVE_SQL_PREPAREDVALS_REPLACED
  {
    @Override
    public ContentExecutor getReportExecutor()
    {
      ExecutionComponents factory = new NativeSqlAPIQueryGenerationComponentFactory();
      // Native SQL counterpart of the previous constant: it returns generated SQL and records
      // prepared values on the builder.
      return new NativeSqlAPIQueryGeneratorWithPrepValues(factory);
    }
  }
  ,SQL_RETURNS_RESULTSET
  {
    @Override
    public ContentExecutor getReportExecutor()
    {
      ExecutionComponents factory = new SqlReportExecutionReturnsResultSetComponentFactory();
      return new SqlReportResultSetExecutor(factory);
    }
  }
  ,NATIVE_SQL_API_RETURNS_CLIPBOARD_PAGE {

    @Override
    public ContentExecutor getReportExecutor() {
      ExecutionComponents factory = new NativeSQLAPIReturnsCPExecutionComponentFactory();
      // Native SQL results are delivered as a clipboard page.
      return new NativeSQLPageExecutor(factory);
    }
  }, 
  NATIVE_SQL_API_RETURNS_LIST  {

    @Override
    public ContentExecutor getReportExecutor() {
      ExecutionComponents factory = new NativeSQLAPIReturnsListExecutionComponentFactory();
      return new NativeSQLListExecutor(factory);
    }
  }, NATIVE_SQL_API_RETURNS_RESULTSET  {

    @Override
    public ContentExecutor getReportExecutor() {
      ExecutionComponents factory = new NativeSQLAPIReturnsListExecutionComponentFactory();
      // Uses the same factory as NATIVE_SQL_API_RETURNS_LIST and differs only in the executor it
      // creates.
      return new NativeSQLResultSetExecutor(factory);
    }
  },
  SQL_SKIP_SECURITYPOLICYRESOLUTION{
		@Override
		public ContentExecutor getReportExecutor() {
			// Same as SQL except that the resolver is built from the list returned by
			// getListOfResolvers(true).
			ExecutionComponents factory = new SqlReportExecutionComponentFactory(SqlReportResolver.getListOfResolvers(true));
		      return new SqlReportExecutor(factory);
		}	  
  };

  private static final String VERSION = ModuleVersion.register("$Id: ReportSource.java 188624 2016-04-21 05:09:32Z JaneDoe $");
  /**
   * Each constant supplies its own implementation, so adding a constant requires adding one.
   */
  public abstract ContentExecutor getReportExecutor();
}
