package com.lanritec.platform.metrics.pal;

/**
 * Interface used to gather elapsed time statistics for PAL.
 */
public interface PalElapsedDuration {

  /**
   * @return No-op implementation of ElapsedDuration
   */
  static PalElapsedDuration noOp() {
    // Shares the single stateless instance held by the no-op provider; it records nothing and
    // reports zero.
    return NoOpPalProvider.NoOpElapsedDuration.INSTANCE;
  }

  /**
   * Accumulates given period to the internal value
   * @param millis Period in milliseconds
   */
  void accumulateMilliSeconds(long millis);

  /**
   * @return Current value of the duration in milliseconds
   */
  long value();
}
