/*
 * Turns each join point it is handed into a record through the controller's record factory and
 * writes it at once with the controller's writer. The record is filed under the tracer's trigger
 * and id. The tracer holds no records itself, so each call is one create and one write.
 */
package com.lanritec.belvarex.monitor.eventlogger;

import org.aspectj.lang.JoinPoint;

/**
 * Traces the method executions of one thread after a trigger fired: each traced join point
 * becomes a record made by the controller's record factory and is written to the controller's
 * storage under the trigger and the event's id.
 */
public class MethodExecutionTracer
{
  /**
   * The controller's mRecordFactory and mWriter are read directly, so this class relies on their
   * package-level access.
   */
  private final MethodExecutionTraceController mController;
  private final MethodExecutionTraceTrigger mTrigger;
  private final String mId;

  public MethodExecutionTracer(final MethodExecutionTraceController aController,
          final MethodExecutionTraceTrigger aTrigger, final String aId) {
    mController = aController;
    mTrigger = aTrigger;
    mId = aId;
  }

  public MethodExecutionRecord traceMethod(final JoinPoint aJoinPoint) {
    // The record is written before it is returned, so the caller gets a record already stored.
    final MethodExecutionRecord record = mController.mRecordFactory.create(aJoinPoint);
    mController.mWriter.write(mTrigger, mId, record);
    return record;
  }

  public MethodExecutionTraceTrigger getTrigger() {
    return mTrigger;
  }

  public String getId() {
    return mId;
  }
}
