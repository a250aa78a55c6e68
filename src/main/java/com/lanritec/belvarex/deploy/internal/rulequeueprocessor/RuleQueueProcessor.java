package com.lanritec.belvarex.deploy.internal.rulequeueprocessor;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.deploy.internal.lock.DatabaseLock;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.LinkedList;
import java.util.List;

/**
 * Processes the import queue items.
 * RuleQueueItems are saved to a single instances table and processed one by one when this job runs.
 * All items for this job share a lock.
 * 
 *
 */
public class RuleQueueProcessor
{
    /** The value used for the pyPurpose when scheduling this job. */
    public static final String JOB_SCHEDULER_KEY = "pzRuleQueueItemProcessor";
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final String ALL_INSTANCES_QUERY = "SELECT pzPVStream from {Class:System-Import-Queue-} WHERE pxObjClass LIKE 'System-Import-Queue-%'";
    
    private static final String LOCK_STRING = RuleQueueProcessor.class.getSimpleName() + "Lock";
    
    /** flag for testing */
    private static volatile boolean pausedForTesting = false;
    
    /**
     * Check for and dispatch any items in the database. 
     * @param thread
     * @param force - set to true if you wish to run this even when paused for testing purposes
     */
    public void run(PRThread thread, boolean force) 
    {
        // All queue processing runs under one shared database lock, so only one node drains the
        // queue at a time.
        DatabaseLock.withDatabaseLock(LOCK_STRING, true, () -> {
        // Checked inside the lock, so a paused processor still acquires and releases the lock on
        // each run.
        if (!pausedForTesting || force)
        {
            ClipboardPage listPage = getInstancesFromTable(thread.getDatabase());
            List<RuleQueueItem> items = new LinkedList<RuleQueueItem>();
            // Every page is converted before any dispatch, so a conversion failure stops the run
            // before any item is processed.
            for (Object propObj : listPage.getProperty("pxResults"))
            {
                ClipboardPage page = ((ClipboardProperty)propObj).getPageValue();
                items.add(convertPageToObject(page));
            }
            
            for (RuleQueueItem queueItem : items)
            {
                queueItem.dispatch(thread);
                // Deleted only after dispatch returns; an item whose dispatch throws stays queued
                // and later ones in this run are not reached.
                queueItem.delete(thread);
            }
        }
      });
            
        
    }
    
    /**
     * Returns whether an item of the given class is queued
     * by checking to see if an item exists in the table
     * @param className
     * @return
     * @throws PRException 
     */
    public static boolean isJobQueued(String className, PRThread thread) throws PRException 
    {
        Database db = thread.getDatabase();
        // The class name is bound as a prepared value rather than concatenated into the SQL.
        String collisionQuery = "Select * FROM {Class:System-Import-Queue-} WHERE pxObjClass = {RuleQueueQuery.pyPreparedValues(1)}";
        String pageName = "RuleQueueQuery";
        ClipboardPage listPage = thread.createPage("Code-Pega-List", "RuleQueueQuery");
        try
        {
            ClipboardProperty preparedValues = listPage.getProperty("pyPreparedValues");
            preparedValues.getPropertyValue(-1).setValue(className);
            int count =  db.executeRDB(collisionQuery, listPage);
            return (count > 0);
        }
        finally
        {
            // Removes the temporary list page even when the query throws, so repeated checks do
            // not leave it on the thread.
            thread.removePage(pageName);
        }
    }
    
    /**
     * method to retrieve jobs to be processed from the instances table
     * @param db
     * @return
     * @throws DatabaseException
     */
    static ClipboardPage getInstancesFromTable(Database db) throws DatabaseException
    {
        ClipboardPage listPage = ClipboardPageFactory.acquire();
        // A pyMaxRecords of 0 is set so every queued instance is returned rather than a capped
        // page.
        listPage.putString("pyMaxRecords", "0");
        db.executeRDB(ALL_INSTANCES_QUERY, listPage);
        return listPage;
    }
    
    // make separate method for testing
    RuleQueueItem convertPageToObject(ClipboardPage page) throws DatabaseException
    {
        return RuleQueueItemFactory.createItemFromPage(page);
    }
    
    /**
     * open the job scheduler based on the identified purpose
     * @param db
     * @return
     * @throws DatabaseException
     */
    static ClipboardPage openJobScheduler(Database db) throws DatabaseException
    {
        StringMap keys = new HashStringMap();
        keys.putString("pyPurpose", JOB_SCHEDULER_KEY);
        keys.putString("pxObjClass", "Rule-Async-JobScheduler");
        
        return db.open(keys, false);
    }
    
    /**
     * primarily intended to pause automatic processing for testing purposes
     * @param isPaused
     */
    public static void setPausedForTesting(boolean isPaused)
    {
        // Volatile field, so a change here is seen by the next run on any thread.
        RuleQueueProcessor.pausedForTesting = isPaused;
    }

}
