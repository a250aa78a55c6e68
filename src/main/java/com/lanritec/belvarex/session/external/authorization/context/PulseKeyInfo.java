/*
 * Mutable pair of string keys; the no-arg constructor leaves both fields null until callers assign
 * them.
 */
package com.lanritec.belvarex.session.external.authorization.context;

import com.lanritec.belvarex.priv.ModuleVersion;

public class PulseKeyInfo
{
  private static final String VERSION = ModuleVersion.register("$Id: PulseKeyInfo.java 10898 2011-05-19 20:02:45Z DevEcho $");

  // ctor
  public PulseKeyInfo()
  {
  }
  // fields
  public String mApplicationKey;
  public String mAccessGroupKey;
}
