/*
 * Emits, through the assembler stored at .pyFUAInstance on the context page, the body of a perform
 * method being built as source text. The body is a try block that logs a coverage trace event when
 * tracing is on and runs the report on the step page; its finally clause restores the chaining
 * flag. The emitted text uses myStepPage and bInitialChaining, which the header snippet's code
 * assigns and the finish snippet declares, so all three must end up in the same class for it to
 * compile.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class dataAccessMethodBody_080301_2141902882842102849 extends pega_rulesengine_dataaccessfua implements Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_rulesengine_dataaccessfua.class);

  public dataAccessMethodBody_080301_2141902882842102849()
  {
    super();
  }

  public Object invoke(Object[] args) throws Exception
  {
    dataAccessMethodBody08_03_01((PublicAPI)args[0], (ClipboardPage)args[1]);
    return null;
  }

  public static final void dataAccessMethodBody08_03_01(PublicAPI tools, ClipboardPage context)
  {
    FirstUseAssembler fua = (FirstUseAssembler)context.getObject(".pyFUAInstance");
    fua.addCode("	try {\n");
    // The trace-info ID is pasted into the source as a Java expression, so whatever text the
    // context holds becomes the initializer of mTraceInfo.
    fua.addCode("com.lanritec.belvarex.priv.tracer.RuleTraceInfo mTraceInfo = " + context.getStringIfPresent("pyTraceInfoID") + ";\n");
    fua.addCode("if(mTraceInfo!=null && pega.isTraceEnabled(\"Rule Coverage\", mTraceInfo)){");
    fua.addCode("pega.logTraceEvent(\"Rule Coverage\", \"RD Start\", \"GOOD\", mTraceInfo,mTraceInfo.getInsKey(), \"BEGIN RD\",false, tools.getPrimaryPage(), tools.getStackFrame().getParameterPage(), null);");
    fua.addCode("}");
    fua.addCode("pega.executeReport(myStepPage, tools.getParameterPage());\n");
    // The finally branch resets backward chaining to the value saved before the try, even when
    // executeReport throws.
    fua.addCode("	} finally {\n");
    fua.addCode("		pega.setBackwardChaining(bInitialChaining);\n");
    fua.addCode("	}\n");
  }

    private static final String pzMetadataString[] = {
        "dataAccessMethodBody",
        "RULE-UTILITY-FUNCTION DATAACCESSFUA DATAACCESSMETHODBODY #20190130T075229.733 GMT",
        "08-03-01",
        "20190131T074426.198 GMT",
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
