/*
 * Runs a node's background processing through one shared instance: initialize reads agent,
 * profiling and alert settings once, start builds the master timer tasks and agent timer, and stop
 * tears them down in roughly reverse order. Batch and thread tasks are created here and held in
 * two ID-keyed maps. On the web tier they go to a local thread pool; on the enterprise tier they
 * are announced to a resource adapter by ID, and runBatchTask later finds them by that ID.
 * Scheduled agent task IDs carry the node ID and a queue start time, so runAgentTask can drop
 * tasks from another node or from a stale schedule. The expected call order is getInstance with a
 * node, then start, stop and awaitForGracefulShutdown.
 */
package com.lanritec.belvarex.session.internal.async;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.timers.CpuTimer;
import com.lanritec.belvarex.exec.external.timers.CpuTimerFactory;
import com.lanritec.belvarex.internal.etier.AsyncResource;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.priv.context.embedded.EmbeddedEnvironment;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRNoSuchChildException;
import com.lanritec.belvarex.pub.context.PRNode;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.resadap.RAClientContainer;
import com.lanritec.belvarex.session.external.PRSessionProvider;
import com.lanritec.belvarex.session.external.async.IAgent;
import com.lanritec.belvarex.session.external.async.IAgentQueue;
import com.lanritec.belvarex.session.external.async.IAgentsForRuleset;
import com.lanritec.belvarex.session.external.async.IAsyncThreadTask;
import com.lanritec.belvarex.session.external.async.IBatchRequestorTask;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.internal.async.agent.PRTimer;
import com.lanritec.belvarex.session.internal.async.agent.PRTimerTask;
import com.lanritec.belvarex.session.internal.async.agent.QueueManagerImpl;
import com.lanritec.platform.environment.configuration.EnvironmentSettings;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.pegamanagement.backgroundprocess.BackgroundProcessControllerForUpgradeRegistrar;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * All state lives in instance fields of one eagerly built instance; the private constructor keeps
 * it the only one, and both getInstance methods hand it out only after initialize has succeeded.
 */
public final class Agent implements IAgent
{
  /**
   * Registers this file's version-control ID string with the module version registry at class
   * load.
   */
  private static final String cvsid = ModuleVersion.register("$Id: Agent.java 207718 2016-08-12 09:03:49Z jsmith $");

  /* Static class members initialized at class load time */

  /* Singleton instance of this class */
  private static final Agent gInstance = new Agent();

  static final LogHelper oLog = new LogHelper(Agent.class);

  static final LogHelper oLifeCycle = new LogHelper("com.lanritec.TRACE.requestor_lifecycle");

  /**
   * Read once at class load and defaulting to true; when false, runAgentTask runs a queue's task
   * even if the start time embedded in the task ID no longer matches the queue.
   */
  private static final boolean gUseStaleTaskDetection = PREngineProvider.getExec().getSettings().getAsBoolean("/agent/UseStaleTaskDetection", true);

  /**
   * Number of tab-separated fields in a scheduled agent task ID, matching the count runAgentTask
   * requires: master flag, agent or ruleset name, queue number, queue start time and node ID.
   */
  public static final int AGENT_TASK_TOKEN_COUNT = 5;

  /**
   * Default in seconds copied into mMasterReqWakeup, which getMasterWakeup1 returns; 60 becomes
   * 60000 ms.
   */
  private static final int WAKEUP_MASTERAGENT_DEFAULT = 60;

  /**
   * Default in seconds copied into mMasterAgentWakeup, which getMasterWakeup2 returns; 600 becomes
   * 600000 ms.
   */
  private static final int WAKEUP_MASTERREQ_DEFAULT = 600;

  private static final int WAKEUP_MASTERREQ_QUIESCE_DEFAULT = 120;

  /**
   * Default master start delay and delay offset, in seconds; with both at 1, start schedules the
   * requestor master after 1000 ms and the new-agents master after 2000 ms.
   */
  private static final int DELAY_MASTER_DEFAULT = 1;

  /**
   * Default web-tier pool size; initialize accepts any value of 0 or more from
   * agent/threadpoolsize, and 0 means no pool is built.
   */
  private static final int THREAD_POOL_DEFAULT = 5;

  private static final boolean RUN_MASTER_DEFAULT = true;

  private static final boolean RUN_DAEMONS_DEFAULT = true;

  public static final boolean RUN_AGENT_DEFAULT = true;

  public static final boolean RUN_STARTUP_AGENT_DEFAULT = true;

  /**
   * Default for mMinimumWakeup in seconds, the floor that normalizeWakeup applies to positive
   * agent intervals.
   */
  private static final int WAKEUP_DEFAULT = 30; /* 30 seconds */

  private static final int WAKEUP_MINIMUM = 1; /* 1 second */

  /**
   * Defaults for the long-running request alert; initialize overwrites both from the
   * alerts/longrunningrequests settings, using the same numbers as fallbacks.
   */
  private static final int LONG_RUNNING_REQUEST_DEFAULT_INTERVAL = 600; /* 10 minutes */

  private static final int LONG_RUNNING_REQUEST_DEFAULT_NOTIFICATIONS = 3;

  /* Instance members for this agent instance */

  private volatile AtomicInteger mStartupAgentCount = new AtomicInteger();

  /**
   * Set only at the end of a successful initialize; start and stop do nothing until it is true,
   * and both getInstance methods return null while it is false.
   */
  private boolean mInitialized = false;

  /**
   * Set by stop before anything is torn down, so runAgentTask logs and drops tasks that arrive
   * during shutdown.
   */
  private boolean mShuttingDown = false;

  /**
   * Timestamp placed in the self-addressed ping that start sends; runAgentTask compares incoming
   * pings against it, and 0 means no ping has been sent.
   */
  protected long mLastPingTime = 0L;

  /**
   * Becomes true only when a ping carrying this node's ID and exactly mLastPingTime comes back.
   */
  protected boolean mReceivedLastPing = false;

  protected com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl mNode;

  /**
   * Copied from the node in initialize; scheduled task IDs naming any other node are discarded.
   */
  protected String mNodeUniqueID;

  protected DateTimeUtils mDTU = PREngineProvider.getExec().getDateTimeUtils();

  /**
   * Batch requestor borrowed by start for the requestor master, given the largest int delete
   * timeout; stop destroys it through the node.
   */
  protected IPRRequestor mMasterForRequestorsReq = null;

  /**
   * Batch requestor borrowed by start whether or not agents are enabled; its thread is used to
   * read the agent startup configuration and to check orphaned queue items, and
   * getAgentManagerRequestor returns it.
   */
  protected IPRRequestor mMasterForNewAgentsReq = null;

  protected int mMasterReqWakeup = WAKEUP_MASTERAGENT_DEFAULT;

  protected int mMasterAgentWakeup = WAKEUP_MASTERREQ_DEFAULT;

  protected int mMasterAgentWakeupForQuiesceState = WAKEUP_MASTERREQ_QUIESCE_DEFAULT;

  protected int mMasterDelay = DELAY_MASTER_DEFAULT;

  protected int mMasterDelayOffset = DELAY_MASTER_DEFAULT;

  /**
   * Extra start delay in seconds for the queue-processor master, added to mMasterDelay; with the
   * defaults it starts after 301 seconds.
   */
  protected int mQpMasterDelay = 5 * 60;

  /**
   * Extra start delay in seconds for the job scheduler master, added to mMasterDelay the same way,
   * so also 301 seconds by default.
   */
  protected int mJsMasterDelay = 5 * 60;

  protected int mMinimumWakeup = WAKEUP_DEFAULT;

  protected int mThreadPoolSize = THREAD_POOL_DEFAULT;

  /**
   * Master timer tasks are created when true; initialize forces it true whenever agents are
   * enabled.
   */
  protected boolean mMasterAgentEnabled = RUN_MASTER_DEFAULT;

  /**
   * Daemons start when true; forced true whenever the master agent is enabled, otherwise read from
   * initialization/daemonenable.
   */
  protected boolean mDaemonsEnabled = RUN_DAEMONS_DEFAULT;

  protected boolean mAgentsEnabled = RUN_AGENT_DEFAULT;

  protected boolean mStartupAgentsEnabled = RUN_STARTUP_AGENT_DEFAULT;

  /**
   * Web-tier pool for batch and thread tasks; null on the enterprise tier or when the pool size is
   * 0, and left set by stop so awaitForGracefulShutdown can wait on it.
   */
  protected ExecutorService mThreadPool = null;

  /**
   * Unbounded work queue behind mThreadPool; the long-wait alert generator inspects the same
   * queue.
   */
  protected BlockingQueue mIBRTQueue = null;

  /**
   * Timer that schedules every master task; stop shuts it down after the borrowed requestors are
   * destroyed.
   */
  protected PRTimer mMasterQueue = null;

  /**
   * Timer for agent queues, created by start only when agents are enabled.
   */
  protected PRTimer mAgentQueue = null;

  private MasterForRequestors mMasterForRequestors = null;

  private MasterForNewAgents mMasterForNewAgents = null;

  private MasterForJobScheduler masterForJobScheduler = null;

  private MasterForQueueProcessors masterForQueueProcessors = null;

  private MasterForAuthFailureTimestamps mMasterForTimestamps = null;

  private MasterForClusterNodeHeartbeat mMasterForHeartbeat = null;

  /**
   * Ruleset name to its agents; null before start and after stop, which getAgentMap turns into an
   * empty map.
   */
  Map<String, AgentsForRuleset> mAgentMap = null;

  /**
   * Acquired only when info logging is on during initialize; released by stop.
   */
  protected CpuTimer mCpuTimer = null;

  protected boolean mHaveCpuTimes = false;

  protected boolean mLongRunningRequestorAlertEnabled = true;

  protected boolean mExceededRequestorCountThreshold = false;

  /**
   * Requestor count alert threshold, default 200, read when the instance is built.
   */
  protected int mRequestorCountAlertThreshold = PREngineProvider.getExec().getSettings().getAsInt("alerts/requestors/count/threshold",200);

  /**
   * Read from the environment configuration as the instance is built; initialize creates the
   * long-wait alert generator only when this is true and a web-tier pool exists.
   */
  private boolean mLongWaitingBatchTasksAlertEnabled = (Boolean)PRModulesProvider.get().getEnvironment().getConfiguration().get(EnvironmentSettings.env(
          "alerts/longwaitingbatchrequests/enabled", true,
          EnvironmentSettings.describe("To toggle on/off the alerts for long-waiting batch-requests PEGA-0104"), new Function[0]));

