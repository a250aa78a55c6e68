package com.lanritec.belvarex.priv.restorepoint;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.restorepoint.RestorePoint;

import java.util.List;

/**
 * RestorePoint API.
 */
public interface RestorePointAPI
{
    /**
     * Each implementation is expected to read and write restore points through the database, which
     * is why nearly every method may throw DatabaseException.
     */
    public static final String COPYRIGHT = "Copyright (c) 2016 Example Corp.";      
    public static final String VERSION = ModuleVersion.register("$Id: RestorePointAPI.java 0 2019-10-10 14:59:48Z - $");
    /**
     * Creates a restore point.
     * @return restore point created.
     * @throws DatabaseException
     */
    public RestorePoint addRestorePoint() throws DatabaseException;
    
    /**
     * Creates a restore point with the given name.
     * @param aPointName name of the point.
     * @return restore point created.
     * @throws DatabaseException
     */
    public RestorePoint addRestorePoint(String aPointName) throws DatabaseException;
    
    /**
     * Gets the restore point with the given name.
     * @param aPointName name of the restore point.
     * @return restore point with the given name.
     * @throws DatabaseException
     */
    public RestorePoint getRestorePoint(String aPointName) throws DatabaseException;
    
    /**
     * Gets all restore points in the system.
     * @return the list of restore points found 
     * @throws DatabaseException
     */
    public List<RestorePoint> getRestorePoints() throws DatabaseException;    
    
    /**
     * Deletes the restore point with the given name.
     * @param aPointName name of the restore point.
     * @throws DatabaseException
     */
    public void deleteRestorePoint(String aPointName) throws DatabaseException;
    
    /**
     * Returns the inventory of the restore point with the given name.
     * @param aRestorePoint name of the restore point.
     * @return the inventory.
     * @throws PRException
     */
    public Inventory getRestorePointInventory(String aRestorePoint) throws PRException;
}
