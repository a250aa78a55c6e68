/*
 * Holds the state of one report query run: the resolved query, the parameter page, an optional
 * alert observer, a service map seeded with the thread, and a LegacyContextInfo that stores the
 * definition, thread and class index structure. Getters for the definition, report content, class
 * name, class index structure and thread delegate to that LegacyContextInfo. Parameter bindings
 * read the parameter page each time they are looked up. Two contexts are equal when their
 * LegacyContextInfo, resolved query and parameter page are equal.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.MutableClassToInstanceMap;
import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.query.resolution.es.context.LegacyContextInfo;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.datastore.alert.QueryAlertObserver;
import com.lanritec.platform.datastore.query.ParameterBindings;
import com.lanritec.platform.datastore.query.Value;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;
import com.lanritec.platform.datastore.query.model.value.Values;
import com.lanritec.platform.pegasearch.indexer.ClassIndexStructure;

import java.util.Objects;
import java.util.Optional;

/**
 * A context for the report execution is a holder of data and services related to a single run
 * of report query execution. This is a class that contains fields and services that are tied to current
 * execution of the report query, such as the {@link ResolvedQuery} instance.
 * @param <T> The type of resolved query to carry along.
 */
public class BaseReportExecutionContext<T extends ResolvedQuery> implements ReportExecutionContext<T> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final ParameterPage parameterPage;

    /**
     * Stays null until setAlertObserver is called; getQueryAlertObserver hands out a no-op
     * observer in that case.
     */
    private QueryAlertObserver alertObserver;

    private T resolvedQuery;

    /**
     * Keyed by exact class: the constructor stores the thread under its runtime class, so
     * getService finds it only when asked for that same class.
     */
    private MutableClassToInstanceMap services = MutableClassToInstanceMap.create();

    /**
     * Shared backing store for the definition, thread and class index structure that several
     * getters and setters read or write.
     */
    private LegacyContextInfo legacyContextInfo;

    public BaseReportExecutionContext(final PRThread prThread,
                                      final T resolvedQuery,
                                      final ReportQueryDefinition reportQueryDefinition,
                                      final ParameterPage parameterPage) {
        // A null resolved query or parameter page fails here with NullPointerException, before any
        // other state is built.
        this.resolvedQuery = Objects.requireNonNull(resolvedQuery);

        this.parameterPage = Objects.requireNonNull(parameterPage);

        // The thread is dereferenced here, so a null thread fails at construction.
        services.putInstance(prThread.getClass(), prThread);

        legacyContextInfo = new LegacyContextInfo(prThread);
        // The definition is set only after LegacyContextInfo is built from the thread; a null
        // definition is rejected.
        legacyContextInfo.setReportQueryDefinition(Objects.requireNonNull(reportQueryDefinition));
    }

    @VisibleForTesting
    public BaseReportExecutionContext(final PRThread prThread,
                                      final T resolvedQuery,
                                      final ReportQueryDefinition reportQueryDefinition,
                                      final ParameterPage parameterPage,
                                      final ClassIndexStructure classIndexStructure) {
        this(prThread, resolvedQuery, reportQueryDefinition, parameterPage);
        // Runs after the main constructor, so it overrides whatever class index structure
        // LegacyContextInfo started with.
        legacyContextInfo.setClassIndexStructure(classIndexStructure);
    }

    @Override
    public T getResolvedQuery() {
        return resolvedQuery;
    }

    @Override
    public void setResolvedQuery(final T resolvedQuery) {
        this.resolvedQuery = resolvedQuery;
    }

    @Override
    public ReportQueryDefinition getDefinition() {
        return legacyContextInfo.getReportQueryDefinition();
    }

    @Override
    public void setReportQueryDefinition(final ReportQueryDefinition reportQueryDefinition) {
        legacyContextInfo.setReportQueryDefinition(reportQueryDefinition);
    }

    @Override
    public ReportContent getReportContent() {
        return legacyContextInfo.getReportContent();
    }

    @Override
    public String getClassName() {
        return legacyContextInfo.getClassName();
    }

    @Override
    public ParameterPage getParameterPage() {
        return parameterPage;
    }

    @Override
    public QueryAlertObserver getQueryAlertObserver() {
        // Returning a no-op lambda lets callers report alerts without a null check.
        return (alertObserver == null) ? a -> {} : alertObserver;
    }

    @Override
    public <T> Optional<T> getService(final Class<T> clazz) {
        // Unchecked cast; gives empty when nothing was registered under exactly this class.
        return Optional.ofNullable((T) services.get(clazz));
    }

    @Override
    public int getIssueCode() {
        // Always 0 in this class.
        return 0;
    }

    public void setAlertObserver(final QueryAlertObserver alertObserver) {
        this.alertObserver = alertObserver;
    }

    @Override
    public ClassIndexStructure getClassIndexStructure() {
        return legacyContextInfo.getClassIndexStructure();
    }

    @Override
    public void setClassIndexStructure(final ClassIndexStructure classIndexStructure) {
        legacyContextInfo.setClassIndexStructure(classIndexStructure);
    }

    @Override
    public PRThread getPRThread() {
        return legacyContextInfo.getPRThread();
    }

    @Override
    public ParameterBindings getParameterBindings() {
        // Each lookup goes to the parameter page at call time, so later page changes are visible
        // through the same bindings.
        return parameterName -> Optional.ofNullable(getValue(parameterName));
    }

    private Value getValue(String parameterName) {
        String paramValue = parameterPage.getString(parameterName);
        // For example, a page string "EU" becomes Values.scalar("EU"), while a missing parameter
        // gives null and so Optional.empty().
        return paramValue == null ? null : Values.scalar(paramValue);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        BaseReportExecutionContext<?> that = (BaseReportExecutionContext) o;
        // The service map and alert observer take no part in equality.
        return Objects.equals(legacyContextInfo, that.legacyContextInfo) &&
          Objects.equals(resolvedQuery, that.resolvedQuery) &&
          Objects.equals(parameterPage, that.parameterPage);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, keeping the two consistent.
        return Objects.hash(resolvedQuery, parameterPage, legacyContextInfo);
    }
}
