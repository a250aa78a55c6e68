/*
 * Adds no members of its own; it only gives IUIBuilder a distinct type, which
 * IHarnessRuntime.getContainerBuilder returns.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.IUIBuilder;

public interface IHarnessContainerUIBuilder extends IUIBuilder
{
  public static final String VERSION = ModuleVersion.register("$Id: IHarnessContainerUIBuilder.java 207298 2016-08-08 09:13:46Z ToniReed $");

}
