/*
 * An unchecked exception that also serves as an alert for one resolved query. It keeps the reason,
 * the resolved query, the datastore ID and a query-only flag. Annotated methods render these three
 * ways: an alert message built by PDCMessageFormatter, a tracer argument list and a log string.
 */
package com.lanritec.belvarex.data.internal.rd.query.alert;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.lanritec.belvarex.data.internal.rd.query.resolution.es.ESLegacyResolvedQuery;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.alert.AlertAnnotations;
import com.lanritec.platform.datastore.alert.QueryExecutionAlert;
import com.lanritec.platform.datastore.query.PhysicalQueryExecutor;

import java.util.List;

public class ReportableQueryExecutionAlert extends IllegalStateException implements QueryExecutionAlert {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final long serialVersionUID = 1L;

  private final String reason;
  /**
   * Marked transient, so it is not written when the exception is serialized.
   */
  private final transient ESLegacyResolvedQuery resolvedQuery;
  private final PhysicalQueryExecutor.DataStoreID dataStoreID;
  private final boolean queryOnlyMode;

  public ReportableQueryExecutionAlert(String reason, ESLegacyResolvedQuery resolvedQuery, PhysicalQueryExecutor.DataStoreID dataStoreID, boolean queryOnlyMode) {
    this.reason = reason;
    this.resolvedQuery = resolvedQuery;
    this.dataStoreID = dataStoreID;
    this.queryOnlyMode = queryOnlyMode;
  }

  @AlertAnnotations.PDC(code = "PEGA0094")
  public String getAlertDefinition() {
    // The message names the query's applying class, not the class name that the tracer output
    // uses.
    return new PDCMessageFormatter().format(dataStoreID, resolvedQuery.getApplyingClass(), reason);
  }

  @AlertAnnotations.Tracer(
          highLevelOpMessageFormat = "report resolution of class {0} and name {1}",
          detailMessageFormat = "Falling back to RDBMS. Reason: {2}")
  public List<String> toTracer() {
    // The order matters because the elements fill {0}, {1} and {2} of the tracer formats, so the
    // full alert message lands in the detail format's reason slot.
    return Lists.newArrayList(
            resolvedQuery.getClassName(),
            resolvedQuery.getReportName(),
            getAlertDefinition());
  }

  @Override
  @AlertAnnotations.Log
  public String toString() {
    return MoreObjects.toStringHelper(this)
            .add("reason", reason)
            .add("resolvedQuery", resolvedQuery)
            .add("dataStoreID", dataStoreID)
            .toString();
  }

  public boolean isQueryOnlyMode() {
    return queryOnlyMode;
  }
}
