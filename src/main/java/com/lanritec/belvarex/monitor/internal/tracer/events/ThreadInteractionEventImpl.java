/*
 * Supplies the one shared ThreadInteractionEvent instance. The private constructor blocks any
 * other instance, and getInstance() always returns the object built when the class is loaded.
 */
package com.lanritec.belvarex.monitor.internal.tracer.events;

import com.lanritec.belvarex.monitor.external.tracer.events.ThreadInteractionEvent;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The shared ThreadInteractionEvent of the monitor provider. The interface declares no logging method, so the
 * instance carries only the common tracer event fields of its base.
 */
public class ThreadInteractionEventImpl extends TraceEventBaseImpl implements ThreadInteractionEvent
{
  private static final long serialVersionUID = 1L;

  private static final String VERSION = ModuleVersion.register("$Id: ThreadInteractionEventImpl.java $");

  /**
   * Uses the base constructor without session settings, since the instance belongs to no session.
   */
  private ThreadInteractionEventImpl()
  {
    super();
  }

  /**
   * Built eagerly when the class is loaded, so getInstance() needs no lock and never returns null.
   */
  private final static ThreadInteractionEvent gInstance = new ThreadInteractionEventImpl();

  public final static ThreadInteractionEvent getInstance()
  {
    return gInstance;
  }
}
