/*
 * Adapts one boolean resolution step to the platform's execution and validation phase interfaces.
 * Both phase methods store the definition on the shared context and then call the subclass's
 * one-argument resolve. A false result or any exception becomes alerts sent to the context's alert
 * observer, plus an empty Optional. On success, execute returns whatever resolved query the
 * context now holds.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.internal.rd.query.resolution.es.ESUnexpectedResolutionFailureAlert;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.alert.QueryAlertObserver;
import com.lanritec.platform.datastore.alert.QueryExecutionAlert;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;
import com.lanritec.platform.logicalqueryservice.datastores.QueryExecutionPhase;
import com.lanritec.platform.logicalqueryservice.datastores.QueryValidationPhase;

import java.util.Optional;

public abstract class Resolver<T extends ResolvedQuery> implements
		QueryExecutionPhase<ReportExecutionContext<T>, ReportQueryDefinition, ResolvedQuery>,
		QueryValidationPhase<ReportExecutionContext<T>, ReportQueryDefinition> {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	@Override
	public void validate(ReportExecutionContext<T> queryRuntimeContext, ReportQueryDefinition queryDefinition) {
		// The Optional is discarded, so a failing validation never throws here; it shows only as
		// alerts on the context's observer.
		resolve(queryRuntimeContext, queryDefinition);
	}

	@Override
	public Optional<ResolvedQuery> execute(ReportExecutionContext<T> queryExecutionContext, ReportQueryDefinition queryDefinition) {
		return resolve(queryExecutionContext, queryDefinition);
	}

	private Optional<ResolvedQuery> resolve(ReportExecutionContext<T> queryExecutionContext, ReportQueryDefinition queryDefinition) {

		// Set before the subclass runs so it reads this phase's definition; the context is mutated
		// and outlives this call.
		queryExecutionContext.setReportQueryDefinition(queryDefinition);

		try {
			// checkState turns a false result into an IllegalStateException, so "returned false"
			// and "threw" share the catch path below.
			Preconditions.checkState(resolve(queryExecutionContext));
		} catch (Exception e) {
			ResolvedQuery resolvedQuery = queryExecutionContext.getResolvedQuery();

			// A context with no resolved query yet counts as having no alerts, which triggers the
			// generic fallback alert.
			Iterable<QueryExecutionAlert> resolvedQueryAlerts = resolvedQuery == null ?
					ImmutableList.of() : resolvedQuery.getAlerts();

			// Fall back to a generic failure alert when the query has not reported any alert itself
			Iterable<QueryExecutionAlert> alerts = Iterables.isEmpty(resolvedQueryAlerts) ?
					ImmutableList.of(new ESUnexpectedResolutionFailureAlert("Elasticsearch report resolving failed", queryDefinition, resolvedQuery, e)) :
					resolvedQueryAlerts;

			QueryAlertObserver alertObserver = queryExecutionContext.getQueryAlertObserver();

			// Each alert is pushed through onNext in iteration order before returning.
			alerts.forEach(alertObserver::onNext);
			return Optional.empty();
		}
		// A success that leaves no resolved query on the context also yields an empty Optional,
		// the same shape as the failure return.
		return Optional.ofNullable(queryExecutionContext.getResolvedQuery());
	}

	/**
	 * Subclasses return true on success; QueryResolver.resolve also calls this directly and wraps
	 * false in checkState.
	 */
	public abstract boolean resolve(ReportExecutionContext<T> queryExecutionContext);
}
