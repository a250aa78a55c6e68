/*
 * An exception that also serves as a query-execution alert, carrying the reason, the resolved ES
 * query, the target data store and the query-only flag. getAlertDefinition turns the store,
 * applying class and reason into one formatted text, and toTracer feeds that text with the class
 * and report names into the tracer message formats. toString gives the form used for logging.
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

/**
 * An alert indicating that execution of requested functionality in a particular store happened
 * and needs to be reported.
 */
public class ReportableQueryExecutionAlert extends IllegalStateException implements QueryExecutionAlert  {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final long serialVersionUID = 1L;

    private final String reason;
    /**
     * Transient, so Java serialization does not carry the resolved query; only the reason, store
     * id and query-only flag travel with a serialized alert.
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
        // Formats three parts in this order: the data store id, the query's applying class, and
        // the free-text reason.
        return new PDCMessageFormatter().format(dataStoreID, resolvedQuery.getApplyingClass(), reason);
    }

    @AlertAnnotations.Tracer(highLevelOpMessageFormat = "report resolution of class {0} and name {1}", detailMessageFormat = "Falling back to RDBMS. Reason: {2}")
    public List<String> toTracer() {
        // List order matches the annotation placeholders: {0} class name, {1} report name, {2} the
        // full alert definition, so the detail message shows the formatted definition rather than
        // the raw reason.
        return Lists.newArrayList(resolvedQuery.getClassName(), resolvedQuery.getReportName(), getAlertDefinition());
    }

    @Override
    @AlertAnnotations.Log
    public String toString() {
        // The query-only flag is not included in the logged text.
        return MoreObjects.toStringHelper(this)
                .add("reason", reason)
                .add("resolvedQuery", resolvedQuery)
                .add("dataStoreID", dataStoreID)
                .toString();
    }

    @Override
    public boolean isQueryOnlyMode() {
        return queryOnlyMode;
    }
}
