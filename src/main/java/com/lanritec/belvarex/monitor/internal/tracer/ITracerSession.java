package com.lanritec.belvarex.monitor.internal.tracer;

import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Per session state information of the tracer.
 */
public interface ITracerSession extends TracerSession {

  /**
   * Registers a revision string with ModuleVersion when the interface is loaded.
   */
  String VERSION = ModuleVersion.register("$Id: TracerSession.java 116446 2014-12-12 06:36:46Z ChrisLee $");

  /**
   * @return the queue of tracer commands
   */
  TracerCommandQueue getCommandQueue();

  /**
   * add a break point to the session
   * @param breakPoint
   */
  void addBreakPoint(TraceBreakPoint breakPoint);

  /**
   * remove a breakpoint by its key
   * @param breakPointKey
   */
  void removeBreakPoint(String breakPointKey);

  /**
   * add a watch variable
   * @param watch
   */
  void addWatch(TraceWatch watch);

  /**
   * remove a watch variable by its key
   * @param watchKey
   */
  TraceWatch removeWatch(String watchKey);

  /**
   * @return all watch vairable keys separated by ','
   */
  String watchKeys();

}
