/*
 * A plain enum with two constants and no fields or behaviour.
 */
package com.lanritec.belvarex.data.ddl;

/**
 * Whether the trigger stylesheet produces statements that enable or that disable the triggers;
 * handed to it as the "triggerMode" parameter.
 */
public enum TriggerMode
{
  ENABLE, DISABLE
}
