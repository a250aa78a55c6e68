/*
 * Background processing status with a good-or-not check, an enable switch that returns a boolean,
 * and invokePeriodBreak, which AbstractDaemon calls when it cannot borrow a requestor.
 */
package com.lanritec.belvarex.session.external.async;

import com.lanritec.belvarex.priv.ModuleVersion;

public abstract interface IBackgroundProcessingStatus
{
  public static final String VERSION = ModuleVersion.register("$Id: IBackgroundProcessingStatus.java 28680 2012-06-04 11:39:03Z DeveloperE $");

  public abstract boolean isStatusGood();

  public abstract boolean setEnabled(boolean aEnabled);

  public abstract void invokePeriodBreak();
}
