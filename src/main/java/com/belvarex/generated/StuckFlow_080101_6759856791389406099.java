/*
 * Appends, line by line through addToSupport, the source text of a private method that reads
 * currentFlow and calls ProblemFlow, both expected in the assembled class; nothing else runs here.
 */
package com.belvarex.generated;

/**
 * Emits the StuckFlow support method, which reports through ProblemFlow a flow
 * that stopped at a step whose connector was not found or is missing.
 */
public class StuckFlow_080101_6759856791389406099 extends com.belvarex.generated.pega_processengine_flowfua implements com.lanritec.belvarex.pub.runtime.Function {
	public StuckFlow_080101_6759856791389406099() {
	}

	public Object invoke(Object[] in)
			throws Exception {
		// in[0] must be the FirstUseAssembler; null is always returned.
		StuckFlow08_01_01((com.lanritec.belvarex.pub.generator.FirstUseAssembler)in[0]);
		return null;
	}

	public static final void StuckFlow08_01_01 (com.lanritec.belvarex.pub.generator.FirstUseAssembler fua)
	{
		fua.addToSupport("\tprivate void StuckFlow()\n");
		fua.addToSupport("\t{\n");
		// The emitted code trims the status, so a whitespace-only value counts as empty and
		// selects the connector-missing message.
		fua.addToSupport("\t\tString strStatus = currentFlow.getString(\".pxLastActivityStatus\").trim();\n");
		fua.addToSupport("\t\tString strStep = currentFlow.getString(\".pyLastFlowStep\");\n");
		fua.addToSupport("\t\tString strStepLabel = currentFlow.getString(\".pyLastFlowStepLabel\");\n");
		fua.addToSupport("\t\tif (strStepLabel.length() == 0)\n");
		// A step without a label is reported under its step name.
		fua.addToSupport("\t\t\tstrStepLabel = strStep;\n");
		fua.addToSupport("\t\tif (strStatus.length() > 0)\n"); // Provide as many parameter as are available to a Problem Flow
		// The doubled backslash emits \t into the source, so the runtime text is tab-separated,
		// e.g. label Review and status Error give ProblemFlow_StuckFlowConnectorNotFound, a tab,
		// Review, a tab, Error.
		fua.addToSupport("\t\t\tProblemFlow(\"ProblemFlow_StuckFlowConnectorNotFound\\t\" + strStepLabel + \"\\t\" + strStatus, strStep);\n");
		fua.addToSupport("\t\telse\n");
		fua.addToSupport("\t\t\tProblemFlow(\"ProblemFlow_StuckFlowConnectorMissing\\t\" + strStepLabel, strStep);\n");
		fua.addToSupport("\t}\n");
		// The trailing blank line keeps this method apart from the next appended support code.
		fua.addToSupport("\t\n");
	}

	private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(com.belvarex.generated.pega_processengine_flowfua.class);
	private static final String[] pzMetadataString = {"StuckFlow", "RULE-UTILITY-FUNCTION FLOWFUA STUCKFLOW #20180713T133137.825 GMT", "08-01-01", "20180713T133137.825 GMT", "Pega-ProcessEngine", "Final"};
	public final String[] pzGetMetaData() {
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion() {
		return new String[]{pzMetadataString[4], pzMetadataString[2]};
	}

}
