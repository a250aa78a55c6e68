/*
 * Returns true when the caller page's IsUrgent property resolves to the text true. The constructor
 * builds the property query once from the load-time QueryBuilderFactory. evaluate resolves it on
 * the caller page with the character argument 'T' and compares the result with
 * String.valueOf(true) via FUAUtil.compareTwoValues.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

// PegaAES-Data-TopOffenders-Urgency.IsUrgentFlag

public class ra_when_pegaaes_data_topoffenders_urgency_isurgentflag__1234886848
	extends AbstractWhen
{
	private final ScalarValueQuery scalarValueQuery_1;

	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-DATA-TOPOFFENDERS-URGENCY ISURGENTFLAG #20210617T022737.237 GMT", "PegaAES-Data-TopOffenders-Urgency IsUrgentFlag", "PegaAES", "09-01-01", "20210617T022737.237 GMT");
	

	public ra_when_pegaaes_data_topoffenders_urgency_isurgentflag__1234886848(Loadtime env)
	{
		super(ruleTracer);

		QueryBuilderFactory queryBuilderFactory= env.get(QueryBuilderFactory.class);
		// Reads the IsUrgent property as it stands on the page; nothing in this class computes the
		// urgency tests that the IsUrgent rule applies.
		scalarValueQuery_1= queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("IsUrgent").buildScalarValueQuery();
	}

	protected boolean evaluate( com.lanritec.platform.executionengine.runtime.Runtime stepRuntime, ClipboardPage caller, ParameterPage pageParams )
	{
		stepRuntime.getPega();
		PublicAPI tools= stepRuntime.getTools();
		// The value is compared as text against String.valueOf(true), which is true in lower case.
		// A stored true returns true, and a stored false returns false.
		return FUAUtil.compareTwoValues(scalarValueQuery_1.resolveToString(tools,caller,'T'),FUAUtil.C2VOp.EQ,String.valueOf(true)) ;
	}
}
