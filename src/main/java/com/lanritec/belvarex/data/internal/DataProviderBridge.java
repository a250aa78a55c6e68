package com.lanritec.belvarex.data.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.PRDataProvider;

/**
 * Hands the data layer's classes the engine's data provider, the one that
 * {@link PREngineProvider} creates and registers under "Data" when it loads.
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
  public static PRDataProvider get()
  {
    return PREngineProvider.getData();
  }
}
