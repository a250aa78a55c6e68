/*
 * Writes Java source for a private helper, launchCompanionFlow, into the assembler's support code.
 * The emitted helper adds a pzInternalProcessFlow flow on the work page, starts it with the flow
 * SLA name in parameter SLAName, and returns the name of the added flow.
 */
package com.belvarex.generated;

public class pzLaunchCompanionFlow_080101__1307084317825819004
        extends com.belvarex.generated.pega_processengine_flowfua
        implements com.lanritec.belvarex.pub.runtime.Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(com.belvarex.generated.pega_processengine_flowfua.class);

  public Object invoke(Object[] args) throws Exception
  {
    // Only args[0], the assembler, is used, and nothing is returned.
    pzLaunchCompanionFlow08_01_01((com.lanritec.belvarex.pub.generator.FirstUseAssembler)args[0]);
    return null;
  }
  public static final void pzLaunchCompanionFlow08_01_01 (com.lanritec.belvarex.pub.generator.FirstUseAssembler fua)
  {
    // Each call appends one tab-indented, newline-ended line, so the call order is the line order
    // of the emitted method, and escaped quotes become plain quotes in the output.
    fua.addToSupport("\t//Launches companion flow to use for flow-scoped SLA and returns the name of the created flow\n");
    fua.addToSupport("\tprivate String launchCompanionFlow(ClipboardPage workPage, String interestPageName, String pyFlowSLA) {\n");
    // In the emitted code, StartFlow receives the name returned by AddFlow, so these emitted lines
    // must keep their order.
    fua.addToSupport("\t\tString companionFlowName = pega_procom_flow.AddFlow(tools, workPage, \"pzInternalProcessFlow\", \"pzInternalProcessFlow\", interestPageName);\n");
    fua.addToSupport("\t\tParameterPage pp = new ParameterPage();\n");
    fua.addToSupport("\t\tpp.putParamValue(\"SLAName\", pyFlowSLA);\n");
    fua.addToSupport("\t\tpega_procom_flow.StartFlow(companionFlowName, workPage, pp);\n");
    fua.addToSupport("\t\t\n");
    fua.addToSupport("\t\treturn companionFlowName;\n");
    fua.addToSupport("\t}\n");
  }
  private static final String[] pzMetadataString = new String[] 
  {"pzLaunchCompanionFlow","RULE-UTILITY-FUNCTION FLOWFUA PZLAUNCHCOMPANIONFLOW #20180713T133137.798 GMT","08-01-01","20180713T133137.798 GMT","Pega-ProcessEngine","Final"};
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Builds a new array holding element 4 and then element 2 of the metadata.
    return new String[] { pzMetadataString[4], pzMetadataString[2]};
  }
}
