package com.lanritec.belvarex.engine.dictionary;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.LinkedList;

/** 
 * Pool of reusable ConclusionWrapper objects.
 * 
 */
public class ConclusionWrapperPool
{
    public static final String COPYRIGHT = "Copyright (c) 2006  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register(
        "$Id: ConclusionWrapperPool.java,v 1.2 2006/04/26 21:10:50 akim Exp $");
     
    private static final LogHelper oLog = new LogHelper(ConclusionWrapperPool.class);
    
    /**
     * Free wrappers; taken from the front, returned to the back.
     * All references to mConclusionWrappers must be protected by 
     * synchronized(this).
     */
    LinkedList mConclusionWrappers;
    /**
     * Not used by the shown methods; the list alone tracks free wrappers.
     */
    int nextAvailableConclusionWrapper = 0;
    /**
     * The pool starts with 3 wrappers; release never caps its size, so it can grow past that.
     */
    final int MAX_CONCLUSION_WRAPPERS = 3;
    static final ConclusionWrapperPool gInstance = new ConclusionWrapperPool();

    
    private ConclusionWrapperPool()
    {
        mConclusionWrappers = new LinkedList();
        
        for (int i = 0; i < MAX_CONCLUSION_WRAPPERS; i++) {
            mConclusionWrappers.add(new ConclusionWrapper());
        }
    }
    


    /**
     * Returns ConclusionWrapper from the pool, if available; otherwise null.
     */
    public synchronized ConclusionWrapper acquire()
    {
        // An empty pool returns null rather than creating a wrapper, so callers must handle null.
        if (mConclusionWrappers.size() > 0) {
            return (ConclusionWrapper)mConclusionWrappers.removeFirst();
        }
        return null;
    }



    /**
     * Puts given ConclusionWrapper into the pool.
     * @param aConclusionWrapper - ConclusionWrapper, which can be used later on.
     */
    public synchronized void release(ConclusionWrapper aConclusionWrapper)
    {
        // The wrapper is not reset here; it still holds its prior serialized bytes when acquired
        // again.
        mConclusionWrappers.addLast(aConclusionWrapper);
    }

}
