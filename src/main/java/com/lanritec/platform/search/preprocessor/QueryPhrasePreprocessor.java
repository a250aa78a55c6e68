/*
 * Contract for rewriting a search term before querying, given the query rewrite settings; it
 * returns the processed term.
 */
package com.lanritec.platform.search.preprocessor;

import com.lanritec.platform.search.searcher.SearchContent;

public interface QueryPhrasePreprocessor {
  String preProcess(SearchContent.QueryRewrite queryRewrite, String term);
}
