/*
 * Runs full-text search requests against one or more indices and writes the hits, result counts
 * and an optional "more" link onto clipboard result pages. The one-call search path converts a
 * content page into a request and then loops over the WORK, RULE, DATA and HELP indices in that
 * order. For each requested index it resolves a per-index copy of the request and fetches results
 * through the execution delegator. It then hands them to the result packager. The two-step path
 * lets a caller run resolve first and then executeResolved on the returned request for a single
 * index. A separate group of methods looks up fixed marker and metadata documents in a named index
 * directly through the searcher.
 */
package com.lanritec.platform.pegasearch.searcher.internal;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.data.external.query.ContentExecutionException;
import com.lanritec.belvarex.data.external.query.ContentResolver;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.CapabilityChecker;
import com.lanritec.belvarex.priv.search.nextgen.FTSNotInitializedException;
import com.lanritec.belvarex.priv.search.nextgen.FTSSearchRequestResolveException;
import com.lanritec.belvarex.priv.search.nextgen.IndexCategory;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.belvarex.priv.search.nextgen.SearchCapability;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.pegasearch.searcher.PegaSearcher;
import com.lanritec.platform.pegasearch.searcher.PegaSearcherRequest;
import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;
import com.lanritec.platform.pegasearch.searcher.internal.model.PortalType;
import com.lanritec.platform.pegasearch.searcher.internal.model.SearchType;
import com.lanritec.platform.pegasearch.searcher.internal.model.SearchVersion;
import com.lanritec.platform.pegasearch.searcher.internal.model.WorkSearchOption;
import com.lanritec.platform.pegasearch.searcher.internal.resolve.SearchContentResolver;
import com.lanritec.platform.pegasearch.searchmanager.internal.SearchNodeStatus;
import com.lanritec.platform.search.searcher.SearchContent;
import com.lanritec.platform.search.searcher.SearchResult;
import com.lanritec.platform.search.searcher.Searcher;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * An implementation of {@link PegaSearcher} to execute search queries and make result pages.
 */
public class PegaSearchExecutorImpl implements PegaSearcher {

  /**
   * Registers the module version string with ModuleVersion once, when the class loads.
   */
  private static final String VERSION = ModuleVersion.register("$Id: FTSContentExecutor.java 207693 2016-08-11 23:17:59Z jdoe $");

  private static final LogHelper oLog = new LogHelper("PegaSearch.Searcher.PegaSearchExecutorImpl");

  /**
   * A separate logger for method-entry traces, so that call tracing can be turned on without
   * enabling the main debug output.
   */
  private static final LogHelper oLogCallStack = new LogHelper("PegaSearch.Searcher.CallStack");

  /**
   * Clipboard property that holds the list of result pages; tag results and the "more" link are
   * inserted into it.
   */
  private static final String PX_RESULTS = ".pxResults";

  /**
   * Resolves the raw query into its executable form before any search runs; both resolve paths
   * depend on it.
   */
  private ContentResolver<PegaSearchContent> reportResolver;
  private Searcher searchExecutor;
  private SearchResultPackager resultPackager;
  private SearchNodeStatus searchStatus;
  /**
   * Decides whether an uninitialized search node blocks the one-call search path; the two-step
   * path does not consult it.
   */
  private final CapabilityChecker capabilityChecker;
  /**
   * Performs the actual fetch of results for a resolved request; every executeQuery overload goes
   * through it.
   */
  private final ExecutionDelegator executionDelegator;

  /**
   * All collaborators are supplied through injection, and none is created or replaced after
   * construction.
   */
  @Inject
  public PegaSearchExecutorImpl(Searcher executor, SearchContentResolver resolver, SearchResultPackager packager,
      SearchNodeStatus searchStatus, CapabilityChecker capabilityChecker,
      ExecutionDelegator executionDelegator) {
    this.reportResolver = resolver;
    this.searchExecutor = executor;
    this.resultPackager = packager;
    this.searchStatus = searchStatus;
    this.capabilityChecker = capabilityChecker;
    this.executionDelegator = executionDelegator;
  }

