/*
 * Holds true when the requestor lacks the PegaInternal privilege for class PegaAES-Work-. No
 * clipboard queries are needed, so the constructor only registers the trace info and evaluate does
 * all the work.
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

public class ra_when_data_portal_isnotpegainternal_1188330159 extends AbstractWhen
{
	private static final RuleTraceInfo ruleTracer=new RuleTraceInfo("RULE-OBJ-WHEN DATA-PORTAL ISNOTPEGAINTERNAL #20210617T023610.268 GMT", "Data-Portal IsNotPegaInternal", "PegaAESService", "09-01-01", "20210617T023610.268 GMT");

	public ra_when_data_portal_isnotpegainternal_1188330159(Loadtime l)
	{
		super(ruleTracer);

	}

	@Override
	protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage p)
	{
		PegaAPI pega=runtime.getPega();
		PublicAPI tools=runtime.getTools();
		// The HavePrivilege result is turned into text and compared with String.valueOf(false)
		// using EQ, which inverts it. For example, no privilege gives "false" EQ "false" and the
		// method returns true, while holding the privilege gives false. The page argument is
		// passed as null.
		return FUAUtil.compareTwoValues(String.valueOf(false), FUAUtil.C2VOp.EQ, String.valueOf(((Boolean)pega.resolveMethodCall("HavePrivilege--(Activity,String,String,Page)", "HavePrivilege", null, null,new Object[]{tools,"PegaInternal","PegaAES-Work-",null})).booleanValue()));
	}
}
