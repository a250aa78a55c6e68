/*
 * Adapts the shared function SQL generator to native SQL content. When a parameter needs a sub
 * query, a new NativeSqlQueryGenerator builds it from the parameter's prefix, the content and the
 * thread.
 */
package com.lanritec.belvarex.data.internal.rd.querygen;

import com.lanritec.belvarex.data.external.sqlapi.model.NativeSQLContent;
import com.lanritec.belvarex.data.internal.sqlapi.querygen.NativeSqlQueryGenerator;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;

public class NativeSqlFunctionGenerator extends AbstractSqlBaseFunctionGenerator<NativeSQLContent> {

  private static final String VERSION = ModuleVersion.register("$Id: NativeSqlFunctionGenerator.java 190468 2016-05-03 08:24:49Z cdavis $");

  @Override
  protected String getFunctionParamSubQuery(String prefix, NativeSQLContent content, PRThread thread) {
    return new NativeSqlQueryGenerator().getSubQuery(prefix, content, thread);
  }

}
