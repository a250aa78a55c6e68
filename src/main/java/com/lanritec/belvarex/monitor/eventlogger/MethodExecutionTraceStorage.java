/*
 * Persists one trace record per trigger and event id, and later copies every trace stored for a
 * trigger into a zip stream.
 */
package com.lanritec.belvarex.monitor.eventlogger;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.zip.ZipOutputStream;

public interface MethodExecutionTraceStorage
{
  static final String VERSION = ModuleVersion.register("$Id: MethodExecutionTraceStorage.java 37174 2012-10-19 20:20:56Z Sam.Rivers@vendor.example $");

  void write(MethodExecutionTraceTrigger aTrigger, String aId, MethodExecutionRecord aRecord);
  void bundleTracesFor(MethodExecutionTraceTrigger aTrigger, ZipOutputStream aTarget) throws Exception;
}
