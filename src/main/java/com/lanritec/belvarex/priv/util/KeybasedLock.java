package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Gives mutual exclusion per key, creating a lock token on demand and removing it when the last
 * waiter unlocks.
 */
public class KeybasedLock
{
    public static final String COPYRIGHT = "Copyright (c) 2010  Example Software Ltd.";
    public static final String VERSION = ModuleVersion.register("$Id: KeybasedLock.java 0 2019-10-10 14:59:52Z - $");
    
    private final static LogHelper oLog = new LogHelper(KeybasedLock.class);

    //This is the friendly name to lock object
    private final ConcurrentMap<Object,RequestToken> mKeyLocks = new ConcurrentHashMap<Object,RequestToken>();

    /**
     * Retries while the token it found is being retired, so it can get a fresh token from the map.
     */
    public void lock(Object aName)
    {
        while ( putIntoMapIfAbsent(aName).lock())
        {
            Thread.yield();
        }
    }

    /**
     * Must be called by the thread holding the lock for this key; an unknown key throws
     * NullPointerException.
     */
    public void unlock(Object aName)
    {
       RequestToken token = mKeyLocks.get(aName);
       // Only the releaser of the last pending request removes the token from the map.
       if (token.unlock())
       {
           if (mKeyLocks.remove(aName) == null)
           {
               throw new IllegalStateException("name of locked resource ("+aName+") lost before unlock's remove!");
           }
       }
    }

    private RequestToken putIntoMapIfAbsent(Object aName)
    {
        RequestToken token0 = new RequestToken();
        RequestToken token = mKeyLocks.putIfAbsent(aName, token0);
        if (token == null)
        {
            token = token0;
        }
        return token;
    }

    /**
     * mPending counts holders and waiters. Unlock adds ZOMBIE; landing exactly on DEAD (ZOMBIE +
     * 1) means this was the only request and the token is retired, otherwise REANIMATE (-ZOMBIE -
     * 1) is added back, leaving the count one lower. Example: pending 2, adding ZOMBIE gives
     * -9999999998, not DEAD, and REANIMATE brings it back to 1.
     */
    private class RequestToken
    {
        private static final long ZOMBIE = -10000000000L;
        private static final long DEAD = -9999999999L;
        private static final long REANIMATE = 9999999999L;

        private final ReentrantLock mLock;
        private final AtomicLong mPending;

        protected RequestToken()
        {
            mLock = new ReentrantLock();
            mPending = new AtomicLong(0L);
        }

        /**
         * Returns true to tell the caller to retry; false means the lock is held.
         */
        protected boolean lock()
        {
            if ( mPending.get() < 0L)
            {
                return true; // if ZOMBIE or DEAD state we can't query yet
            }

            long queue;
            if ( ( queue = mPending.incrementAndGet() ) < 0L)
            {
                // something is weird
                if ( queue > -4999999999L) // sanity...queue should never go this negative.
                {
                    throw new IllegalStateException("queue of pending requests against the RequestToken should not be this negative! value("+queue+")");
                }
                // in the time between the check above and the increment and get
                // this token has gone ZOMBIE or DEAD
                // so lets be safe
                mPending.decrementAndGet(); // take back this request, the caller retries
                return true; // caller should try again.
            }

            // we *should* be in ALIVE mode at this point
            // so its safe to queue operation behind the lock.

            mLock.lock();

            return false;
        }

        protected boolean unlock()
        {
            boolean dead = false;

            if ( mPending.addAndGet(ZOMBIE) == DEAD) // bump down one message with the zombie number...if this is the last one
            {
                dead = true;
            }
            else
            {
                mPending.addAndGet(REANIMATE); //there is still more to be done
            }

            mLock.unlock();

            return dead;
        }
    }
}
