package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.bootstrap.util.VicariousThreadLocal;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Uses a thread local variable to store an instance of a StringBuilder.
 * The builder is reset via setLength() before it is handed out or after its
 * contents are exchanged for a String.  If a returned builder has grown beyond
 * the default capacity, exchangeForString() replaces the thread local instance
 * with a fresh one.
 */

public class StringBuilderThreadLocalContainer
  {
    private static final String VERSION = ModuleVersion.register("$Id: StringBuilderThreadLocalContainer.java 79395 2014-01-24 08:09:40Z CaseyFrost $");
    
    //  attributes
    private static final LogHelper oLog = new LogHelper(StringBuilderThreadLocalContainer.class);
    
    private static final int BUFFER_SIZE = 1024*4;
    
    /**
     * One builder per thread, created with BUFFER_SIZE capacity on the first get() in that thread.
     */
    private static VicariousThreadLocal<StringBuilder> mTlSb =
      new VicariousThreadLocal<StringBuilder>()
      {
        @Override
            protected StringBuilder initialValue()
              {
                return new StringBuilder(BUFFER_SIZE);
              }
      };
    
    //
    //  public static methods
    //
    
    //  Note: the int param is not used, just in place to be symmetric with nonpooled version.
    
    public static final StringBuilder acquire(int capacity)
      {
        StringBuilder sb = mTlSb.get();
        if (sb.length() > 0)
          {
            // Growing to length 1 and then to 0 clears the contents without shrinking the
            // capacity.
            sb.setLength(1);
            sb.setLength(0);
          }
        
        return sb;
      }
    
    //  Checks capacity implying if the buffer grew the assumption is that
    //  it's going to grow again. 
    
    public static final String exchangeForString(StringBuilder sb)
      {
        // Check for (re)initialization
        if (sb.capacity() != BUFFER_SIZE)
          {
            if (oLog.isInfoEnabled())
              {
                oLog.info("StringBuilderContainer - returned buffer <> " + BUFFER_SIZE + " (" + 
                            sb.capacity() + ") really used (" + sb.length() + ")");
              }
            
            mTlSb.set(new StringBuilder(BUFFER_SIZE));
          }

        // The String is copied out before the reset below, which would otherwise wipe the
        // contents.
        String s = sb.substring(0, sb.length());
        
        sb.setLength(1);
        sb.setLength(0);
        
        return s;
      }
    
    public static final void release(StringBuilder sb)
      {
        sb.setLength(1);
        sb.setLength(0);
      }
  }
