/*
 * Writes one archive operation result to the database as a Log-ArchiveResults page. It casts the
 * argument to ArchiveResult and creates a page on the current thread taken from ThreadContainer.
 * It then copies the timestamp, sequence, task name, message and start and end times onto that
 * page. Finally it locks, saves and commits through that thread's database.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.ArchiveResultsLogger;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.logicaldatastore.databroker.internal.ArchiveResult;

/**
 * Implement ArchiveResultsLogger interface
 */

public class ArchiveResultsLoggerImpl implements ArchiveResultsLogger {
    private static final String VERSION = ModuleVersion.register("$Id: ArchiveResultsLoggerImpl.java  DevUserD $");
    
    final static LogHelper oLog = new LogHelper(ArchiveResultsLoggerImpl.class);
    /**
     * save the results of an archive operation to the Log-ArchiveResults class in the database
     *
     */ 
        public void saveArchiveResults(Object archiveObject) throws DatabaseException {
            
            try {
            // A non-ArchiveResult argument throws ClassCastException here, which the handler below
            // does not catch. A null argument passes the cast and fails on the first getter.
            ArchiveResult archiveResult = (ArchiveResult) archiveObject;
                
             // If no thread is registered, gThread is null and createPage throws
             // NullPointerException.
             PRThread gThread =  ThreadContainer.get();
             
             ClipboardPage archiveResultPage = gThread.createPage("Log-ArchiveResults", ""); 
             archiveResultPage.getProperty("pyCycleTimestamp").setValue(archiveResult.getArchiveTimestamp());
             archiveResultPage.getProperty("pyCycleTaskSequence").setValue(archiveResult.getArchiveTaskSequence());
             archiveResultPage.putString("pyTaskName", archiveResult.getArchiveTaskName());
             archiveResultPage.putString("pyTaskMessage", archiveResult.getArchiveTaskMessage());
             archiveResultPage.getProperty("pyTaskStartTime").setValue(archiveResult.getArchiveTaskStartTime());
             archiveResultPage.getProperty("pyTaskEndTime").setValue(archiveResult.getArchiveTaskEndTime());
             // The label joins sequence, name and message with single spaces. For example,
             // sequence 3, name Purge and message done give "3 Purge done".
             archiveResultPage.putString("pyLabel", archiveResult.getArchiveTaskSequence()+" "+archiveResult.getArchiveTaskName()+" "+archiveResult.getArchiveTaskMessage() );
             
             // The page is locked before it is saved, and the commit comes last.
             gThread.getDatabase().getLockManager().lock(archiveResultPage, true);
             gThread.getDatabase().save(archiveResultPage, false, false );
             gThread.getDatabase().commit();
                
            } catch (DatabaseException Ex) {
                
                // Only DatabaseException is logged here. It is rethrown unchanged, so callers
                // still see the original failure.
                oLog.error("Exception saving Archive Result to Log-ArchiveResults", Ex);
                throw Ex;                
            }
        }
}
