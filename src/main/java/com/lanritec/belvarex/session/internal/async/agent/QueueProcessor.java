/*
 * execute is the single entry: it saves the thread's execution state, appends the activity, runs
 * the thread's activity list in a fresh PAL interaction and lets the cleaner restore the state as
 * the try block closes.
 */
package com.lanritec.belvarex.session.internal.async.agent;

import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRAbandonProcessingException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.internal.async.BatchRequestorTask;
import com.lanritec.belvarex.session.internal.mgmt.PRThreadImpl;

/**
 * Runs the activity of a batch requestor task (an agent run, a child or a detached batch
 * activity) on the thread the task has set up: the activity is appended to the thread's list and
 * the list is run in a new PAL interaction. For an agent the thread's tenant, access group, data
 * pages and activity lists are put back afterwards, since the agent's requestor serves its next
 * run as well.
 */
public final class QueueProcessor
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(QueueProcessor.class);

  private QueueProcessor()
  {
  }

  public static void execute(BatchRequestorTask aTask, PRThreadImpl aThread, String aClassName, String aActivityName,
      ClipboardPage aPrimaryPage, ParameterPage aParameterPage)
  {
    // The cleaner's close runs on every exit from this block, normal or exceptional, so the
    // putting-back happens even when the activity throws.
    try (ExecutionContextCleaner cleaner = ExecutionContextCleaner.saveState(aTask.isAgent(), aThread, oLog))
    {
      aThread.appendActivity(0, aClassName, aActivityName, aPrimaryPage, aParameterPage);

      if (oLog.isDebugEnabled())
      {
        oLog.debug("Batch activity ready to execute: " + aClassName + '.' + aActivityName);
        oLog.debug("Using rulesets: " + aThread.getAuthorization().getRuleSets().toString());
      }
      try
      {
        // start a new PAL interaction and record its number in the log context
        LogContext.put("InteractionNumber", Integer.toString(((IPAL)aThread.getPAL()).newInteraction()));

        aThread.runActivities();
      }
      catch (PRAbandonProcessingException abEx)
      {
        if (oLog.isWarnEnabled())
        {
          oLog.warn("The Requestor " + aTask.mRequestor.getId() + " terminated early due to a AbandonProcessingException");
        }
      }
    }
  }
}
