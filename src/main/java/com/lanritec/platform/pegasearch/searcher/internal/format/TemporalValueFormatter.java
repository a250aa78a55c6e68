package com.lanritec.platform.pegasearch.searcher.internal.format;

import java.time.temporal.TemporalAccessor;

/**
 * The interface for formatters of temporal values used to format such values to a single pattern.
 */
public interface TemporalValueFormatter extends SimpleValueFormatter {

  /**
   * Formats input temporal value by some formatting rules.
   */
  String format(TemporalAccessor temporalAccessor);

}
