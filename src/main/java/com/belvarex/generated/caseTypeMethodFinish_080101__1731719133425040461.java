/*
 * Ends the generated perform method and adds the members its code relies on, all through the
 * FirstUseAssembler taken from the context page. It appends the closing line of perform, then adds
 * support text: five private fields, a blank line and three helpers that parse two strings and
 * return new minus old as an int, a double or a BigDecimal. It then calls SumChildren and
 * LogTraceEvent with the same assembler. It must run after the body of perform is emitted, since
 * the closing brace ends the method the header generator opens.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGeneratorExtended;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/*  
 *
 *  This is the Function Java generator for "caseTypeMethodFinish08_01_01"
 *
 */

public class caseTypeMethodFinish_080101__1731719133425040461 extends pega_processengine_casetypefua implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_processengine_casetypefua.class);

  public Object invoke(Object[] objArray)
    throws Exception
  {
    caseTypeMethodFinish08_01_01((PublicAPI)objArray[0], (ClipboardPage)objArray[1]);
    return null;
  }

  public static final void caseTypeMethodFinish08_01_01(PublicAPI tools, ClipboardPage aAssemblerContext) {

     // The context page must hold a FirstUseAssembler under .pyFUAInstance, or this cast fails
     // before anything is emitted.
     FirstUseAssembler fua = (FirstUseAssembler) aAssemblerContext.getObject(".pyFUAInstance");
     JavaGeneratorExtended assembler = (JavaGeneratorExtended) aAssemblerContext.getObject(".pyAssembler");

     ClipboardPage page = (ClipboardPage) aAssemblerContext.getPage("pyAssemblerContext");

     boolean lIsEditing = fua.isEditing();

// @template "caseTypeMethodFinish08_01_01"
	 	 
// Generate final closing brace of perform method
	 fua.addCode("	} // end of perform definition\n\n");

// final "support" hook for instance variables
	fua.addToSupport("	private com.lanritec.belvarex.priv.tracer.RuleTraceInfo mTraceInfo;\n");
	// These fields go through addToSupport, apart from the addCode stream that holds perform's
	// body.
	fua.addToSupport("	private String mRuleSet;\n");
	fua.addToSupport("	private String mCaseTypeHandle;\n");
	fua.addToSupport("	private ClipboardPage myStepPage;\n");
	fua.addToSupport("	private String purpose;\n");
	fua.addToSupport("	\n");
	
	// add some delta helper functions
	fua.addToSupport("	int getDeltaInt(String aNewValue, String aOldValue) {return Integer.parseInt(aNewValue) - Integer.parseInt(aOldValue);}\n");
	// In emitted code, getDeltaInt("12", "5") yields 7; text that does not parse makes these
	// helpers throw NumberFormatException.
	fua.addToSupport("	double getDeltaDouble(String aNewValue, String aOldValue) {return Double.parseDouble(aNewValue) - Double.parseDouble(aOldValue);}\n");
	// The BigDecimal version keeps exact digits: "0.3" minus "0.1" gives 0.2, where the double
	// version gives about 0.19999999999999998.
	fua.addToSupport("	BigDecimal getDeltaDecimal(String aNewValue, String aOldValue) {return new BigDecimal(aNewValue).subtract(new BigDecimal(aOldValue));}\n");
	
// add support for childrenFlow
	SumChildren(fua);

// add support for "trace"	
	LogTraceEvent(fua);
	
	

  }

  private static final String[] pzMetadataString = {
	 /*0*/"caseTypeMethodFinish", "RULE-UTILITY-FUNCTION CASETYPEFUA CASETYPEMETHODFINISH "
	 + "#20180713T133137.413 GMT",
	 /*2*/"08-01-01", "20180713T133137.413 GMT", "Pega-ProcessEngine",
	 /*5*/"Final"
  };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  /**
   * Returns a new array of metadata elements 4 and 2 on each call.
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] {
      pzMetadataString[4], pzMetadataString[2]
    };
  }
}
