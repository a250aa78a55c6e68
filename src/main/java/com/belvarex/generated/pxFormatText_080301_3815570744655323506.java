/*
 * Builds display text like the five-argument text formatter and adds a sixth argument, valueType,
 * which decides whether the value itself is localized. Prefix and suffix are localized when asked,
 * then value, prefix and suffix are filtered against cross-scripting and joined, with newlines in
 * the value turned into <br>. Masking replaces every character of the joined text, prefix and
 * suffix included.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;

@SuppressWarnings("all") // auto generated class


public class pxFormatText_080301_3815570744655323506 extends pega_uiengine_formatter implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_uiengine_formatter.class);

  //
  // pxFormatText :  RULE-UTILITY-FUNCTION FORMATTER PXFORMATTEXT--(STRING,BOOLEAN,STRING,STRING,BOOLEAN,STRING)
  //
  public Object invoke(Object[] aArgs) throws Exception
  {

    // Arguments are taken by position. The two Boolean entries are unboxed, so they must be
    // non-null.
    String pzReturnValue = pxFormatText08_03_01((String)aArgs[0], (Boolean)aArgs[1], (String)aArgs[2], (String)aArgs[3], (Boolean)aArgs[4], (String)aArgs[5]);

    return pzReturnValue;
  }


  //
  // pxFormatText08_03_01 :  RULE-UTILITY-FUNCTION FORMATTER PXFORMATTEXT--(STRING,BOOLEAN,STRING,STRING,BOOLEAN,STRING)
  //
  public static final String pxFormatText08_03_01(String value, boolean obfuscate, String prependWith, String appendWith, boolean bLocalize, String valueType)
  {
    // tools is null without a thread context and is read only when localizing.
    PublicAPI tools = null;
    PRThread thisThread = ThreadContainer.get();
    if(thisThread!=null)
    {
      tools = thisThread.getPublicAPI();
    }

    if(bLocalize)
    {
                         // The value is localized only for the exact, case-sensitive valueType
                         // "constant", "localizevalue" or "fieldvalue", and only when it is
                         // non-null. Any other or null valueType leaves the value as given.
                         if(("constant".equals(valueType) || "localizevalue".equals(valueType) || "fieldvalue".equals(valueType)) && value!=null)
            {
               value = tools.getLocalizedTextForString(".pyCaption",value);
            }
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
     // Filtering runs after localization, so localized text is filtered too.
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


    StringBuffer formattedText = new StringBuffer();

    if(prependWith!=null)
    {
      formattedText.append(prependWith);
    }
    if(value!=null)
    {
      // The <br> tags are added after filtering and stay unescaped. Newlines in prefix or suffix
      // are kept as they are.
      value = value.replaceAll("\n","<br>");
      formattedText.append(value);
    }
    if(appendWith!=null)
    {
      formattedText.append(appendWith);
    }
    // Masking keeps the length. Prefix "#" with value "ab" gives "#ab", which becomes 3 mask
    // characters.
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

  private static final String []pzMetadataString = {"pxFormatText","RULE-UTILITY-FUNCTION FORMATTER PXFORMATTEXT--(STRING,BOOLEAN,STRING,STRING,BOOLEAN,STRING) #20190423T063431.854 GMT","08-03-01","20190424T040025.717 GMT","Pega-UIEngine","Final"};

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
