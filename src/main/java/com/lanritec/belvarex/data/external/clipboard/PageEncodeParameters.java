/*
 * Declares a single flag telling page encoding whether it is being done for passivation.
 */
package com.lanritec.belvarex.data.external.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface PageEncodeParameters
{
  public static final String VERSION = ModuleVersion.register("$Id:$");
  
  public boolean isPassivation();
}
