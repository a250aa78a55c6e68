/*
 * Applies a sync request's queued actions to stored instances within one database unit of work,
 * taken from the thread's public API. Each valid action opens its target, copies its content map
 * onto the page one property at a time and queues a deferred save; nothing reaches the database
 * until the single commit at the end. On a DatabaseException the pending work is rolled back and
 * the failure is rethrown as an IllegalStateException, which stops the data sync handler before it
 * marks the request served.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.synchronization.actionqueue;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IAction;
import com.lanritec.belvarex.priv.runtime.IActionQueueProcessor;
import com.lanritec.belvarex.priv.runtime.IDataSyncContext;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Iterator;
import java.util.Map;

/**
 * Replays on the server the actions a client queued while offline, in the order queued: each
 * action names the instance it changed (its reference, an instance key) and the property values
 * it set. The instance is opened with a lock, given the values and saved; all of one sync's
 * actions are committed together, and rolled back together when one fails. Actions whose
 * reference the client could not resolve are left out.
 */
public class ActionQueueProcessor implements IActionQueueProcessor
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(ActionQueueProcessor.class);

  @Override
  public void process(IDataSyncContext aDataSyncContext, Iterator<IAction> aActions)
  {
    PublicAPI tools = ThreadContainer.get().getPublicAPI();
    Database db = tools.getDatabase();
    int applied = 0;
    try
    {
      while (aActions.hasNext())
      {
        IAction action = aActions.next();
        if (!action.isReferenceValid())
        {
          oLog.warn("Skipping offline action with an invalid reference: " + action.getReference());
          continue;
        }
        // The second argument asks for a lock on open; a null page means there is no such
        // instance, and the action is skipped without failing the batch.
        ClipboardPage target = db.open(action.getReference(), true);
        if (target == null)
        {
          oLog.warn("Offline action refers to a missing instance: " + action.getReference());
          continue;
        }
        for (Map.Entry<String, Object> value : action.getContent().entrySet())
        {
          target.putObject(value.getKey(), value.getValue());
        }
        // Deferred, so the save joins the pending batch instead of writing at once.
        db.saveDeferred(target, true, false);
        applied++;
      }
      // When nothing was applied, for example when all three of three actions were skipped, commit
      // is never called.
      if (applied > 0)
      {
        db.commit();
      }
    }
    catch (DatabaseException e)
    {
      oLog.error("Offline actions of synchronization " + aDataSyncContext.getSynchronizationId() + " failed; rolling back", e);
      try
      {
        // A failing rollback is only logged, so the original failure is still the one thrown.
        db.rollback();
      }
      catch (DatabaseException rollbackFailure)
      {
        oLog.error("Rollback of offline actions failed", rollbackFailure);
      }
      throw new IllegalStateException("Offline actions could not be applied", e);
    }
  }
}
