/*
 * Gives the coarse ticker contract a no-op implementation. Start and stop return at once and keep
 * no state, so they may be called in any order and any number of times.
 */
package com.lanritec.platform.ticker;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Coarse ticker manager of the tiers that run no coarse ticker (all but the web tier): there is no
 * ticker thread to start or stop, and the ticker users read the system ticker instead (see
 * TickerModule's "UseSystemTickerAlways").
 */
public class NoneManagerImpl implements CoarseTickerManager {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Nothing to start: no coarse ticker runs on this tier.
   */
  @Override
  public void startTicker() {
  }

  /**
   * Nothing to stop: no coarse ticker runs on this tier.
   */
  @Override
  public void shutDownTicker() {
  }
}
