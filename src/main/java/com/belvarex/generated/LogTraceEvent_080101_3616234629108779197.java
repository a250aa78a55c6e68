/*
 * Writes Java source for three private trace helpers into the support section of a
 * FirstUseAssembler; invoke takes the assembler as its only argument and returns null. In the
 * emitted text, LogTraceMessage calls the seven-argument LogTraceEvent with the event type "Flow
 * Message", and the five-argument overload fills in mRuleSet and mFlowHandle. The seven-argument
 * form puts the flow handle and task name into a map and logs under the category "Flow". The
 * emitted code relies on mRuleSet, flowName, mFlowHandle, mTraceInfo, pega and tools being defined
 * in the class being generated.
 */
package com.belvarex.generated;

public class LogTraceEvent_080101_3616234629108779197 extends pega_processengine_flowfua implements com.lanritec.belvarex.pub.runtime.Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_processengine_flowfua.class);

  
  public Object invoke(Object[] aArgs) throws Exception {
    LogTraceEvent08_01_01 ( (com.lanritec.belvarex.pub.generator.FirstUseAssembler) aArgs[0] );
    return null;
  }
  
  public static final void LogTraceEvent08_01_01 ( com.lanritec.belvarex.pub.generator.FirstUseAssembler fua)
  {
  	// Each call appends one line of generated source in order; leading tabs set its indentation
  	// and escaped quotes become string literals in the output.
  	fua.addToSupport("\tprivate void LogTraceMessage(String message)\n");
  	fua.addToSupport("\t{\n");
  	fua.addToSupport("\t\tLogTraceEvent(mRuleSet, message, flowName, \"Flow Message\", \"\", mFlowHandle, \"\");\n");
  	fua.addToSupport("\t}\n");
  	fua.addToSupport("\n");
  	fua.addToSupport("\tprivate void LogTraceEvent(String message, String stepMethod, String eventType, String status, String taskName)\n");
  	fua.addToSupport("\t{\n");
  	fua.addToSupport("\t\tLogTraceEvent(mRuleSet, message, stepMethod, eventType, status, mFlowHandle, taskName);\n");
  	fua.addToSupport("\t}\n");
  	fua.addToSupport("\n");
  	fua.addToSupport("\tprivate void LogTraceEvent(String ruleSet, String rulekey, String stepMethod, String eventType,\n");
  	fua.addToSupport("\t\tString status, String flowHandle, String taskName)\n");
  	fua.addToSupport("\t{\n");
  	// FlowHandle and taskName travel as optional properties, not as positional arguments.
  	fua.addToSupport("\t\tHashStringMap optionalProperties = new HashStringMap();\n");
  	fua.addToSupport("\t\toptionalProperties.putString(\"FlowHandle\", flowHandle);\n");
  	fua.addToSupport("\t\toptionalProperties.putString(\"taskName\", taskName);\n");
  	fua.addToSupport("\t\n");
  	// The emitted call passes false for a boolean flag and reads the primary page and current
  	// parameter page when the generated code runs, not when it is assembled.
  	fua.addToSupport("\t\tpega.logTraceEvent(\"Flow\",\n");
  	fua.addToSupport("\t\t\t\teventType,\n");
  	fua.addToSupport("\t\t\t\tstatus,\n");
  	fua.addToSupport("\t\t\t\tmTraceInfo,\n");
  	fua.addToSupport("\t\t\t\trulekey,\n");
  	fua.addToSupport("\t\t\t\tstepMethod,\n");
  	fua.addToSupport("\t\t\t\tfalse,\n");
  	fua.addToSupport("\t\t\t\ttools.getPrimaryPage(),\n");
  	fua.addToSupport("\t\t\t\ttools.getStackFrame().getParameterPage(),\n");
  	fua.addToSupport("\t\t\t\toptionalProperties);\n");
  	fua.addToSupport("\t}\n");
  	fua.addToSupport("\t\n");
  }
  
  /**
   * Index 2 holds the version and index 4 the rule set name used by
   * getRuleSetForUnqualifiedVersion.
   */
  private static final String pzMetadataString[] = {
      "LogTraceEvent",                                        //pzName
      "RULE-UTILITY-FUNCTION FLOWFUA LOGTRACEEVENT #20180713T133137.753 GMT",//pzInsKey
      "08-01-01",                                        //pxRuleVersion
      "20180713T133137.753 GMT",                               //pxCheckinTime
      "Pega-ProcessEngine",                                        //pxRuleSet
      "Final"                                        //pzRuleAvailability
  };
  
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }
  
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
}
