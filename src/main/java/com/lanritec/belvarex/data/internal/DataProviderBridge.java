/*
 * Gives data-layer classes static access to the engine's data provider, cast to PRDataProviderImpl
 * so that its extra members can be used; the class itself cannot be instantiated.
 */
package com.lanritec.belvarex.data.internal;

import com.lanritec.belvarex.common.PREngineProvider;

/**
 * Hands the data layer's classes the engine's data provider, the one that
 * {@link PREngineProvider} creates (a {@link PRDataProviderImpl}; callers in the data layer use
 * its members beyond the interface, such as the typed connection broker) and registers under "Data" when it loads.
 */
public final class DataProviderBridge
{
  private DataProviderBridge()
  {
  }

  /**
   * Returns the engine's data provider; loading {@link PREngineProvider} on the first call
   * constructs and initializes all providers.
   */
  public static PRDataProviderImpl get()
  {
    // The cast throws ClassCastException if some other provider type is registered under Data.
    return (PRDataProviderImpl) PREngineProvider.getData();
  }
}
