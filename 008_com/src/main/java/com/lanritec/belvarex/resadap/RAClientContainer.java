/*
 * Keeps one RAClient in a holder that the log messages tie to the current thread. get creates the
 * client lazily, peek and put read and replace it without side effects, and cleanup detaches it
 * before releasing it.
 */
package com.lanritec.belvarex.resadap;

import com.lanritec.belvarex.bootstrap.util.VicariousThreadLocal;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class RAClientContainer
{
  private static final String VERSION = ModuleVersion.register("$Id: RAClientContainer.java 31 2009-06-24 13:38:04Z kplum $");
  private static final LogHelper oLog = new LogHelper(RAClientContainer.class);
  private static VicariousThreadLocal mThread = new VicariousThreadLocal();

  /**
   * Creates and stores a client only when none is held, so repeated calls return the same instance
   * until cleanup or put replaces it.
   */
  public static final RAClient get()
    throws Exception
  {
      RAClient racHandle = (RAClient)mThread.get();
            if (racHandle == null)
      {
              oLog.debug("Establishing new RAClient");
  
              racHandle = new RAClient();
  
              mThread.set(racHandle);
      }
      return racHandle;
  }

  /**
   * Unlike get, never creates a client and may return null.
   */
  public static RAClient peek()
  {
      RAClient racHandle = (RAClient)mThread.get();
            return racHandle;
  }

  public static void put(RAClient aHandle)
  {
      mThread.set(aHandle);
  }

  public static final void cleanup()
    throws Exception
  {
      RAClient racHandle = (RAClient)mThread.get();
            if (racHandle != null)
      {
              oLog.debug("Removing RAClient associated with this thread");
              // The holder is cleared before racHandle.cleanup runs, so a later get builds a fresh
              // client even if that cleanup throws.
              mThread.set(null);
                          racHandle.cleanup();
      }
  }
}
