/*
 * Defines search over a query of type T returning a list of SearchResult, an overload that
 * notifies an observer around execution, and scrolling with an id and timeout.
 * DefaultQueryExecutionObserver does nothing in either callback, for callers that need no
 * notification.
 */
package com.lanritec.platform.search.searcher;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

public interface Searcher<T>  {

    String VERSION = ModuleVersion.register("$Id:$");

    List<SearchResult> search(T query);
    List<SearchResult> search(T query, QueryExecutionObserver queryExecutionObserver);
    ScrollResult scroll(T query, String scrollId, int timeout);

    interface QueryExecutionObserver {
        void beforeExecution(String generateQuery, String extentInfo);
        void afterExecution();
    }

    class DefaultQueryExecutionObserver implements QueryExecutionObserver {

        @Override
        public void beforeExecution(String generateQuery, String extentInfo) { }

        @Override
        public void afterExecution() { }
    }
}
