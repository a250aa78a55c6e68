package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.internal.clipboard.directstream.DirectStreamEnvironmentAdapter;
import com.lanritec.belvarex.exec.external.util.factory.ThreadLocalCharArrayFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ByteArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Standard implementation for Clipboard Environment Adaptation
 *
 */
final class StandardEnvironmentAdapter implements DirectStreamEnvironmentAdapter
{
	
	  /**
	   * RCS artifact
	   **/
	  private static final String VERSION = ModuleVersion.register("$Id: StandardEnvironmentAdapter.java 69724 2013-09-24 19:19:02Z DevUser $");
	  
	  /**
	   * Copyright message
	   **/
	  private static final String COPYRIGHT = "Copyright (c) 2011  Example Systems Inc.";
	  private static final long serialVersionUID = 7526472306722876147L;

	  /**
	   * LogHelper instance for error handling
	   **/
	  private static final LogHelper oLog = new LogHelper(StandardEnvironmentAdapter.class);
	  
	  /**
	   * Character array in thread local storage
	   */
	  private static final ThreadLocalCharArrayFactory oLocalCharArrayFactory = PREngineProvider.getExec().ctorThreadLocalCharArrayFactory("ByteArrayUtil char[]",256); 

	  /**
	   * Shared by every instance and thread, so the map must stay concurrent; callers get the live
	   * map, not a copy.
	   */
	  private static final Map gHashCodeMap = new ConcurrentHashMap<String, Integer>();


	  /**
	   * These "pool" methods do not intern or share anything; each call returns a fresh substring
	   * or String built from the given range.
	   */
	  public String addStringToPool(String aKey, int aBeginIdx, int aEndIdx)
	  {
		  return aKey.substring(aBeginIdx, aEndIdx);		  
	  }

	  public String addStringToPool(StringBuffer aKey, int aBeginIdx, int aEndIdx)
	  {
		  return aKey.substring(aBeginIdx, aEndIdx);
	  }

	  /**
	   * The third argument is a count of characters, not an end index, matching the String(char[],
	   * int, int) constructor.
	   */
	  public String addStringToPool(char[] aKey, int aBeginIdx, int aCount)
	  {
		  return new String (aKey, aBeginIdx, aCount);
	  }
	  
	  /**
	   * Identical to addStringToPool(char[], int, int); a lookup never finds an earlier instance
	   * and always builds a new String.
	   */
	  public String getStringFromPool(char[] aKey, int aBeginIdx, int aCount)
	  {
		  return new String (aKey, aBeginIdx, aCount);
	  }

	  /**
	   * Arrays passed here should have come from acquireByteArray so they go back to the same
	   * factory.
	   */
	  public void release(byte[] aArray)
	  {
		  ByteArrayFactory.release(aArray);
	  }
		  
	  /**
	   * Acquire a new StringBuffer of the requested size from the StringBufferFactory.
	   * The StringBufferFactory expects instances of the StringBuffer to be acquired
	   * from this method.  If an instance of this class is used to derive additional
	   * Strings, then it is necessary to release the StringBuffer after obtaining
	   * the final String.
	   * 
	   * @param aInitialCapacity  Initial size of StringBuffer to be acquired.
	   * 
	   * @return StringBuffer from the global pool
	   */
	  public StringBuffer acquireStringBuffer(int aInitialCapacity)
          {
		  return  StringBufferFactory.acquire(aInitialCapacity);	  
          }

	  /**
	   * In contrast to the acquire method, this method will explicitly release
	   * the StringBuffer and exchange it for a String.
	   * Release the StringBuffer previously acquired using acquireStringBuffer.
	   * 
	   * @return String containing accumulated characters
	   */
	  public String release(StringBuffer aStringBuffer)
	  {
		  return StringBufferFactory.exchangeForString(aStringBuffer);
	  }


	  /**
	   * Acquire an available char[] or create a new one if none available.
	   *
	   * @param aSize  minimum size of the char[].
	   *
	   * @return char[]
	   *
	   * @see release()
	   */
	  public char[] acquireCharArray(int aSize)
	  {
	    // The char[] factory is thread-local, so an array must be released on the thread that
	    // acquired it.
	    return oLocalCharArrayFactory.acquire(aSize);
	  }

	  /**
	   * Acquire an available byte[] or create a new one if none available.
	   *
	   * @param aSize  minimum size of the byte[].
	   *
	   * @return byte[]
	   *
	   * @see release()
	   */
	  public byte[] acquireByteArray(int aSize)
	  {
	    return ByteArrayFactory.acquire(aSize);
	  }

	  /**
	   * Release a char[].
	   *
	   * @param aCharArray  array to be returned to the factory.
	   *
	   * @see acquireCharArray()
	   */
	  public void release(char[] aCharArray)
	  {
	    oLocalCharArrayFactory.release(aCharArray);
	  }

	  
	  public void logError(String aMsg)
	  {
		  oLog.error(aMsg);
	  }
	  public void logError(String aMsg, Throwable aException)
	  {
		  oLog.error(aMsg, aException);
	  }
	  	  
	  public void logWarning(String aMsg)
	  {
		  oLog.warn(aMsg);
	  }

	  public void logDebug(String aMsg)
	  {
		  oLog.debug(aMsg);
	  }

	  /**
	   * Returns the shared static map itself; changes made by one caller are seen by all.
	   */
	  public Map getHashCodeMap()
	  {
		  return gHashCodeMap;
	  }
	    
	}
