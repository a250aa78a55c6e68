package com.lanritec.platform.pegasearch.searcher.internal.facade;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * A helper class that provides easy access to clipboard page properties of the thread container.
 */
public interface PublicToolsFacade {

  /**
   * Returns clipboard page with provided reference, if exists.
   */
  ClipboardPage findPage(String pageReference);

  /**
   * Finds parameter value with provided name, if exists.
   */
  String findParameterValue(String parameterKey);

  /**
   * Searches for parameter default value with provided name, if exists.
   */
  String findParameterDefaultValue(String parameterKey);

}
