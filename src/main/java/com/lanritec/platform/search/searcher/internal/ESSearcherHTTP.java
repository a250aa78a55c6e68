/*
 * Sends searches to the cluster over its REST interface and turns the JSON answers into search
 * results. executeQuery pages through slices: it builds each request with the base class, posts it
 * through processSearchRequest, drops hits whose key fields repeat and stops when the slice is
 * full, and aggregation answers replace the hits. scroll reads large result sets page by page with
 * a scroll id kept alive for ten minutes, and clears the scroll on the last page. A failed request
 * becomes a search exception chosen by the error type the cluster reports.
 */
package com.lanritec.platform.search.searcher.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Stopwatch;
import com.lanritec.belvarex.data.external.rd.model.SlicingInfo;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.FTSMasterNotAvailableException;
import com.lanritec.belvarex.priv.search.nextgen.FTSSearchRequestFailedException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.search.SearchProvider;
import com.lanritec.platform.search.internal.ESIndexNameProvider;
import com.lanritec.platform.search.internal.ESRestCalls;
import com.lanritec.platform.search.internal.SearchConfiguration;
import com.lanritec.platform.search.preprocessor.QueryPhrasePreprocessor;
import com.lanritec.platform.search.searcher.ScrollResult;
import com.lanritec.platform.search.searcher.SearchContent;
import com.lanritec.platform.search.searcher.SearchResult;
import com.lanritec.platform.search.searcher.Searcher;
import com.lanritec.platform.search.searcher.internal.aggregation.ESAggregation;
import com.lanritec.platform.search.searcher.internal.aggregation.JestAggregationResponse;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * Searches a search cluster reached over HTTP: the same paging, key de-duplication, aggregation
 * and scrolling rules as {@link ESSearcherEmbedded}, with the request sent as JSON and the hits
 * read from the JSON answer. Index names are qualified by the index name provider.
 */
public class ESSearcherHTTP extends AbstractESSearcher {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper("PegaSearch.Searcher.ESSearcherHTTP");

  /**
   * Sent with the first scroll request and with each later one, so the cluster keeps the scroll
   * context for ten minutes after every page.
   */
  private static final String SCROLL_KEEP_ALIVE = "10m";

  /**
   * Turns the aggregation part of an answer into results; the field is package-visible and not
   * final, so it can be replaced.
   */
  Function<JestAggregationResponse, List<SearchResult>> aggregationPackager = ESAggregation.jestAggregationPackager();

  private final ESIndexNameProvider indexNameProvider;

  public ESSearcherHTTP(SearchProvider searchProvider, SearchConfiguration config, ESIndexNameProvider indexNameProvider,
                        QueryPhrasePreprocessor queryPhrasePreprocessor) {
    super(searchProvider, config, queryPhrasePreprocessor);
    this.indexNameProvider = indexNameProvider;
  }

  /**
   * Builds the index part of the URL: a slash, then each index name as the content lower-cases it
   * and the provider qualifies it, joined by commas. For example, two indices give "/n1,n2"; with
   * no indices the result is empty.
   */
  private String indexPath(SearchContent content) {
    StringBuilder names = new StringBuilder();
    for (String index : content.getLowerCasedIndexNamesArray()) {
      names.append(names.length() == 0 ? "/" : ",").append(indexNameProvider.generateIndexName(index));
    }
    return names.toString();
  }

