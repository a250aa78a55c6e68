package com.lanritec.belvarex.exec.external.async;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.timers.CpuTimer;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.PRDeclarePageException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class holds the stateful Information which is needed to know the stage
 * of execution of the Service.
 *
 */
public abstract class ExecutionStateData
{

  private static final String VERSION =ModuleVersion.register("$Id: ExecutionStateData.java 127813 2015-03-12 05:34:35Z JaneRoe $");

  /**
   *  It is used to track the current status of this particular Execution of an Activity
   *  if any has already begun/started
   */
  private ExecutionState.EXECUTION_STATUS mCurrentStatus = ExecutionState.EXECUTION_STATUS.NOT_QUEUED;

  /**
   *  If the activity is sucessfully complete or as the case may be this field holds the error condition
   *  that caused it to abort/stop.
   */
  private Throwable mAnError;

  /**
   * Set of the Data Pages(Cache Keys) and also the Requestor Pool ID, who are in the waiting
   * stage for the results of this Activity
   */
  private Set<String> mSubscribers;

  /**
   *  The result data of the service execution if there is one
   */
  private AsyncServiceResultData mResultData;

  /**
   * Holds the list of ClipboardPages copied over from the User thread. This variable is tracked
   * as long it is needed to let the Background Thread use the Data Page from the User's thread.
   * After the Background thread completes using this, it will be freed automatically during GC.
   */
  private List<ClipboardPage> mChangedUserPagesIfAny;

  /**
   * This is the Rule Name of Service. This tells the user Exception Handler
   */
  private String mRuleName;

  /**
   * This is the Ruleset Name of Service. This tells the user Exception Handler
   */
  private String mRulesetName;

  /**
   * This is the Trace Lists that have been sent back to the User's Thread from the Background Thread.
   */
  private List<List> mTraceLists = new ArrayList<List>();

  /**
   * This is the PAL Stats which are sent back from the Background Thread executed Service.
   */
  private List<HashMap<String, Number>> mLuPalStats = new ArrayList<HashMap<String, Number>>();

  /**
   * Tracking the time as the execution goes...
   */

  private CpuTimer mLastServiceRunTime = null;

  /**
   * Volatile so a color written by one thread is seen at once by readers on other threads without
   * locking.
   */
  private volatile int mServiceColor = -1;//-1 means undefined

  /**
   * This is the Logger to be used to trace the Lifecycle of this Asynchronous Service Execution.
   */
  protected final static LogHelper olifecycleLog = new LogHelper("com.lanritec.TRACE.adp_lifecycle");

  /**
   * This is the Logger to be used locally in the Service for loogging and generating warnings.
   */
  private final static LogHelper oLog = new LogHelper(ExecutionStateData.class);

  /**
   * This is the Tracer Key that needs to be looked up or if it exists then it needs to be kept.
   */
  private String mTracerKey;

  /**
   * These are all the tracer settings which are needed to be kept as the User's ThreadContext doesn't remain
   * available when this Execution progresses.
   */
  private Map mTracerSettings;

  /**
   * Object that any requestor or service can use to wait upon if the Async ACtivity is Executing
   * as soon as the Activity completes execution. Leaving op to the interested parties to call this.
   */
  private NotificationHandler mAWaitObjectIfExecuting;

  /**
   * Constructor
   */
  public ExecutionStateData()
  {
  }

  /**
   * Get the error state if any
   * @return  - If there is no error state then returns Null
   */
  public Throwable getErrorState()
  {
    return mAnError;
  }

  /**
   * Sets the error and marks the execution as errored out.
   */
  public void setErrorState(Throwable aAnError)
  {
    // Setting an error always forces ERRORED_OUT, which isReady() treats as finished, so waiters
    // stop even with a null Throwable.
    mCurrentStatus = ExecutionState.EXECUTION_STATUS.ERRORED_OUT;
    mAnError = aAnError;
  }

  /**
   * Returns the current status of execution of an activity
   * @return
   */
  public ExecutionState.EXECUTION_STATUS getCurrentStatus()
  {
    return mCurrentStatus;
  }

