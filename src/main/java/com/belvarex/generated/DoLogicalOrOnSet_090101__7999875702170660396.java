/*
 * Computes the union of two multi-valued properties on one page, without duplicates, and writes it
 * into a third property on that page. The page is the step page if one exists, or else a page
 * found by name. invoke unpacks the positional arguments into the static worker, and the metadata
 * methods read one shared fixed array.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.List;

public class DoLogicalOrOnSet_090101__7999875702170660396 extends
    pegaaes_pegaaes implements Function {
    private static final LogHelper oLog = new LogHelper(pegaaes_pegaaes.class);

    
    public Object invoke(Object[] aArgs) throws Exception {
        String pzReturnValue = null;
        pzReturnValue = DoLogicalOrOnSet09_01_01((PublicAPI) aArgs[0], (String) aArgs[1], (String) aArgs[2], ( String ) aArgs[3], ( String ) aArgs[4], ( java.lang.Boolean ) aArgs[5]);
        return pzReturnValue;
    }
    
    public final static String  DoLogicalOrOnSet09_01_01(PublicAPI tools, String aPageName, String aPropName1, String aPropName2, String aResultPropName, boolean aAppendToResult)
    {
      // Returns "-1" with no API object and "-2" when no page is found; in every other case it
      // returns the count of values written.
      if (tools == null) return "-1";

      // first determine the source page.
      ClipboardPage page = tools.getStepPage();
      if (page==null)
      {
         page = tools.findPage(aPageName);
         if (page == null)  return "-2";   // cannot locate the page.
      }

      ClipboardProperty prop1 = page.getProperty(aPropName1);
      ClipboardProperty prop2 = page.getProperty(aPropName2);

      // Gathers values in first-seen order, all of the first property's values and then the new
      // ones from the second.
      List values = new ArrayList();

      for (int i = 1; i <= prop1.size(); i++) 
      {
        String temp =  prop1.getStringValue(i);
        // contains scans the whole list, so the work grows with the product of input size and
        // result size.
        if (!values.contains(temp))  values.add(temp);
      }  
      
      for (int i = 1; i <= prop2.size(); i++) 
      {
        String temp =  prop2.getStringValue(i);
        if (!values.contains(temp))  values.add(temp);
      }
        
      ClipboardProperty resultProp = page.getProperty(aResultPropName);

      // With append the union is added after the existing values and is not checked against them.
      if (!aAppendToResult) resultProp.clearValue();

      for (int i = 0; i < values.size(); i++)
      {
          resultProp.add(values.get(i));
      }      
      
      // Example: [a, b, a] with [b, c] writes [a, b, c] and returns "3".
      return Integer.toString(values.size());
    }

    private final static String[] pzMetadataString = {"DoLogicalOrOnSet", "RULE-UTILITY-FUNCTION PEGAAES DOLOGICALORONSET #20210617T022801.593 GMT", "09-01-01", "20210617T022801.593 GMT", "PegaAES", "Final"};

    public final String [] pzGetMetaData ()
    {
        return pzMetadataString;
    }

    public static String [] getRuleSetForUnqualifiedVersion ()
    {
        // Returns a new array made from the entries at index 4 and index 2.
        return new String [] { pzMetadataString [4], pzMetadataString [2] };
    }


}