  private boolean mLongWaitingBatchTasksThreadDumpEnabled = (Boolean)PRModulesProvider.get().getEnvironment().getConfiguration().get(EnvironmentSettings.env(
          "alerts/longwaitingbatchrequests/threadDump", false,
          EnvironmentSettings.describe("To toggle on/off the thread dump for long-waiting batch-requests PEGA-0104"), new Function[0]));

  /**
   * How long, in milliseconds, a queued web-tier task may wait before the alert treats it as
   * long-waiting; the configured seconds are multiplied by 1000, so 120 gives 120000.
   */
  private long mIBRTPermissibleWaitTime = ((Integer)PRModulesProvider.get().getEnvironment().getConfiguration().get(EnvironmentSettings.env(
          "alerts/longwaitingbatchrequests/permissibleWaitTime", 120, EnvironmentSettings.describe(
              "The time a task can wait on the threadpool for a requestor, which is considered normal/acceptable . (in seconds)"), new Function[0]))).intValue() * 1000;

  protected long mLongRunningRequestAlertInterval = LONG_RUNNING_REQUEST_DEFAULT_INTERVAL;

  protected long mLongRunningRequestAlertNotifications = LONG_RUNNING_REQUEST_DEFAULT_NOTIFICATIONS;

  /**
   * 0 turns profiling off; a positive value from agent/profileinterval makes initialize try to
   * load the profiler controller.
   */
  protected int mProfileInterval = 0;

  protected boolean mProfileMemory = true;

  /**
   * 0 starts no CPU measurement; 1, 2 and 3 choose the plain, no-library and full CPU timing start
   * methods.
   */
  protected int mProfileCPUType = 0;

  protected int mProfileCountdown = mProfileInterval;

  /**
   * Profiler controller created by reflection; null when the class is absent or any reflective
   * step failed.
   */
  protected Object mYourKitController = null;

  /**
   * Methods looked up on the controller class and invoked with the shared argument arrays below.
   */
  protected Method mYourKitMemorySnapshot = null, mYourKitCPUSnapshot = null, mYourKitCPUTimes = null, mYourKitCPUTimesNoLib = null, 
      mYourKitCPUTimesFull = null;

  protected final Object[] mYourKitEmptyArgs = new Object[0];

  protected final Object[] mYourKitTrueArgs = { Boolean.TRUE };

  protected final Object[] mYourKitFalseArgs = { Boolean.FALSE };

  /**
   * Batch tasks keyed by ID, filled when a non-agent task is queued or an async load runs on the
   * enterprise tier, and emptied by stop.
   */
  private final BatchRequestorCollection mBatchRequestorCollection = new BatchRequestorCollection();

  /**
   * Thread tasks keyed by ID; a concurrent map, so tasks can be added and removed from different
   * threads without locking.
   */
  private final Map<Object, IAsyncThreadTask> mAsyncThreadCollection = new ConcurrentHashMap<Object, IAsyncThreadTask>();

  /**
   * Shared permits for blocking batch requests, 20000 by default from
   * initialization/BatchTask/BoundedQueueSize; only the blocking queueBatchActivity overload hands
   * it to tasks.
   */
  private Semaphore mBoundedQueuePermissions = new Semaphore(PREngineProvider.getExec().getSettings().getAsInt("initialization/BatchTask/BoundedQueueSize",
      20000));

  /**
   * Read in initialize from /Compatibility/ChildrenInheritSuppress; when true, new batch tasks
   * copy the calling requestor's suppress-show flag.
   */
  private boolean mSuppressShowHTML = false;

  private boolean isSuppressPassedAlong()
  {
    return this.mSuppressShowHTML;
  }

  public final boolean isEnabled()
  {
    return this.mAgentsEnabled;
  }

  /**
   * Returns the previous value so a caller can restore it; this only changes the field and does
   * not build or tear down the agent timer that start created.
   */
  public final boolean setEnabled(boolean aValue)
  {
    boolean old = this.mAgentsEnabled;
    this.mAgentsEnabled = aValue;
    return old;
  }

  public boolean isStartupAgentsEnabled()
  {
    return this.mStartupAgentsEnabled;
  }

  public boolean setStartupAgentsEnabled(boolean aValue)
  {
    boolean old = this.mStartupAgentsEnabled;
    this.mStartupAgentsEnabled = aValue;
    return old;
  }

  /**
   * Returns false rather than throwing for an unknown ruleset, a negative queue number or one past
   * the end.
   */
  public final synchronized boolean isQueueEnabled(String aRuleSetName, int aQueueNum)
  {
    IAgentQueue queue = getQueue(aRuleSetName, aQueueNum);
    if (queue == null)
      return false;
    return queue.isEnabled();
  }

  /**
   * Works on an array copy of the list; toArray with a one-slot array leaves a single null element
   * for an empty list, which flushBatchRequestorTask skips.
   */
  public void flushBatchRequestorTasks(List aTasks)
  {
    Object[] oList = aTasks.toArray(new Object[1]);
    for (int rcIdx = 0; rcIdx < oList.length; ++rcIdx)
      flushBatchRequestorTask(oList[rcIdx]);
  }
  /**
   * Removes the task from the map without throwing when it is absent, then calls preventStart
   * unless the task has already finished, so a task that has started but not finished is also
   * told.
   */
  public void flushBatchRequestorTask(Object aTask) {
    if (aTask == null) {
      return;
    }

    IBatchRequestorTask brt = removeBatchRequestorTask(aTask, false);
    if ((brt == null) || (brt.hasFinished())) {
      return;
    }
    brt.preventStart();
  }

  /**
   * Same array-copy loop as flushBatchRequestorTasks, applied to thread tasks.
   */
  public void flushAsyncThreadTasks(List aTasks) {
    Object[] oList = aTasks.toArray(new Object[1]);
    for (int rcIdx = 0; rcIdx < oList.length; ++rcIdx)
      flushAsyncThreadTask(oList[rcIdx]);
  }

  /**
   * Same steps as flushBatchRequestorTask, applied to the thread task map.
   */
  public void flushAsyncThreadTask(Object aTask)
  {
    if (aTask == null) {
      return;
    }

    IAsyncThreadTask brt = removeAsyncThreadTask(aTask, false);
    if ((brt == null) || (brt.hasFinished())) {
      return;
    }
    brt.preventStart();
  }

  public boolean hasEngineChildTasks()
  {
    return this.mBatchRequestorCollection.hasEngineChildTasks();
  }

  public int getBatchRequestorCollectionSize()
  {
    return this.mBatchRequestorCollection.size();
  }

  /**
   * Keys by the task's own ID, replacing any task already stored under that ID.
   */
  public void addBatchRequestor(IBatchRequestorTask aTask) {
    this.mBatchRequestorCollection.put(aTask.getId(), aTask);
  }

  public int getAsyncThreadCollectionSize()
  {
    return this.mAsyncThreadCollection.size();
  }

  public void addAsyncThreadTask(IAsyncThreadTask aTask)
  {
    this.mAsyncThreadCollection.put(aTask.getId(), aTask);
  }

  public IBatchRequestorTask getBatchRequestorTask(Object aId)
    throws PRNoSuchChildException
  {
    return getBatchRequestorTask(aId, true);
  }

  /**
   * The ID must be a String, since it is cast before the lookup; a missing ID throws
   * PRNoSuchChildException when asked to, otherwise null is returned.
   */
  public IBatchRequestorTask getBatchRequestorTask(Object aId, boolean throwExceptionOnMissingTask) throws PRNoSuchChildException
  {
    String id = (String)aId;

    if (!this.mBatchRequestorCollection.containsKey(id)) {
      if (throwExceptionOnMissingTask)
        throw new PRNoSuchChildException();
    }
    else {
      IBatchRequestorTask brt = this.mBatchRequestorCollection.get(id);
      return brt;
    }
    return null;
  }
  public IAsyncThreadTask getAsyncThreadTask(Object aId) throws PRNoSuchChildException {
    return getAsyncThreadTask(aId, true);
  }

  /**
   * Mirrors getBatchRequestorTask for the thread task map, with the same String cast and
   * missing-ID rules.
   */
  public IAsyncThreadTask getAsyncThreadTask(Object aId, boolean throwExceptionOnMissingTask) throws PRNoSuchChildException
  {
    String id = (String)aId;

    if (!this.mAsyncThreadCollection.containsKey(id)) {
      if (throwExceptionOnMissingTask)
        throw new PRNoSuchChildException();
    }
    else {
      IAsyncThreadTask brt = this.mAsyncThreadCollection.get(id);
      return brt;
    }
    return null;
  }

  public IBatchRequestorTask removeBatchRequestorTask(Object aId)
  {
    return removeBatchRequestorTask(aId, false);
  }

  /**
   * Unlike the lookups, a missing ID with the flag set throws the unchecked PRRuntimeException;
   * otherwise the removed task, or null, is returned.
   */
  public IBatchRequestorTask removeBatchRequestorTask(Object aId, boolean aThrowErrorIfNotFound) {
    if (oLog.isDebugEnabled()) {
      oLog.debug("removeBatchRequestorTask: " + (String)aId);
    }

    if (!this.mBatchRequestorCollection.containsKey(aId)) {
      if (aThrowErrorIfNotFound) {
        throw new PRRuntimeException("BatchRequestorTask not found: " + (String)aId);
      }
      return null;
    }

    return this.mBatchRequestorCollection.remove(aId);
  }

  public IAsyncThreadTask removeAsyncThreadTask(Object aId) {
    return removeAsyncThreadTask(aId, false);
  }

  public IAsyncThreadTask removeAsyncThreadTask(Object aId, boolean aThrowErrorIfNotFound)
  {
    if (oLog.isDebugEnabled()) {
      oLog.debug("removeAsyncThreadTask: " + (String)aId);
    }

    if (!this.mAsyncThreadCollection.containsKey(aId)) {
      if (aThrowErrorIfNotFound) {
        throw new PRRuntimeException("AsyncThreadTask not found: " + (String)aId);
      }
      return null;
    }

    return this.mAsyncThreadCollection.remove(aId);
  }

