package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * <p>Rule definition: RULE-UTILITY-FUNCTION:UTILITIES:PXGETTREESUBSCRIPT (#20180713T132724.923 GMT)</p>
 * <p>Returns the tree subscript for the step page by walking up its parent pages and
 * collecting the list index of each page that is a list element.</p>
 *
 */
public class pxGetTreeSubscript_080101_4133829207879018914 extends pega_rulesengine_utilities implements Function
{

  private static final LogHelper oLog =
    new LogHelper(pega_rulesengine_utilities.class);

  /**
   *
   *
   * @throws Exception
   */
    public Object invoke(Object[] aArgs) throws Exception
    {
        String pzReturnValue = pxGetTreeSubscript08_01_01((PublicAPI)aArgs[0]);

        return pzReturnValue;
    }

  /**
   * <p>Default implementation of function.</p>
   *
   * @param pega - PublicAPI, used to obtain the step page

   */
  public static final String pxGetTreeSubscript08_01_01(PublicAPI pega)
  {
    // Builds the path from the innermost page outward, so each ancestor's index is prepended. For
    // example, indexes 3, 2 and 1 met in walking order give "1.2.3".
    StringBuilder treeSubscript = new StringBuilder();
    boolean emptyString = true;
    ClipboardPage stepPage = pega.getStepPage();

    while (stepPage != null)
    {
      ClipboardProperty parentProp = stepPage.getParentProperty();

      // Only pages that are list elements add an index; embedded non-list pages are skipped but
      // still walked through.
      if (parentProp != null && parentProp.isListElement())
      {
        int index = parentProp.indexOf();

        if (emptyString)
        {
          treeSubscript.append(index);
          emptyString = false;
        }
        else
        {
          treeSubscript.insert(0, index + ".");
        }
      }

      stepPage = stepPage.getParentPage();
    }

    // Returns an empty string when no step page or list element is found.
    return treeSubscript.toString();
  }


  private static final String[] pzMetadataString = {
    "pxGetTreeSubscript",
    "RULE-UTILITY-FUNCTION UTILITIES PXGETTREESUBSCRIPT #20180713T132724.923 GMT",
    "08-01-01",
    "20180713T132724.923 GMT",
    "Pega-RulesEngine",
    "Final"
  };

  /* (non-Javadoc)
   * @see Function#pzGetMetaData()
   */
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  /* (non-Javadoc)
   * @see Function#getRuleSetForUnqualifiedVersion()
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] {pzMetadataString[4], pzMetadataString[2]};
  }
}
