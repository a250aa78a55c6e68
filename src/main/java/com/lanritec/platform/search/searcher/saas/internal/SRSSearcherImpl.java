/*
 * Runs a full-text search against SRS. The query generator turns the content into a query string,
 * the connector sends it to the query endpoint, and the result packager converts the JSON response
 * into search results using metadata derived from the same content. Connector failures are wrapped
 * in FTSSearchRequestFailedException, which carries the class name and the query. Timeouts also
 * raise an alert when alerting is enabled. Logging goes through an injectable logger that falls
 * back to the static one.
 */
package com.lanritec.platform.search.searcher.saas.internal;

import com.lanritec.belvarex.priv.ILogHelper;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.search.nextgen.FTSSearchRequestFailedException;
import com.lanritec.platform.search.infrastructure.srs.JsonNodeQueryResponse;
import com.lanritec.platform.search.infrastructure.srs.SRSConnector;
import com.lanritec.platform.search.infrastructure.srs.SRSConnectorException;
import com.lanritec.platform.search.infrastructure.srs.SRSConnectorTimeoutException;
import com.lanritec.platform.search.infrastructure.srs.SRSEndpointType;
import com.lanritec.platform.search.saas.SaasSearcher;
import com.lanritec.platform.search.searcher.QueryContent;
import com.lanritec.platform.search.searcher.SearchResult;
import com.lanritec.platform.search.searcher.saas.internal.query.SAASQueryGenerator;
import com.lanritec.platform.search.searcher.saas.internal.query.SAASResultPackager;
import com.lanritec.platform.search.searcher.saas.internal.query.packaging.ResponseMetaDataConverter;

import java.text.NumberFormat;
import java.util.List;

import javax.inject.Inject;

/**
 * Search implementations for SRS
 *
 */
public class SRSSearcherImpl implements SaasSearcher {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(SRSSearcherImpl.class);
  private static final String TIMEOUT_ALERT = "PEGA0054";
  private static final String FAILED_SEARCH_ERROR = "Search request failed. Root class: '%s', query: '%s'";
  /**
   * Both messages take the content's class name first and the generated query second.
   */
  private static final String TIMED_OUT_SEARCH_ERROR =
    "Search request timed out. Root class: '%s', query: '%s'";

  private final SAASQueryGenerator queryGenerator;
  private final SRSConnector connector;
  private final SAASResultPackager resultPackager;
  private final ResponseMetaDataConverter responseMetaDataConverter;

  /**
   * Optional replacement for the static logger; it stays null until useLogger is called and is
   * only read through log().
   */
  private ILogHelper logHelper;

  @Inject
  public SRSSearcherImpl(SAASQueryGenerator queryGenerator, SRSConnector connector,
                         SAASResultPackager resultpackager, ResponseMetaDataConverter responseMetaDataConverter) {
    this.queryGenerator = queryGenerator;
    this.connector = connector;
    this.resultPackager = resultpackager;
    this.responseMetaDataConverter = responseMetaDataConverter;
  }

  @Override
  public List<SearchResult> search(QueryContent content) {
    // The query is generated outside the try, so a failure while building it propagates as thrown
    // rather than being wrapped in FTSSearchRequestFailedException.
    String query = queryGenerator.generateQuery(content);
    try {
      if (log().isInfoEnabled()) {
        log().info("Executing a search query against class '" + content.getClassName() + "'");
      }
      SRSConnector.SRSResponse<JsonNodeQueryResponse> response = connector
        .sendRequest(SRSEndpointType.QUERY, query, JsonNodeQueryResponse.class);
      return resultPackager.packageResultToResultPage(response, responseMetaDataConverter.convert(content));
    } catch (SRSConnectorTimeoutException exception) {
      // The alert is raised before wrapping, so the timeout value is logged even though the caller
      // only sees the wrapped exception.
      logTimeoutAlert(query, exception);
      throw new FTSSearchRequestFailedException(String.format(TIMED_OUT_SEARCH_ERROR, content.getClassName(), query),
        exception);
    } catch (SRSConnectorException exception) {
      throw new FTSSearchRequestFailedException(String.format(FAILED_SEARCH_ERROR, content.getClassName(), query),
        exception);
    }
  }


  /**
   * Package-private hook to swap in another logger; passing null restores the static one.
   */
  void useLogger(ILogHelper logHelper) {
    this.logHelper = logHelper;
  }

  private ILogHelper log() {
    if (null != logHelper) {
      return logHelper;
    }
    return oLog;
  }

  private void logTimeoutAlert(String query, SRSConnectorTimeoutException exception) {
    if (log().isAlertEnabled()) {
      // Whole-number formatting with grouping in the default locale; a 30000 ms timeout prints as
      // "30,000" in an English locale.
      NumberFormat nf = NumberFormat.getInstance();
      nf.setMaximumFractionDigits(0);
      nf.setGroupingUsed(true);

      StringBuilder warning = StringBuilderFactory.acquire();
      warning.append("Search query timed out (timeout value: ")
        .append(nf.format(exception.getTimeout().toMillis()))
        .append(" ms)");
      warning.append("\tSearch query: ").append(query);

      // The timeout in milliseconds is passed twice, along with the message and the exception; the
      // message itself holds the timeout and the full query.
      log().alert(TIMEOUT_ALERT, StringBuilderFactory.exchangeForString(warning), exception.getTimeout().toMillis(),
        exception.getTimeout().toMillis(), null, exception);
    }
  }

}
