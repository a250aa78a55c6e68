/*
 * Describes one column of an index through three getters: its name, its sort order as a String,
 * and its ordinal position as an int.
 */
package com.lanritec.belvarex.priv.database.schema;

import com.lanritec.belvarex.priv.ModuleVersion;

public abstract interface IndexColumn
{
  public static final String VERSION = ModuleVersion.register("$Id: IndexColumn.java 0 2019-10-10 14:59:42Z - $");

  public abstract String getName();

  public abstract String getOrder();

  public abstract int getOrdinalPosition();
}
