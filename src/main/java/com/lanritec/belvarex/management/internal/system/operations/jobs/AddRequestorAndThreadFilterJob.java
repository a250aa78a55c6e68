/*
 * Checks the requested log level with Log4j before touching any appender, then asks LogHelper to
 * add the filter. Failures come back as a message string rather than an exception, so the caller
 * tells success by an empty result.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.management.internal.system.operations.jobinput.AddRequestorAndThreadFilterJobInput;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

import org.apache.logging.log4j.Level;

/**
 * Adds, on the node it runs on, a filter to a log appender that lets through the events of one
 * requestor (and thread) at the given level. The result is blank when the filter was added,
 * otherwise the reason it was not.
 */
public class AddRequestorAndThreadFilterJob extends AbstractSystemOperationsJob<AddRequestorAndThreadFilterJobInput, String> {

  private static final String VERSION = ModuleVersion.register("$Id$");

  @Override
  public String invokeOperation(final AddRequestorAndThreadFilterJobInput aJobInput) {
    // A null default makes toLevel return null for an unknown name such as "VERBOSE" instead of
    // falling back to a default level. That lets the bad name be reported back.
    Level level = Level.toLevel(aJobInput.getLogLevel(), null);
    if (level == null) {
      return String.format("Invalid log level '%s'", aJobInput.getLogLevel());
    }
    try {
      LogHelper.addRequestorAndThreadFilter(aJobInput.getAppenderName(), level, aJobInput.getRequestorId(), aJobInput.getThreadName());
      return "";
    } catch (PRRuntimeException e) {
      return e.getMessage();
    }
  }
}
