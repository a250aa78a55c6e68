package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * Listeners are each bound to a single lifecycle Event and are called with the thread that the
 * event concerns.
 */
public interface ThreadLifeCycleEventListener {

  public static final String VERSION = ModuleVersion.register("$Id: ThreadLifeCycleEventListener.java 207693 2016-08-11 23:17:59Z kbrown $");

  /**
   * Indicates life cycle events to listen at
   */
  enum Event {
    /**
     * Passivate and activate mark the points where a thread is serialized and later restored.
     */
    BEFORE_DESTROY,     // Fired before the thread is destroyed
    BEFORE_PASSIVATE,   // Fired just before the Thread goes to passivated mode

    AFTER_ACTIVATE,     // Fired just after the Thread becomes activated
  }

  /**
   * @return the event listened
   */
  Event getEvent();


  /**
   * Implement this method with <code>ThreadLifeCycleEventListener</code>'s intention.
   */
  @SuppressWarnings("squid:RedundantModifiersCheck")
  public void performEventAction(IPRThread thread);

}
