/*
 * Runs searches against an embedded Elasticsearch node and turns the hits into key/value search
 * results. executeQuery fetches one slice per loop pass through performSearchRequest and
 * processSearchRequest. It drops hits whose key repeats one already seen, and stops once the slice
 * size or the total hit count is reached; aggregation results, when a response has any, replace
 * the hit results. scroll serves a cursor over large result sets: a blank scroll ID starts a new
 * scroll, any other ID continues it, and a short page clears it. Elasticsearch failures are
 * rethrown as FTSMasterNotAvailableException or FTSSearchRequestFailedException, and counts and
 * the generated query are written back to the SearchContent passed in.
 */
package com.lanritec.platform.search.searcher.internal;

import com.google.common.base.Stopwatch;
import com.lanritec.belvarex.data.external.rd.model.SlicingInfo;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.FTSMasterNotAvailableException;
import com.lanritec.belvarex.priv.search.nextgen.FTSSearchRequestFailedException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.search.ConnectorOptionProvider;
import com.lanritec.platform.search.SearchProvider;
import com.lanritec.platform.search.infrastructure.es.ESTimeouts;
import com.lanritec.platform.search.infrastructure.internal.es.ESTimeoutUtils;
import com.lanritec.platform.search.internal.SearchConfiguration;
import com.lanritec.platform.search.preprocessor.QueryPhrasePreprocessor;
import com.lanritec.platform.search.searcher.ScrollResult;
import com.lanritec.platform.search.searcher.SearchContent;
import com.lanritec.platform.search.searcher.SearchResult;
import com.lanritec.platform.search.searcher.Searcher;
import com.lanritec.platform.search.searcher.internal.aggregation.ESAggregation;
import com.lanritec.platform.search.searcher.internal.aggregation.ESAggregationResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.inject.Inject;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchTimeoutException;
import org.elasticsearch.action.search.SearchPhaseExecutionException;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.IndexNotFoundException;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.node.Node;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHitField;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * Searcher implementation for embedded elastic search
 *
 */

public class ESSearcherEmbedded extends AbstractESSearcher {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper("PegaSearch.Searcher.ESSearcher");

  /**
   * Turns an aggregation response into results; executeQuery applies it to every page's response
   * and then trims the output with ESAggregation.slicer.
   */
  Function<ESAggregationResponse, List<SearchResult>> aggregationPackager = ESAggregation.packager();

  /**
   * Source of the default search timeout, used by selectTimeout only when the content has no
   * custom timeout.
   */
  private final ConnectorOptionProvider connectorOptionProvider;

  @Inject
  public ESSearcherEmbedded (SearchProvider searchProvider, ConnectorOptionProvider connectorOptionProvider,
                             SearchConfiguration config, QueryPhrasePreprocessor queryPhrasePreprocessor) {

    super(searchProvider, config, queryPhrasePreprocessor);
    this.connectorOptionProvider = connectorOptionProvider;
  }

