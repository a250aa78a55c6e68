package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.bootstrap.util.VicariousThreadLocal;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A pool of rule objects for reuse. Only 1 is kept per thread.
 */
public class RulePool<T>
{
private static final String VERSION = ModuleVersion.register("$Id: RulePool.java 66505 2013-08-22 14:20:46Z DevAuthorE $");
    
private static final LogHelper oLog = new LogHelper(RulePool.class);
    
private final VicariousThreadLocal<T> mPool = new VicariousThreadLocal<T>();

/**
 * Get an object from the pool for the current thread.
 * @return the pooled object, or null if none is available
 */
public T borrow()
{
    // Each thread holds at most one object, and borrow empties the slot, so the same instance is
    // never handed out twice to one thread.
    T result = mPool.get();
    if(result != null)
    {
        mPool.set(null);
        return result;
    }
   return null;    
}

public void release(T aObject)
{
    // This replaces any object already held for the thread, and passing null empties the slot.
    mPool.set(aObject);
}

}
