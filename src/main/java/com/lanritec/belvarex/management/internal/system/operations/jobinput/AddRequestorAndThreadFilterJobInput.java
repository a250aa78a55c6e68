/*
 * Carries the four values a job needs to add a requestor and thread filter to a log appender:
 * appender name, log level, requestor id and thread name. The constructor sets them once, and no
 * method here changes them afterwards.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobinput;

import com.lanritec.belvarex.priv.ModuleVersion;

public class AddRequestorAndThreadFilterJobInput extends SystemOperationsJobInput {

  private static final String VERSION = ModuleVersion.register("$Id$");
  private static final long serialVersionUID = 1L;
  private String mAppenderName;
  private String mLogLevel;
  private String mRequestorId;
  private String mThreadName;

  /**
   * Stores each argument as given, with no null or empty checks.
   */
  public AddRequestorAndThreadFilterJobInput(String aApenderName, String aLogLevel, String aRequestorId,
                                             String aThreadName) {
    mAppenderName = aApenderName;
    mLogLevel = aLogLevel;
    mRequestorId = aRequestorId;
    mThreadName = aThreadName;
  }

  public String getAppenderName() {
    return mAppenderName;
  }

  public String getLogLevel() {
    return mLogLevel;
  }

  public String getRequestorId() {
    return mRequestorId;
  }

  public String getThreadName() {
    return mThreadName;
  }

}
