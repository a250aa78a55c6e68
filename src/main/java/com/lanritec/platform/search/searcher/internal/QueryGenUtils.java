/*
 * Static helpers for query generation: finding the next delimiter in a raw query string, splitting
 * text into analyzer terms, and checking whether any filter needs a term query. The private
 * constructor prevents instantiation.
 */
package com.lanritec.platform.search.searcher.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.SearchFilter;
import com.lanritec.platform.search.searcher.SearchNestedFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.elasticsearch.index.analysis.PegaAnalyzer;

class QueryGenUtils {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper("PegaSearch.Searcher.QueryGenUtils");

  /**
   * A single analyzer instance shared by all calls to analyze.
   */
  private static final PegaAnalyzer PEGA_ANALYZER = new PegaAnalyzer();

  private QueryGenUtils() {
  }

  /**
   * Returns the index of the first space, '(' or ')' at or after pos. For "ab (c)" at pos 0 the
   * indexes are 2, 3 and 5, so the result is 2. A missing character becomes length + 10 so it
   * never wins. The three indexes can be equal only when all are missing, and then the query
   * length is returned.
   */
  static int getMinIndex(String query, int pos) {

      int queryLength = query.length();
      int spaceIndex = query.indexOf(' ', pos);
      int openIndex = query.indexOf('(', pos);
      int closeIndex = query.indexOf(')', pos);
      if (spaceIndex < 0) {
        spaceIndex = queryLength + 10;
      }
      if (openIndex < 0) {
        openIndex = queryLength + 10;
      }
      if (closeIndex < 0) {
        closeIndex = queryLength + 10;
      }
      int minIndex = 0;
      if (spaceIndex < openIndex) {
        if (spaceIndex < closeIndex) {
          minIndex = spaceIndex;
        } else {
          minIndex = closeIndex;
        }
      } else {
        if (openIndex < closeIndex) {
          minIndex = openIndex;
        } else {
          minIndex = closeIndex;
        }
      }
      if (spaceIndex == closeIndex && spaceIndex == openIndex) {
        minIndex = query.length();
      }
      return minIndex;
  }

  /**
   * Returns the analyzer's terms in order; an IOException falls back to the whole query as one
   * token. reset and end bracket the incrementToken loop as the TokenStream contract requires.
   */
  static List<String> analyze(String query) {
    List<String> tokens = new ArrayList<>();

    // Parse the query using PegaAnalyzer
    try (TokenStream ts = PEGA_ANALYZER.tokenStream(null, query)) {
      CharTermAttribute term = ts.addAttribute(CharTermAttribute.class);
      ts.reset();
      while (ts.incrementToken()) {
        tokens.add(term.toString());
      }
      ts.end();

    } catch (IOException ie) {
      if (oLog.isDebugEnabled()) {
        oLog.debug("IOException while analyzing query", ie);
      }
      // Unable to parse the query. Just use the query as-is.
      return Collections.singletonList(query);
    }
    return tokens;
  }


  /**
   * True when any filter is a term query or a nested filter; an empty list gives false.
   */
  static boolean useTermQuery(List<SearchFilter> filters) {
    return filters.stream().anyMatch(f -> f.isTermQuery() || f instanceof SearchNestedFilter);
  }
}
