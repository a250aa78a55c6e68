/*
 * Pairs a generated SQL string with an optional map of prepared values keyed by name. The SQL is
 * fixed at construction, while the values map can be given at construction or supplied or replaced
 * later.
 */
package com.lanritec.belvarex.data.external.sqlapi;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;

import java.util.Map;

public class NativeSQLInfo
{
  private static final String VERSION = ModuleVersion.register("$Id: NativeSQLInfo.java 161649 2015-11-04 14:37:55Z DevUserA $");

  private final String sql;
  private Map<String, Value> preparedValues;

  /**
   * preparedValues stays null here until setPreparedValues is called, so callers of
   * getPreparedValues must allow for null.
   */
  public NativeSQLInfo(String aSql)
  {
    sql = aSql;
  }

  public NativeSQLInfo(String aSql, Map<String, Value> aPreparedValues)
  {
    sql = aSql;
    preparedValues = aPreparedValues;
  }

  public Map<String, Value> getPreparedValues()
  {
    return preparedValues;
  }

  public void setPreparedValues(Map<String, Value> aPreparedValues)
  {
    this.preparedValues = aPreparedValues;
  }

  public String getSql()
  {
    return sql;
  }
}