  /**
   * Sets the current status of execution of the Activity
   * @param aCurrentStatus
   */
  public void setCurrentStatus(ExecutionState.EXECUTION_STATUS aCurrentStatus)
  {
    mCurrentStatus = aCurrentStatus;
  }

  /**
   * Gets the changed and tracked pages required in the context of this data page.
   * @return null - if there are no changed pages that need to be tracked or found else the List of Pages found
   */
  public List<ClipboardPage> getChangedUserPagesIfAny()
  {
    return mChangedUserPagesIfAny;
  }

  /**
   * Sets the changed and tracked pages required in the context of this data page.
   */
  public void setChangedUserPagesIfAny(List<ClipboardPage> aChangedUserPagesIfAny)
  {
    mChangedUserPagesIfAny = aChangedUserPagesIfAny;
  }

  /**
   * Initializes the service when it gets registered with this framework.
   * @param aInputData
   * @return
   */
  public boolean initialize(AsyncServiceInputData aInputData)
  {
    // Subscriber methods throw NullPointerException until this runs, and calling it again drops
    // all existing subscribers.
    mSubscribers = new HashSet<String>();
    return true;
  }

  /**
   * Used to make the data structure reusable if the service needs to be made to run again
   * @param aInputData - May or may not be needed depending on the Service. Use with caution !!!!
   * @return
   */
  public boolean refresh(AsyncServiceInputData aInputData)
  {
    // Pages are re-copied before the old result is dropped, so a rerun starts with current user
    // pages and no stale result.
    copyChangedUserPagesIfAny(aInputData);
    setExecutionResult(null);
    return true;
  }

  public String getRuleName()
  {
    return mRuleName;
  }

  /**
   * @param aRuleName
   */
  public void setRuleName(String aRuleName)
  {
    mRuleName = aRuleName;
  }

  /**
   * @param traceList
   */
  public void addToTraceLists(List traceList)
  {
    mTraceLists.add(traceList);
  }

  public CpuTimer getLastServiceRunTime()
  {
    return mLastServiceRunTime;
  }

  public void setLastServiceRunTime(CpuTimer aDataSourceFetchTime)
  {
    mLastServiceRunTime = aDataSourceFetchTime;
  }

  /**
   * @param palStat The PAL Stats to be added into the User's ThreadContext that initiated this Call.
   */

  public void addToPalStats(HashMap<String, Number> palStat)
  {
    mLuPalStats.add(palStat);
  }

  /**
   * @return List<List> This is the Trace List which has to be added into the User's ThreadContext that initiated this Call.
   */

  public List<List> getTraceLists()
  {
    return mTraceLists;
  }

  /**
   * @return List<HashMap<String, Number>> These are the PAL Stats which have to be added into the User's ThreadContext that initiated this Call.
   */
  public List<HashMap<String, Number>> getLUPalStats()
  {
    return mLuPalStats;
  }

  /**
   * @return - true if the Subscription Id passed is actually in the
   * list of those that have been subscribed to this service
   */
  public boolean isSubscribedToService(String aSubscriptionId)
  {
    return mSubscribers.contains(aSubscriptionId);
  }

  /**
   * Adds a service to the list of subscriptions for this Activity.
   *
   * @param aSubscriptionId
   */
  public void subscribeToService(String aSubscriptionId)
  {
    mSubscribers.add(aSubscriptionId);
  }

  /**
   * Removes a Subscription ID from the Subscribers list which would make it unregistered.
   *
   * @param aSubscriptionId
   * @return true if the Subscription ID was subscribed
   */
  public boolean unsubscribeFromService(String aSubscriptionId)
  {
    boolean didItExist = mSubscribers.remove(aSubscriptionId);

    return didItExist;
  }

  /**
   * Removes all the subscriptions.
   */
  public void clearSubscriptions()
  {
    mSubscribers.clear();
  }


  /**
   * @return The color of the service, -1 if undefined
   */
  public int getServiceColor()
  {
    return mServiceColor;
  }

  /**
   * @param aColor The color of the service
   */
  public void setServiceColor(int aColor)
  {
    mServiceColor = aColor;
  }

  /**
   * Registers the subscription for an update.
   * @param aSubscriptionId
   * @return false, as it is not supported here
   */
  public boolean registerForUpdate(String aSubscriptionId)
  {
    //No support to force code redirection to enable call chaining unless absolutely required.
    return false;
  }

