package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.PRDateFormat;

//This is an UTILITY-FUNCTION rule.
public class parseAlertFormattedDate_090101__3731008152306457943 extends pegaaes_mapto implements Function
{

  /**
   * Log4j Logging Category for this Rule
   */
  private static final LogHelper oLog = new LogHelper(pegaaes_mapto.class);


   /**
   * @param aArgs - Array of arguments. 
   * @returns - Always returns a boolean
   */
public Object invoke(Object[] aArgs) throws Exception 
{
    boolean pzReturnValue = parseAlertFormattedDate09_01_01( (PublicAPI)aArgs[ 0 ], (ClipboardPage)aArgs[ 1 ], (String)aArgs[ 2 ], (String)aArgs[ 3 ] );
    return Boolean.valueOf(pzReturnValue);
}

  /**
   * <b>@param</b>primaryPage - Page containing data to be mapped
   * <b>@param</b>targetPageRef  - Name of page to which data is mapped
   * <b>@param</b>inputValue - Value to parse
   * <b>@returns</b> true if parsing succeeds
   * <b>@exception</b>      Exception          General Exception, typically corresponds to Exception in invoke() method signature<br/>
   */
  public static final boolean parseAlertFormattedDate09_01_01 (com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage primaryPage, java.lang.String targetPageRef, java.lang.String inputValue)
  {
    
    // No null check on the returned property; an unresolvable reference fails at setValue after
    // parsing.
    ClipboardProperty targetProp       = tools.getProperty(targetPageRef);
    
    // The input must match this pattern exactly, for example "2021-06-17 02:28:01,459", with a
    // comma before the milliseconds.
    java.lang.String pegaformat = "yyyy-MM-dd HH:mm:ss,SSS";
   
    // A null inputValue throws here. Only the first " GMT" and everything after it is dropped:
    // "2021-06-17 02:28:01,459 GMT" becomes "2021-06-17 02:28:01,459".
    int pos = inputValue.indexOf(" GMT");
    if(pos > -1) 
   	 inputValue =inputValue.substring(0, pos);
        
    // The remaining text is always read as GMT, whatever zone the suffix named.
    String prpcDateTime = PRDateFormat.formatInternalDateTime(PRDateFormat.parseAsDateTime(null, "GMT", new String[]{pegaformat}, inputValue));
    targetProp.setValue(prpcDateTime);
    
    // Always true once reached; a parse or lookup failure ends in an exception instead of false.
    return true;
      

  }

  private final static String[] pzMetadataString = new String[] {
    "parseAlertFormattedDate",
    "RULE-UTILITY-FUNCTION MAPTO PARSEALERTFORMATTEDDATE #20210617T022801.459 GMT", 
    "09-01-01",
    "20210617T022801.459 GMT",
    "PegaAES",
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
