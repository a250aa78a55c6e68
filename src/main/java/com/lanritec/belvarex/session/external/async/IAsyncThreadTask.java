/*
 * Runnable task with a String id and status, checks for started, finished and preventStart, and a
 * completeTask call.
 */
package com.lanritec.belvarex.session.external.async;

import com.lanritec.belvarex.priv.ModuleVersion;

public abstract interface IAsyncThreadTask extends Runnable
{
  public static final String VERSION = ModuleVersion.register("$Id: IAsyncThreadTask.java 69724 2013-09-24 19:19:02Z DeveloperF $");

  public abstract String getId();

  public abstract boolean hasFinished();

  public abstract boolean preventStart();

  public abstract boolean hasStarted();

  public abstract void completeTask();

  public abstract String getStatus();
}
