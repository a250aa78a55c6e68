package com.lanritec.belvarex.resadap;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Description:
 *              This class provides a single access point to a RAClient object.
 *                   
 *
 */
public class RAClientContainer 
{   
    public static final String COPYRIGHT = "Copyright (c) 2005  Example Software Ltd.";
    public static final String VERSION = ModuleVersion.register("$Id: RAClientContainer.java,v 1.3 2006/04/26 21:05:51 devuser Exp $");
    
    
    private static final LogHelper oLog = new LogHelper( RAClientContainer.class );
       
    /**
     * One RAClient per thread, so the shared records inside each client are never touched by two
     * threads at once.
     */
    private static ThreadLocal mThread = new ThreadLocal(); 

    /**
     * Get the RAClient associated to this thread.  If none exists, generate a new one and associate it to this 
     * thread.
     * @return The RAClient object.
     * @throws Exception
     */
    public static final RAClient get() throws Exception
    {
        RAClient racHandle = (RAClient)mThread.get(); 
        if (racHandle == null) 
        { 
        	oLog.debug("Establishing new RAClient");
            // Always uses the default JNDI name; a client for another factory name cannot be
            // obtained through this container.
            racHandle = new RAClient(); 
            mThread.set(racHandle); 
        } 
        return(racHandle);         
    }
    
    /**
     * The RAClient associated to this thread, or null; unlike get, none is made.
     */
    public static RAClient peek()
    {
        return (RAClient)mThread.get();
    }

    /**
     * Associates the RAClient (or none, with null) to this thread, as when a call that must not
     * use the thread's client puts it aside and back.
     */
    public static void put(RAClient aHandle)
    {
        mThread.set(aHandle);
    }

    public static final void cleanup() throws Exception
    {        
        RAClient racHandle = (RAClient)mThread.get(); 
        if (racHandle != null) 
        { 
        	oLog.debug("Removing RAClient associated with this thread");
        	// The thread slot is cleared before closing, so if close throws, the next get on this
        	// thread still builds a new client instead of returning the closed one.
        	mThread.set(null);          
            racHandle.cleanup(); 
        }         
    }
    
}
