/*
 * Static entry point for obtaining processors. It delegates to a factory kept in a static field,
 * which starts as PerformanceProcessorFactoryImpl; registerFactory replaces it, and every later
 * getProcessor call uses the new one.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ListSpecification;

public class PerformanceProcessorHelper
{
  private static final String VERSION = ModuleVersion.register("$Id: PerformanceProcessorHelper.java 191442 2016-05-06 13:18:56Z DevA $");

  private static PerformanceProcessorFactory factory = new PerformanceProcessorFactoryImpl();

  public static PerformanceProcessor getProcessor(DataStoreConnection connection, ListSpecification aListSpec)
  {
    return factory.getProcessor(connection, aListSpec);
  }

  public static void registerFactory(PerformanceProcessorFactory currentFactory)
  {
    factory = currentFactory;
  }
}