  /**
   * Runs the task on the calling thread and leaves it in the map; an unknown ID is logged as an
   * error, not thrown.
   */
  public void runBatchTask(Object aId)
  {
    IBatchRequestorTask brt;
    try
    {
      brt = getBatchRequestorTask(aId);
      if ((oLog.isInfoEnabled()) && (brt instanceof BatchRequestorTask)) {
        oLog.info("runBatchTask(): " + ((BatchRequestorTask)brt).mClassName + "." + ((BatchRequestorTask)brt).mActivityName);
      }

      brt.run();
    } catch (PRNoSuchChildException nsce) {
      oLog.error("runBatchTask(): Child '" + (String)aId + "' not found.");
    }
  }

  public boolean isShutdownInitiated() {
    return this.mShuttingDown;
  }

  @VisibleForTesting
  void setShutdownOfAgents(boolean shuttingdown) {
    this.mShuttingDown = shuttingdown;
  }

  /**
   * Entry point for scheduled agent work delivered by task ID; it refuses to run on the web tier,
   * and once shutdown has begun it logs and drops the task.
   */
  public void runAgentTask(Object aId)
  {
    if (PRSessionProvider.bWebTier)
    {
      throw new PRRuntimeException("cannot run from web-tier");
    }

    String id = (String)aId;

    if (this.mShuttingDown) {
      oLog.warn("Cannot execute agent task: Node is shutting down. Task details: " + id);
      return;
    }

    boolean master = false;
    String name = null;
    int queueNum = -1;String nodeId = null;

    // Fields are split on tab characters only.
    StringTokenizer st = new StringTokenizer(id, "\t");

    // A ping ID has three fields, e.g. PING, nodeA, 5000: for this node with mLastPingTime 5000 it
    // sets mReceivedLastPing; 4000 logs a stale ping; another node ID logs a fatal configuration
    // message; with no ping sent yet it is ignored.
    if (id.startsWith("PING")) {
      if (st.countTokens() != 3) {
        oLog.error("Invalid ping message: " + id);
        return;
      }

      st.nextToken();
      String node = st.nextToken();
      String token = st.nextToken();
      if (node.equals(this.mNodeUniqueID)) {
        if (this.mLastPingTime == 0L) {
          oLog.warn("Received unexpected ping message, ignoring: " + id);
        }
        else
        {
          // A timestamp field that is not a number throws NumberFormatException out of this
          // method.
          long tokenStamp = Long.parseLong(token);
          if (tokenStamp != this.mLastPingTime) {
            oLog.warnForced("Received stale ping message for this node.  Received timestamp: " + tokenStamp + ", expected " + this.mLastPingTime);
          }
          else
          {
            oLog.info("Successful ping message received, e-tier configuration verified.");
            this.mReceivedLastPing = true;
          }
        }
      }
      else {
        oLog.fatal("Received ping message for another node (" + node + ").  Please verify correct e-tier configuration to ensure correct multi-node configuration.");
      }

      return;
    }

    // Other IDs need exactly five fields, e.g. false, RulesetA, 2, 1234, nodeA for queue 2 of
    // RulesetA started at 1234; any other count throws to the caller.
    if (st.countTokens() != 5) {
      throw new PRRuntimeException("invalid task id: " + id);
    }
    String masterString = st.nextToken();
    master = StringUtils.interpretBoolean(masterString);
    name = st.nextToken();
    queueNum = Integer.parseInt(st.nextToken());
    long initTime = Long.valueOf(st.nextToken()).longValue();
    nodeId = st.nextToken();

    if (oLog.isDebugEnabled()) {
      oLog.debug("runAgentTask(): name = '" + name + "', queue num = '" + queueNum + "', task config time = " + initTime + ",  node = '" + nodeId + "'");
    }

    String curNodeId = this.mNodeUniqueID;

    // Tasks created on another node are logged and dropped, not run; this relies on initialize
    // having set mNodeUniqueID.
    if (!curNodeId.equals(nodeId)) {
      oLog.fatal("runAgentTask(): Scheduled task from different node detected for agent " + name + " " + queueNum + "; expected PRPC node ID '" + curNodeId + "', task originated from node ID '" + nodeId + "'.  Please verify correct JMS service configuration. Discarding task: " + id);

      return;
    }

    Agent agMaster = this;

    // Master tasks are dispatched by exact name; the heartbeat and timestamp masters match only
    // when start created them, and an unmatched name throws.
    if (master) {
      if (agMaster != null)
      {
        if (name.equals("MasterForRequestors")) {
          agMaster.mMasterForRequestors.run();
        }
        else if (name.equals("MasterForNewAgents")) {
          agMaster.mMasterForNewAgents.run();
        }
        else if ("MasterForJobScheduler".equals(name))
        {
          agMaster.masterForJobScheduler.run();
        }
        else if ("MasterForQueueProcessors".equals(name))
        {
          agMaster.masterForQueueProcessors.run();
        }
        else if ((name.equals("MasterForClusterNodeHeartbeat")) && (this.mMasterForHeartbeat != null))
        {
          agMaster.mMasterForHeartbeat.run();
        }
        else if ((name.equals("MasterForAuthFailureTimestamps")) && (this.mMasterForTimestamps != null))
        {
          agMaster.mMasterForTimestamps.run();
        }
        else
        {
          throw new PRRuntimeException("unknown master agent name: " + name);
        }
      }
    } else {
      // A non-master task names a ruleset and a queue number; a missing queue is only logged.
      AgentQueue aq = getQueue(name, queueNum);

      if (aq == null) {
        oLog.error("runTaskInInstance(): Cannot find queue");
      }
      else if ((gUseStaleTaskDetection) && (aq.mInitTime != initTime))
      {
        // With stale detection on and an ID start time that differs from the queue's current
        // mInitTime, for example after terminateQueue set it to 0, the task is cancelled through
        // the resource adapter under the same ClientID instead of run.
        oLog.warn("runAgentTask(): Stale scheduled task detected for agent " + aq.toString() + "; expected " + aq.mInitTime + ".  Discarding task: " + id);

        HashMap hm = new HashMap();

        hm.put("ClientID", id);
        try
        {
          PREngineProvider.getSession().static_BatchUtils().callRAClient(AsyncResource.AGENT, "Cancel", hm);
        } catch (PRException ex) {
          // A failed cancel surfaces as an unchecked exception.
          throw new PRRuntimeException(ex);
        }
      } else {
        // Matching start time, or stale detection off: the queue runs on this thread.
        aq.run();
      }
    }
  }

  /**
   * Used only for the web-tier pool; its newThread refuses to create threads on the enterprise
   * tier.
   */
  private ThreadFactory mThreadFactory = new DaemonThreadFactory();

  /**
   * Built in initialize only for a web-tier pool with long-wait alerts enabled; null otherwise,
   * which checkLongWaitingBatchRequestsAndGenerateAlert tolerates but the two setters at the end
   * do not.
   */
  private LongWaitingBatchTasksAlertGenerator mLongWaitingWaitingBatchTasksAlertGenerator;

  private Agent()
  {
  }

  /**
   * Initializes on the first call that supplies a node; returns null while initialization has not
   * succeeded, so a null node before that always yields null. Once initialized, the node argument
   * is ignored.
   */
  public static final synchronized IAgent getInstance(PRNode aNode)
  {
    if ((gInstance != null) && (!gInstance.mInitialized)) {
      if (aNode != null) {
        gInstance.initialize(aNode);
      }
      if (!gInstance.mInitialized) {
        return null;
      }
    }
    return gInstance;
  }

  /**
   * Never initializes; returns null until some getInstance(PRNode) call has succeeded.
   */
  public static final synchronized Agent getInstance()
  {
    return (gInstance != null) && (gInstance.mInitialized) ? gInstance : null;
  }

  /**
   * Returns a new HashMap copy, so callers cannot change the live map, or an empty immutable map
   * before start or after stop.
   */
  public Map<String, IAgentsForRuleset> getAgentMap()
  {
    if (this.mAgentMap != null) {
      return new HashMap(mAgentMap);
    }
    return ImmutableMap.of();
  }

  public List getAgentQueueStatus()
  {
    return null;
  }

  /**
   * Looks up through the copied map; e.g. with three queues, numbers 0 to 2 return a queue and 3
   * returns null. The cast requires the ruleset's queues to be AgentQueue instances.
   */
  AgentQueue getQueue(String aRuleSetName, int aQueueNum) {
    if ((aRuleSetName == null) || (aQueueNum < 0)) {
      return null;
    }
    IAgentsForRuleset afrs = getAgentMap().get(aRuleSetName);
    if (afrs == null) {
      return null;
    }
    AgentQueue[] aq = (AgentQueue[])afrs.getQueues();
    if (aQueueNum > aq.length - 1) {
      return null;
    }
    return aq[aQueueNum];
  }

  /**
   * Matches the agent name ignoring case and skips null slots; if two queues share a name the
   * first in array order wins.
   */
  public AgentQueue getQueue(String aRuleSetName, String aQueueName)
  {
    if ((aRuleSetName == null) || (aQueueName == null)) {
      return null;
    }
    IAgentsForRuleset afrs = getAgentMap().get(aRuleSetName);
    if (afrs == null) {
      return null;
    }
    AgentQueue[] aq = (AgentQueue[])afrs.getQueues();

    return Arrays.stream(aq).filter(Objects::nonNull).filter(aq1 -> aQueueName.equalsIgnoreCase(aq1.getAgentName())).findFirst().orElse(null);
  }

  /**
   * Returns false when the queue is missing or still running; otherwise the result is whatever the
   * queue's own restart returns.
   */
  public final boolean restartQueue(String aRuleSetName, int aQueueNum)
  {
    oLog.infoForced("Trying to restart agent queue in " + aRuleSetName + " ruleset having queue number " + aQueueNum);

    AgentQueue queue = getQueue(aRuleSetName, aQueueNum);
    if (queue == null) {
      return false;
    }
    if (queue.mIsRunning) {
      oLog.error("Cannot restart agent queue that is still running: " + queue.toString());
      return false;
    }
    return queue.restart();
  }

