/*
 * Saves again, with validation, every instance of each class that a queue item lists, committing
 * each instance on its own so one failure leaves the others saved. process walks the classes in
 * list order, and listKeys fetches the keys whose pxObjClass equals each class name exactly. Each
 * success or failure is recorded through the job's log on pxLogPage, and a summary line is added
 * before the log is saved at the end.
 */
package com.lanritec.belvarex.deploy.internal.revalidate;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.deploy.internal.util.MoveLog;
import com.lanritec.belvarex.deploy.internal.util.PXResultsIterator;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a queued revalidate-and-save job of an import: the instances of each class the queue item
 * names (pxClassesToRevalidateAndSave) are opened and saved again with validation, each committed
 * by itself; an instance that fails validation is logged and left as it is. Progress goes to the
 * job's log page (pxLogPage).
 */
public class RevalidateQueueProcessor
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(RevalidateQueueProcessor.class);

    private final ClipboardPage mQueuePage;

    public RevalidateQueueProcessor(ClipboardPage aQueuePage)
    {
        mQueuePage = aQueuePage;
    }

    public void process() throws PRException
    {
        Database db = ThreadContainer.get().getDatabase();
        // The log is bound to the queue item's log page; the summary below is added to it and
        // saved only after every class has been processed.
        MoveLog log = new MoveLog(mQueuePage.getPage("pxLogPage"), false);
        ClipboardProperty classes = mQueuePage.getProperty("pxClassesToRevalidateAndSave");
        int saved = 0;
        int failed = 0;
        // Clipboard lists are 1-based, hence 1 through size().
        for (int i = 1; i <= classes.size(); i++)
        {
            String className = classes.getStringValue(i);
            for (String key : listKeys(db, className))
            {
                try
                {
                    ClipboardPage page = db.open(key, true);
                    // A null page is skipped and counted neither as saved nor as failed.
                    if (page == null)
                        continue;
                    db.save(page, true, true);
                    // One commit per instance, so a later failure's rollback can undo only that
                    // instance's uncommitted save.
                    db.commit();
                    log.incrementRecordsMovedCount(db, key);
                    saved++;
                }
                catch (DatabaseException e)
                {
                    // Discards the failed instance's changes so the next one starts clean; the
                    // stored instance stays as it was.
                    db.rollback();
                    failed++;
                    log.logError(db, "Revalidate and save", key, e.getMessage());
                }
            }
        }
        // classes.size() counts the listed classes, including those with no instances.
        log.logMessage("Revalidated and saved " + saved + " instances of " + classes.size() + " classes for "
                + mQueuePage.getString("pyProductName") + " " + mQueuePage.getString("pyProductVersion") + "; " + failed + " failed");
        log.save(db);
    }

    /**
     * The class name goes into the {Class:} table reference and is also bound as the .pyClassName
     * parameter, so only rows of exactly that class are returned.
     */
    private static List<String> listKeys(Database aDB, String aClassName) throws DatabaseException
    {
        ClipboardPage query = ClipboardPageFactory.acquire();
        query.putString("pxObjClass", "Code-Pega-List");
        query.putString("pyMaxRecords", "0");
        query.putString("pyClassName", aClassName);
        aDB.executeRDB("SELECT pzInsKey AS \"pzInsKey\" FROM {Class:" + aClassName + "} WHERE pxObjClass = {.pyClassName}", query);
        List<String> keys = new ArrayList<String>();
        PXResultsIterator results = new PXResultsIterator(query);
        while (results.hasNext())
            keys.add(results.next().getString("pzInsKey"));
        return keys;
    }
}
