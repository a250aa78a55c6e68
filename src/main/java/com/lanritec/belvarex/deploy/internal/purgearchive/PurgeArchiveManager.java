/*
 * Purges the instances of one class last updated more than a configured number of days ago, and
 * first exports them to an archive file when one is named. runProcessWithConfig reads the
 * configuration page and calls listKeys, which selects the old keys with one query. The export,
 * when there is one, runs before any delete, and all the deletes are committed together. Counts
 * and a message go back onto the configuration page; on a caught failure the transaction is rolled
 * back and the page is marked Failed.
 */
package com.lanritec.belvarex.deploy.internal.purgearchive;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.deploy.external.util.IExport;
import com.lanritec.belvarex.deploy.internal.util.ExportFactory;
import com.lanritec.belvarex.deploy.internal.util.MoveLog;
import com.lanritec.belvarex.deploy.internal.util.PXResultsIterator;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.PRFile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Purges old instances of a class, archiving them first when asked. The configuration page names
 * the class (pyClassName), the age in days since the last update beyond which instances go
 * (pyAgeInDays) and, to archive them, the archive file (pyArchiveFileName); the result
 * (pyStatus, pyPurgedCount, pyMessage) is written back on it.
 */
public final class PurgeArchiveManager
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(PurgeArchiveManager.class);
    /**
     * Built once, eagerly. The class has no instance fields, so every call works only on its
     * arguments.
     */
    private static final PurgeArchiveManager oInstance = new PurgeArchiveManager();

    private PurgeArchiveManager()
    {
    }

    public static PurgeArchiveManager getInstance()
    {
        return oInstance;
    }

    public void runProcessWithConfig(ClipboardPage aConfigPage, PublicAPI aTools)
    {
        Database db = aTools.getDatabase();
        String className = aConfigPage.getString("pyClassName");
        String archiveName = aConfigPage.getString("pyArchiveFileName");
        try
        {
            // trim lets the age carry surrounding spaces. A value that is not a whole number
            // throws NumberFormatException, which the catch below turns into a Failed status.
            int age = Integer.parseInt(aConfigPage.getString("pyAgeInDays").trim());
            // With age 30 the cutoff is now minus 30 × 86,400,000 = 2,592,000,000 ms. Age 0 gives
            // the current moment, so every instance updated before now qualifies.
            Date cutoff = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(age));
            List<String> keys = listKeys(db, className, cutoff);
            // The archive is skipped when no file is named or no instance is old enough, so no
            // archive file is opened with nothing to put in it.
            if (!archiveName.isEmpty() && !keys.isEmpty())
            {
                IExport export = ExportFactory.getExport(new PRFile(archiveName), false, new MoveLog(null));
                // The keys go in as a TreeSet, sorted and without duplicates. A false result
                // counts as an incomplete archive and stops the purge before anything is deleted.
                boolean exported = export.exportKeys(new java.util.TreeSet<String>(keys));
                // Closed before the result is checked, so the archive is also closed when the
                // exception below aborts the purge.
                export.close();
                if (!exported)
                    throw new PRException("Not all instances of " + className + " could be archived to " + archiveName);
            }
            // Only deletes that return true are counted, so purged can end up smaller than
            // keys.size().
            int purged = 0;
            for (String key : keys)
            {
                if (db.delete(key, true, false, false, null))
                    purged++;
            }
            // One commit for all the deletes, so they take effect together and only after the
            // archive was written.
            db.commit();
            aConfigPage.putString("pyStatus", "Completed");
            aConfigPage.putString("pyPurgedCount", String.valueOf(purged));
            aConfigPage.putString("pyMessage", "Purged " + purged + " instances of " + className + " older than " + age + " days"
                    + (archiveName.isEmpty() ? "" : ", archived to " + archiveName));
            oLog.infoForced(aConfigPage.getString("pyMessage"));
        }
        catch (PRException | NumberFormatException e)
        {
            try
            {
                // Undoes any uncommitted deletes. A failing rollback is only logged, so the
                // original error still reaches the page.
                db.rollback();
            }
            catch (DatabaseException re)
            {
                oLog.error("Rollback failed after the purge of " + className, re);
            }
            aConfigPage.putString("pyStatus", "Failed");
            aConfigPage.putString("pyMessage", "Purge of " + className + " failed: " + e.getMessage());
            oLog.error("Purge of " + className + " failed", e);
        }
    }

    /**
     * Keys of the rows whose pxObjClass equals the class name exactly and whose pxUpdateDateTime
     * is strictly before the cutoff. The name is placed in the {Class:} table reference and is
     * also bound as the .pyClassName parameter; the cutoff is bound as a DATETIME.
     */
    private static List<String> listKeys(Database aDB, String aClassName, Date aCutoff) throws DatabaseException
    {
        ClipboardPage query = ClipboardPageFactory.acquire();
        query.putString("pxObjClass", "Code-Pega-List");
        query.putString("pyMaxRecords", "0");
        query.putString("pyClassName", aClassName);
        query.getProperty("pyCutoff").setValue(aCutoff);
        aDB.executeRDB("SELECT pzInsKey AS \"pzInsKey\" FROM {Class:" + aClassName
                + "} WHERE pxObjClass = {.pyClassName} AND pxUpdateDateTime < {.pyCutoff DATETIME}", query);
        List<String> keys = new ArrayList<String>();
        PXResultsIterator results = new PXResultsIterator(query);
        while (results.hasNext())
            keys.add(results.next().getString("pzInsKey"));
        return keys;
    }
}