  /**
   * Converts the page, runs the multi-index search and returns the shared result page. If content
   * execution fails, it returns null and marks the input page with a security flag instead of
   * propagating the exception.
   */
  @Override
  public ClipboardPage search(ClipboardPage contentPage, ParameterPage paramPage, PRThread thread) {

    if (oLogCallStack.isDebugEnabled()) {
      oLogCallStack.debug("CallStack: PegaSearchExecutor.search(ClipboardPage = '%s', ParameterPage, PRThread) called",
          contentPage.getName());
    }

    ClipboardPage resultsPage = null;

    // The request model is built once here; executeSearchQuery later derives a separate copy from
    // it for each index.
    PegaSearchContent content = ModelConverter.from(contentPage, thread);

    try {
      resultsPage = executeSearchQuery(content, paramPage, thread);
    } catch (ContentExecutionException ex) {
      // Callers detect this failure through the flag on contentPage, because the return value is
      // null in this case.
      contentPage.putString("pySecurityException", "true");
    }
    return resultsPage;
  }

  /**
   * Uses ContentResolver to resolve the PegaSearcherRequest, step 1 of PegaSearch query execution.
   */
  @Override
  public PegaSearcherRequest resolve(PegaSearcherRequest qry, ParameterPage paramPage, PRThread thread) {

    if (oLogCallStack.isDebugEnabled()) {
      oLogCallStack.debug("CallStack: PegaSearchExecutor.resolve(PegaSearcherRequest, ParameterPage, PRThread) called");
    }

    PegaSearchContent content = (PegaSearchContent) qry;
    ClipboardPage resultsPage = thread.getPublicAPI().findPage(qry.getResultPageName());

    // Any node that is not initialized throws before resolution, whatever the capabilities are,
    // and adds the message to the result page first. The result page named in the request must
    // already exist, because it is used without a null check.
    if (!searchStatus.isFTSNodeInitializedImmediate()) {
      resultsPage.addMessage("Initialization of full text search is either in progress or has failed on this node. Please check the logs if search initialization is complete. This message won't show up in logs again, until FTS initialization is completed.");
      throw new FTSNotInitializedException("Initialization of full text search is either in progress or has failed on this node. Please check the logs if search initialization is complete. This message won't show up in logs again, until FTS initialization is completed.");
    }

    // Runs before resolution so that a developer-portal recents or blank search is narrowed to the
    // RULE index before the resolver sees the indices.
    setRecentsAndIndicesValue(content);

    IndexType indexType = content.getIndexType();
    if (oLog.isDebugEnabled()) {
      oLog.debug("[Search][Track: '%s'] Searching in index = '%s'", content.getTrackingId().orElse(""), indexType);
    }
    if (oLog.isTraceEnabled()) {
      oLog.trace("[Search][Track: '%s'] Search Content before resolution: %s", content.getTrackingId().orElse(""),
          content.toString());
    }

    try {
      // Resolves in place on the request object, so the value returned below is the same instance
      // the caller passed in.
      reportResolver.resolve(content, paramPage, thread);
      if (oLog.isTraceEnabled()) {
        oLog.trace("[Search][Track: '%s'] Resolved search content (full): %s", content.getTrackingId().orElse(""),
            content.toString());
      } else {
        if (oLog.isDebugEnabled()) {
          oLog.debug("[Search][Track: '%s'] Resolved search content (short - use TRACE level for full): %s",
              content.getTrackingId().orElse(""), content.toShortString());
        }
      }
    } catch (FTSSearchRequestResolveException ex) {
      oLog.error(ex.getMessage());
      resultsPage.addMessage(ex.getMessage());
      // A null return tells the caller to skip executeResolved; the reason is left on the result
      // page as a message.
      return null;
    }

    return content;
  }

  /**
   * Executes a resolved query, step 2 of PegaSearch query execution.
   */
  @Override
  public ClipboardPage executeResolved(PegaSearcherRequest content, Searcher.QueryExecutionObserver queryExecutionObserver,
      ParameterPage paramPage, PRThread thread) {

    if (oLogCallStack.isDebugEnabled()) {
      oLogCallStack
          .debug("CallStack: PegaSearchExecutor.executeResolved(PegaSearcherRequest, QueryExecutionObserver, ParameterPage, PRThread) called");
    }

    // Unlike the one-call path, this step creates the result page when it is missing, so it can
    // run without a prior page setup.
    String resultsPageName = content.getResultPageName();
    ClipboardPage resultsPage = thread.getPublicAPI().findPage(resultsPageName);
    if (resultsPage == null) {
      resultsPage = thread.createPage("Code-Pega-List", resultsPageName);
    }

    PegaSearchContent searchContent = (PegaSearchContent) content;

    IndexType indexType = searchContent.getIndexType();
    executeQuery(thread, resultsPage, indexType, searchContent, queryExecutionObserver);

    int totalResults = searchContent.getResultCount();
    searchContent.setMaxHits(searchContent.getMaxHits());
    long totalHits = searchContent.getTotalResultCount();

    // A direct work match returns immediately and leaves the count properties unwritten, just as
    // the loop in executeSearchQuery stops.
    if (isDirectMatch(indexType, resultsPage)) {
      if (oLog.isDebugEnabled()) {
        oLog.debug("[Search][Track: '%s'] Breaking out - direct match found", searchContent.getTrackingId().orElse(""));
      }
      return resultsPage;
    }

    if (oLog.isDebugEnabled()) {
      oLog.debug("[Search][Track: '%s'] Result count: %d", searchContent.getTrackingId().orElse(""), totalResults);
      oLog.debug("[Search][Track: '%s'] Result hits: %d", searchContent.getTrackingId().orElse(""), totalHits);
    }

    // Counts come only from this one request, whereas executeSearchQuery sums them across indices.
    resultsPage.getProperty(".pxResultCount").setValue(totalResults);
    resultsPage.getProperty(".pxTotalResultCount").setValue(removeDecimalPoint(String.valueOf(totalHits)));

    return resultsPage;

  }

