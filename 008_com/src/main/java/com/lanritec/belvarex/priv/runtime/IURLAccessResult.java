/*
 * Read-only view of a checked request: three boolean flags, a log message string and a Status from
 * getResult, with no setters declared.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface IURLAccessResult {
  
  public static final String VERSION = ModuleVersion.register("$Id: IURLAccessResult.java 99684 2014-07-30 15:17:11Z JordanBlake $");
  
  public boolean isRequestValid();
  public boolean isCoveredCSRF();
  public boolean isCoveredTampering();
  
  public String getLogMessage();
  public Status getResult();

}
