/*
 * Reports one flag from the shared runtime-features data page, using a scalar query built at
 * construction and reused on every evaluation. It matches the mobile-client check except for the
 * property it reads.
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

public class ra_when__baseclass_pxpmcrendershiddenportal_1756949474 extends AbstractWhen
{
	/**
	 * This field is final and set only in the constructor, so the query is built once per instance
	 * rather than on each call.
	 */
	private final ScalarValueQuery scalarValueQuery_1;

	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
			"RULE-OBJ-WHEN @BASECLASS PXPMCRENDERSHIDDENPORTAL #20190325T150642.133 GMT",
			"@baseclass pxPMCRendersHiddenPortal", "Pega-UIEngine", "08-03-01", "20190325T150642.133 GMT");

	public ra_when__baseclass_pxpmcrendershiddenportal_1756949474(final Loadtime loadtime)
	{
		super(ruleTracer);
		final QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
		this.scalarValueQuery_1 = queryBuilderFactory.create().allowMissingPropertyException()
				.scalarProperty("pxUsesMultiWebView").buildScalarValueQuery();
	}

	@Override
	protected boolean evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime,
			final ClipboardPage myStepPage, final ParameterPage params)
	{
		final PegaAPI pega = runtime.getPega();
		final PublicAPI tools = runtime.getTools();

		{
			// The data page is looked up by name and class on every call, so the result follows
			// the page's current property value. The character 'S' is passed to the query as
			// given.
			return this.scalarValueQuery_1.resolveToBoolean(tools,
					pega.findPageWithException("D_pxPMCRuntimeFeatures", "Data-Mobile-RuntimeFeatures"), 'S');

		}
	}
}
