/*
 * Reports on and acts upon the items of the system queue class for a management bean, and returns
 * each result as an element document built in a buffer from StringBufferFactory. The two reads go
 * through query, which runs SQL over the queue class with a temporary filter page holding the
 * status to match, and then write one element per result row. PerformAction instead hands the
 * single item id to the queue management API and writes one element per response. Each public
 * method wraps its output in initialize and finish under the SystemQueue root, or uses
 * processException when the database read fails.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.management.internal.system.operations.QueueManagementAPI;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.priv.management.QueueManagementActionResponse;
import com.lanritec.belvarex.priv.management.api.IQueueManagementAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Collections;
import java.util.List;

/**
 * Operations of the SystemQueueManagement bean on the items of the system queues
 * (System-Queue- and its classes): the count of items by status, the items of one status, and
 * an action on one item (remove, defer, stop or requeue) through the queue management API.
 */
public class SystemQueueManagementAPI extends ManagementAPIHelper
{
  private static final String VERSION = ModuleVersion.register("$Id$");

  private static final String SYSTEM_QUEUE = "SystemQueue";
  /**
   * Used both in the SQL class token and as the class of the filter page, so the filter property
   * is read against the same class the query covers.
   */
  private static final String QUEUE_CLASS = "System-Queue-";

  public static String SystemQueueSummary()
  {
    StringBuffer sb = StringBufferFactory.acquire(3000);
    try
    {
      // No status is passed, so the filter page stays empty and every item is grouped by status;
      // two statuses holding 12 and 3 items give two Status elements with counts 12 and 3.
      ClipboardProperty rows = query("select pyItemStatus as \"pyItemStatus\", count(*) as \"pyCount\" from {Class:" + QUEUE_CLASS + "} group by pyItemStatus", null);
      initialize(sb, SYSTEM_QUEUE);
      appendElementStart(sb, "SystemQueueSummary");
      // Result pages are indexed from 1 to size, so an empty result leaves an empty
      // SystemQueueSummary element.
      for (int i = 1; i <= rows.size(); i++)
      {
        ClipboardPage row = rows.getPageValue(i);
        appendElementStart(sb, "Status");
        appendSimpleElement(sb, "Name", row.getString("pyItemStatus"));
        appendSimpleElement(sb, "Count", row.getString("pyCount"));
        appendElementEnd(sb, "Status");
      }
      appendElementEnd(sb, "SystemQueueSummary");
      finish(sb, SYSTEM_QUEUE);
    }
    catch (DatabaseException e)
    {
      // When the query fails, the document carries the error instead of the summary, and the
      // buffer is still turned into the returned string below.
      processException(sb, "Exception occurred counting the system queue items: " + e.getMessage(), SYSTEM_QUEUE);
    }
    return StringBufferFactory.exchangeForString(sb);
  }

  public static String ListByStatus(String aStatus)
  {
    StringBuffer sb = StringBufferFactory.acquire(3000);
    try
    {
      // The status never enters the SQL text: query copies it onto the filter page, and the
      // {pxQueueFilter.pyItemStatus} reference reads it from there.
      ClipboardProperty rows = query("select pyItemId as \"pyItemId\", pxObjClass as \"pxObjClass\", pyAgentName as \"pyAgentName\" from {Class:" + QUEUE_CLASS
        + "} where pyItemStatus = {pxQueueFilter.pyItemStatus}", aStatus);
      initialize(sb, SYSTEM_QUEUE);
      appendElementStart(sb, "Items");
      for (int i = 1; i <= rows.size(); i++)
      {
        ClipboardPage row = rows.getPageValue(i);
        appendElementStart(sb, "Item");
        appendSimpleElement(sb, "ItemId", row.getString("pyItemId"));
        appendSimpleElement(sb, "Class", row.getString("pxObjClass"));
        appendSimpleElement(sb, "AgentName", row.getString("pyAgentName"));
        appendElementEnd(sb, "Item");
      }
      appendElementEnd(sb, "Items");
      finish(sb, SYSTEM_QUEUE);
    }
    catch (DatabaseException e)
    {
      processException(sb, "Exception occurred listing the system queue items of status " + aStatus + ": " + e.getMessage(), SYSTEM_QUEUE);
    }
    return StringBufferFactory.exchangeForString(sb);
  }

  /**
   * @param aAction remove, defer (its next run is skipped), stop (kept as a broken item) or
   *        requeue (a broken item is processed again)
   */
  public static String PerformAction(String aAction, String aItemId)
  {
    IQueueManagementAPI queues = QueueManagementAPI.getInstance();
    List<String> items = Collections.singletonList(aItemId);
    List<QueueManagementActionResponse> responses;
    // The action is matched ignoring case, so "Remove" works; any other action, null included,
    // throws before a buffer is acquired.
    if ("remove".equalsIgnoreCase(aAction))
      responses = queues.remove(items);
    else if ("defer".equalsIgnoreCase(aAction))
      responses = queues.defer(items);
    else if ("stop".equalsIgnoreCase(aAction))
      responses = queues.stop(items);
    else if ("requeue".equalsIgnoreCase(aAction))
      responses = queues.requeue(items);
    else
      throw new IllegalArgumentException("Unknown system queue action " + aAction + " (remove, defer, stop or requeue)");

    StringBuffer sb = StringBufferFactory.acquire(3000);
    initialize(sb, SYSTEM_QUEUE);
    // Each response becomes one Action element whose Status is True when the response carries no
    // error; a null error message is written as empty text.
    for (QueueManagementActionResponse response : responses)
    {
      appendElementStart(sb, "Action");
      appendSimpleElement(sb, "Name", aAction);
      appendSimpleElement(sb, "ItemId", response.getItemId());
      appendSimpleElement(sb, "Status", response.hasError() ? "False" : "True");
      appendSimpleElement(sb, "ErrorMessage", response.getErrorMessage() == null ? "" : response.getErrorMessage());
      appendElementEnd(sb, "Action");
    }
    finish(sb, SYSTEM_QUEUE);
    return StringBufferFactory.exchangeForString(sb);
  }

  private static ClipboardProperty query(String aSQL, String aStatus) throws DatabaseException
  {
    PRThread thread = ThreadContainer.get();
    ClipboardPage results = thread.createPage("Code-Pega-List", "");
    // The page must be named pxQueueFilter because the SQL refers to it by that name.
    ClipboardPage filter = thread.createPage(QUEUE_CLASS, "pxQueueFilter");
    try
    {
      if (aStatus != null)
        filter.putString("pyItemStatus", aStatus);
      thread.getDatabase().executeRDB(aSQL, results);
    }
    finally
    {
      // Removed in finally, so a failed statement leaves no filter page on the thread.
      thread.removePage("pxQueueFilter");
    }
    // The rows come back as the pxResults page list of the results page.
    return results.getProperty("pxResults");
  }
}
