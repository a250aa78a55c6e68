/*
 * Describes, as read-only getters, a database index: its name, its type, whether it is clustered
 * or unique, and its ordered columns.
 */
package com.lanritec.belvarex.priv.database.schema;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

public abstract interface Index
{
  public static final String VERSION = ModuleVersion.register("$Id: Index.java 0 2019-10-10 14:59:42Z - $");

  public abstract String getName();

  public abstract boolean getClustered();

  public abstract boolean getUnique();

  /**
   * Returns a List of IndexColumn, each of which reports its own ordinal position.
   */
  public abstract List<IndexColumn> getIndexColumn();

  public abstract String getType();
}
