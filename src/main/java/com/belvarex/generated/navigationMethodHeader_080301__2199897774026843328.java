package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

//This is an UTILITY-FUNCTION rule.
public class navigationMethodHeader_080301__2199897774026843328 extends pega_uiengine_navigationfua implements Function
{

  /**
   * Log4j Logging Category for this Rule
   */
  private static final LogHelper oLog = new LogHelper(pega_uiengine_navigationfua.class);


  /**
  * @param aArgs - Array of arguments. 
  * @returns always null as Rule-Utility-Function has no return value
  */
public Object invoke(Object[] aArgs) throws Exception 
{

  // Call the static method for this Utility/Activity rule
  navigationMethodHeader08_03_01((PublicAPI)aArgs[0], (ClipboardPage)aArgs[1]);
      return null;
    }

  /**
   * <b>@param</b>          AssemblerContext   Secondary page is expected to contain the generator context with the following: <br/>
   *                                            -- .pyAssembler is the assembler calling this FUA.<br/>
   *                                            -- .pyFUAInstance is an FUA-specific instance [optional]<br/>
   *                                            It can be referenced using name "pyAssemblerContext".<br/>
   * <b>@exception</b>      Exception          General Exception, typically corresponds to Exception in invoke() method signature<br/>
   */
  public static final void navigationMethodHeader08_03_01 (com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage aAssemblerContext)
  {
    
		// Cast without a null check; an absent .pyFUAInstance makes the first addImport throw.
		FirstUseAssembler fua = (FirstUseAssembler) aAssemblerContext.getObject(".pyFUAInstance");
		fua.addImport("java.util.*");
		fua.addImport("com.belvarex.generated.*");
		fua.addCode("\n");
		// These field declarations are emitted before perform() opens, so they become members of
		// the generated class rather than locals.
		fua.addCode("ClipboardPage stepPage = null;\n");
		fua.addCode("String finalOutPutPageName = null;\n");
		fua.addCode("boolean forceFullLoad = false;\n");
		fua.addCode("boolean isDynamicFieldNameForMenu = true;\n");
		// Opens perform() without closing it; the finish function supplies the matching brace, so
		// the two must always be paired.
		fua.addCode("public void perform() {\n");
		fua.addCode("com.lanritec.belvarex.priv.tracer.RuleTraceInfo mTraceInfo = oTraceInfo_0 ;\n");
        // The emitted if-block and its opening brace go out as separate addCode calls with no
        // newlines, so the closing brace below must stay in the same order.
        fua.addCode("if(mTraceInfo!=null && pega.isTraceEnabled(\"Rule Coverage\", mTraceInfo)){");
        fua.addCode("pega.logTraceEvent(\"Rule Coverage\", \"Navigation Start\", \"GOOD\", mTraceInfo,mTraceInfo.getInsKey(), \"BEGIN NAVIGATION\",false, tools.getPrimaryPage(), tools.getStackFrame().getParameterPage(), null);");
		fua.addCode("}");
  }

  private final static String[] pzMetadataString = new String[] {
    "navigationMethodHeader",
    "RULE-UTILITY-FUNCTION NAVIGATIONFUA NAVIGATIONMETHODHEADER #20190213T101153.869 GMT", 
    "08-03-01",
    "20190213T101153.869 GMT",
    "Pega-UIEngine",
    "Yes"  };
  
  public final String[] pzGetMetaData() 
  {
    return pzMetadataString;
  }
  
    public static String[] getRuleSetForUnqualifiedVersion () {
    return new String[]
    {
      pzMetadataString[4], // Name
      pzMetadataString[2], // Version
    };

  }  
}
