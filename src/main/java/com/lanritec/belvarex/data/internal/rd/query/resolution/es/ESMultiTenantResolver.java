/*
 * Stops Elasticsearch resolution when the predicate judges the request's PRThread to be
 * multi-tenant. A positive test publishes a not-supported-feature alert with the fallback message
 * and returns false. Otherwise it returns true and sends no alert.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.data.internal.rd.query.resolution.Resolver;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.function.Predicate;

class ESMultiTenantResolver extends Resolver<ESLegacyResolvedQuery> {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	static final String MULTI_TENANT_DETECTED_ES_RESOLUTION_FALLS_BACK = "Multi tenant detected. ES resolution falls back";
	/**
	 * The no-argument constructor sets a new MultiTenantPredicate; the private constructor accepts
	 * any predicate.
	 */
	private final Predicate<PRThread> multiTenantPredicate;

	ESMultiTenantResolver() {
		this(new MultiTenantPredicate());
	}

	private ESMultiTenantResolver(Predicate<PRThread> multiTenantPredicate) {
		this.multiTenantPredicate = multiTenantPredicate;
	}

	@Override
	public boolean resolve(ReportExecutionContext<ESLegacyResolvedQuery> context) {
		ReportQueryDefinition queryDefinition = context.getDefinition();
		ESLegacyResolvedQuery resolvedQuery = context.getResolvedQuery();
		boolean isMTDetected = multiTenantPredicate.test(context.getPRThread());
		if (isMTDetected) {
			context.getQueryAlertObserver().onNext(
					new ESNotSupportedFeatureAlert(MULTI_TENANT_DETECTED_ES_RESOLUTION_FALLS_BACK, resolvedQuery.getApplyingClass(), queryDefinition));
		}
		// The result negates the detection, so true lets resolution continue.
		return !isMTDetected;
	}
}