  /**
   * Resolves and executes the search in each requested index.
   */
  private ClipboardPage executeSearchQuery(PegaSearchContent content, ParameterPage paramPage, PRThread thread) {
    // Every index in the loop writes into this one page, so results from WORK, RULE, DATA and HELP
    // accumulate on it in loop order.
    ClipboardPage resultsPage = thread.getPublicAPI().findPage("pySearchResults");

    // Only blocks when the node is uninitialized and the ES_SEARCH_DATA capability is active. With
    // the capability off, the search proceeds on an uninitialized node.
    if (!searchStatus.isFTSNodeInitializedImmediate()
        && capabilityChecker.isActivated(SearchCapability.ES_SEARCH_DATA)) {
      resultsPage.addMessage("Initialization of full text search is either in progress or has failed on this node. Please check the logs if search initialization is complete. This message won't show up in logs again, until FTS initialization is completed.");
      throw new FTSNotInitializedException("Initialization of full text search is either in progress or has failed on this node. Please check the logs if search initialization is complete. This message won't show up in logs again, until FTS initialization is completed.");
    }

    setRecentsAndIndicesValue(content);

    int totalResults = 0;
    long totalHits = 0;
    // A LinkedHashSet keeps this fixed search order. The order matters, because a direct WORK
    // match breaks the loop before the other indices are searched.
    Set<IndexType> allIndices = new LinkedHashSet<>(Arrays.asList(IndexType.WORK, IndexType.RULE, IndexType.DATA,
        IndexType.HELP));
    for (IndexType indexType : allIndices) {
      // check if we need to search in this index
      if (!content.getIndices().contains(indexType.asString())) {
        continue;
      }

      // set the current index
      if (oLog.isDebugEnabled()) {
        oLog.debug("[Search][Track: '%s'] Searching in index = %s", content.getTrackingId().orElse(""), indexType);
      }
      // Each index gets its own copy of the request, so resolution for one index does not alter
      // the query used by the next.
      PegaSearchContent searchContent = new PegaSearchContent(content, indexType.toString());
      searchContent.setIndexType(indexType);

      // resolve the query for this index
      try {
        if (oLog.isTraceEnabled()) {
          oLog.trace("[Search][Track: '%s'] Search Content before resolution: %s", searchContent.getTrackingId()
              .orElse(""), searchContent.toString());
        }
        reportResolver.resolve(searchContent, paramPage, thread);
        if (oLog.isTraceEnabled()) {
          oLog.trace("[Search][Track: '%s'] Resolved search content (full): %s", searchContent.getTrackingId()
              .orElse(""), searchContent.toString());
        } else {
          if (oLog.isDebugEnabled()) {
            oLog.debug("[Search][Track: '%s'] Resolved search content (short - use TRACE level for full): %s",
                searchContent.getTrackingId().orElse(""), searchContent.toShortString());
          }
        }
      } catch (FTSSearchRequestResolveException ex) {
        oLog.error(ex, "[Search][Track: '%s'] Search query resolution failed", searchContent.getTrackingId()
            .orElse(""));
        resultsPage.addMessage(ex.getMessage());
        // A resolution failure skips only this index; the rest are still searched and counted.
        continue;
      }

      executeQuery(thread, resultsPage, indexType, searchContent);

      totalResults += searchContent.getResultCount();
      // The parent request ends up with the max-hits value of the last index searched, and the
      // "more" link check below compares against it.
      content.setMaxHits(searchContent.getMaxHits());
      totalHits += searchContent.getTotalResultCount();

      // Counts for the index with the direct match are already added at this point, so the totals
      // written below include it.
      if (isDirectMatch(indexType, resultsPage)) {
        if (oLog.isDebugEnabled()) {
          oLog.debug("[Search][Track: '%s'] Breaking out - direct match found", searchContent.getTrackingId()
              .orElse(""));
        }
        break;
      }
    }
    if (oLog.isDebugEnabled()) {
      oLog.debug("[Search][Track: '%s'] Result count: %d", content.getTrackingId().orElse(""), totalResults);
      oLog.debug("[Search][Track: '%s'] Result hits: %d", content.getTrackingId().orElse(""), totalHits);
    }

    resultsPage.getProperty(".pxResultCount").setValue(totalResults);
    resultsPage.getProperty(".pxTotalResultCount").setValue(removeDecimalPoint(String.valueOf(totalHits)));

    // Example: maxHits 20, WORK gives 12 results and RULE gives 10, so the total is 22, which is
    // at least 20. For a V6 request without allResults, the "more" link page is then appended at
    // the end of pxResults.
    if (content.getSearchVersion() == SearchVersion.V6 && !content.isAllResults()
        && totalResults >= content.getMaxHits()) {
      ClipboardPage page = formMoreLink(content, thread);
      ClipboardProperty resultsProperty = resultsPage.getProperty(PX_RESULTS);
      resultsProperty.add(page);
    }

    return resultsPage;
  }

