/*
 * Lock operations keyed by string names: acquireLock, isLocked and unlock each take one name, and
 * checkRequiredLocks takes a whole Set. Every method declares Exception, so callers must handle
 * failure as a checked exception.
 */
package com.lanritec.belvarex.etier.interfaces;

import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Set;

public interface LockManagerBILocal
{
    //---------------------------------------------------------------------------
    // Class Constants  

    public static final String VERSION =
           "$Id: LockManagerBILocal.java,v 1.3 2006/04/28 18:11:01 devuser Exp $";
    public static final String COPYRIGHT =
           "Copyright (c) 2005  Acme Corp.";

    //-------------------------------------------------------------------------------------------
    // Methods

    public int acquireLock(String aLockName, boolean aBlock, StringMap aOptions)
        throws Exception;

    /**
     * Returns nothing, so its only way to report a problem is to throw.
     */
    public void checkRequiredLocks(Set aLockSet)
        throws Exception;

    /**
     * This method and the next two take no arguments, so the locks they affect come from the
     * bean's own context, not from the caller.
     */
    public int unlockAllForOperator()
        throws Exception;
    
    public int unlockForRequestor()
        throws Exception;

    public void releaseSystemLocks()
        throws Exception;

    public boolean unlock(String aLockName, boolean aTable, boolean aLockRow)
        throws Exception;

    public boolean isLocked(String aLockName, StringMap aOptions)
        throws Exception;

} // LockManagerBILocal
