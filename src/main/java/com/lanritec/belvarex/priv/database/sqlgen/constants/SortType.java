/*
 * Sort directions as bare constants whose names, ASC and DESC, match the SQL keywords.
 */
package com.lanritec.belvarex.priv.database.sqlgen.constants;

import com.lanritec.belvarex.priv.ModuleVersion;

public enum SortType
{
  ASC, DESC;

  public static final String COPYRIGHT = "Copyright (c) 2013 Example Corp.";

  public static final String VERSION = ModuleVersion.register("$Id: SortType.java 0 2019-10-10 14:59:42Z - $");

}
