/*
 * Alert raised when Elasticsearch query resolution fails unexpectedly, carrying the root cause,
 * the report query definition and the resolved query. The constructor reads the query-only-mode
 * flag from the definition's legacy report content and hands it, with the message and cause, to
 * the parent alert. toIssue supplies the whole toString text, including the cause's stack trace,
 * as the single issue argument, formatted by the annotations as issue code 120 and as a tracer
 * detail about falling back to RDBMS.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.alert.AlertAnnotations;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.exception.ExceptionUtils;

public class ESUnexpectedResolutionFailureAlert extends ESResolutionAlert {
  /*
   * Module Version information
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final long serialVersionUID = 1L;

  /**
   * Transient, so these two references are not written when the alert is serialized.
   */
  private final transient ReportQueryDefinition reportQueryDefinition;
  private final transient ResolvedQuery resolvedQuery;

  public ESUnexpectedResolutionFailureAlert(final String message,
                                            final ReportQueryDefinition reportQueryDefinition,
                                            final ResolvedQuery resolvedQuery,
                                            final Throwable rootCause) {
    // Arguments are evaluated left to right, so a null rootCause or a null reportQueryDefinition
    // throws NullPointerException before any field is set. The third parent argument is always
    // null.
    super(message, Objects.requireNonNull(rootCause), null, reportQueryDefinition.getLegacyStructure(ReportContent.class).getBasicInfo().isQueryOnlyMode());
    this.reportQueryDefinition = reportQueryDefinition;
    this.resolvedQuery = resolvedQuery;
  }

  @AlertAnnotations.Issue(
      code = 120,
      displayMessageFormat = "Unexpected query processing error. Please contact service provider.",
      messageFormat = "Unexpected processing error: {0}")
  @AlertAnnotations.Tracer(
      highLevelOpMessageFormat = "{0}",
      detailMessageFormat = "Falling back to RDBMS. Reason: {0}")
  public List<Object> toIssue(){
    // One element, matching the single {0} placeholder in each annotation format.
    return ImmutableList.of(toString());
  }

  @Override
  public String toString() {
    // The cause's full stack trace is appended as an unnamed value after the definition and the
    // resolved query, so this text can be long.
    return createStringHelper()
        .add("definition", reportQueryDefinition)
        .add("resolved", resolvedQuery)
        .addValue(ExceptionUtils.getStackTrace(getCause()))
        .toString();
  }
}
