package com.lanritec.belvarex.exec.external.async;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * This class has the information about state of the Asynchronous Activity Execution at
 * runtime(including results). in it's mExecutionData object. Based on the service, this object
 * will hold more information.
 * <P>
 * It also holds a Wait Object which can be used by arbitrary number of Threads who
 * might have any interest in knowing the state of the execution as they might
 * want to be woken up when the task gets completed
 * 
 * 
 */
public class ExecutionState
{
  /**
   * The returned value is only kept so the file's revision is registered with ModuleVersion when
   * the class loads; nothing reads it.
   */
  private static final String VERSION =ModuleVersion.register("$Id: ExecutionState.java 127813 2015-03-12 05:34:35Z JaneRoe $");

  /**
   *
   * Enumerates the States in which an Service can be, at any time of it's execution
   * or in the time that follows after the execution is finished.
   * 
   */
  public static enum EXECUTION_STATUS
  {
    /**
     * Represents the state when an Service is yet to be executed
     */
    NOT_STARTED,

    /**
     * Represents the state in which the Activity is being executed at the moment
     */
    EXECUTING,

    /**
     * Represents the state when ready for consumption of results.
     */
    READY,

    /**
     * Represents the state in which the results have been reported to Subscribers.
     */
    REPORTED,

    /**
     * Represents the state in which an Service is new. i.e. it is not in the middle
     * of any activity.
     */
    NOT_QUEUED,

    /**
     * Represents the state in which the Service/Activity has Errored out. The exception
     * that caused the error has also been retained in the Execution data.
     */
    ERRORED_OUT;

    /**
     * Method to check if the service is ready, with the results.
     * 
     * @return true if the service is reported, ready to be reported, not queued or has errored out
     */
    public boolean isReady()
    {
      // NOT_QUEUED counts as ready, so a caller polling isReady() on a fresh entry stops waiting
      // at once instead of blocking on work that was never queued.
      return (this == READY || this == REPORTED || this == ERRORED_OUT || this == NOT_QUEUED);
    }
  }

  /**
   *  This is the current state details of the execution that is in progress
   *  or that is completed(including it's results)
   */
  private ExecutionStateData mExecutionData;

  /**
   * It is the List of Wait Objects which are notified as soon as the Asynchronous Activity
   * gets executed or has results but waiting for something else.
   */
  private List<NotificationHandler> mRegisteredObjectsIfAny = new ArrayList<NotificationHandler>();

  /**
   * The name of the Thread which set the internal Execution State representation
   */
  private String mThreadNameWhichSetThisState;

  @Override
  public String toString()
  {
    // Throws NullPointerException if no ExecutionStateData has been set yet.
    return getExecutionData().getCurrentStatus().toString();
  }

  public String getThreadNameWhichSetThisState()
  {
    return mThreadNameWhichSetThisState;
  }

  public void setThreadNameWhichSetThisState(String aThreadNameWhichSetThisState)
  {
    mThreadNameWhichSetThisState = aThreadNameWhichSetThisState;
  }

  public ExecutionStateData getExecutionData()
  {
    return mExecutionData;
  }

  public void setExecutionData(ExecutionStateData aExecutionData)
  {
    mExecutionData = aExecutionData;
  }

  /**
   * Notify all the Threads who are registered for this Service Activity
   * 
   * @param aInputData
   */
  public void notifyAllHandlers(AsyncServiceInputData aInputData)
  {
    // The list is not synchronized; registering or removing a handler from another thread while
    // this loop runs can throw ConcurrentModificationException.
    for (NotificationHandler waitObject : mRegisteredObjectsIfAny)
    {
      // The monitor on each handler must be held to call notifyAll, and onNotify runs first so a
      // woken waiter already sees the delivered state.
      synchronized (waitObject)
      {
        waitObject.onNotify(aInputData, getExecutionData());
        // Wakes every thread blocked in wait() on this handler, not just one.
        waitObject.notifyAll();
      }
    }

    //We have notified everyone, and no one needs a notify later on.
    mRegisteredObjectsIfAny.clear();
  }

  /**
   * Registers a Handler which will be notified as soon as the results are ready.
   * 
   * @param aHandler
   */
  public void addHandler(NotificationHandler aHandler)
  {
    // Duplicates are skipped by equals(), so a handler registered twice is notified only once.
    if (!mRegisteredObjectsIfAny.contains(aHandler))
    {
      mRegisteredObjectsIfAny.add(aHandler);
    }
  }

  /**
   * Registers a Handler which does nothing when notified.
   */
  public void addEmptyHandler()
  {
    // Each call makes a new anonymous instance, which never equals an earlier one, so repeated
    // calls register several no-op handlers and hasRegisteredHandlers() stays true.
    addHandler(new NotificationHandler() {
      @Override
      public void onNotify(AsyncServiceInputData aServiceData, ExecutionStateData aData)
      {
        //A Fake Implementation
      }
    });
  }

  /**
   * Gets the first Handler which will be the first one to be notified.
   * 
   * @return The first registered Handler.
   */
  public NotificationHandler getFirstWaitingObject()
  {
    // Throws IndexOutOfBoundsException when no handler is registered; check
    // hasRegisteredHandlers() first.
    return mRegisteredObjectsIfAny.get(0);
  }

  /**
   * Checks if there are any Handlers registered
   * 
   * @return true if at least one Handler is registered
   */
  public boolean hasRegisteredHandlers()
  {
    return ! mRegisteredObjectsIfAny.isEmpty();
  }

  /**
   * Removes a Handler from the list of registered ones. which were to be woken up on completion.
   * 
   * @param aHandler
   */
  public void removeHandler(NotificationHandler aHandler)
  {
    // Has no effect if the handler is not registered.
    mRegisteredObjectsIfAny.remove(aHandler);
  }

  /**
   * Provides a count to the internal implementation of the Registered Handlers if any.
   * 
   * @return The number of Handlers which have been registered for notification.
   */
  public int getRegisteredHandlerCount()
  {
    return mRegisteredObjectsIfAny.size();
  }

  /**
   * Clears all the notifications being waited for, and wakes up all the Threads
   * on the Handlers with a Null/Empty Response.
   */
  public void clearRegisteredHandlers()
  {
    // Handlers get null input data but the current execution data, and the list is emptied
    // afterwards.
    notifyAllHandlers(null);

  }


}
