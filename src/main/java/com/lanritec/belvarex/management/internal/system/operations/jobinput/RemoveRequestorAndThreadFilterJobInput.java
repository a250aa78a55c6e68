/*
 * Holds the appender name and requestor id that a job needs to remove a requestor and thread
 * filter. Unlike the add input, it carries no log level or thread name. Both values are set once.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobinput;

import com.lanritec.belvarex.priv.ModuleVersion;

public class RemoveRequestorAndThreadFilterJobInput extends SystemOperationsJobInput {

  private static final String VERSION = ModuleVersion.register("$Id$");

  private static final long serialVersionUID = 1L;
  private String mAppenderName;
  private String mRequestorId;

  public RemoveRequestorAndThreadFilterJobInput(String aApenderName, String aRequestorId) {
    mAppenderName = aApenderName;
    mRequestorId = aRequestorId;
  }

  public String getAppenderName() {
    return mAppenderName;
  }

  public String getRequestorId() {
    return mRequestorId;
  }

}
