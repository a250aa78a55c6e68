package com.lanritec.belvarex.session.internal.mgmt.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.mgmt.util.IThreadEventProcessor;

/**
 * Class to override the security snapshot page of a thread
 */
public class SecuritySnapshotChangeEvent implements IThreadEventProcessor
{

  private static final String VERSION = ModuleVersion.register("$Id: SecuritySnapshotChangeEvent.java 69724 2013-09-24 19:19:02Z AuthorD $");
  private static final long serialVersionUID = 1L;
  /**
   * A single shared instance is created eagerly; the event holds no state, so one object serves
   * all threads.
   */
  private static SecuritySnapshotChangeEvent securitySnapshotChangeObject = new SecuritySnapshotChangeEvent();

  /**
   * Default constructor - private
   */
  private SecuritySnapshotChangeEvent()
  {
  }

  public static SecuritySnapshotChangeEvent getInstance()
  {
    return securitySnapshotChangeObject;
  }

  /**
   * Overrides the security snapshot page of the given thread.
   *
   * @param aThread
   */
  @Override
  public void processEvent(PRThread aThread)
  {
    // The thread is passed as the argument to its own override call.
    if (null != aThread)
      aThread.overrideSecuritySnapshotPage(aThread);
  }

  /**
   * @return An value representing when to execute this thread processor.
   */
  @Override
  public EventExec getEventExec()
  {
    // The event runs at thread startup.
    return EventExec.Startup;
  }
}
