/*
 * Checked exception whose message is built from a rule instance key, an operator ID and a
 * requestor ID. Because it is checked, callers must catch it or declare it.
 */
package com.lanritec.belvarex.monitor.external.tracer;

import com.lanritec.belvarex.priv.ModuleVersion;

public class DuplicateRuleWatchException extends Exception
{
  private static final String VERSION = ModuleVersion.register("$Id$");
  private static final long serialVersionUID = 1L;

  public DuplicateRuleWatchException(String insKey, String requestingOperatorID , String currentWatchingRequestorID )
  {
    // String.format fills the three %s slots in argument order. For example, key K, operator O and
    // requestor R give "This rule K is being traced by operator O from requestor R".
    super(String.format("This rule %s is being traced by operator %s from requestor %s", new Object[] { insKey, requestingOperatorID, currentWatchingRequestorID }));
  }
}
