/*
 * Describes one kind of database event by a description, a display label and an optional tracer
 * event type, and registers itself by description with ReporterOperationUtilImpl as it is built.
 */
package com.lanritec.belvarex.monitor.internal.database;

import com.lanritec.belvarex.monitor.external.database.ReporterOperation;
import com.lanritec.belvarex.priv.ModuleVersion;

public final class ReporterOperationImpl
  implements ReporterOperation
{
  private static final String VERSION = ModuleVersion.register("$Id: ReporterOperationImpl.java 16561 2011-11-02 14:00:45Z SamCoder $");
  private final String mDesc;
  private final String mTracerEventType;
  private final String mLabel;
  
  public ReporterOperationImpl(String aDesc, String aLabel, String aTracerEventType)
  {
    mDesc = aDesc;
    mLabel = aLabel;
    mTracerEventType = aTracerEventType;
    // Registration happens in the constructor, so every operation is findable by description as
    // soon as it is constructed.
    ReporterOperationUtilImpl.getInstance().put(aDesc, this);
  }
  
  /**
   * Returns the description, which Action writes to the trace file and uses as the settings lookup
   * key.
   */
  public String toString()
  {
    return mDesc;
  }
  
  public String getTracerEventType()
  {
    return mTracerEventType;
  }
  
  public String getLabel()
  {
    return mLabel;
  }
}
