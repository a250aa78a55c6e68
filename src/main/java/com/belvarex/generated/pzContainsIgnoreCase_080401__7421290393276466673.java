/*
 * Tests whether the first string contains the second while ignoring case, by lowercasing both and
 * searching with indexOf; invoke unpacks the two strings from the argument array.
 */
package com.belvarex.generated;

public class pzContainsIgnoreCase_080401__7421290393276466673 extends com.belvarex.generated.pega_rules_string implements com.lanritec.belvarex.pub.runtime.Function
{
private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_rules_string.class);

public pzContainsIgnoreCase_080401__7421290393276466673 ()
{
}

public Object invoke (Object[] aArgs) throws Exception
{
  boolean pzReturnValue = pzContainsIgnoreCase08_04_01((String) aArgs[0], (String) aArgs[1]);
  return pzReturnValue;
}

public static final boolean pzContainsIgnoreCase08_04_01 (String strToSearchOn, String strToSearchFor)
{
  try{

   // A null on either side gives false rather than an exception.
   if (strToSearchOn==null)
   {
     return false;
   }
   
   if (strToSearchFor==null)
   {
     return false;
   }
  
   // The no-argument toLowerCase uses the default locale.
   strToSearchOn  = strToSearchOn.toLowerCase();
   strToSearchFor = strToSearchFor.toLowerCase();
    
   // indexOf returns -1 when the text is absent, and an empty search string matches at 0; for
   // example, "Hello World" and "WORLD" become "hello world" and "world", a match, so the result
   // is true.
   if (strToSearchOn.indexOf(strToSearchFor)<=-1)
   {
    return false;
   }
   else
   {
    return true;
   }
  }
  catch(NullPointerException e)
  {
   return false;
  }
}

  private static final String[] pzMetadataString = new String[] {"pzContainsIgnoreCase","RULE-UTILITY-FUNCTION STRING PZCONTAINSIGNORECASE--(STRING,STRING) #20191108T140327.486 GMT","08-04-01","20191108T140327.486 GMT","Pega-RULES","Final"};
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] {pzMetadataString[4], pzMetadataString[2]};
  }
}
