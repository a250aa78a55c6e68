/*
 * Join kinds, each with the SQL text asString returns, such as LEFT OUTER JOIN; NONE gives the
 * lowercase word none, and no lookup from text is provided.
 */
package com.lanritec.belvarex.priv.database.sqlgen.constants;

import com.lanritec.belvarex.priv.ModuleVersion;

public enum JoinType
{
  NONE("none"), INNER("INNER JOIN"), LEFTOUTER("LEFT OUTER JOIN"), RIGHTOUTER("RIGHT OUTER JOIN"), CARTESIANPRODUCT(
      "CARTESIAN PRODUCT");

  public static final String COPYRIGHT = "Copyright (c) 2013 Example Corp.";

  public static final String VERSION = ModuleVersion.register("$Id: JoinType.java 0 2019-10-10 14:59:42Z - $");

  private final String type;

  JoinType(String type)
  {
    this.type = type;
  }

  public String asString()
  {
    return type;
  }
}
