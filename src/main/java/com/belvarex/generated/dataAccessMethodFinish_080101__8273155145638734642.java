/*
 * Emits the closing brace of the perform method. Into the assembler's support section it adds a
 * helper that logs a property-set trace event when tracing is enabled for the event type and
 * ruleset, plus the fields the other snippets' code relies on. myStepPage and bInitialChaining are
 * written by the header snippet's code and read by the body snippet's, so the class compiles only
 * if this support text lands in the same class.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGeneratorExtended;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class dataAccessMethodFinish_080101__8273155145638734642 extends pega_rulesengine_dataaccessfua implements Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_rulesengine_dataaccessfua.class);

  public dataAccessMethodFinish_080101__8273155145638734642()
  {
    super();
  }

  public Object invoke(Object[] args) throws Exception
  {
    dataAccessMethodFinish08_01_01((PublicAPI)args[0], (ClipboardPage)args[1]);
    return null;
  }

  public static final void dataAccessMethodFinish08_01_01(PublicAPI tools, ClipboardPage context)
  {
    FirstUseAssembler fua = (FirstUseAssembler)context.getObject(".pyFUAInstance");
    JavaGeneratorExtended generator = (JavaGeneratorExtended)context.getObject(".pyAssembler");
    context.getPage("pyAssemblerContext");
    fua.isEditing();
    // This brace closes the perform method opened by the header snippet; the body snippet's try
    // and finally must already be closed before it.
    fua.addCode("}");
    fua.addToSupport("	// Log Property Set Trace for Data Access Event\n");
    fua.addToSupport("	void logPropertySetTraceEvent(String sEventType, String sEventName,\n"); 
    fua.addToSupport("			String sRuleSet, String sPropertyName, String sPropertyValue) {\n"); 
    fua.addToSupport("		if (pega.isTraceEnabled(sEventType, sRuleSet)) {\n");
    fua.addToSupport("			pega.logTraceEvent(sEventType, sEventName, \"\", sRuleSet,\n");
    fua.addToSupport("				sPropertyName + \" = \" + sPropertyValue,\"Property-Set\",\n");
    fua.addToSupport("				false, tools.getPrimaryPage(), tools.getStackFrame().getParameterPage(), null);\n");
    fua.addToSupport("		}\n");     
    fua.addToSupport("	}\n\n");
    // bAllowMissingProperties starts false, so the header's
    // setBackwardChaining(!bAllowMissingProperties) turns chaining on unless something sets the
    // field to true first.
    fua.addToSupport("private ClipboardPage myStepPage;\n");
    fua.addToSupport("private String mRuleSet;\n");
    fua.addToSupport("private String mRuleHandle;\n");
    fua.addToSupport("private boolean bAllowMissingProperties = false;\n");
    fua.addToSupport("private boolean bInitialChaining;\n");
    fua.addToSupport("private double cellDateValue = 0;\n");
  }

    private static final String pzMetadataString[] = {
        "dataAccessMethodFinish",
        "RULE-UTILITY-FUNCTION DATAACCESSFUA DATAACCESSMETHODFINISH #20180713T132723.124 GMT",
        "08-01-01",
        "20180713T132723.124 GMT",
        "Pega-RulesEngine",
        "Yes"
    };

    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }

    public static String[] getRuleSetForUnqualifiedVersion()
    {
        return new String[] { pzMetadataString[4], pzMetadataString[2]};
    }
}
