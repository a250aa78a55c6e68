/*
 * Turns a clipboard page of statistics into a key-sorted map of string values, and lays out such a
 * map as text with one right-aligned key column and value column per line. getPALValueList falls
 * back to the current thread's statistics page when given none. Its map of String keys and values
 * suits formatForPrint, which casts every key and value to String.
 */
package com.lanritec.belvarex.engine.pal;

import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class PALFormatStatistics
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: PALFormatStatistics.java,v 1.6 2006/04/26 21:10:49 devuser Exp $");

  /**
   * Source of padding; substrings of it supply the leading spaces for each column.
   */
  private static final String filler =
    "                                                                                 ";
  
  /**
   * Holds one already padded key and value until the output is assembled.
   */
  private static class StringEntry
  {
    String mKey;
    String mValue;
    
    StringEntry(String aKey, String aValue)
    {
      mKey = aKey;
      mValue = aValue;
    }
    
    String getKey()
    {
      return mKey;
    }

    String getValue()
    {
      return mValue;
    }
  }  

  public static SortedMap getPALValueList(ClipboardPage aPage)
  {
    // TreeMap keeps the keys in natural String order.
    SortedMap map = new TreeMap();
    if (aPage == null)
    {
      PRThread theThread = ThreadContainer.get();
      if (theThread != null)
        aPage = theThread.getPAL().getStats();
      // With no page passed and no thread statistics, the result is an empty map.
      if (aPage == null)
        return map;
    }
    
    Iterator itr = aPage.entrySet().iterator();
    while (itr.hasNext())
    {
      Map.Entry oneEntry = (Map.Entry)itr.next();
      String theKey = (String)oneEntry.getKey();
      // The pxObjClass entry is left out of the result.
      if (theKey.equals("pxObjClass"))
        continue;
      ClipboardProperty theProp = (ClipboardProperty)oneEntry.getValue();
      String theValue = theProp.getStringValue();
      map.put(theKey,theValue);
    }
    return map;
  }

  /**
   * Nicely format the statistics.
   * <p>Assumes all captions and values will fit on one line within 80
   * characters.</p>
   */
  public static String formatForPrint(Map aData)
  {
    StringBuffer bufr = StringBufferFactory.acquire(10*1024);
    
    Iterator itr = aData.entrySet().iterator();
    int longestKey = 0;
    int longestValue = 0;
    while (itr.hasNext())
    {
      Map.Entry oneEntry = (Map.Entry)itr.next();
      String theKey = (String)oneEntry.getKey();
      String theValue = (String)oneEntry.getValue();
      longestKey = theKey.length() > longestKey ? theKey.length() : longestKey;
      longestValue = theValue.length() > longestValue ? theValue.length() : longestValue;
    }
    // Both widths get 4 extra spaces so the columns stay apart; e.g. keys "a" and "abc" give width
    // 7, so "a" is preceded by 6 spaces and "abc" by 4.
    longestKey +=4;
    longestValue +=4;
    
    List paddedEntries = new ArrayList(aData.size());
    itr = aData.entrySet().iterator();
    while (itr.hasNext())
    {
      Map.Entry oneEntry = (Map.Entry)itr.next();
      String theKey = (String)oneEntry.getKey();
      String theValue = (String)oneEntry.getValue();
      // min caps the padding at 80 characters so the filler substring stays in range.
      int extraKeySpaces = Math.min(80,longestKey - theKey.length());
      int extraValueSpaces = Math.min(80, longestValue - theValue.length());
      StringEntry padEntry =
                new StringEntry(filler.substring(0,extraKeySpaces) + theKey, filler.substring(0,extraValueSpaces) + theValue);
      paddedEntries.add(padEntry);
    }
    
    itr = paddedEntries.iterator();
    while (itr.hasNext())
    {
      StringEntry oneEntry = (StringEntry)itr.next();
      // Lines follow the iteration order of aData, which for a sorted map is key order.
      bufr.append(oneEntry.getKey()).append(oneEntry.getValue()).append(PREnvironment.sLineSeparator);
    }
    // The text is copied out before the buffer goes back to the pool, since the pooled buffer may
    // be reused.
    String value = bufr.substring(0, bufr.length());
    StringBufferFactory.release(bufr);
    return value;
  }

}
