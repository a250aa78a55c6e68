package com.lanritec.belvarex.data.internal.lock;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.embedded.EmbeddedEnvironment;
import com.lanritec.belvarex.pub.context.ClusterState;
import com.lanritec.belvarex.pub.context.PRCluster;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.platform.datagrid.map.DistributedMap;
import com.lanritec.platform.environment.Duration;
import com.lanritec.platform.modules.PRModulesProvider;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

/**
 * Utils for System wide Lock (Lock on SYS_LOCKS table). Uses a lock on a fixed key of a DistributedMap (HazelCast
 * based) to indicate the status of the lock on SYS_LOCKS table.
 * 
 */
public class LockUtils
{
  private static final String VERSION = ModuleVersion.register("$Id: LockUtils.java 203443 2016-07-14 09:34:06Z jdoe $");
  
  static final LogHelper oLog = new LogHelper(LockUtils.class);
  
  protected static final String DEFAULT = "default";
  protected static final String PR_SYS_LOCKS_TABLE_LOCK_MAP_ENTRY_KEY = "PR_SYS_LOCKS_TABLE_LOCK_MAP_ENTRY_KEY";
  
  private LockUtils()
  {
    // No instances, Private ctor to prevent default
  }

  /**
   * Attempts to acquire lock which corresponds to lock on SYS_LOCKS table, by locking the key
   * 'PR_SYS_LOCKS_TABLE_LOCK_MAP_ENTRY_KEY' in the DistributedMap.
   * 
   * @return returns true if it was able to acquire lock, false otherwise
   */
  public static boolean getLockOnSysLocksTable()
  {
    // Only a cluster that reports CLUSTER_STATE_UP is used; with no cluster or any other state
    // this returns false without touching the map, so callers must treat false as "not acquired".
    PRCluster cluster = PREngineProvider.getCluster().getInstance();
    if(cluster != null && cluster.getState() == ClusterState.CLUSTER_STATE_UP)
    {
      // The same map name and value type are used by release and wait, so all three see the lock
      // on the one fixed key.
      DistributedMap<String, PRSysLockTableLock> lockMap = PRModulesProvider.get().getDistributedMapController()
          .getOrCreateDistributedMap(DEFAULT, PRSysLockTableLock.class, -1);
      return getLockUsingLockMap(lockMap);
    }
    return false;
  }
 
  /*
   * Acquires the lock on the given DistributeMap lockMap
   */
  static boolean getLockUsingLockMap(DistributedMap<String, PRSysLockTableLock> lockMap)
  {
       boolean lockAcquired = false;
       try
       {
         // tryLock does not wait; it returns false at once when another holder has the key.
         lockAcquired = lockMap.tryLock(PR_SYS_LOCKS_TABLE_LOCK_MAP_ENTRY_KEY);
         if(lockAcquired && oLog.isDebugEnabled())
         {
           oLog.debug("Acquired lock on " + lockMap.getMapName() + " for key " + PR_SYS_LOCKS_TABLE_LOCK_MAP_ENTRY_KEY);
         }
       }
       catch (Exception e)
       {
         if(oLog.isDebugEnabled())
         {
           oLog.debug("Exception occured while trying to acquire lock on " + lockMap.getMapName() + " for key "
               + PR_SYS_LOCKS_TABLE_LOCK_MAP_ENTRY_KEY, e);
         }
       } 
       return lockAcquired;
  }
  
  /**
   * Releases the acquired lock on DistributedMap.<br>
   * 
   */
  public static void releaseLockOnSysLocksTable()
  {
    PRCluster cluster = PREngineProvider.getCluster().getInstance();
    if(cluster != null && cluster.getState() == ClusterState.CLUSTER_STATE_UP)
    {
      DistributedMap<String, PRSysLockTableLock> lockMap = PRModulesProvider.get().getDistributedMapController()
          .getOrCreateDistributedMap(DEFAULT, PRSysLockTableLock.class, -1);
      releaseLockUsingLockMap(lockMap);
    }
  }
  
