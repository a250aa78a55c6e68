package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.bootstrap.util.VicariousThreadLocal;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Keeps one StringBuilder per thread for reuse.  A returned buffer whose
 * capacity has changed is replaced by a new 4K one.
 * 
 */
public class StringBuilderThreadLocalContainer
{
  /*=======================================*/
  /*    Static Constants and Variables     */
  /*=======================================*/
  public static final String COPYRIGHT = "Copyright (c) 2012  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: StringBuilderThreadLocalContainer.java 0 2019-10-10 14:59:45Z - $");

  /*=======================================*/
  /*           Private Constants           */
  /*=======================================*/
  private static final LogHelper oLog = new LogHelper(StringBuilderThreadLocalContainer.class);
  /**
   * Returned buffers whose capacity differs from this are replaced, so each thread keeps at most
   * one 4096 character buffer.
   */
  private static final int BUFFER_SIZE = 4096;

  /*=======================================*/
  /*             Static Variables          */
  /*=======================================*/
  private static VicariousThreadLocal<StringBuilder> mTlSb = new VicariousThreadLocal<StringBuilder>() {
    protected StringBuilder initialValue()
    {
      return new StringBuilder(BUFFER_SIZE);
    }
  };


  /*=======================================*/
  /*             Public Methods            */
  /*=======================================*/
  /**
   * Gets the thread local StringBuilder, cleared
   * @return - the thread local stringBuilder
   */
  public static final StringBuilder acquire(int capacity)
  {
    StringBuilder sb = mTlSb.get();
    // Length 1 then 0 clears the contents while keeping the existing array.
    if (sb.length() > 0) {  
      sb.setLength(1);
      sb.setLength(0);
    }
    return sb;
  }
  
  /**
   *
   * @param sb - the stringBuilder whose contents are returned; it is cleared afterwards
   */
  public static final String exchangeForString(StringBuilder sb) 
  {
    if (sb.capacity() != BUFFER_SIZE) {
      if (oLog.isInfoEnabled()) {
        oLog.info("StringBuilderContainer - returned buffer <> "+BUFFER_SIZE+" ("+sb.capacity()+") really used ("+sb.length()+")");
      }
      // The thread slot gets a new builder, but the old one is still cleared below and returned to
      // the caller's reference.
      mTlSb.set(new StringBuilder(BUFFER_SIZE));
    }
    // The string is taken before clearing; clearing first would return an empty string.
    String s = sb.substring(0, sb.length());
    sb.setLength(1);
    sb.setLength(0);
    return s;
    
  }
  
  /**
   * Clears a thread local StringBuilder
   * @param - the stringBuilder to be cleared
   */
  public static final void release(StringBuilder sb) 
  {
    sb.setLength(1);
    sb.setLength(0);
  }
}
