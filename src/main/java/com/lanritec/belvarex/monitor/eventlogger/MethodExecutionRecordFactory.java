/*
 * Builds a MethodExecutionRecord from an AspectJ JoinPoint, so tracing and storage code never
 * depend on a concrete record class.
 */
package com.lanritec.belvarex.monitor.eventlogger;

import com.lanritec.belvarex.priv.ModuleVersion;

import org.aspectj.lang.JoinPoint;

public interface MethodExecutionRecordFactory
{
  static final String VERSION = ModuleVersion.register("$Id: MethodExecutionRecordFactory.java 36953 2012-10-18 13:09:21Z Sam.Rivers@vendor.example $");

  MethodExecutionRecord create(final JoinPoint aJP);
}
