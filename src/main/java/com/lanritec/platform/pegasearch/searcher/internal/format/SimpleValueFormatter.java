package com.lanritec.platform.pegasearch.searcher.internal.format;

/**
 * The base formatter of simple values interface.
 */
public interface SimpleValueFormatter {

  /**
   * Formats input value by some formatting rules.
   */
  String format(String value);

}
