/*
 * Builds display text from a value with an optional prefix and suffix. Prefix and suffix are
 * localized when asked, all three parts go through the cross-scripting filter, and line breaks in
 * the value become <br>. When masking is requested, every character of the joined result is
 * replaced. invoke adapts the positional argument array.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Misc format functions
 */
@SuppressWarnings("all") // auto generated class

public class pxFormatText_080101_664338434045413856 extends pega_uiengine_formatter implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_uiengine_formatter.class);

  //
  // pxFormatText :  RULE-UTILITY-FUNCTION FORMATTER PXFORMATTEXT--(STRING,BOOLEAN,STRING,STRING,BOOLEAN)
  //
  public Object invoke(Object[] aArgs) throws Exception
  {
    // The two Boolean entries are unboxed, so they must be non-null.
    String pzReturnValue = pxFormatText08_01_01((String)aArgs[0], (Boolean)aArgs[1], (String)aArgs[2], (String)aArgs[3], (Boolean)aArgs[4]);
    return pzReturnValue;
  }


  //
  // pxFormatText08_01_01 :  RULE-UTILITY-FUNCTION FORMATTER PXFORMATTEXT--(STRING,BOOLEAN,STRING,STRING,BOOLEAN)
  //
  public static final String pxFormatText08_01_01(String value, boolean obfuscate, String prependWith, String appendWith, boolean bLocalize)
  {
    // tools stays null when there is no thread context. It is only read inside the localization
    // branch.
    PublicAPI tools = null;
    PRThread thisThread = ThreadContainer.get();
    if(thisThread!=null)
    {
      tools = thisThread.getPublicAPI();
    }

    // Only prefix and suffix are localized. The value itself never is here.
    if(bLocalize)
    {
            if(prependWith!=null)
            {
                  prependWith = tools.getLocalizedTextForString(".pyCaption",prependWith);
            }
            if(appendWith!=null)
            {
                  appendWith = tools.getLocalizedTextForString(".pyCaption",appendWith);
            }

    }

    if(value!=null)
    {
    value = StringUtils.crossScriptingFilter(value);
     }

    if(prependWith!=null)
    {
            prependWith = StringUtils.crossScriptingFilter(prependWith);
    }

    if(appendWith!=null)
    {
            appendWith = StringUtils.crossScriptingFilter(appendWith);
    }

    // Null parts are skipped, so an all-null call returns empty text.
    StringBuffer formattedText = new StringBuffer();
    if(prependWith!=null)
    {
      formattedText.append(prependWith);
    }
    if(value!=null)
    {
      // Newlines are replaced after filtering, so the <br> tags added here are not escaped. Prefix
      // and suffix keep any newlines they contain.
      value = value.replaceAll("\n","<br>");

      formattedText.append(value);
    }
    if(appendWith!=null)
    {
      formattedText.append(appendWith);
    }
    // Masking covers prefix, suffix and the inserted tags. Prefix "$" with value "a\nb" gives
    // "$a<br>b", 7 characters, so 7 mask characters.
    if(obfuscate)
    {
      // mask every character of the formatted text
      int length = formattedText.length();
      for(int i=0; i<length; i++) {
        formattedText.setCharAt(i, '\u25CF');
      }
    }
    return formattedText.toString();
  }

  private static final String []pzMetadataString = {"pxFormatText","RULE-UTILITY-FUNCTION FORMATTER PXFORMATTEXT--(STRING,BOOLEAN,STRING,STRING,BOOLEAN) #20180713T133337.689 GMT","08-01-01","20180713T133337.689 GMT","Pega-UIEngine","Final"};

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  } // End pzGetMetaData


  /**
   * Used to get the ruleset version numbers for all the rules inside the
   * non-incremental (for unqualified lookup) jar file
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Puts the ruleset name at index 4 first, then the version string at index 2.
    return new String[]{pzMetadataString[4],pzMetadataString[2]};
  } // End getRuleSetForUnqualifiedVersion

} // End Class
