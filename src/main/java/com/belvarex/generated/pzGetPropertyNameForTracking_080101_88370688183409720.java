/*
 * Turns a property reference into the full name used for tracking. It drops "()" markers and a
 * leading "$@+- " tag. For dotted paths it then walks each segment against the current step page
 * and puts "()" back after segments whose mode marks a list or group. Relative results get the
 * step page's reference as a prefix. Probing uses subscripted paths, and any absent path it
 * touches is removed again before returning.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.HashSet;

public class pzGetPropertyNameForTracking_080101_88370688183409720 extends pega_uiengine_harness implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);
  public Object invoke(Object[] aArgs) throws Exception
  {
    final String pzReturnValue = pzGetPropertyNameForTracking08_01_01((String) aArgs[0]);

    return pzReturnValue;
  }
  
  public static final String pzGetPropertyNameForTracking08_01_01(String strPropName)
  {
    final PRThread thrHandle = ThreadContainer.get();
    final PublicAPI tools = thrHandle.getPublicAPI();
    final ClipboardPage currPage = tools.getStepPage();
    String correctedPropName = strPropName;
    
    HashSet validListGroup = new HashSet();
    
    validListGroup.add("L");
    validListGroup.add("u");
    validListGroup.add("G");
    validListGroup.add("U");
    correctedPropName = correctedPropName.replace("()", "");
    // Five characters are dropped: the four-character tag plus the space that
    // pzGetPropsForTracking writes after it in "$@+- ".
    if (correctedPropName.startsWith("$@+-")) {
      correctedPropName = correctedPropName.substring(5);
    }
    // Paths such as ".Amount" or "Page.Prop", whose last dot is at index 0 or 1, skip the walk and
    // keep their text.
    if (correctedPropName.lastIndexOf('.') > 1) {
      String[] propSplit = correctedPropName.split("\\.");
      ArrayList tobedelete = new ArrayList(propSplit.length);
      // tempPropName mirrors correctedPropName but with real subscripts, so getMode and
      // getIfPresent address one element instead of the whole list.
      String tempPropName = "";
      if (correctedPropName.startsWith(".")) {
        tempPropName = ".";
        correctedPropName = ".";
      } else {
        correctedPropName = "";
      }
      boolean first = true;
      for (int i = 0; i < propSplit.length; i++) {
        // Empty segments, such as the one before a leading dot, are skipped.
        if (!"".equals(propSplit[i]))
        {
          if (first) {
            correctedPropName += propSplit[i];
            tempPropName += propSplit[i];
          } else {
            correctedPropName = correctedPropName + '.' + propSplit[i];
            tempPropName = tempPropName + '.' + propSplit[i];
          }
          first = false;
          
          // getMode returns a char, and appending "" turns it into a String for the set lookup.
          // Segments already ending in ")" keep their own subscript. Group modes probe "(a)" and
          // list modes probe "(1)".
          if ((!propSplit[i].trim().endsWith(")")) && 
            (validListGroup.contains(currPage.getMode(tempPropName) + "")))
          {
            correctedPropName += "()";
            if ((currPage.getMode(tempPropName) == 'G') || (currPage.getMode(tempPropName) == 'U')) {
              tempPropName += "(a)";
            } else {
              tempPropName += "(1)";
            }
          }
          // Only absent intermediate paths are fetched and recorded; the final segment is never
          // fetched.
          if ((currPage.getIfPresent(tempPropName) != null) || (i >= propSplit.length - 1)) {
            continue;
          }
          currPage.getProperty(tempPropName);
          tobedelete.add(tempPropName);
        }
      }
      if (!tobedelete.isEmpty())
      {
        // Removal runs newest first, so deeper paths go before their parents.
        for (int i = tobedelete.size() - 1; i >= 0; i--)
        {
          String rPage = tobedelete.get(i).toString();
          if (currPage.getIfPresent(rPage) != null) {
            currPage.remove(rPage);
          }
        }
        tobedelete.clear();
      }
    }
    // Example: ".Orders.Item" with Orders in list mode becomes ".Orders().Item" and then "<step
    // page reference>.Orders().Item".
    if (correctedPropName.startsWith(".")) {
      correctedPropName = currPage.getReference() + correctedPropName;
    }
    return correctedPropName;
  }
  
  private static final String[] pzMetadataString =
    { "pzGetPropertyNameForTracking", 
    "RULE-UTILITY-FUNCTION HARNESS PZGETPROPERTYNAMEFORTRACKING #20180713T133340.010 GMT", "08-01-01", "20180713T133340.010 GMT", "Pega-UIEngine", 
    "Final" };
  
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }
  
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[]{pzMetadataString[4], pzMetadataString[2]};
  }
}
