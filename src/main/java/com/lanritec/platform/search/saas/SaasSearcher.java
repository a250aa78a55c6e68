/*
 * Contract for running a search described by a QueryContent and returning the matching results as
 * a list of SearchResult.
 */
package com.lanritec.platform.search.saas;

import com.lanritec.platform.search.searcher.QueryContent;
import com.lanritec.platform.search.searcher.SearchResult;

import java.util.List;

public interface SaasSearcher {

  List<SearchResult> search(QueryContent queryContent);

}
