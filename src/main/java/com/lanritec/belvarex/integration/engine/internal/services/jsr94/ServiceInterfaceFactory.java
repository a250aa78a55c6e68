package com.lanritec.belvarex.integration.engine.internal.services.jsr94;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This class returns a handler to implementation classes. For this version of BelvaRex, we will only return the handler for the JSR94 service provider
 */

public class ServiceInterfaceFactory
{
  private static final String VERSION = ModuleVersion.register("$Id: ServiceInterfaceFactory.java 151394 2015-08-31 18:40:50Z DevUserThree $");
  public final static int PEGA_SYS = 1;                             //For BelvaRex-based services
  /**
   * Created once when the class loads, so every caller gets the same instance.
   */
  private static PRServiceHelper mPRServiceHelper = new PRServiceHelper();

  private static final LogHelper oLog = new LogHelper( ServiceInterfaceFactory.class );


  /**
   * Returns the one shared PRServiceHelper when aProviderType is PEGA_SYS, and null for any other
   * value, so callers must check for null.
   */
  public static ServiceHelper getServiceHelper(int aProviderType)
  {
    if (oLog.isDebugEnabled())
    {
      oLog.debug("getServiceHelper() -- Start");
    }

    if (aProviderType == PEGA_SYS)
    {
      /*
       * The PR JSR94 Service Helper is shared by all threads and not used without
       * being first fully initialized. No need to lock with synchronize block.
       */
      if (oLog.isInfoEnabled())
      {
        oLog.info("PRServiceHelper is supplied to client");
      }
      return mPRServiceHelper;
    }

    // Reached only for a provider type that is not handled; the End line is never logged on the
    // PEGA_SYS path.
    if (oLog.isDebugEnabled())
    {
      oLog.debug("getServiceHelper() -- End");
    }
    
    return null;
  }
}