  /**
   * @return - The Rule Set the Rule belonged to when it was declared.
   */
  public String getRulesetName()
  {
    return mRulesetName;
  }


  /**
   * @param aRulesetName - The Rule Set the Rule belonged to when it was declared.
   */
  public void setRulesetName(String aRulesetName)
  {
    mRulesetName = aRulesetName;
  }

  /**
   * This will copy the changed Data Pages which are needed by this Data Page.
   * @param aInputData - The Refresh Service Data which might have the Changed And Tracked Context Pages Names if there are any
   */
  protected void copyChangedUserPagesIfAny(AsyncServiceInputData aInputData)
  {
    Set<String> aChangedAndTrackedContextPageNames = aInputData.getPagesToCopyFromUserThread();
    List<ClipboardPage> contextPagesToCopy = new LinkedList<ClipboardPage>();
    if (aChangedAndTrackedContextPageNames != null)
    {
      for (String contextPageName : aChangedAndTrackedContextPageNames)
      {
        // Looks pages up on the current thread's clipboard, so this must run on the user's thread,
        // not the background one.
        ClipboardPage contextPageInstance = getTools().findPage(contextPageName);
        if (contextPageInstance != null)
        {
          // A copy is stored so later edits on the user's thread do not reach the background
          // execution.
          contextPagesToCopy.add(contextPageInstance.copy());
          if (olifecycleLog.isDebugEnabled())
          {
            olifecycleLog.debug("Requestor:" + aInputData.getRequestorID() + " Thread: " + aInputData.getThreadName() + //
                ": Copying page" + contextPageName + //
                " for the background thread. Changed and tracked page required by data page(key=" + aInputData.getCacheKey() + ")");
          }
        }
      }
    }
    // Merge with the pages copied earlier, if any
    List<ClipboardPage> existingContextPages = getChangedUserPagesIfAny();
    if (existingContextPages == null)
    {
      setChangedUserPagesIfAny(contextPagesToCopy);
    }
    else
    {
      // The existing list is extended in place, so repeated refreshes keep adding copies,
      // including repeats of pages already held.
      existingContextPages.addAll(contextPagesToCopy);
      setChangedUserPagesIfAny(existingContextPages);
    }
  }


  protected PRThread getThread()
  {
    return ThreadContainer.get();
  }

  /**
   * Gets a Tools object for adding Pages to the Clipboard.
   * 
   * @return Tools
   */
  protected PublicAPI getTools()
  {
    return getThread().getPublicAPI();
  }

