/*
 * Runs one activity on a requestor thread created just for this task, then tears everything down.
 * The lifecycle is: constructor copies the pages, run() executes once, completeTask() frees the
 * copies afterwards. Status moves from STATUS_QUEUED to STATUS_PREVENTED, or to STATUS_RUNNING and
 * then STATUS_COMPLETED or STATUS_FAILED. The volatile flags let another thread poll hasStarted,
 * hasFinished and getStatus while run() is working. run() saves and restores the caller's
 * ThreadContainer entry and LogContext keys, so the calling thread is left as it was.
 */
package com.lanritec.belvarex.session.internal.async;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.RequestorIdMasker;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRAbandonProcessingException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.async.IAsyncThreadTask;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An activity queued to run concurrently on a thread of its own inside the requestor that queued
 * it (queueActivityOnThread), instead of in a child requestor as a batch task does. The task owns
 * copies of the pages it was given; it creates its thread when it runs and destroys it when the
 * activity ends. preventStart stops a task that has not started yet.
 */
public class AsyncThreadTask implements IAsyncThreadTask
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(AsyncThreadTask.class);

  private static final RequestorIdMasker mRequestorIdMasker = new RequestorIdMasker();

  public static final String STATUS_QUEUED = "Queued";
  public static final String STATUS_PREVENTED = "Prevented";
  public static final String STATUS_RUNNING = "Running";
  public static final String STATUS_COMPLETED = "Completed";
  public static final String STATUS_FAILED = "Failed";

  /**
   * A unique timestamp that serves as the task id and as the suffix of the thread name used in
   * run().
   */
  private final String mId = Long.toString(PREngineProvider.getExec().getDateTimeUtils().getCurrentTimeUnique());

  private IPRRequestor mRequestor;
  private final String mClassName;
  private final String mActivityName;
  private ParameterPage mParameterPage;
  private ClipboardPage mPrimaryPage;
  private List mOtherPages;

  private volatile boolean mPreventStart = false;
  private volatile boolean mStarted = false;
  private volatile boolean mFinished = false;
  private volatile String mStatus = STATUS_QUEUED;

  /**
   * aOtherPages must hold only ClipboardPage elements, otherwise the cast below throws
   * ClassCastException. A null list leaves mOtherPages null and no extra pages are loaded.
   */
  public AsyncThreadTask(IPRRequestor aRequestor, String aClassName, String aActivityName, ParameterPage aParamPage,
      ClipboardPage aPrimaryPage, List aOtherPages)
  {
    mRequestor = aRequestor;
    mClassName = aClassName;
    mActivityName = aActivityName;
    // Copies, so the caller may change or drop its pages while the task waits to run.
    mParameterPage = (aParamPage != null) ? aParamPage.copyValues() : null;
    mPrimaryPage = (aPrimaryPage != null) ? aPrimaryPage.copy(false, true) : null;
    if (aOtherPages != null)
    {
      mOtherPages = new ArrayList();
      for (Iterator it = aOtherPages.iterator(); it.hasNext();)
      {
        mOtherPages.add(((ClipboardPage)it.next()).copy());
      }
    }
  }

  @Override
  public String getId()
  {
    return mId;
  }

  /**
   * Returns false when the task has already started; otherwise marks it so that run() skips the
   * activity, and returns true.
   */
  @Override
  public boolean preventStart()
  {
    // Checked without a lock, so a run() that sets mStarted right after this check can still go
    // ahead.
    if (mStarted)
    {
      return false;
    }
    mPreventStart = true;
    return true;
  }

  public boolean isMarkedForStop()
  {
    return mPreventStart;
  }

  @Override
  public boolean hasStarted()
  {
    return mStarted;
  }

  @Override
  public boolean hasFinished()
  {
    return mFinished;
  }

  @Override
  public String getStatus()
  {
    return mStatus;
  }

  /**
   * Drops the page copies and the requestor once the outcome has been read.
   */
  @Override
  public void completeTask()
  {
    // The page is cleared before it is dropped. After completeTask, run() would fail on the null
    // mRequestor, so call it only once hasFinished() is true.
    if (mPrimaryPage != null)
    {
      mPrimaryPage.clear();
      mPrimaryPage = null;
    }
    mParameterPage = null;
    mOtherPages = null;
    mRequestor = null;
  }

  @Override
  public void run()
  {
    // A prevented task never sets mStarted but does set mFinished, so pollers see it as finished
    // without having started.
    if (mPreventStart)
    {
      oLog.warn("Async thread activity \"" + mClassName + "." + mActivityName + "\" prevented from starting.");
      mStatus = STATUS_PREVENTED;
      mFinished = true;
      return;
    }
    mStarted = true;
    mStatus = STATUS_RUNNING;

    // The same name is passed to getOrCreateThread and destroyThread, which ties the thread's
    // creation and its destruction to this task.
    String threadName = "AsyncThreadTask-" + mId;
    PRThread oldThread = ThreadContainer.get();
    IPRThread thread = null;
    boolean locked = false;
    try
    {
      thread = (IPRThread)mRequestor.getOrCreateThread(threadName);
      thread.lockAcquire();
      // Set only after lockAcquire returns, so finally releases only a lock that was actually
      // taken, even if lockAcquire is interrupted.
      locked = true;
      ThreadContainer.put(thread);
      LogContext.put("RequestorId", mRequestorIdMasker.mask(mRequestor.getId()));

      if (mOtherPages != null)
      {
        for (Iterator it = mOtherPages.iterator(); it.hasNext();)
        {
          ClipboardPage origPage = (ClipboardPage)it.next();
          // Each copied page becomes a page of the same name on the new thread; the list is then
          // dropped so the copies are not held twice.
          thread.createPage("", origPage.getName()).replace(origPage);
        }
        mOtherPages = null;
      }
      thread.appendActivity(0, mClassName, mActivityName, mPrimaryPage, mParameterPage);
      // Starting a new interaction gives the activity's log lines their own interaction number.
      LogContext.put("InteractionNumber", Integer.toString(((IPAL)thread.getPAL()).newInteraction()));
      try
      {
        thread.runActivities();
      }
      catch (PRAbandonProcessingException abEx)
      {
        // An abandoned activity still falls through to STATUS_COMPLETED; only other exceptions
        // mark the task failed.
        oLog.warn("Async thread activity \"" + mClassName + "." + mActivityName + "\" terminated early due to a AbandonProcessingException");
      }
      mStatus = STATUS_COMPLETED;
    }
    catch (InterruptedException ie)
    {
      // lockAcquire is the step that can be interrupted here; the exception is logged and not
      // rethrown.
      mStatus = STATUS_FAILED;
      oLog.warn("Async thread activity \"" + mClassName + "." + mActivityName + "\" was interrupted while waiting for its thread.", ie);
    }
    catch (Throwable t)
    {
      mStatus = STATUS_FAILED;
      oLog.error("Async thread activity \"" + mClassName + "." + mActivityName + "\" threw:", t);
      PREngineProvider.getManagement().getHealthMonitorService().processCriticalError(t);
      if (t instanceof Error)
      {
        throw (Error)t;
      }
      // Errors and RuntimeExceptions are rethrown unchanged, and checked exceptions are wrapped,
      // so the executor running the task sees the failure. mStatus is set first, so it is already
      // final by then.
      throw (t instanceof RuntimeException) ? (RuntimeException)t : new PRRuntimeException("Error executing async thread task: " + mClassName + "." + mActivityName, t);
    }
    finally
    {
      if (locked)
      {
        thread.lockRelease();
      }
      // The thread is destroyed whenever it was created, even if taking its lock failed.
      if (thread != null)
      {
        mRequestor.destroyThread(threadName);
      }
      // Puts back whatever thread context the worker had before, or clears it, so the destroyed
      // thread is not left behind on this worker.
      if (oldThread == null)
      {
        ThreadContainer.clear();
      }
      else
      {
        ThreadContainer.put(oldThread);
      }
      LogContext.remove("RequestorId");
      LogContext.remove("InteractionNumber");
      // Written last and volatile, so a poller that reads hasFinished() as true also sees the
      // final mStatus.
      mFinished = true;
    }
  }
}
