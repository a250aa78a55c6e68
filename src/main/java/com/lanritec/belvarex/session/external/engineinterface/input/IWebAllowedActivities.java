/*
 * Two lookups into one allow-list of activities, one keyed by name alone and one by class and
 * name, used to decide whether a web request may start an activity.
 */
package com.lanritec.belvarex.session.external.engineinterface.input;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The activities that requests may start on a web node: listed by name alone or by class and
 * name.
 */
public interface IWebAllowedActivities
{
  public static final String VERSION = ModuleVersion.register("$Id: IWebAllowedActivities.java $");

  /** Whether an activity of this name may be started from the web, whatever its class. */
  public boolean contains(String aActivityName);

  /** Whether the activity of this class and name may be started from the web. */
  public boolean contains(String aClassName, String aActivityName);
}
