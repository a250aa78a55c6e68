/*
 * Filter information for a connect-by clause that adds a single no-cycle flag to FilterInfo. The
 * flag defaults to false, and NativeSQLContent sets it explicitly on copies it makes.
 */
package com.lanritec.belvarex.data.external.sqlapi.model;

import com.lanritec.belvarex.data.external.rd.model.FilterInfo;
import com.lanritec.belvarex.priv.ModuleVersion;

public class ConnectByInfo extends FilterInfo
{
  private static final String VERSION = ModuleVersion.register("$Id: ConnectByInfo.java 180147 2016-03-07 05:30:51Z DevUserB $");

  public boolean isNoCycle()
  {
    return noCycle;
  }

  public void setNoCycle(boolean nocycle)
  {
    noCycle = nocycle;
  }
  private boolean noCycle = false;

}
