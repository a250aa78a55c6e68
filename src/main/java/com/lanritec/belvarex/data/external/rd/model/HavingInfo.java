/*
 * Adds nothing to FilterInfo except its own type, and its copy constructor relies on FilterInfo's,
 * which copies each Filter afresh.
 */
package com.lanritec.belvarex.data.external.rd.model;

import com.lanritec.belvarex.priv.ModuleVersion;

public class HavingInfo extends FilterInfo
{
  private static final String VERSION = ModuleVersion
          .register("$Id: HavingInfo.java 159334 2015-10-20 08:35:52Z DeveloperTwo $");

  public HavingInfo()
  {
    super();
  }

  public HavingInfo(HavingInfo hInfo)
  {
    super(hInfo);
  }
}
