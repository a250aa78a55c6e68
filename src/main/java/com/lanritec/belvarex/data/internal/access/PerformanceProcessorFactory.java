package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ListSpecification;

/**
 * Lets callers obtain a PerformanceProcessor without naming the implementation, so another factory
 * can be plugged in.
 */
public interface PerformanceProcessorFactory
{
  String VERSION = ModuleVersion.register("$Id: PerformanceProcessorFactory.java 191442 2016-05-06 13:18:56Z DevA $");

  /**
   * Returns an instance of the performance processor based on the connection and List specification information.
   */
  PerformanceProcessor getProcessor(DataStoreConnection connection, ListSpecification aListSpec);
}
