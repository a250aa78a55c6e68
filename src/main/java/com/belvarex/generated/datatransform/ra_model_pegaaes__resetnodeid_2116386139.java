/*
 * Clears the NodeID property on the D_MetricsContext page of class PegaAES-Data-CDHSnapshot by
 * setting it to an empty string, as a single traced step. The target page is looked up by name on
 * each call, and the step page passed to evaluate is not the one changed.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_model_pegaaes__resetnodeid_2116386139 extends AbstractDataTransform {

	private static final String[] nodeIdRef = {"", "", "NodeID", ""};
	private static final RuleTraceInfo ruleTracer = 
			new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES- RESETNODEID #20200928T132621.043 GMT", "PegaAES- ResetNodeID", "CDHMetrics_20200814T132934378", "01-01-01", "20200928T132621.043 GMT");

	public ra_model_pegaaes__resetnodeid_2116386139(Loadtime loadtime) {
		super(ruleTracer, true);
	}

	protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage parameterpage) {
		PegaAPI pega = runtime.getPega();
		runtime.getTools();

		AbstractDataTransform.RuntimeTraceContext runtimeTraceContext = 
				new AbstractDataTransform.RuntimeTraceContext(runtime, tracerInfo);
		try {
			actionProlog(runtime, "1", "Set D_MetricsContext.NodeID", null, null, runtimeTraceContext);
			// The page is found with findPageWithException; any exception from the lookup or the
			// write goes to the catch, which records it, ends the trace and rethrows.
			pega.setViaPropRef(".NodeID", nodeIdRef, pega.findPageWithException("D_MetricsContext", "PegaAES-Data-CDHSnapshot"), 
					"", "sTN256", false, true);
			actionEpilog(runtime, "1", "Set D_MetricsContext.NodeID", null, null, runtimeTraceContext);
		} catch (Exception localException) {
			runtimeTraceContext.setError(localException);
			traceActionEnd(runtime, runtimeTraceContext);
			throw localException;
		}
		// Null is returned once the property has been written.
		return null;
	}

}
