package com.lanritec.belvarex.deploy.internal.archive.importer.synchronization;

import com.lanritec.belvarex.deploy.external.inventory.IParInventory;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

/**
 * Common Interface for all synchronizing functionality.
 */
public interface ISynchronizer {
    
    /**
     * Registers this file's revision string with ModuleVersion when the interface is first
     * initialized.
     */
    public final static String VERSION = ModuleVersion.register("$Id: ISynchronizer.java 201079 2016-06-29 05:15:55Z SamCarter $");
    /**
     * Require all implementing classes to have a standard method to initiate the work.
     * @param inventory <code>IParInventory</code> instance containing set of rules and assets
     *      to be synchronized.
     * @throws PRException if an unrecoverable error occurs.
     */
    public void performSynchronization(IParInventory inventory) throws PRException;
}
