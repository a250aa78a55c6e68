package com.lanritec.belvarex.cluster.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRDistributedMap;

import java.util.concurrent.ConcurrentMap;

/**
 * 
 * Helper class for internal use by the PRDistributedObjectManager implementations
 * .
 * 
 */
public class DistributedObjectManagerHelper
{
  static private final String VERSION = ModuleVersion.register("$Id$");

  /**
   * Cleans object from internal node cache
   * @param aDmapName - name of the distributed map
   * @param mDistributedMaps - map of distributedMaps from the requesting DistributedObjectManager using this helper
   * @param aLogHelper - LogHelper instance using the logger instance for the requesting DistributedObjectManager using this helper 
   */
  public void cleanObjectFromCache(Object aDmapName, ConcurrentMap<String, PRDistributedMap> mDistributedMaps, LogHelper aLogHelper)
  {
    // A null map or a null name is ignored without logging; only a name that is missing from the
    // cache is reported.
    if(mDistributedMaps == null || aDmapName == null)
    {
      return;
    }
    
    // A name missing from the cache is an expected case (the destroy event can refer to a map this
    // node never cached), so it is only logged at debug level.
    if (mDistributedMaps.containsKey(aDmapName))
    {
      mDistributedMaps.remove(aDmapName);
    }
    else
    {
      if (aLogHelper != null && aLogHelper.isDebugEnabled())
      {
        aLogHelper.debug(String.format("Received destroy event on a distributed object <%s>, but it is not present in local cache.", aDmapName));
      }
    }
  }
}
