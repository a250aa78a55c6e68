/*
 * Returns the result of the engine's HavePrivilege method for the privilege "AESManager" in the
 * class "PegaAES-Work-". No queries are prepared, so the constructor only passes the static tracer
 * to AbstractWhen. evaluate dispatches the call by its signature string through resolveMethodCall.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_isaesmanager__1873046905  extends AbstractWhen {

	//****************************************************************
	//     Constructor
	//****************************************************************
	public ra_when__baseclass_isaesmanager__1873046905 (Loadtime loadtime){	
		super(ruleTracer);
	}


	@Override
	protected boolean evaluate( com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
		PegaAPI pega = runtime.getPega();
		PublicAPI tools = runtime.getTools();


		// The Object result is cast to Boolean and unboxed, then turned into "true" or "false" and
		// compared with "true", so the outcome follows the privilege check itself. The argument
		// array supplies tools, the privilege name, the class name and null for the Page
		// parameter, in the order of the signature's four types.
		return(FUAUtil.compareTwoValues(String.valueOf(true), FUAUtil.C2VOp.EQ, String.valueOf(((Boolean) pega.resolveMethodCall("HavePrivilege--(Activity,String,String,Page)", "HavePrivilege", null, null, new Object[] { tools, "AESManager", "PegaAES-Work-", null })).booleanValue())));
	}

	//****************************************************************
	//     Rule Tracer
	//****************************************************************
	private final static RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS ISAESMANAGER #20210617T022732.250 GMT", "@baseclass IsAESManager", "PegaAES", "09-01-01", "20210617T022732.250 GMT");
}
