/*
 * Stores, deletes and updates delayed queue items, which are rows of class
 * System-Message-QueueProcessor-DelayedItem keyed by pzMessageID. An item can be deleted or
 * reserved only while pyItemStatus is SCHEDULED and its pzTimeForProcessing is still later than
 * now. Reserving flips the status to NOW-UPDATING. A later save through update writes SCHEDULED
 * back, and updateMessageStatusToScheule can reset it too. Most operations come in an immediate
 * form (save, executeRDB) and a deferred form (saveDeferred, deleteDeferred). Database failures,
 * and items that no longer qualify, surface as the unchecked PRQueueException.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRQueueException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Date;

/**
 * This class provides a implementation of methods for Delayed functionality.
 */
public class DelayedQueueProcessorOperations {

  private static final String VERSION = ModuleVersion.register("$Id$");
  private static final LogHelper LOGGER = new LogHelper("DelayedQueueProcessorOperations");
  private static final String UPDATE_OPERATION = "Update";
  private static final String DELETE_OPERATION = "Delete";

  /**
   * When isWriteNow is true the page is written at once with save; otherwise saveDeferred is used.
   * A DatabaseException is logged and rethrown wrapped in PRQueueException with the queue
   * processor name.
   */
  public void queueToDB(String queueProcessorName, boolean isWriteNow, PublicAPI tools, ClipboardPage aMessagePage) {

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Enqueuing message to delayed queue ");
    }
    try {
      if(isWriteNow)
        tools.getThread().getDatabase().save(aMessagePage, false, false);
     else
       tools.getThread().getDatabase().saveDeferred(aMessagePage, false,false);
    } catch (DatabaseException e) {
      LOGGER.error("Unable enqueue message to dealyed queue" + queueProcessorName, e);
      throw new PRQueueException("Unable enqueue message to dealyed queue " + queueProcessorName + " due to Database exceptopn ", e);
    }
  }

  /**
   * Deletes the item only if it is still SCHEDULED and its processing time is after now, in one
   * conditional SQL delete. It never returns false: a zero row count throws PRQueueException,
   * which the DatabaseException catch below does not intercept. That covers an item that is
   * already due, already reserved or unknown.
   */
  public boolean deleteQueueItem(String queueProcessorName, String itemId, PublicAPI tools) {
    // The current time is placed on a page named updateQueryPage so the query can bind it through
    // the {updateQueryPage.pzTimeForProcessing datetime} reference; the page name and the
    // reference must match.
    ClipboardPage page = tools.getThread().createPage("@baseclass","updateQueryPage");
    page.getProperty("pzTimeForProcessing").setValue(new Date());

    // The item ID is escaped before being embedded in the literal, so an ID of a'b is sent as
    // 'a''b'.
    String deleteQueueItems = new StringBuilder().append("delete from {class:").append("System-Message-QueueProcessor-DelayedItem").append("} where ").append("pxObjClass").append("='").append("System-Message-QueueProcessor-DelayedItem").append("' and ").append("pzMessageID").append(" ='").append(escapeSqlLiteral(itemId)).append("' and ").append("pzTimeForProcessing").append(" > {updateQueryPage." + "pzTimeForProcessing" + " datetime} and ").append("pyItemStatus").append(" = 'SCHEDULED'").toString();
    try {
      // The return value of executeRDB is used as the affected row count; the list page passed in
      // is not read afterwards.
      int updatedItem = tools.getThread().getDatabase().executeRDB(deleteQueueItems, tools.createPage("Code-Pega-List", ""));
      if (updatedItem == 0)
        throw new PRQueueException(String.format(
            "Delete from  queue processor %s failed : Item %s processed or not valid ",
            queueProcessorName, itemId));
    } catch (DatabaseException e) {
      LOGGER.error("Unable delete message " + itemId + " from dealyed queue" + queueProcessorName, e);
      throw new PRQueueException("Unable delete message " + itemId + " from dealyed queue  " + queueProcessorName,
          e);
    }
    return true;
  }
  	
    /**
     * Builds an instance key from class name and message ID, both uppercased and joined by a
     * space; class "Ab-C" and ID "x1" give "AB-C X1".
     */
    private String getInsKeyFromMsgID( String classname,  String msgID)
    {
      return classname.toUpperCase() + " " + msgID.toUpperCase();
    }

    // Doubles single quotes so the value cannot end the SQL string literal it is placed in
    private static String escapeSqlLiteral(String value)
    {
      return value == null ? null : value.replace("'", "''");
    }
   
    /**
     * Reserves the item first, so the delete is only queued for an item that is still SCHEDULED
     * and not yet due. A reservation failure throws PRQueueException before deleteDeferred runs.
     * The reservation goes through executeRDB, while the row removal is only queued through
     * deleteDeferred.
     */
    public boolean deleteDeferredQueueItem(String queueProcessorName, String itemId, PublicAPI tools) {
      
      if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("For Defer Delete: Trying to delete item " + itemId);
          }
        try {
            final String pzInsKey = getInsKeyFromMsgID("System-Message-QueueProcessor-DelayedItem", itemId);
            reserveQueueItemForUpdation(tools, itemId, DELETE_OPERATION);
            tools.getThread().getDatabase().deleteDeferred(pzInsKey, false, true, false, null);
          } catch (DatabaseException e) {
            LOGGER.error("Unable to defer delete message " + itemId + " from delayed queue" + queueProcessorName, e);
            throw new PRQueueException("Unable to defer delete message " + itemId + " from delayed queue  " + queueProcessorName,
                e);
          }
    return true;
  }
    /**
     * Saves immediately. Neither this method nor update checks or sets the reservation; reserving
     * is done by getDelayedMessageForUpdate.
     */
    public void updateQueueItem(String itemId, ClipboardPage message, String dateTimeDelayProperty, String queueProcessorName, PublicAPI tools) throws DatabaseException {
      if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("For Update: Trying to update item " + itemId);
          }
    update(itemId, message, dateTimeDelayProperty, queueProcessorName, tools, false);
    }
    
    /**
     * Same as updateQueueItem, but the save is queued with saveDeferred instead of written at
     * once.
     */
    public void deferredUpdateQueueItem(String itemId, ClipboardPage message, String dateTimeDelayProperty, String queueProcessorName, PublicAPI tools) throws DatabaseException {
        
        if (LOGGER.isDebugEnabled()) {
              LOGGER.debug("For Defer Update: Trying to update item " + itemId);
            }
      update(itemId, message, dateTimeDelayProperty, queueProcessorName, tools, true);
      }
    
    /**
     * Reserves the item as NOW-UPDATING, then opens it by class and message ID and returns only
     * its embedded pzMessageContent page. The status stays NOW-UPDATING until a later update saves
     * SCHEDULED or updateMessageStatusToScheule resets it.
     */
    public ClipboardPage getDelayedMessageForUpdate(PublicAPI tools, String itemID) throws DatabaseException {
    if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("For Update: Trying to reserve " + itemID);
        }
    reserveQueueItemForUpdation(tools, itemID, UPDATE_OPERATION);  
    StringMap keys = new HashStringMap();
    keys.put("pxObjClass", "System-Message-QueueProcessor-DelayedItem");
    keys.put("pzMessageID", itemID);
    final ClipboardPage delayedMessage = tools.getThread().getDatabase().open(keys, false);
    return delayedMessage.getPage("pzMessageContent");
  }

  /**
   * Sets the status back to SCHEDULED for the given message ID with no condition on current status
   * or processing time. The row count is ignored, so an unknown ID passes without error.
   */
  protected void updateMessageStatusToScheule(PublicAPI tools, String itemID)
      throws DatabaseException {
    ClipboardPage results = tools.getThread().createPage("Code-Pega-List", "");

    StringBuilder sqlStmt = StringBuilderFactory.acquire(256);
    sqlStmt.append("update {Class:").append("System-Message-QueueProcessor-DelayedItem").append("} set ").append("pyItemStatus").append(" = 'SCHEDULED' where ").append("pzMessageID").append(" = '" + escapeSqlLiteral(itemID)+ "'");

    tools.getThread().getDatabase().executeRDB(StringBuilderFactory.exchangeForString(sqlStmt), results);
  }

  // Marks a scheduled, not yet due item as NOW-UPDATING; fails if no such item exists
  private void reserveQueueItemForUpdation(PublicAPI tools, String itemID, String operation)
      throws DatabaseException {
    ClipboardPage page = tools.getThread().createPage("@baseclass","updateQueryPage");
    page.getProperty("pzTimeForProcessing").setValue(new Date());
    StringBuilder statusUpdateStatement = StringBuilderFactory.acquire();
    statusUpdateStatement.append("update {Class:").append("System-Message-QueueProcessor-DelayedItem").append("} set ").append("pyItemStatus").append(" = 'NOW-UPDATING' where ").append("pzMessageID").append(" = '").append(escapeSqlLiteral(itemID) + "").append("'").append(" and ").append("pyItemStatus").append("='SCHEDULED' and ").append("pzTimeForProcessing").append(" >  {updateQueryPage." + "pzTimeForProcessing" +  " datetime}");
    int rowUpdated = tools.getThread().getDatabase().executeRDB(StringBuilderFactory.exchangeForString(statusUpdateStatement), tools.createPage("Code-Pega-List", ""));
    // A count below one means the item is missing, is not SCHEDULED (for example already reserved)
    // or is already due; the operation name only labels the message.
    if (rowUpdated < 1)
      throw new PRQueueException("For " + operation + ": Trying to reserve failed as item " + itemID + " is "
          + " not found");

  }
  /**
   * Changes and returns oldMessage itself rather than a copy. dateTimeDelayProperty is stored as
   * the literal value of pzTimeForProcessing. Status goes back to SCHEDULED, which releases a
   * reservation once saved.
   */
  private ClipboardPage createUpdatedPage(ClipboardPage oldMessage, ClipboardPage messageContent, String dateTimeDelayProperty) {
  oldMessage.putString("pzTimeForProcessing", dateTimeDelayProperty);
  oldMessage.putString("pzMessageClass", messageContent.getClassName());
  oldMessage.putPage("pzMessageContent", messageContent);
  oldMessage.putString("pyItemStatus", "SCHEDULED");
  return oldMessage;
}
  /**
   * Opens the row with the same keys as getDelayedMessageForUpdate, and a null result is reported
   * as PRQueueException. A DatabaseException from open propagates unwrapped (hence the throws
   * clause), while save failures are logged and wrapped.
   */
  private void update(String itemId, ClipboardPage message, String dateTimeDelayProperty, String queueProcessorName, PublicAPI tools, boolean deferUpdate) throws DatabaseException {
    StringMap keys = new HashStringMap();
    keys.put("pxObjClass", "System-Message-QueueProcessor-DelayedItem");
    keys.put("pzMessageID", itemId);
    ClipboardPage oldInstance =  tools.getThread().getDatabase().open(keys, false);
    if (oldInstance == null) {
      throw new PRQueueException(String.format(
          "Update from  queue processor %s failed : Item %s processed or not valid ",
          queueProcessorName, itemId));
    }
    ClipboardPage updatedMessage = createUpdatedPage(oldInstance,  message,  dateTimeDelayProperty);
    try{
      // deferUpdate picks saveDeferred over an immediate save.
      if(deferUpdate)
        tools.getThread().getDatabase().saveDeferred(updatedMessage, false, false);
      else
        tools.getThread().getDatabase().save(updatedMessage, false, false);
    } catch (DatabaseException e) {
      LOGGER.error("Unable update message " + itemId + " from delayed queue" + queueProcessorName, e);
      throw new PRQueueException("Unable update message " + itemId + " from delayed queue  " + queueProcessorName,
          e);
    }
  }
}