  @Override
  protected List<SearchResult> executeQuery(SearchContent content, QueryBuilder query,
                                            Searcher.QueryExecutionObserver queryExecutionObserver) {
    List<SearchResult> resultsList = new ArrayList<>();
    // A null query means there is nothing to run, so an empty list is returned and the content's
    // counts are left untouched.
    if (query == null) {
      if (oLog.isWarnEnabled()) {
        oLog.warn("[Search][Track: '%s'] No metadata sent for query execution - exiting", content.getTrackingId().orElse(""));
      }
      return resultsList;
    }
    long totalHits = 0;
    // Holds the keys of the hits already kept, across all pages, so a document that appears on two
    // pages is kept once.
    Set<String> keys = new HashSet<>();
    SlicingInfo slicing = content.getSlicingInfo();
    // hitCount counts every hit read, duplicates included, and decides whether more pages exist;
    // runningCount counts only the hits kept and decides when the slice is full.
    int hitCount = 0;
    int runningCount = 0;
    boolean isDone = false;
    boolean hasMore = true;
    Iterable<String> fieldsToAdd = resolveFieldsToAdd(content);

    // Pages until the slice is filled or no further hits come, as the embedded searcher does.
    while ((runningCount < slicing.getSize()) && hasMore) {
      // The request is rebuilt for each slice because the slice's offset changes from page to
      // page.
      SearchSourceBuilder builder = generateSearchRequestBuilder(content, fieldsToAdd, query, slicing);
      // The query is stored before the reporting check and the request, so both see the query of
      // the current page.
      content.setGeneratedQuery(builder.toString());
      // When the reporting check answers true, the search is not run, and the results collected so
      // far are returned without setting any counts.
      if (reportingValidation(content, slicing, fieldsToAdd)) {
        return resultsList;
      }
      if (oLog.isDebugEnabled()) {
        oLog.debug("[Search][Track: '%s'] Executing query on index '%s': %s", content.getTrackingId().orElse(""), content.getIndexName(), obfuscateQuery(content));
      }

      JsonNode response = performSearchRequest(content, queryExecutionObserver, builder);
      JsonNode results = response.path("hits").path("hits");
      // The total is read again on every page; a missing total reads as 0.
      totalHits = response.path("hits").path("total").asLong();
      // An empty page ends the paging after this round.
      isDone = results.size() == 0;

      for (JsonNode hit : results) {
        String key = getKey(content.getKeyFields(), hit);
        hitCount++;
        if (content.isSkipKeyCheck() || !keys.contains(key)) {
          keys.add(key);
          resultsList.add(populateResult(hit, content));
          runningCount++;
          // Reading stops once the slice is full, or once the kept hits plus the slice offset
          // reach the total. For example, with offset 20 and total 25, reading stops after 5 kept
          // hits, since 5 + 20 >= 25.
          if ((runningCount >= slicing.getSize()) || (runningCount + slicing.getFrom() >= totalHits)) {
            isDone = true;
          }
        }
        if (isDone) {
          break;
        }
      }

      // Aggregations replace the hit results, with a total count of zero.
      if (response.has("aggregations")) {
        // The answer is packaged into results, which are then cut down to the current slice.
        Collection<SearchResult> aggregations = ESAggregation.slicer(slicing).apply(aggregationPackager.apply(new JestAggregationResponse(response, slicing)));
        // An empty aggregation result falls through to the hit handling, so the hit results and
        // counts are kept.
        if (!aggregations.isEmpty()) {
          resultsList.clear();
          resultsList.addAll(aggregations);
          content.setResultCount(aggregations.size());
          content.setTotalResultCount(0L);
          return resultsList;
        }
      }
      if (isDone) {
        break;
      }
      // For example, with total 25 and a first page of 10 hits, 2 of them duplicates: 8 are kept,
      // and because 25 > 10 the next slice is requested to fill the remaining 2.
      hasMore = totalHits > hitCount;
      // The next slice's offset is used both for the following request and for the end test above.
      slicing = slicing.next();
    }
    // The counts are set only here and on the aggregation path, never on the null-query or
    // reporting exits.
    content.setResultCount(resultsList.size());
    content.setTotalResultCount(totalHits);
    return resultsList;
  }

  private JsonNode performSearchRequest(SearchContent content, Searcher.QueryExecutionObserver queryExecutionObserver, SearchSourceBuilder builder) {
    try {
      queryExecutionObserver.beforeExecution(content.getObfuscatedQuery().toString(), "Execute query on Elastic Search");
      return processSearchRequest(content, builder);
    } finally {
      // afterExecution runs in finally, so every beforeExecution call is paired with it even when
      // the request throws.
      queryExecutionObserver.afterExecution();
    }
  }

