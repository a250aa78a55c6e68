/*
 * Each public action first checks the caller's access for that operation, then runs one ItemAction
 * through the queue manager of the current thread. The list forms apply the action to each id and
 * return one response per id. The All forms list item ids with a database query filtered by queue
 * class, status and ruleset, apply the action to each id, and fold the outcomes into one summary
 * response. A failing item never stops the loop: its exception becomes a FAIL response.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.QueueManagementActionResponse;
import com.lanritec.belvarex.priv.management.api.IQueueManagementAPI;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.internal.async.agent.QueueManagerImpl;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Actions on the items of the agent queues, through the queue manager of the caller's thread:
 * removing an item, deferring it (its next run is skipped and it is scheduled for the one after),
 * stopping it (its processing ends and it is kept as Broken-Process) and requeueing a broken item
 * (scheduled to be processed again). Each action takes a list of item ids, or works on all items of
 * a queue class that belong to the agents of a ruleset (their agent name RuleSet:Agent).
 */
public class QueueManagementAPI extends AbstractOperationsAPI implements IQueueManagementAPI
{
    private static final String VERSION = ModuleVersion.register("$Id$");

    private static final LogHelper oLog = new LogHelper(QueueManagementAPI.class);

    /**
     * These are the item statuses the All actions filter on: defer and stop pick Scheduled items,
     * requeue picks Broken-Process ones.
     */
    static final String SCHEDULED = "Scheduled";
    static final String BROKEN = "Broken-Process";
    /**
     * The reason handed to the queue manager's rollback when an item is stopped.
     */
    static final String STOP_REASON = "Processing stopped by the system administrator";

    /**
     * The single instance, made lazily by getInstance; that method is synchronized, so concurrent
     * first calls build only one.
     */
    private static QueueManagementAPI gInstance;

    private QueueManagementAPI()
    {
        super(PRModulesProvider.get().getClusterRemoteExecutionAdapter());
    }

    public static synchronized IQueueManagementAPI getInstance()
    {
        if (gInstance == null)
        {
            gInstance = new QueueManagementAPI();
        }
        return gInstance;
    }

    /** One action on one locked or unlocked item; a refusal is thrown. */
    interface ItemAction
    {
        /**
         * Implementations throw to report a refusal, and applyTo turns any exception into a FAIL
         * response carrying its message.
         */
        void apply(QueueManagerImpl aQueueManager, String aItemId) throws DatabaseException;
    }

    private static final ItemAction REMOVE = (qm, id) -> qm.delete(id);

    private static final ItemAction DEFER = (qm, id) -> {
        // A false answer from skipNextRunOfRecurringItem is turned into an exception, so the item
        // is counted as failed.
        if (!qm.skipNextRunOfRecurringItem(id))
        {
            throw new PRRuntimeException("Item " + id + " could not be locked");
        }
    };

    /**
     * Ends the item's processing: with no attempt left and kept on failure, its rollback keeps it
     * as Broken-Process, to be requeued later.
     */
    private static final ItemAction STOP = (qm, id) -> {
        ClipboardPage item = qm.dequeueForUpdate(id);
        if (item == null)
        {
            throw new PRRuntimeException("Item " + id + " could not be locked");
        }
        // Setting the attempt count to the maximum, for example 3 of 3, leaves no attempt for a
        // retry.
        item.putString("pyAttempts", item.getString("pyMaxAttempts"));
        item.putString("pyRetainOnFailure", "true");
        // The rollback comes after both properties are set, so it sees the item with no attempt
        // left and retain-on-failure on.
        qm.rollback(STOP_REASON);
    };

    private static final ItemAction REQUEUE = (qm, id) -> {
        if (!qm.repair(id))
        {
            throw new PRRuntimeException("Item " + id + " is not broken or does not exist");
        }
    };

    /**
     * Access is checked per operation; a validation failure is rethrown unchecked with its
     * message, so no item is touched.
     */
    private void check(QueueMgmt aOperation)
    {
        try
        {
            validateAccess(aOperation);
        }
        catch (OperationsValidationException e)
        {
            throw new PRRuntimeException(e.getMessage(), e);
        }
    }

    private static QueueManagerImpl getQueueManager() throws DatabaseException
    {
        // The thread's queue manager is cast to QueueManagerImpl, whose item-level methods the
        // actions call.
        return (QueueManagerImpl) ThreadContainer.get().getQueueManager();
    }

    @Override
    public String viewItem(String aItemId) throws DatabaseException
    {
        check(QueueMgmt.viewItem);
        // Returns the item page as XML, or null when the queue manager returns no page for the id.
        ClipboardPage item = getQueueManager().dequeue(aItemId, null);
        return item == null ? null : item.getXML();
    }

    private static QueueManagementActionResponse applyTo(ItemAction aAction, String aItemId)
    {
        try
        {
            aAction.apply(getQueueManager(), aItemId);
            return new QueueManagementActionResponse(aItemId, QueueManagementActionResponse.STATUS_SUCCESS, null);
        }
        catch (Exception e)
        {
            oLog.error("Queue item action on " + aItemId + " failed", e);
            return new QueueManagementActionResponse(aItemId, QueueManagementActionResponse.STATUS_FAIL, e.getMessage());
        }
    }

    private static List<QueueManagementActionResponse> applyToEach(ItemAction aAction, List<String> aItemIds)
    {
        // Responses come in the order of the given ids, one per id with duplicates included; an
        // empty list gives an empty answer.
        List<QueueManagementActionResponse> responses = new ArrayList<>();
        for (String itemId : aItemIds)
        {
            responses.add(applyTo(aAction, itemId));
        }
        return responses;
    }