  /**
   * Cancels an enabled queue, zeroes its start time so that, with stale detection on, scheduled
   * tasks still carrying the old time are discarded, and ends its run as if interrupted. Returns
   * true for any existing queue, even a disabled one that was left alone.
   */
  public final boolean terminateQueue(String aRuleSetName, int aQueueNum) {
    oLog.infoForced("Trying to terminate agent queue in " + aRuleSetName + " ruleset having queue number " + aQueueNum);

    AgentQueue queue = getQueue(aRuleSetName, aQueueNum);
    if (queue == null) {
      return false;
    }
    if (queue.isEnabled()) {
      queue.cancel();
      queue.mInitTime = 0L;
      queue.runEnd(new InterruptedException("Terminated manually"), false, true);
    } else {
      oLog.error("Cannot terminate a disabled queue: " + aRuleSetName + " #" + aQueueNum);
    }
    return true;
  }

  /**
   * Returns 0 for a null name, an unknown ruleset or a null queue array.
   */
  public final int getNumberOfQueues(String aRuleSetName) {
    if (aRuleSetName == null) {
      return 0;
    }
    // Like getQueue this reads the agent map through getAgentMap, so agents that were never
    // started or have been stopped give no queues.
    IAgentsForRuleset afrs = getAgentMap().get(aRuleSetName);
    if (afrs == null) {
      return 0;
    }
    IAgentQueue[] aq = afrs.getQueues();
    if (aq == null) {
      return 0;
    }
    return aq.length;
  }

  /**
   * Returns false for a missing queue; otherwise the queue's own tracing delay decides the result.
   */
  public final boolean delayExecution(String aRuleSetName, int aQueueNum) {
    AgentQueue queue = getQueue(aRuleSetName, aQueueNum);
    if (queue == null) {
      return false;
    }
    return queue.delayForTracing();
  }

  /**
   * Converts seconds to milliseconds in long arithmetic, so 3000000 seconds gives 3000000000 ms
   * without int overflow.
   */
  private final long int2Long(int aValue)
  {
    return aValue * 1000L;
  }

  /**
   * Returned in milliseconds; the default 30 seconds gives 30000.
   */
  public final long getMinimumWakeup()
  {
    return int2Long(this.mMinimumWakeup);
  }

  public final long getMasterWakeup1() {
    return int2Long(this.mMasterReqWakeup);
  }

  public final long getMasterWakeup2() {
    return int2Long(this.mMasterAgentWakeup);
  }

  /**
   * Milliseconds from mMasterDelay; the default gives 1000.
   */
  public final long getMasterDelay() {
    return int2Long(this.mMasterDelay);
  }

  public final int getThreadPoolSize()
  {
    return this.mThreadPoolSize;
  }

  /**
   * Simplest form: BATCH requestor, detached, no pages and no bounded queue; true whenever the
   * full method returns anything other than null.
   */
  public boolean queueBatchActivity(IPRRequestor aRequestor, String aClassName, String aActivityName, ParameterPage aParamPage)
  {
    return queueBatchActivityForAgent(aRequestor, aClassName, aActivityName, aParamPage, null, null, null, "BATCH", true, null) != null;
  }

  /**
   * The only overload that passes the shared permit semaphore, with a timeout of -1; the semaphore
   * is attached only when aIsBlocking is true.
   */
  public Object queueBatchActivity(IPRRequestor aRequestor, String aClassName, String aActivityName, ParameterPage aParamPage, ClipboardPage aPrimaryPage, List aOtherPages, String aRequestorType, boolean aIsDetachedTask, String aTenantUserId, String aTenantId, boolean aIsBlocking)
  {
    return queueBatchActivityForAgent(aRequestor, aClassName, aActivityName, aParamPage, aPrimaryPage, aOtherPages, null, aRequestorType, aIsDetachedTask, null, false, aTenantUserId, aTenantId, aIsBlocking, -1L, this.mBoundedQueuePermissions,null);
  }

  /**
   * Lets the caller mark the task as an engine task, which hasEngineChildTasks then reports.
   */
  public Object queueBatchActivity(IPRRequestor aRequestor, String aClassName, String aActivityName, ParameterPage aParamPage, ClipboardPage aPrimaryPage, List aOtherPages, String aRequestorType, boolean aIsDetachedTask, boolean aIsEngineTask)
  {
    return queueBatchActivityForAgent(aRequestor, aClassName, aActivityName, aParamPage, aPrimaryPage, aOtherPages, null, aRequestorType, aIsDetachedTask, null, aIsEngineTask, null, null, false, 0L, null,null);
  }

  public Object queueBatchActivity(IPRRequestor aRequestor, String aClassName, String aActivityName, ParameterPage aParamPage, ClipboardPage aPrimaryPage, List aOtherPages, String aRequestorType, boolean aIsDetachedTask, ClipboardPage aQueueItem)
  {
    return queueBatchActivityForAgent(aRequestor, aClassName, aActivityName, aParamPage, aPrimaryPage, aOtherPages, null, aRequestorType, aIsDetachedTask, aQueueItem, false, null, null, false, 0L, null,null);
  }

  public Object queueBatchActivityForAgent(IPRRequestor aRequestor, String aClassName, String aActivityName, ParameterPage aParamPage, ClipboardPage aPrimaryPage, List aOtherPages, AgentQueue aAgentTask, String aRequestorType, boolean aIsDetachedTask ,AgentRunDetails agentRunDetails)
  {
    return queueBatchActivityForAgent(aRequestor, aClassName, aActivityName, aParamPage, aPrimaryPage, aOtherPages, aAgentTask, aRequestorType, aIsDetachedTask, null, false, null, null, false, 0L, null,agentRunDetails);
  }

  /**
   * Validates before building: a user name needs a password and a password needs a user name, and
   * a tenant user ID needs a tenant ID; any failure logs and returns null. When
   * pzInheritRulesetList is true, the requestor's ruleset list is first written onto the parameter
   * page, so the caller's page is changed in place.
   */
  public BatchRequestorTask createBatchRequestorTask(IPRRequestor aRequestor, String aClassName, String aActivityName, ParameterPage aParamPage, ClipboardPage aPrimaryPage, List aOtherPages, IAgentQueue aAgentTask, String aRequestorType, boolean aIsDetachedTask, ClipboardPage aQueueItem, String aTenantUserId, String aTenantId)
  {
    BatchRequestorTask theTask = null;
    if (aParamPage != null) {
      if ((aParamPage.isDefined("pzUserName")) && (!aParamPage.isDefined("pzPassword")))
      {
        oLog.error("Password parameter (property pzPassword) is not specified, ignoring request to queue " + aActivityName);
        return null;
      }
      if ((!aParamPage.isDefined("pzUserName")) && (aParamPage.isDefined("pzPassword")))
      {
        oLog.error("User Name parameter (property pzUserName) is not specified, ignoring request to queue " + aActivityName);
        return null;
      }
      if (aParamPage.getAsBoolean("pzInheritRulesetList")) {
        aParamPage.putObject("pzRulesetList", aRequestor.getAuthorization().getRuleSets().toListOfStrings());
      }

    }

    if ((aTenantUserId != null) && (aTenantId == null)) {
      oLog.error("TenantID needs to be specified when Tenanat UserId is specified. Only TenantID can be passed to masquerade as tenant. Ignoring the request to queue " + aActivityName);
      return null;
    }

    // The suppress-show flag comes from the requestor only when mSuppressShowHTML is set;
    // otherwise new tasks get false.
    boolean bSuppressShowHTML = false;
    if (isSuppressPassedAlong()) {
      bSuppressShowHTML = aRequestor.getSuppressShowMethod();
    }

    theTask = new BatchRequestorTask(aClassName, aActivityName, aParamPage, aPrimaryPage, aOtherPages, (AgentQueue)aAgentTask, aRequestorType, aRequestor, aIsDetachedTask, bSuppressShowHTML, aQueueItem, aTenantUserId, aTenantId);
    
    return theTask;
  }

  private IAsyncThreadTask createPRThreadTask(IPRRequestor aRequestor, String aClassName, String aActivityName, ParameterPage aParamPage, ClipboardPage aPrimaryPage, List aOtherPages)
  {
    IAsyncThreadTask theTask = new AsyncThreadTask(aRequestor, aClassName, aActivityName, aParamPage, aPrimaryPage, aOtherPages);

    return theTask;
  }

  /**
   * Builds the task, then routes it. Non-agent tasks are registered by ID and counted as child
   * requestors. On the web tier any task goes to the local pool; on the enterprise tier non-agent
   * tasks are announced to the resource adapter by ID and agent tasks run at once on the calling
   * thread. Returns the task ID, null when creation fails or no pool exists, or Boolean false when
   * isQueuingAllowed refuses.
   */
  public Object queueBatchActivityForAgent(IPRRequestor aRequestor, String aClassName, String aActivityName, ParameterPage aParamPage, ClipboardPage aPrimaryPage, List aOtherPages, AgentQueue aAgentTask, String aRequestorType, boolean aIsDetachedTask, ClipboardPage aQueueItem, boolean aIsEngineTask,
      String aTenantUserId, String aTenantId, boolean aIsBlocking, long aTimeout, Semaphore aBoundedQueuePermissions ,AgentRunDetails agentRunDetails)
  {
    boolean resetUserName = false;
    
    try{
      BatchRequestorTask theTask = createBatchRequestorTask(aRequestor, aClassName, aActivityName, aParamPage, aPrimaryPage, aOtherPages, aAgentTask, aRequestorType, aIsDetachedTask, aQueueItem, aTenantUserId, aTenantId);
      if(theTask == null)
      	return theTask;

        //Set task as an engine task if so required
      theTask.setEngineTask(aIsEngineTask);
      theTask.setAgentRunDetails(agentRunDetails);
      
      // The semaphore is attached only for blocking requests; non-blocking ones get null even when
      // a semaphore was passed.
      theTask.setForBoundedQueue(aIsBlocking, aIsBlocking ? aBoundedQueuePermissions : null);
      // Registration happens before dispatch, so the task can already be found by ID when the pool
      // or resource adapter runs it.
      if (!theTask.mIsAgent) {
        oLog.info("Adding batch requestor task to map: " + theTask.getId());
        this.mBatchRequestorCollection.put(theTask.getId(), theTask);

        // for any tasks that are not agents, if a child requestor is created, logging the pal-event
        PRThread thread = ThreadContainer.get();
        // Counts the child requestor in the calling thread's performance statistics; skipped when
        // no thread is bound or the counter is absent.
        if (thread != null) {
          IPAL palImpl = (IPAL)thread.getPAL();
          PALCount childCount = (PALCount)palImpl.getStatVal(PREngineProvider.getMon().getPALStatFinder().getChildRequestorCount());
          if (childCount != null) {
            childCount.increment();
          }
        }
        // The thread may be null here; logTraceEvent uses it only when the task has a tracer key.
        logTraceEvent(aClassName,aActivityName,aParamPage,aPrimaryPage,theTask,thread);

      }

      if (PRSessionProvider.bWebTier) {
        if (this.mThreadPool != null) {
          // A refused task is removed from the map again, so it leaves nothing behind.
          if(!theTask.isQueuingAllowed(aTimeout))
          {
            mBatchRequestorCollection.remove(theTask.getId());
            return false;
          }

          this.mThreadPool.execute(theTask);
          return theTask.getId();
        }
        oLog.error("Batch requestors not supported in this BelvaRex instance, ignoring queue of " + aActivityName);

        return null;
      }if (!theTask.mIsAgent) {
        if(!theTask.isQueuingAllowed(aTimeout))
        {
          mBatchRequestorCollection.remove(theTask.getId());
          return false;
        }
        HashMap hm = new HashMap();
        hm.put("ClientID", theTask.getId());
        oLog.info("Calling Resource Adapter to execute batch requestor task: " + theTask.getId());
        try {
          PREngineProvider.getSession().static_BatchUtils().callRAClient(AsyncResource.BATCH, "Execute", hm);
        } catch (PRException ex) {
          // Gives back the task's bounded queue permission before rethrowing, since the task will
          // not be run.
          theTask.releasePermission();
          throw new PRRuntimeException(ex);
        }
      }
      else {
        // On the enterprise tier agent tasks are never registered or sent out; they run
        // synchronously here.
        theTask.run();
      }

      return theTask.getId();
    }
    finally
    {
      if((resetUserName) && (aParamPage != null))
      {
        aParamPage.remove("pzUserName");
      }
    }
  }

