package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;

//This is an UTILITY-FUNCTION rule.
public class pxAddGuardrailMessage_080101__1337272029506519938 extends pega_wb_default implements Function
{

  /**
   * Log4j Logging Category for this Rule
   */
  private static final LogHelper oLog = new LogHelper(pega_wb_default.class);


  /**
  * @param aArgs - Array of arguments. 
  * @returns always null as Rule-Utility-Function has no return value
  */
public Object invoke(Object[] aArgs) throws Exception 
{

  // Call the static method for this Utility/Activity rule
  pxAddGuardrailMessage08_01_01((ClipboardProperty)aArgs[0], (String)aArgs[1], (HashStringMap)aArgs[2]);
      return null;
    }

  /**
   * Adds a guardrail message to a property using the PublicAPI of the current thread.
   * <b>@param</b>          addToProperty       Property that receives the message<br/>
   * <b>@param</b>          ruleMessageName     Name of the message rule<br/>
   * <b>@param</b>          messageParameters   Parameters for the message<br/>
   * <b>@exception</b>      PRRuntimeError      If no PublicAPI reference is available<br/>
   */
  public static final void pxAddGuardrailMessage08_01_01 (com.lanritec.belvarex.pub.clipboard.ClipboardProperty addToProperty, java.lang.String ruleMessageName, com.lanritec.belvarex.pub.util.HashStringMap messageParameters)
  {
    
    PublicAPI tools = null;
    // There is no PublicAPI parameter, so it is found through the current thread, which fails for
    // a thread with no PRThread bound to it.
    PRThread thisThread = ThreadContainer.get();
    if (thisThread != null) {
      tools = thisThread.getPublicAPI();
    }
    // Fails fast with an explicit error rather than hitting a NullPointerException on the cast
    // below.
    if (tools == null) {
      throw new PRRuntimeError("Can't get a PublicAPI reference.");
    }
    
    ((PegaAPI)tools).addGuardrailMessage(addToProperty, ruleMessageName, messageParameters);

  }

  private final static String[] pzMetadataString = new String[] {
    "pxAddGuardrailMessage",
    "RULE-UTILITY-FUNCTION DEFAULT PXADDGUARDRAILMESSAGE #20180713T131742.411 GMT", 
    "08-01-01",
    "20180713T131742.411 GMT",
    "Pega-WB",
    "Final"  };
  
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
