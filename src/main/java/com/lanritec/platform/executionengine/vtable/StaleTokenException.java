/*
 * Signals that a state token could not be calculated or validated, with a message saying assembly
 * will be forced.
 */
package com.lanritec.platform.executionengine.vtable;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;

@Deprecated
public class StaleTokenException extends Exception{

  private static final String VERSION = ModuleVersion.register("$Id: StaleTokenException.java 96446 2014-07-03 16:08:38Z JaneDoe $");
  private static final long serialVersionUID = 1L;

  /**
   * Null when built from a wrapped exception, so getMessage falls back to the generic calculation
   * text.
   */
  private final DependentRuleInfo mDepInfo;

  public StaleTokenException(DependentRuleInfo aDepInfo) {
    super();
    mDepInfo = aDepInfo;
  }

  public StaleTokenException(Exception aException) {
    super(aException);
    mDepInfo = null;
  }

  @Override
  public String getMessage() {
  String aMsg =  "Could not calculate state token; forcing assembly";
  // With dependency info, the message names the rule's key and checksum instead.
  if (mDepInfo != null) {
    aMsg = "Could not validate state token for " + mDepInfo.getInsKey() +
           " with checksum " + mDepInfo.getChecksum() + "; forcing assembly";
  }
  return aMsg;
  }
}
