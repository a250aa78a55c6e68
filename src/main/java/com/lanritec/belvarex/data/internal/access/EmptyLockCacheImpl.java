/*
 * A LockCache that keeps nothing: every lookup returns null and counts a miss, puts and removals
 * do nothing, and hasLock, isEnabled and hits report false or zero. Instances come only from
 * createDefault, because the constructor is private.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.internal.lock.LockCache;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ILockInformation;

import java.util.concurrent.atomic.AtomicLong;

public class EmptyLockCacheImpl implements LockCache {

    private static final String VERSION = ModuleVersion.register("$Id: EmptyLockCacheImpl.java 123216 2015-02-05 08:03:28Z DevDelta $");
    /**
     * An AtomicLong lets concurrent lookups count misses without losing increments.
     */
    private AtomicLong misses = new AtomicLong(0);
    
    public static LockCache createDefault() {
        return new EmptyLockCacheImpl();
    }
    
    private EmptyLockCacheImpl() {

    }
    
    @Override
    public ILockInformation getOrRemoveIfExpired(String aLockName, String aTenantId) {
        // Every lookup counts as a miss, so misses() equals the number of lookups since creation.
        misses.getAndIncrement();
        return null;
    }

    @Override
    public void put(ILockInformation aLockInfo, String aTenantId) {
        
    }
    
    @Override
    public boolean hasLock(String aLockName, String aTenantId) {
        
        return false;
    }
    
    @Override
    public void clear() {
        
    }
    
    @Override
    public long hits() {
        
        return 0;
    }
    
    @Override
    public long misses() {
        
        return misses.get();
    }
    
    @Override
    public int removeAll(Condition aCondition) {
        
        // Reports that no entries were removed, since none are ever stored.
        return 0;
    }

    @Override
    public void remove(String aKey, String aTenantId) {
        
    }

    @Override
    public boolean isEnabled() {
        
        return false;
    }
}
