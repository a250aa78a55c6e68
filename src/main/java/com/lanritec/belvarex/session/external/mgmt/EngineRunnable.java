/*
 * A single-method callback: run takes a requestor, a caller, a page, an argument array and a raw
 * Map, and returns an untyped Object.
 */
package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

public abstract interface EngineRunnable
{
  public static final String VERSION = ModuleVersion.register("$Id: EngineRunnable.java 69724 2013-09-24 19:19:02Z SamJordan $");

  public abstract Object run(IPRRequestor requestor, Object caller, Object page, Object[] arguments, Map onStopCallback);
}
