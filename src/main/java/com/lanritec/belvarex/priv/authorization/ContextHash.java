package com.lanritec.belvarex.priv.authorization;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * ContextHash is a struct class that holds information about a particular hash string for a given context.
 * The information has been put into this storage struct class to easily allow multithreaded access
 * 
 */
public class ContextHash implements Serializable
{
    public static final String COPYRIGHT = "Copyright (c) 2005  Acme Software Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: ContextHash.java,v 1.2 2006/04/26 21:06:20 jdoe Exp $");

    private static final LogHelper oLog = new LogHelper(ContextHash.class);
    /**
     * Version String for serialization.
     */
    private static final long serialVersionUID = 3964009172463472542L;
    
    /**
     * Actual cache value string
     * 
     */
    private String mHash;

    /**
     * Reads and writes share this object's monitor, so a reader on another thread sees the latest
     * value set.
     */
    public synchronized String getHash()
    {
        return mHash;
    }

    /**
     * Null is accepted and stored as is; getHash then returns null.
     */
    public synchronized void setHash(String aValue)
    {
        mHash = aValue;
    }
}