  /**
   * Only for tasks with a tracer key: opens the activity rule by class and name and logs a queue
   * event naming it, with the parameters as properties; if the rule cannot be opened or is not
   * found, nothing is logged.
   */
  private void logTraceEvent(String aClassName, String aActivityName, ParameterPage aParamPage, ClipboardPage aPrimaryPage, BatchRequestorTask theTask, PRThread thread)
  {
    if(theTask.getTracerKey() != null)
    {
      StringMap sm = new HashStringMap();
      sm.put("Activity Name", aActivityName);
      sm.put("Loaded Type", "Asynchronous");
      if ((aParamPage != null) && !aParamPage.isEmpty())
        sm.putAll(aParamPage);


      ClipboardPage actRuleDef = null;
      try
      {
        StringMap actKeys = new HashStringMap();
        actKeys.put("pxObjClass", "Rule-Obj-Activity");
        actKeys.put("pyClassName", aClassName);
        actKeys.put("pyActivityName", aActivityName);
        actRuleDef = thread.getDatabase().open(actKeys, false);

      }
      catch (DatabaseException exp)
      {
        oLog.error(String.format("Cannot open activity rule '%s' while queuing activity",aActivityName),exp);
      }
      if (actRuleDef == null) {
        return;
      }

      StringMap op = new HashStringMap();
      op.put("BGTracerKey", actRuleDef.getString("pzInsKey"));
      op.put("AsynchronousActivityQueueEvent","true");
      // The tracer rack key is the task's tracer key with a fixed suffix appended.
      op.put("BGTracerRackKey",theTask.getTracerKey() + "pzDebugBGConnection");

      String traceName = String.format("%s %s",aClassName,aActivityName);
      RuleTraceInfo traceRuleInfo = new RuleTraceInfo(actRuleDef.getString("pzInsKey"), traceName, actRuleDef.getString("pyRuleSet"),
          actRuleDef.getString("pyRuleSetVersion"), null);

      ((PegaAPI)thread.getPublicAPI()).logTraceEvent("Asynchronous Activity", "Queue Activity", "GOOD", traceRuleInfo, actRuleDef.getString("pzInsKey"), "Queue activity for asynchronous execution", false,
		  aPrimaryPage, sm, op);
    }
  }

  /**
   * Registers the thread task by ID, then dispatches it the way a non-agent batch task goes: to
   * the local pool on the web tier, or by a resource adapter Execute call on the enterprise tier.
   * Unlike batch tasks there is no queuing check and no permit.
   */
  public Object queueActivityOnThread(IPRRequestor aRequestor, String aClassName, String aActivityName, ParameterPage aParamPage, ClipboardPage aPrimaryPage, List aOtherPages) {
    IAsyncThreadTask theTask = createPRThreadTask(aRequestor, aClassName, aActivityName, aParamPage, aPrimaryPage, aOtherPages);
    if (theTask == null) {
      return theTask;
    }
    this.mAsyncThreadCollection.put(theTask.getId(), theTask);
    if (PRSessionProvider.bWebTier) {
      if (this.mThreadPool != null) {
        this.mThreadPool.execute(theTask);
        return theTask.getId();
      }
      oLog.error("Batch requestors not supported in this BelvaRex instance, ignoring queue of " + aActivityName);

      return null;
    }

    HashMap hm = new HashMap();
    hm.put("ClientID", theTask.getId());
    oLog.info("Calling Resource Adapter to execute batch requestor task: " + theTask.getId());
    try {
      PREngineProvider.getSession().static_BatchUtils().callRAClient(AsyncResource.BATCH, "Execute", hm);
    } catch (PRException ex) {
      throw new PRRuntimeException(ex);
    }

    return theTask.getId();
  }

  /**
   * Returns false without doing anything unless initialized; otherwise true when agents or the
   * master agent are enabled, false when both are off.
   */
  public boolean start()
  {
    boolean isOkay = false;
    if (this.mInitialized) {
      PRThread oldThread = ThreadContainer.get();
      try
      {
        // The usage daemon starts whatever the daemon flag says.
        PREngineProvider.getMon().getUsageDaemon().initialize(this.mNode);

        if (this.mDaemonsEnabled) {
          PREngineProvider.getDeploy().getMigrationDaemon().initialize(this.mNode);

          PassivationDaemon.getInstance().initialize(this.mNode);

          PREngineProvider.getMon().getManagementDaemon().initialize(this.mNode);

          RecentsDaemon.getInstance().initialize(this.mNode);

          DefragSysLocksDaemon.getInstance().initialize(this.mNode);
        }

        // Borrowed before getAgentStartupConfig runs, because that method reads configuration
        // through this requestor's thread; it gets the largest int delete timeout.
        this.mMasterForNewAgentsReq = ((IPRRequestor)PREngineProvider.getSession().borrowRequestor("BATCH"));
        this.mMasterForNewAgentsReq.setDeleteTimeout(2147483647);

        this.mMasterForNewAgentsReq.setClientIPAddress("(Master For New Agents)");
        this.mMasterForNewAgentsReq.setLastInputForDiagnostic("(Master For New Agents)");
        this.mMasterForNewAgentsReq.setPublicTermination(false);

        if (this.mAgentsEnabled)
        {
          this.mAgentQueue = new PRTimer(false);

          // Created here, so the agent map exists only when agents are enabled or in the embedded
          // test setup below.
          this.mAgentMap = new ConcurrentHashMap();

          // The orphan check runs on the new-agents requestor's thread; any failure, even an
          // Error, is only logged so start carries on.
          if (PREngineProvider.getExec().getSettings().getAsBoolean("/initialization/CheckForOrphanedQueueItems", true)) {
            try {
              PRThread thr = this.mMasterForNewAgentsReq.getOrCreateThread("STANDARD");
              ((QueueManagerImpl)thr.getQueueManager()).checkForOrphanedItems(this.mNode, thr);
            }
            catch (Throwable ex)
            {
              Agent.oLog.warn("Error attempting to check for orphaned system queue items", ex);
            }
          }

          isOkay = true;
        }
        // Fetch/Initialize the agent startup configurations

        AgentStartupConfig agentStartupConfig = getAgentStartupConfig();
        if (this.mMasterAgentEnabled)
        {
          // On the enterprise tier a ping carrying this node ID and the current time is sent as an
          // agent task first; runAgentTask checks it when it comes back, which confirms tasks are
          // routed to this node.
          if (!PRSessionProvider.bWebTier)
          {
            this.mReceivedLastPing = false;
            this.mLastPingTime = System.currentTimeMillis();

            HashMap hm = new HashMap();
            // The ping ID is PING, the node ID and the timestamp joined by tabs, the three-field
            // form runAgentTask expects.
            hm.put("ClientID", StringUtils.concat(0, "PING", "\t", this.mNodeUniqueID, "\t", Long.valueOf(this.mLastPingTime)));
            try {
              PREngineProvider.getSession().static_BatchUtils().callRAClient(AsyncResource.AGENT, "Execute", hm);
            } catch (PRException ex) {
              throw new PRRuntimeException(ex);
            }
          }

          this.mMasterForRequestorsReq = ((IPRRequestor)PREngineProvider.getSession().borrowRequestor("BATCH"));
          this.mMasterForRequestorsReq.setDeleteTimeout(2147483647);

          this.mMasterForRequestorsReq.setClientIPAddress("(Master For Requestors)");
          this.mMasterForRequestorsReq.setLastInputForDiagnostic("(Master For Requestors)");
          this.mMasterForRequestorsReq.setPublicTermination(false);

          this.mMasterQueue = new PRTimer(true);

          this.mMasterForRequestors = new MasterForRequestors(this, this.mMasterQueue);

          // Masters start staggered; with defaults the requestor master runs after 1000 ms, the
          // new-agents master after delay plus offset (2000 ms) and the timestamp master after
          // delay plus twice the offset (3000 ms).
          this.mMasterForRequestors.schedule(this.mMasterDelay * 1000);

          BackgroundProcessControllerForUpgradeRegistrar bgProcessController = PRModulesProvider.get().getPegaManagement().getBackgroundProcessControllerForUpgradeRegistrar();
          // When background processing should not start, the new-agents master is still created
          // but is told so, and only start-up agents run.
          boolean shouldStartBackgroundProcessing = bgProcessController.shouldStartBackgroundProcessing();
          if (!shouldStartBackgroundProcessing) {
            Agent.oLog.infoForced("Background processes are disabled so only start-up agents will be started");
          }
          this.mMasterForNewAgents = new MasterForNewAgents(this, this.mMasterQueue, agentStartupConfig, shouldStartBackgroundProcessing);

          this.mMasterForNewAgents.schedule((this.mMasterDelay + this.mMasterDelayOffset) * 1000L);

          // The registered listener gives the background process controller a bridge to the
          // new-agents master.
          bgProcessController.registerBackgroundProcess(new AgentBackgroundProcessEventListener(shouldStartBackgroundProcessing, new AgentsBridgeForBackgroundProcessController(this.mMasterForNewAgents)));

          // Job scheduler and queue processor masters exist only when asyncExecutor/enable is
          // true; with default delays both start after 301 seconds.
          if (isAsyncExecutionEnabled()) {
            this.masterForJobScheduler = new MasterForJobScheduler(this.mMasterQueue, getNodeID());

            this.masterForJobScheduler.schedule(TimeUnit.SECONDS.toMillis(this.mMasterDelay + this.mJsMasterDelay));

            this.masterForQueueProcessors = new MasterForQueueProcessors(this.mMasterQueue, getNodeID());

            this.masterForQueueProcessors.schedule(TimeUnit.SECONDS.toMillis(this.mMasterDelay + this.mQpMasterDelay));
          }

          // Any setting value other than case-insensitive true keeps the timestamp master off, so
          // runAgentTask cannot dispatch to it.
          boolean delayEnabled = getSystemSettingAsBoolean("Pega-RULES", "pyEnableAuthLockoutPenalty");

          if (delayEnabled) {
            this.mMasterForTimestamps = new MasterForAuthFailureTimestamps(this, this.mMasterQueue);

            // The second argument is the timestamp expiry from authPolicy/delay/expireTimestamps,
            // read in seconds and converted to milliseconds; the default 86400 gives 86400000.
            this.mMasterForTimestamps.schedule((this.mMasterDelay + 2 * this.mMasterDelayOffset) * 1000L, getSettingAsLong("authPolicy/delay/expireTimestamps", 86400L) * 1000L);
          }

          // The heartbeat master exists only when the cluster uses the system pulse, with its
          // first run after 60000 ms.
          if (PREngineProvider.getCluster().useClusterSystemPulse())
          {
            this.mMasterForHeartbeat = new MasterForClusterNodeHeartbeat(this, this.mMasterQueue);

            this.mMasterForHeartbeat.schedule(60000L);
          }

          isOkay = true;
        }

        // In the embedded test environment, a missing agent timer, map, master timer or new-agents
        // master is filled in, so tests find them even when settings disabled them.
        if (Boolean.TRUE.equals(EmbeddedEnvironment.getInstance().getEnvironmentObject("com.lanritec.embedded.init.junit"))) {
          this.mAgentQueue = (this.mAgentQueue == null ? new PRTimer(false) : this.mAgentQueue);
          this.mAgentMap = (this.mAgentMap == null ? new ConcurrentHashMap() : this.mAgentMap);
          this.mMasterQueue = (this.mMasterQueue == null ? new PRTimer(true) : this.mMasterQueue);
          this.mMasterForNewAgents = (this.mMasterForNewAgents == null ? new MasterForNewAgents(this, this.mMasterQueue, agentStartupConfig, true) : this.mMasterForNewAgents);
        }
      } finally {
        // Cleans up resource adapter clients and restores the caller's thread binding, or clears
        // it if there was none, whether start succeeded or threw.
        try {
          RAClientContainer.cleanup();
        } catch (Exception ex) {
          oLog.error("Error cleaning up RAClient in Agent Processing", ex);
        }
        if (oldThread == null)
          ThreadContainer.clear();
        else
          ThreadContainer.put(oldThread);
      }
    }
    return isOkay;
  }

