package com.lanritec.belvarex.engine.context.base;

import com.lanritec.belvarex.engine.factory.ThreadLocalStringBufferFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.util.HTTPLogger;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sub-class of requestor that includes diagnostic trace methods.
 */
public abstract class RequestorTrace extends RequestorPassivation
{
  public static final String COPYRIGHT =
    "Copyright (c) 2005  Example Vendor Ltd.";
  public static final String VERSION =
    com.lanritec.belvarex.priv.ModuleVersion.register("$Id: RequestorTrace.java,v 1.15 2007/05/04 18:59:55 devuser2 Exp $");

  private static final LogHelper oLog = new LogHelper(com.lanritec.belvarex.engine.context.base.RequestorTrace.class);

  private static final ThreadLocalStringBufferFactory gLocalStringBufferFactory =
    new ThreadLocalStringBufferFactory("RequestorTrace StringBuffer", 512);

  /**
   * Return the last input string recorded for diagnostics.
   * @return String last input
   */
  public final String getLastInputForDiagnostic()
  {
    return mLastInputForDiag;
  }

  public final void setLastInputForDiagnostic(String aLastCommand)
  {
    mLastInputForDiag = aLastCommand;
  }

  /**
   * Get trace information for the activity trace table in the diagnostic monitor:
   * the start times of the first and last activity (blank if none was started),
   * the first and last activity names and the last activity step.
   */
  public final synchronized Map getDiagnosticMap()
  {
    Map diags = new HashMap();
    DateTimeUtils dtu = PRDateTimeUtils.getInstance();
    String oneDate;
    if (mFirstActivityStart == 0)
    {
      oneDate = "";
    }
    else
    {
      oneDate = dtu.formatDateTimeStamp(new Date(mFirstActivityStart));
    }
    diags.put("firstActivityStart", oneDate);

    if (mLastActivityStart == 0)
    {
      oneDate = "";
    }
    else
    {
      oneDate = dtu.formatDateTimeStamp(new Date(mLastActivityStart));
    }
    diags.put("lastActivityStart", oneDate);

    diags.put("firstActivity", mFirstActivityID);
    diags.put("lastActivity", mLastActivityID);
    diags.put("lastStep", mLastActivityStep);

    return diags;
  }

  /**
   * Add an activity, step or rule decision to the activity trace list.
   * The list is allocated at first use. After the contents of the parameter
   * are copied to the array, increment the index of the last used element.
   * If the end is now same as the start, the circular buffer is full and
   * the start must be incremented.
   * <p>
   * Null, empty and "null" strings are ignored.
   *
   * @param aString String entry to be added to the trace list.
   */
  public final synchronized void addTraceElement(String aString)
  {
    if
    (
         (aString == null)
      || aString.equals("")
      || aString.equals("null")
    )
    {
      return;
    }

    // A size of zero disables tracing; a list that was already allocated is left unchanged.
    if (gTraceListSize == 0)
    {
      return; // empty trace list
    }

    // Create the trace list at first use
    if (mTraceList == null)
    {
      // The array keeps the size that was in effect at first use, and later wrap checks compare
      // against the array length, so a later size change does not affect the existing list.
      mTraceList = new String[gTraceListSize];
      mTraceListStart = 0;
      mTraceListEnd = 0;
      mTraceListCnt = 0;
    }
    String useString = (aString == null) ? "" : aString;
    if (useString.length() > gTraceListMaxData)
    {
      // Overlong strings are cut to gTraceListMaxData characters, including the trailing '+'. For
      // example, with a maximum of 5, "abcdefg" becomes "abcd+".
      useString = useString.substring(0, gTraceListMaxData - 1) + '+';
    }

    // Prefix every string with a sequence number so gaps can be detected;
    // the count is reset when the trace list is cleared
    StringBuffer cntBuffer = gLocalStringBufferFactory.acquire(512);
    cntBuffer.append(mTraceListCnt).append(":").append(useString);
    String traceCount = gLocalStringBufferFactory.exchangeForString(cntBuffer);

    // Update the trace array at the next index < max
    mTraceList[mTraceListEnd] = traceCount;
    mTraceListEnd++;
    mTraceListCnt++;

    // Reset the endpoint if it is the same as the size
    if (mTraceListEnd == mTraceList.length)
    {
      mTraceListEnd = 0;
    }

    // Reset the start point if it is now same as end
    if (mTraceListStart == mTraceListEnd)
    {
      // When the buffer is full, start moves to just past end, which drops the oldest entry; after
      // that, start is always end + 1 modulo the size.
      mTraceListStart++;
      if (mTraceListStart == mTraceList.length)
      {
        mTraceListStart = 0;
      }
    }

    if (useString.startsWith("doActivity "))
    {
      if (mFirstActivityStart == 0)
      {
        mFirstActivityStart = System.currentTimeMillis();
        // 11 is the length of "doActivity ", so this is the activity name that follows the prefix.
        mFirstActivityID = useString.substring(11);
      }
      mLastActivityStart = System.currentTimeMillis();
      mLastActivityID = useString.substring(11);
    }
    else if (useString.startsWith("RULE-OBJ-ACTIVITY "))
    {
      mLastActivityStep = useString.substring(18); // text after the "RULE-OBJ-ACTIVITY " prefix
    }
  }

