package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

//This is an UTILITY-FUNCTION rule.
public class notEquals_080101__4839035856647908447 extends pega_rules_string implements Function
{

  /**
   * Log4j Logging Category for this Rule
   */
  private static final LogHelper oLog = new LogHelper(pega_rules_string.class);


   /**
   * @param aArgs - Array of arguments. 
   * @returns - Always returns a boolean
   */
public Object invoke(Object[] aArgs) throws Exception 
{
    // A non-String argument throws ClassCastException from these casts.
    boolean pzReturnValue = notEquals08_01_01( (String)aArgs[ 0 ], (String)aArgs[ 1 ] );
    return Boolean.valueOf(pzReturnValue);
}

  /**
   * Compare two Strings to determine if they are not same case-sensitively
   * <b>@param</b>str1 First string to compare
   * <b>@param</b>str2 Second string to compare
   * <b>@return</b> <b>true</b> if str1 and str2 are not same, case-sensitively<br/>
   * <b>false</b> otherwise<br/>
   * If either str1 or str2 is null, will return true<br/>
   */
  public static final boolean notEquals08_01_01 (java.lang.String str1, java.lang.String str2)
  {
    
         // Even two nulls count as different here, so notEquals(null, null) returns true.
         if (str1 == null || str2 == null)
         {
            return true;
         }

         // Case-sensitive: "ABC" against "abc" returns true.
         return !str1.equals(str2);
      

  }

  private final static String[] pzMetadataString = new String[] {
    "notEquals",
    "RULE-UTILITY-FUNCTION STRING NOTEQUALS #20180713T131441.667 GMT", 
    "08-01-01",
    "20180713T131441.667 GMT",
    "Pega-RULES",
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