  /**
   * Example: slice size 10, from 0, 25 total hits, and a first page of 10 hits with 3 repeated
   * keys gives runningCount 7 and hitCount 10. Since 25 > 10 the loop moves to slicing.next(), and
   * it stops as soon as 3 more unique results arrive. The key set spans all pages, so a key seen
   * on an earlier page is also skipped on later ones.
   */
  @Override
  protected List<SearchResult> executeQuery(SearchContent content, QueryBuilder query,
                                            Searcher.QueryExecutionObserver queryExecutionObserver) {
    List<SearchResult> resultsList = new ArrayList<>();
    // A null query returns an empty list and leaves the result counts on content untouched.
    if (query == null) {
      if (oLog.isWarnEnabled()) {
        oLog.warn("[Search][Track: '%s'] No metadata sent for query execution - exiting", content.getTrackingId().orElse(""));
      }
      return resultsList;
    }
    long totalHits = 0;
    Set<String> keys = new HashSet<>();

    SlicingInfo slicing = content.getSlicingInfo();

    int hitCount = 0;
    int runningCount = 0;

    boolean isDone = false;
    boolean hasMore = true;

    Iterable<String> fieldsToAdd = resolveFieldsToAdd(content);

    while ((runningCount < slicing.getSize()) && hasMore) {

      SearchSourceBuilder builder = generateSearchRequestBuilder(content, fieldsToAdd, query, slicing);
      // Stored before validation and execution so the slow-query and timeout alerts in
      // processSearchRequest can log the query text.
      content.setGeneratedQuery(builder.toString());

      // On a validation stop, the results gathered so far are returned (none on the first pass)
      // and the counts are not set.
      if (reportingValidation(content, slicing, fieldsToAdd)) {
        return resultsList;
      }
      if (oLog.isDebugEnabled()) {
        oLog.debug("[Search][Track: '%s'] Executing query on index '%s': %s",  content.getTrackingId().orElse(""), content.getIndexName(), obfuscateQuery(content));
      }

      SearchResponse response = performSearchRequest(content, queryExecutionObserver, builder);
      final SearchHit[] results = response.getHits().getHits();
      totalHits = response.getHits().getTotalHits();

      if (oLog.isDebugEnabled()) {
        oLog.debug("[Search][Track: '%s'] Low-level total hits = %d, current hits = %d", content.getTrackingId().orElse(""), totalHits, results.length);
      }
      // An empty page ends the loop, but only after the aggregation check below has run.
      isDone = results.length == 0;

      for (SearchHit hit : results) {
        String key = getKey(content.getKeyFields(), hit);
        if (oLog.isTraceEnabled()) {
          oLog.trace("[Search][Track: '%s'] Score = '%s'; key = '%s'", content.getTrackingId().orElse(""), hit.getScore(), key);
        }
        hitCount++;
        // With key checks skipped, every hit is kept, though its key is still recorded.
        if (content.isSkipKeyCheck() || !keys.contains(key)) {
          keys.add(key);
          SearchResult result = populateResult(hit, content);
          resultsList.add(result);
          runningCount++;
          // Example: from 0 and 5 total hits means the 5th unique result makes 5 + 0 >= 5, so
          // reading stops even if the slice size is larger.
          if ((runningCount >= slicing.getSize()) || (runningCount + slicing.getFrom() >= totalHits)) {
            isDone = true;
          }
        }
        // Breaking here leaves the rest of the page unread, so hitCount counts only the hits
        // actually examined.
        if (isDone) {
          break;
        }
      }
      if (oLog.isDebugEnabled()) {
        oLog.debug("[Search][Track: '%s'] Running count (unique): %d, hit count: %d", content.getTrackingId().orElse(""), runningCount, hitCount);
      }

      // Checked on every page. Non-empty aggregations discard any hit results, set the result
      // count to the number of aggregation entries and the total to 0, and return at once.
      Collection<SearchResult> aggregations = ESAggregation.slicer(slicing).apply(aggregationPackager.apply(new ESAggregationResponse(response, slicing)));
      if (!aggregations.isEmpty()) {
        resultsList.clear();
        resultsList.addAll(aggregations);
        content.setResultCount(aggregations.size());
        content.setTotalResultCount(0L);
        return resultsList;
      }

      if (isDone) {
        break;
      }

      // Compares total hits with every hit examined so far, duplicates included. For example, 25
      // total against 20 examined means another page is fetched.
      hasMore = response.getHits().getTotalHits() > hitCount;

      slicing = slicing.next();
    }

    // Result count is the number of results returned, including repeated keys when key checks are
    // skipped.
    content.setResultCount(resultsList.size());
    // Taken from the last response received.
    content.setTotalResultCount(totalHits);
    return resultsList;
  }

  /**
   * afterExecution sits in finally so the observer's before/after calls stay paired even when the
   * request throws.
   */
  private SearchResponse performSearchRequest(SearchContent content, Searcher.QueryExecutionObserver queryExecutionObserver, SearchSourceBuilder builder) {
    SearchResponse response;
    try {
      queryExecutionObserver.beforeExecution(content.getObfuscatedQuery().toString(), "Execute query on Elastic Search");
      response = processSearchRequest(content, builder);
    } finally {
      queryExecutionObserver.afterExecution();
    }
    return response;
  }

