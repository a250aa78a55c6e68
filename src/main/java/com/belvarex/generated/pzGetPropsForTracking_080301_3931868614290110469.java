/*
 * Scans an expression string and returns the set of property references it mentions. When
 * addDelete is true, a first pass finds each reference written just before "AddDelete", stores it
 * tagged as "$@+- " plus the reference, and deletes that span from the text. A second pass
 * examines every "." in the remaining text, widens it left and right over identifier characters,
 * dots and parentheses, and keeps references that have a letter after the dot. An exception in
 * either pass is logged, and the references gathered so far are still returned.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.HashSet;
import java.util.Set;

public class pzGetPropsForTracking_080301_3931868614290110469 extends pega_uiengine_harness implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);
  public Object invoke(Object[] aArgs) throws Exception
  {
    final Set pzReturnValue = pzGetPropsForTracking08_03_01(
      ((Boolean) aArgs[0]), (String) aArgs[1]);

    return pzReturnValue;
  }
  
  public static final Set pzGetPropsForTracking08_03_01(boolean addDelete, String strWhen)
  {
    String strID = "";
    Set strSet = new HashSet();
    // Searches run on this unchanged copy, so indexes stay valid for chars while strWhen is
    // edited.
    String strWhen_dup = strWhen;
    char[] chars = strWhen.toCharArray();
    int lastindex = 0;
    if (addDelete) {
      try
      {
        while (true)
        {
          int index = strWhen_dup.indexOf("AddDelete", lastindex);
          String temp = "AddDelete";
          // The loop ends on no match, and also on a match at or before lastindex, so a match at
          // position 0 is never read.
          if (index <= lastindex) {
            break;
          }
          // Scanning starts one character before "AddDelete"; the leading space added to strID is
          // trimmed later.
          index--;strID = strID + " ";
          
          boolean first = true;
          
          for (int i = index; i >= 0; i--)
          {
            temp = chars[i] + temp;
            // While first is true, spaces and ")" just before the keyword are skipped. After that,
            // scanning stops at the first character that cannot be part of a reference. temp holds
            // every scanned character, including that stopping one, plus the keyword, and that
            // whole span is removed from strWhen.
            if (((chars[i] != ' ') && (chars[i] != ')')) || (!first))
            {
              first = false;

              if ((Character.isUnicodeIdentifierPart(chars[i])) || (chars[i] == '.') || (chars[i] == '(') || (chars[i] == ')')) {
                strID = String.valueOf(chars[i]) + strID;
              } else {
                break;
              }
            }
          }
          
          while (strID.startsWith("("))
          {


            strID = strID.substring(1);
          }
          // "AddDelete" has nine characters and index was decremented by one, so index + 10 lands
          // just past the match.
          lastindex = index + 10;strID = strID.trim();
          // Example: "(.Items(1)) AddDelete" skips the space and both ")", reads "(.Items(1",
          // loses the leading "(" and gets ")" back, giving "$@+- .Items(1)".
          if (strID.lastIndexOf('(') > strID.lastIndexOf('.')) {
            strID += ")";
          }
          if (!Character.isDigit(strID.charAt(0)))
          {
            strSet.add("$@+- " + strID);
            strID = "";
            strWhen = strWhen.replace(temp, "");
          }
        }
        chars = strWhen.toCharArray();
        lastindex = 0;
      }
      catch (Exception e)
      {
        oLog.error("Exception while getting properties to register(for addDelete)  ::" + e.getMessage());
      }
    }
    try
    {
      while (true)
      {
        strID = "";
        int index = lastindex;
        
        if (strWhen.indexOf(".", lastindex) == -1) {
          break;
        }
        // index points just past the dot, and the left scan starts at the character before it.
        index = strWhen.indexOf(".", lastindex) + 1;
        strID += '.';
        for (int i = index - 2; i >= 0; i--)
        {
          if ((!Character.isUnicodeIdentifierPart(chars[i])) && (chars[i] != '.') && 
            (chars[i] != '(') && (chars[i] != ')')) {
            break;
          }
          strID = String.valueOf(chars[i]) + strID;int b = i;
        }
        

        while (strID.startsWith("("))
        {


          strID = strID.substring(1);
        }
        boolean isValidWP = false;
        // The right-hand scan requires a letter, so numbers such as "1.5" are not recorded.
        for (int i = index; i < chars.length; i++)
        {
          if ((!Character.isUnicodeIdentifierPart(chars[i])) && (chars[i] != '.') && 
            (chars[i] != '(') && (chars[i] != ')')) {
            break;
          }
          strID = strID + String.valueOf(chars[i]);
          if (Character.isLetter(chars[i])) {
            isValidWP = true;
          }
        }
        // lastindex moves past the right-hand part, so inner dots are not revisited. For "x ==
        // .Amount" the dot is at 5, index is 6, strID ".Amount" has 7 characters, and lastindex
        // becomes 12. For "Page.Prop", index 5 plus 9 - 5 gives 9.
        lastindex = (index + (strID.startsWith(".") ? strID.length() - 1 : 
          strID.length() - (strID.indexOf(".") + 1)));
        if (isValidWP)
        {
          // Trailing ")" from enclosing calls are dropped, and one is put back if a subscript is
          // still open, so "(.Items(2))" yields ".Items(2)".
          while (strID.endsWith(")"))
          {


            strID = strID.substring(0, strID.length() - 1);
          }
          if (strID.lastIndexOf('(') > strID.lastIndexOf('.')) {
            strID += ")";
          }
          // References starting with a digit are left out.
          if (!Character.isDigit(strID.charAt(0)))
          {
            strSet.add(strID);
          }
        }
      }
    }
    catch (Exception e)
    {
      oLog.error("Exception while getting properties to register  ::" + e.getMessage());
    }
    return strSet;
  }
  
  private static final String[] pzMetadataString =
    { "pzGetPropsForTracking", 
    "RULE-UTILITY-FUNCTION HARNESS PZGETPROPSFORTRACKING--(BOOLEAN,STRING) #20190520T091856.371 GMT", "08-03-01", "20190520T091856.371 GMT", "Pega-UIEngine", 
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
