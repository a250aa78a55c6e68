/*
 * A method-only annotation with runtime retention, so the marker and its desc stay readable
 * through reflection while the program runs.
 */
package com.lanritec.belvarex.monitor.eventlogger;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method whose executions the method execution tracer records; desc is written as the
 * record's description.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LogMethodExecution
{
  /**
   * The empty default leaves the record without a description.
   */
  String desc() default "";
}
