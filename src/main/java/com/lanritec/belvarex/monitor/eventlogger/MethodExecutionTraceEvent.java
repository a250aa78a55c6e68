/*
 * Immutable carrier, built per intercepted call, that triggers read to decide whether to trace;
 * both fields are final and set only by the constructor.
 */
package com.lanritec.belvarex.monitor.eventlogger;

import org.aspectj.lang.JoinPoint;

/**
 * One intercepted method execution offered to the trace triggers: the id under which its trace
 * is stored and the AspectJ join point of the call.
 */
public class MethodExecutionTraceEvent
{
  private final String mId;
  private final JoinPoint mJoinPoint;

  public MethodExecutionTraceEvent(final String aId, final JoinPoint aJoinPoint) {
    mId = aId;
    mJoinPoint = aJoinPoint;
  }

  public String getId() {
    return mId;
  }

  public JoinPoint getJoinPoint() {
    return mJoinPoint;
  }
}
