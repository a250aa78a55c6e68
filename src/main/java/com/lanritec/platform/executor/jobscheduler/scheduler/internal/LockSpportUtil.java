package com.lanritec.platform.executor.jobscheduler.scheduler.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one lock object per key, counting how many callers currently share it.
 */
public final class LockSpportUtil implements Serializable
{
  /**
   * Only the lock map is serializable state; mainLock is a plain Object, so serializing an
   * instance fails.
   */
  private static final long serialVersionUID = 1L;

  private static final String VERSION = ModuleVersion.register( "$Id:$" );

  /**
   * provide per object lock support, allows utility library to support multiple locks.
   */
  final Map<String, LockObject> LockObjectMap = new HashMap<>();

  /**
   * guards the map and the usage counters of the lock objects
   */
  private final Object mainLock = new Object();

  /**
   * lock object shared by all callers asking for the same key
   */
  public final class LockObject implements AutoCloseable
  {
    /**
     * the key this lock object is registered under
     */
    private final String key;
    /**
     * how many callers currently hold this lock object
     */
    private int usage;

    private LockObject( final String key )
    {
      this.key = key;
    }

    /**
     * release this caller's use of the lock object, dropping it from the map once nobody uses it.
     */
    @Override
    public void close()
    {
      // The count and the map change together under mainLock, so LockFor cannot hand out an object
      // that is being removed at the same moment.
      synchronized ( mainLock )
      {
        usage--;
        // Checks for zero or below, so closing one time too many still removes the entry instead
        // of leaving it behind.
        if ( usage <= 0 )
        {
          LockObjectMap.remove( key );
        }
      }
    }
  }

  /**
   * Get the lock object for the given id, creating it if needed.
   * @param caller unique identifier for the object.
   * @return the lock object shared by all callers using the same id.
   */
  public LockObject LockFor( final String caller )
  {
    // For example, two callers with the same key get the same object with usage 2; after both
    // close it, usage is 0 and the key is gone.
    synchronized ( mainLock )
    {
      LockObject lockObject = LockObjectMap.get( caller );

      if ( lockObject == null )
      {
        lockObject = new LockObject( caller );

        LockObjectMap.put( caller, lockObject );
      }

      // Every LockFor must be matched by exactly one close, or the entry stays in the map forever.
      lockObject.usage++;

      return lockObject;
    }
  }


}