    /**
     * Applies the action to every item of the queue class (of the ruleset's agents when a
     * ruleset is given) that has the status given, or any status for none.
     */
    private static QueueManagementActionResponse applyToAll(ItemAction aAction, String aQueueName, String aRuleSet, String aStatus)
    {
        // The elapsed time in the summary covers both the listing and every item action.
        long start = System.currentTimeMillis();
        List<String> itemIds;
        try
        {
            itemIds = findItems(aQueueName, aRuleSet, aStatus);
        }
        catch (Exception e)
        {
            oLog.error("Items of queue " + aQueueName + " could not be listed", e);
            // When the listing fails, no item is touched and the summary gives zero items and zero
            // errors along with the listing's error.
            return new QueueManagementActionResponse(aQueueName, QueueManagementActionResponse.STATUS_FAIL, e.getMessage(), 0, 0,
                System.currentTimeMillis() - start, true);
        }
        int errors = 0;
        String lastError = null;
        // With 5 items where items 2 and 4 fail, errors ends at 2 and the summary is FAIL with
        // item 4's message and counts 5 and 2.
        for (String itemId : itemIds)
        {
            QueueManagementActionResponse response = applyTo(aAction, itemId);
            if (response.hasError())
            {
                errors++;
                lastError = response.getErrorMessage();
            }
        }
        return new QueueManagementActionResponse(aQueueName,
            errors == 0 ? QueueManagementActionResponse.STATUS_SUCCESS : QueueManagementActionResponse.STATUS_FAIL, lastError,
            itemIds.size(), errors, System.currentTimeMillis() - start, true);
    }

    static List<String> findItems(String aQueueName, String aRuleSet, String aStatus) throws DatabaseException
    {
        PRThread thread = ThreadContainer.get();
        // Query rows land on a Code-Pega-List page, and the bind values sit on a page named
        // pxQueuePage of the queue class, which the SQL refers to.
        ClipboardPage results = thread.createPage("Code-Pega-List", "");
        ClipboardPage bind = thread.createPage(aQueueName, "pxQueuePage");
        // The queue class name is placed in the {Class:} reference, while status and agent name
        // enter as references to pxQueuePage properties.
        StringBuilder sql = new StringBuilder("select pyItemId as \"pyItemId\" from {Class:").append(aQueueName).append("} where pxObjClass = {pxQueuePage.pxObjClass}");
        if (aStatus != null)
        {
            bind.putString("pyItemStatus", aStatus);
            sql.append(" and pyItemStatus = {pxQueuePage.pyItemStatus}");
        }
        // An empty ruleset counts as none. The ruleset "Sales" binds "Sales:%", so the like
        // matches agents named Sales:AnyAgent.
        if (aRuleSet != null && aRuleSet.length() > 0)
        {
            bind.putString("pyAgentName", aRuleSet + ":%");
            sql.append(" and pyAgentName like {pxQueuePage.pyAgentName}");
        }
        try
        {
            thread.getDatabase().executeRDB(sql.toString(), results);
        }
        finally
        {
            // The bind page is removed even when the query throws.
            thread.removePage("pxQueuePage");
        }
        List<String> itemIds = new ArrayList<>();
        ClipboardProperty rows = results.getProperty("pxResults");
        // The rows of pxResults are read with indexes running from 1 to size.
        for (int i = 1; i <= rows.size(); i++)
        {
            itemIds.add(rows.getPageValue(i).getString("pyItemId"));
        }
        return itemIds;
    }

    @Override
    public List<QueueManagementActionResponse> remove(List<String> aItemIds)
    {
        check(QueueMgmt.remove);
        return applyToEach(REMOVE, aItemIds);
    }

    @Override
    public QueueManagementActionResponse removeAll(String aQueueName, String aRuleSet)
    {
        check(QueueMgmt.removeAll);
        // removeAll passes no status, so every item of the class, within the ruleset if one is
        // given, is removed whatever its state.
        return applyToAll(REMOVE, aQueueName, aRuleSet, null);
    }

    @Override
    public List<QueueManagementActionResponse> defer(List<String> aItemIds)
    {
        check(QueueMgmt.defer);
        return applyToEach(DEFER, aItemIds);
    }

    @Override
    public QueueManagementActionResponse deferAll(String aQueueName, String aRuleSet)
    {
        check(QueueMgmt.deferAll);
        return applyToAll(DEFER, aQueueName, aRuleSet, SCHEDULED);
    }

    @Override
    public List<QueueManagementActionResponse> stop(List<String> aItemIds)
    {
        check(QueueMgmt.stop);
        return applyToEach(STOP, aItemIds);
    }

    @Override
    public QueueManagementActionResponse stopAll(String aQueueName, String aRuleSet)
    {
        check(QueueMgmt.stopAll);
        return applyToAll(STOP, aQueueName, aRuleSet, SCHEDULED);
    }

    @Override
    public List<QueueManagementActionResponse> requeue(List<String> aItemIds)
    {
        check(QueueMgmt.requeue);
        return applyToEach(REQUEUE, aItemIds);
    }

    @Override
    public QueueManagementActionResponse requeueAll(String aQueueName, String aRuleSet)
    {
        check(QueueMgmt.requeueAll);
        // Bulk requeue takes only Broken-Process items, the status a stopped item is kept in.
        return applyToAll(REQUEUE, aQueueName, aRuleSet, BROKEN);
    }
}
