/*
 * Runs search content through the injected Searcher when the ES search-data capability is active.
 * The content is passed unchanged, and the searcher's results are returned as they come.
 * Acceptance ignores the content itself and depends only on the capability flag.
 */
package com.lanritec.platform.pegasearch.searcher.internal.execution;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.CapabilityChecker;
import com.lanritec.belvarex.priv.search.nextgen.SearchCapability;
import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;
import com.lanritec.platform.search.searcher.SearchResult;
import com.lanritec.platform.search.searcher.Searcher;

import java.util.List;

import javax.inject.Inject;

/**
 * Provides possibility to execute any input {@link PegaSearchContent} query in the legacy elastic-search engine.
 */
public class LegacyExecutionStrategy implements ExecutionStrategy {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Searcher searchExecutor;

  private final CapabilityChecker capabilityChecker;


  @Inject
  public LegacyExecutionStrategy(Searcher searchExecutor, CapabilityChecker capabilityChecker) {
    this.searchExecutor = searchExecutor;
    this.capabilityChecker = capabilityChecker;
  }

  @Override
  public int getOrder() {
    // Order 2 is the lowest precedence of the three strategies here. SRSExecutionStrategy (1) and
    // CaseArchivalExecutionStrategy (0) win whenever they also accept.
    return 2;
  }

  @Override
  public boolean accepts(PegaSearchContent content) {
    return capabilityChecker.isActivated(SearchCapability.ES_SEARCH_DATA);
  }

  @Override
  public List<SearchResult> execute(PegaSearchContent content) {
    return searchExecutor.search(content);
  }

}
