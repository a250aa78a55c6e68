/*
 * Returns true when the pxReqServletNameReal property of the page named pxRequestor, of class
 * Code-Pega-Requestor, begins with "sso". The constructor prepares the single scalar query from
 * the load-time QueryBuilderFactory. evaluate resolves that query against the page and passes the
 * string and the prefix to a startsWith method dispatched through resolveMethodCall.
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

public class ra_when__baseclass_ispegassouser_825614182  extends AbstractWhen {

	//****************************************************************
	//     Constructor
	//****************************************************************
	public ra_when__baseclass_ispegassouser_825614182 (Loadtime loadtime){	
		super(ruleTracer);
		QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
		scalarValueQuery_1 = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pxReqServletNameReal").buildScalarValueQuery();
	}


	@Override
	protected boolean evaluate( com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
		PegaAPI pega = runtime.getPega();
		PublicAPI tools = runtime.getTools();


		// Argument order matters: the resolved property value comes first and "sso" second,
		// matching the "(String,String)" signature. For a value of "ssoLogin" the call is
		// startsWith("ssoLogin", "sso"), while swapping the arguments would test the reverse
		// prefix. The Object result is cast to Boolean and auto-unboxed on return.
		return((Boolean) pega.resolveMethodCall("startsWith--(String,String)", "startsWith", null, null, new Object[] { scalarValueQuery_1.resolveToString(tools, pega.findPageWithException("pxRequestor", "Code-Pega-Requestor"), 'T'), "sso" }));
	}

	//****************************************************************
	//     Local Rule Invocations
	//****************************************************************
	private final ScalarValueQuery scalarValueQuery_1;

	//****************************************************************
	//     Rule Tracer
	//****************************************************************
	private final static RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS ISPEGASSOUSER #20210617T022732.286 GMT", "@baseclass IsPegaSSOUser", "PegaAES", "09-01-01", "20210617T022732.286 GMT");
}
