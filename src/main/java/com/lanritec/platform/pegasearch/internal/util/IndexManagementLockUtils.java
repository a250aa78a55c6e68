package com.lanritec.platform.pegasearch.internal.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Locking used to serialize operations related to index management 
 * performed by different threads within one node.
 */
public class IndexManagementLockUtils
{
    /**
     * The lock is reentrant, so a thread holding it can take it again; each acquire needs its own
     * release.
     */
    public static void acquireNodeLock()
    {
        NODE_LOCK.lock();
    }
    
    public static void releaseNodeLock()
    {
        // Throws IllegalMonitorStateException if the calling thread does not hold the lock.
        NODE_LOCK.unlock();
    }
    
    private static final Lock NODE_LOCK = new ReentrantLock();
    
    private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id:$");
}
