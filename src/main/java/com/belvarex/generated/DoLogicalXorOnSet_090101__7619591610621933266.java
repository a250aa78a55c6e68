/*
 * Computes the symmetric difference of two multi-valued properties on one page and writes it into
 * a third property. The page is the step page if one exists, or else a page found by name. invoke
 * passes the positional arguments to the static worker, and the metadata methods read one shared
 * fixed array.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.List;

public class DoLogicalXorOnSet_090101__7619591610621933266 extends
    pegaaes_pegaaes implements Function {
    private static final LogHelper oLog = new LogHelper(pegaaes_pegaaes.class);

    
    public Object invoke(Object[] aArgs) throws Exception {
        String pzReturnValue = null;
        pzReturnValue = DoLogicalXorOnSet09_01_01((PublicAPI) aArgs[0], (String) aArgs[1], (String) aArgs[2], ( String ) aArgs[3], ( String ) aArgs[4], ( java.lang.Boolean ) aArgs[5]);
        return pzReturnValue;
    }
    
    public final static String  DoLogicalXorOnSet09_01_01(PublicAPI tools, String aPageName, String aPropName1, String aPropName2, String aResultPropName, boolean aAppendToResult)
    {
      // Returns "-1" with no API object and "-2" when no page is found. In every other case it
      // returns the number of values written.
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

      List values = new ArrayList();

      // The first property's values are copied as they are, duplicates included, so the result is
      // not always a set.
      for (int i = 1; i <= prop1.size(); i++)  values.add(prop1.getStringValue(i));
      
      
      for (int i = 1; i <= prop2.size(); i++) 
      {
        String temp =  prop2.getStringValue(i);
        // The list is raw, so remove takes the Object overload and drops only the first matching
        // entry. [a, b] with [b, c] gives [a, c], and [a, a] with [a] gives [a]. A value that
        // repeats only in the second property toggles: [] with [c, c] gives [].
        if (values.contains(temp))  
            values.remove(temp);
        else
            values.add(temp);
      }  
        
      ClipboardProperty resultProp = page.getProperty(aResultPropName);
      // Without append the result is cleared first; with append the values go after what is
      // already there.
      if (!aAppendToResult) resultProp.clearValue();

      for (int i = 0; i < values.size(); i++)
      {
          resultProp.add(values.get(i));
      }      
      
      return Integer.toString(values.size());
    }

    private final static String[] pzMetadataString = {"DoLogicalXorOnSet", "RULE-UTILITY-FUNCTION PEGAAES DOLOGICALXORONSET #20210617T022801.606 GMT", "09-01-01", "20210617T022801.606 GMT", "PegaAES", "Final"};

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
