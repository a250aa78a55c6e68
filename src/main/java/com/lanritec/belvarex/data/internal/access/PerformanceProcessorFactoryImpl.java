/*
 * Default factory: each call builds a new PerformanceProcessor, so processors are never shared and
 * the list specification alone decides which commands each one holds.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ListSpecification;

public class PerformanceProcessorFactoryImpl implements PerformanceProcessorFactory
{
  private static final String VERSION = ModuleVersion.register("$Id: PerformanceProcessorFactoryImpl.java 191442 2016-05-06 13:18:56Z DevA $");

  public PerformanceProcessor getProcessor(DataStoreConnection connection, ListSpecification aListSpec)
  {
    return new PerformanceProcessor(connection, aListSpec);
  }
}
