/*
 * Carries a DDL statement together with its bind values and column list. The values go into the
 * inherited mInserts field, and the columns are kept here and exposed through getColumns.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.ddl.DDLExecutionWrapper;

import java.util.List;

public class PreparedStatementWrapper extends DDLExecutionWrapper
{
  private static final String VERSION = ModuleVersion.register("$Id: PreparedStatementWrapper.java 122244 2015-01-29 06:44:16Z DevE $");

  private List                columns;

  public PreparedStatementWrapper(String aStatement, int aExecuteAs, List aInsertValues, List columns)
  {
    super(aStatement, aExecuteAs);
    mInserts = aInsertValues;
    this.columns = columns;
  }

  public List getColumns()
  {
    return columns;
  }

}
