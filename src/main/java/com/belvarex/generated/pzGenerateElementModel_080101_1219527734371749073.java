/*
 * Exposes an element-model step through the generic invoke entry point, which casts its five
 * arguments in order to a buffer, a section page, a list, an element name and a generation page,
 * hands them to the static method and returns null. The metadata array supplies the ruleset and
 * version for getRuleSetForUnqualifiedVersion.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.ArrayList;

public class pzGenerateElementModel_080101_1219527734371749073 extends pega_uiengine_harness implements Function
{

  private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);

  public Object invoke(Object[] aArgs) throws Exception {

    // A wrong type at any position throws ClassCastException, and fewer than five arguments throw
    // ArrayIndexOutOfBoundsException, before the call.
    pzGenerateElementModel08_01_01((StringBuffer)aArgs[0],(ClipboardPage)aArgs[1],(java.util.ArrayList)aArgs[2],(String)aArgs[3],(ClipboardPage)aArgs[4]);
    return(null);
  }


   // Generates nothing; the body is empty.
   public static final void pzGenerateElementModel08_01_01(StringBuffer aDocument, ClipboardPage pg_thisSectionBody, ArrayList aElementsList,
		String aElementName, ClipboardPage pyGenJava){
   }

  // Rule metadata: name, rule key, ruleset version, timestamp, ruleset, availability
  private static final String []pzMetadataString =
	  new String[]
          {
                        "pzGenerateElementModel",
                        "RULE-UTILITY-FUNCTION HARNESS PZGENERATEELEMENTMODEL--(STRINGBAC08C2213A8175CF3DB1B7FEA4664F0D #20180713T133339.741 GMT",
                        "08-01-01",
                        "20180713T133339.741 GMT",
                        "Pega-UIEngine",
                        "Final"
           };

  /**
   * Every call returns the same array instance.
   */
  public final String [] pzGetMetaData()
    {
        return pzMetadataString;
    }

  // Returns the ruleset name and its version
  public static String[] getRuleSetForUnqualifiedVersion()
   {
   	// Index 4 holds the ruleset and index 2 its version.
   	return new String[]{ pzMetadataString[4], pzMetadataString[2] };
   }

}