  private JsonNode processSearchRequest(SearchContent content, SearchSourceBuilder builder) {
    Map<String, String> params = new HashMap<>();
    // Only a timeout the content asks for is sent; otherwise the cluster's own limit holds.
    if (content.hasCustomTimeout()) {
      // For example, a timeout of 5000 is sent as timeout=5000ms.
      params.put("timeout", content.getTimeout() + "ms");
    }
    final Stopwatch stopwatch = Stopwatch.createStarted();
    try {
      // The builder's JSON is posted to the index path plus /def/_search, for example
      // /n1,n2/def/_search.
      JsonNode response = ESRestCalls.call(searchProvider, "POST", indexPath(content) + "/def/_search", params, builder.toString());
      long took = response.path("took").asLong();
      // A slow search is only logged, and its answer is still used.
      if (took > config.getSearchOperationtimeThreshold()) {
        logAlert(MSG_THRESHOLD_EXCEEDED_PREAMBLE, took, content.getGeneratedQuery(), config.getSearchOperationtimeThreshold());
      }
      // A timed-out answer always becomes a failure, but the alert is logged only when the content
      // set its own timeout.
      if (response.path("timed_out").asBoolean()) {
        if (content.hasCustomTimeout()) {
          logAlert(MSG_TIMEOUT_PREAMBLE, stopwatch.elapsed(TimeUnit.MILLISECONDS), content.getGeneratedQuery(), content.getTimeout());
        }
        throw new FTSSearchRequestFailedException(String.format(MSG_TIMED_OUT_SEARCH_REQ, content.getQuery(), content.getIndexName()));
      }
      return response;
    } catch (SocketTimeoutException te) {
      // SocketTimeoutException is a subclass of IOException, so this catch must come first for a
      // timeout to be reported as such rather than as a general failure.
      throw new FTSSearchRequestFailedException(String.format(MSG_TIMED_OUT_SEARCH_REQ, content.getQuery(), content.getIndexName()));
    } catch (IOException e) {
      throw failure(content, e);
    }
  }

  private RuntimeException failure(SearchContent content, IOException e) {
    logDebugMsg(MSG_ERROR_TRACE, e);
    // An index that is not found, or a cluster block, maps to the not-available exception. Any
    // other error type, or none, gives a request-failed exception, and each keeps the IOException
    // as its cause.
    String type = ESRestCalls.errorType(e);
    if ("index_not_found_exception".equals(type)) {
      return new FTSMasterNotAvailableException(String.format(MSG_FAILED_SEARCH_REQ_INDEX_NOT_AVAILABLE,
              content.getQuery(), content.getIndexName()), e);
    }
    if ("cluster_block_exception".equals(type)) {
      return new FTSMasterNotAvailableException(String.format(MSG_FAILED_SEARCH_REQ_MASTER_NOT_AVAILABLE,
              content.getQuery(), content.getIndexName()), e);
    }
    return new FTSSearchRequestFailedException(String.format(MSG_FAILED_SEARCH_REQ, content.getQuery(), content.getIndexName()), e);
  }

  @Override
  public ScrollResult scroll(SearchContent content, String scrollID, int size) {
    List<SearchResult> searchResults = new ArrayList<>();
    JsonNode scrollResp;
    try {
      // A blank id starts a new scroll with the content's query; any other id fetches the next
      // page of that scroll.
      scrollResp = !StringUtils.isBlank(scrollID) ? getSubsequentScrollResponse(scrollID) : getFirstScrollResponse(content, size);
    } catch (IOException e) {
      throw failure(content, e);
    }
    JsonNode hits = scrollResp.path("hits").path("hits");
    for (JsonNode hit : hits) {
      StringMap result = new HashStringMap();
      // Only the content's fields are read here, by the rules of getHitValue. Scores, index names
      // and nested hits are not added, and nested results are null.
      for (String field : content.getFields()) {
        result.put(field, getHitValue(field, hit));
      }
      searchResults.add(new SearchResult(result, null));
    }
    // asText(null) gives null when the answer has no scroll id.
    String nextScrollId = scrollResp.path("_scroll_id").asText(null);
    // A page shorter than the requested size is the last one: the scroll is cleared.
    if (hits.size() == 0 || hits.size() < size) {
      // clearScroll ignores a null id, so a last page without an id is handled.
      clearScroll(nextScrollId);
      return new ScrollResult(searchResults, null, false);
    }
    // A full page is taken to have a successor; if the next call returns nothing, that empty page
    // clears the scroll.
    return new ScrollResult(searchResults, nextScrollId, true);
  }

  private JsonNode getFirstScrollResponse(SearchContent content, int size) throws IOException {
    // The query comes straight from the query generator, so slicing, key checks and aggregations
    // do not apply to scrolls.
    SearchSourceBuilder builder = new SearchSourceBuilder().query(queryGenerator.generateQuery(content)).size(size);
    for (String field : content.getFields()) {
      builder.storedField(field);
    }
    Map<String, String> params = new HashMap<>();
    // On the first request the keep-alive goes as a URL parameter; later requests carry it in the
    // body.
    params.put("scroll", SCROLL_KEEP_ALIVE);
    return ESRestCalls.call(searchProvider, "POST", indexPath(content) + "/_search", params, builder.toString());
  }

