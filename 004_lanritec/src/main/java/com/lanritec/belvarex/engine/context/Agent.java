/*
 * Runs one background-processing manager per JVM, driven by settings and database rules. The first
 * getInstance(PRNode) call reads the settings once. start() then borrows two internal requestors
 * and creates two timers. Two master tasks reschedule themselves on the master timer. One times
 * out idle requestors and threads, expires shared declarative pages and raises
 * long-running-request alerts. The other lists Rule-Agent-Queue instances and builds, rebuilds or
 * cancels per-ruleset AgentsForRuleset entries, whose queues run on the agent timer. Batch
 * activities are kept by id and run on a local pool (web tier), through the resource adapter or
 * inline; runBatchTask and runAgentTask run work by id. stop() tears everything down.
 */
package com.lanritec.belvarex.engine.context;

import com.lanritec.oswego.concurrent.ConcurrentReaderHashMap;
import com.lanritec.oswego.concurrent.LinkedQueue;
import com.lanritec.oswego.concurrent.PooledExecutor;
import com.lanritec.oswego.concurrent.ThreadFactory;
import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.clipboard.ClipboardObject;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.context.agent.PRTimer;
import com.lanritec.belvarex.engine.context.agent.PRTimerTask;
import com.lanritec.belvarex.engine.database.ConnectionManager;
import com.lanritec.belvarex.engine.infengine.pages.DeclarativePageConstants;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.engine.tracer.TracerSessionRack;
import com.lanritec.belvarex.nativeutil.CpuTimer;
import com.lanritec.belvarex.nativeutil.CpuTimerFactory;
import com.lanritec.belvarex.nativeutil.EnvironmentDiagnostics;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRInterruptedException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRNoSuchChildException;
import com.lanritec.belvarex.pub.context.PRNode;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.resadap.RAClientContainer;
import com.lanritec.belvarex.util.PRDateTimeUtils;
import com.lanritec.belvarex.util.collections.StringPool;

import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * A private constructor and the static gInstance give exactly one instance; it is usable only
 * after initialize has set mInitialized.
 */
public final class Agent {

	// CONSTANTS ////////////////////////////////////////////////////////////////
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	/**
	 * The registration runs once, when the class loads.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: Agent.java,v 1.138.2.2 2007/05/22 20:37:15 jdoe Exp $");

	// CLASS VARIABLES //////////////////////////////////////////////////////////

	// Singleton Instance from presence of engine
	private static final Agent gInstance = new Agent();

	// Logger for this class.
	protected static final LogHelper oLog = new LogHelper(Agent.class);

	// Default intervals:
	private static final int WAKEUP_MASTERAGENT_DEFAULT = 60;
	/**
	 * All of these intervals are in seconds. They become milliseconds only where they are
	 * scheduled or compared with clock times.
	 */
	private static final int WAKEUP_MASTERREQ_DEFAULT = 600; 
	private static final int DELAY_MASTER_DEFAULT = 60;
	private static final int THREAD_POOL_DEFAULT = 5;
	private static final boolean RUN_MASTER_DEFAULT = true;
	private static final String RUN_AGENT_SETTING = "agent/enable";
	private static final boolean RUN_AGENT_DEFAULT = true;
	private static final int WAKEUP_DEFAULT = 30;
	/**
	 * A configured minimum wakeup, requestor-timeout wakeup or new-queue wakeup below this floor
	 * is rejected, and the value in force stays.
	 */
	private static final int WAKEUP_MINIMUM = 5; // Lowest number Wakeup and MasterRequestorWakeup can be.
	private static final int LONG_RUNNING_REQUEST_DEFAULT_INTERVAL = 600;
	private static final int LONG_RUNNING_REQUEST_DEFAULT_NOTIFICATIONS = 3;
	
	// Shared status of background processing.
	protected static final BackgroundProcessingStatus oAgentEnvStatus = gInstance.new BackgroundProcessingStatus();

	// INSTANCE VARIABLES ///////////////////////////////////////////////////////
	
	private boolean mInitialized = false;

	/**
	 * Set by initialize and cleared by stop; the master tasks read the requestor list from it.
	 */
	protected PRNodeImpl mNode;                        // The node on which we operate
	protected DateTimeUtils mDTU = PRDateTimeUtils.getInstance(); // Date time utils.
	protected PRRequestorImpl mMasterAgentRequestor = null;	// MasterAgent timer thread-requestor
	protected PRRequestorImpl mAgentManagerRequestor = null;
	/**
	 * Note the pairing: mMasterReqWakeup starts at WAKEUP_MASTERAGENT_DEFAULT (60) and
	 * mMasterAgentWakeup at WAKEUP_MASTERREQ_DEFAULT (600). By default, requestor maintenance runs
	 * every 60 s and the new-agent scan every 600 s.
	 */
	protected int mMasterReqWakeup = WAKEUP_MASTERAGENT_DEFAULT; // Seconds
	protected int mMasterAgentWakeup = WAKEUP_MASTERREQ_DEFAULT; // Seconds
	protected int mMasterDelay = DELAY_MASTER_DEFAULT; // Seconds
	/**
	 * normalizeWakeup raises any positive trigger interval below this up to it. Configured values
	 * must be at least WAKEUP_MINIMUM.
	 */
	protected int mMinimumWakeup = WAKEUP_DEFAULT; // Seconds
	/**
	 * A size of 0 is accepted and means initialize creates no pool, so web-tier batch queueing
	 * logs an error and returns null.
	 */
	protected int mThreadPoolSize = THREAD_POOL_DEFAULT; // Batch execution thread pool size.
	protected boolean mMasterAgentEnabled = RUN_MASTER_DEFAULT; // Whether to try for master agent and requestor timeout functions.
	protected boolean mAgentsEnabled = RUN_AGENT_DEFAULT; // Whether to run agents.
	/**
	 * Created only on the web tier, when mThreadPoolSize is positive.
	 */
	protected PooledExecutor mThreadPool = null; // Batch execution thread pool.
	/**
	 * Holds the two master tasks; mAgentQueue holds the per-ruleset AgentQueue controllers.
	 */
	protected PRTimer mMasterQueue = null;
	protected PRTimer mAgentQueue = null;
	private MasterForRequestors mMasterForRequestors = null;
	private MasterForNewAgents mMasterForNewAgents = null;
	/**
	 * Keyed by ruleset name. It is created in start, filled by MasterForNewAgents and set to null
	 * by stop, so readers copy the reference into a local before testing it for null.
	 */
	protected Map mAgentMap = null; // by ruleset name ptr.
	protected CpuTimer mCpuTimer = null;
	/**
	 * True only if info logging was on during initialize and native timers exist; it gates the CPU
	 * figure in the MasterForNewAgents log line.
	 */
	protected boolean mHaveCpuTimes = false;  // determined in initialize
	protected boolean mLongRunningRequestorAlertEnabled = true;
	/**
	 * Seconds a busy requestor may run before each alert; it is multiplied by 1000 when compared
	 * with elapsed milliseconds.
	 */
	protected long mLongRunningRequestAlertInterval = 600;
	/**
	 * The most alerts raised per busy request; the alert that reaches this count also requests a
	 * thread dump.
	 */
	protected long mLongRunningRequestAlertNotifications = 3;
	
	// YourKit memory & CPU profiling:
	protected int mProfileInterval = 0;
	/**
	 * Profiling settings: the interval counts MasterForRequestors runs between snapshots, and 0
	 * turns profiling off.
	 */
	protected boolean mProfileMemory = true;
	protected int mProfileCPUType = 0;
	/**
	 * Decremented on each MasterForRequestors run. When it reaches zero, snapshots are taken and
	 * it is reset to mProfileInterval.
	 */
	protected int mProfileCountdown = mProfileInterval;
	protected Object mYourKitController = null;
	protected Method mYourKitMemorySnapshot = null;
	protected Method mYourKitCPUSnapshot = null;
	protected Method mYourKitCPUTimes = null;
	protected Method mYourKitCPUTimesNoLib = null;
	protected Method mYourKitCPUTimesFull = null;
	/**
	 * Argument arrays reused for every reflective invoke, so each call allocates none.
	 */
	protected final Object[] mYourKitEmptyArgs = new Object[0];
	protected final Object[] mYourKitTrueArgs = { Boolean.TRUE };
	protected final Object[] mYourKitFalseArgs = { Boolean.FALSE };

	/**
	 * Batch tasks by string id. It is final, so stop clears it instead of dropping it.
	 */
	private final BatchRequestorCollection mBatchRequestorCollection = new BatchRequestorCollection();
	/**
	 * Used only for the web-tier pool; stop sets it to null.
	 */
	private ThreadFactory mThreadFactory = new DaemonThreadFactory();

	//////////////////////////////////////////////////////////////////////////////
	public final boolean isEnabled() {
		return mAgentsEnabled;
	}

	//////////////////////////////////////////////////////////////////////////////
	public final synchronized boolean isQueueEnabled(String aRuleSetName, int aQueueNum) {
		// False when agents were never started or were stopped, the ruleset is unknown, the index
		// is out of range or that queue slot is empty.
		AgentQueue queue = getQueue(aRuleSetName, aQueueNum);
		if (queue == null)
			return false;
		return queue.isEnabled();
	}