  /**
   * Reads the include, exclude and access group lists from JVM system properties only when node
   * classification is off; otherwise all three are passed as null. The resulting mode and maps are
   * logged.
   */
  private AgentStartupConfig getAgentStartupConfig()
  {
    String includeAgents = null;
    String excludeAgents = null;
    String accessGroupForAgents = null;
    if (!PREngineProvider.getCluster().getNodeClassification().isNodeClassificationEnabled())
    {
      includeAgents = System.getProperty("IncludeAgents");
      excludeAgents = System.getProperty("ExcludeAgents");
      accessGroupForAgents = System.getProperty("AccessgroupsForAgents");
      if ((includeAgents != null) || (excludeAgents != null) || (accessGroupForAgents != null)) {
        oLog.infoForced("-D parameters specified for agent configuration -DIncludeAgents:: " + includeAgents + " -DExcludeAgents:: " + excludeAgents + " -DAccessgroupsForAgents:: " + accessGroupForAgents);
      }

    }

    PRThread thread = this.mMasterForNewAgentsReq.getOrCreateThread("STANDARD");
    AgentStartupConfig agentStartupConfig = new AgentStartupConfig(thread, includeAgents, excludeAgents, accessGroupForAgents);
    AgentStartupConfig.MODE mode = agentStartupConfig.getMode();
    String message = "";
    // The message prefix depends on the mode; any other mode leaves it empty.
    if (mode == AgentStartupConfig.MODE.INCLUDE_AGENTS) {
      message = "Only the following agents specified as part of Include agents will run on this node apart from critical agents: ";
    }
    if (mode == AgentStartupConfig.MODE.EXCLUDE_AGENTS) {
      message = "All the following agents except the ones listed as critical will not run on this node as they are specified in Exclude agents: ";
    }

    Map map = agentStartupConfig.getAgentsMap();
    if (map != null) {
      oLog.infoForced(message + agentStartupConfig.getAgentsMap());
    }
    map = agentStartupConfig.getAgentsAccessGroupMap();

    if (map != null) {
      oLog.infoForced("Following access groups will be used for the legacy and advanced agents defined in the Rule Agent Queue: " + agentStartupConfig.getAgentsAccessGroupMap());
    }

    return agentStartupConfig;
  }

  /**
   * Boolean.parseBoolean treats null and anything but case-insensitive true as false.
   */
  private boolean getSystemSettingAsBoolean(String owningRuleset, String setting) {
    String stringValue = PREngineProvider.getExec().getSystemSettings().getDynamic(owningRuleset, setting);

    return Boolean.parseBoolean(stringValue);
  }

  /**
   * Falls back to the default, with a warning, when the setting is not a valid long; e.g. a value
   * of 1d yields the supplied default.
   */
  private long getSettingAsLong(String setting, long defaultValue) {
    String stringValue = PREngineProvider.getExec().getSettings().getSetting(setting, String.valueOf(defaultValue));
    long value;
    try
    {
      value = Long.parseLong(stringValue);
    }
    catch (NumberFormatException nfe)
    {
      oLog.warn("Unable to convert input value, " + stringValue + " to long. Hence, using the default value, " + defaultValue);

      value = defaultValue;
    }

    return value;
  }

  /**
   * Does nothing unless initialized. Sets the shutdown flag first, stops every master task,
   * cancels all agents, destroys both borrowed requestors, shuts down both timers and begins pool
   * shutdown without waiting. mInitialized is not reset.
   */
  public void stop()
  {
    if (this.mInitialized) {
      this.mShuttingDown = true;

      shutdownTask(this.mMasterForRequestors);
      this.mMasterForRequestors = null;

      shutdownTask(this.mMasterForNewAgents);
      this.mMasterForNewAgents = null;

      shutdownTask(this.masterForJobScheduler);
      this.masterForJobScheduler = null;

      shutdownTask(this.masterForQueueProcessors);
      this.masterForQueueProcessors = null;

      shutdownTask(this.mMasterForTimestamps);
      this.mMasterForTimestamps = null;

      shutdownTask(this.mMasterForHeartbeat);
      this.mMasterForHeartbeat = null;

      Iterator vi;
      if (this.mAgentMap != null) {
        // Each ruleset's agents are cancelled and removed through the iterator before the map is
        // cleared and dropped.
        for (vi = this.mAgentMap.values().iterator(); vi.hasNext(); ) {
          AgentsForRuleset allAgents = (AgentsForRuleset)vi.next();
          allAgents.cancel(true);
          vi.remove();
        }
        this.mAgentMap.clear();
      }

      if (this.mMasterForNewAgentsReq != null) {
        // Needs mNode, which is nulled only at the end, so the requestors are destroyed while it
        // is still set.
        getNode().destroyRequestor(this.mMasterForNewAgentsReq.getId());
        this.mMasterForNewAgentsReq = null;
      }

      this.mAgentMap = null;

      if (this.mAgentQueue != null) {
        this.mAgentQueue.shutDown();
        this.mAgentQueue = null;
      }

      if (this.mBatchRequestorCollection != null) {
        this.mBatchRequestorCollection.clear();
      }

      if (this.mAsyncThreadCollection != null) {
        this.mAsyncThreadCollection.clear();
      }

      if (this.mCpuTimer != null) {
        CpuTimerFactory.release(this.mCpuTimer);
        this.mCpuTimer = null;
      }
      this.mDTU = null;

      if (this.mMasterForRequestorsReq != null) {
        getNode().destroyRequestor(this.mMasterForRequestorsReq.getId());
        this.mMasterForRequestorsReq = null;
      }

      if (this.mMasterQueue != null) {
        this.mMasterQueue.shutDown();
        this.mMasterQueue = null;
      }
      this.mThreadFactory = null;
      // Only begins an orderly shutdown; the pool field stays set so awaitForGracefulShutdown can
      // wait on it.
      if (this.mThreadPool != null) {
        this.mThreadPool.shutdown();
      }

      this.mNode = null;
    }
  }

  /**
   * Swallows any exception so one failing master does not stop the rest of stop from running.
   */
  private static void shutdownTask(PRTimerTask timerTask) {
    if (timerTask != null)
      try {
        timerTask.shutdown();
      }
      catch (Exception e)
      {
      }
  }

  /**
   * Should be called after stop, since awaitTermination returns early only once the pool has been
   * shut down; it waits up to Integer.MAX_VALUE seconds. If interrupted or not terminated, the
   * finally block forces shutdownNow, and either way the pool reference is dropped.
   */
  public void awaitForGracefulShutdown()
  {
    if (this.mThreadPool == null) {
      oLog.warn("Threadpool for agent threads is null, hence not triggering the graceful termination");
    }
    else
      try {
        this.mThreadPool.awaitTermination(2147483647L, TimeUnit.SECONDS);
      }
      catch (InterruptedException e) {
        oLog.error("caught interrupted exception while waiting for agent threads to complete", e);
      }
      finally
      {
        if (!this.mThreadPool.isTerminated()) {
          oLog.warn("could not terminate the agents gracefully, hence forcefully shutting down the agents");
          this.mThreadPool.shutdownNow();
        }
        else {
          oLog.info("Terminated agents gracefully");
        }
        this.mThreadPool = null;
      }
  }

