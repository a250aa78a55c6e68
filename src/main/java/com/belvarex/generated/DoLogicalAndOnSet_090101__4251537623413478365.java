/*
 * Computes the intersection of two multi-valued properties on one page and writes it into a third
 * property on the same page. The page is the step page if one exists, or else a page looked up by
 * name. invoke unpacks the positional arguments into the static worker method, and both metadata
 * methods read one fixed array that the class shares.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.List;

public class DoLogicalAndOnSet_090101__4251537623413478365 extends
    pegaaes_pegaaes implements Function {
    private static final LogHelper oLog = new LogHelper(pegaaes_pegaaes.class);

    
    /**
     * Argument 5 is unboxed to a primitive boolean, so a null there throws a NullPointerException.
     */
    public Object invoke(Object[] aArgs) throws Exception {
        String pzReturnValue = null;
        pzReturnValue = DoLogicalAndOnSet09_01_01((PublicAPI) aArgs[0], (String) aArgs[1], (String) aArgs[2], ( String ) aArgs[3], ( String ) aArgs[4], ( java.lang.Boolean ) aArgs[5]);
        return pzReturnValue;
    }
    
    public final static String  DoLogicalAndOnSet09_01_01(PublicAPI tools, String aPageName, String aPropName1, String aPropName2, String aResultPropName, boolean aAppendToResult)
    {
      // Status codes: "-1" with no API object, "-2" when no page can be found, and "" after the
      // result has been written.
      if (tools == null) return "-1";

      // first determine the source page.
      ClipboardPage aPage = tools.getStepPage();
      if (aPage==null)
      {
         aPage = tools.findPage(aPageName);
         if (aPage == null)  return "-2";   // cannot locate the page.
      }

      List values1 = new ArrayList ();
      List values2 = new ArrayList ();


      if (aPage != null)
      {
        // Both properties are read from aPage by name.
        ClipboardProperty prop1 = aPage.getProperty(aPropName1);
        ClipboardProperty prop2 = aPage.getProperty(aPropName2);

        // Values are read at positions 1 through size, so both lists keep their source order and
        // any duplicates.
        for (int i = 1; i <= prop1.size(); i++) values1.add(prop1.getStringValue(i));
        for (int i = 1; i <= prop2.size(); i++) values2.add(prop2.getStringValue(i));

        // Keeps each entry of the first list that appears anywhere in the second, duplicates
        // included: [a, b, a, c] against [a, c] leaves [a, a, c].
        values1.retainAll(values2);

        ClipboardProperty propResult = aPage.getProperty(aResultPropName);
        // Without append the old result values are cleared; with append the new values follow the
        // existing ones.
        if (!aAppendToResult) propResult.clearValue();

        for (int i = 0; i < values1.size(); i++)
        {
          propResult.add(values1.get(i));
        }

      }
      return "";
    }

    private final static String[] pzMetadataString = {"DoLogicalAndOnSet", "RULE-UTILITY-FUNCTION PEGAAES DOLOGICALANDONSET #20210617T022801.565 GMT", "09-01-01", "20210617T022801.565 GMT", "PegaAES", "Final"};

    /**
     * Every call returns the same array instance.
     */
    public final String [] pzGetMetaData ()
    {
        return pzMetadataString;
    }

    public static String [] getRuleSetForUnqualifiedVersion ()
    {
        // Builds a new two-element array from the entries at index 4 and index 2.
        return new String [] { pzMetadataString [4], pzMetadataString [2] };
    }


}
