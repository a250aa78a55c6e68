package com.lanritec.belvarex.engine.tracer;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.tracer.TracerUserWatchList;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds the user names watched by the Tracer. It implements the
 * TracerUserWatchList interface.
 */
public class TracerUserWatchRack implements TracerUserWatchList
{

    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Co.";
    public static final String VERSION = ModuleVersion.register("$Id: TracerUserWatchRack.java,v 1.4 2006/04/26 21:10:37 userb Exp $");

    /**
     * Shared by the whole class loader, as the single instance is.
     */
    private static HashSet users = new HashSet();
    // singleton per class loader
    private static TracerUserWatchRack watchRack = new TracerUserWatchRack();

    private TracerUserWatchRack()
    {
    }

    /**
     * Get the singleton instance of the TracerUserWatchRack.
     * @return the list instance
     */
    public static TracerUserWatchList getInstance()
    {
        return watchRack;
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.pub.tracer.TracerUserWatchList#addUser(java.lang.String)
     */
    public synchronized void addUser(String username)
    {
        users.add(username);
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.pub.tracer.TracerUserWatchList#removeUser(java.lang.String)
     */
    public synchronized boolean removeUser(String username)
    {
        // Returns whether the user was present, which lets callers test and remove in one step.
        return users.remove(username);
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.pub.tracer.TracerUserWatchList#getUsers()
     */
    public synchronized Set getUsers()
    {
        // Callers get a copy, so iterating it never races with addUser or removeUser.
        return (Set) users.clone();
    }
    
    /* (non-Javadoc)
     * @see com.lanritec.belvarex.pub.tracer.TracerUserWatchList#removeAllUsers()
     */
    public synchronized void removeAllUsers()
    {
        users.clear();
    }

}
