/*
 * Appends a constant string to the output. During code generation the assembler emits the
 * constant; otherwise the string is appended directly through the current thread's stream builder.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;

public class pzActionAppendConstant_080101__7469160994857760340
	extends pega_uiengine_pzcontrol
	implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);
  
  public Object invoke(Object[] aArgs)
    throws Exception
  {
    pzActionAppendConstant08_01_01((String)aArgs[0], (FirstUseAssembler)aArgs[1]);
    
    return null;
  }
  
  public static final void pzActionAppendConstant08_01_01(String sStr, FirstUseAssembler fuaTrack)
  {
    if (fuaTrack != null)
    {
      // With an assembler, nothing is written now; the constant becomes part of the emitted code.
      fuaTrack.emitASconst(sStr);
    }
    else
    {
      PRThread thrHandle = ThreadContainer.get();
      Object oPublicAPI = thrHandle.getPublicAPI();
      // The thread's public API must be a StreamBuilderToolKit, or this cast throws
      // ClassCastException.
      StreamBuilderToolKit sbtKit = (StreamBuilderToolKit)oPublicAPI;
      sbtKit.appendString(sStr);
    }
  }
  
  private static final String[] pzMetadataString = { "pzActionAppendConstant", "RULE-UTILITY-FUNCTION PZCONTROL PZACTIONAPPENDCONSTANT #20180713T133342.959 GMT", "08-01-01", "20180713T133342.959 GMT", "Pega-UIEngine", "Final" };
  
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }
  
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Returns elements 4 and 2 of the metadata array, in that order.
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
}
