/*
 * Builds the runtime context of an RDBMS query: a fresh LogicalQueryContextBuilder gets only the
 * parameter page of the incoming context, the caller's weaver adds its own settings to that same
 * builder, and the builder then produces the DefaultQueryRuntimeContext.
 */
package com.lanritec.platform.logicalqueryservice.rdbms.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.logicalqueryservice.DefaultQueryRuntimeContext;
import com.lanritec.platform.logicalqueryservice.QueryRuntimeContext;
import com.lanritec.platform.logicalqueryservice.QueryRuntimeContextTransformer;
import com.lanritec.platform.logicalqueryservice.internal.LogicalQueryContextBuilder;

import java.util.function.UnaryOperator;

/**
 * Gives an RDBMS query its own runtime context: the caller's parameter page, then what the
 * pipeline weaves in (its alert observer). The RDBMS executor resolves the query itself, so the
 * context carries no resolved query.
 */
class RDBMSQueryRuntimeContextTransformer
    implements QueryRuntimeContextTransformer<DefaultQueryRuntimeContext, LogicalQueryContextBuilder> {

  /**
   * The registration runs once, when the class is initialized, and the returned string is kept in
   * this field.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  public DefaultQueryRuntimeContext transform(QueryRuntimeContext context,
                                              UnaryOperator<LogicalQueryContextBuilder> weaver) {
    return weaver.apply(new LogicalQueryContextBuilder().withParameterPage(context.getParameterPage())).build();
  }
}
