package com.lanritec.belvarex.updatemanager.install;

import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * Hotfix work split into a pending phase that is later committed or rolled back as one unit.
 */
public interface PhasedDataModel
{
    /**
     * Unlike the other types in this package, the version string here is not registered.
     */
    public static final String VERSION = "$Id: $";
    
    /**
     * Commit hotfixes. Process may need to manage prior states.
     * @throws DatabaseException for database errors. 
     */
    public void commitHotfixes() throws DatabaseException;
    /**
     * Rollback hotfixes. Process may need to manage prior state.
     * @throws DatabaseException for database errors.
     */
    public void rollbackHotfixes() throws DatabaseException;
}