  public IPRRequestor getAgentManagerRequestor()
  {
    return this.mMasterForNewAgentsReq;
  }

  /**
   * Seconds to milliseconds with a floor: with mMinimumWakeup 30, 10 becomes 30000, 45 becomes
   * 45000, and 0 or -5 becomes 0.
   */
  long normalizeWakeup(int aInterval) {
    if (aInterval <= 0) {
      aInterval = 0;
    } else if (aInterval < this.mMinimumWakeup) {
      aInterval = this.mMinimumWakeup;
    }
    return aInterval * 1000L;
  }

  public final String getNodeID()
  {
    return this.mNodeUniqueID;
  }

  public final com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl getNode()
  {
    return this.mNode;
  }

  /**
   * Reads all settings once; each numeric option must parse and be at least 1 (the pool size at
   * least 0), otherwise an error is logged and the default stays. Any exception leaves
   * mInitialized false, so a later getInstance call with a node tries again.
   */
  private final synchronized void initialize(PRNode aNode)
  {
    if (this.mInitialized)
      return;
    if (!PRSessionProvider.bWebTier)
      oLog.infoForced("Agents will be executed via the enterprise tier.");
    try {
      if (aNode == null) {
        oLog.fatal("Cannot initialize Agent without a PRNode instance");
        return;
      }

      this.mNode = ((com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl)aNode);
      this.mNodeUniqueID = this.mNode.getNodeUniqueID();

      String option = PREngineProvider.getExec().getSettings().getSetting("agent/minimumwakeup");
      if (option != null) {
        try {
          int ivalue = Integer.parseInt(option);
          if (ivalue >= 1)
            this.mMinimumWakeup = ivalue;
          else
            oLog.error("Minimum wakeup unacceptable, using 1");
        }
        catch (NumberFormatException e) {
          oLog.error("Invalid requestor timeout wakeup interval - ignoring \"" + option + "\"");
        }
      }
      option = PREngineProvider.getExec().getSettings().getSetting("agent/requestortimeoutwakeup");
      if (option != null) {
        try {
          int ivalue = Integer.parseInt(option);
          if (ivalue >= 1)
            this.mMasterReqWakeup = ivalue;
          else
            oLog.error("Requestor timeout wakeup unacceptable, using " + this.mMasterReqWakeup);
        }
        catch (NumberFormatException e) {
          oLog.error("Invalid requestor timeout wakeup interval - ignoring \"" + option + "\"");
        }

      }

      this.mLongRunningRequestorAlertEnabled = PREngineProvider.getExec().getSettings().getAsBoolean("alerts/longrunningrequests/enabled", true);

      this.mLongRunningRequestAlertInterval = PREngineProvider.getExec().getSettings().getAsInt("alerts/longrunningrequests/requesttime", 600);
      this.mLongRunningRequestAlertNotifications = PREngineProvider.getExec().getSettings().getAsInt("alerts/longrunningrequests/notifications", 3);

      // The profiling settings are read only when agent/profileinterval is set, and profilememory
      // and profilecputype only for a positive interval.
      option = PREngineProvider.getExec().getSettings().getSetting("agent/profileinterval");
      if (option != null) {
        try {
          int ivalue = Integer.parseInt(option);
          this.mProfileInterval = ivalue;
          this.mProfileCountdown = ivalue;
        } catch (NumberFormatException e) {
          oLog.error("Invalid profileinterval - ignoring \"" + option + "\"");
        }

        if (this.mProfileInterval > 0) {
          option = PREngineProvider.getExec().getSettings().getSetting("agent/profilememory", "true");
          if (option != null) {
            try {
              boolean ivalue = StringUtils.interpretBoolean(option);
              this.mProfileMemory = ivalue;
            } catch (NumberFormatException e) {
              oLog.error("Invalid profilememory - ignoring \"" + option + "\"");
            }

          }

          option = PREngineProvider.getExec().getSettings().getSetting("agent/profilecputype", "0");
          if (option != null) {
            try {
              int ivalue = Integer.parseInt(option);
              if ((ivalue >= 0) && (ivalue <= 3)) {
                this.mProfileCPUType = ivalue;
              } else {
                oLog.error("Invalid profilecputype, must be 0 to 3 - ignoring \"" + option + "\"");
              }

            }
            catch (NumberFormatException e)
            {
              oLog.error("Invalid profilecputype - ignoring \"" + option + "\"");
            }

          }

          // The profiler is reached by reflection, so its class need not be present; any failure
          // switches profiling off entirely and logs a warning.
          try
          {
            Class controller = Class.forName("com.yourkit.api.Controller");

            this.mYourKitController = controller.newInstance();

            this.mYourKitMemorySnapshot = controller.getMethod("captureMemorySnapshot", new Class[0]);
            this.mYourKitCPUSnapshot = controller.getMethod("captureCPUSnapshot", new Class[] { Boolean.TYPE });

            this.mYourKitCPUTimes = controller.getMethod("startCPUTimesMeasuring", new Class[0]);
            this.mYourKitCPUTimesNoLib = controller.getMethod("startCPUTimesAndCountsNoLibMeasuring", new Class[0]);

            this.mYourKitCPUTimesFull = controller.getMethod("startCPUTimesAndCountsMeasuring", new Class[0]);

            if (this.mProfileMemory) {
              this.mYourKitMemorySnapshot.invoke(this.mYourKitController, this.mYourKitEmptyArgs);
            }
            // CPU type 0 starts no CPU measurement.
            switch (this.mProfileCPUType)
            {
            case 1:
              this.mYourKitCPUTimes.invoke(this.mYourKitController, this.mYourKitEmptyArgs);
              break;
            case 2:
              this.mYourKitCPUTimesNoLib.invoke(this.mYourKitController, this.mYourKitEmptyArgs);
              break;
            case 3:
              this.mYourKitCPUTimesFull.invoke(this.mYourKitController, this.mYourKitEmptyArgs);
            }

          }
          catch (Exception e)
          {
            this.mYourKitController = null;
            this.mProfileInterval = 0;
            this.mProfileCPUType = 0;
            this.mProfileMemory = false;
            oLog.warnForced("YourKit profiling not enabled: " + e.toString());
          }
        }

      }

      option = PREngineProvider.getExec().getSettings().getSetting("agent/newqueuewakeup");
      if (option != null) {
        try {
          int ivalue = Integer.parseInt(option);
          if (ivalue >= 1)
            this.mMasterAgentWakeup = ivalue;
          else
            oLog.error("New Rule-Agent-Queue wakeup unacceptable, using " + this.mMasterAgentWakeup);
        }
        catch (NumberFormatException e) {
          oLog.error("Invalid check for new Rule-Agent-Queue wakeup interval - ignoring \"" + option + "\"");
        }

      }

      option = PREngineProvider.getExec().getSettings().getSetting("agent/masterdelay");
      if (option != null) {
        try {
          int ivalue = Integer.parseInt(option);
          if (ivalue >= 1)
            this.mMasterDelay = ivalue;
          else
            oLog.error("MasterAgent initial delay unacceptable, using " + this.mMasterDelay);
        }
        catch (NumberFormatException e) {
          oLog.error("Invalid MasterAgent initial delay interval - ignoring \"" + option + "\"");
        }

      }

      option = PREngineProvider.getExec().getSettings().getSetting("agent/masterdelayoffset");
      if (option != null) {
        try {
          int ivalue = Integer.parseInt(option);
          if (ivalue >= 1)
            this.mMasterDelayOffset = ivalue;
          else
            oLog.error("MasterAgent initial delay offset unacceptable, using " + this.mMasterDelayOffset);
        }
        catch (NumberFormatException e) {
          oLog.error("Invalid MasterAgent initial delay offset interval - ignoring \"" + option + "\"");
        }

      }

      option = PREngineProvider.getExec().getSettings().getSetting("agent/qpmasterdelay");
      if (option != null) {
        try {
          int ivalue = Integer.parseInt(option);
          if (ivalue >= 1)
            this.mQpMasterDelay = ivalue;
          else
            oLog.error("MasterForQueueProcessor initial delay unacceptable, using " + this.mQpMasterDelay);
        }
        catch (NumberFormatException e) {
          oLog.error("Invalid MasterForQueueProcessor initial delay interval - ignoring \"" + option + "\"");
        }

      }

      option = PREngineProvider.getExec().getSettings().getSetting("agent/jsmasterdelay");
      if (option != null) {
        try {
          int ivalue = Integer.parseInt(option);
          if (ivalue >= 1)
            this.mJsMasterDelay = ivalue;
          else
            oLog.error("MasterForJobScheduler initial delay unacceptable, using " + this.mJsMasterDelay);
        }
        catch (NumberFormatException e) {
          oLog.error("Invalid MasterForJobScheduler initial delay interval - ignoring \"" + option + "\"");
        }

      }

      option = PREngineProvider.getExec().getSettings().getSetting("agent/threadpoolsize");
      if (option != null) {
        try {
          int ivalue = Integer.parseInt(option);
          if (ivalue >= 0)
            this.mThreadPoolSize = ivalue;
          else
            oLog.error("Thread pools size invalid, using " + this.mThreadPoolSize);
        }
        catch (NumberFormatException e) {
          oLog.error("Invalid agent/background thread pool size - ignoring \"" + option + "\"");
        }
      }

      // The enable flags chain: agents on forces the master on and reads the startup-agent flag;
      // agents off reads masteragentenable and turns startup agents off. A master that is on
      // forces daemons on; otherwise initialization/daemonenable decides.
      this.mAgentsEnabled = PREngineProvider.getExec().getSettings().getAsBoolean("agent/enable", true);

      if (this.mAgentsEnabled) {
        this.mMasterAgentEnabled = true;
        this.mStartupAgentsEnabled = PREngineProvider.getExec().getSettings().getAsBoolean("agent/startupagentenable", true);
      }
      else
      {
        this.mMasterAgentEnabled = PREngineProvider.getExec().getSettings().getAsBoolean("agent/masteragentenable", true);
        this.mStartupAgentsEnabled = false;
      }

      if (this.mMasterAgentEnabled)
        this.mDaemonsEnabled = true;
      else {
        this.mDaemonsEnabled = PREngineProvider.getExec().getSettings().getAsBoolean("initialization/daemonenable", true);
      }

      // The pool exists only on the web tier with a positive size; core and maximum sizes are
      // equal and the queue is unbounded, so at most mThreadPoolSize tasks run at once and the
      // rest wait.
      if (PRSessionProvider.bWebTier) {
        if (oLog.isDebugEnabled()) {
          oLog.debug("Initializing web tier thread pool");
        }
        if (this.mThreadPoolSize > 0) {
          this.mIBRTQueue = new LinkedBlockingQueue();
          this.mThreadPool = new ThreadPoolExecutor(this.mThreadPoolSize, this.mThreadPoolSize, 0L, TimeUnit.MILLISECONDS, this.mIBRTQueue, this.mThreadFactory);

          if (this.mLongWaitingBatchTasksAlertEnabled) {
            this.mLongWaitingWaitingBatchTasksAlertGenerator = new LongWaitingBatchTasksAlertGenerator(this.mIBRTQueue, this.mIBRTPermissibleWaitTime, this.mLongWaitingBatchTasksThreadDumpEnabled);
          }
        }
      }

      // CPU timing is acquired only when info logging is on at this moment.
      if (oLog.isInfoEnabled()) {
        this.mCpuTimer = CpuTimerFactory.acquire();
        this.mHaveCpuTimes = CpuTimer.haveCpuTimers();
      }

      this.mSuppressShowHTML = PREngineProvider.getExec().getSettings().getAsBoolean("/Compatibility/ChildrenInheritSuppress", true);

      // Set last, so a failure anywhere above leaves the instance uninitialized.
      this.mInitialized = true;
    }
    catch (Exception e)
    {
      oLog.fatal("Cannot initialize Agent singleton.", e);
    }
  }

