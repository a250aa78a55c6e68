package com.lanritec.belvarex.exec.internal.async;

import com.lanritec.belvarex.exec.external.async.IAsyncService;
import com.lanritec.belvarex.exec.external.async.IAsyncServicesManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Asynchronous services factory.
 * This class is used to load the requested services.
 */
public class AsyncServicesFactory
{

  private static final String VERSION = ModuleVersion.register("$Id: AsyncServicesFactory.java 127813 2015-03-12 05:34:35Z SamRivera $");
  /**
   * One shared service instance per service name, kept for the life of the class.
   */
  private static ConcurrentMap<String, IAsyncService> mServices = new ConcurrentHashMap<String, IAsyncService>();
  private static final LogHelper oLog = new LogHelper(AsyncServicesFactory.class);


  /*
   * This method can be synchronized if we want only one service to be created at one point of time.
   * ConcurrentHashMap putIfAbsent method puts the value only if the object is not present in the hash map and
   * returns the object already present or null if nothing is present
   * */
  public static IAsyncService getService(IAsyncServicesManager.Services aService)
  {
    // Fast path: an existing service is returned without creating a new one.
    IAsyncService oService = mServices.get(aService.getServiceName());
    if (oService == null)
    {
      /*
       * The service is not present yet, so a new one is created and put in. Another thread may
       * have put a service in meanwhile, hence putIfAbsent decides which one is returned.
       */
      IAsyncService newService = null;

      switch (aService)
      {
        case ADP_INITIATE:
        case ADP_CANCEL:
          newService = new AsyncDeclarePageService();
          break;
        case ACTIVITY_START:
        case ACTIVITY_CANCEL:
          newService = new AsyncActivityService();
          break;
        case PUSHEVENTS:
          newService = new AsyncChannelService();
          break;
        // An unknown value returns null, and nothing is stored in the map.
        default:
          oLog.error("Invalid Service passed");
          break;
      }
      if (newService != null)
      {
        // putIfAbsent returns the service that is already there, if any. A losing thread drops its
        // own new instance, so all callers get the same one.
        oService = mServices.putIfAbsent(aService.getServiceName(), newService);
        if (oService == null)
        {
          // No other thread put a service first, so the new one is now in the map
          oService = newService;
        }
      }

    }

    return oService;
  }


}