  /**
   * Reset the activity trace list start and end, so that the next message
   * will be in position 0.
   */
  public final synchronized void clearTraceList()
  {
    if (mTraceList != null)
    {
      // Instead of clearing all the old entries, just reset the pointers
      mTraceListStart = 0;
      mTraceListEnd = 0;
    }

    // Also reset any items built from trace elements
    mFirstActivityStart = 0;
    mLastActivityStart = 0;
    mFirstActivityID = "";
    mLastActivityID = "";
    mLastActivityStep = "";

    mTraceListCnt = 0;
  }

  /**
   * Get list of message strings from requestor trace table.
   *
   * @return java.util.List, or null if no trace list was allocated
   */
  public final synchronized List getTraceList()
  {
    List resultList = null;

    if (mTraceList == null)
    {
      resultList = null; // no trace list
    }
    else
    {
      // A start of 0 means the buffer has not wrapped, so only end entries are valid; otherwise
      // the array is full and all of its slots are copied.
      String[] rl = new String[(mTraceListStart == 0) ? mTraceListEnd : mTraceList.length];
      if (mTraceListStart == 0)
      {
        // No wrap-around (0-based array, first element in index 0)
        System.arraycopy(mTraceList, mTraceListStart, rl, 0, mTraceListEnd);
      }
      else
      {
        // Copy first part (mTraceListStart - 1 to end)
        System.arraycopy(mTraceList, mTraceListStart - 1, rl, 0, mTraceList.length - mTraceListStart + 1);
        // Copy rest of part (0 to mTraceListEnd - 1)
        System.arraycopy(mTraceList, 0, rl, mTraceList.length - mTraceListStart + 1, mTraceListEnd);
      }
      // The list is fixed-size and is backed by a fresh copy, so later trace additions do not
      // change it.
      resultList = Arrays.asList(rl);
    }

    return resultList;
  }

  /**
   * Set the trace list size to the specified size (zero or greater).
   * Negative numbers are ignored.
   *
   * @param aSize int new size of list
   */
  public final synchronized void setTraceListSize(int aSize)
  {
    // The new size applies only to a list allocated after this call.
    if (aSize >= 0)
    {
      gTraceListSize = aSize;
    }
  }

  /**
   * Get reference to the HTTPLogger.
   * @return Associated HTTP Logger helper.
   */
  public HTTPLogger getHTTPLogger()
  {
    return mHTTPLogger;
  }

    static Class class$(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class requestorTraceClass;

}//end class RequestorTrace