  /*
   * Releases the acquired lock on DistributeMap lockMap
   */
  static void releaseLockUsingLockMap(DistributedMap<String, PRSysLockTableLock> lockMap)
  {
    try
    {
      // Unlock is attempted only while the key is locked; when it is not locked, nothing is done.
      if(lockMap.isLocked(PR_SYS_LOCKS_TABLE_LOCK_MAP_ENTRY_KEY))
      {
        if(oLog.isDebugEnabled())
        {
          oLog.debug("Releasing lock on " + lockMap.getMapName() + " for key " + PR_SYS_LOCKS_TABLE_LOCK_MAP_ENTRY_KEY);
        }
        lockMap.unlock(PR_SYS_LOCKS_TABLE_LOCK_MAP_ENTRY_KEY);           
      }
    }
    catch (Exception e)
    {
      if(oLog.isDebugEnabled())
      {
        // Failures during release are logged at debug level only and never reach the caller.
        oLog.debug("Exception occured while trying to release lock on " + lockMap.getMapName() + " for key "
            + PR_SYS_LOCKS_TABLE_LOCK_MAP_ENTRY_KEY, e);
      }
    } 
  }

  /**
   * If the current thread is 'Executable' (coming from execution manager) and PRPC is running in cluster mode and the
   * lock on SYS_LOCKS table is not available yet; the calling thread waits, till the lock on SYS_LOCKS table becomes
   * available.
   * 
   */
  public static void waitForSysLocksAvailability()
  {
    // Wait only if current thread is 'Executable' (coming from execution manager) and PRPC is running in cluster
    // mode
    if(null == ThreadContainer.get() || !EmbeddedEnvironment.getInstance().isInitialized())
    {
      return;
    }

    PRCluster cluster = PREngineProvider.getCluster().getInstance();
    if(cluster != null && cluster.getState() == ClusterState.CLUSTER_STATE_UP)
    {
      try
      {
        // An interrupt during the wait ends up in the catch below and the method returns with the
        // lock possibly still held elsewhere.
        waitTillLockIsAvailableOnPrSysLocksTableInDistributedMap();
      } 
      catch (Exception e)
      {
        if(oLog.isDebugEnabled())
        {
          oLog.debug("Exception occured while trying to read PR_SYS_LOCKS_AVAILABLE flag on Hazelcast cluster", e);
        }
     }
   }
  }
  
  /* Waits until the key which corresponds to lock on SYS_LOCKS table is no longer locked in the DistributedMap */
  private static void waitTillLockIsAvailableOnPrSysLocksTableInDistributedMap() throws InterruptedException
  {
    // Poll interval between checks of the lock key: 55 ms.
    Duration waitPeriod = Duration.create(55L, TimeUnit.MILLISECONDS);
    DistributedMap<String, PRSysLockTableLock> lockMap = PRModulesProvider.get().getDistributedMapController()
        .getOrCreateDistributedMap(DEFAULT, PRSysLockTableLock.class, -1);
    oLog.debug("Waiting for lock to become available");
    // There is no upper bound on this loop; it ends only when the key is unlocked or the sleep is
    // interrupted.
    while(!isSysLockAvailable(lockMap))
    {
      Thread.sleep(waitPeriod.getTime(TimeUnit.MILLISECONDS));
    }
  }
  
  /*
   * return true if lock is available on SYS_LOCKS table
   */
  protected static boolean isSysLockAvailable(DistributedMap<String, PRSysLockTableLock> lockMap)
  {
   return !lockMap.isLocked(PR_SYS_LOCKS_TABLE_LOCK_MAP_ENTRY_KEY);
  }

  /**
   * Simple marker class. Need to be public, used by DistributeMap mechanism as the value type of the lock map.
   * 
   */
  public static class PRSysLockTableLock implements Serializable
  {
    private static final long serialVersionUID = -7479296428361064516L;
  }

}
