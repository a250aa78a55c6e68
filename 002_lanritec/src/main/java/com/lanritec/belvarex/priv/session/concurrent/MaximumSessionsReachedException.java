/*
 * Signals that a requestor has reached the allowed number of concurrent sessions. All three
 * constructors pass a bad-request flag of false, which sets it apart from malformed-request cases
 * such as a duplicated cookie.
 */
package com.lanritec.belvarex.priv.session.concurrent;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Thrown when number of concurrent session reach declared value
 */
public class MaximumSessionsReachedException extends RestrictRequestorException {
  private static final long serialVersionUID = 3603659002611131295L;
  public static final String COPYRIGHT = "Copyright (c) 2013 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: MaximumSessionsReachedException.java 0 2019-10-10 14:59:50Z - $");

  /**
   * With no details given, it uses an empty message and the operator id "NA".
   */
  public MaximumSessionsReachedException() {
    super("", "NA", false);
  }

  public MaximumSessionsReachedException(String strMsg) {
    super(strMsg, "NA", false);
  }

  public MaximumSessionsReachedException(String strMsg, String strOperatorID) {
    super(strMsg, strOperatorID, false);
  }
}