	/////////////////////////////////////////////////////////////////////////
	public void flushBatchRequestorTasks(List aTasks) {
		// toArray with a one-slot array gives a one-element array holding null for an empty list,
		// so the null check below is needed.
		Object[] oList = aTasks.toArray(new Object[1]);
		for (int rcIdx = 0; rcIdx < oList.length; rcIdx++) {
			if (oList[rcIdx] != null) {
				// Unknown ids return null without an error. Known tasks that have not finished are
				// stopped from starting once they are out of the collection.
				BatchRequestorTask brt = removeBatchRequestorTask(oList[rcIdx], false);
				if (brt != null && !brt.hasFinished()) {
					brt.preventStart();
				}
			}
		}
	}

	/**
	 * The id is cast to String. A missing id raises PRNoSuchChildException, which runBatchTask
	 * turns into an error log.
	 */
	public BatchRequestorTask getBatchRequestorTask(Object aId) throws PRNoSuchChildException {
		String id = (String)aId;
		if (!mBatchRequestorCollection.containsKey(id)) {
			throw new PRNoSuchChildException();
		}
		BatchRequestorTask brt = mBatchRequestorCollection.get(id);
		return brt;
	}

	public BatchRequestorTask removeBatchRequestorTask(Object aId) {
		return removeBatchRequestorTask(aId, false);
	}

	/**
	 * With aThrowErrorIfNotFound false a missing id gives null; with true it raises
	 * PRRuntimeException.
	 */
	public BatchRequestorTask removeBatchRequestorTask(Object aId, boolean aThrowErrorIfNotFound) {
		if (oLog.isInfoEnabled())
			oLog.info("removeBatchRequestorTask: " + (String)aId);
		if (!mBatchRequestorCollection.containsKey(aId)) {
			if (aThrowErrorIfNotFound)
				throw new PRRuntimeException("BatchRequestorTask not found: " + (String)aId);
			else
				return null;
		} else {
			return mBatchRequestorCollection.remove(aId);
		}
	}

	/**
	 * Runs the task on the calling thread. The task stays in the collection afterwards; removal is
	 * a separate call.
	 */
	public void runBatchTask(Object aId) {
		try {
			BatchRequestorTask brt = getBatchRequestorTask(aId);
			if (oLog.isInfoEnabled())
				oLog.info("runBatchTask(): " + brt.mClassName + "." + brt.mActivityName);
			brt.run();
		} catch (PRNoSuchChildException nsce) {
			oLog.error("runBatchTask(): Child '" + (String)aId + "' not found.");
		}
	}

