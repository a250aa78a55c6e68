/*
 * Pairs one ClassInfoImpl with one DeclarativeClass for the same cached item. Every accessor and
 * clear lock the bridge itself, so a reference set by one thread is seen by the others; clear
 * empties both slots in one locked step.
 */
package com.lanritec.belvarex.engine.dictionary;

import com.lanritec.belvarex.engine.infengine.DeclarativeClass;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A CacheBridge is a container object capable of holding related 
 * cached items and synchronizing access to them.
 *
 */
public class CacheBridge
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register(
        "$Id: CacheBridge.java,v 1.9 2006/04/26 21:10:51 akim Exp $");

    private ClassInfoImpl mClassInfo;
    private DeclarativeClass mDeclarativeClass;
    
    /**
     * Both fields are nulled under one lock, so each getter sees either both still set or both
     * cleared.
     */
    final synchronized void clear()
    {
        mClassInfo = null;
        mDeclarativeClass = null;
    }
    
    /**
     * Only package code can set the ClassInfoImpl, while the DeclarativeClass setter is public.
     */
    synchronized void setClassInfo(ClassInfoImpl classInfo)
    {
        mClassInfo = classInfo;
    }
    
    public synchronized ClassInfoImpl getClassInfo()
    {
        return mClassInfo;
    }
    
    synchronized public void setDeclarativeClass(DeclarativeClass aDeclarativeClass)
    {
        mDeclarativeClass = aDeclarativeClass;
    }
    
    synchronized public DeclarativeClass getDeclarativeClass()
    {
        return mDeclarativeClass;
    }  
    
}
