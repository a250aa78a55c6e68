package com.lanritec.platform.metrics.pal;

/**
 * Interface used to gather counter statistics for PAL.
 *
 */
public interface PalCounter {

  /**
   * @return No-op implementation of Counter
   */
  static PalCounter noOp() {
    // Shares the single stateless instance held by the no-op provider rather than creating one per
    // call.
    return NoOpPalProvider.NoOpCounter.INSTANCE;
  }

  /**
   * Accumulates value argument into the internal value.
   *
   * @param value Delta to add
   */
  void add(int value);

  /**
   * @return Current value of the counter.
   */
  int value();
}
