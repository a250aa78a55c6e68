/*
 * Runs the given action directly and returns its result, ignoring the description and payload. It
 * does no timing and raises no alerts, and any exception thrown by the action reaches the caller
 * unchanged.
 */
package com.lanritec.decision.dsm.util;

import com.google.common.base.Supplier;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * SLACheck implementation that does nothing other than running the action.
 *
 */
public class NoOpSLACheck
    implements SLACheck
{

  public static final String COPYRIGHT = "Copyright (c) 2015  Example Corp.";

  /** The version id. */
  public static final String VERSION = ModuleVersion.register("$Id: NoOpSLACheck.java 0 2019-10-10 14:59:40Z - $");

  @Override
  public <T> T check(Supplier<T> action, String actionDescription)
  {
    return action.get();
  }

  /**
   * The payload is never read or serialized here, so payload variants cost no more than the plain
   * ones.
   */
  @Override
  public <T> T check(Supplier<T> action, String actionDescription, Serializable actionPayload)
  {
    return action.get();
  }

  @Override
  public void check(Runnable action, String actionDescription)
  {
    action.run();
  }

  @Override
  public void check(Runnable action, String actionDescription, Serializable actionPayload)
  {
    action.run();
  }

}