	/**
	 * The id must have exactly three tab-separated tokens: master flag, name and queue number. For
	 * example, "true\tMasterForRequestors\t0" runs the requestor master once, and
	 * "false\tMyRules\t2" runs queue 2 of ruleset MyRules. It is refused on the web tier, where
	 * the timers run these tasks locally.
	 */
	public void runAgentTask(Object aId) {
		if(BatchUtils.bWebTier) {
			throw new PRRuntimeException("cannot run from web-tier");
		}
		String id = (String)aId;
		StringTokenizer st = new StringTokenizer(id, "\t");
		if ( st.countTokens() != 3 ) {
			throw new PRRuntimeException("invalid task id: " + id);
		}
		
		String masterString = st.nextToken();
		if ( oLog.isDebugEnabled() )
			oLog.debug("runTaskInInstance(): master = " + masterString);
		boolean master = StringUtils.interpretBoolean(masterString);
		
		String name = st.nextToken();
		// For master ids the third token is read by countTokens but otherwise ignored; only the
		// two master names are accepted.
		if ( master ) {
			Agent agMaster = getInstance();
			if ( agMaster == null ) {
				// Need engine to run master agents.
			} else if ( name.equals("MasterForRequestors") ) {
				agMaster.mMasterForRequestors.run();
			} else if ( name.equals("MasterForNewAgents") ) {
				agMaster.mMasterForNewAgents.run();
			} else {
				throw new PRRuntimeException("unknown master agent name: " + name);
			}
		} else { // !master
			if ( oLog.isDebugEnabled() )
				oLog.debug("runTaskInInstance(): name = '" + name + "'");
			// A non-numeric third token throws NumberFormatException out of this method.
			int queueNum = Integer.parseInt(st.nextToken());
			if ( oLog.isDebugEnabled() )
				oLog.debug("runTaskInInstance(): queue num = '" + queueNum + "'");

			// A null result covers a stopped manager, an unknown ruleset, an out-of-range index or
			// an empty slot.
			AgentQueue aq = getQueue(name, queueNum);
			if ( aq != null ) {
				aq.run();
			} else {
				oLog.error("runTaskInInstance(): Cannot find queue");
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	private Agent() {}

	//////////////////////////////////////////////////////////////////////////////
	static BackgroundProcessingStatus getBackgroundProcessingStatus() {
		return oAgentEnvStatus;
	}

	//////////////////////////////////////////////////////////////////////////////
	/**
	 * Get an Agent instance. There is only one instance per VM.
	 *
	 * @param aNode	A BelvaRex engine.
	 **/
	public static final synchronized Agent getInstance(PRNode aNode) {
		// A call with a non-null node initializes the instance. If initialization fails, or the
		// node is null, the result is null, and a later call tries again.
		if (gInstance != null && !gInstance.mInitialized) {
			if (aNode != null)
				gInstance.initialize(aNode);
			if (!gInstance.mInitialized)
				return null;
		}
		return gInstance;
	}
	
	/**
	 * Get an Agent instance if we already got one initialized.
	 **/
	public static final synchronized Agent getInstance() {
		// Unlike the overload above, this never initializes, so it returns null until some caller
		// has passed a node.
		if (gInstance != null && gInstance.mInitialized)
			return gInstance;

		return null;
	}
	
	//////////////////////////////////////////////////////////////////////////////
	/**
	 * Get a copy of the agent map.
	 *
	 */
	public final Map getAgentMap() {
		// The cast depends on start creating mAgentMap as a ConcurrentReaderHashMap. The result is
		// null before start and after stop.
		if (mAgentMap != null) {
			return (Map)((ConcurrentReaderHashMap)mAgentMap).clone();
		} else {
			return null;
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	public List getAgentQueueStatus() {
		return null;
	}

	//////////////////////////////////////////////////////////////////////////////
	// Turns agents off when the engine mode does not allow them.
	public final static void setEngineDefaultMode(boolean aModeAllowsAgents) {
		// It only ever turns agents off. initialize reads this setting once, so it affects the
		// instance only if called before initialization.
		if (!aModeAllowsAgents)
			Settings.setSetting(RUN_AGENT_SETTING, Boolean.FALSE.toString());
	}

	/////////////////////////////////////////////////////////////////////////
	final AgentQueue getQueue(String aRuleSetName, int aQueueNum) {
		// Null, not an exception, is the answer for every lookup failure. For example, with three
		// queues, index 3 returns null.
		if (aRuleSetName == null)
			return null;
		if (aQueueNum < 0)
			return null;
		// Returns null if agents were never started or have been stopped, since
		// mAgentMap is then null.
		Map agentMap = mAgentMap;
		if (agentMap == null)
			return null;
		AgentsForRuleset afrs = (AgentsForRuleset)agentMap.get(aRuleSetName);
		if (afrs == null)
			return null;
		AgentQueue[] aq = afrs.getQueues();
		// Valid indexes run from 0 to length-1. A slot may still hold null when that queue
		// definition failed to initialize.
		if (aQueueNum > aq.length - 1)
			return null;
		return aq[aQueueNum];
	}

	/////////////////////////////////////////////////////////////////////////////
	public final boolean restartQueue(String aRuleSetName, int aQueueNum) {
		// False when the queue is missing, is mid-run (mIsRunning) or its own restart fails.
		AgentQueue queue = getQueue(aRuleSetName, aQueueNum);
		if (queue == null)
			return false;
		if (queue.mIsRunning) {
			oLog.error("Cannot restart agent queue that is still running: " + queue.toString());
			return false;
		}
		if (!queue.restart()) {
			return false;
		} 
		return true;
	}

	/////////////////////////////////////////////////////////////////////////////
	public final boolean terminateQueue(String aRuleSetName, int aQueueNum) {
		// Returns true for any queue it finds, even a disabled one, which is only logged. For an
		// enabled queue the pending enqueue is cancelled first, then the current run is ended with
		// an InterruptedException as the cause.
		AgentQueue queue = getQueue(aRuleSetName, aQueueNum);
		if (queue == null)
			return false;
		if (queue.isEnabled()) {
			queue.cancel(); // Cancel the enqueue.
			queue.runEnd(new InterruptedException("Terminated manually"), false, true); // Try to stop the actual run.
		} else {
			oLog.error("Cannot terminate a disabled queue: " + aRuleSetName + " #" + aQueueNum);
		}
		return true;
	}
	
	/////////////////////////////////////////////////////////////////////////////
	public final int getNumberOfQueues(String aRuleSetName) {
		if (aRuleSetName == null)
			return 0;
		// No queues when agents were never started or have been stopped.
		Map agentMap = mAgentMap;
		if (agentMap == null)
			return 0;
		AgentsForRuleset afrs = (AgentsForRuleset)agentMap.get(aRuleSetName);
		if (afrs == null)
			return 0;
		AgentQueue[] aq = afrs.getQueues();
		// A null queue array also counts as zero queues.
		if (aq == null)
			return 0;
		return aq.length;
	}

	/////////////////////////////////////////////////////////////////////////////
	public final boolean delayExecution(String aRuleSetName, int aQueueNum) {
		// Only sets the queue's mDoTrace flag; the result tells whether the queue was found.
		AgentQueue queue = getQueue(aRuleSetName, aQueueNum);
		if (queue == null)
			return false;
		queue.mDoTrace = true;
		return true;
	}

	//////////////////////////////////////////////////////////////////////////////
	// Convert seconds to milliseconds
	private final long int2Long(int aValue) {
		// The long literal makes the product 64-bit, so large second counts do not wrap: 30 gives
		// 30000.
		return (aValue * 1000L);
	}
	
	public final long getMinimumWakeup() {
		return int2Long(mMinimumWakeup);
	}
	
	/**
	 * Requestor-maintenance interval in ms; getMasterWakeup2 gives the new-agent scan interval.
	 */
	public final long getMasterWakeup1() {
		return int2Long(mMasterReqWakeup);
	}
	
	public final long getMasterWakeup2() {
		return int2Long(mMasterAgentWakeup);
	}
	
	public final long getMasterDelay() {
		return int2Long(mMasterDelay);
	}
	
	public final int getThreadPoolSize() {
		return mThreadPoolSize;
	}
	
	/** This method queues an activity by name in a class for background processing.
	 *  @param aRequestor is the requestor the processing will occur under
	 *  @param aClassName is the class name of the activity
	 *   @param aActivityName is the name of the activity
	 *   @param aParamPage is the top level page of parameters to be passed to the activity.  If either of the following
	 *               is present, both must be; if neither is, the requestor's user name is used:
	 *               pzUserName - the user Name
	 *               pzPassword - the user's password
	 *    @return true if the activity was queued
	 **/
	public boolean queueBatchActivity(PRRequestorImpl aRequestor, String aClassName, String aActivityName, ParameterPage aParamPage){
		// Queues with no primary page, no other pages and no agent, as a "BATCH" requestor with
		// copying on; true means a task id came back.
		return (queueBatchActivityForAgent(aRequestor, aClassName, aActivityName, aParamPage, null, null, null, "BATCH", true)!=null); 
	}
	
	public Object queueBatchActivity(PRRequestorImpl aRequestor, String aClassName, String aActivityName, ParameterPage aParamPage, ClipboardPage aPrimaryPage, List aOtherPages, String aRequestorType, boolean aCopyPages) {
		return queueBatchActivityForAgent(aRequestor, aClassName, aActivityName, aParamPage, aPrimaryPage, aOtherPages, null, aRequestorType, aCopyPages);
	}

	Object queueBatchActivityForAgent(PRRequestorImpl aRequestor, String aClassName, String aActivityName, ParameterPage aParamPage, ClipboardPage aPrimaryPage, List aOtherPages, AgentQueue aAgentTask, String aRequestorType, boolean aCopyPages) {
		// Set only when pzUserName was added to the caller's own parameter page; the finally block
		// then removes it, so the caller's page ends as it came in.
		boolean resetUserName = false;
		try {
			String sCurrentId = null;
			// With a primary page, the requestor's user name is used unless the parameters name a
			// user. A blank name becomes null.
			if (aPrimaryPage != null) {
				if (aParamPage == null || !aParamPage.isDefined("pzUserName")) {
					sCurrentId = aRequestor.getAuthentication().getUserName();
					if (sCurrentId != null && sCurrentId.trim().equals("")) {
						sCurrentId = null;
					}
				}
			}
			
			// Credentials must come as a pair. If neither is given, the requestor's user name is
			// added. If only one is given, nothing is queued and null is returned. If both are
			// given, sCurrentId stays null.
			if (aParamPage != null) {
				if (!aParamPage.isDefined("pzUserName") && !aParamPage.isDefined("pzPassword")) {
					sCurrentId = aRequestor.getAuthentication().getUserName();
					aParamPage.putString("pzUserName", sCurrentId);
					resetUserName = true;
				} else if (aParamPage.isDefined("pzUserName") && !aParamPage.isDefined("pzPassword")) {
					oLog.error("Password parameter (property pzPassword) is not specified, ignoring queue of " + aActivityName);
					return null;
				} else if (!aParamPage.isDefined("pzUserName") && (aParamPage.isDefined("pzPassword"))) {
					oLog.error("User Name parameter (property pzUserName) is not specified, ignoring queue of " + aActivityName);
					return null;
				}
			} else {
				// A page created here is local, so its pzUserName is not removed afterwards.
				aParamPage = new ParameterPage();
				sCurrentId = aRequestor.getAuthentication().getUserName();
				aParamPage.putString("pzUserName", sCurrentId);
			}

			// The requestor's ruleset list is passed on only when no current id was found, as with
			// explicit credentials, and pzInheritRulesetList is true.
			if ((sCurrentId == null || sCurrentId.length() == 0) && aParamPage.getAsBoolean("pzInheritRulesetList"))
				aParamPage.putObject("pzRulesetList", aRequestor.getAuthorization().getRuleSets().toListOfStrings());

			BatchRequestorTask theTask = new BatchRequestorTask(aClassName, aActivityName, aParamPage, aPrimaryPage, aOtherPages, aAgentTask, aRequestorType, sCurrentId, aRequestor.getId(), aCopyPages);
			// Agent tasks skip registration. Other tasks are stored by id so runBatchTask can find
			// them, and the calling thread's child-requestor count goes up by one.
			if (theTask.mIsAgent==false) {
				oLog.info("Adding batch requestor task to map: " + theTask.getId());
				mBatchRequestorCollection.put(theTask.getId(), theTask);
				PRThread thread = ThreadContainer.get();
				if (thread!=null) {
					PALImpl palImpl = (PALImpl) thread.getPAL();
					PALCount childCount = (PALCount)palImpl.getStatVal(PALStatistic.oChildRequestorCount);
					if (childCount != null)
						childCount.increment();
				}
			}
			// Three ways to run the task: on the web tier, the local pool; on the enterprise tier,
			// non-agent tasks go to the resource adapter with ClientID set to the task id; agent
			// tasks run at once on this thread.
			if (BatchUtils.bWebTier) {
				if (mThreadPool!=null) {
					mThreadPool.execute(theTask);
					return theTask.getId();
				} else {
					oLog.error("Batch requestors not supported in this BelvaRex instance, ignoring queue of " + aActivityName);
					return null;
				}
			} else if (theTask.mIsAgent==false) {
				HashMap hm = new HashMap();
				hm.put("ClientID", theTask.getId());
				oLog.info("Calling Resource Adapter to execute batch requestor task: " + theTask.getId());
				BatchUtils.callRAClient("Batch", "Execute", hm);
			} else { // Is an agent task
				theTask.run();
			}
			return theTask.getId();
		} catch (InterruptedException ie) {
			throw new PRInterruptedException(ie);
		} finally {
			if (resetUserName) {
                if( aParamPage != null ) {
                    aParamPage.remove("pzUserName");
                }
			}
		}
	}


	//////////////////////////////////////////////////////////////////////////////
	/**
	 * Start the requestor timout and agent queue controllers.
	 *
	 */
	public boolean start() {
		// Does nothing and returns false unless initialize has succeeded. It returns true if
		// agents or the masters were set up.
		boolean isOkay = false;
		if (mInitialized) {
			// The current PRThread is saved so the finally block can put back the caller's thread
			// context, or clear it if there was none.
			PRThread oldThread = ThreadContainer.get();
			try {
				// Deferred initialization of the usage daemon
				UsageDaemon.getInstance().initialize(mNode);

				if (mAgentsEnabled) {
					mAgentManagerRequestor = (PRRequestorImpl)PREnvironment.borrowRequestor("BATCH");
					// The delete timeout is in seconds. MasterForRequestors adds timeout*1000L to
					// the last access time, so Integer.MAX_VALUE (about 68 years) keeps this
					// requestor from timing out.
					mAgentManagerRequestor.setDeleteTimeout(Integer.MAX_VALUE);
					mAgentManagerRequestor.setClientIPAddress("(Agent Manager)");
					mAgentManagerRequestor.setPublicTermination(false);
					mAgentQueue = new PRTimer(false);
					mAgentMap = new ConcurrentReaderHashMap();
					isOkay = true;
				}
				if (mMasterAgentEnabled) {
					// Requestor timeout master:
					mMasterAgentRequestor = (PRRequestorImpl)PREnvironment.borrowRequestor("BATCH");
					mMasterAgentRequestor.setDeleteTimeout(Integer.MAX_VALUE); // and then some, never ever timeout
					mMasterAgentRequestor.setClientIPAddress("(Master Agent)");
					mMasterAgentRequestor.setPublicTermination(false);
					
					// Start a master agent (enqueue tasks for each rule-agent-queue):
					mMasterQueue = new PRTimer(true);
					mMasterForRequestors = new MasterForRequestors(mMasterQueue);
					// The first requestor maintenance runs mMasterDelay seconds after start (60 s
					// by default). The first new-agent scan runs 11 s later (71 s by default).
					mMasterForRequestors.schedule(mMasterDelay * 1000);
					mMasterForNewAgents = new MasterForNewAgents(mMasterQueue);
					mMasterForNewAgents.schedule((mMasterDelay + 11) * 1000L);
					isOkay = true;
				}
			} finally {
				try {
					RAClientContainer.cleanup();	
				} catch ( Exception ex ) {
					oLog.error("Error cleaning up RAClient in Agent Processing", ex );
				}
				if ( oldThread == null )
					ThreadContainer.clear();
				else
					ThreadContainer.put( oldThread );
			}
		}
		return isOkay;
	}

	//////////////////////////////////////////////////////////////////////////////
	public void stop() {
		// The order is masters first, then the per-ruleset queues (cancel(true) shuts them down),
		// then requestors, timers and the pool. mInitialized stays true.
		if (mInitialized) {
			if (mMasterForRequestors != null) {
				try {
					mMasterForRequestors.shutdown();
				} catch (Exception e) {}
				mMasterForRequestors = null;
			}
			if (mMasterForNewAgents != null) {
				try {
					mMasterForNewAgents.shutdown();
				} catch (Exception e) {}
				mMasterForNewAgents = null;
			}
			if (mAgentMap != null) {
				Iterator vi = mAgentMap.values().iterator();
				while (vi.hasNext()) {
					AgentsForRuleset allAgents = (AgentsForRuleset)vi.next();
					allAgents.cancel(true);
					vi.remove();
				}
				mAgentMap.clear();
			}
			if (mAgentManagerRequestor != null) {
				mAgentManagerRequestor.cleanup(0);
				mAgentManagerRequestor = null;
			}
			mAgentMap = null;
			if (mAgentQueue != null) {
				mAgentQueue.shutDown();
				mAgentQueue = null;
			}
			// The collection is final, so it is emptied rather than dropped; any pending task ids
			// are lost.
			if (mBatchRequestorCollection != null)
				mBatchRequestorCollection.clear();
			mCpuTimer = null;
			mDTU = null;
			if (mMasterAgentRequestor != null) {
				mMasterAgentRequestor.cleanup(0);
				mMasterAgentRequestor = null;
			}
			if (mMasterQueue != null) {
				mMasterQueue.shutDown();
				mMasterQueue = null;
			}
			mThreadFactory = null;
			if (mThreadPool != null) {
				// shutdownNow on the pool ends the web-tier batch threads.
				mThreadPool.shutdownNow();
				mThreadPool = null;
			}
			mNode = null;
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	PRRequestorImpl getAgentManagerRequestor() {
		return mAgentManagerRequestor;
	}

	/**
	 * This method returns the given interval in milliseconds, raised to the minimum wakeup;
	 * a non-positive interval gives 0.
	 **/
	long normalizeWakeup(int aInterval) {
		// Raises a short interval to the minimum and converts it to ms. With the default minimum
		// of 30: -5 gives 0, 3 gives 30000 and 45 gives 45000.
		if (aInterval <= 0) {
			aInterval = 0;
		} else if (aInterval < mMinimumWakeup) {
			aInterval = mMinimumWakeup;
		}
		return (aInterval * 1000L);
	}

	//////////////////////////////////////////////////////////////////////////////
	/**
	 * This method initializes and configures the agent sweep.
	 **/
	private final synchronized void initialize(PRNode aNode) {
		// mInitialized is set only as the last step. Any exception, or a null node, leaves the
		// instance uninitialized, so getInstance returns null and may try again. Each setting is
		// parsed on its own; a bad value is logged and the current value kept.
		String option;
		if (mInitialized)
			return;
		if (!BatchUtils.bWebTier) {
			oLog.infoForced("Agents will be executed via the enterprise tier resource adapter.");
		}
		try {
			if (aNode == null) {
				oLog.fatal("Cannot initialize Agent without a PRNode instance");
				return;
			}

			mNode = (PRNodeImpl)aNode;
			
            // Minimum wakeup
            option = Settings.getSetting("agent/minimumwakeup");
            if (option != null) {
                try {
                    int ivalue = Integer.parseInt(option);
                    // For example, "3" is below the floor of 5, so it is rejected and 30 stays.
                    if (ivalue >= WAKEUP_MINIMUM) {
                        mMinimumWakeup = ivalue;
                    } else {
                        oLog.error("Minimum wakeup unacceptable, using " + WAKEUP_MINIMUM);
                    }
                } catch (NumberFormatException e) {
                    oLog.error("Invalid requestor timeout wakeup interval - ignoring \"" + option + "\"");
                }
            }

			// MasterForRequestor wakeup
			option = Settings.getSetting("agent/requestortimeoutwakeup");
			if (option != null) {
				try {
					int ivalue = Integer.parseInt(option);
					if (ivalue >= WAKEUP_MINIMUM) {
						mMasterReqWakeup = ivalue;
					} else {
						oLog.error("Requestor timeout wakeup unacceptable, using " + mMasterReqWakeup);
					}
				} catch (NumberFormatException e) {
					oLog.error("Invalid requestor timeout wakeup interval - ignoring \"" + option + "\"");
				}
			}
			// Long running alert:

			mLongRunningRequestorAlertEnabled = Settings.getAsBoolean("alerts/longrunningrequests/enabled", true);
			
			// Both alert values come from settings with the class defaults (600 s, 3 alerts) as
			// fallback.
			mLongRunningRequestAlertInterval = Settings.getAsInt("alerts/longrunningrequests/requesttime", LONG_RUNNING_REQUEST_DEFAULT_INTERVAL);
			
			mLongRunningRequestAlertNotifications = Settings.getAsInt("alerts/longrunningrequests/notifications", LONG_RUNNING_REQUEST_DEFAULT_NOTIFICATIONS);
			
			// YourKit profiling:
			option = Settings.getSetting("agent/profileinterval");
			// The profiling settings are read only when profileinterval is present, and the
			// profiler is set up only for a positive interval.
			if (option != null) {
				try {
					int ivalue = Integer.parseInt(option);
					mProfileInterval = ivalue;
					mProfileCountdown = ivalue;
				} catch (NumberFormatException e) {
					oLog.error("Invalid profileinterval - ignoring \"" + option + "\"");
				}

				if (mProfileInterval > 0) {
					option = Settings.getSetting("agent/profilememory", "true");
					if (option != null) {
						try {
							boolean ivalue = StringUtils.interpretBoolean(option);
							mProfileMemory = ivalue;
						} catch (NumberFormatException e) {
							oLog.error("Invalid profilememory - ignoring \"" + option + "\"");
						}
					}
					option = Settings.getSetting("agent/profilecputype", "0");
					if (option != null) {
						try {
							int ivalue = Integer.parseInt(option);
							// 0 starts no CPU measuring; 1, 2 and 3 each start one of the
							// measuring modes resolved below.
							if (ivalue >= 0 && ivalue <= 3) {
								mProfileCPUType = ivalue;
							} else {
								oLog.error("Invalid profilecputype, must be 0 to 3 - ignoring \"" + option + "\"");
							}
						} catch (NumberFormatException e) {
							oLog.error("Invalid profilecputype - ignoring \"" + option + "\"");
						}
					}

					// More YourKit pre-init & validation:
					try {
						// Pre-resolve YourKit classes and methods
						Class controller = Class.forName("com.yourkit.api.Controller");
						// The profiler API is reached only by reflection, so its classes need not
						// be on the classpath. Any failure here, from a missing class or method or
						// an error thrown by a call, turns all profiling off in the catch block.
						mYourKitController = controller.newInstance();
						mYourKitMemorySnapshot = controller.getMethod("captureMemorySnapshot");
						mYourKitCPUSnapshot = controller.getMethod("captureCPUSnapshot", Boolean.TYPE);
						mYourKitCPUTimes = controller.getMethod("startCPUTimesMeasuring");
						mYourKitCPUTimesNoLib = controller.getMethod("startCPUTimesAndCountsNoLibMeasuring");
						mYourKitCPUTimesFull = controller.getMethod("startCPUTimesAndCountsMeasuring");

						// Start profiling now so any Errors happen here:
						if (mProfileMemory) {
							// Calling these now makes setup errors show up during initialization
							// instead of in the periodic task.
							mYourKitMemorySnapshot.invoke(mYourKitController, mYourKitEmptyArgs);
						}
						switch (mProfileCPUType) {
							case 1:
								mYourKitCPUTimes.invoke(mYourKitController, mYourKitEmptyArgs);
								break;
							case 2:
								mYourKitCPUTimesNoLib.invoke(mYourKitController, mYourKitEmptyArgs);
								break;
							case 3:
								mYourKitCPUTimesFull.invoke(mYourKitController, mYourKitEmptyArgs);
								break;
							default:
								break;
						}
					} catch (Exception e) {
						mYourKitController = null;
						mProfileInterval = 0;
						mProfileCPUType = 0;
						mProfileMemory = false;
						oLog.warnForced("YourKit profiling not enabled: " + e.toString());
					}
				}
			}

			// MasterAgent wakeup
			option = Settings.getSetting("agent/newqueuewakeup");
			if (option != null) {
				try {
					int ivalue = Integer.parseInt(option);
					if (ivalue >= WAKEUP_MINIMUM) {
						mMasterAgentWakeup = ivalue;
					} else {
						oLog.error("New Rule-Agent-Queue wakeup unacceptable, using " + mMasterAgentWakeup);
					}
				} catch (NumberFormatException e) {
					oLog.error("Invalid check for new Rule-Agent-Queue wakeup interval - ignoring \"" + option + "\"");
				}
			}

			// MasterAgent delay
			option = Settings.getSetting("agent/masterdelay");
			if (option != null) {
				try {
					int ivalue = Integer.parseInt(option);
					if (ivalue >= 1) {
						mMasterDelay = ivalue;
					} else {
						oLog.error("MasterAgent initial delay unacceptable, using " + mMasterDelay);
					}
				} catch (NumberFormatException e) {
					oLog.error("Invalid MasterAgent initial delay interval - ignoring \"" + option + "\"");
				}
			}

			option = Settings.getSetting("agent/threadpoolsize");
			if (option != null) {
				try {
					int ivalue = Integer.parseInt(option);
					if (ivalue >= 0) {
						mThreadPoolSize = ivalue;
					} else {
						oLog.error("Thread pools size invalid, using " + mThreadPoolSize);
					}
				} catch (NumberFormatException e) {
					oLog.error("Invalid agent/background thread pool size - ignoring \"" + option + "\"");
				}
			}

			// Enabling agents forces the masters on. With agents off, the masters can still run
			// for requestor maintenance if agent/masteragentenable allows.
			mAgentsEnabled = Settings.getAsBoolean(RUN_AGENT_SETTING, true);
			if (mAgentsEnabled) {
				mMasterAgentEnabled = true;
			} else {
				mMasterAgentEnabled = Settings.getAsBoolean("agent/masteragentenable", true);
			}

			if (BatchUtils.bWebTier) {
				// Initialize background processing thread pool:
				if (oLog.isDebugEnabled()) {
					oLog.debug("Initializing web tier thread pool");
				}

				// The enterprise tier gets no pool because the resource adapter runs its tasks,
				// and DaemonThreadFactory refuses to make threads there.
				if (mThreadPoolSize > 0) {
					mThreadPool = new PooledExecutor(new LinkedQueue());
					mThreadPool.setMinimumPoolSize(mThreadPoolSize);
					mThreadPool.setThreadFactory(mThreadFactory);
				}
			} // Else use the Resource Adapter to execute tasks.
			
			// Initialize CPU Timer if logging at INFO level
			if ( oLog.isInfoEnabled() ) {
				// The CPU timer exists only when info logging was on at initialization.
				mCpuTimer = CpuTimerFactory.acquire();
				mHaveCpuTimes = CpuTimer.haveNativeTimers(); 
			}
			
			mInitialized = true;
		} catch (Exception e) {
			oLog.fatal("Cannot initialize Agent singleton.", e);
		}
	}

	/**
	 * A thin wrapper over a concurrent map from task id to BatchRequestorTask; callers pass String
	 * ids.
	 */
	public class BatchRequestorCollection {
		private final Map mCollection = new ConcurrentReaderHashMap();

		public void put(Object aId, BatchRequestorTask aTask) {
			mCollection.put(aId, aTask);
		}

		public BatchRequestorTask get(Object aId) {
			return (BatchRequestorTask)mCollection.get(aId);
		}

		private int object2int(Object aId) {
			String s = (String)aId;
			return Integer.parseInt(s);
		}

		public BatchRequestorTask remove(Object aId) {
			return (BatchRequestorTask)mCollection.remove(aId);
		}

		public boolean containsKey(Object aId) {
			return mCollection.containsKey(aId);
		}

		public void clear() {
			mCollection.clear();
		}

	}

	/**
	 * This class allows for synchronized access to the status of not running background processing tasks (Agents or child requestors),
	 *  allowing the situation to be checked and a "breather" to be taken (for this purpose) when an unrecoverable error occurs in a
	 *  critical task.
	 * 
	 **/
	class BackgroundProcessingStatus {

		private boolean mStatusGood = true;
		private long mBreakStartedAt = 0;
		/**
		 * The break length in seconds, read once when the shared status object is built (600 by
		 * default).
		 */
		private final int oBreakInterval;
		
		/**
		 * The constructor for the Background Processing Status
		 */
		public BackgroundProcessingStatus() {
			
			oBreakInterval = Settings.getAsInt("initialization/backgroundtaskretrytime", 600);
			
		}
		
		/**
		 * Runs a validation to see if background processing status is good
		 * 
		 * @return - A boolean value of current status
		 */
		public synchronized boolean isStatusGood() {

			// While the status is bad, each check compares the clock with the break end. With a
			// break started at T and 600 s, the status is good again at the first check after T +
			// 600000 ms. The check first drops the connections of every known database pool.
			if ( !mStatusGood ) {
				long lCurrentTime = System.currentTimeMillis();
				// Check to see if the "break" period has expired.
				if ( (mBreakStartedAt + (oBreakInterval*1000)) < lCurrentTime) {
					// Clean out database connections for established pools.
					ConnectionManager cmHandle = null;
					try {
						cmHandle = ConnectionManager.getInstance();	
					} catch (DatabaseException dbEx) {
						oLog.warnForced("Unable to purge database connections; additional tracebacks may occur", dbEx);
					}
					if (cmHandle != null) {
						ArrayList alNames = cmHandle.getDatabaseNames();
						for (int i = 0; i < alNames.size(); i++) {
							String sName = (String) alNames.get(i);
							cmHandle.removeConnectionsForDB(sName);
						}
					} else {
						oLog.warnForced("Unable to clear existing database connections");
					}
					oLog.warnForced("Background processing execution will now be attempted again.");
					mStatusGood = true;
				}
			}

			return mStatusGood;
			
		}
		
		/**
		 * The method listens for and handles unrecoverable error in one of the critical tasks; in the event real trouble occurs,
		 * we will stop processing for a certain period of time and re-try.
		 * 
		 */
		public synchronized void invokePeriodBreak() {
			// Only the first failure starts a break; calls during a break do not extend it.
			if ( mStatusGood ) {
				mStatusGood = false;
				mBreakStartedAt = System.currentTimeMillis();
				oLog.warnForced("Unable to perform background processing due to a critical failure; there will be no attempts to execute processing for the next " + oBreakInterval + " seconds.");
			}
		}
		
	}    
	
	/**
	 * This class controls requestor and thread timeout, shared declarative page expiry and long running request alerts.
	 * It is a PRTimerTask that reschedules itself to execute again at intervals.
	 *
	 */
	private class MasterForRequestors extends PRTimerTask {
		
		/**
		 * Requestor id mapped to the last-access time first seen while that requestor was busy. It
		 * persists across runs so elapsed busy time can be measured. An entry is dropped when the
		 * requestor is next locked or has disappeared.
		 */
		HashMap mBusyRequestors = new HashMap();

		//////////////////////////////////////////////////////////////////////////////
		/**
		 * Construct an instance of the scheduled requestor maintenance task.  It
		 * adds itself to the timer queue at the finish of its execution.
		 *
		 * @param aTimer: a timer queue
		 */
		MasterForRequestors(PRTimer aTimer) {
			super(aTimer);
			if ( !BatchUtils.bWebTier ) {
				// On the enterprise tier the id parts (master flag, name, "0") are the same tokens
				// runAgentTask parses, so the adapter can call this task back by id.
				setId(true, "MasterForRequestors", "0");
			}
		}
		
		
		public void run() {
			long timeNow;
			String reqID;
			PRRequestorImpl req;
			try {
				// Requestor timeout ----------------------------------------------------
				if (oLog.isDebugEnabled()) {
					oLog.debug("MasterForRequestors executing.");
				}
				// Shared declarative pages expire on the node of the master requestor.
				PRNodeImpl node = (PRNodeImpl)mMasterAgentRequestor.getNode();
				// Check the declarative page cache for 
				// purgeable elements and purge as necessary.
				node.expireDeclarativePages(oLog);
                // Next, check memory usage
                long currentSize = node.getDeclarativePageSize();
                long totalMem = Runtime.getRuntime().totalMemory();
                // For example, with 1,000,000,000 bytes of total heap and a 20 percent limit, the
                // alert threshold is 200,000,000 bytes. Exceeding it only raises an alert.
                long limit = (totalMem * DeclarativePageConstants.gMemoryUsagePercentLimit) / 100L;
                
                if (currentSize > limit) {
                    String msg = StringUtils.concat(0,"Total shared declarative page memory usage (",Long.toString(currentSize)," bytes) exceeds recommended limit of ",Long.toString(limit)," bytes.");
                    oLog.alert("PEGA0021", msg, currentSize, limit, null, null);
                } // endif exceed limit

				// A copy of the busy map. Every requestor still listed is removed from the copy,
				// so the keys left at the end belong to requestors that vanished, and they are
				// purged from mBusyRequestors.
				Map LRRPurgeCandidates = null;
				if (mLongRunningRequestorAlertEnabled) {
					LRRPurgeCandidates = (Map)mBusyRequestors.clone();
				}
				
				LogContext.put("RequestorId", mMasterAgentRequestor.getId());
				mMasterAgentRequestor.updateLastAccess();
				((PALImpl)mMasterAgentRequestor.getPAL()).newInteraction();

				timeNow = System.currentTimeMillis();
				String[] requestorNames = mNode.getRequestorNames();
				for (int i = 0; i < requestorNames.length; i++) {
					reqID = requestorNames[i];
					if (mLongRunningRequestorAlertEnabled) {
						LRRPurgeCandidates.remove(reqID);
					}
					req = (PRRequestorImpl)PRNodeImpl.retrieveRequestor(reqID, false);
					if (req != null) {
						try {
							// A zero wait means a requestor that is in use is never blocked on; it
							// goes to the busy branch instead.
							if (req.lockAttempt(0L)) {
								try {
									long lastAccess = req.getLastAccess();
									// For example, last access 1,000,000 ms and a 1800 s timeout
									// give a delete time of 2,800,000 ms; the requestor times out
									// once the clock reaches that.
									long deleteTime = lastAccess + req.getDeleteTimeout() * 1000L;
									boolean hasTimedOut = deleteTime <= timeNow;
									
									// If two threads are running on the same requestor and one of the 
									// threads is short timeout, then the non-short timeout values
									// for other threads will cause it not to timeout.  Therefore,
									// an additional case is added to check for short timeout
									// threads on non-short timeout requestors.
									if (!hasTimedOut) {
										if (req.getShortTimeout()) {
											// A short-timeout requestor also times out after more
											// than 60 s without access, whatever its delete
											// timeout.
											if (lastAccess + 60000L < timeNow) {
												hasTimedOut = true;
											}
										}
									}
									long reqLastAccess = (timeNow - lastAccess);
									if (oLog.isDebugEnabled()) {
										oLog.debug("Requestor " + reqID + " last accessed: " + (timeNow - lastAccess) + " msec ago");
									}
									if (hasTimedOut) {
										if (oLog.isInfoEnabled())
											oLog.info("Requestor " + reqID + " has timed out and will be deleted");
										try {
											mNode.timeoutRequestor(reqID);
											req = null; // Skip the lock release below.
										} catch (Throwable thr) {
											oLog.error("Error timing out requestor \"" + reqID + "\"", thr);
										}
									} else {
										// Check for thread timeout -------------------------------
										Set threadNamesSet = req.getThreadNames();
										// Thread names are copied to an array first because timing
										// out a thread changes the requestor's thread set during
										// the loop.
										String[] threadNames = (String[])threadNamesSet.toArray(new String[0]);

										for (int nameIdx = 0; nameIdx < threadNames.length; nameIdx++) {
											String threadName = threadNames[nameIdx];
											PRThreadImpl thread = (PRThreadImpl)req.getThread(threadName, false);
											if (thread != null) {
												// Check Thread last access time:
												lastAccess = thread.getLastAccess();
												deleteTime = lastAccess + (req.getDeleteTimeout() * 1000L);
												hasTimedOut = deleteTime <= timeNow;
												if (oLog.isDebugEnabled()) {
													oLog.debug("Thread " + threadName + " in Requestor " + reqID + " last accessed: " + (timeNow - lastAccess) + " msec ago");
												}

												if (hasTimedOut) {
													// The last thread of a requestor is never timed out
													// here, only logged.
													if (req.getThreadNames().size() > 1) {
														if (oLog.isInfoEnabled()) {
															oLog.info("Thread " + threadName + " in Requestor " + reqID + " has timed out and will be deleted");
															oLog.info("Details: Thread last access = " + (timeNow - lastAccess) + "; Requestor last access = " + reqLastAccess);
														}
														try {
															req.timeoutThread(threadName);
														} catch (Throwable thr) {
															oLog.error("Error timing out thread \"" + threadName + "\" on requestor \"" + reqID + "\"", thr);
														}
													} else if (oLog.isInfoEnabled()) {
														oLog.info("Thread " + threadName + " in Requestor " + reqID + " has timed out but will not be deleted because it is the last Thread.");
													}
												}
												thread = null;
											}
										}
									}
								} finally {
									if (req != null) {
										req.lockRelease();
									}
									// A requestor that could be locked is not busy, so any
									// long-running tracking for it ends.
									mBusyRequestors.remove(reqID);
								}
							} else {
								if (oLog.isDebugEnabled()) {
									oLog.debug("Requestor " + req.getId() + " is busy");
								}
								if (mLongRunningRequestorAlertEnabled) {
									LRRPurgeCandidates.remove(reqID);
									// Busy branch. The diagnostic fields default to "unavailable",
									// and any failure while reading them is logged and otherwise
									// ignored.
									long lastAccess = timeNow;
									long lastAccessTime = 0;
									String uid = "unavailable";
									String javaThreadName = "unavailable";
									String lastProcessing = "unavailable";
									try {
										lastAccessTime = req.getLastAccess();
										Thread thread = req.getJavaThread();
										if (thread != null) {
											javaThreadName = thread.getName();
										}
										lastProcessing = req.getLastInputForDiagnostic();
										uid = (req.getAuthentication().isAuthenticated()) ? req.getAuthentication().getUserName() : "none";
									} catch ( Throwable t ) {
										// Getting this information can throw exceptions; just swallow those and go on with alert processing.
										oLog.warn("Unable to collect requestor information for diagnostic message.");
									}
									
									if (lastAccessTime > 0) { // indicates we actually acquired a lock when calling requestor.getLastAccess()
										lastAccess = lastAccessTime;
										mBusyRequestors.put(reqID, new Long(lastAccess));
									} else {
										// With no fresh access time, the time remembered from an
										// earlier run is used. If there is none, tracking starts
										// now, so the elapsed time is 0 on this run.
										Long lLastAccess = (Long)mBusyRequestors.get(reqID);
										if (lLastAccess != null) {
											lastAccess = lLastAccess.longValue();
										} else {
											lastAccess = timeNow;
											mBusyRequestors.put(reqID, new Long(lastAccess));
										}
									}
									
									long elapsedRunTime = (timeNow - lastAccess);
									
									// alertAttempts is the number of whole alert intervals the request has been running.
									long alertAttempts = (elapsedRunTime / (mLongRunningRequestAlertInterval * 1000));
									
									// Generate an alert only if we are less than the wakeup time past an
									// alert interval boundary, so each interval alerts once.
									boolean bGenerateAlert = ((elapsedRunTime - (alertAttempts * (mLongRunningRequestAlertInterval * 1000))) < (mMasterReqWakeup * 1000));
									
									// Alerts fire for attempt counts 1 up to the configured
									// number; after that the request is only tracked.
									if (alertAttempts <= mLongRunningRequestAlertNotifications && alertAttempts > 0 && bGenerateAlert) {
										// Check to see if we're running a tracer session against this requestor, if so, we can bail out and
										// wait for a real alert.
										if (TracerSessionRack.isTracing(req.getId())) {
											continue; // We are running a tracer for this one.
										}
										
										StringBuffer alertMsg = StringBufferFactory.acquire(256);
										alertMsg.append("Long running interaction detected ");
										// The alert that reaches the configured count is marked as
										// the last, and a thread dump is requested after it.
										if (alertAttempts == mLongRunningRequestAlertNotifications) {
											alertMsg.append("-- THIS WILL BE THE LAST NOTIFICATION -- ");
										}
										Date lastAccessDate = new Date(lastAccessTime);
										DateTimeUtils dtu = PRDateTimeUtils.getInstance();
										String sLastAccess = dtu.formatDateTimeStamp(lastAccessDate);
										alertMsg.append("(Requestor:");
										alertMsg.append(reqID);
										alertMsg.append(",Java Thread:");
										alertMsg.append(javaThreadName);
										alertMsg.append(",Last Access Time:");
										alertMsg.append(sLastAccess);
										alertMsg.append(",User:");
										alertMsg.append(uid);
										alertMsg.append(",Last Known Processing:");
										alertMsg.append(lastProcessing);
										alertMsg.append(")");

										String msg = StringBufferFactory.exchangeForString(alertMsg);
										oLog.alert(req, "PEGA0019", msg, (elapsedRunTime), (mLongRunningRequestAlertInterval * 1000), null, null);
										if (alertAttempts == mLongRunningRequestAlertNotifications) {
											// Whole seconds since the requestor's recorded last
											// access.
											long totalTimeRunning = (timeNow - lastAccessTime) / 1000L;
											String warnMsg = StringUtils.concat(0, "Long running request detected for requestor ", reqID, " on java thread ", javaThreadName, " for approximately ", Long.toString(totalTimeRunning), " seconds -- requesting thread dump." );
											oLog.warnForced(warnMsg);

											try {
												EnvironmentDiagnostics.requestThreadDump();
											} catch (Throwable t) {
												oLog.error("Problem encounter while requesting thread dump.",t);
											}
										}
									}
								}
							}
						} catch (InterruptedException e) {
							/* Don't need to do anything here... */
						} catch (PRInterruptedException e) {
							/* Don't need to do anything here... */
						}
					}
				}
				
				// Drops requestors that no longer exist from the busy map, so it does not grow
				// with stale ids.
				if (mLongRunningRequestorAlertEnabled) {
					Iterator i = LRRPurgeCandidates.keySet().iterator();
					while (i.hasNext()) {
						mBusyRequestors.remove(i.next());
					}			
				}
				
				// The countdown runs only while profiling is on. For example, with interval 10 and
				// a 60 s wakeup, snapshots are taken every 10 runs, about every 10 minutes. CPU
				// types 1 to 3 all take a CPU snapshot with a true argument.
				if (mProfileInterval > 0 && --mProfileCountdown == 0) {
					mProfileCountdown = mProfileInterval;
					if (mYourKitController != null) {
						try {
							if (mProfileMemory) {
								mYourKitMemorySnapshot.invoke(mYourKitController, mYourKitEmptyArgs);
							}
							switch (mProfileCPUType) {
								case 1: // fall-through intended
								case 2:
								case 3:
									mYourKitCPUSnapshot.invoke(mYourKitController, mYourKitTrueArgs);
									break;
							}
						} catch (Exception e) {
							// Setting the interval to 0 stops the countdown check above, so no
							// further snapshots are tried.
							mProfileInterval = 0; // Disable all future profiling
							oLog.error("YourKit profiling invocation error: " + e.toString());
						}
					}
				}
				
				// TracerSessionRack maintenance
				TracerSessionRack.deleteOldSessions();
			} catch (Throwable thr) {
				// Throwable is caught so one bad pass never stops maintenance; the finally block
				// always reschedules.
				oLog.error("Encountered unhandled exception in requestor maintenance", thr);
			} finally {
				// Reschedule this at Mastertimeout... interval.
				if (oLog.isDebugEnabled()) {
					oLog.debug("MasterForRequestors rescheduled to run in " + mMasterReqWakeup + " seconds.");
				}
				// Each run schedules the next one, mMasterReqWakeup seconds later, even after a
				// failure.
				schedule(mMasterReqWakeup * 1000); // Reschedule this master
				LogContext.remove("RequestorId");
			}
		}

	}

	//////////////////////////////////////////////////////////////////////////////
	/**
	 * Controls starting and stopping the agent queue controllers. 
	 * It is a PRTimerTask that reschedules itself to execute again at intervals.
	 */
	private class MasterForNewAgents extends PRTimerTask {
		
		//////////////////////////////////////////////////////////////////////////////
		/**
		 * Construct an instance of a scheduled task to update the query queue controllers.  It
		 * adds itself to the timer queue at the finish of its execution.
		 *
		 * @param aTimer: a timer queue
		 */
		MasterForNewAgents(PRTimer aTimer) {
			super(aTimer);
			
			// Same id scheme as MasterForRequestors: runAgentTask accepts "MasterForNewAgents" as
			// a master name.
			if ( !BatchUtils.bWebTier ) // Only for the enterprise tier.
				setId(true, "MasterForNewAgents", "0");
		}

		//////////////////////////////////////////////////////////////////////////////
		public void run() {

			try {
				if (oLog.isDebugEnabled()) {
					oLog.debug("MasterForNewAgents executing.");
				}
				if (BatchUtils.bWebTier) {
					Thread.currentThread().setName("BelvaRex-MasterAgent");
				}
				
				// Log some memory use infor for those paying attention
				NumberFormat nf = NumberFormat.getInstance();
				Runtime runtime = Runtime.getRuntime();
				long totalMemory = runtime.totalMemory();
				StringBuffer sb = StringBufferFactory.acquire(256);
				sb.append("System date: ").append(new Date())
					.append(" Total memory: ").append(nf.format(totalMemory))
					.append(" Free memory: ").append(nf.format(runtime.freeMemory()));
				if (mHaveCpuTimes) {
					mCpuTimer.update();
					sb.append(" Total cpu seconds: ").append(mCpuTimer.formatProcessCPU(true));
				}
				sb.append(" Requestor Count: ").append(nf.format(mNode.getRequestorNames().length));
				// Shared page memory as a whole percentage of total heap. For example, 50,000,000
				// of 1,000,000,000 bytes gives 5%.
				sb.append(" Shared Pages memory usage: ").append(nf.format((mNode.getDeclarativePageSize() * 100L) / totalMemory)).append("%");
				oLog.infoForced(sb.substring(0, sb.length()));
				StringBufferFactory.release(sb);
				// After the memory line is logged, the scan is skipped while agents are off or a
				// break is in force; the outer finally still reschedules.
				if (!mAgentsEnabled || !oAgentEnvStatus.isStatusGood())
					return;
				
				PRThread oldThread = ThreadContainer.get();
				try {
					// Blocks until the master requestor is free; the inner finally releases it on
					// every later exit, including the early returns.
					mMasterAgentRequestor.lockAcquire();
					mMasterAgentRequestor.updateLastAccess();
					((PALImpl)mMasterAgentRequestor.getPAL()).newInteraction();
					LogContext.put("RequestorId", mMasterAgentRequestor.getId());
					try {
						PRThreadImpl theThread = (PRThreadImpl)mMasterAgentRequestor.getThread("STANDARD");
						if (theThread == null)
							return;
						mMasterAgentRequestor.setProcessingThread(theThread);
						
						// Clear Accounted For of Queue Collections:
						Iterator ki = mAgentMap.values().iterator();
						while (ki.hasNext()) {
							((AgentsForRuleset)ki.next()).mDBExists = false;
						}
									
						Database db = theThread.getDatabase();
						ClipboardPage listPage = ClipboardPageFactory.acquire();

						// Lists every Rule-Agent-Queue instance, with pyMaxRecords 0, sorted by
						// ruleset and then version, both ascending.
						listPage.putString("pxObjClass", "Code-Pega-List");
						listPage.putString("pyObjClass", "Rule-Agent-Queue");
						listPage.putString("pyMaxRecords", "0");

						ClipboardProperty orderByProperty = listPage.getProperty("pyOrderBy");

						ClipboardPage orderByPage = ClipboardPageFactory.acquire();

						orderByPage.putString("pxObjClass", "Embed-OrderBy");
						orderByPage.putString("pyColumnName", "pyRuleSet");
						orderByPage.putString("pyDirection", "ascending");
						orderByProperty.add(orderByPage);

						orderByPage = ClipboardPageFactory.acquire();
						orderByPage.putString("pxObjClass", "Embed-OrderBy");
						orderByPage.putString("pyColumnName", "pyRuleSetVersion");
						orderByPage.putString("pyDirection", "ascending");
						orderByProperty.add(orderByPage);
						
						try {
							db.list(listPage, false);
						} catch (DatabaseException ex) {
							oLog.error("List threw an exception, aborting Rule-Agent-Queue lookup", ex);
							// A failed list starts a break, so later scans return early until the
							// break interval has passed.
							oAgentEnvStatus.invokePeriodBreak();
							return;
						}
						
						ClipboardPage item = null;
						ClipboardProperty resultList = (ClipboardProperty)listPage.get("pxResults");
						// One row per ruleset. Later rows overwrite earlier ones, so the ascending
						// version sort leaves the highest pyRuleSetVersion for each ruleset.
						Map bestInstances = determineBestRuleInstances(resultList);
						Iterator itr = bestInstances.values().iterator();
						while (itr.hasNext()) {
							item = ((ClipboardProperty)itr.next()).getPageValue();
							String ruleset = item.getString("pyRuleSet");
							String ruleAvailable = item.getString("pyRuleAvailable");
							if (ruleset.indexOf('@') > -1) { // Personal checkout
								if (oLog.isDebugEnabled())
									oLog.debug("Ignoring agents for \"" + ruleset + "\" (personal checked-out rules)");
								continue;
							}
							// A skipped ruleset keeps mDBExists false, so a running entry for it
							// is cancelled and removed in the cleanup loop below.
							if (ruleAvailable.equals("Blocked")) {
								if (oLog.isDebugEnabled()) {
									oLog.debug("Ignoring Rule-Agent-Queue " + item.getString("pyLabel") + " " + item.getString("pyRuleSet") + " " + item.getString("pyRuleSetVersion") + "which is  Blocked");
								}
								continue;
							}
							if (oLog.isDebugEnabled()) {
								oLog.debug("Reading Rule-Agent-Queue " + item.getString("pyRuleSet") + " " + item.getString("pyRuleSetVersion"));
							}

							AgentRuleUtils.checkAndUseDataInstance(theThread, item);
							AgentsForRuleset allAgents = null;
							boolean existingEntry = mAgentMap.containsKey(ruleset);
							if (existingEntry) {
								if (oLog.isDebugEnabled())
									oLog.debug("- Is existing entry");
								allAgents = (AgentsForRuleset)mAgentMap.get(ruleset);
								allAgents.mDBExists = true;
								// Verify update date and enabled.
								boolean newIsEnabled = item.getBoolean("pyEnable");
								boolean oldIsEnabled = allAgents.isEnabled();
								long newWakeup = normalizeWakeup(item.getInteger("pyTriggerInterval"));
								long oldWakeup = allAgents.getWakeupInterval();
								String newUpdateTime = item.getString("pxUpdateDateTime");
								String oldUpdateTime = allAgents.getUpdateDateTime();
								// Any change in wakeup, update time or enabled flag removes the
								// old entry. It is rebuilt just below, and only if the rule is
								// enabled, so disabling a rule leaves no entry.
								if (newWakeup != oldWakeup || !newUpdateTime.equals(oldUpdateTime) || newIsEnabled != oldIsEnabled) {
									// Change. Remove old, create new.
									oLog.warn(ruleset + ": resetting due to rule change");
									if (oldIsEnabled) {
										if (oLog.isDebugEnabled())
											oLog.debug("Canceling agent for \"" + ruleset + "\" due to Rule change");
										allAgents.cancel(false);
									}
									mAgentMap.remove(ruleset);
									existingEntry = false;
								}
							}
							if (!existingEntry) {
								if (item.getBoolean("pyEnable")) {
									oLog.info(ruleset + ": new entry");
									allAgents = new AgentsForRuleset(item);
									allAgents.mDBExists = true;
									// The ruleset key is stored through StringPool. start() then
									// enqueues each of its queues.
									mAgentMap.put(StringPool.add(ruleset), allAgents);
									allAgents.start();
								}
							}
						}
						
						// Remove disappeared ones. allAgents.mDBExists = false by now indicates that the db no longer
						// has an agent collection.
						Iterator vi = mAgentMap.values().iterator();
						while (vi.hasNext()) {
							AgentsForRuleset allAgents = (AgentsForRuleset)vi.next();
							// Entries still marked absent had no usable instance in this scan.
							// They are removed through the iterator while iterating.
							if (!allAgents.mDBExists) {
								if (allAgents.isEnabled()) {
									if (oLog.isInfoEnabled())
										oLog.info("Canceling agent for \"" + allAgents.mRuleSetName + "\" due to Rule deletion");
									allAgents.cancel(false);
								}
								vi.remove();
							}
						}
					} finally {
						mMasterAgentRequestor.lockRelease();
						LogContext.remove("RequestorId");
					}
				} catch (InterruptedException ie) {
					oLog.error(ie.toString());
				} catch (PRInterruptedException e) {
					oLog.error(e.toString());
				} finally {
					try {
						RAClientContainer.cleanup();
					} catch ( Exception ex ) {
						oLog.error("Error cleaning up RAClient in Master Agent Processing", ex );
					}
					if ( oldThread == null )
						ThreadContainer.clear();
					else
						ThreadContainer.put( oldThread );
				}
			} catch (Throwable thr) {
				oLog.error("Encountered unhandled exception during agent processing", thr);
			} finally {
				// Reschedule this at Mastertimeout... interval.
				if (oLog.isDebugEnabled()) {
					oLog.debug("MasterForNewAgents rescheduled to run in " + mMasterAgentWakeup + " seconds.");
				}
				schedule(mMasterAgentWakeup * 1000);
			}
		}
		
		/**
		 * Maps each ruleset name to its last result row; iterating in list order is what makes the
		 * last version win.
		 */
		private Map determineBestRuleInstances(ClipboardProperty aResultProp) {
			Map bestInstances = new HashMap();
			Iterator itr = aResultProp.iterator();
			while (itr.hasNext()) {
				ClipboardProperty item = (ClipboardProperty)itr.next();
				String key = item.getPageValue().getString("pyRuleSet");
				bestInstances.put(StringPool.add(key), item);
			}
			return bestInstances;
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////
	/**
	 * This class handles a single ruleset's worth of background query & tasks.
	 *
	 */
	public class AgentsForRuleset {
		String mRuleSetName = null;
		ClipboardPage mQueueDef = null;
		AgentQueue[] mQueues = null;
		/**
		 * The scan marker: MasterForNewAgents clears it, sets it for rulesets still listed and
		 * removes entries left false.
		 */
		boolean mDBExists = false;
		String mDefaultAccessGroup = "";
		List mAccessGroups = new ArrayList();

		AgentsForRuleset() {
		}

		public AgentQueue[] getQueues() {
			return mQueues;
		}

		public String getRuleSetName() {
			return mRuleSetName;
		}

		boolean hasErrors() {
			for (int i = 0; i < mQueues.length; i++) {
				if (mQueues[i].hasError()) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Constructor from DB load - initialize and schedule this agent queue.
		 *
		 * @param aRule: a clipboard page containing the rule with which to initialize.
		 *               We clone it internally.
		 */
		//////////////////////////////////////////////////////////////////////////////
		AgentsForRuleset(ClipboardPage aRule) {
			// The rule page is copied into a page of this class, so later changes to the list
			// results do not affect the stored definition.
			mQueueDef = ClipboardPageFactory.acquireSynchronized((ClipboardObject)aRule);
			mQueueDef.putString("pxObjClass", "Data-Agent-Queue"); // Force the class to Data-Agent-Queue.

			mQueueDef.replace(aRule);
			if (mQueueDef == null)
				return;
			try {
				mRuleSetName = mQueueDef.getString(".pyRuleSet");
				mDefaultAccessGroup = mQueueDef.getString(".pyAccessGroup");

				ClipboardProperty propAGList = mQueueDef.getProperty("pyAccessGroups");
				// Clipboard list values are read with 1-based indexes, from 1 to size().
				for (int i = 1; i <= propAGList.size(); i++) {
					mAccessGroups.add(propAGList.getStringValue(i));			
				}

				// If default access group is not in groups, add it.
				if (!mAccessGroups.contains(mDefaultAccessGroup)) {
					mAccessGroups.add(mDefaultAccessGroup);
				}

				// Create queue controllers.
				long useWakeup = getWakeupInterval();
				ClipboardProperty queueList = mQueueDef.getProperty("pyFutureQueues");
				// A pyFutureQueues value that is not a list gives an empty queue array.
				int numQueues = ( queueList.isList() ? queueList.size() : 0 );
				if (numQueues > 0) {
					mQueues = new AgentQueue[numQueues];
					Iterator itr = queueList.iterator();
					ClipboardPage item = null;
					int queueCount = 0;
					AgentQueue oneQueue = null;
					while (itr.hasNext()) {
						item = ((ClipboardProperty)itr.next()).getPageValue();
						oneQueue = new AgentQueue(mAgentManagerRequestor, mAgentQueue);
						// A queue that fails to initialize leaves a null slot, but queueCount
						// still advances, so index i always matches the i-th definition used by
						// getQueue.
						if (oneQueue.initialize(this, item, queueCount, useWakeup)) {
							mQueues[queueCount] = oneQueue;
						} else {
							oneQueue = null;
						}
						queueCount++;
					}
				} else {
					mQueues = new AgentQueue[0];
				}
			} finally {
				mAgentManagerRequestor.lockRelease();
			}
		}

		boolean isEnabled() {
			if (mQueueDef == null)
				return false;
			return mQueueDef.getBoolean("pyEnable");
		}

		public String getUpdateDateTime() {
			if (mQueueDef == null)
				return "";
			return mQueueDef.getString("pxUpdateDateTime");
		}

		long getWakeupInterval() {
			if (mQueueDef == null)
				return 0;
			int wakeup = mQueueDef.getInteger("pyTriggerInterval");
			return normalizeWakeup(wakeup);
		}

		/**
		 * This method cancels all queries and background tasks associated with this agent.
		 *
		 */
		synchronized void cancel(boolean aShutdown) {
			// After cancel, mQueueDef and mQueues are null, so isEnabled is false and later start
			// or cancel calls do nothing. aShutdown true (from stop) shuts each enabled queue
			// down; false (rule change or deletion) only cancels it. Each queue's parent link is
			// cleared.
			if (mQueueDef == null)
				return;
			for (int idx = 0; idx < mQueues.length; idx++) {
				AgentQueue oneQueue = mQueues[idx];
				if (oneQueue != null) {
					mQueues[idx] = null;
					oneQueue.mParent = null;
					if (oneQueue.mIsEnabled) {
						oneQueue.mIsEnabled = false;
						if (aShutdown) {
							oneQueue.shutdown();
						} else {
							oneQueue.cancel();
						}
					}
				}
			}
			if (mAccessGroups != null) {
				mAccessGroups.clear();
				mAccessGroups = null;
			}

			mQueueDef = null;
			mQueues = null;
		}

		/**
		 * This method starts this Agent by adding each queue to the timer queue,
		 * the first 10 seconds in the future.
		 *
		 */
		public synchronized void start() {
			if (mQueueDef == null)
				return;
			// Queue idx first runs at 10 + idx seconds: queue 0 at 10 s, queue 2 at 12 s.
			for (int idx = 0; idx < mQueues.length; idx++) {
				AgentQueue oneQueue = mQueues[idx];
				if (oneQueue != null) {
					// Stagger the agent queues one second apart.
					oneQueue.enqueue((10 + idx) * 1000L);
				}
			}
		}
	}
	
	/**
	 * Makes web-tier batch threads daemons, so they do not keep the JVM running. They have
	 * priority 3, below the normal 5, and numbered names.
	 */
	private static class DaemonThreadFactory implements ThreadFactory {
		private static int threadCount = 1;
		
		protected DaemonThreadFactory() {}
		
		public Thread newThread(Runnable command) {
			// The enterprise tier is refused because its tasks run through the resource adapter
			// instead of local threads.
			if (!BatchUtils.bWebTier)
				throw new IllegalStateException("Threads cannot be created in the enterprise tier.");
			Thread theThread = new Thread(command);
			theThread.setDaemon(true);
			theThread.setPriority(3);
			theThread.setName("BelvaRex-Batch-" + (threadCount++));
			return theThread;
		}
	}

}
