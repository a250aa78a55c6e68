package com.lanritec.belvarex.deploy.external.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.IInstalledProdsMgmt;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * This interface contains methods which expose certain functions of the engine
 * 
 * It also allows code from the subset of the engine which performs hotfix and COI functions
 * to call the engine code.
 * 
 */
public interface IInstalledProdsMgmtEngine extends IInstalledProdsMgmt
{
    static final String VERSION = ModuleVersion.register("$Id: IInstalledProdsMgmtEngine.java 161716 2015-11-04 19:27:22Z SamRivera $");

    /** 
     * Returns the status history of the hotfixes.
     */
    List<HotfixHistory> getHotfixStatuses(Database oDatabase) throws DatabaseException;

    /** 
     * Returns the date of the most recent hotfix install recorded in the history.
     */
    Date getMostRecentHotfixInstallDateFromHistory(Database oDatabase) throws DatabaseException;

    /**
     * Commits the given set of products using the given requestor thread.
     */
    void commit(Set<String> setProduct, PRThread oRequestorThread) throws DatabaseException;

}