  /**
   * Gets Copies of Pages and ClassesPages specified by the User in the Service Rule.
   * 
   * @param aInputData
   * @return ClipboardPage[] - Always NonNull
   */
  public ClipboardPage[] getCopiesOfPagesAndClassesPages(AsyncServiceInputData aInputData)
  {
    List<ClipboardPage> regularPagesToCopy = new ArrayList<ClipboardPage>();

    PublicAPI tools = getThread().getPublicAPI();
    Set<String> aChangedAndTrackedContextPageNames = aInputData.getPagesToCopyFromUserThread();
    StringMap pAndCMap = getPagesAndClassesMap();

    int dotIndex = -1;

    if (pAndCMap != null)
    {
      for (Object pageAndClass : pAndCMap.entrySet())
      {
        String pageName = ((Map.Entry<String, String>) pageAndClass).getKey();
        String className = ((Map.Entry<String, String>) pageAndClass).getValue();
        // Blank names and the primary page are skipped; the comparison ignores case, so "Primary"
        // is skipped as well.
        if (!pageName.trim().isEmpty() && !pageName.equalsIgnoreCase("primary"))
        {
          // Pages already copied as changed and tracked pages are left out here to avoid copying
          // them twice.
          if (aChangedAndTrackedContextPageNames != null && aChangedAndTrackedContextPageNames.contains(pageName))
          {
            continue;
          }

          // Only the top-level page is copied, e.g. "Order.Items" becomes "Order"; the whole
          // top-level page carries the embedded part.
          dotIndex = pageName.indexOf('.');// it can be .page or .page.plm
          if (dotIndex > 0)
          {
            pageName = pageName.substring(0, dotIndex);
          }
          else if (dotIndex == 0)
          {
            String errMsg = String.format("Skipping async task creation for %s : Invalid entry in pages and classes '%s'. It should start with a top level page not '.'",
                getRuleName(), pageName);
            oLog.error(errMsg);
            // Any failure aborts the whole copy, so one bad entry stops creation of the task.
            throw new PRDeclarePageException(errMsg);
          }
          ClipboardPage page = tools.findPage(pageName);
          if (page == null)
          {
            String errMsg = String.format("Skipping async task creation for %s : Cannot find page in clipboard for entry in pages and classes '%s'.",
                getRuleName(), pageName);
            oLog.error(errMsg);
            throw new PRDeclarePageException(errMsg);
          }
          if (page.getName() == null || page.getName().isEmpty())
          {
            ClipboardPage topLevelPage = page.getTopLevelPage();
            // An unnamed page is replaced by its named top-level page only when it is embedded;
            // otherwise the entry is rejected.
            if (page.isEmbedded() && topLevelPage != null && topLevelPage.getName() != null && !topLevelPage.getName().isEmpty())
            {
              page = topLevelPage;
            }
            else
            {
              String errMsg = String.format("Skipping async task creation for %s : Invalid entry in pages and classes '%s'. Cannot find top level page for it.",
                  getRuleName(), pageName);
              oLog.error(errMsg);
              throw new PRDeclarePageException(errMsg);
            }
          }

          boolean isCurrentPageDescendentOfPagesAndClassesClass = false;
          try
          {
            if (page != null)
            {
              // A bad class definition leaves this false, so the page is skipped quietly instead
              // of failing.
              isCurrentPageDescendentOfPagesAndClassesClass = PREngineProvider.getData().getClassMap().isAncestorOf(className, page.getClassName());
            }
          }
          catch (BadClassDefinitionException e)
          {
            //Ignored Exception
          }
          //Copy the page only if its class matches the pages and classes entry.
          if (page != null && isCurrentPageDescendentOfPagesAndClassesClass)
          {
            regularPagesToCopy.add(page.copy());
          }
        }
      }
    }

    // Returns an empty array, never null, when nothing matches.
    return regularPagesToCopy.toArray(new ClipboardPage[regularPagesToCopy.size()]);
  }

  /**
   * Gets the tracer key
   * @return
   */
  public String getTracerKey()
  {
    return mTracerKey;
  }


  /**
   * Sets the Tracerkey
   */
  public void setTracerKey(String aTracerKey)
  {
    mTracerKey = aTracerKey;
  }

  /**
   * Gets the tracer settings
   * @return
   */
  public Map getTracerSettings()
  {
    return mTracerSettings;
  }


  /**
   * Sets the tracer settings
   */
  public void setTracerSettings(Map aTracerSettings)
  {
    mTracerSettings = aTracerSettings;
  }

  /**
   * A Wait Object which can be used to wait upon if the Asynchronous Activity is executing. Leaving op to the interested parties to call this.
   *
   * @return
   */
  public NotificationHandler getAWaitObjectIfExecuting()
  {
    return mAWaitObjectIfExecuting;
  }

  /**
   * A Wait Object which can be used to wait upon if the Asynchronous Activity is executing. Leaving op to the interested parties to call this.
   */
  public void setAWaitObjectIfExecuting(NotificationHandler aAWaitObjectIfExecuting)
  {
    mAWaitObjectIfExecuting = aAWaitObjectIfExecuting;
  }

  public int getNoOfSubscribers()
  {
    return mSubscribers.size();
  }

  /**
   * The base class never reports pending messages; subclasses may override.
   */
  public boolean hasPendingMessage(String aSubscriptionId)
  {
    return false;
  }

  /**
   * May return null, which makes getCopiesOfPagesAndClassesPages return an empty array.
   */
  protected abstract StringMap getPagesAndClassesMap();

  public abstract IAsyncServicesManager.Services getServiceName();

  /**
   * @param aResultData
   */
  public void setExecutionResult(AsyncServiceResultData aResultData)
  {
    mResultData = aResultData;
  }

  public AsyncServiceResultData getExecutionResultData()
  {
    return mResultData;
  }
}
