/*
 * Tells whether the cluster named by the "ClusterName" parameter is in the recent maintenance mode
 * list. evaluate first rules out a blank name or an absent "D_RecentMaintenanceMode" page. It then
 * asks ValueListContains whether that page's "pyPreparedValues" holds the name.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_pegaaes__ismaintenacemodeforcluster_1763018243 extends AbstractWhen
{
	private static final RuleTraceInfo ruleTracer;
  
	static
	{
		ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES- ISMAINTENACEMODEFORCLUSTER #20200122T121904.764 GMT", "PegaAES- IsMaintenaceModeForCluster", "MaintenanceMode_20190128T125516584", "02-01-08", "20200122T121904.764 GMT");		
	}
  
	public ra_when_pegaaes__ismaintenacemodeforcluster_1763018243(Loadtime loadtime)
	{
		super(ruleTracer);
	}

	@Override
	protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
	{
		PegaAPI pega = runtime.getPega();
		PublicAPI tools = runtime.getTools();

		// The || skips the page lookup when the name is blank. The page here comes from findPage
		// and is tested with isPageNull, and either case returns false before the list is
		// consulted.
		if(((Boolean)pega.resolveMethodCall("pxIsBlank--(String)", "pxIsBlank",(String)null,(String)null,
		/* value */ new Object[]{ 
		tools.getParamValue("ClusterName")
		}/*value*/)).booleanValue()||((Boolean)pega.resolveMethodCall("isPageNull--(ClipboardPage)", "isPageNull",(String)null,(String)null,
		/* value */ new Object[]{ 
		pega.findPage("D_RecentMaintenanceMode","Code-Pega-List")
		}/*value*/)).booleanValue())
		{
		return false; 
		}
		else if(((Boolean)pega.resolveMethodCall("ValueListContains--(ClipboardProperty,String)", "ValueListContains",(String)null,(String)null,
		/* value */ new Object[]{ 
		/*clipboard property*/pega.findPageWithException("D_RecentMaintenanceMode","Code-Pega-List").getProperty(pega,"pyPreparedValues")
		/* optional */
		,tools.getParamValue("ClusterName")/*string*/
		/* end */
		}/*value*/)).booleanValue())
		{
		// This branch is reached only when the list holds the name. For example, ClusterName "c1"
		// with prepared values containing "c1" gives true, while values holding only "c2" give
		// false.
		return true; 
		}

		else
		{
		return false;   
		}
	}
}