  /**
   * The observer argument is accepted for the two-step path, but fetching and packaging run
   * exactly as in the four-argument overload.
   */
  private void executeQuery(PRThread thread, ClipboardPage resultsPage, IndexType indexType,
      PegaSearchContent searchContent, Searcher.QueryExecutionObserver queryExecutionObserver) {
    List<SearchResult> results = executionDelegator.fetchSearchResults(searchContent);
    populateResults(thread, results, resultsPage, indexType, searchContent);
  }

  /**
   * Fetches results for one resolved per-index request and passes them on to be packaged for that
   * index type.
   */
  private void executeQuery(PRThread thread, ClipboardPage resultsPage, IndexType indexType,
      PegaSearchContent searchContent) {
    List<SearchResult> results = executionDelegator.fetchSearchResults(searchContent);
    populateResults(thread, results, resultsPage, indexType, searchContent);
  }

  private void populateResults(PRThread thread, List<SearchResult> results, ClipboardPage resultsPage,
      IndexType indexType, PegaSearchContent searchContent) {
    // Only the DATA index takes the tag-result handling; every other index is packaged directly
    // onto the result page.
    if (indexType == IndexType.DATA) {
      populateResultsForDataQuery(results, searchContent, resultsPage, thread);
    } else {
      populateResultsForGenericQuery(results, searchContent, resultsPage, thread);
    }
  }

  /**
   * Logs a fixed message at debug level only; the level check avoids the call when debug is off.
   */
  private void debugLogMsg(String msg) {
    if (oLog.isDebugEnabled()) {
      oLog.debug(msg);
    }
  }

  /**
   * Applies only in the developer portal when the search is flagged recents or the query is blank.
   * Any other request keeps its indices untouched.
   */
  private void setRecentsAndIndicesValue(PegaSearchContent content) {
    if (content.getPortalType() == PortalType.DEVELOPER
        && (content.isRecents() || StringUtils.isBlank(content.getQuery()))) {
      // in the developer portal a recents or blank search
      // sets recents to true and only searches the rule index
      Set<String> indices = content.getIndices();
      // RULE is removed first so that the warning fires only when indices other than RULE had been
      // requested. For example, {rule, data} leaves {data}, and the warning names it.
      indices.remove(IndexType.RULE.asString());
      if (!indices.isEmpty() && oLog.isWarnEnabled()) {
        oLog.warn(
            "[Search][Track: '%s'] Overriding index to search to RULE since this is a Recents search. User input = '%s'",
            content.getTrackingId().orElse(""), indices);
      }
      content.setRecents(true);
      // A fresh set replaces the request's indices, so afterwards exactly RULE is searched.
      indices = new HashSet<>();
      indices.add(IndexType.RULE.asString());
      content.setIndices(indices);
    }
  }

