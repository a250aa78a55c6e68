/*
 * Persists one indexer result as a Log-IndexerResults clipboard page on the current thread's
 * database. saveIndexerResults copies the result's timestamp, task sequence, task name, message,
 * and start and end times onto a new page. It also builds a display label from the sequence, name
 * and message. It then locks, saves and commits the page. A DatabaseException from these steps is
 * logged and rethrown to the caller.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.IndexerResultsLogger;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.logicaldatastore.databroker.internal.IndexerResult;

public class IndexerResultsLoggerImpl implements IndexerResultsLogger {

    private static final String VERSION = ModuleVersion.register("$Id: IndexerResultLogImpl.java  PatLee $");

    static final LogHelper oLog = new LogHelper(IndexerResultsLoggerImpl.class);

    @Override
    public void saveIndexerResults(Object indexerObject) throws DatabaseException {

        try {

            // An argument of any other type fails here with a ClassCastException, which the catch
            // below does not handle, so it reaches the caller unlogged.
            IndexerResult indexerResult = (IndexerResult) indexerObject;

            PRThread gThread = ThreadContainer.get();
            ClipboardPage indexerResultPage = gThread.createPage("Log-IndexerResults", "");

            indexerResultPage.getProperty("pyCycleTimestamp").setValue(indexerResult.getIndexerTimestamp());
            indexerResultPage.getProperty("pyCycleTaskSequence").setValue(indexerResult.getIndexerTaskSequence());
            indexerResultPage.putString("pyTaskName", indexerResult.getIndexerTaskName());
            indexerResultPage.putString("pyTaskMessage", indexerResult.getIndexerTaskMessage());
            indexerResultPage.getProperty("pyTaskStartTime").setValue(indexerResult.getIndexerTaskStartTime());
            indexerResultPage.getProperty("pyTaskEndTime").setValue(indexerResult.getIndexerTaskEndTime());
            // The label joins the three values with single spaces: sequence 3, name Reindex and
            // message Done give "3 Reindex Done".
            indexerResultPage.putString("pyLabel",
                    indexerResult.getIndexerTaskSequence() + " " + indexerResult.getIndexerTaskName() + " " + indexerResult.getIndexerTaskMessage());

            // The page is locked before it is saved, and the commit follows the save, so the log
            // row is committed before this method returns.
            gThread.getDatabase().getLockManager().lock(indexerResultPage, true);
            gThread.getDatabase().save(indexerResultPage, false, false);
            gThread.getDatabase().commit();

        } catch (DatabaseException exception) {

            oLog.error("Exception saving Indexer Result to Log-IndexerResults", exception);

            throw exception;

        }
    }
}
