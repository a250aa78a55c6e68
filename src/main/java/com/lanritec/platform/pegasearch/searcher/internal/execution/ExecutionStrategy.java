package com.lanritec.platform.pegasearch.searcher.internal.execution;

import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;
import com.lanritec.platform.search.searcher.SearchResult;

import java.util.List;

/**
 * Defines a contract for strategy or engine of {@link PegaSearchContent} execution.
 */
public interface ExecutionStrategy {

  /**
   * Plain constant here: interface fields are implicitly static final, and no registration call is
   * made.
   */
  static final String VERSION = "$Id:$";

  /**
   * Returns this strategy order to define it's precedence in the strategy chain. The smaller value, the higher precedence.
   *
   * @return int precedence order of this strategy
   */
  int getOrder();

  /**
   * Verifies that this strategy can be applied to provided {@link PegaSearchContent}.
   *
   * @param content to verify
   * @return true if content can be executed by this strategy, otherwise false
   */
  boolean accepts(PegaSearchContent content);

  /**
   * Executes provided {@link PegaSearchContent}. Users must first call the {@link ExecutionStrategy#accepts(PegaSearchContent)} method to
   * verify the acceptance of this strategy.
   *
   * @param content a {@link PegaSearchContent} instance to execute
   * @return {@link SearchResult} instances list
   */
  List<SearchResult> execute(PegaSearchContent content);

}
