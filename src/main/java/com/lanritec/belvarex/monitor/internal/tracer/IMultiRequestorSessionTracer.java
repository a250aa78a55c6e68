package com.lanritec.belvarex.monitor.internal.tracer;

import com.lanritec.belvarex.monitor.external.tracer.TracerSession;

import java.util.Map;

interface IMultiRequestorSessionTracer extends ITracerSession {
  /**
   * Returns the sessions of the associated requestors, keyed as given to
   * addAssociateRequestorSession.
   */
  Map<String, TracerSession> getAllAssociateRequestorsSessions();
  void putCommand(TraceCommand aCommand);
  /**
   * Add a new requestor session.
   *
   * @param aId Requestor ID.
   * @param aSession Requestor session.
   */
  void addAssociateRequestorSession(String aId,
                                           TracerSession aSession);

  /**
   * Used to set the trace watch rack during construction.
   * @param aWatchRack
   * @see TracerWatchRack.
   */
  void setWatchRack(TracerWatchRack aWatchRack);

  /**
   * Add a brakepoint to the session.
   *
   * @param aBreakPoint Breakpoint.
   */
  @Override
  void addBreakPoint(TraceBreakPoint aBreakPoint);

  /**
   * Remove a breakpoint corresponding to the key.
   *
   * @param aBreakPointKey Breakpoint key.
   */
  @Override
  void removeBreakPoint(String aBreakPointKey);

  /**
   * Used during construction, like setWatchRack.
   */
  void setBreakPointRack(TracerBreakPointRack aBreakPointRack);
  /**
   * Add a watched variable.
   *
   * @param aWatchedVar Watched variable.
   *
   */
  @Override
  void addWatch(TraceWatch aWatchedVar);

  /**
   * Remove a watched variable.
   *
   * @param aWatchedVarKey Watched variable key.
   */
  @Override
  TraceWatch removeWatch(String aWatchedVarKey);

  /**
   * return all the watched variable keys.
   *
   * @return Comma-separated watch variable keys (null if none watched).
   */
  @Override
  String watchKeys();
}