  private JsonNode getSubsequentScrollResponse(String scrollID) throws IOException {
    Map<String, String> body = new HashMap<>();
    body.put("scroll", SCROLL_KEEP_ALIVE);
    body.put("scroll_id", scrollID);
    return ESRestCalls.call(searchProvider, "POST", "/_search/scroll", null, body);
  }

  private void clearScroll(String scrollID) {
    // The last page may come without a scroll id, and then no request is sent.
    if (scrollID == null) {
      return;
    }
    if (oLog.isDebugEnabled()) {
      oLog.debug("Clearing scroll ID" + scrollID);
    }
    try {
      ESRestCalls.call(searchProvider, "DELETE", "/_search/scroll", null,
              java.util.Collections.singletonMap("scroll_id", java.util.Collections.singletonList(scrollID)));
    } catch (Exception e) {
      // A failed clear is logged and swallowed, so the last page is still returned; the cluster
      // drops the context once the keep-alive ends.
      oLog.error("Unable to clear scroll id " + scrollID);
    }
  }

  private SearchResult populateResult(JsonNode hit, SearchContent content) {
    StringMap result = new HashStringMap();
    // A hit without a score gives NaN, written as "NaN". The float cast shortens the text, for
    // example 1.2345678901 becomes "1.2345679".
    result.put("_score", String.valueOf((float) hit.path("_score").asDouble(Double.NaN)));
    // Standard fields go in first, then the requested fields; a name in both lists is written
    // twice with the same value.
    for (String field : content.getStandardFields()) {
      result.put(field, getHitValue(field, hit));
    }
    for (String field : content.getFields()) {
      result.put(field, getHitValue(field, hit));
    }
    if (content.isIncludeIndexNameinSearchResult()) {
      result.put("index", hit.path("_index").asText());
    }
    List<StringMap> nestedResults = null;
    if (content.isIncludeNestedResults() || content.isOnlyNestedQuery()) {
      // Inner hits are read when nested results are asked for or when the query is only nested.
      nestedResults = populateNestedResultsInMap(hit.path("inner_hits"), content.getNestedContent());
    }
    return new SearchResult(result, nestedResults);
  }

  private List<StringMap> populateNestedResultsInMap(JsonNode innerHits, SearchContent.NestedSearchContent content) {
    List<StringMap> results = null;
    // A hit without inner_hits reads as a missing node of size 0, so the result stays null rather
    // than an empty list.
    if (innerHits.size() > 0) {
      results = new ArrayList<>();
      for (JsonNode hit : innerHits.path(content.getQueryPath()).path("hits").path("hits")) {
        StringMap map = new HashStringMap();
        for (String field : content.getFields()) {
          // Nested fields are looked up under their full path, for example path Pages and field
          // Name give Pages.Name.
          map.put(field, getHitValue(content.getQueryPath() + "." + field, hit));
        }
        results.add(map);
      }
    }
    return results;
  }

  private String getKey(List<String> keyFields, JsonNode hit) {
    StringBuilder key = new StringBuilder();
    for (String field : keyFields) {
      // For example, key fields [a, b] with values 1 and 2 give "1;2;". A missing field adds "",
      // so hits that lack both key fields share the key ";;", and only the first of them is kept.
      key.append(getHitValue(field, hit)).append(";");
    }
    return key.toString();
  }

  /**
   * Prefers the stored copy named with the "_m_" prefix and falls back to the plain field; a
   * missing field yields an empty string. A stored field comes as an array: its first value counts.
   */
  String getHitValue(String fieldName, JsonNode hit) {
    JsonNode fields = hit.path("fields");
    JsonNode value = fields.path("_m_" + fieldName);
    // For example, fields {"_m_Name":["X"],"Name":["Y"]} give "X".
    if (value.isMissingNode()) {
      value = fields.path(fieldName);
    }
    if (value.isArray()) {
      value = value.path(0);
    }
    if (value.isMissingNode() || value.isNull()) {
      return "";
    }
    // An object or array inside the first value comes back as its JSON text.
    return value.isValueNode() ? value.asText() : value.toString();
  }
}
