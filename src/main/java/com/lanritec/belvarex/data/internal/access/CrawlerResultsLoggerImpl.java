/*
 * Writes one crawler result as a new Log-CrawlerResults page and persists it through the current
 * thread's database. saveCrawlerResults copies the result's timestamp, sequence, task name,
 * message, and start and end times onto the page, and builds a label from three of them. It then
 * locks, saves and commits, in that order. Database failures are logged and rethrown unchanged.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.CrawlerResultsLogger;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.logicaldatastore.databroker.internal.CrawlerResult;

/**
 * Records crawler results as Log-CrawlerResults instances.
 */
public class CrawlerResultsLoggerImpl implements CrawlerResultsLogger
{
    private static final String VERSION =
            ModuleVersion.register ("$Id: CrawlerResultLogImpl.java  SamCarter $");

    static final LogHelper oLog = new LogHelper (CrawlerResultsLoggerImpl.class);

    /**
     * Saves a CrawlerResult into the database as a Log-CrawlerResults page:
     * the page is locked, saved and the database work committed.
     * 
     * @param crawlerObject the CrawlerResult to save
     */
    @Override
    public void saveCrawlerResults (Object crawlerObject)
            throws DatabaseException
    {
        try
        {

            // The interface types the argument as Object; anything other than a CrawlerResult
            // throws ClassCastException here, which the catch below does not handle.
            CrawlerResult crawlerResult = (CrawlerResult) crawlerObject;
            // Page creation, locking, saving and committing all go through this thread object, so
            // the method must run where ThreadContainer supplies one.
            PRThread gThread = ThreadContainer.get ();

            ClipboardPage crawlerResultPage =
                    gThread.createPage ("Log-CrawlerResults", "");

            crawlerResultPage.getProperty ("pyCycleTimestamp").setValue (
                    crawlerResult.getCrawlerTimestamp ());

            // The sequence is also the first part of pyLabel: sequence 3, name Purge and message
            // done give the label "3 Purge done", and a null name or message appears as the text
            // null.
            crawlerResultPage.getProperty ("pyCycleTaskSequence").setValue (
                    crawlerResult.getCrawlerTaskSequence ());

            crawlerResultPage.putString ("pyTaskName",
                    crawlerResult.getCrawlerTaskName ());

            crawlerResultPage.putString ("pyTaskMessage",
                    crawlerResult.getCrawlerTaskMessage ());

            crawlerResultPage.getProperty ("pyTaskStartTime").setValue (
                    crawlerResult.getCrawlerTaskStartTime ());

            crawlerResultPage.getProperty ("pyTaskEndTime").setValue (
                    crawlerResult.getCrawlerTaskEndTime ());

            // Label combining the task sequence, name and message
            crawlerResultPage.putString ("pyLabel",
                    crawlerResult.getCrawlerTaskSequence () + " "
                            + crawlerResult.getCrawlerTaskName () + " " + crawlerResult.getCrawlerTaskMessage ());
            // The page is locked before it is saved, and commit comes last so that the save is
            // part of the committed work. A failure at any of these steps skips the steps after
            // it.
            gThread.getDatabase ().getLockManager ()
                    .lock (crawlerResultPage, true);
            gThread.getDatabase ().save (crawlerResultPage, false, false);
            gThread.getDatabase ().commit ();
        }
        catch (DatabaseException Ex)
        {

            oLog.error ("Exception saving Crawler Result to Log-CrawlerResults",
                    Ex);
            // Rethrowing the same exception lets the caller see the original failure after it has
            // been logged.
            throw Ex;
        }

    }

}
