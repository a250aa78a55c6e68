/*
 * Turns a native SQL builder into SQL text plus prepared values without running the statement.
 * execute builds the content and copies the builder's NativeSQLInfo into the sqlInfo field.
 * executeSql then returns the SQL already held there, or else resolves the content and generates
 * SQL through the superclass. The overriding generateQuery may replace sqlInfo with the fresh SQL
 * and binds, and execute finally writes sqlInfo back to the builder. Because sqlInfo is
 * per-instance state, each execute call must set it before executeSql reads it.
 */
package com.lanritec.belvarex.data.internal.rd;

import com.lanritec.belvarex.data.external.query.ContentExecutor;
import com.lanritec.belvarex.data.external.query.ExecutionComponents;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLInfo;
import com.lanritec.belvarex.data.external.sqlapi.model.NativeSQLContent;
import com.lanritec.belvarex.data.internal.sqlapi.NativeSQLBuilderImpl;
import com.lanritec.belvarex.data.internal.sqlapi.resolve.NativeSQLResolverUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

public class NativeSqlAPIQueryGeneratorWithPrepValues extends SqlExecutorResultsList<NativeSQLContent, NativeSQLBuilder> implements ContentExecutor<NativeSQLBuilder, String>
{
  private static final String                            VERSION                          = ModuleVersion.register("$Id: NativeSqlAPIQueryGeneratorWithPrepValues.java 159742 2015-10-22 09:06:16Z JaneDoe $");
  private final static LogHelper                   oLog                            = new LogHelper(NativeSqlAPIQueryGeneratorWithPrepValues.class);
  /**
   * Loaded from the builder at the start of each execute call, possibly replaced in generateQuery,
   * and written back to the builder when execute succeeds.
   */
  private NativeSQLInfo sqlInfo;

  public NativeSqlAPIQueryGeneratorWithPrepValues(ExecutionComponents componentFactory)
  {
    super(componentFactory);
  }


  public String execute(NativeSQLBuilder query, ParameterPage params, PRThread thread)
  {
	NativeSQLContent content=query.build();
	// Must follow build() and precede executeSql, which reads this field to decide whether
	// generation can be skipped.
	sqlInfo=query.getNativeSQLInfo();
    String nativeSql="";
    try
    {
      nativeSql=executeSql(content, params, thread);
    }
    catch (Exception ex)
    {
     // Any failure in resolution or generation is wrapped here, so the write-back to the builder
     // below runs only on success.
     throw new PRRuntimeException(ex); 
    }
       ((NativeSQLBuilderImpl)query).setNativeSQLInfo(sqlInfo);
    return nativeSql;
  }

  protected String generateQuery(NativeSQLContent content, PRThread thread)
  {
   String sql = super.generateQuery(content, thread);
   // Captures SQL and binds only in query-only mode for a non-select statement, or in
   // bind-variables mode; in any other case sqlInfo keeps the value it already had.
   if((content.getBasicInfo().isQueryOnlyMode() && !NativeSQLResolverUtils.isSelectQuery(content))||content.getBasicInfo().isQueryWithBindVariablesMode())
   sqlInfo=new NativeSQLInfo(sql,content.getPreparedValues());
    return sql;
  }
  
  private String executeSql(NativeSQLContent reportContent, ParameterPage params, PRThread thread)
  {
	  // SQL already held in sqlInfo short-circuits both resolution and generation and is returned
	  // unchanged.
	  String query=(sqlInfo!=null?sqlInfo.getSql():null);
       if (query == null)
       {
        if (!resolveContent(reportContent, params, thread))
        {
          // Resolution failed or was skipped; an empty string is returned instead of null.
          return "";
        }
        query = generateQuery(reportContent, thread);
        // The superclass returns null when generation throws GenerateQueryException, and that is
        // mapped to an empty string as well.
        if(query==null){
        return "";
        }
      }
        return query;   
  }

}
