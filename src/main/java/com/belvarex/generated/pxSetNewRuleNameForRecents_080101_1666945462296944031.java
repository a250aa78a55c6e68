package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Iterator;

public class pxSetNewRuleNameForRecents_080101_1666945462296944031 extends pega_uiengine_uielementmodel implements Function
{

  private static final LogHelper oLog = new LogHelper( pega_uiengine_uielementmodel.class );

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
    pxSetNewRuleNameForRecents08_01_01( ( PublicAPI ) aArgs[0] );


    return pzReturnValue;
  }

  /**
    * <p>
    *  To get the new rule name
    * </p>
    *
    * @param tools The public API
    *
    * @return The new rule name
    */
  public static final  String pxSetNewRuleNameForRecents08_01_01(PublicAPI tools)
  {
        ClipboardPage pgNewRuleWorkPage = tools.findPage("pyWorkPage");
        String ruleNameValue = "";

        // Without a work page or its rule page the result is always the empty string.
        if (!(pgNewRuleWorkPage == null))
        {
            ClipboardProperty rulePageProp = pgNewRuleWorkPage.getProperty("pyRulePage");

            if (!(rulePageProp == null))
            {
                String appliesToclass = rulePageProp.getPageValue().getString("pyClassName");
                String className = rulePageProp.getPageValue().getString("pxObjClass");
                
                // With an applies-to class, the name is read from the rule page property named by
                // pyFocusKey.
                if (!("".equals(appliesToclass)))
                {
                    // the rule name is the value of the focus key property on the rule page
                    String ruleNameProp = pgNewRuleWorkPage.getString("pyFocusKey");
                    
                    ClipboardPage pgRuleDetails = rulePageProp.getPageValue();

                    ruleNameValue = pgRuleDetails.getString(ruleNameProp);
                }
                else
                {
                    ClipboardProperty cpKeys = pgNewRuleWorkPage.getProperty("pyKeyPrompts");
                    // Otherwise the key values are joined with single spaces in key-prompt order,
                    // for example "Data-X" and "Key" become "Data-X Key".
                    Iterator keysIter = cpKeys.iterator();
                    while (keysIter.hasNext())
                    {
                        ClipboardProperty cpKey = (ClipboardProperty)keysIter.next();
                        String keyName = cpKey.getPageValue().getString("pyName");
                        ruleNameValue += (rulePageProp.getPageValue().getString(keyName)) + " ";
                    }
                    ruleNameValue = ruleNameValue.trim();

                    if (!( "".equals(ruleNameValue)))
                    {
                        // If it's a data class, the key names are uppercased
                        // and empty spaces are replaced with an exclamation mark.
                        if (className.startsWith("Data-"))
                        {
                            ruleNameValue = ruleNameValue.toUpperCase();
                            ruleNameValue = ruleNameValue.replace(" ","!");
                        }
                    }
                }
                if (!(ruleNameValue == null))
                {
                  return ruleNameValue;
                }
            }
        }

        return "";
  }


  // Rule metadata
  private final static String[] pzMetadataString =
    {
        "pxSetNewRuleNameForRecents",
        "RULE-UTILITY-FUNCTION UIELEMENTMODEL PXSETNEWRULENAMEFORRECENTS #20180713T133348.093 GMT",
        "08-01-01",
        "20180713T133348.093 GMT",
        "Pega-UIEngine",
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
