/*
 * A mutable context shared by the resolvers of one report resolution, holding the resolved query
 * being built, the parameter page, an optional alert observer, a class-keyed service map and a
 * LegacyContextInfo. The thread, query definition and class index structure live in that
 * LegacyContextInfo, so their getters and setters delegate to it. Resolvers read the definition
 * and parameters from here and write results back, such as the class index structure. Parameter
 * bindings are a live view over the parameter page, converting each string into a scalar value.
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

/*
 * Common part of the resolution context
 * It holds services and definitions required for the execution query.
 * Supposed to be used during resolution of the report.
 */
public class BaseReportExecutionContext<T extends ResolvedQuery> implements ReportExecutionContext<T> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Not final: setResolvedQuery may replace it after construction.
     */
    private T resolvedQuery;

    private final ParameterPage parameterPage;
    private QueryAlertObserver alertObserver;
    /**
     * Keyed by exact runtime class; the constructor stores the thread under prThread.getClass(),
     * so a lookup must pass that same class, and a supertype or interface key yields an empty
     * Optional.
     */
    private MutableClassToInstanceMap services = MutableClassToInstanceMap.create();
    private LegacyContextInfo legacyContextInfo;

    /**
     * Query, parameter page and definition are null-checked explicitly; a null thread fails on
     * getClass() before LegacyContextInfo is built.
     */
    public BaseReportExecutionContext(PRThread prThread, T resolvedQuery, ReportQueryDefinition reportQueryDefinition, ParameterPage parameterPage) {
        this.resolvedQuery = Objects.requireNonNull(resolvedQuery);
        this.parameterPage = Objects.requireNonNull(parameterPage);
        services.putInstance(prThread.getClass(), prThread);
        legacyContextInfo = new LegacyContextInfo(prThread);
        legacyContextInfo.setReportQueryDefinition(Objects.requireNonNull(reportQueryDefinition));
    }

    /**
     * Presets the class index structure, so a resolver that only looks one up when none is set,
     * such as ESClassIndexStructureResolver, skips its lookup.
     */
    @VisibleForTesting
    public BaseReportExecutionContext(PRThread prThread, T resolvedQuery, ReportQueryDefinition reportQueryDefinition, ParameterPage parameterPage, ClassIndexStructure classIndexStructure) {
        this(prThread, resolvedQuery, reportQueryDefinition, parameterPage);
        legacyContextInfo.setClassIndexStructure(classIndexStructure);
    }

    @Override
    public T getResolvedQuery() {
        return resolvedQuery;
    }

    @Override
    public void setResolvedQuery(T resolvedQuery) {
        this.resolvedQuery = resolvedQuery;
    }

    @Override
    public ReportQueryDefinition getDefinition() {
        return legacyContextInfo.getReportQueryDefinition();
    }

    @Override
    public void setReportQueryDefinition(ReportQueryDefinition reportQueryDefinition) {
        this.legacyContextInfo.setReportQueryDefinition(reportQueryDefinition);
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
        // Without an observer a no-op lambda is returned, so callers may call onNext without a
        // null check; alerts are then dropped.
        return alertObserver == null ? (alert -> { }) : alertObserver;
    }

    @Override
    public int getIssueCode() {
        // Always 0 in this class.
        return 0;
    }

    public void setAlertObserver(QueryAlertObserver alertObserver) {
        this.alertObserver = alertObserver;
    }

    @Override
    public ClassIndexStructure getClassIndexStructure() {
        return legacyContextInfo.getClassIndexStructure();
    }

    @Override
    public void setClassIndexStructure(ClassIndexStructure classIndexStructure) {
        legacyContextInfo.setClassIndexStructure(classIndexStructure);
    }

    @Override
    public PRThread getPRThread() {
        return legacyContextInfo.getPRThread();
    }

    @Override
    public <T> Optional<T> getService(Class<T> clazz) {
        // Unchecked cast; a missing key gives null from the map, which becomes an empty Optional.
        return Optional.ofNullable((T) services.get(clazz));
    }

    @Override
    public ParameterBindings getParameterBindings() {
        // The returned bindings read the parameter page at each lookup, not once here, so later
        // page changes are visible.
        return parameterName -> Optional.ofNullable(getValue(parameterName));
    }

    private Value getValue(String parameterName) {
        String paramValue = parameterPage.getString(parameterName);
        // An absent parameter maps to null and so to Optional.empty; any present string becomes a
        // scalar value.
        return paramValue == null ? null : Values.scalar(paramValue);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BaseReportExecutionContext<?> that = (BaseReportExecutionContext<?>) o;
        return Objects.equals(legacyContextInfo, that.legacyContextInfo) &&
                Objects.equals(resolvedQuery, that.resolvedQuery) &&
                Objects.equals(parameterPage, that.parameterPage);
    }

    @Override
    public int hashCode() {
        return Objects.hash(resolvedQuery, parameterPage, legacyContextInfo);
    }
}
