/*
 * Decides whether the current context holds the privilege "pxHotfixManagement" on class
 * "@baseclass". evaluate asks the engine to run the HavePrivilege method with the tools object as
 * context, turns the Boolean answer into text, and compares that text with the text of true using
 * the EQ operator.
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

public class ra_when_pegaaccel_management_hotfixmanager_pzhasinstallhotfixprivilege_922234555 extends AbstractWhen
{
	/**
	 * Trace descriptor shared by every instance; it is built once in the static block and handed
	 * to the superclass constructor.
	 */
	private static final RuleTraceInfo ruleTracer;
	
	static
	{
		ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAACCEL-MANAGEMENT-HOTFIXMANAGER PZHASINSTALLHOTFIXPRIVILEGE #20180713T142352.490 GMT", "PegaAccel-Management-HotfixManager pzHasInstallHotfixPrivilege", "Pega-UpdateManager", "08-01-01", "20180713T142352.490 GMT");		
	}

	public ra_when_pegaaccel_management_hotfixmanager_pzhasinstallhotfixprivilege_922234555(Loadtime loadtime)
	{
		super(ruleTracer);
	}
	
	@Override
	protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
	{
		PegaAPI pega = runtime.getPega();
		PublicAPI tools = runtime.getTools();
		
	  // The answer is cast to Boolean and unboxed, so a null answer throws instead of counting as
	  // false; the trailing null fills the optional page slot of the signature.
	  return FUAUtil.compareTwoValues(String.valueOf(((Boolean)pega.resolveMethodCall("HavePrivilege--(Activity,String,String,Page)", "HavePrivilege",(String)null,(String)null,
	/* value */ new Object[]{ 
	/* context */ tools,"pxHotfixManagement","@baseclass" //<literal>
		/* optional */
		,null
	}/*value*/)).booleanValue()), FUAUtil.C2VOp.EQ, String.valueOf(true));
	}
}
