package com.lanritec.belvarex.data.internal.dictionary;

import com.lanritec.belvarex.data.external.dictionary.CacheBridgeAPI;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Holds a ClassInfoImpl reference that can be cleared through CacheBridgeAPI.I
 * without exposing the ClassInfoImpl API to the public interface.
 */
public class CacheBridge implements CacheBridgeAPI.I
{
    private static final @SuppressWarnings("unused")
    String VERSION = ModuleVersion.register( "$Id: CacheBridge.java 594 2009-10-05 15:50:04Z jdoe $" );
    /**
     * Volatile so a clear() on one thread is seen by readers on other threads without locking;
     * readers must expect null after clear().
     */
    private volatile ClassInfoImpl mClassInfo = null;

    void setClassInfo(ClassInfoImpl aClassInfo) { mClassInfo = aClassInfo; }
    
    public void clear() { mClassInfo = null; }
    
    public ClassInfoImpl getClassInfo() { return mClassInfo; }
}
