/*
 * Supplies the one shared InteractionEvent instance. The private constructor blocks any other
 * instance, and getInstance() always returns the object built when the class is loaded.
 */
package com.lanritec.belvarex.monitor.internal.tracer.events;

import com.lanritec.belvarex.monitor.external.tracer.events.InteractionEvent;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The shared InteractionEvent of the monitor provider. The interface declares no logging method, so the
 * instance carries only the common tracer event fields of its base.
 */
public class InteractionEventImpl extends TraceEventBaseImpl implements InteractionEvent
{
  private static final long serialVersionUID = 1L;

  private static final String VERSION = ModuleVersion.register("$Id: InteractionEventImpl.java $");

  /**
   * Uses the base constructor without session settings, since the instance belongs to no session.
   */
  private InteractionEventImpl()
  {
    super();
  }

  /**
   * Built eagerly when the class is loaded, so getInstance() needs no lock and never returns null.
   */
  private final static InteractionEvent gInstance = new InteractionEventImpl();

  public final static InteractionEvent getInstance()
  {
    return gInstance;
  }
}
