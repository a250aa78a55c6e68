/*
 * Filter information for a start-with clause; it adds no state to FilterInfo beyond its registered
 * version string.
 */
package com.lanritec.belvarex.data.external.sqlapi.model;

import com.lanritec.belvarex.data.external.rd.model.FilterInfo;
import com.lanritec.belvarex.priv.ModuleVersion;

public class StartWithInfo extends FilterInfo
{
  private static final String VERSION = ModuleVersion.register("$Id: StartWithInfo.java 180147 2016-03-07 05:30:51Z DevUserB $");

}
