/*
 * Holds one table column as read from JDBC metadata: its java.sql.Types code, its name and the
 * driver's own type name. IGSQLMetaData fills these public fields directly.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class IGSQLColumnType
{
  public final static String COPYRIGHT = "Copyright (c) 2004  Pegasystems Inc.";
  public final static String VERSION = ModuleVersion.register("$Id: IGSQLColumnType.java,v 1.2 2006/04/26 21:10:31 devuser Exp $");

  private final static LogHelper oLog = new LogHelper(IGSQLColumnType.class);

  public int mSQLType;
  public String mColumnName;
  public String mColumnVendorType;

}
