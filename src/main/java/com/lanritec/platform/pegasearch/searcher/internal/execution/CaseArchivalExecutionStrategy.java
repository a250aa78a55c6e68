/*
 * Stops searches of archived cases when the SRS search-data capability is active: it accepts only
 * that combination, and execute logs a warning and returns an empty list without querying any
 * engine. Its order of 0 is the smallest of the three strategies here. Under the ExecutionStrategy
 * contract, that means it takes precedence over SRSExecutionStrategy (order 1), which would accept
 * the same content.
 */
package com.lanritec.platform.pegasearch.searcher.internal.execution;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.CapabilityChecker;
import com.lanritec.belvarex.priv.search.nextgen.SearchCapability;
import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;
import com.lanritec.platform.pegasearch.searcher.internal.model.WorkSearchOption;
import com.lanritec.platform.search.searcher.SearchResult;

import java.util.List;

import javax.inject.Inject;

/**
 * SRS search does not support searching in archived cases yet, so such searches return empty results.
 */
public class CaseArchivalExecutionStrategy implements ExecutionStrategy {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(CaseArchivalExecutionStrategy.class);

  private final CapabilityChecker capabilityChecker;


  @Inject
  public CaseArchivalExecutionStrategy(CapabilityChecker capabilityChecker) {
    this.capabilityChecker = capabilityChecker;
  }

  @Override
  public int getOrder() {
    return 0;
  }

  @Override
  public boolean accepts(PegaSearchContent content) {
    // Both conditions must hold. With SRS inactive, or with any other work search option, this
    // strategy declines the content.
    return capabilityChecker.isActivated(SearchCapability.SRS_SEARCH_DATA)
        && WorkSearchOption.ARCHIVED == content.getWorkSearchOption();
  }

  @Override
  public List<SearchResult> execute(PegaSearchContent content) {
    // The guard avoids building the message when warnings are off. An absent tracking id is logged
    // as an empty string.
    if (oLog.isWarnEnabled()) {
      oLog.warn("[Search][Track: '%s'] Searching in archived cases is currently not supported in SRS mode, returning empty results.",
          content.getTrackingId().orElse(""));
    }
    // The empty list is immutable, so callers cannot add results to it.
    return ImmutableList.of();
  }

}
