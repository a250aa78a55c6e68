/*
 * Removes a timestamp that runs from a '#' to the first "GMT" in the output parameter, by joining
 * the text before the first '#' with the trimmed text after "GMT". If output contains no "GMT", it
 * is left as it was. A single traced step does the work, and any exception is recorded on the
 * trace and rethrown.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

/**
 * Removes a "#...GMT" timestamp from param.output, keeping the text before it and the trimmed text
 * after it.
 */
public class ra_model_pegaaes_data_alert_genericremovetimestampfromparameter__710592600 extends AbstractDataTransform {

	/**
	 * Static trace details shared by all instances and handed to the base class.
	 */
	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
			"RULE-OBJ-MODEL PEGAAES-DATA-ALERT GENERICREMOVETIMESTAMPFROMPARAMETER #20210617T022643.605 GMT",
			"PegaAES-Data-Alert GenericRemoveTimestampFromParameter", "PegaAES", "09-01-01",
			"20210617T022643.605 GMT");

	/**
	 * No queries are built, because this transform reads and writes only the output parameter.
	 */
	public ra_model_pegaaes_data_alert_genericremovetimestampfromparameter__710592600(Loadtime loadtime) {
		super(ruleTracer, true);
	}

	/**
	 * The result goes to the output parameter, never to myStepPage, and the return value is null.
	 */
	@Override
	protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage,
			ParameterPage params) {

		PegaAPI pega = runtime.getPega();
		PublicAPI tools = runtime.getTools();

		// One trace context per call, used by the step and by the catch block.
		AbstractDataTransform.RuntimeTraceContext runtimeTraceContext = new AbstractDataTransform.RuntimeTraceContext(runtime, this.tracerInfo);
		try {
					// Rebuilds output in a single step, so both halves are read from the value as
					// it was before the change.
					actionProlog(runtime,"1","Set param.output",null,null,runtimeTraceContext);

					// Keeps the text before '#' and appends whatever follows the "GMT" timestamp suffix
					if (((Integer) pega.resolveMethodCall("indexOf--(String,String)", "indexOf", null, null,
							new Object[] { (String) tools.getParamValue("output"), "GMT" })).intValue() >= 0) {
					// The +3 skips the three letters of "GMT", and only its first occurrence
					// counts. Worked example: "abc #xyz GMT tail" has GMT at index 9, so the
					// substring starts at 12 and is trimmed to "tail". The text before '#' is "abc
					// ", untrimmed, giving "abc tail".
					tools.putParamValue("output", 'T', new StringBuilder(String.valueOf((String) pega.resolveMethodCall("whatComesBeforeFirst--(String,char)",
							  "whatComesBeforeFirst", null, null, new Object[] { tools.getParamValue("output"), Character.valueOf('#') }))).append((String) pega
									  .resolveMethodCall(
											"trim--(String)",
											"trim",
											null,
											null,
											new Object[] { pega.resolveMethodCall(
													"substring--(String,int)", "substring", null, null, new Object[]  
				
													{ (String) tools.getParamValue("output"),
													((Integer) pega.resolveMethodCall("indexOf--(String,String)", "indexOf", 
																                      null,
																                      null,
																                      new Object[] 
				
																											{ 
																                      			(String) tools.getParamValue("output"),
																                      			"GMT" }
													)
													).intValue() + 3 }
	
													)
											})).toString());
					}
			
					// Reached whether or not the rebuild ran, so the trace always records step 1.
					actionEpilog(runtime,"1","Set param.output",null,null,runtimeTraceContext);

	
					return null;
	
		} catch (Exception exception) {
				// Records the error and closes the trace, because the epilog was skipped; then the
				// same exception is rethrown.
				runtimeTraceContext.setError(exception);
				this.traceActionEnd(runtime, runtimeTraceContext);
				throw exception;
		}

	}

}
