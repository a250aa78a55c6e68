/*
 * Builds a quoted action-token string for a control property and records the property in the
 * caller's list, changing that list in place. The delimiters are #~ and ~# by default, or ^~ and
 * ~^ when isUsedInClient is true. A grid-repeat property starting with "." is embedded as it
 * stands; any other property becomes a generateActionToken call inside the text.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;

public class pzControlActionTokenizer_080101__3115062713972329660 extends com.belvarex.generated.pega_uiengine_pzcontrol implements com.lanritec.belvarex.pub.runtime.Function
{
private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_uiengine_pzcontrol.class);

public pzControlActionTokenizer_080101__3115062713972329660 ()
{
}

public Object invoke (Object[] aArgs) throws Exception
{
  // Both flags are unboxed from Boolean, so a null in aArgs[2] or aArgs[3] throws
  // NullPointerException.
  String pzReturnValue = pzControlActionTokenizer08_01_01((String) aArgs[0], (java.util.List) aArgs[1], (Boolean) aArgs[2], (Boolean) aArgs[3]);
  return pzReturnValue;
}

public static final String pzControlActionTokenizer08_01_01 (String propertyName, java.util.List propRefList, boolean isGridRrepeat, boolean isUsedInClient)
{
    PRThread thrHandle = ThreadContainer.get();
    thrHandle.getPublicAPI();
    StringBuffer token = new StringBuffer();
    String tokenSplSymbolsStart = "#~";
    String tokenSplSymbolsEnd = "~#";
    if(isUsedInClient)
    {
        tokenSplSymbolsStart = "^~";
        tokenSplSymbolsEnd = "~^";
    }
    // contains is checked first so that each property name appears in the list at most once.
    if(!propRefList.contains(propertyName))
    {

        propRefList.add(propertyName);
    }
    /*Client-Instruction tokens with local property alias should be appended "as is", rather than evaluating on the server*/
    if((isGridRrepeat) &&(propertyName.startsWith(".")))
    {
        // Example: ".Name" as a grid repeat on the server yields the text "#~.Name~#" with the
        // quotes included.
        token.append("\""+ tokenSplSymbolsStart +propertyName+ tokenSplSymbolsEnd +"\"");
    }
    else
    {
        // Example: "Name" with isUsedInClient set yields
        // "^~"+pzAuto.getUIComponentRuntime().generateActionToken("Name")+"~^", so the token is
        // produced when that text is evaluated, not here.
        token.append("\""+ tokenSplSymbolsStart +"\"+pzAuto.getUIComponentRuntime().generateActionToken(\""+propertyName+"\")+\""+ tokenSplSymbolsEnd +"\"");
    }
    return token.toString();
}

  /**
   * Elements 4 and 2 are read by getRuleSetForUnqualifiedVersion.
   */
  private static final String[] pzMetadataString = new String[] {"pzControlActionTokenizer","RULE-UTILITY-FUNCTION PZCONTROL PZCONTROLACTIONTOKENIZER--(STRIN8BE29C608C407B0F03A6B69F6478D6BB #20180713T133344.800 GMT","08-01-01","20180713T133344.800 GMT","Pega-UIEngine","Final"};
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] {pzMetadataString[4], pzMetadataString[2]};
  }
}
