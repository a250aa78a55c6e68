/*
 * Decides whether the caller's .GranularNonindexedColumns value list has any entries. evaluate
 * takes the runtime's pega and tools handles, has resolveMethodCall run ValueListSize on that
 * reference, and returns true only when the size is above zero.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

// PegaAES-Data-Query.HasNonIndexedGranularCols

public class ra_when_pegaaes_data_query_hasnonindexedgranularcols_290656063
	extends AbstractWhen
{
	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-DATA-QUERY HASNONINDEXEDGRANULARCOLS #20210617T022733.760 GMT", "PegaAES-Data-Query HasNonIndexedGranularCols", "PegaAES", "09-01-01", "20210617T022733.760 GMT");
	

	public ra_when_pegaaes_data_query_hasnonindexedgranularcols_290656063(Loadtime env)
	{
		super(ruleTracer);
	}

	protected boolean evaluate( com.lanritec.platform.executionengine.runtime.Runtime stepRuntime, ClipboardPage caller, ParameterPage pageParams )
	{
		PegaAPI pega = stepRuntime.getPega();
		PublicAPI tools= stepRuntime.getTools();
		// The result is cast to Integer and unboxed for the comparison. A size of 0 returns false
		// and a size of 3 returns true. A null result would throw on unboxing.
		if ((Integer)pega.resolveMethodCall("ValueListSize--(PublicAPI,String)","ValueListSize",null,null,new Object[]{tools,".GranularNonindexedColumns"})> 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
