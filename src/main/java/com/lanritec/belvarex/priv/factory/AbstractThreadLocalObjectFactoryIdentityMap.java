package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.bootstrap.util.VicariousThreadLocal;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.IdentityHashMap;

/**
 * This class performs the same function as AbstractThreadLocalObjectFactory, but its area of application
 * is limited to a particular class (the class that is associated with the factory).
 * Each thread keeps a fixed-size pool of released objects, and an identity map of the pooled
 * objects is used so that the same object is not released into the pool twice.
 *
 * @param <T> The class that this factory is designed to build/recycle
 */
public abstract class AbstractThreadLocalObjectFactoryIdentityMap<T>
{
    /**
     * Registering at class load records this file's version string with ModuleVersion.
     */
    private static final String VERSION = ModuleVersion.register("$Id: AbstractThreadLocalObjectFactoryIdentityMap.java 31 2009-06-24 13:38:04Z devuser $");
    private LogHelper oLog;
    /**
     * Each thread lazily gets its own pool of maxSize slots through initialValue, so no locking is
     * needed.
     */
    private final VicariousThreadLocal<AbstractThreadLocalObjectFactoryIdentityMap<T>.ThreadLocalPool> local;
    protected final int maxSize;
    /**
     * The slot index of the last pooled element; at most maxSize-1 releases can be accepted.
     */
    protected final int maxNdx;

    private static final String dupReleaseMsg = "Duplicate release into pool";
    private static final String poolFullMsg = "Pool is already full, cannot release";
    private static final String newObjMsg_1 = "New object count (";
    private static final String newObjMsg_2 = ") exceeds pool size (";
    private static final String newObjMsg_3 = ")";

    protected AbstractThreadLocalObjectFactoryIdentityMap( int targetSize, LogHelper aLog )
    {
        maxSize = targetSize;
        oLog = aLog;
        // The release check is strict, so the final slot is never filled; a targetSize of 10 holds
        // at most 9 objects.
        maxNdx = maxSize -1;
        local = new VicariousThreadLocal<AbstractThreadLocalObjectFactoryIdentityMap<T>.ThreadLocalPool>()
        {
            protected AbstractThreadLocalObjectFactoryIdentityMap<T>.ThreadLocalPool initialValue()
            {
                return new ThreadLocalPool(maxSize);
            }
        };
    }

    protected T acquireObject()
    {
        AbstractThreadLocalObjectFactoryIdentityMap<T>.ThreadLocalPool  pool = local.get();
        // An index of -1 means the pool is empty.
        if ( pool.getIndex() >= 0 )
        {
            return pool.borrow();
        }
        if ( oLog.isDebugEnabled() )
        {
            // Since no object is available, we are going to acquire a new object.
            // The question is, will release be called to get it back in the pool,
            // or is this a momentary object that will be consumed without being
            // released back into the pool?
            // For normal operation (debug logging disabled) we're not even keeping
            // track of newly created objects.
            int newObjects = pool.incrementNewObjectCount();
            // Debug only: warns when one thread has created more objects than the pool can hold,
            // which hints at objects never released.
            if ( newObjects > maxSize )
            {
                StringBuilder sb = new StringBuilder( 50 );
                sb.append( newObjMsg_1 ).append( newObjects ).append( newObjMsg_2 ).append( maxSize ).append( newObjMsg_3 );
                // The Exception is made only so the log carries the caller's stack trace.
                oLog.debug( sb.toString(), new Exception() );
            }
        }
        // New objects are not tracked, so releasing one later just adds it to the pool if there is
        // room.
        return newObject();
    }

    protected void releaseObject(T aObject)
    {
        // A null release is ignored before clearObject, so subclasses never see null.
        if ( aObject == null ) return;
        // the object is cleared even if it cannot be taken back into the pool
        clearObject(aObject);
        AbstractThreadLocalObjectFactoryIdentityMap<T>.ThreadLocalPool pool = local.get();
        // Duplicates are detected only while the pool has room; when full, a duplicate is reported
        // as a full pool.
        if ( pool.getIndex() < maxNdx )
        {
            if ( !pool.release(aObject) )
            {
                // duplicate entry
                if ( oLog.isWarnEnabled() )
                {
                    oLog.warn( dupReleaseMsg, new Exception() );
                }
            }
        }
        else if ( oLog.isWarnEnabled() )
        {
            oLog.warn( poolFullMsg, new Exception() );
        }
    }

    protected abstract T newObject();

    /**
     * Clears all fields that could become variant
     * @param aObject the object to be cleared before it is pooled
     */
    protected abstract void clearObject(T aObject);

    /**
     * Uses the same bound as releaseObject, so a true result means a release will be accepted
     * unless it is a duplicate.
     */
    protected final boolean poolHasRoom()
    {
        AbstractThreadLocalObjectFactoryIdentityMap<T>.ThreadLocalPool  pool = local.get();
        if ( pool.getIndex() < maxNdx )
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    // -----------------------------------------------------------------
    // Per-thread pool of released objects; an inner (non-static) class so it
    // can use the type parameter of the enclosing factory.
    private class ThreadLocalPool
    {
        /**
         * Membership is by identity, so equal but distinct objects can both be pooled.
         */
        final IdentityHashMap<T,Boolean> objectIds;
        T[] objectPool;
        int poolNdx = -1;
        int newObjectCount = 0;

        @SuppressWarnings("unchecked")
		ThreadLocalPool(int size)
        {
            objectIds = new IdentityHashMap<T,Boolean>(size);
            // Generic arrays cannot be created, so an Object array is cast; it is only read back
            // inside this class.
            objectPool = (T[]) new Object[size];
        }
        int getIndex()
        {
            return poolNdx;
        }
        int getNewObjectCount()
        {
            return newObjectCount;
        }
        int incrementNewObjectCount()
        {
            newObjectCount++;
            return newObjectCount;
        }
        T borrow()
        {
            Object result = objectPool[poolNdx];
            objectPool[poolNdx] = null;
            // Removing the identity entry lets the same object be released again after it is
            // borrowed.
            objectIds.remove(result);
            poolNdx--;
            return (T) result;
        }
        boolean release(T aObject)
        {
            // put returns null for a new key, so the object is stacked only on first insertion.
            if ( objectIds.put(aObject,Boolean.TRUE) != Boolean.TRUE )
            {
                poolNdx++;
                objectPool[poolNdx] = aObject;
                return true;
            }
            else
            {
                // duplicate entry
                return false;
            }
        }
    }
}
