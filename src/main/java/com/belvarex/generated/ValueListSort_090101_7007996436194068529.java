/*
 * Sorts the items of a list property in place; the property is found by reference through the
 * runtime API. The values are copied out as strings and sorted, then the list is emptied and
 * refilled in the new order. invoke returns null because nothing is produced.
 */
package com.belvarex.generated;

import java.util.Collections;
import java.util.Iterator;

public class ValueListSort_090101_7007996436194068529 extends pegaaes_pegaaes implements com.lanritec.belvarex.pub.runtime.Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pegaaes_pegaaes.class);
  public java.lang.Object invoke(java.lang.Object[] aArgs) throws java.lang.Exception
  {
    ValueListSort09_01_01 ( ((com.lanritec.belvarex.pub.runtime.PublicAPI) aArgs[0]), ((java.lang.String) aArgs[1]));
    return null;
  }

  public static final void ValueListSort09_01_01( com.lanritec.belvarex.pub.runtime.PublicAPI tools, java.lang.String aPropRef)
  {
    if (tools != null) {
        com.lanritec.belvarex.pub.clipboard.ClipboardProperty valueList = tools.getIfPresent(aPropRef);
        // A missing property, or anything that is not a list, is left untouched. Nothing at all
        // happens when tools is null.
        if (valueList != null && valueList.isList()) {
        
            java.util.ArrayList<String> stringList = new java.util.ArrayList<String>();
            Iterator it = valueList.iterator();
        
            while (it.hasNext()) {
                com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp = (com.lanritec.belvarex.pub.clipboard.ClipboardProperty) it.next();
                stringList.add(cp.getStringValue());
            }
        
            // Natural String order is case-sensitive by character code, so b, A, a becomes A, a,
            // b.
            Collections.sort(stringList);
        
            // Clearing must follow the copy, since the iterator above reads this same list. The
            // items are re-added as plain strings.
            valueList.clearValue();
        
            it = stringList.iterator();
            while (it.hasNext()) {
                String value = it.next().toString();
                valueList.add(value);
            }
        }
    }
  }
  private static final String[] pzMetadataString =  { "ValueListSort","RULE-UTILITY-FUNCTION PEGAAES VALUELISTSORT--(PUBLICAPI,STRING) #20210617T022802.650 GMT","09-01-01","20210617T022802.650 GMT","PegaAES","Final"} ;
  public final String[] pzGetMetaData()  { return pzMetadataString; }
  public static String[] getRuleSetForUnqualifiedVersion(){return new String[]{ "PegaAES" , "09-01-01" };}
}
