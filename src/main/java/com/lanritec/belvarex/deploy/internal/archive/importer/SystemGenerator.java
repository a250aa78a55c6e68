/*
 * Creates the system instance for a system name when the database has none. The instance is saved
 * and committed right away on the given database, and the return value reports whether anything
 * was created.
 */
package com.lanritec.belvarex.deploy.internal.archive.importer;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * Makes sure the system an install runs on has its system instance (Data-Admin-System), creating
 * it when the install did not bring it.
 */
public class SystemGenerator
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(SystemGenerator.class);

    static final String SYSTEM_CLASS = "Data-Admin-System";

    /** @return true when the instance was created, false when it was there already */
    public boolean generate(Database aDB, String aSystemName) throws DatabaseException
    {
        // The existence check makes a repeated call harmless: the second call finds the page and
        // returns false without writing.
        if (PREngineProvider.getData().getDataAdminSystemPage(aDB, aSystemName) != null)
            return false;
        // Only the class and the system name are set. Every other property of the new instance
        // stays unset.
        ClipboardPage system = ClipboardPageFactory.acquire();
        system.putString("pxObjClass", SYSTEM_CLASS);
        system.putString("pySystemName", aSystemName);
        aDB.save(system, false, false);
        // The commit happens here on the caller's database, so any uncommitted work of the caller
        // on it is committed too.
        aDB.commit();
        oLog.infoForced("Created the " + SYSTEM_CLASS + " instance of system " + aSystemName);
        return true;
    }
}