  /**
   * Thin wrapper over a concurrent map from ID to task; callers elsewhere in this file use String
   * IDs as keys.
   */
  public class BatchRequestorCollection
  {
    private final Map mCollection = new ConcurrentHashMap();

    public void put(Object aId, IBatchRequestorTask aTask) {
      this.mCollection.put(aId, aTask);
    }

    public IBatchRequestorTask get(Object aId) {
      return (IBatchRequestorTask)this.mCollection.get(aId);
    }

    /**
     * Parses a String ID as an int; an ID that is not a number throws NumberFormatException.
     */
    public int object2int(Object aId) {
      String s = (String)aId;
      return Integer.parseInt(s);
    }

    public IBatchRequestorTask remove(Object aId) {
      return (IBatchRequestorTask)this.mCollection.remove(aId);
    }

    public boolean containsKey(Object aId) {
      return this.mCollection.containsKey(aId);
    }

    public int size() {
      return this.mCollection.size();
    }

    public void clear() {
      this.mCollection.clear();
    }

    /**
     * Scans a snapshot of the keys; the one-slot array passed to toArray leaves a null entry when
     * the map is empty, hence the null check, and a task removed meanwhile yields null and is
     * skipped. Values are cast to BatchRequestorTask.
     */
    public boolean hasEngineChildTasks() {
      Object[] keys = this.mCollection.keySet().toArray(new Object[1]);
      for (int i = 0; i < keys.length; ++i) {
        if (keys[i] != null) {
          BatchRequestorTask brt = (BatchRequestorTask)this.mCollection.get(keys[i]);

          if ((brt != null) && (brt.isEngineTask())) {
            return true;
          }
        }
      }
      return false;
    }
  }

  /**
   * Creates low-priority daemon threads named "BelvaRex-Batch-N". The static counter is not
   * synchronized, so numbers can repeat when threads are created concurrently.
   */
  private static class DaemonThreadFactory implements ThreadFactory
  {
    private static int threadCount = 1;

    protected DaemonThreadFactory() {
    }

    /**
     * Refuses outside the web tier, matching initialize, which builds the pool only there.
     */
    public Thread newThread(Runnable command) {
      if (!PRSessionProvider.bWebTier) {
        throw new IllegalStateException("Threads cannot be created in the enterprise tier.");
      }
      Thread theThread = new Thread(command);
      theThread.setDaemon(true);
      theThread.setPriority(3);
      theThread.setName("BelvaRex-Batch-" + threadCount++);

      return theThread;
    }
  }

  /**
   * On the web tier the task goes to the pool without being registered and true is returned, or
   * false with no pool. On the enterprise tier it is registered by ID and the resource adapter is
   * asked to run it, yet false is still returned.
   */
  public boolean queueBatchAsyncLoad(IBatchRequestorTask aRunnable)
  {
    if (PRSessionProvider.bWebTier) {
      if (this.mThreadPool != null) {
        this.mThreadPool.execute(aRunnable);
        return true;
      }
    } else {
      this.mBatchRequestorCollection.put(aRunnable.getId(), aRunnable);

      HashMap hm = new HashMap();
      hm.put("ClientID", aRunnable.getId());
      oLog.info("Calling Resource Adapter to execute batch requestor task: " + aRunnable.getId());
      try {
        PREngineProvider.getSession().static_BatchUtils().callRAClient(AsyncResource.BATCH, "Execute", hm);
      }
      catch (PRException ex) {
        throw new PRRuntimeException(ex);
      }
    }
    return false;
  }

  /**
   * Requires mThreadPool to exist; with a null pool this throws NullPointerException.
   */
  public int getThreadPoolQueueSize() {
    return ((ThreadPoolExecutor)this.mThreadPool).getQueue().size();
  }

  /**
   * By-name form of restartQueue; here a running queue only logs a warning.
   */
  public boolean restartQueue(String aRuleSetName, String aQueueName) {
    oLog.infoForced("Trying to restart agent queue in " + aRuleSetName + " ruleset having queue name " + aQueueName);

    AgentQueue queue = getQueue(aRuleSetName, aQueueName);
    if (queue == null) {
      return false;
    }
    if (queue.mIsRunning) {
      oLog.warn("Cannot restart agent queue that is still running: " + queue.toString());
      return false;
    }
    return queue.restart();
  }

  /**
   * By-name form of terminateQueue; here a disabled queue is logged at debug level only.
   */
  public boolean terminateQueue(String aRuleSetName, String aQueueName) {
    oLog.infoForced("Trying to terminate agent queue in " + aRuleSetName + " ruleset having queue name " + aQueueName);

    AgentQueue queue = getQueue(aRuleSetName, aQueueName);
    if (queue == null) {
      return false;
    }
    if (queue.isEnabled()) {
      queue.cancel();
      queue.mInitTime = 0L;

      queue.runEnd(new InterruptedException("Terminated manually"), false, true);
    } else {
      oLog.debug("Cannot terminate a disabled queue: " + aRuleSetName + " name - " + aQueueName);
    }
    return true;
  }

  public int incrementStartupAgentCount()
  {
    return this.mStartupAgentCount.incrementAndGet();
  }

  /**
   * The node's run state switches to running only when the count reaches exactly 0 and the
   * new-agents master reports all agents identified; below 0 an error is logged and the negative
   * count returned. Needs mMasterForNewAgents, which start creates and stop clears.
   */
  public int decrementStartupAgentCount()
  {
    int count = this.mStartupAgentCount.decrementAndGet();
    if (oLog.isDebugEnabled()) {
      oLog.debug("Counter value after decrement for Startup Agent count = " + count);
    }

    if ((this.mMasterForNewAgents.haveAllAgentsBeenIdentified()) && (count == 0)) {
      ((IPRNode)PREngineProvider.getSession().getNodeContainer()).setRunState(PegaNode.RunState.running);

      oLog.infoForced("All startup agent finished, set node's run state to running!!!");
    } else if (count < 0) {
      oLog.error("Attempting to decrement the StartupAgentCount while it's already reached zero.");
    }

    return count;
  }

  public int getStartupAgentCount()
  {
    return this.mStartupAgentCount.get();
  }

  public MasterForNewAgents getMasterForNewAgents()
  {
    return this.mMasterForNewAgents;
  }

  /**
   * Read on each call, default true.
   */
  private boolean isAsyncExecutionEnabled() {
    return PREngineProvider.getExec().getSettings().getAsBoolean("asyncExecutor/enable", true);
  }

  /**
   * No-op when no alert generator was built.
   */
  public void checkLongWaitingBatchRequestsAndGenerateAlert()
  {
    if (mLongWaitingWaitingBatchTasksAlertGenerator != null)
      mLongWaitingWaitingBatchTasksAlertGenerator.checkAndRaiseAlert();
  }

  /**
   * Requires the alert generator; without a web-tier pool and enabled long-wait alerts it is null
   * and this throws NullPointerException.
   */
  public void setIBRTPermissibleWaitTime(long aIBRTPermissibleWaitTime)
  {
    this.mLongWaitingWaitingBatchTasksAlertGenerator.setIBRTPermissibleWaitTime(aIBRTPermissibleWaitTime);
  }

  /**
   * Same requirement as setIBRTPermissibleWaitTime: the alert generator must exist.
   */
  public void setLongWaitingBatchTasksThreadDumpEnabled(boolean aLongWaitingBatchTasksThreadDumpEnabled) {
    this.mLongWaitingWaitingBatchTasksAlertGenerator.setGenerateThreadDump(aLongWaitingBatchTasksThreadDumpEnabled);
  }

  //To store the current running agents - used in agent concurrency check
  private Map<String, String> mCurrentlyRunningAgentsMap = new ConcurrentHashMap<>();

  /**
   * Keys are agent IDs and the values are placeholders, so the map acts as a concurrent set.
   */
  boolean isAgentCurrentlyRunning(String agentUniqueID){
    return mCurrentlyRunningAgentsMap.containsKey(agentUniqueID);
  }

  /**
   * Marking the same ID twice leaves a single entry, and one markAgentRunComplete call clears it.
   */
  void markAgentRunStart(String agentUniqueID){
    mCurrentlyRunningAgentsMap.put(agentUniqueID,"");
  }

  void markAgentRunComplete(String agentUniqueID){
    mCurrentlyRunningAgentsMap.remove(agentUniqueID);
  }

  /**
   * Counts the distinct agent IDs currently marked as running.
   */
  int countOfCurrentlyRunningAgents(){
    return mCurrentlyRunningAgentsMap.size();
  }
}
