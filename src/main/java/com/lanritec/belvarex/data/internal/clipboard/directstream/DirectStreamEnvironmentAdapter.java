package com.lanritec.belvarex.data.internal.clipboard.directstream;

import java.io.Serializable;
import java.util.Map;

/**
 * Environment services (string pooling, buffer reuse and logging) used by the
 * direct stream classes.
 */
public interface DirectStreamEnvironmentAdapter extends Serializable
{
  /**
   * This method adds a String to the StringPool.
   * @param aString the string to add to the StringPool
   * @return the string that existed in the StringPool or the newly
   *         added string.
   */
  public String addStringToPool(String aString, int aOffset, int aLength);

  /**
   * This method adds a String to the StringPool.
   * @param aBuf the chars to construct a string from
   * @return the string that existed in the StringPool or the newly
   *         added string.
   */
  public String addStringToPool(StringBuffer aBuf, int aOffset, int aLength);


  /**
   * This method adds a String to the StringPool.
   * @param aBuf the chars to construct a string from
   * @return the string that existed in the StringPool or the newly
   *         added string.
   */
  public String addStringToPool(char[] aBuf, int aOffset, int aLength);

  /**
   * This method returns a String from the StringPool.
   * @param aBuf the chars to construct a string from
   * @return the string from the StringPool
   */
  public String getStringFromPool(char[] aBuf, int aOffset, int aLength);

  /**
   * Releases the specified byte array so it may be reused.
   */
  public void release(byte aByteArray[]);

  /**
   * Returns a buffer for temporary storage of a string.
   */
  public StringBuffer acquireStringBuffer(int aCapacity);

  /**
   * Returns the string in a buffer and releases the buffer.
   */
  public String release(StringBuffer aBuf);

  /**
   * Returns a temporary byte array of at least aCapacity bytes.
   */
  public byte[] acquireByteArray(int aCapacity);

  /**
   * Returns a temporary char array of at least aCapacity chars.
   */
  public char[] acquireCharArray(int aCapacity);
  
  /**
   * Releases the specified char array so it may be reused.
   */
  public void release(char aCharArray[]);
  
  /**
   * Logs a message with "error" severity.
   */
  public void   logError(String aMsg);
  
  /**
   * Logs a message with "error" severity and a stack trace of the specified exception.
   */
  public void   logError(String aMsg, Throwable aEx);

  /**
   * Logs a message with "warning" severity.
   */
  public void   logWarning(String aMsg);

  /**
   * Logs a message with "debug" severity.
   */
  public void   logDebug(String aMsg);

  /**
   * @return the map of hash codes held by this environment.
   */
  public Map getHashCodeMap();
}
