package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

//This is an UTILITY-FUNCTION rule.
public class notEqualsIgnoreCase_080101__6533814625706084556 extends pega_rules_string implements Function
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
    // Both arguments are cast to String, so a non-String argument throws ClassCastException rather
    // than returning a result.
    boolean pzReturnValue = notEqualsIgnoreCase08_01_01( (String)aArgs[ 0 ], (String)aArgs[ 1 ] );
    return Boolean.valueOf(pzReturnValue);
}

  /**
   * Compare two Strings to determine if they are not same, ignoring the case
   * <b>@param</b>str1 First string to compare
   * <b>@param</b>str2 Second string to compare
   * <b>@return</b> <b>true</b> if str1 and str2 are not same, ignoring case<br/>
   * <b>false</b> otherwise<br/>
   * If either str1 or str2 is null, will return true<br/>
   */
  public static final boolean notEqualsIgnoreCase08_01_01 (java.lang.String str1, java.lang.String str2)
  {
    
         // Null is treated as unequal to everything, including another null:
         // notEqualsIgnoreCase(null, null) is true.
         if (str1 == null || str2 == null)
         {
            return true;
         }

         // equalsIgnoreCase makes "ABC" and "abc" equal, so this returns false for them.
         return !str1.equalsIgnoreCase(str2);
      

  }

  private final static String[] pzMetadataString = new String[] {
    "notEqualsIgnoreCase",
    "RULE-UTILITY-FUNCTION STRING NOTEQUALSIGNORECASE #20180713T131441.672 GMT", 
    "08-01-01",
    "20180713T131441.672 GMT",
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
