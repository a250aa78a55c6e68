/*
 * Supplies the function-parameter sub-query for the inherited function generator by delegating to
 * SqlQueryGenerator.
 */
package com.lanritec.belvarex.data.internal.rd.querygen;

import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;

public class SqlFunctionGenerator extends AbstractSqlBaseFunctionGenerator<ReportContent> {

  private static final String VERSION = ModuleVersion.register(
      "$Id: SqlFunctionGenerator.java 190468 2016-05-03 08:24:49Z dev_gamma $");

  @Override
  protected String getFunctionParamSubQuery(final String sTableAlias,
                                            final ReportContent rc, final PRThread thread) {
    // A new SqlQueryGenerator is built on every call, so no instance state carries over between
    // sub-queries.
    return new SqlQueryGenerator().getSubQuery(sTableAlias, rc, thread);
  }
}
