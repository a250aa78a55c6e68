/*
 * Names eight database performance options as enum constants that callers refer to by name; the
 * enum carries no values or logic, and its constructor is empty.
 */
package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;

public enum PerformanceSettings {
  OPTIMIZE_ABA_INVALIDATION_QUERY,
  OPTIMIZE_FORCE_PG_JOIN_ORDER,
  OPTIMIZE_DISABLE_BITMAP_SCAN,
  OPTIMIZE_RR_QUERY,
  READ_ONLY_TRANSACTION,
  BIX_DOWNLOAD_QUERY,
  ENABLE_AUTO_EXPLAIN_QUERY,
  OPTIMIZER_FEATURES_ENABLE;


  public static final String COPYRIGHT = "Copyright (c) 2013 Example Corp.";

  public static final String VERSION = ModuleVersion.register("$Id: PerformanceSettings.java 0 2019-10-10 14:59:54Z - $");

  private PerformanceSettings() {

  }

}
