/*
 * Exposes a platform QueryResolutionContext through the ReportExecutionContext interface by
 * splitting calls between two targets. Report-level data lives in a LegacyContextInfo service that
 * is looked up once from the source context at construction; this covers the definition, report
 * content, class name, index structure and thread. The resolved query, parameters, alert observer,
 * issue code and service lookup pass straight to the source context. Setters write through, so
 * changes are seen by anything else holding the same source context or LegacyContextInfo.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es.context;

import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.datastore.alert.QueryAlertObserver;
import com.lanritec.platform.datastore.query.ParameterBindings;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;
import com.lanritec.platform.logicalqueryservice.datastores.QueryResolutionContext;
import com.lanritec.platform.pegasearch.indexer.ClassIndexStructure;

import java.util.Objects;
import java.util.Optional;

/**
 * Adapts downstream {@link QueryResolutionContext} to {@link ReportExecutionContext} in order to use upstream context
 * across all datastores.
 */
public class ReportExecutionContextAdapter<T extends ResolvedQuery> implements ReportExecutionContext<T> {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final QueryResolutionContext<T> sourceContext;

	private final LegacyContextInfo legacyContextInfo;

	public ReportExecutionContextAdapter(QueryResolutionContext<T> sourceContext) {
		this.sourceContext = Objects.requireNonNull(sourceContext);
		// Optional.get throws NoSuchElementException, so the source context must already have a
		// LegacyContextInfo service registered. The instance is kept in a field, so a different
		// instance registered later is not seen.
		legacyContextInfo = sourceContext.getService(LegacyContextInfo.class).get();
	}

	@Override
	public ReportQueryDefinition getDefinition() {
		return legacyContextInfo.getReportQueryDefinition();
	}

	@Override
	public void setReportQueryDefinition(ReportQueryDefinition reportQueryDefinition) {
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

	/**
	 * Reads the source context on each call rather than caching, so a query set through either
	 * this adapter or the source context is returned.
	 */
	@Override
	public T getResolvedQuery() {
		return sourceContext.getResolvedQuery();
	}

	@Override
	public void setResolvedQuery(T resolvedQuery) {
		sourceContext.setResolvedQuery(resolvedQuery);
	}

	@Override
	public ParameterBindings getParameterBindings() {
		return sourceContext.getParameterBindings();
	}

	@Override
	public ParameterPage getParameterPage() {
		return sourceContext.getParameterPage();
	}

	@Override
	public QueryAlertObserver getQueryAlertObserver() {
		return sourceContext.getQueryAlertObserver();
	}

	/**
	 * This method's type parameter shadows the class's T: it is an independent lookup type, not
	 * the resolved query type.
	 */
	@Override
	public <T> Optional<T> getService(Class<T> clazz) {
		return sourceContext.getService(clazz);
	}

	@Override
	public int getIssueCode() {
		return sourceContext.getIssueCode();
	}
}
