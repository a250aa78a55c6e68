/*
 * A result packager whose one extra operation takes column names and column types as separate
 * arrays plus a ClipboardProperty to append results onto, and may fail with DatabaseException.
 */
package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;

public interface RDBSoftPageResultPackager extends ResultPackager
{
  static final String VERSION         =
    ModuleVersion.register("$Id: RDBSoftPageResultPackager.java 34827 2012-09-18 14:41:32Z FionaBlake $");

  public void
  getNextSoftResults(String[] column_names, String[] column_types, ClipboardProperty propToAppend)
  throws DatabaseException;
}
