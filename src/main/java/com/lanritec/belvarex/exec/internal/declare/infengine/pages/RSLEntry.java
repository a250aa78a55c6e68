/*
 * Keeps a cache key with its definition string and a last-access timestamp that is set on creation
 * and on each touch, so a most-recently-used structure can rank entries through getAccessedTime.
 * dropEntry removes the key from the shared definition cache's mRSLEntries map under the cache's
 * write lock, clears the entry's own fields and returns true.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.pages;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.MostRecentlyUsedEntry;

class RSLEntry implements MostRecentlyUsedEntry        
{
    private static final String VERSION = ModuleVersion.register("$Id: RSLEntry.java 13349 2011-08-24 13:50:31Z bjones $");
    
    public RSLEntry(final String aCacheKey, final String aDefinition) 
    {
        mCacheKey = aCacheKey;
        mDefinition = aDefinition;
        // Creation counts as an access, so a new entry starts as the most recent.
        mLastAccessTime = System.currentTimeMillis();        
    }

    private String mCacheKey;
    
    private String mDefinition;
    
    private long mLastAccessTime;
    
    @Override
    public void touch() 
    {
        mLastAccessTime = System.currentTimeMillis(); 
    }
    
    

    @Override
    public long getAccessedTime()
    {
        return mLastAccessTime;
    }

    /**
     * Gets the definition.
     *
     * @return the definition
     */
    public String getDefinition()
    {
        return mDefinition;
    }

    @Override
    public boolean dropEntry()
    {
        // remove this entry from the definition cache under the write lock
        DeclarativePageDefinitionCacheImpl.gCache.releaseExistingReadLocksBeforeAcquiringWriteLock();
    	
        // The unlock sits in finally so the write lock is released even if remove throws.
        DeclarativePageDefinitionCacheImpl.gCache.mCacheLock.writeLock().lock();
        try
        {
        	DeclarativePageDefinitionCacheImpl.gCache.mRSLEntries.remove(mCacheKey);
        }
        finally
        {
        	DeclarativePageDefinitionCacheImpl.gCache.mCacheLock.writeLock().unlock();
        }
        
        // After removal the entry keeps no key or definition, and an access time of 0 ranks it
        // oldest.
        mCacheKey = null;
        mDefinition = null;
        mLastAccessTime = 0;
        
        return true;
    }
}
