/*
 * Holds one profiling flag fixed at construction and, when the thread event mechanism runs it on a
 * thread, copies that flag into the thread's monitor state. The cast assumes that every thread
 * passed in also implements IPRThread.
 */
package com.lanritec.belvarex.monitor.internal.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.util.IThreadEventProcessor;

/**
 * Turns profiling of a thread on or off: the requestor sends it to each of its threads when its
 * own profiling is switched, and each thread takes the change when it next starts.
 */
public class ProfileThreadEvent implements IThreadEventProcessor
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final long serialVersionUID = 1L;

  /**
   * Final, so every thread this one event reaches gets the same value.
   */
  private final boolean mProfile;

  public ProfileThreadEvent(boolean aProfile)
  {
    mProfile = aProfile;
  }

  @Override
  public void processEvent(PRThread aThread)
  {
    ((IPRThread) aThread).getMonThreadState().setProfileThisThread(mProfile);
  }

  @Override
  public EventExec getEventExec()
  {
    return EventExec.Startup;
  }
}
