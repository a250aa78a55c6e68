/*
 * Initialising step for generated case type code that emits nothing, since its body is empty.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/*  
 *
 *  This is the Function Java generator for "caseTypeMethodInit08_01_01"
 *
 */

public class caseTypeMethodInit_080101_4817321100101473758 extends pega_processengine_casetypefua implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_processengine_casetypefua.class);

  public Object invoke(Object[] objArray)
    throws Exception
  {
    // Casts the first two array elements to PublicAPI and ClipboardPage; the method it calls does
    // nothing with them.
    caseTypeMethodInit08_01_01((PublicAPI)objArray[0], (ClipboardPage)objArray[1]);
    return null;
  }

  public static final void caseTypeMethodInit08_01_01(PublicAPI tools, ClipboardPage aAssemblerContext) {

// @template "caseTypeMethodInit08_01_01"
// NOP
  }

  /**
   * Fixed metadata; getRuleSetForUnqualifiedVersion reads elements 4 and 2.
   */
  private static final String[] pzMetadataString = {
	 /*0*/"caseTypeMethodInit", "RULE-UTILITY-FUNCTION CASETYPEFUA CASETYPEMETHODINIT "
	 + "#20180713T133137.422 GMT",
	 /*2*/"08-01-01", "20180713T133137.422 GMT", "Pega-ProcessEngine",
	 /*5*/"Final"
  };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Builds a fresh array each time, so callers cannot change the shared metadata.
    return new String[] {
      pzMetadataString[4], pzMetadataString[2]
    };
  }
}
