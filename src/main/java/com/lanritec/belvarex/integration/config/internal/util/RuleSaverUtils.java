/*
 * Walks the 1-based pySavedRecords page list of a summary page, filtering entries by pxObjClass
 * through isOfType. getSavedInstanceHandles only reads. deleteRecords opens and deletes each
 * matching record through the database of the given PublicAPI, gathers the handles on a new
 * summary-class page and commits once at the end; when purging, it also removes entries from the
 * summary page passed in. The public static entry takes its PublicAPI from the current thread.
 */
package com.lanritec.belvarex.integration.config.internal.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Lists and deletes the records one rule generation saved, as its summary page lists them
 * ({@link RuleSaver}): each entry of "pySavedRecords" holds the record's handle (pzInsKey) and
 * class (pxObjClass). A set of record types narrows either to those classes; no set means all.
 */
public class RuleSaverUtils
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(RuleSaverUtils.class);

    public List<String> getSavedInstanceHandles(ClipboardPage aSummaryPage, Set aTypeSet)
    {
        List<String> handles = new ArrayList<String>();
        // Entries are read in saving order, so the handles come out oldest first.
        ClipboardProperty saved = aSummaryPage.getProperty("pySavedRecords");
        for (int i = 1; i <= saved.size(); i++)
        {
            ClipboardPage entry = saved.getPageValue(i);
            if (isOfType(entry, aTypeSet))
            {
                handles.add(entry.getString("pzInsKey"));
            }
        }
        return handles;
    }

    public static ClipboardPage deleteRecords(ClipboardPage aSummaryPage, Set aRecordTypes, boolean aPurgeLogs)
    {
        return deleteRecords(ThreadContainer.get().getPublicAPI(), aSummaryPage, aRecordTypes, aPurgeLogs);
    }

    /**
     * Deletes the saved records of the given types and commits. The result page lists the deleted
     * handles ("pyDeleted") and those that could not be deleted ("pyNotDeleted"). Purging the log
     * takes the deleted records off the summary as well.
     */
    static ClipboardPage deleteRecords(PublicAPI aTools, ClipboardPage aSummaryPage, Set aRecordTypes, boolean aPurgeLogs)
    {
        // Each call makes a fresh result page, so pyDeleted and pyNotDeleted start empty.
        ClipboardPage result = aTools.createPage(RuleSaver.SUMMARY_PAGE_CLASS, "");
        ClipboardProperty deleted = result.getProperty("pyDeleted");
        ClipboardProperty notDeleted = result.getProperty("pyNotDeleted");
        Database db = aTools.getDatabase();
        ClipboardProperty saved = aSummaryPage.getProperty("pySavedRecords");
        // Newest first, so records are removed in the reverse order of their saving.
        for (int i = saved.size(); i >= 1; i--)
        {
            ClipboardPage entry = saved.getPageValue(i);
            if (!isOfType(entry, aRecordTypes))
            {
                continue;
            }
            String handle = entry.getString("pzInsKey");
            try
            {
                ClipboardPage record = db.open(handle, true);
                // A handle whose record no longer opens is still listed as deleted.
                if (record != null)
                {
                    db.delete(record, false);
                }
                deleted.add(handle);
                if (aPurgeLogs)
                {
                    // Removing entry i leaves entries 1 to i-1, which are still to be visited, at
                    // their positions; the downward loop relies on this.
                    saved.remove(i);
                }
            }
            catch (DatabaseException e)
            {
                oLog.error("Unable to delete the generated record " + handle, e);
                // A failure on one record is logged and recorded, and the loop goes on with the
                // rest.
                notDeleted.add(handle);
            }
        }
        try
        {
            // One commit covers all deletes. A commit failure is logged and its message returned
            // in pyMessage instead of being thrown.
            db.commit();
        }
        catch (DatabaseException e)
        {
            oLog.error("Unable to commit the deletion of generated records", e);
            result.putString("pyMessage", e.getMessage());
        }
        return result;
    }

    private static boolean isOfType(ClipboardPage aEntry, Set aTypes)
    {
        // A null or empty set matches every entry; otherwise pxObjClass must match exactly, so a
        // set holding one class skips the records of all others.
        return aTypes == null || aTypes.isEmpty() || aTypes.contains(aEntry.getString("pxObjClass"));
    }
}
