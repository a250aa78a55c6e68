package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

//This is an UTILITY-FUNCTION rule.
public class navigationMethodCall_080101__6981443780148011697 extends pega_uiengine_navigationfua implements Function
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
  navigationMethodCall08_01_01((PublicAPI)aArgs[0], (ClipboardPage)aArgs[1]);
      // The wrapped method is void, so the caller always gets null back; the arguments are cast by
      // position, so aArgs must hold the PublicAPI at index 0 and the context page at index 1.
      return null;
    }

  /**
   * <b>@param</b>          AssemblerContext   Secondary page is expected to contain the generator context with the following: <br/>
   *                                            -- .pyAssembler is the assembler calling this FUA.<br/>
   *                                            -- .pyFUAInstance is an FUA-specific instance [optional]<br/>
   *                                            It can be referenced using name "pyAssemblerContext".<br/>
   * <b>@exception</b>      Exception          General Exception, typically corresponds to Exception in invoke() method signature<br/>
   */
  public static final void navigationMethodCall08_01_01 (com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage aAssemblerContext)
  {
    

  }

  /**
   * Positions matter: index 4 is read as the ruleset name and index 2 as its version by
   * getRuleSetForUnqualifiedVersion.
   */
  private final static String[] pzMetadataString = new String[] {
    "navigationMethodCall",
    "RULE-UTILITY-FUNCTION NAVIGATIONFUA NAVIGATIONMETHODCALL #20180713T133341.496 GMT", 
    "08-01-01",
    "20180713T133341.496 GMT",
    "Pega-UIEngine",
    "Yes"  };
  
  public final String[] pzGetMetaData() 
  {
    // Returns the shared array itself, so a caller that writes into it changes the metadata for
    // every later caller.
    return pzMetadataString;
  }
  
    public static String[] getRuleSetForUnqualifiedVersion () {
    // Builds a fresh two-element array of name then version on each call, here "Pega-UIEngine" and
    // "08-01-01".
    return new String[]
    {
      pzMetadataString[4], // Name
      pzMetadataString[2], // Version
    };

  }  
}
