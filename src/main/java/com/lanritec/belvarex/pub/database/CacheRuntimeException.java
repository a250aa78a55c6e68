package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeError;

/**
 * An {@link PRRuntimeError}, thrown when it's found that something
 * is wrong with code in a method used by the runtime cache.
 */
public class CacheRuntimeException extends PRRuntimeError {
    
    /**
     * Registering the revision string makes it known to the version registry when the class loads.
     */
    private static final String VERSION = ModuleVersion.register("$Id: CacheRuntimeException.java 31 2009-06-24 13:38:04Z ernsg $");
    
    /** Automatically generated serial version UID */
    static final long serialVersionUID = 1605070119251920000L;

    /**
     * @see PRRuntimeError#PRRuntimeError(String)
     */
    public CacheRuntimeException(String aMsg) 
    {
        // This is unchecked, unlike CacheException, so it can be thrown from methods whose
        // signatures declare no checked exception.
        super(aMsg);
    }
    
    /**
     * @see PRRuntimeError#PRRuntimeError(String, Throwable)
     */
    public CacheRuntimeException(String aMsg, Throwable aCause)
    {
        // The cause is passed on so that the original failure stays in the chain.
        super(aMsg, aCause);
    }


}
