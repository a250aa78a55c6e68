/*
 * Declares a serializable handler that processes an event for a PRThread and reports through
 * getEventExec whether it runs at Startup or at Terminal.
 */
package com.lanritec.belvarex.session.external.mgmt.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;

import java.io.Serializable;

public interface IThreadEventProcessor extends Serializable
{
  static final String VERSION = ModuleVersion.register("$Id: IThreadEventProcessor.java 69724 2013-09-24 19:19:02Z GregNolan $");
  
  void processEvent(PRThread thread);
  
  EventExec getEventExec();
  
  public static enum EventExec 
  {
    Startup,
    Terminal;
  }
}
