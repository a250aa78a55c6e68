/*
 * Serves the direct stream readers with plain allocations and java.util.logging output. Every pool
 * call builds a new String, StringBuffer or array, and the release calls keep nothing. Errors,
 * warnings and debug messages map to SEVERE, WARNING and FINE. The only state is a static hash
 * code map, returned to every caller.
 */
package com.lanritec.belvarex.data.udf.directstreamreader;

import com.lanritec.belvarex.data.internal.clipboard.directstream.DirectStreamEnvironmentAdapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The environment of the direct stream readers outside the engine (in the database or in the
 * deploy tools): strings and buffers are plain new objects, with no pooling and nothing to hand
 * back on release, and messages go to java.util.logging.
 */
public class BasicEnvironmentAdapter implements DirectStreamEnvironmentAdapter
{
  private static final long serialVersionUID = 1L;

  private static final Logger oLog = Logger.getLogger(BasicEnvironmentAdapter.class.getName());

  /**
   * Static, so every adapter instance and every caller of getHashCodeMap shares this one
   * concurrent map.
   */
  private static final Map<String, Integer> gHashCodeMap = new ConcurrentHashMap<String, Integer>();

  /** The characters from aBeginIdx up to (not including) aEndIdx. */
  public String addStringToPool(String aKey, int aBeginIdx, int aEndIdx)
  {
    return aKey.substring(aBeginIdx, aEndIdx);
  }

  /** The characters from aBeginIdx up to (not including) aEndIdx. */
  public String addStringToPool(StringBuffer aKey, int aBeginIdx, int aEndIdx)
  {
    return aKey.substring(aBeginIdx, aEndIdx);
  }

  /**
   * Unlike the two overloads above, the third argument is a count, not an end index: (aKey, 2, 2)
   * takes chars 2 and 3.
   */
  public String addStringToPool(char[] aKey, int aBeginIdx, int aCount)
  {
    return new String(aKey, aBeginIdx, aCount);
  }

  /**
   * Builds a new String on every call, the same as addStringToPool, because nothing is pooled to
   * look up.
   */
  public String getStringFromPool(char[] aKey, int aBeginIdx, int aCount)
  {
    return new String(aKey, aBeginIdx, aCount);
  }

  public void release(byte[] aArray)
  {
    // Not pooled: the array is left to the garbage collector.
  }

  public StringBuffer acquireStringBuffer(int aInitialCapacity)
  {
    return new StringBuffer(aInitialCapacity);
  }

  /**
   * Gives back the buffer's contents as a String; the buffer itself is not kept for reuse.
   */
  public String release(StringBuffer aStringBuffer)
  {
    return aStringBuffer.toString();
  }

  public byte[] acquireByteArray(int aSize)
  {
    return new byte[aSize];
  }

  public char[] acquireCharArray(int aSize)
  {
    return new char[aSize];
  }

  public void release(char[] aCharArray)
  {
    // Not pooled: the array is left to the garbage collector.
  }

  public void logError(String aMsg)
  {
    oLog.severe(aMsg);
  }

  public void logError(String aMsg, Throwable aException)
  {
    oLog.log(Level.SEVERE, aMsg, aException);
  }

  public void logWarning(String aMsg)
  {
    oLog.warning(aMsg);
  }

  /**
   * Written at FINE, so it shows only when the logger's level is FINE or lower.
   */
  public void logDebug(String aMsg)
  {
    oLog.fine(aMsg);
  }

  public Map getHashCodeMap()
  {
    return gHashCodeMap;
  }
}
