/*
 * Reports whether an external integration is ready, using three properties of the
 * "D_ServiceNowAuthentication" page. The constructor builds one query per property. evaluate
 * requires "ServiceNowConnectivityStatus" to equal "Working", "ServiceNowIntegrationStatus" to
 * equal "Enable" and "IsServicenowAPIEnabled" to equal "true", all under the EQ operator, and
 * returns true only when every test passes.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_pegaaes__isservicenowapiconfigured_1735932744 extends AbstractWhen
{ 
	/**
	 * Fields are numbered by build order, not declaration order: _1 reads the connectivity status,
	 * _2 the integration status and _3 the enabled flag.
	 */
	private final ScalarValueQuery scalarValueQuery_3;
	private final ScalarValueQuery scalarValueQuery_2;
	private final ScalarValueQuery scalarValueQuery_1;

	private static final RuleTraceInfo ruleTracer;
	
	static
	{
		ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES- ISSERVICENOWAPICONFIGURED #20210617T022737.497 GMT", "PegaAES- ISServiceNowAPIConfigured", "PegaAES", "09-01-01", "20210617T022737.497 GMT");		
	}

	public ra_when_pegaaes__isservicenowapiconfigured_1735932744(Loadtime loadtime)
	{
		super(ruleTracer);

		QueryBuilderFactory queryBuilderFactory = loadtime.<QueryBuilderFactory>get(QueryBuilderFactory.class);
		scalarValueQuery_1 = queryBuilderFactory
				.create()
				.allowMissingPropertyException()
				.scalarProperty("ServiceNowConnectivityStatus")
				.buildScalarValueQuery();   
		scalarValueQuery_2 = queryBuilderFactory
				.create()
				.allowMissingPropertyException()
				.scalarProperty("ServiceNowIntegrationStatus")
				.buildScalarValueQuery();   
		// The enabled flag is later resolved with the 'S' flag, while the two status queries use
		// 'T', and it is compared with the literal text "true".
		scalarValueQuery_3 = queryBuilderFactory
				.create()
				.allowMissingPropertyException()
				.scalarProperty("IsServicenowAPIEnabled")
				.buildScalarValueQuery();   
	}

	@Override
	protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
	{
		PegaAPI pega = runtime.getPega();
		PublicAPI tools = runtime.getTools();

		// each value is resolved only when the preceding comparison has passed
		if(FUAUtil.compareTwoValues(scalarValueQuery_1.resolveToString(tools,pega.findPageWithException("D_ServiceNowAuthentication","PegaAES-Interface-ServiceNow"),'T'), FUAUtil.C2VOp.EQ, "Working")&&FUAUtil.compareTwoValues(scalarValueQuery_2.resolveToString(tools,pega.findPageWithException("D_ServiceNowAuthentication","PegaAES-Interface-ServiceNow"),'T'), FUAUtil.C2VOp.EQ, "Enable")&&FUAUtil.compareTwoValues(scalarValueQuery_3.resolveToString(tools,pega.findPageWithException("D_ServiceNowAuthentication","PegaAES-Interface-ServiceNow"),'S'), FUAUtil.C2VOp.EQ, "true"))
		{
		// For example, "Working", "Enable" and "true" give true, while "Working" with "Disable"
		// stops at the second test and gives false without reading the third property.
		return true;   
		}
		else
		{
		return false;   
		}
	}
}
