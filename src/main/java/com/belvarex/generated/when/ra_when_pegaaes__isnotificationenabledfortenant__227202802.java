/*
 * Reports whether notifications are enabled by reading the "Status" property of the
 * "D_NotificationsAPIInfo" page as a boolean. The constructor builds the property query once, and
 * evaluate applies it to that page and returns the result unchanged.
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

public class ra_when_pegaaes__isnotificationenabledfortenant__227202802 extends AbstractWhen
{
	private final ScalarValueQuery scalarValueQuery_1;

	private static final RuleTraceInfo ruleTracer;
  
	static
	{
		ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES- ISNOTIFICATIONENABLEDFORTENANT #20191107T100008.288 GMT", "PegaAES- IsNotificationEnabledForTenant", "Integrations_20190401T081421773", "02-01-07", "20191107T100008.288 GMT");		
	}
  
	public ra_when_pegaaes__isnotificationenabledfortenant__227202802(Loadtime loadtime)
	{
		super(ruleTracer);

		QueryBuilderFactory queryBuilderFactory = loadtime.<QueryBuilderFactory>get(QueryBuilderFactory.class);
		// The query names only a property, so it reads Status directly from whichever page it is
		// given at evaluation time.
		scalarValueQuery_1 = queryBuilderFactory
				.create()
				.allowMissingPropertyException()
				.scalarProperty("Status")
				.buildScalarValueQuery();   
	}

	@Override
	protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
	{
		PegaAPI pega = runtime.getPega();
		PublicAPI tools = runtime.getTools();

		// resolveToBoolean does the conversion itself, so no text comparison is needed, and the
		// branch simply mirrors its value.
		if(scalarValueQuery_1.resolveToBoolean(tools,pega.findPageWithException("D_NotificationsAPIInfo","PegaAES-Data-IntegrationAPIs"),'S')  /* boolean */)
		{
		return true; 
		}

		else
		{
		return false;   
		}
	}
}
