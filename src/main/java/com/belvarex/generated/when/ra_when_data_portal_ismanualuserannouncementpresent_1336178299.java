/*
 * Returns the IsManualuserAnnouncementPresent property of the D_GetAnnouncementList page directly
 * as the condition's result. The constructor builds one scalar query for that property. evaluate
 * resolves it straight to a boolean, with no function call in between, and reads no operator or
 * requestor data.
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

public class ra_when_data_portal_ismanualuserannouncementpresent_1336178299 extends AbstractWhen
{
	/**
	 * Kept as a field so the query is built once per instance, not on every evaluation.
	 */
	private final ScalarValueQuery announcementPresentQuery;

	private static final RuleTraceInfo ruleTracer=new RuleTraceInfo("RULE-OBJ-WHEN DATA-PORTAL ISMANUALUSERANNOUNCEMENTPRESENT #20210617T023610.256 GMT", "Data-Portal IsManualUserAnnouncementPresent", "PegaAESService", "09-01-01", "20210617T023610.256 GMT");

	public ra_when_data_portal_ismanualuserannouncementpresent_1336178299(Loadtime l)
	{
		super(ruleTracer);

		QueryBuilderFactory queryBuilderFactory=l.get(QueryBuilderFactory.class);

		this.announcementPresentQuery=queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("IsManualuserAnnouncementPresent").buildScalarValueQuery();
	}

	@Override
	protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage p)
	{
		PegaAPI pega=runtime.getPega();
		PublicAPI tools=runtime.getTools();
		// The page is looked up by name with class Data-Portal. resolveToBoolean turns the
		// property's value into the returned boolean in one step.
		return announcementPresentQuery.resolveToBoolean(tools, pega.findPageWithException("D_GetAnnouncementList", "Data-Portal"), 'T');
	}
}
