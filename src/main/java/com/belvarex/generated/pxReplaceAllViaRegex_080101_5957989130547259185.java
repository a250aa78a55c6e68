package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

public class pxReplaceAllViaRegex_080101_5957989130547259185 extends pega_rulesengine_string implements Function
{

  private static final LogHelper oLog = new LogHelper( pega_rulesengine_string.class );

  /**
    * <p>
    *  Function invocation entry point from the execution engine.
    * </p>
    *
    * @param aArgs  The array of arguments passed by the caller.
    *
    * @return       Invocation result.
    *
    * @throws       Exception if an error occurs.
    */
  public Object invoke( Object [] aArgs ) throws Exception
  {
    String pzReturnValue =
    pxReplaceAllViaRegex08_01_01( ( String ) aArgs[0],
( String ) aArgs[1],
( String ) aArgs[2] );


    return pzReturnValue;
  }

  /**
    * <p>
    *  To Replace String Via Regular Expression
    * </p>
    *
    * @param input The string to be changed
    * @param regularExpression The regular expression to be used in the replacement
    * @param stringToInsert The replacement string
    *
    * @return The resultant string
    */
  public static final  String pxReplaceAllViaRegex08_01_01(String input, String regularExpression, String stringToInsert)
  {
    // The expression is a java.util.regex pattern and the replacement treats $ and backslash as
    // special; a null input throws NullPointerException.
    return input.replaceAll(regularExpression,stringToInsert);
  }


  // Rule metadata
  private final static String[] pzMetadataString =
    {
        "pxReplaceAllViaRegex",
        "RULE-UTILITY-FUNCTION STRING PXREPLACEALLVIAREGEX #20180713T132724.805 GMT",
        "08-01-01",
        "20180713T132724.805 GMT",
        "Pega-RulesEngine",
        "Final"
    };

  // Accessor for the above metadata
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  // Ruleset name and rule version
  public static String [] getRuleSetForUnqualifiedVersion()
  {
    return new String []{ pzMetadataString[4], pzMetadataString[2] };
  }

}
