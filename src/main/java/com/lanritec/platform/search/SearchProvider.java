package com.lanritec.platform.search;

/**
 * Provides an opaque handle to native search engine instance
 *
 */
public interface SearchProvider {

  /**
   * Starts the engine using the given node settings.
   */
  void startSearch(SettingsConfiguration config);

  void shutdownSearch();

  Object getSearchNode();

  boolean isEmbeddedMode();
}
