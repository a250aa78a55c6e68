/*
 * Hands out one shared IAsyncService per service name and creates it on first request. The enum
 * value picks the implementation: both ADP values give an AsyncDeclarePageService, both activity
 * values an AsyncActivityService and PUSHEVENTS an AsyncChannelService. Any other value is logged
 * and yields null.
 */
package com.lanritec.belvarex.exec.internal.async;

import com.lanritec.belvarex.exec.external.async.IAsyncService;
import com.lanritec.belvarex.exec.external.async.IAsyncServicesManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 
 *  This Factory should be used to get access to allowed services in AsyncServices[Manager]
 * 
 *
 */
public class AsyncServicesFactory
{

  public static final String    VERSION = ModuleVersion.register("$Id: AsyncServicesFactory.java 0 2019-10-10 14:58:58Z - $");

  
  private static ConcurrentMap<String, IAsyncService>      mServices = new ConcurrentHashMap<String, IAsyncService>();
  private static final LogHelper oLog = new LogHelper(AsyncServicesFactory.class);
  
  public static IAsyncService getService(IAsyncServicesManager.Services aService)
  {
    
    IAsyncService serviceToUse  = mServices.get(aService.getServiceName()); 
    
    if (serviceToUse == null)
    {
      // Make a new one
      IAsyncService newServiceInstance  = null;
      switch (aService)
      {
        case ADP_INITIATE:              
        case ADP_CANCEL:
          newServiceInstance = new AsyncDeclarePageService();
          break;
        case ACTIVITY_START:
        case ACTIVITY_CANCEL:
          newServiceInstance = new AsyncActivityService();
          break;
        case PUSHEVENTS:
          newServiceInstance = new AsyncChannelService();
          break;
        default: oLog.error("Invalid Service passed"); break;
      }
        
      if (newServiceInstance != null)
      {
        // Two callers may both miss and build instances; putIfAbsent keeps the first one stored
        // and returns it to the other caller, so every caller gets the same object for a name.
        serviceToUse = mServices.putIfAbsent(aService.getServiceName(), newServiceInstance);
        if (serviceToUse == null)
        {
          serviceToUse = newServiceInstance;
        }
      }
    }
    
    return serviceToUse;
  }

  
}
