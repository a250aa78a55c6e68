/*
 * Runs search content on the SaaS searcher when the SRS search-data capability is active. execute
 * first turns the content into a QueryContent through the injected converter. An empty Optional
 * gives an empty list without calling the searcher; otherwise the converted query is searched and
 * its results are returned. Acceptance ignores the content, so archived-case searches are accepted
 * here too. They are diverted only by the higher-precedence CaseArchivalExecutionStrategy.
 */
package com.lanritec.platform.pegasearch.searcher.internal.execution;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.CapabilityChecker;
import com.lanritec.belvarex.priv.search.nextgen.SearchCapability;
import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;
import com.lanritec.platform.search.converter.Converter;
import com.lanritec.platform.search.saas.SaasSearcher;
import com.lanritec.platform.search.searcher.QueryContent;
import com.lanritec.platform.search.searcher.SearchResult;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

/**
 * Provides possibility to execute any input {@link PegaSearchContent} in the SRS search engine.
 */
@SuppressWarnings("WeakerAccess")
public class SRSExecutionStrategy implements ExecutionStrategy {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final SaasSearcher saasSearcher;

  private final Converter<PegaSearchContent, Optional<QueryContent>> contentConverter;

  private final CapabilityChecker capabilityChecker;


  @Inject
  public SRSExecutionStrategy(SaasSearcher saasSearcher,
      Converter<PegaSearchContent, Optional<QueryContent>> contentConverter,
      CapabilityChecker capabilityChecker) {
    this.saasSearcher = saasSearcher;
    this.contentConverter = contentConverter;
    this.capabilityChecker = capabilityChecker;
  }

  @Override
  public int getOrder() {
    // Order 1 places this strategy between the archived-case strategy (0) and the legacy one (2).
    return 1;
  }

  @Override
  public boolean accepts(PegaSearchContent content) {
    return capabilityChecker.isActivated(SearchCapability.SRS_SEARCH_DATA);
  }

  @Override
  public List<SearchResult> execute(PegaSearchContent content) {
    // When conversion yields nothing, the result is Collections.emptyList, which is immutable.
    // Callers must not add to it.
    return contentConverter.convert(content)
        .map(saasSearcher::search)
        .orElse(Collections.emptyList());
  }

}
