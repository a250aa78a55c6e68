/*
 * Contract of a trace trigger: trigger decides for each event, and getId with getCategory identify
 * where that trigger's traces go.
 */
package com.lanritec.belvarex.monitor.eventlogger;

/**
 * Decides which method executions start a trace; the controller asks each registered trigger in
 * turn and bundles the stored traces of a trigger by its id.
 */
public interface MethodExecutionTraceTrigger
{
  /**
   * True when this event should start a trace under this trigger.
   */
  boolean trigger(MethodExecutionTraceEvent aEvent);

  /**
   * Must stay distinct among registered triggers, since stored traces are grouped by it.
   */
  long getId();

  /**
   * The kind of trigger; with the id it names the folder its traces are stored in.
   */
  String getCategory();
}
