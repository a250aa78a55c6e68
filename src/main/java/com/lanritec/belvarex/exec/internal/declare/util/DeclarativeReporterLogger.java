/*
 * Holds the logger category names for declarative reporting and one shared LogHelper per category,
 * so callers test and log through these static fields instead of creating loggers. The names nest
 * by dotted suffix: Save has Trigger and Index under it, PropertySet has Forward, and PropertyGet
 * has Backward. isDeclarativeReporterLoggingEnabled is the combined gate, true when debug is on
 * for the index, trigger, forward-chain or backward-chain logger.
 */
package com.lanritec.belvarex.exec.internal.declare.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public final class DeclarativeReporterLogger
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public static final String DECLARATIVE_REPORTER_SAVE = "DeclarativeReporter.Save";
  public static final String DECLARATIVE_REPORTER_TRIGGER = "DeclarativeReporter.Save.Trigger";
  public static final String DECLARATIVE_REPORTER_INDEX = "DeclarativeReporter.Save.Index";
  public static final String DECLARATIVE_REPORTER_PROPERTY_SET = "DeclarativeReporter.PropertySet";
  public static final String DECLARATIVE_REPORTER_FORWARD_CHAIN = "DeclarativeReporter.PropertySet.Forward";
  public static final String DECLARATIVE_REPORTER_PROPERTY_GET = "DeclarativeReporter.PropertyGet";
  public static final String DECLARATIVE_REPORTER_BACKWARD_CHAIN = "DeclarativeReporter.PropertyGet.Backward";

  public static final LogHelper oLogDeclarativeReporterPageSave = new LogHelper(DECLARATIVE_REPORTER_SAVE);
  public static final LogHelper oLogDeclarativeReporterTriggers = new LogHelper(DECLARATIVE_REPORTER_TRIGGER);
  public static final LogHelper oLogDeclarativeReporterIndex = new LogHelper(DECLARATIVE_REPORTER_INDEX);
  public static final LogHelper oLogDeclarativeReporterPropertySet = new LogHelper(DECLARATIVE_REPORTER_PROPERTY_SET);
  public static final LogHelper oLogDeclarativeReporterPropertyGet = new LogHelper(DECLARATIVE_REPORTER_PROPERTY_GET);
  public static final LogHelper oLogDeclarativeReporterForwardChain = new LogHelper(DECLARATIVE_REPORTER_FORWARD_CHAIN);
  public static final LogHelper oLogDeclarativeReporterBackwardChain = new LogHelper(DECLARATIVE_REPORTER_BACKWARD_CHAIN);

  /**
   * Static-only holder, so it is never instantiated.
   */
  private DeclarativeReporterLogger()
  {
  }

  /**
   * Only these four loggers are checked; the Save, PropertySet and PropertyGet loggers do not take
   * part in the result.
   */
  public static boolean isDeclarativeReporterLoggingEnabled()
  {
    return oLogDeclarativeReporterIndex.isDebugEnabled()
           || oLogDeclarativeReporterTriggers.isDebugEnabled()
           || oLogDeclarativeReporterForwardChain.isDebugEnabled()
           || oLogDeclarativeReporterBackwardChain.isDebugEnabled();
  }
}
