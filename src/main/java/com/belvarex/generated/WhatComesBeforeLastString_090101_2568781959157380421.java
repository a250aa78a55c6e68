package com.belvarex.generated;

public class WhatComesBeforeLastString_090101_2568781959157380421 extends pegaaes_pegaaes implements com.lanritec.belvarex.pub.runtime.Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pegaaes_pegaaes.class);
  public java.lang.Object invoke(java.lang.Object[] aArgs) throws java.lang.Exception
  {
    java.lang.String pzReturnValue = WhatComesBeforeLastString09_01_01 ( ((java.lang.String) aArgs[0]), ((java.lang.String) aArgs[1]));
    return pzReturnValue;
  }

  /**
   * Returns the text before the last occurrence of token, for example ("a.b.c", ".") gives "a.b".
   * Input that does not contain token comes back whole, and a null input gives "". A null token
   * throws from lastIndexOf.
   */
  public static final java.lang.String WhatComesBeforeLastString09_01_01( java.lang.String input, java.lang.String token)
  {
    //Initial null check
    if(input == null) return "";
  
      // To hold the final result  
      String result = "";   
        
      // Token occurrence index in string   
      int rightmost_position = input.lastIndexOf(token);   
        
      // Check the rightmost occurrence of token   
      if(rightmost_position == 0)   
      {   
        // Token encountered first so nothing before it return blank   
        return "";   
      }
      else if(rightmost_position == -1)
      {
        //If token does not exists in the input string
        return input;
      }   
      else   
      {   
      //Get the substring on the left side of the rightmost occurrence of token  
      result = input.substring(0, rightmost_position);   
      }   
                
      // A token at position 0 has already returned "" above, so this is only reached with a
      // non-empty prefix.
      return result;   
    
  }
  private static final String[] pzMetadataString =  { "WhatComesBeforeLastString","RULE-UTILITY-FUNCTION PEGAAES WHATCOMESBEFORELASTSTRING--(STRING,STRING) #20210617T022802.694 GMT","09-01-01","20210617T022802.694 GMT","PegaAES","Yes"} ;
  public final String[] pzGetMetaData()  { return pzMetadataString; }
  public static String[] getRuleSetForUnqualifiedVersion(){return new String[]{ "PegaAES" , "09-01-01" };}
}
