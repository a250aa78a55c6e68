/*
 * Enumerates join kinds between query sources; each carries the phrase asString returns, such as
 * "LEFT OUTER JOIN" for LEFTOUTER.
 */
package com.lanritec.belvarex.priv.database.sqlgen.constants;

import com.lanritec.belvarex.priv.ModuleVersion;

public enum JoinType {
  NONE("none"), INNER("INNER JOIN"), LEFTOUTER("LEFT OUTER JOIN"), RIGHTOUTER("RIGHT OUTER JOIN"), CARTESIANPRODUCT("CARTESIAN PRODUCT");
  private static final String VERSION = ModuleVersion.register("$Id: JoinType.java 161517 2015-11-04 06:47:18Z jdoe $");
  private final String type;

  JoinType(String type) {
    this.type = type;
  }

  public String asString() {
    return type;
  }

}
