/*
 * Collects the fields of one consolidated rule assembly log event and renders them as a single
 * '|'-separated line. A caller sets the fields, calls startPAL before the timed work and
 * finishAndGetString after it. init clears the per-event fields between events of one operation.
 * releaseResources drops the entry copy and the keys when no line is written. The requestor id is
 * fixed at construction.
 */
package com.lanritec.belvarex.generation.internal.cache;

import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.cache.RAEntryBase;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One line of the consolidated rule assembly log: where in the cache it was written, whether
 * it records an assembly or an invalidation and why, the cache and entry concerned, the rule
 * whose change caused an invalidation, and the time from startPAL to finishAndGetString. Made
 * only when the consolidated log is enabled for debug; init() readies it for the next event
 * of the same operation.
 */
public class RACommonLog
{
  private final String mRequestorId;
  private String mYouAreHere;
  private String mAssembleOrInvalidate;
  private String mReason;
  private String mCache;
  private String mFUA;
  private List<String> mKeys;
  private String mRuleCausingInvalidation;
  private Map<String, String> mEntry = new LinkedHashMap<String, String>();
  private long mStartNanos = -1L;

  public RACommonLog(String aYouAreHere)
  {
    this(ThreadContainer.get(), aYouAreHere);
  }

  public RACommonLog(PRThread aThread, String aYouAreHere)
  {
    // The id is read only once, so a log reused across events keeps the requestor of the thread it
    // was made on. Without a thread or a requestor the id is na.
    mRequestorId = (aThread == null || aThread.getRequestor() == null) ? "na" : aThread.getRequestor().getId();
    mYouAreHere = aYouAreHere;
  }

  public void setYouAreHere(String aYouAreHere) { mYouAreHere = aYouAreHere; }

  /** "assem" for an assembly, "inval-mru" or "inval-pulse" for an entry dropped */
  public void setAssembleOrInvalidate(String aAssembleOrInvalidate) { mAssembleOrInvalidate = aAssembleOrInvalidate; }

  public void setReason(String aReason) { mReason = aReason; }

  public void setCache(String aCache) { mCache = aCache; }

  public void setRuleCausingInvalidation(String aRule) { mRuleCausingInvalidation = aRule; }

  public void setKeys(List<String> aKeys) { mKeys = aKeys; }

  public void setFUA(Assembler aFUA)
  {
    // Only the assembler's Java name is kept, not the assembler itself.
    mFUA = (aFUA == null) ? null : aFUA.getJavaName();
  }

  /** the entry the event concerns */
  public void setEntry(RAEntryBase aEntry)
  {
    captureEntryInMap(aEntry);
  }

  /**
   * Copies what the log shows of the entry, so the line can still be written after the entry
   * has been dropped.
   */
  public void captureEntryInMap(RAEntryBase aEntry)
  {
    // Cleared first, so a null entry leaves no values from an earlier entry behind.
    mEntry.clear();
    if (aEntry != null)
    {
      mEntry.put("key", aEntry.getEntryKey());
      mEntry.put("type", aEntry.getEntryType());
      mEntry.put("class", aEntry.getAssembledClassName());
      // The use count is copied as text at capture time, so it does not follow later uses of the
      // entry.
      mEntry.put("uses", String.valueOf(aEntry.getUseCount()));
    }
  }

  /** starts timing the event */
  public void startPAL()
  {
    mStartNanos = System.nanoTime();
  }

  /** readies the log for the next event: what concerned the last one is cleared */
  public void init()
  {
    // Location, reason, assembler and keys survive init, since they describe the operation rather
    // than the single event.
    mAssembleOrInvalidate = null;
    mCache = null;
    mRuleCausingInvalidation = null;
    mEntry.clear();
    mStartNanos = -1L;
  }

  /** lets go of what the log holds, when the line is not written */
  public void releaseResources()
  {
    mEntry.clear();
    mKeys = null;
  }

  /**
   * The log line, fields separated by '|'; the elapsed milliseconds stand last, empty when
   * startPAL was not called.
   */
  public String finishAndGetString()
  {
    // The elapsed time is nanoseconds divided by 1e6, so 2,500,000 ns prints as 2.5. A start value
    // of -1, set by the field initializer and by init, means timing was not started.
    String elapsed = (mStartNanos < 0) ? "" : String.valueOf((System.nanoTime() - mStartNanos) / 1000000.0);
    // The line is RA followed by thirteen fields. Empty values still take their slot, so field
    // positions never shift. Keys are joined with commas.
    StringBuilder line = new StringBuilder(256).append("RA|");
    line.append(field(mYouAreHere)).append('|')
        .append(field(mAssembleOrInvalidate)).append('|')
        .append(field(mReason)).append('|')
        .append(field(mCache)).append('|')
        .append(mRequestorId).append('|')
        .append(field(mFUA)).append('|')
        .append(mKeys == null ? "" : String.join(",", mKeys)).append('|')
        .append(field(mEntry.get("key"))).append('|')
        .append(field(mEntry.get("type"))).append('|')
        .append(field(mEntry.get("class"))).append('|')
        .append(field(mEntry.get("uses"))).append('|')
        .append(field(mRuleCausingInvalidation)).append('|')
        .append(elapsed);
    return line.toString();
  }

  private static String field(String aValue)
  {
    return (aValue == null) ? "" : aValue;
  }
}
