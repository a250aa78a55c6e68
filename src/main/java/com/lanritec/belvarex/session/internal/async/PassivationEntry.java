/*
 * Holds one passivation queue entry: the requestor id, thread id, page name and thread access time
 * set by configure, plus a queue time kept apart through its own setter. clear blanks every field
 * so a PassivationEntryFactory product can be filled again. equals and hashCode look only at
 * requestor id, thread id and page name, never at the access time or queue time.
 */
package com.lanritec.belvarex.session.internal.async;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * An entry of the passivation queue, holding the requestor, thread 
 * and page to be passivated
 */
public class PassivationEntry
{

  /**
   * In this class, used only to report a configure call that got a null requestor id.
   */
  static final LogHelper oLifeCycle = new LogHelper("com.lanritec.TRACE.requestor_lifecycle");

  private static final String VERSION =
    ModuleVersion.register("$Id: PassivationEntry.java 154359 2015-09-18 15:16:22Z devauthor $");

  private String mRequestorId;
  private String mThreadId;
  private String mPageName;
  private Long   mThreadAccessTime;
  /**
   * -1 means no queue time has been recorded; clear puts it back to -1, and configure leaves it
   * untouched.
   */
  private long   mTimeAddedToQ = -1;
  
  public String toString()
  {
    return "Req: " + mRequestorId + ", Thread: " + mThreadId + ", Page: " + mPageName + "\n";
  }
  
  /**
   * configure the the instance for each property
   * @param aReqId
   * @param aThreadId
   * @param aPageName
   * @param aThreadAccessTime
   * @return always 0
   */
  public int configure(String aReqId, String aThreadId, String aPageName, Long aThreadAccessTime)
  {
      int size = 0;
      // With a null requestor id, no field is assigned, so the entry keeps whatever values it
      // already held and the call still returns 0.
      if (aReqId == null)
      {        
          oLifeCycle.info("Requestor Id is null, PassivationEntry is not configured");
      }
      else
      {
          mRequestorId = aReqId;
          mThreadId = aThreadId;
          mPageName = aPageName;
          mThreadAccessTime = aThreadAccessTime;
      }
      return size;
  }

  public String getRequestorId()
  {
      return mRequestorId;
  }

  public String getThreadId()
  {
    return mThreadId;
  }

  public String getPageName()
  {
    return mPageName;
  }

  public Long getThreadAccessTime()
  {
      return mThreadAccessTime;
  }

  public void clear()
  {
      mRequestorId = null;
      mThreadId = null;
      mThreadAccessTime = null;
      mPageName = null;
      mTimeAddedToQ = -1;
  }

  public boolean equals(Object aObj)
  {
    // The classes must match exactly, so an instance of a subclass never equals a plain
    // PassivationEntry.
    if (aObj == null || aObj.getClass().equals(getClass()) == false) {
        return false;
    } else {
        PassivationEntry anEntry = (PassivationEntry) aObj;
        if (mRequestorId.equals(anEntry.getRequestorId()) == false) {
            return false;
        } else {
            // When both thread ids are null, page names are ignored: ("R1", null, "A") equals
            // ("R1", null, "B").
            if (null == mThreadId && null == anEntry.getThreadId())
                return true;
            else {
                // If only this entry's thread id is null, none of these branches returns and the
                // result is false.
                if (null != mThreadId) {
                    if (mThreadId.equals(anEntry.getThreadId()) == false) {
                        return false;
                    } else {
                        // Both page names null counts as equal; if this page name is null but the
                        // other's is set, the result is false.
                        if (mPageName == null && null == anEntry.getPageName())
                            return true;
                        else {
                            if (mPageName != null)
                                return mPageName.equals(anEntry.getPageName());
                        }
                    }
                }
            }
        }
    }
    return false;
  }

  public int hashCode()
  {
    // the page name only counts when a thread id is set, matching equals
    return 37 +
           (mRequestorId == null ? 0 : mRequestorId.hashCode()) +
           (mThreadId == null ? 0 : mThreadId.hashCode() +
           (mPageName == null ? 0 : mPageName.hashCode()));
  }

  public long getTimeAddedToQ()
  {
      return mTimeAddedToQ;
  }

  public void setTimeAddedToQ(long aTimeAddedToQ)
  {
      mTimeAddedToQ = aTimeAddedToQ;
  }
}
