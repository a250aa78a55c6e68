/*
 * Passivation daemon contract: a Runnable and EngineRunnable that adds only shutdown().
 */
package com.lanritec.belvarex.session.external.async;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;

public abstract interface IPassivationDaemon extends Runnable, EngineRunnable
{
  public static final String VERSION = ModuleVersion.register("$Id: IPassivationDaemon.java 28680 2012-06-04 11:39:03Z DeveloperE $");

  public abstract void shutdown();
}
