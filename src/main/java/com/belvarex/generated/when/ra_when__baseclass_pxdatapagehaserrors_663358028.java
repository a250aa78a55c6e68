/*
 * Returns true when a .pyErrorPage page exists and its pyStatus, read from the step page, is
 * "Fail", or when the when rule hasMessages reports true. The constructor prepares two objects
 * from the load-time context: a query that steps into pyErrorPage and reads pyStatus, and a rule
 * handle for hasMessages. evaluate resolves the query directly and runs the handle through the
 * runtime's RuleDispatcher.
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
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.Loadtime;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.executionengine.runtime.RuleHandle;
import com.lanritec.platform.executionengine.runtime.RuleHandleFactory;

public class ra_when__baseclass_pxdatapagehaserrors_663358028  extends AbstractWhen {

	//****************************************************************
	//     Constructor
	//****************************************************************
	public ra_when__baseclass_pxdatapagehaserrors_663358028 (Loadtime loadtime){	
		super(ruleTracer);
		QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
		// page("pyErrorPage") comes before scalarProperty, so the query reads pyStatus inside the
		// embedded pyErrorPage of whatever page it is resolved against.
		scalarValueQuery_1 = queryBuilderFactory.create().allowMissingPropertyException().page("pyErrorPage").scalarProperty("pyStatus").buildScalarValueQuery();
		RuleHandleFactory ruleHandleFactory = loadtime.get(RuleHandleFactory.class);
		// The handle identifies the when rule by class "Rule-Obj-When", key "!HASMESSAGES" and
		// name "hasMessages". It is created once and reused by every evaluate call.
		rule0 = ruleHandleFactory.create("Rule-Obj-When", "!HASMESSAGES", "hasMessages");
	}


	@Override
	protected boolean evaluate( com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
		// The dispatcher is fetched per call from the runtime, not at load time, because
		// invokeBoolean needs the runtime passed to evaluate.
		RuleDispatcher ruleDispatcher = runtime.get(RuleDispatcher.class);
		PegaAPI pega = runtime.getPega();
		PublicAPI tools = runtime.getTools();


		// && binds tighter than ||, so this reads (page exists && status is "Fail") ||
		// hasMessages. The status is read only if the page exists, and hasMessages runs only when
		// that first part is false. For example, pyStatus "Fail" returns true without invoking the
		// rule, while "Good" falls through to it. The rule receives the same step page and
		// parameters under PUSH_PRIMARY_IF_NOT_NULL.
		if((Boolean) pega.resolveMethodCall("PageExists--(String)", "PageExists", "Pega-RULES", "Default", new Object[] { ".pyErrorPage" }) &&  FUAUtil.compareTwoValues(scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "Fail") || ruleDispatcher.invokeBoolean(runtime, rule0, myStepPage, params, Aspect.When, RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL)){
		return(true);
		}
		return false;
	}

	//****************************************************************
	//     Local Rule Invocations
	//****************************************************************
	private final RuleHandle rule0;
	private final ScalarValueQuery scalarValueQuery_1;

	//****************************************************************
	//     Rule Tracer
	//****************************************************************
	private final static RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PXDATAPAGEHASERRORS #20190517T110751.486 GMT", "@baseclass pxDataPageHasErrors", "Pega-Desktop", "08-03-01", "20190517T110751.486 GMT");
}
