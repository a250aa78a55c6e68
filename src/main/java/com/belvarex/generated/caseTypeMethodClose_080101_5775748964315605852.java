/*
 * Generator step for closing a case type method that emits nothing: its body is empty, so calling
 * it changes neither the context page nor the generated code.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/*  
 *
 *  This is the Function Java generator for "caseTypeMethodClose08_01_01"
 *
 */

public class caseTypeMethodClose_080101_5775748964315605852 extends pega_processengine_casetypefua implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_processengine_casetypefua.class);

  /**
   * Casts the first two array elements to PublicAPI and ClipboardPage and returns null.
   */
  public Object invoke(Object[] objArray)
    throws Exception
  {
    caseTypeMethodClose08_01_01((PublicAPI)objArray[0], (ClipboardPage)objArray[1]);
    return null;
  }

  public static final void caseTypeMethodClose08_01_01(PublicAPI tools, ClipboardPage aAssemblerContext) {

// @template "caseTypeMethodClose08_01_01"
// No op
  }

  private static final String[] pzMetadataString = {
	 /*0*/"caseTypeMethodClose", "RULE-UTILITY-FUNCTION CASETYPEFUA CASETYPEMETHODCLOSE "
	 + "#20180713T133137.409 GMT",
	 /*2*/"08-01-01", "20180713T133137.409 GMT", "Pega-ProcessEngine",
	 /*5*/"Final"
  };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  /**
   * Returns a new array of metadata elements 4 and 2, so callers cannot change pzMetadataString
   * through it.
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] {
      pzMetadataString[4], pzMetadataString[2]
    };
  }
}