  /**
   * Hands all packaging to the result packager, which writes into the page it is given.
   */
  private void populateResultsForGenericQuery(List<SearchResult> results, PegaSearchContent searchContent,
      ClipboardPage resultsPage, PRThread thread) {

    resultPackager.packageResults(results, searchContent, resultsPage, thread);

  }

  /**
   * For V6 user-portal searches, DATA results are treated as tag results and moved to the top of
   * the main list. All other cases are packaged like any other index.
   */
  private void populateResultsForDataQuery(List<SearchResult> results, PegaSearchContent searchContent,
      ClipboardPage resultsPage, PRThread thread) {

    // Tag results are first packaged onto a temporary page, so they can be placed ahead of results
    // already on the main page.
    if (searchContent.getSearchVersion() == SearchVersion.V6 && searchContent.getPortalType() == PortalType.USER) {
      ClipboardPage tagResultsPage = thread.createPage("Code-Pega-List",
          "pyTagSearchResults");
      try {
        populateResultsForGenericQuery(results, searchContent, tagResultsPage, thread);
        // Resetting the count to zero keeps tag hits out of totalResults, which the caller sums
        // after this returns.
        searchContent.setResultCount(0); // tag results are not counted
        ClipboardProperty resultsProperty = resultsPage.getProperty(PX_RESULTS);
        ClipboardProperty tagResultsProperty = tagResultsPage.getProperty(PX_RESULTS);
        // insert the tag results at the top of the result list, keeping their order
        for (int i = tagResultsProperty.size(); i > 0; i--) {
          // Walking backwards while always inserting at position 1 keeps the original order. With
          // tags A, B, C, the list gets C, then B before C, then A before B, giving A, B, C at the
          // top.
          resultsProperty.add(1, tagResultsProperty.getPageValue(i));
        }
      } finally {
        // The temporary page is removed even when packaging throws, so it does not stay on the
        // clipboard.
        if (tagResultsPage != null) {
          tagResultsPage.removeFromClipboard();
        }
      }
    } else {
      populateResultsForGenericQuery(results, searchContent, resultsPage, thread);
    }
  }

