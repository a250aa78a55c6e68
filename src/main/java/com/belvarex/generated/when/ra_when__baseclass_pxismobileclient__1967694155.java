/*
 * Reports a feature flag held on a shared runtime-features data page. The query that reads the
 * flag is built once in the constructor and reused by every evaluation.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_pxismobileclient__1967694155 extends AbstractWhen
{
	/**
	 * This field is final and set only in the constructor, so each evaluate call reuses the same
	 * prepared lookup for a single scalar property.
	 */
	private final ScalarValueQuery scalarValueQuery_1;

	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
			"RULE-OBJ-WHEN @BASECLASS PXISMOBILECLIENT #20190325T150642.124 GMT", "@baseclass pxIsMobileClient",
			"Pega-UIEngine", "08-03-01", "20190325T150642.124 GMT");

	public ra_when__baseclass_pxismobileclient__1967694155(final Loadtime loadtime)
	{
		super(ruleTracer);
		final QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
		// The query allows missing-property exceptions before it is built. Changing the property
		// name here changes which feature flag the condition tests.
		this.scalarValueQuery_1 = queryBuilderFactory.create().allowMissingPropertyException()
				.scalarProperty("pxIsPMC8").buildScalarValueQuery();
	}

	@Override
	protected boolean evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime,
			final ClipboardPage myStepPage, final ParameterPage params)
	{
		final PegaAPI pega = runtime.getPega();
		final PublicAPI tools = runtime.getTools();

		{
			// The data page is looked up by its name and class on each call, so the result
			// reflects its current value. The character 'S' is passed to the query as given.
			return this.scalarValueQuery_1.resolveToBoolean(tools,
					pega.findPageWithException("D_pxPMCRuntimeFeatures", "Data-Mobile-RuntimeFeatures"), 'S');

		}
	}
}
