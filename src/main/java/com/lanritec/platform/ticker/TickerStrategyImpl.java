package com.lanritec.platform.ticker;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import javax.inject.Inject;
import javax.inject.Named;

public class TickerStrategyImpl implements TickerStrategy {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper logger = new LogHelper(TickerStrategyImpl.class);

  private final boolean useSystemTickerAlways;

  @Inject
  TickerStrategyImpl(@Named("UseSystemTickerAlways") boolean useSystemTickerAlways) {
    this.useSystemTickerAlways = useSystemTickerAlways;
  }

  /**
   * Get ticker for the given type; if always use system ticker is set,
   * it returns the system ticker always.
   *
   * @param tickerType the ticker type
   * @return the ticker
   */
  @Override
  public Ticker getTicker(TickerType tickerType) {
    Ticker returnedTicker;

    // Overrides every requested type, and logs at info when a different type was requested.
    if (this.useSystemTickerAlways) {
      returnedTicker =
          tickerByType(TickerType.SYSTEM_TICKER);
      if (tickerType != TickerType.SYSTEM_TICKER && logger.isInfoEnabled()) {
        logger.info(
            "Always use system ticker type is set. Requested ticker %s. Providing ticker %s.",
            tickerType, TickerType.SYSTEM_TICKER);
      }
    }else {
      returnedTicker = tickerByType(tickerType);
    }
    return returnedTicker;
  }

  /**
   * Method for to get ticker for the given type
   * @param tickerType the ticker type
   * @return ticker by type
   */
  private Ticker tickerByType(TickerType tickerType){
    // Any other type, including SYSTEM_TICKER, falls through to the live system clock.
    if(tickerType == TickerType.COARSE_TICKER){
      return CoarseTicker.INSTANCE;
    }else if(tickerType == TickerType.DAILY_TICKER){
      return CustomIntervalTicker.DAILY;
    }else{
      return SystemTicker.INSTANCE;
    }
  }

}
