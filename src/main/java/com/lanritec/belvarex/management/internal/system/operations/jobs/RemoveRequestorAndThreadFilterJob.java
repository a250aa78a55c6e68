/*
 * Hands the appender name and the requestor id to LogHelper and returns the message of a
 * PRRuntimeException it throws as the result text.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.management.internal.system.operations.jobinput.RemoveRequestorAndThreadFilterJobInput;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * Removes, on the node it runs on, the requestor and thread filter of a log appender. The result
 * is blank when the filter was removed, otherwise the reason it was not.
 */
public class RemoveRequestorAndThreadFilterJob extends AbstractSystemOperationsJob<RemoveRequestorAndThreadFilterJobInput, String> {

  private static final String VERSION = ModuleVersion.register("$Id$");

  @Override
  public String invokeOperation(final RemoveRequestorAndThreadFilterJobInput aJobInput) {
    try {
      LogHelper.removeRequestorAndThreadFilter(aJobInput.getAppenderName(), aJobInput.getRequestorId());
      return "";
    } catch (PRRuntimeException e) {
      // Only PRRuntimeException is caught, and other exceptions propagate; an exception without a
      // message returns null rather than blank.
      return e.getMessage();
    }
  }
}
