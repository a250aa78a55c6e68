/*
 * Declares a rule that exposes the references it watches for changes and the references it
 * targets.
 */
package com.lanritec.belvarex.priv.declare;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

public interface DeclarativeRule
{
  public final static String VERSION = ModuleVersion.register("$Id:$");

  public List<ITrackableReference> getWatchReferences();

  public List getTargetReferences();
}