  /**
   * The stopwatch starts just before execution, so the elapsed time in the timeout alert excludes
   * building the request. The slow-query alert instead uses the took-time reported by
   * Elasticsearch.
   */
  private SearchResponse processSearchRequest(SearchContent content, SearchSourceBuilder builder) {
    final TimeValue timeout = selectTimeout(content);

    final Stopwatch stopwatch = Stopwatch.createUnstarted();

    try {
      // Searches every index named by the content, lower-cased, under the fixed document type
      // "def".
      SearchRequestBuilder request = getESClient()
              .prepareSearch(content.getLowerCasedIndexNamesArray())
              .setSource(builder)
              .setTypes("def");

      stopwatch.start();
      SearchResponse response = executeWithTimeout(request, timeout);
      if (response.getTookInMillis() > config.getSearchOperationtimeThreshold()) {
        logAlert("Search query execution took more than the defined alert threshold (threshold: ", response.getTookInMillis(), content.getGeneratedQuery(), config.getSearchOperationtimeThreshold());
      }
      return response;
    } catch (IndexNotFoundException ie) {
      // A missing index and a cluster block both map to FTSMasterNotAvailableException and keep
      // the root cause. The specific exceptions must be caught before the general
      // ElasticsearchException.
      logDebugMsg("Error trace: ", ie);
      throw new FTSMasterNotAvailableException(String.format(
              "Search request failed. Query: [%s], Index [%s]. Possible cause: Index is not available.",
              content.getQuery(), content.getIndexName()), ie.getRootCause());
    } catch (ClusterBlockException cb) {
      logDebugMsg("Error trace: ", cb);
      throw new FTSMasterNotAvailableException(String.format(
              "Search request failed. Query: [%s], Index [%s]. Possible cause: Master node is not reachable.",
              content.getQuery(), content.getIndexName()), cb.getRootCause());
    } catch (SearchPhaseExecutionException se) {
      logDebugMsg("Error trace: ", se);
      throw new FTSSearchRequestFailedException(String.format("Search request failed. Query: [%s], Index [%s]",
              content.getQuery(), content.getIndexName()), se.getRootCause());
    } catch (ElasticsearchTimeoutException te) {
      // The timeout alert is logged only when a timeout was set; the message carries no cause.
      if (null != timeout) {
        logAlert("Search query timed out (timeout value: ", stopwatch.elapsed(TimeUnit.MILLISECONDS), content.getGeneratedQuery(), timeout.getMillis());
      }
      throw new FTSSearchRequestFailedException(String.format("Search request timed out. Query: [%s], Index [%s]",
              content.getQuery(), content.getIndexName()));
    } catch (ElasticsearchException ee) {
      // Any other Elasticsearch failure becomes FTSSearchRequestFailedException without its cause.
      logDebugMsg("Error trace: ", ee);
      throw new FTSSearchRequestFailedException(String.format("Search request failed. Query: [%s], Index [%s]",
              content.getQuery(), content.getIndexName()));
    }

  }

  /**
   * Example: size 100 over 250 hits gives pages of 100, 100 and 50, and the third call clears the
   * scroll and returns a null ID with the more-flag false. With exactly 200 hits, a third call
   * gets 0 hits and clears. On continuation calls, size is used only for this comparison; the page
   * size comes from the first request.
   */
  @Override
  public ScrollResult scroll(SearchContent content, String scrollID, int size) {
    List<SearchResult> searchResults = new ArrayList<>();
    SearchResponse scrollResp = null;
    boolean clearScroll = false;
    try {
      scrollResp = !StringUtils.isBlank(scrollID) ? getSubsequentScrollResponse(scrollID) : getFirstScrollResponse(content, size);

      for (SearchHit hit : scrollResp.getHits().getHits()) {
        StringMap result = new HashStringMap();
        for (String field : content.getFields()) {
          result.put(field, getHitValue(field, hit));
        }
        searchResults.add(new SearchResult(result, null));
      }
      // Fewer hits than requested marks the final page.
      clearScroll = scrollResp.getHits().hits().length == 0 || scrollResp.getHits().hits().length < size;
    } catch (IndexNotFoundException ie) {
      logDebugMsg("Error trace: ", ie);
      throw new FTSMasterNotAvailableException(String.format(
              "Search request failed. Query: [%s], Index [%s]. Possible cause: Index is not available.",
              content.getQuery(), content.getIndexName()), ie.getRootCause());
    } catch (ClusterBlockException cb) {
      logDebugMsg("Error trace: ", cb);
      throw new FTSMasterNotAvailableException(String.format(
              "Search request failed. Query: [%s], Index [%s]. Possible cause: Master node is not reachable.",
              content.getQuery(), content.getIndexName()), cb.getRootCause());
    } catch (SearchPhaseExecutionException se) {
      logDebugMsg("Error trace: ", se);
      throw new FTSSearchRequestFailedException(String.format("Search request failed. Query: [%s], Index [%s]", content.getQuery(), content.getIndexName()), se.getRootCause());
    } catch (ElasticsearchException ee) {
      logDebugMsg("Error trace: ", ee);
      throw new FTSSearchRequestFailedException(String.format("Search request failed. Query: [%s], Index [%s]", content.getQuery(), content.getIndexName()));
    }
    // Runs after the try, and clearScroll only logs its own failures, so the final page is still
    // returned.
    if (clearScroll) {
      clearScroll(scrollResp.getScrollId());
      return new ScrollResult(searchResults, null, false);
    }
    return new ScrollResult(searchResults, scrollResp.getScrollId(), true);
  }

  /**
   * A custom timeout, in milliseconds, takes precedence over the connector's default search
   * timeout.
   */
  private TimeValue selectTimeout(SearchContent content) {
    if (content.hasCustomTimeout()) {
      return TimeValue.timeValueMillis(content.getTimeout());
    }
    return ESTimeoutUtils.asTimeValue(connectorOptionProvider.provideTimeout(ESTimeouts.ES_SEARCH_TIMEOUT));
  }

