package com.lanritec.belvarex.priv.restorepoint;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

/**
 * Reverses the system to the state recorded in a restore point managed through RestorePointAPI.
 */
public interface RollbackAPI
{
    public static final String COPYRIGHT = "Copyright (c) 2016 Example Corp.";      
    public static final String VERSION = ModuleVersion.register("$Id: RollbackAPI.java 0 2019-10-10 14:59:48Z - $");

    /**
     * Rolls the system back to the restore point with the given name.
     * 
     * @param pointName name of the restore point. 
     * @throws PRException
     */
    public void rollback(String pointName)  throws PRException;
}
