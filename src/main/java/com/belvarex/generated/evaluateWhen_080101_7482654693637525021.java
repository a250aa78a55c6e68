/*
 * Asks the current thread's public API to evaluate the when condition named by blockName and
 * returns its boolean result. When a step page is set, the evaluation runs inside a "when" stack
 * frame pushed on that page. The finally block pops that frame even if evaluation throws.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

public class evaluateWhen_080101_7482654693637525021 extends pega_rules_expressionevaluators implements
  Function
{
  private static final LogHelper oLog = new LogHelper( pega_rules_expressionevaluators.class );

  public evaluateWhen_080101_7482654693637525021()
  {
  }

  /**
   * aArgs[0] is the block name; the boolean result is boxed for the Function interface.
   */
  @SuppressWarnings( "unchecked" )
  public Object invoke( Object[] aArgs ) throws Exception
  {
    boolean pzReturnValue = evaluateWhen08_01_01( (String)aArgs[0] );

    return pzReturnValue;
  }

  @SuppressWarnings( "unused" )
  public static final boolean evaluateWhen08_01_01( String blockName )
  {
    boolean booReturnValue = false;

    // Get the current thread's public API

    PublicAPI prAct = ThreadContainer.get().getPublicAPI();

    // Call evaluateWhen with a Map<String, String>
    StringMap strMap = new HashStringMap();
    strMap.putString( "pyBlockName", blockName );
    ClipboardPage topPage = prAct.getStepPage();
    PRStackFrame stackFrame = null;
    // Without a step page no frame is pushed, and the pop below is skipped to match.
    if(topPage != null)
    {
      // The API must be a PegaAPI here, or the cast throws.
      stackFrame = ((PegaAPI)prAct).pushStackFrame("when", null, topPage, true, false);
    }

    try
    {
      booReturnValue = prAct.evaluateWhen( strMap );
    }
    finally
    {
      // Popping in finally keeps the frame stack balanced when evaluateWhen throws.
      if(topPage != null && stackFrame != null)
      {
        ((PegaAPI)prAct).popStackFrame(stackFrame, false);
      }

    }

    return booReturnValue;
  }

  private static final String pzMetadataString[] =
  {
    "evaluateWhen",
    "RULE-UTILITY-FUNCTION EXPRESSIONEVALUATORS EVALUATEWHEN #20180713T131438.445 GMT",
    "08-01-01",
    "20180713T131438.445 GMT",
    "Pega-RULES",
    "Yes"
  };

  /**
   * Returns the shared array itself.
   */
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] {pzMetadataString[4], pzMetadataString[2]};
  }
}
