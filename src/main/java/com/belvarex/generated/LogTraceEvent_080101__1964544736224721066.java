/*
 * Writes Java source for two private case-type trace helpers into a FirstUseAssembler's support
 * section; invoke passes its only argument on and returns null. The emitted LogTraceMessage calls
 * LogTraceEvent with an empty step method and the event type "CaseType Message". That method puts
 * mCaseTypeHandle into an optional-properties map and logs under the category "CaseType" with an
 * empty status. The emitted text relies on mCaseTypeHandle, mTraceInfo, pega and tools existing in
 * the generated class.
 */
package com.belvarex.generated;

public class LogTraceEvent_080101__1964544736224721066 extends pega_processengine_casetypefua implements com.lanritec.belvarex.pub.runtime.Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_processengine_casetypefua.class);

  
  public Object invoke(Object[] aArgs) throws Exception {
    LogTraceEvent08_01_01 ( (com.lanritec.belvarex.pub.generator.FirstUseAssembler) aArgs[0] );
    return null;
  }
  
  public static final void LogTraceEvent08_01_01 ( com.lanritec.belvarex.pub.generator.FirstUseAssembler fua)
  {
  	// Lines are appended in order, each ending in a newline, so the order of calls is the layout
  	// of the generated source.
  	fua.addToSupport("\tprivate void LogTraceMessage(String message)\n");
  	fua.addToSupport("\t{\n");
  	fua.addToSupport("\t\tLogTraceEvent(message, \"\", \"CaseType Message\");\n");
  	fua.addToSupport("\t}\n");
  	fua.addToSupport("\n");
  	fua.addToSupport("\tprivate void LogTraceEvent(String rulekey, String stepMethod, String eventType)\n");
  	fua.addToSupport("\t{\n");
  	fua.addToSupport("\t\tHashStringMap optionalProperties = new HashStringMap();\n");
  	fua.addToSupport("\t\toptionalProperties.putString(\"CaseTypeHandle\", mCaseTypeHandle);\n");
  	fua.addToSupport("\t\n");
  	fua.addToSupport("\t\tpega.logTraceEvent(\"CaseType\",\n");
  	fua.addToSupport("\t\t\t\teventType,\n");
  	// The status argument is always the empty-string literal in the emitted call.
  	fua.addToSupport("\t\t\t\t\"\",\n");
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
   * Index 2 holds the version and index 4 the rule set name read by
   * getRuleSetForUnqualifiedVersion.
   */
  private static final String pzMetadataString[] = {
      "LogTraceEvent",                                        //pzName
      "RULE-UTILITY-FUNCTION CASETYPEFUA LOGTRACEEVENT #20180713T133137.437 GMT",//pzInsKey
      "08-01-01",                                        //pxRuleVersion
      "20180713T133137.437 GMT",                               //pxCheckinTime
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