  /**
   * A direct match is only ever reported for the WORK index; a pzWorkFound value on a page
   * searched for any other index is ignored.
   */
  private boolean isDirectMatch(IndexType indexType, ClipboardPage resultsPage) {
    // direct match?
    if (indexType == IndexType.WORK) {
      String id = resultsPage.getStringIfPresent("pzWorkFound");
      // Only a non-blank pzWorkFound value counts as a direct match. A missing or blank value
      // means a normal result list.
      if (!StringUtils.isBlank(id)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Creates the "more" link result page.
   */
  public ClipboardPage formMoreLink(PegaSearchContent content, PRThread thread) {
    ClipboardPage resultPage;

    // The user portal gets a work-results page class, and every other portal type gets a
    // find-results page class. The fields set below are the same for both.
    if (content.getPortalType() == PortalType.USER) {
      resultPage = thread.createPage("Pega-Search-Work-Results", null);

    } else {
      resultPage = thread.createPage("Data-Find-Results", null);
    }

    // These fixed values mark the page as the "more" entry; its display text comes from the
    // pzSearchMoreLink rule message.
    resultPage.putString("pzSection", "MORE");
    resultPage.putString("pzSectionIndex", "3");
    resultPage.putString("pzHasSubItems", "false");
    resultPage.putString("pzCategory", "{More}");
    resultPage.putString("pzItem", thread.getPublicAPI().getRuleMessage("pzSearchMoreLink"));
    resultPage.putString("pzItemAction", "MORE");
    resultPage.putString("pzItemActionKeys", "MORE");
    resultPage.putString("pxInsHandle", "MORE");

    return resultPage;
  }

  /**
   * Keeps everything before the first dot, so "1234.0" becomes "1234". A value with no dot is
   * returned unchanged.
   */
  private String removeDecimalPoint(String strValue) {
    String convValue = strValue;
    if (strValue.contains(".")) {
      convValue = strValue.substring(0, convValue.indexOf('.'));
    }
    return convValue;
  }

  /**
   * Checks whether the marker document exists in the named index, delegating the lookup to
   * SearchUtils with the searcher.
   */
  @Override
  public boolean dummySearch(String indexName) {
    if (oLogCallStack.isDebugEnabled()) {
      oLogCallStack.debug("CallStack: PegaSearchExecutor.dummySearch(indexName = %s) called", indexName);
    }

    return SearchUtils.isDummyDocumentPresent(indexName, searchExecutor);
  }

  /**
   * Multi-index form of the marker check; the result maps each given index name to whether its
   * marker document was found.
   */
  @Override
  public Map<String, Boolean> dummySearch(String... indexNames) {
    if (oLogCallStack.isDebugEnabled()) {
      oLogCallStack.debug("CallStack: PegaSearchExecutor.dummySearch(indexNames = %s) called",
          ImmutableList.copyOf(indexNames).toString());
    }

    return SearchUtils.areDummyDocumentsPresent(searchExecutor, indexNames);
  }

  /**
   * Converts the index type to its string form and reuses the single-name check.
   */
  @Override
  public boolean dummySearch(IndexType aType, PRThread aThread) {
    if (oLogCallStack.isDebugEnabled()) {
      oLogCallStack.debug("CallStack: PegaSearchExecutor.dummySearch(indexType = %s, PRThread) called", aType);
    }

    return dummySearch(aType.asString());
  }

  /**
   * Returns the query unchanged; no characters are escaped.
   */
  @Override
  public String escapeQuery(String aQuery) {
    return aQuery;
  }

  /**
   * New requests default to an exact, V7, work-only search; callers change these settings
   * afterwards as needed.
   */
  @Override
  public PegaSearcherRequest searcherRequest() {
    PegaSearchContent pegaSearch = new PegaSearchContent();
    pegaSearch.setSearchType(SearchType.EXACT);
    pegaSearch.setSearchVersion(SearchVersion.V7);
    pegaSearch.setWorkSearchOption(WorkSearchOption.WORK_ONLY);
    return pegaSearch;
  }

  /**
   * Looks up the index's metadata document by matching a fixed instance name, asking for one hit
   * and only pxInsName. No hit gives an empty map rather than null.
   */
  @Override
  public StringMap getMetaInfoDocument(String indexName) {
    SearchContent searchContent = new SearchContent();
    searchContent.setIndexName(indexName);
    searchContent.setQuery(
        "metainfoindexnmlkjhgfdsazx");
    searchContent.setMaxHits(1);
    searchContent.setSearchInProperty("_instancename");
    searchContent.getFields().add("pxInsName");
    List<SearchResult> searchResult = searchExecutor.search(searchContent);
    // Only the first hit is used; setMaxHits(1) asks for at most one.
    if (searchResult.isEmpty()) {
      return new HashStringMap();
    } else {
      return searchResult.get(0).getResults();
    }
  }

  /**
   * Same single-hit lookup as getMetaInfoDocument, but for the key-property document, and it
   * requests only the _keyProperties field.
   */
  @Override
  public StringMap getKeyPropertyInfo(String indexName) {

    SearchContent searchContent = new SearchContent();
    searchContent.setIndexName(indexName);
    searchContent.setQuery(
        "keypropertyinfodocument");
    searchContent.setMaxHits(1);
    searchContent.setSearchInProperty("_instancename");
    searchContent.getFields().add("_keyProperties");
    List<SearchResult> searchResult = searchExecutor.search(searchContent);
    if (searchResult.isEmpty()) {
      return new HashStringMap();
    } else {
      return searchResult.get(0).getResults();
    }
  }

  /**
   * @return IndexCategory -- the category of the index, or null if it is not known.
   */
  @Override
  public IndexCategory getIndexCategory(String indexName) {

    // Stays null when the metadata document is not found, so callers must handle a null category.
    IndexCategory category = null;
    SearchContent searchContent = new SearchContent();
    searchContent.setIndexName(indexName);
    searchContent.setQuery("metainfoindexnmlkjhgfdsazx");
    searchContent.setMaxHits(1);
    searchContent.setSearchInProperty("_instancename");
    // get index Category
    searchContent.getFields().add("_indexCategory");

    List<SearchResult> searchResult = searchExecutor.search(searchContent);
    if (searchResult.isEmpty()) {
      return category;
    } else {
      // Reads the _indexCategory field from the first hit of the same metadata lookup used by
      // getMetaInfoDocument.
      category = getCategory(searchResult.get(0).getResults().getString("_indexCategory"));
    }

    return category;

  }

  /**
   * Maps the stored category text by exact, case-sensitive match, so "ootb" does not match "OOTB".
   * Any unrecognized value gives null.
   */
  private IndexCategory getCategory(String category) {

    switch (category) {
    case "OOTB":
      return IndexCategory.OOTB;

    case "Dedicated":
      return IndexCategory.DEDICATED;

    case "Custom":
      return IndexCategory.CUSTOM;
    }
    return null;
  }
}