  /**
   * The timeout serves both as the server-side search timeout and as the client's wait in
   * actionGet. Without it, actionGet blocks until the response arrives.
   */
  private SearchResponse executeWithTimeout(SearchRequestBuilder builder, TimeValue timeout) {
    if (null != timeout) {
      return builder.setTimeout(timeout).execute().actionGet(timeout);
    }
    return builder.execute().actionGet();
  }

  /**
   * Failures are logged and swallowed so that clearing never hides results already read.
   */
  private void clearScroll(String scrollID) {
    if (oLog.isDebugEnabled()) {
      oLog.debug("Clearing scroll ID" + scrollID);
    }
    try {
      getESClient().prepareClearScroll().addScrollId(scrollID).execute().actionGet();
    } catch (Exception e) {
      oLog.error("Unable to clear scroll id " + scrollID);
    }
  }

  /**
   * Builds the query from content through queryGenerator, keeps the scroll alive for 600000 ms (10
   * minutes) and requests only the content's fields as stored fields.
   */
  private SearchResponse getFirstScrollResponse(SearchContent content, int size) {
    SearchRequestBuilder srb = getESClient()
            .prepareSearch(content.getLowerCasedIndexNamesArray())
            .setQuery(queryGenerator.generateQuery(content))
            .setSearchType(SearchType.QUERY_AND_FETCH)
            .setScroll(new TimeValue(60000 * 10)) //NOSONAR
            .setSize(size);

    for (String field : content.getFields()) {
      srb.addStoredField(field);
    }

    return srb.execute().actionGet();
  }

  /**
   * Each continuation renews the 10-minute keep-alive.
   */
  private SearchResponse getSubsequentScrollResponse(String scrollID) {
    return getESClient().prepareSearchScroll(scrollID).setScroll(new TimeValue(60000 * 10)) //NOSONAR
            .execute()
            .actionGet();
  }

  /**
   * The map holds _score, then the standard fields, then the content fields, so a field in both
   * lists is simply written twice. The "index" entry is added last and overwrites a field of that
   * name. Nested results stay null unless nested results are requested or the query is
   * nested-only.
   */
  private SearchResult populateResult(SearchHit hit, SearchContent content) {
    StringMap result = new HashStringMap();
    result.put("_score", String.valueOf(hit.getScore()));
    for (String field : content.getStandardFields()) {
      result.put(field, getHitValue(field, hit));
    }
    for (String field : content.getFields()) {
      result.put(field, getHitValue(field, hit));
    }

    if (content.isIncludeIndexNameinSearchResult()) {
      result.put("index", hit.getIndex());
    }

    List<StringMap> nestedResults = null;
    if (content.isIncludeNestedResults() || content.isOnlyNestedQuery()) {
      nestedResults = populateNestedResultsInMap(hit.getInnerHits(), content.getNestedContent());
    }

    return new SearchResult(result, nestedResults);
  }

  /**
   * Returns null when there are no inner hits. Otherwise it reads the inner hits stored under the
   * query path and prefixes each field with that path, so path "addr" and field "city" read
   * "addr.city".
   */
  private List<StringMap> populateNestedResultsInMap(Map<String, SearchHits> innerHits, SearchContent.NestedSearchContent content) {
    List<StringMap> results = null;
    if (!innerHits.isEmpty()) {
      SearchHits nestedHits = innerHits.get(content.getQueryPath());
      results = new ArrayList<>();
      for (SearchHit hit : nestedHits.getHits()) {
        StringMap map = new HashStringMap();
        for (String field : content.getFields()) {
          map.put(field, getHitValue(content.getQueryPath() + "." + field, hit));
        }
        results.add(map);
      }
    }
    return results;
  }

  /**
   * Each value is followed by ";", so fields id and name with values 7 and x give "7;x;". Hits
   * missing every key field all get the same key, for example ";;" for two fields, and collapse to
   * one result.
   */
  private String getKey(List<String> keyFields, SearchHit hit) {
    StringBuilder key = new StringBuilder();
    for (String field : keyFields) {
      key.append(getHitValue(field, hit)).append(";");
    }
    return key.toString();
  }


  /**
   * Prefers the "_m_" stored copy of the field, falls back to the field itself, and returns ""
   * when neither is present. Only the single value returned by getValue is used.
   */
  String getHitValue(String fieldName, SearchHit hit) {
    String value = "";

    // First check for the stored copy of the field
    SearchHitField hitField = hit.getField("_m_" + fieldName);

    if (hitField != null) {
      // The stored copy is present
      value = hitField.getValue().toString();
    } else {
      // otherwise use the field itself
      hitField = hit.getField(fieldName);
      value = hitField != null ? hitField.getValue().toString() : "";

    }
    return value;
  }

  /**
   * The cast requires the provider's search node to be an Elasticsearch Node.
   */
  private Client getESClient() {
    return ((Node) searchProvider.getSearchNode()).client();
  }
}
