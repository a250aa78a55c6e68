/*
 * Keeps three bounded per-requestor trace logs plus activity timestamps used for diagnostics.
 * addTraceElement writes into a fixed ring array. While writing, it notes the first and last
 * "doActivity " entries and the last "RULE-OBJ-ACTIVITY " entry, which getDiagnosticMap formats
 * and clearTraceList resets. The RR and sync traces are lists that drop their oldest entry when
 * full. Each store is allocated on first add, so its getter returns null until then.
 */
package com.lanritec.belvarex.engine.context.base;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.util.HTTPLogger;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class RequestorTrace extends RequestorPassivation
{

  public static final String COPYRIGHT = "Copyright (c) 2005  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: RequestorTrace.java,v 1.6 2006/04/26 21:10:51 jdoe Exp $");

  public final String getLastInputForDiagnostic()
  {
    return mLastInputForDiag;
  }

  public final void setLastInputForDiagnostic(String aLastCommand)
  {
    mLastInputForDiag = aLastCommand;
  }

  /**
   * A zero timestamp, meaning no activity since creation or the last clear, is reported as an
   * empty string. Activity values are the whole trace strings, prefix included.
   */
  public final synchronized Map getDiagnosticMap()
  {
    Map diags = new HashMap();
    DateTimeUtils dtu = PRDateTimeUtils.getInstance();
    String oneDate;
    if (mFirstActivityStart == 0L)
    {
      oneDate = "";
    }
    else
    {
      oneDate = dtu.formatDateTimeStamp(new Date(mFirstActivityStart));
    }
    diags.put("firstActivityStart", oneDate);
    if (mLastActivityStart == 0L)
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

  public final synchronized void addTraceElement(String aString)
  {
    if (gTraceListSize == 0)
    {
      return;
    }

    if (mTraceList == null)
    {
      mTraceList = new String[gTraceListSize];
      mTraceListStart = 0;
      mTraceListEnd = 0;
    }

    String useString = aString == null ? "" : aString;
    if (useString.length() > gTraceListMaxData)
    {
      useString = useString.substring(0, gTraceListMaxData);
    }

    // Uses the array length, not gTraceListSize, so changing the size after allocation leaves the
    // existing buffer as it is.
    mTraceList[mTraceListEnd] = useString;
    mTraceListEnd++;
    if (mTraceListEnd == mTraceList.length)
    {
      mTraceListEnd = 0;
    }

    // When the end catches the start, the oldest slot is dropped, so the ring holds at most length
    // - 1 entries. With length 3, adding A, B and C leaves end 0 and start 1, and B and C stay
    // readable.
    if (mTraceListStart == mTraceListEnd)
    {
      mTraceListStart++;
      if (mTraceListStart == mTraceList.length)
      {
        mTraceListStart = 0;
      }
    }

    if (useString.startsWith("doActivity "))
    {
      // The first activity is recorded once and stays until clearTraceList zeroes its start time.
      if (mFirstActivityStart == 0L)
      {
        mFirstActivityStart = System.currentTimeMillis();
        mFirstActivityID = useString;
      }
      mLastActivityStart = System.currentTimeMillis();
      mLastActivityID = useString;
    }
    else if (useString.startsWith("RULE-OBJ-ACTIVITY "))
    {
      mLastActivityStep = useString;
    }
  }

  /**
   * Only the indices are reset; the array and its old strings stay, but they are no longer
   * readable.
   */
  public final synchronized void clearTraceList()
  {
    if (mTraceList != null)
    {
      mTraceListStart = 0;
      mTraceListEnd = 0;
    }

    mFirstActivityStart = 0L;
    mLastActivityStart = 0L;
    mFirstActivityID = "";
    mLastActivityID = "";
    mLastActivityStep = "";
  }

  public final synchronized List getTraceList()
  {
    if (mTraceList != null)
    {
      // Walks from start to end and wraps at the array length, so entries come back oldest first.
      ArrayList alResult = new ArrayList(mTraceList.length);
      while (mTraceListStart != mTraceListEnd)
      {
        alResult.add(mTraceList[mTraceListStart]);
        mTraceListStart++;
        if (mTraceListStart == mTraceList.length)
        {
          mTraceListStart = 0;
        }
      }

      return alResult;
    }
    else
    {
      return null;
    }
  }

  public final synchronized void setTraceListSize(int aSize)
  {
    if (aSize >= 0)
    {
      gTraceListSize = aSize;
    }
  }

  public final synchronized void addRRTraceElement(int aLen, String aString)
  {
    if (gRRTraceListSize == 0)
    {
      return;
    }

    if (mRRTraceList == null)
    {
      mRRTraceList = new ArrayList(gRRTraceListSize);
    }

    // Drops at most one entry per add, so a list of 10 whose limit is cut to 5 stays at 10.
    if (mRRTraceList.size() >= gRRTraceListSize)
    {
      mRRTraceList.remove(0);
    }

    // The string is cut before the prefix is added, so an entry can exceed gTraceListMaxData. With
    // aLen 42 and "abc" the entry is "(42) abc"; a negative aLen adds no prefix.
    String useString = aString == null ? "" : aString.length() > gTraceListMaxData ? aString.substring(0, gTraceListMaxData) : aString;
    if (aLen >= 0)
    {
      StringBuffer rrTraceBuilder = StringBufferFactory.acquire(512);
      rrTraceBuilder.append('(').append(aLen).append(") ");
      rrTraceBuilder.append(useString);
      useString = StringBufferFactory.exchangeForString(rrTraceBuilder);
    }

    mRRTraceList.add(useString);
  }

  public final synchronized void clearRRTraceList()
  {
    if (mRRTraceList != null)
    {
      mRRTraceList.clear();
    }
  }

  public final synchronized List getRRTraceList()
  {
    if (mRRTraceList != null)
    {
      // Returns a copy, so callers cannot change the stored list and do not see later adds.
      return new ArrayList(mRRTraceList);
    }
    else
    {
      return null;
    }
  }

  public final synchronized void setRRTraceListSize(int aSize)
  {
    if (aSize >= 0)
    {
      gRRTraceListSize = aSize;
    }
  }

  public final synchronized void addSyncTraceElement(String aString)
  {
    if (gSyncTraceListSize <= 0)
    {
      return;
    }

    if (mSyncTraceList == null)
    {
      mSyncTraceList = new LinkedList();
    }

    // Removing from the head of a LinkedList takes constant time.
    if (mSyncTraceList.size() >= gSyncTraceListSize)
    {
      mSyncTraceList.remove(0);
    }

    String useString = aString == null ? "" : aString;
    if (useString.length() > gTraceListMaxData)
    {
      useString = useString.substring(0, gTraceListMaxData);
    }

    mSyncTraceList.add(useString);
  }

  public final synchronized void clearSyncTraceList()
  {
    if (mSyncTraceList != null)
    {
      mSyncTraceList.clear();
    }
  }

  public final synchronized List getSyncTraceList()
  {
    if (mSyncTraceList != null)
    {
      return new ArrayList(mSyncTraceList);
    }
    else
    {
      return null;
    }
  }

  /**
   * Zero is rejected along with negatives, so unlike the other two size setters this one cannot
   * switch its trace off.
   */
  public final synchronized void setSyncTraceListSize(int aSize)
  {
    if (aSize > 0)
    {
      gSyncTraceListSize = aSize;
    }
  }
  
  public HTTPLogger getHTTPLogger() {
	  	return mHTTPLogger;
  }
}
