package com.lanritec.belvarex.session.internal.async;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.internal.etier.AsyncResource;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.priv.util.StackTrace;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRInterruptedException;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.context.PRQueueTerminateException;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.async.IAgentQueue;
import com.lanritec.belvarex.session.external.async.IAgentsForRuleset;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.async.agent.ExecutionPattern;
import com.lanritec.belvarex.session.internal.async.agent.PRTimer;
import com.lanritec.belvarex.session.internal.async.agent.PRTimerTask;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;
import com.lanritec.belvarex.session.internal.mgmt.PRThreadImpl;

import java.io.IOException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class AgentQueue extends PRTimerTask implements IAgentQueue
{
    private static final String EMAIL_TO = "pyEmailTo";

    private static final String EMAIL_ACCOUNT = "pyEmailAccount";

    public static final String AGENT_NOTIFICATION = "AgentNotificationSettings";

    public static final String AGENT_NOTIFICATION_CLASS = "Data-Agent-NotificationSettings";

    private static final String AGENT_NOTIFICATION_ACTIVITY = "pzNotifyAgentTermination";

    private final AgentNotification agentNotificationInstance = new AgentNotification();

    private static final String VERSION = ModuleVersion.register("$Id: AgentQueue.java 207969 2016-08-19 17:44:47Z ExampleAuthor $"); //$NON-NLS-1$

    protected static final LogHelper oLog = new LogHelper(AgentQueue.class);

    private static final Method gUpdateMethod = PREngineProvider.getSession().getRunnableMethod(AgentQueue.class, "updateInstanceForQueueFlag"); //$NON-NLS-1$

    protected DateTimeUtils mDTU = PREngineProvider.getExec().getDateTimeUtils();

    // Flag whether diagnostic traces enabled or not
    boolean mDoTrace = false;

    private boolean mIsPegaBasedORStandardAgent = false;
    
    private char mMode = 'C';

    String mStringRep = null;
    
    /** The ruleset for the queue */
    String mRuleSetName = null;
	/** The ruleset version for the queue definition */
	String mRuleSetVersion =null;
    /** The sequence number for the agent queue we're scheduling. */
    private String mQueueNumber = null;
    /** The class of the queue database table to use */
    private String mQueueClass = null;
    /** The activity to run in batch mode for each item we pick up */
    String mDequeueActivity = null;
    /** The class on which the dequeue activity will be run */
    String mActivityClass = null;
    /** The name of the dequeue activity without any class name */
    String mActivityName = null;
    /** An optional name for this agent--if present, we don't show the Class/Activity name in the log */
    String mAgentName = null;
    /** The description of the queue (for logging, display) */
    String mQueueDescription = null;
    /** Optional key to identify this agent across every node in the cluster */
    private String mLockString = null;
    /** True if the agent queue is enabled */
    boolean mIsEnabled = false;
    /** Wether the last job returned no items to process */
    boolean mNoItemsToProcess = false;
    /** The initTime of an agent is cluster-wide unique ID for this agent */
    long mInitTime = 0;
    /** This is the interval at which we would have rescheduled this queue item, had we
     not terminated it with an exception; we use this in the UI to indicate how often the queue runs  */
    long mRescheduleInterval = 0;
    /** This is the date/time on which the last/current invocation began, or null if this is the first run */
    Date mLastRunStart = null;
    /** This is the date/time on which the last invocation finished, or null if has never run or is still in
     * its first invocation */
    Date mLastRunFinish = null;
    /** This is the date/time on which the next invocation is scheduled to begin, or null if we're presently
     * running, were stopped because of a problem, or are not running
     */
    Date mNextRunTarget = null;
    /** The node type for this queue */
    String mNodeType = "";
    /** Error details if the last execution ended with an exception, null otherwise */
    String mLastExceptionData = null;
    /** True if the agent is already running */
    boolean mIsRunning = false;
    /** True if we're restarting an agent queue on a periodic basis */
    boolean mUsePeriodic, mIsStartup;
    /** When true, use automatic queue management.*/
    boolean mUseAutomaticQueueManagement = true;

    // Mutual exclusion support for agents
    boolean mEnableMutualExclusion = false;

    boolean mEnabledTimeIntervalBetweenRunsInCluster = false;
    int mTimeIntervalBetweenRunsInClusterInSeconds;
    int mSecondsBeforeNextRunInCluster;
    int mMinutesBeforeNextRunInCluster;
    int mHoursBeforeNextRunInCluster;

    /** If mUsePeriodic is false, this class determines the next execution time of the agent */
    public ExecutionPattern mExecutionPattern;

    /** The agents of the ruleset this queue belongs to */
    AgentsForRuleset mParent = null;

    /** The max records to be retrieved during the queuing process */
    int mMaxRecords = 0;

    private String mCurrentLocale = null;

    boolean mSkipUpdateStats = false;

    /** The list of activity parameters we pass to each invocation of the activity to run in batch mode */
    private Map mActivityParameters;
    /** Tenant Id for this agent */
    String mTenantId = null;
    /**
     * To be used as the identification string in all the agent related debug logs.
     */
    String mAgentConfigForDebugLog = null;
    String mAgentDetails = null;
    private final BlockingQueue mResultQueue;
    private final BlockingQueue mDebugResultQueue;
    /** Agent Category for this agent: Migrated agent or normal agent */
    private String category;
    // Support for bypassing activity authentication for agents
    boolean mBypassActivityAuthentication = false;
    private String mDefaultAccessGroup = "";

    String mNodeId = null;

    /**
     * @return the mNodeId
     */
    @Override
    public String getNodeId()
    {
        return mNodeId;
    }

    /**
     * @param mNodeId
     *            the mNodeId to set
     */
    public void setNodeId(String mNodeId)
    {
        this.mNodeId = mNodeId;
    }

    public Object addResultToQueue(Object aResult)
    {
        // Throws if the queue is null (timer not blocked) or full.
        return mResultQueue.add(aResult);
    }

    public BlockingQueue getResQueue()
    {
        return mResultQueue;
    }

    /**
     * Accessor method for lock string **/
    public String getLockString()
    {
        return mLockString;
    }

    private static final String[] mCriticalAgentNames =
    {
        "SystemPulse", "UpdateSystemRunState", "UpdateActiveNonQuiesceAdminRequestors"
    };

    private static final int gLockAttemptsMax = PREngineProvider.getExec().getSettings().getAsInt("/database/maxlockattempts", 3,
            "Lock Attempts must be between 1 and 100", 1, 100);

    private static final int gLockAttemptRetryMS = PREngineProvider.getExec().getSettings().getAsInt("/database/lockattemptdelayms", 250,
            "Lock Attempt delay must be between 100 and 5000", 100, 5000);

    private static final boolean gAlwaysRetry = PREngineProvider.getExec().getSettings().getAsBoolean("agent/alwaysretry", false);
    
    private final Agent mAgent ;
    private String mAgentUniqueId;


    /**
     Constructor
     **/
    public AgentQueue(PRRequestor aRequestor, PRTimer aTimer)
    {
        super(aTimer);
        mCurrentLocale = ((IPRRequestor) aRequestor).getLocale();
        mAgent = Agent.getInstance();
        mNodeId = mAgent.getNodeID();
        if (aTimer == null)
        {
            mResultQueue = null;
            mDebugResultQueue = null;
        }
        else
        {
        	// Only blocked-task timers get result queues, each bounded to 100 entries; add throws
        	// once a queue is full. The queues are null otherwise.
        	mResultQueue = aTimer.mIsBlockedTask ? new ArrayBlockingQueue<Object>(100) : null;
        	mDebugResultQueue = aTimer.mIsBlockedTask ? new ArrayBlockingQueue<Object>(100) : null;
        }
    }
    
    public AgentQueue()
	{
    	mResultQueue = null;
    	mDebugResultQueue = null;
    	mAgent = null;
    	mAgentUniqueId = null;
	}

    /**return true if the skip update flag is set **/
    @Override
    public boolean getSkipUpdateStats()
    {
        return mSkipUpdateStats;
    }

    /**return the max records to process at a time during queuing**/
    @Override
    public int getMaxRecords()
    {
        return mMaxRecords;
    }
    
  //return the agent mode
    @Override
    public char getMode()
    {
    	return mMode;
    }
    
    //return the mode name
    @Override
    public String getModeName()
    {
    	switch(mMode)
    	{
    	case 'C':
    		return "Legacy";
    	case 'A':
    		return "Advanced";
    	case 'Q':
    		return "Standard";
    	default:
    		return "Legacy";
    	}
    }

    /**Return the agent name in "RuleSetName #queue: QueueClass.ActivityName" format**/
    @Override
    public String toString()
    {
        if (mStringRep == null)
        {
            // Cached on first call and never refreshed, so later field changes are not reflected.
            mStringRep = StringUtils.concat(0, mRuleSetName, " #", mQueueNumber, ": ", mDequeueActivity);
        }
        return mStringRep;
    }

    /**Accessor method for the pyQueueClass**/
    @Override
    public String getQueueClass()
    {
        return mQueueClass;
    }

    /**Accessor method for the pyActivityClass**/
    @Override
    public String getActivityClass()
    {
        return mActivityClass;
    }

    /**Accessor method for the pyActivityName**/
    @Override
    public String getActivityName()
    {
        return mActivityName;
    }

    /**Accessor method for the pyAgentName**/
    @Override
    public String getAgentName()
    {
        return mAgentName;
    }

    /**Accessor method for the pyNodeType**/
    @Override
    public String getNodeType()
    {
        return mNodeType;
    }

    /**Accessor method for the pyRuleSet**/
    @Override
    public String getRuleSetName()
    {
        return mRuleSetName;
    }

    public String getRuleSetVersion()
    {
        return mRuleSetVersion;
    }



    /**Accessor method for the pyQueueNumber**/
    @Override
    public String getQueueNumber()
    {
        /** get the decimal equivalent of the queue number **/
        int num = Integer.parseInt(this.mQueueNumber);
        return Integer.toString(num);
    }

    /**Accessor method for the pyQueueDescription or the agent name (if specified)**/
    @Override
    public String getQueueDescription()
    {
        return ((mAgentName != null) && (mAgentName.length() > 0)) ? mAgentName : (mQueueDescription + " (" + mDequeueActivity + ")");
    }

    /**Accessor method for isEnabled**/
    @Override
    public boolean isEnabled()
    {
        return mIsEnabled;
    }

    /**Accessor method for isRunnable**/
    @Override
    public boolean isRunnable()
    {
        return isEnabled() && isRunnableInCurrentNodeState();
    }

    // Getter method for mDoTrace
    public boolean ismDoTrace()
    {
        return mDoTrace;
    }

    private boolean isRunnableInCurrentNodeState()
    {
        PegaNode.RunState nodeRunState = Agent.getInstance().getNode().getRunState();
        return canRunInState(nodeRunState);
    }

    /**Accessor method for mRescheduleInterval**/
    @Override
    public String getRescheduleInterval()
    {
        if (mIsStartup)
        {
            return "At startup only";
        }
        else if (mUsePeriodic)
        {
            return "Every " + (mRescheduleInterval / 1000) + " s";
        }
        else
        {
            // Only valid when a pattern is set; a non-periodic queue without one throws here.
            return mExecutionPattern.toString();
        }
    }

    /**Accessor method for mLastRunStart**/
    @Override
    public Date getLastRunStart()
    {
        if (mLastRunStart == null)
        {
            return null;
        }
        else
        {
            return (Date) mLastRunStart.clone();
        }
    }

    /**Accessor method for mLastRunFinish**/
    @Override
    public Date getLastRunFinish()
    {
        if (mLastRunFinish == null)
        {
            return null;
        }
        else
        {
            return (Date) mLastRunFinish.clone();
        }
    }

    @Override
    public Date getNextRunStart()
    {
        if (mNextRunTarget == null)
        {
            return null;
        }
        else
        {
            return (Date) mNextRunTarget.clone();
        }
    }

    /**Accessor method for mLastExceptionData**/
    @Override
    public String getLastExceptionData()
    {
        return mLastExceptionData;
    }

    /**Accessor method for mDefaultAccessGroup**/
    @Override
    public String getDefaultAccessGroup()
    {
        return mDefaultAccessGroup;
    }

    boolean hasError()
    {
        return (mLastExceptionData != null && mLastExceptionData.length() > 0);
    }

    /**Accessor method for mActivityParameters**/
    @Override
    public Map getActivityParameters()
    {
        return mActivityParameters;
    }

    /** Access method to return function property**/
    @Override
    public boolean useAutomaticQueueManagement()
    {
        return mUseAutomaticQueueManagement;
    }

    /**Accessor method for mBypassActivityAuthentication**/
    @Override
    public boolean getBypassAuthentication()
    {
        return mBypassActivityAuthentication;
    }

    /**Accessor method for mEnableMutualExclusion**/
    public boolean isEnableMutualExclusion()
    {
        return mEnableMutualExclusion;
    }

    /**Accessor method for mEnabledTimeIntervalBetweenRunsInCluster**/
    public boolean isEnabledTimeIntervalBetweenRunsInCluster()
    {
        return mEnabledTimeIntervalBetweenRunsInCluster;
    }

    public int getTimeIntervalBetweenRunsInClusterInSeconds()
    {
        return mTimeIntervalBetweenRunsInClusterInSeconds;
    }

    public int getSecondsBeforeNextRunInCluster()
    {
        return mSecondsBeforeNextRunInCluster;
    }

    public int getMinutesBeforeNextRunInCluster()
    {
        return mMinutesBeforeNextRunInCluster;
    }

    public int getHoursBeforeNextRunInCluster()
    {
        return mHoursBeforeNextRunInCluster;
    }

    /**
     initialize - Initialize an AgentQueue from elements passed in from within a PRNode.
     @param aRuleSetName - Name of ruleset the agent queue belongs
     @param aAgentName - The agent name
     @param aClassName - Name of class in ruleset
     @param aActivityName - Name of the activity to run
     @param aMaxRecords - To store maximum number of records to be processed each run
     */
    public void initialize(String aRuleSetName, String aAgentName, String aClassName, String aActivityName, boolean aAQM, char aMode, int aMaxRecords)
    {
        //store the uniqueID for this agent
        mInitTime = System.currentTimeMillis();

        //store the ruleset name
        mRuleSetName = aRuleSetName;

        //store the agent name
        mAgentName = aAgentName;

        //store the queue number as 1
        mQueueNumber = "1";

        //store the queue class name
        mQueueClass = aClassName;

        //store the activity class produced from the ruleset being imported name
        mActivityClass = aClassName;

        //store the activity name
        mDequeueActivity = aActivityName;

        //store the activity name without the class name
        mActivityName = aActivityName;

        //store the maxRecords to process each cycle
        mMaxRecords = aMaxRecords;

        //store the AQM flag
        mUseAutomaticQueueManagement = aAQM;
        
        mMode = aMode;
        
        mActivityParameters = new HashMap();
        
        mAgentUniqueId = StringUtils.concat(0, mRuleSetName, mAgentName, mActivityClass, mActivityName);
    }

	public void initializeForMutualExclusionAndTimeIntervalBetweenRunsInCluster(boolean aEnableMutualExclusion, boolean aEnableTimeIntervalBetweenRunsInCluster,
			int aSecondsBeforeNextRunInCluster, int aMinutesBeforeNextRunInCluster, int aHoursBeforeNextRunInCluster, int aRescheduleInterval,ExecutionPattern aExecutionPattern)
	{
		// No execution pattern means periodic scheduling by mRescheduleInterval.
		mUsePeriodic = aExecutionPattern == null;
		mEnableMutualExclusion = aEnableMutualExclusion;
				
		mSecondsBeforeNextRunInCluster = aSecondsBeforeNextRunInCluster;
		mMinutesBeforeNextRunInCluster = aMinutesBeforeNextRunInCluster;
		mHoursBeforeNextRunInCluster = aHoursBeforeNextRunInCluster;
		if (aEnableTimeIntervalBetweenRunsInCluster)
		{
			mEnabledTimeIntervalBetweenRunsInCluster = aEnableTimeIntervalBetweenRunsInCluster;
			// Same conversion as the clipboard path, but computed only when the interval is
			// enabled. mLastRunStart is set to now so the spacing counts from initialisation.
			mTimeIntervalBetweenRunsInClusterInSeconds = (((mHoursBeforeNextRunInCluster * 60) + mMinutesBeforeNextRunInCluster) * 60)
					+ mSecondsBeforeNextRunInCluster;
			mLastRunStart = new Date();
		}
		if (aRescheduleInterval != 0) {
			mRescheduleInterval = aRescheduleInterval;
			mNextRunTarget = new Date();
		}
		mExecutionPattern = aExecutionPattern;
		if (aExecutionPattern != null) {
			mNextRunTarget = new Date();
		}
	}

    /**
     initialize - Initialize an AgentQueue from elements passed in from within a PRNode.
     @param aParent - The parent for which the agent queue belongs  
     @param aItem - A clipboard page containing the STANDARD data node to initialize from
     */
    @SuppressWarnings({ "unchecked" })
	public boolean initialize(IAgentsForRuleset aParent, ClipboardPage aItem , int aQueueNum, long aInterval)
    {
        boolean status = false;
        //store the uniqueID for this agent
        mInitTime = System.currentTimeMillis();
        mParent = (AgentsForRuleset) aParent;
        mDefaultAccessGroup = aItem.getString("pyAccessGroup");
        mBypassActivityAuthentication = aItem.getBoolean("pyBypassActivityAuthentication");
        mRuleSetName = mParent.mRuleSetName;
		mRuleSetVersion = mParent.mQueueDef.getStringIfPresent(".pyRuleSetVersion");
        mQueueNumber = Integer.toString(aQueueNum);
        mQueueClass = aItem.getString("pyQueueClass");
        category = aItem.getString("pyAgentCategory");
        mDequeueActivity = (aItem.getString("pyDequeueActivity"));
        mQueueDescription = (mParent.mQueueDef.getString("pyLabel"));

        mMaxRecords = aItem.getInteger("pyMaxRecords");
        mUseAutomaticQueueManagement = aItem.getIfPresent("pyUseAutomaticQueueManagement") != null ? 
        	aItem.getBoolean("pyUseAutomaticQueueManagement") : true;
        mSkipUpdateStats = aItem.getIfPresent("pySkipUpdateStats") != null ? 
            aItem.getBoolean("pySkipUpdateStats") : false;
        mTenantId = ((ClipboardPageAPI)aItem).getTenantId();
        // Load the mutual exclusion and time interval between runs in cluster fields
        mEnableMutualExclusion = aItem.getIfPresent("pyEnableMutualExclusion") != null ? 
            aItem.getBoolean("pyEnableMutualExclusion") : false;
        mEnabledTimeIntervalBetweenRunsInCluster = aItem.getIfPresent("pyEnableTimeIntervalBetweenRunsInCluster") != null ? 
    		aItem.getBoolean("pyEnableTimeIntervalBetweenRunsInCluster") : false;
        mSecondsBeforeNextRunInCluster = aItem.getIfPresent("pySecondsBeforeNextRunInCluster") != null ? 
            aItem.getInteger("pySecondsBeforeNextRunInCluster") : 0;
        mMinutesBeforeNextRunInCluster = aItem.getIfPresent("pyMinutesBeforeNextRunInCluster") != null ? 
            aItem.getInteger("pyMinutesBeforeNextRunInCluster") : 0;
        mHoursBeforeNextRunInCluster = aItem.getIfPresent("pyHoursBeforeNextRunInCluster") != null ? 
            aItem.getInteger("pyHoursBeforeNextRunInCluster") : 0;
        // Total spacing in seconds. For example, 1 h 2 min 3 s gives ((1*60)+2)*60+3 = 3723.
        mTimeIntervalBetweenRunsInClusterInSeconds = (((mHoursBeforeNextRunInCluster*60)+mMinutesBeforeNextRunInCluster)*60) + mSecondsBeforeNextRunInCluster;
        
        //check the queue type and set the mode
        String mode = aItem.getStringIfPresent("pyQueueMode");
        // A missing or empty pyQueueMode means Legacy ('C'). An unrecognised value leaves the mode
        // unchanged, 'C' on a fresh instance.
        if(mode != null)
        {
        	if("".equals(mode)) 
        		mMode = 'C';
        	else if("Default".equalsIgnoreCase(mode))
        		mMode = 'Q';
        	else if("Advanced".equalsIgnoreCase(mode))
        		mMode = 'A';
        }
        else
        {
        	mMode = 'C';	
        }

        //if not on the browser, set the uniqueID for this agent
        if (!bWebTier)
        {
            setId(false, mRuleSetName, mQueueNumber, mInitTime, mNodeId);
        }
        //separate the class name from the activity name if needed to run the activity in a different class
        int idx = mDequeueActivity.indexOf('.');
        if (idx < 0)
        {
            mActivityClass = mQueueClass;
            mActivityName = mDequeueActivity;
            mDequeueActivity = mQueueClass + '.' + mDequeueActivity;
        }
        else
        {
            mActivityClass = mDequeueActivity.substring(0, idx);
            mActivityName = mDequeueActivity.substring(idx + 1);
        }
        //Flag to indicate if it is a standard agent
        if ((mRuleSetName.startsWith("Pega-")) || (mMode == 'Q'))
        {
            mIsPegaBasedORStandardAgent = true;
        }        
        //load page parameters

        mActivityParameters = new HashMap();

        ClipboardProperty params = aItem.getIfPresent(".pyActivityParameters");//check recurring def details
        if (params != null)
        {
            // enumerate the parameters
            ClipboardProperty field;
            Iterator iter = params.iterator();
            while (iter.hasNext())
            {
                field = (ClipboardProperty) iter.next();

                //add logic to ignore empty parameters, should happen only with "recurring" mode
                //"RUL-DIAG-JOB:AgentManager:AddError" field returned as "pyTempPlaceHolder" and fixing this by not storing this value
                if (!field.getName().equals("pyTempPlaceHolder"))
                {
                    String paramValue = field.toString();
                    Object paramStringValueOrPropertyReference = null;

                    //check to see if parameter surrounded by quotes, or could be a timestamp or
                    //pagelist.
                    if (paramValue.length() > 0 && paramValue.charAt(0) == '"' && paramValue.charAt(paramValue.length() - 1) == '"')
                    {
                        paramStringValueOrPropertyReference = paramValue.substring(1, (paramValue.length() - 1));
                    }
                    else if (paramValue.indexOf('.') < 0)
                    {
                        paramStringValueOrPropertyReference = paramValue;
                        //This could be interpreted a reference!
                    }
                    else
                    { //check to see if Property Reference
                        try
                        {
                            paramStringValueOrPropertyReference = PropertyReferencePool.get(paramValue);
                        }
                        catch (InvalidReferenceException ex)
                        {
                            paramStringValueOrPropertyReference = paramValue;
                        }
                    }
                    //take the new parameter value and enter into hashtable
                    mActivityParameters.put(field.getName(), paramStringValueOrPropertyReference);
                }
            }
        }
        //load agent name
        mAgentName = aItem.getStringIfPresent(".pyAgentName");
        if (mAgentName == null)
        {
            mAgentName = "";
        }
        //load queue node type
        mNodeType = aItem.getString("pyNodeType");
        //get the activity name first, and examine from there
        if (mActivityName.length() == 0)
        {
            oLog.error("Agent \"" + mRuleSetName + "\" has an effectively blank pyDequeueActivity");
        }
        else
        {
            //fill the adag queue lockstring string parameter
            mLockString = mQueueNumber + ' ' + mDequeueActivity + ' ' + mQueueClass;

            //check whether the queue is enabled; fall back to the parent's setting

            ClipboardProperty pyEnable = aItem.getIfPresent(".pyEnable");
           
            // An absent or blank pyEnable takes the ruleset-level enabled setting.
            if (pyEnable == null || pyEnable.getStringValue().length() == 0)
            	mIsEnabled = mParent.isEnabled();
            else
            	mIsEnabled = pyEnable.toBoolean();

            //see if any previous problem has been discovered. If so, mark the entry
            ClipboardProperty fatalMessage = aItem.getIfPresent("pyFatalMessage");
            if (fatalMessage != null)
            {
                mLastExceptionData = fatalMessage.toString();
            }
            // mAgentName comes from an optional property and is lower-cased here; a page without
            // pyAgentName gives an empty name.
            updateAgentInfo(mAgentName.toLowerCase(), mRuleSetName.toLowerCase(), PREngineProvider.getSession().getNodeContainer().getNodeUniqueID(),mLastRunStart, mLastRunFinish, null);
            //
            //compute the reschedule interval.  If agent requests a recurring attribute, then override the periodic request
            //
            mUsePeriodic = true;
            ClipboardProperty pyExecutionType = aItem.getIfPresent(".pyExecutionType");
            if (pyExecutionType != null)
            {
                if (pyExecutionType.toString().equalsIgnoreCase("RECURRING"))
                {
                    try
                    {
                        mExecutionPattern = ExecutionPattern.getInstance(mCurrentLocale, aItem.getPage(".pyRecurrenceDetails"));
                        mUsePeriodic = false;
                    }
                    catch (InvalidParameterException ipe)
                    {
                        mUsePeriodic = true;
                        oLog.warnForced("Error using recurrence data for agent " + mLockString + "; unrecognized recurrence type: " + ipe.getMessage());
                        oLog.warnForced("Using default periodic interval for " + mLockString);
                    }
                }
                else if (pyExecutionType.toString().equalsIgnoreCase("STARTUP"))
                {
                    mIsStartup = true;
                }
            }
            if (mUsePeriodic)
            {
                ClipboardProperty pyTriggerInterval = aItem.getIfPresent(".pyTriggerInterval");
                if (pyTriggerInterval != null && pyTriggerInterval.getStringValue().length() != 0)
                {
                    //
                    //determine the reschedule time
                    //
                    mRescheduleInterval = ((Agent) PREngineProvider.getSession().static_Agent()).normalizeWakeup(pyTriggerInterval.toInteger());
                }
                else
                {
                    mRescheduleInterval = aInterval;
                }
            }
            status = true;
        }
        mAgentUniqueId = StringUtils.concat(0, mRuleSetName, mAgentName, mActivityClass, mActivityName);
        logAgentDetails("initialize");
        return status;
    }

    /**
     * restart - Restart a queue that was marked as having an exception, or (in
     * the case of pega queues) stopped. This requires that the queue be
     * stopped (disabled that is) first.
     */
    synchronized boolean restart()
    {
        String id = mRuleSetName + " #" + mQueueNumber + ": ";
        //abort if we don't have a parent
        if (mParent == null)
        {
            oLog.error(id + "Cannot restart queue.");
            return false;
        }
        //abort if we're enabled
        if (mIsEnabled)
        {
            oLog.infoForced(id + "Cannot restart queue. The queue is already scheduled. Please issue a stop first.");
        	return false;
        }
        oLog.info(id + "Restarting queue.");
        mLastExceptionData = null;
        // We need to force the agent to be enqueuedAlways because we don't know in which state it is
        setEnabled(true);
        enqueueAlways(0, false, true);
        return true;
    }

    /**
     * traceNow - Trace the agent run for the noOfItemsToTrace count.
     * @param noOfItemsToTrace - The number of items to trace
     */
	@Override
	public void traceNow(int noOfItemsToTrace)
	{

		if (!canTraceAgentNow())
		{
			// When tracing is refused, the trace-request flags are cleared so the request does not
			// linger.
			PREngineProvider.getSession().getAgentTracingUtils().resetTracingFieldsInAgentInfo(mAgentName, mRuleSetName,
					PREngineProvider.getSession().getNodeContainer().getNodeUniqueID());
			return;
		}

		ParameterPage paramPage = PREngineProvider.getSession().ctorParameterPage();
		paramPage.putString("LockString", mLockString);
		paramPage.putString("QueueNumber", mQueueNumber);
		paramPage.putString("pyQueueClass", mQueueClass);

		//Queue the agent to run now
		oLog.infoForced( "Attempting to run the agent " + mRuleSetName + ":" + mAgentName
				+ " now for tracing.");
		((Agent) PREngineProvider.getSession().static_Agent()).queueBatchActivityForAgent(((Agent) PREngineProvider.getSession().static_Agent()).getAgentManagerRequestor(), mActivityClass,
				mActivityName, paramPage, null, null, this, "BATCH", true, new AgentRunDetails(true, noOfItemsToTrace));

		return;
	}

	private boolean canTraceAgentNow()
	{
		if ("Stopped".equals(getAgentStatus())) //$NON-NLS-1$
		{
			oLog.error("trace now is not supported for stopped agents");
			return false;
		}

		PegaNode.RunState nodeRunState = PRNodeImpl.getInstance().getRunState();
		AgentQueue thisQueue = mParent.getQueues()[Integer.parseInt(mQueueNumber)];
		if (!thisQueue.canRunInState(nodeRunState))
		{
			oLog.error("trace now is not supported in the node state "+ nodeRunState);
			return false;
		}

		return true;
	}

	/**
     run - Entry point when a timer event occurs. If the agent is enabled and can run
     in the current node state, its activity is queued for batch execution; otherwise
     the next run is scheduled or the run is skipped.
     **/
    @Override
    public synchronized void run()
    {
        PegaNode.RunState nodeRunState = PRNodeImpl.getInstance().getRunState();

        if(!bWebTier && oLog.isDebugEnabled())
        {
			oLog.debug("Running " + getId() + " in "
					+ Thread.currentThread().getName());
        }

        logDetailsForDebug("run()");

        mLabel = mDequeueActivity + "; " + mIsEnabled + " @ " + mRescheduleInterval;

        //if enabled, run the agent and enqueue the activity after we queue the timed event request
        if ((mParent != null) && (mIsEnabled))
        {
            // A run starts only if this queue is not already running. It also requires that no
            // other queue with the same unique id is marked running, unless this queue has run
            // before (mLastRunStart set).
            if (!mIsRunning && (!mAgent.isAgentCurrentlyRunning(mAgentUniqueId) || mLastRunStart != null))
            {
                // Marked before any early return, so every path below must reach runEnd, which
                // calls markAgentRunComplete, or the id stays marked as running.
                mAgent.markAgentRunStart(mAgentUniqueId);
                //mLockString is of the format QueueNumber ActivityClassName.ActivityName QueueClass 
                AgentQueue thisQueue = mParent.getQueues()[Integer.parseInt(mQueueNumber)];
                if (!thisQueue.canRunInState(nodeRunState))
                {
                    IPRNode.quiesceLog.info("Agent queue " + this.toString()
                            + " will not run because the node is in state " + nodeRunState
                            + "; but will continue to schedule its future execution.");
                    // Ending through runEnd with no problem keeps the schedule going while the
                    // node refuses this agent.
                    runEnd(null, false);
                    return;
                }
                switch (nodeRunState)
                {
                    case quiesceStart:
                    case quiesceComplete:
                        IPRNode.quiesceLog.info("Agent queue " + this.toString()
                                + " will run even though node is quiescing.");
                        break;
                    default:
                        break;
                }

                // noteExecution must precede getNextExecutionTime, or the pattern would return the
                // slot that is firing now.
                if (!mUsePeriodic)
                {
                    mExecutionPattern.noteExecution();
                }
                //determine the target time-day for the next invocation
                GregorianCalendar targetRun = new GregorianCalendar();
                if (mUsePeriodic)
                {
                    // The int cast truncates to whole seconds; an interval below 1000 ms adds zero
                    // seconds.
                    targetRun.add(Calendar.SECOND, (int) (mRescheduleInterval / 1000));
                }
                else
                {
                    targetRun.setTime(mExecutionPattern.getNextExecutionTime(
                            ((Agent) PREngineProvider.getSession().static_Agent()).getAgentManagerRequestor().getThread("STANDARD"))
                            .getTime());
                }
                updateAgentInfo(mAgentName.toLowerCase(), mRuleSetName.toLowerCase(),PREngineProvider.getSession().getNodeContainer().getNodeUniqueID(), mLastRunStart, mLastRunFinish, mLastExceptionData);
                mNextRunTarget = targetRun.getTime();

                //queue the activity
                ParameterPage paramPage = PREngineProvider.getSession().ctorParameterPage();
                paramPage.putString("LockString", mLockString);
                paramPage.putString("QueueNumber", mQueueNumber);
                paramPage.putString("pyQueueClass", mQueueClass);

                // Track the duration between reschedule.

                mLastRunStart = new Date();
                if (mLastRunFinish != null)
                {
                    long duration = mLastRunStart.getTime() - mLastRunFinish.getTime();
                    if (oLog.isDebugEnabled())
                    {
                        oLog.debug(mRuleSetName + " #" + mQueueNumber + " was delayed for: " + duration + "ms.");
                    }
                }
                // Cleared while running so the UI sees no finish time for the current invocation;
                // runEnd sets it again on success.
                mLastRunFinish = null;
                setNoItemsToProcess(false);

                if (oLog.isInfoEnabled())
                {
					oLog.info(StringUtils.concat(0, "Agent \"", mRuleSetName,
							"\" activity \"", mDequeueActivity,
							"\" queued at ", mDTU
									.formatDateTimeStamp(mLastRunStart)));
				}
                // Set before the batch activity is queued, so a timer firing again meanwhile takes
                // the "skipped" branch instead of starting a second run.
                mIsRunning = true;
                logAgentDetails("run");
                ((Agent) PREngineProvider.getSession().static_Agent()).queueBatchActivityForAgent(
                        ((Agent) PREngineProvider.getSession().static_Agent()).getAgentManagerRequestor(), mActivityClass, mActivityName, paramPage, null, null, this,
                        "BATCH", true, null);
            }
            else
            {
                if (oLog.isWarnEnabled())
                {
					oLog.warn(StringUtils.concat(0, "Agent \"", mRuleSetName,
							"\" activity \"", mDequeueActivity,
							"\" execution skipped -- prior invocation still running"));
					oLog.warn("Agent unique id: "
							+ mAgentUniqueId
							+ ", is another run in progress: "
							+ mAgent.isAgentCurrentlyRunning(mAgentUniqueId));
                }
                // When this instance is idle but another with the same id is running, the next run
                // is still scheduled so the timer chain does not end.
                if (!mIsRunning)
                {
                    if (!mUsePeriodic)
                    {
                        mExecutionPattern.noteExecution();
                    }
                    scheduleNextRun();
                }
            }
        }
        else
        {
            switch (nodeRunState)
            {
                case quiesceStart:
                case quiesceComplete:
                    // Nothing. We shut down this agent intentionally.
                    break;
                default:
                    if (oLog.isWarnEnabled())
                    {
                        oLog.warn(StringUtils.concat(0, mDequeueActivity, " not enabled!"));
                    }
            }
        }
    }

    void updateAgentInfo(String mAgentName, String mRuleSetName, String uniqueNodeID, Date mLastRunStart, Date mLastRunFinish, String mLastExceptionData)
    {
    	updateAgentInfo(mAgentName, mRuleSetName, uniqueNodeID, mLastRunStart, mLastRunFinish, mLastExceptionData, false);
    }
    
    void updateAgentInfo(String mAgentName, String mRuleSetName, String uniqueNodeID, Date mLastRunStart, Date mLastRunFinish, String mLastExceptionData,
			boolean resetTracerFields)
    {
        try
        {
            AgentInfo agentInfo = AgentInfoManager.getAgentInfo(mAgentName, mRuleSetName, uniqueNodeID);
            if(agentInfo == null)
            {
                agentInfo = new AgentInfo(mRuleSetName, mAgentName, uniqueNodeID);
            }
            agentInfo.setNodeName(getNodeNameForId(uniqueNodeID));
            if(mLastRunStart!=null)
            {
                agentInfo.setLastRunStart(mLastRunStart);
            }
            if(mLastRunFinish!=null)
            {
                agentInfo.setLastRunFinish(mLastRunFinish);
            }
            agentInfo.setAgentStatus(getAgentStatus());
            if(mLastExceptionData!=null)
            {
                agentInfo.setLastExceptionData(mLastExceptionData);
            }
            agentInfo.setNextRunStart(mNextRunTarget);
			// Tracer fields are reset only on the enqueue path, which passes true.
			if (resetTracerFields)
			{
				resetTracerFields(agentInfo);
			}
            agentInfo.setQueueMode(getModeName());
            agentInfo.setTriggerInterval(getRescheduleInterval());
            AgentInfoManager.setAgentInfo(agentInfo);
        }
        catch(Throwable th)
        {
            /** In case of issues(locking, tier and others), we will silently ignore this problem, because its not imp**/
            if (oLog.isDebugEnabled())
            {
                oLog.debug("Failed to update the Agent info for " + mAgentName + " defined in ruleset " + mRuleSetName , th);
            }
        }

    }

    private String getNodeNameForId(String nodeId)
    {
        // The "cluster" id maps to itself; any other id gets the current node's name, whatever id
        // was passed.
        if("cluster".equals(nodeId)){
            return "cluster";
        }

        // get node name for current node
        IPRNode nodeContainer = (IPRNode) PREngineProvider.getSession().getNodeContainer();
        return nodeContainer.getName();
    }

	private void resetTracerFields(AgentInfo agentInfo)
	{
		agentInfo.setTraceNextRun(false);
		agentInfo.setTraceNow(false);
        agentInfo.setBatchRequestorIDForTracing(null);
	}

    @Override
    public String getAgentStatus()
    {
        try
        {
            // With only startup agents enabled, a non-startup agent reports as not running even
            // though it is enabled. Any failure reports "Exception".
            if(isRunnable() && (!mParent.areAgentsDisabledExceptStartupOnes() || mIsStartup))
            {
                return "Running";
            }
            else
            {
                String exception = getLastExceptionData();
                return ((exception == null) || exception.isEmpty()) ? "Stopped" : "Exception";
            }
        }
        catch(Exception e)
        {
            if (IPRNode.quiesceLog.isDebugEnabled())
            {
                IPRNode.quiesceLog.debug("Failed to get agent status for ruleset name:" + mRuleSetName + " agent name:" + mAgentName + ". Exception - " + e);
            }
            return "Exception";
        }
    }

    private boolean canRunInState(PegaNode.RunState nodeRunState)
    {
        boolean runnable = true;
        switch (nodeRunState)
        {
            // During quiesce only the listed critical agents may run; all other states allow every
            // agent.
            case quiesceStart:
            case quiesceComplete:
                runnable = false;
                for (String criticalAgentName : mCriticalAgentNames)
                {
                    if (criticalAgentName.equals(mAgentName))
                    {
                        runnable = true;
                        break;
                    }
                }
                break;
        }
        return runnable;
    }

    /** runEnd -- called when batch job ends */
    synchronized void runEnd(Throwable aProblem, boolean aTemporaryProblem)
    {
        runEnd(aProblem, aTemporaryProblem, false);
    }

    /**
     * Called when the batch job ends, with or without a problem. On manual termination no finish
     * time is recorded, even on success.
     */
    synchronized void runEnd(Throwable aProblem, boolean aTemporaryProblem, boolean aManualTermination)
    {
    	logDetailsForDebug("runEnd()");
        //reset the running flag

        mAgent.markAgentRunComplete(mAgentUniqueId);
        mIsRunning = false;
        mNextRunTarget = null;
        
        if (!aManualTermination)
        {
        	if (aProblem == null)
        	{
				mLastRunFinish = new Date();

				if (mLastRunStart != null)
				{
					long duration = mLastRunFinish.getTime()
							- mLastRunStart.getTime();
					oLog.debug("%s.%s executed for: %dms.",mActivityClass,
						mActivityName, duration);
				}
        	}
        }

        if (mIsStartup && Agent.getInstance().isStartupAgentsEnabled())
        {
            int count = Agent.getInstance().decrementStartupAgentCount();
            oLog.infoForced("Startup agents still running are " + count);
        }

        logAgentDetails("runEnd");

        //see if we have a problem
        if (aProblem != null)
        {
            handleProblem(aProblem, aTemporaryProblem, aManualTermination);
        }
        else if (mIsStartup)
        {
            // nothing. Dont schedule the agent again as it is a startup only agent
        }
        else if ((mParent != null) && (mParent.areAgentsDisabledExceptStartupOnes()))
        {
            // nothing. Dont schedule the agent again as only startup agents are
            // enabled
        }
        else
        { //we don't; re-enqueue the agent
            mLastExceptionData = null; // reset any prior error messages
            //first, enqueue an event to run again in the future
            scheduleNextRun();
        }
        // Last thing we do is populate agent info from Agent Manager. Otherwise we are sure to
        // miss something that takes place if run ends with exception.
        updateAgentInfo(mAgentName.toLowerCase(), mRuleSetName.toLowerCase(),PREngineProvider.getSession().getNodeContainer().getNodeUniqueID(), mLastRunStart, mLastRunFinish, mLastExceptionData);

    }

    private void scheduleNextRun()
    {
        if (mUsePeriodic)
        {
            //get the next rescheduled time for the queue
            if (oLog.isDebugEnabled())
            {
                oLog.debug("runEnd(): " + mLabel + ": scheduled to run in: " + mRescheduleInterval);
            }

            //capture & save the target date-time for the next invocation
            GregorianCalendar targetRun = new GregorianCalendar();
            targetRun.add(Calendar.SECOND, (int) (mRescheduleInterval / 1000));
            mNextRunTarget = (Date) targetRun.getTime().clone();
            targetRun = null;

            schedule(mRescheduleInterval);
        }
        else
        {
            //determine the next time to run this agent
            Calendar timeToRun = mExecutionPattern.getNextExecutionTime(
                    ((Agent) PREngineProvider.getSession().static_Agent()).getAgentManagerRequestor().getThread("STANDARD"));

            //re-enqueue the agent
            long delayTime = timeToRun.getTime().getTime() - System.currentTimeMillis();
            // A recurrence that yields a time now or in the past is not scheduled. Instead the
            // agent is disabled and the delay is recorded as its exception text, so it shows as
            // "Exception" rather than firing in a tight loop.
            if (delayTime > 0)
            {
                //Reset the expected queue time

                mNextRunTarget = (Date) timeToRun.getTime().clone();

                schedule(delayTime);

                if (oLog.isDebugEnabled())
                {
                    oLog.debug("runEnd(): " + mLabel + ": scheduled to run @ " + mDTU.formatDateTimeStamp(timeToRun.getTime()));
                }
            }
            else
            {
                setEnabled(false);
                mLastExceptionData = StringUtils.concat(0,"Exception at ", mDTU.getCurrentTimeStamp(), ":\nInvalid delay time: ",  Long.toString(delayTime));
                oLog.error("runEnd(): " + mLabel + ": Unable to reschedule agent due to computation errors. Invalid delay interval: " + delayTime);
            }

        }
    }

    private void delayDueToProblem()
    {
        if (mUsePeriodic)
        {
            // Back-off after a problem is twice the interval plus two minutes. For example, a
            // 30000 ms interval gives 60000 + 120000 = 180000 ms, a restart in three minutes.
            long newInterval = (mRescheduleInterval * 2) + 120000L;
            // Restart after twice the interval plus two minutes
            GregorianCalendar targetRun = new GregorianCalendar();
            targetRun.add(Calendar.SECOND, (int) (newInterval / 1000));
            mNextRunTarget = (Date) targetRun.getTime().clone();
            oLog.error(StringUtils.concat(0, "Problem queue ", toString(), " will restart in ",
                    Long.toString(newInterval), " ms"));
            schedule(newInterval);
        }
        else
        {
            Calendar timeToRun = mExecutionPattern.getNextExecutionTime(Agent.getInstance().getAgentManagerRequestor().getThread("STANDARD"));
            mNextRunTarget = (Date) timeToRun.getTime().clone();
            oLog.error(StringUtils.concat(0, "Problem queue ", toString(), " will restart at ",
                    PREngineProvider.getExec().getDateTimeUtils().formatDateTimeStamp(timeToRun.getTime())));
            // The delay can be zero or negative if the pattern's next time has already passed;
            // unlike scheduleNextRun, no positive-delay check is made here.
            schedule(timeToRun.getTime().getTime() - System.currentTimeMillis());
        }
    }

    private void handleProblem(Throwable aProblem, boolean aTemporaryProblem, boolean aIsManualTermination)
    {
    	boolean shouldRescheduleWithDelay = false;
    	Throwable cause = null;
        try
        {      
			if (oLog.isWarnEnabled())
			{
				oLog.warn(StringUtils.concat(0, "runEnd(): ", toString(),
						"; problem discovered."));
			}

			// A PRRuntimeError is judged by its cause when it has one; otherwise the throwable
			// itself is used.
			if (aProblem instanceof PRRuntimeError)
			{
				PRRuntimeError prProblem = (PRRuntimeError) aProblem;
				cause = prProblem.getCause();
			}

			if (cause == null)
			{
				cause = aProblem;
			}

			// With agent/alwaysretry set, every problem counts as temporary and is retried after a
			// delay, never disabling the agent.
			if (gAlwaysRetry || isTemporaryProblem(cause))
			{
				aTemporaryProblem = true;
			}
			else if (cause instanceof InterruptedException)
			{
				mLastExceptionData = cause.getMessage();
			}
			else if (cause instanceof OutOfMemoryError)
			{
				shouldRescheduleWithDelay = true;
				oLog.warnForced(
						StringUtils
								.concat(0, "Out of memory exception caught in agent queue: ",
										this.toString()), cause);
					PREngineProvider.getManagement().getHealthMonitorService()
							.processCriticalError(cause);
				// An out-of-memory problem is retried after delay with no exception text recorded.
				// The early return still runs the finally block that reschedules.
				mLastExceptionData = null;
				return;
			}
			else
			{
				// we need to disable this
				mLastExceptionData = StackTrace.getStackTrace(cause);
			}

			//update lastExceptionData message
			mLastExceptionData = StringUtils.concat(0, "Exception at ", mDTU.getCurrentTimeStamp(), ":\n", mLastExceptionData);


			// Manual or queue-terminate problems keep the exception text but do not set a delayed
			// restart, so the agent is disabled in performCompensatingActions.
			boolean shouldTerminate = aIsManualTermination || aProblem instanceof PRQueueTerminateException;

			if (shouldTerminate)
			{
				// Do nothing we have already reset the mLastExceptionData message
			}
			else if (mIsPegaBasedORStandardAgent || aTemporaryProblem)
			{
				shouldRescheduleWithDelay = true;
				String msg = StringUtils.concat(0, "Agent ", toString(), " encountered an execution error. Restarting after delay.");
				mLastExceptionData = StringUtils.concat(0, msg,  " \n", mLastExceptionData);
				oLog.error(msg, aProblem);
			}
			else
			{
				if (!bWebTier) // We are not on the browser (adag)
				{
					// we need to cancel the batch processing client
					java.util.HashMap hm = new java.util.HashMap();
					hm.put("ClientID", getId());
					try
					{
						PREngineProvider.getSession().static_BatchUtils()
								.callRAClient(AsyncResource.AGENT,
										"Cancel", hm);
					}
					catch (PRException ex)
					{
						// A cancel failure is rethrown as runtime. The outer catch then turns it
						// into a delayed restart.
						throw new PRRuntimeException(ex);
					}
				}
			}
        }
        catch (Throwable throwable)
        {   
        	oLog.error(throwable,
        		"Exception raised during error evaluation.");
			// Any failure while classifying the problem falls back to a delayed retry instead of
			// disabling.
			shouldRescheduleWithDelay=true;
        }
        finally
        {
			performCompensatingActions(shouldRescheduleWithDelay, aProblem,
					aIsManualTermination, cause);
        }
    }

	private void performCompensatingActions(boolean shouldRescheduleWithDelay,
			Throwable aProblem, boolean aIsManualTermination, Throwable cause)
	{
        try 
        {
			// Exception text that contains "Terminated manually" is dropped, so a manual stop does
			// not show as an error.
			if (mLastExceptionData!=null && mLastExceptionData.contains("Terminated manually")) // This is for manual termination. We will remove the last exception data then
        {
			mLastExceptionData = null;
        }
			updateAgentInfo(mAgentName.toLowerCase(), mRuleSetName.toLowerCase(),
					PREngineProvider.getSession().getNodeContainer()
							.getNodeUniqueID(), mLastRunStart, mLastRunFinish,
					mLastExceptionData);

			if (shouldRescheduleWithDelay)
        {
            delayDueToProblem();
                oLog.infoForced("Agent: %s restarted",
                     mAgentName.toLowerCase());
			}
			else
        {
            // Raise an alert and send the termination notification
				throwAlertAndNotifyExceptionInAgentExecution(aProblem,
						aIsManualTermination, cause);

            // Disable the agent
            setEnabled(false);
                oLog.infoForced("Agent: %s stopped",
                     mAgentName.toLowerCase());
            }

        }
        catch(Throwable e)
        {
            oLog.error(e, "Exception raised while performing compensation actions");
            // Rethrown after logging so the caller sees that the reschedule or disable did not
            // complete.
            throw e;
        }

	}

	private boolean isTemporaryProblem(Throwable cause)
	{
		Throwable rootCause = Throwables.getRootCause(cause);
		// PRInterruptedException counts as temporary only when it is the direct cause; SQL and IO
		// problems count when they are the root cause.
		return cause instanceof PRInterruptedException || rootCause instanceof SQLException || rootCause instanceof IOException;
	}

	private void throwAlertAndNotifyExceptionInAgentExecution(
			Throwable aProblem, boolean aIsManualTermination, Throwable cause)
	{
		try
		{
			String errMsg = cause != null ? cause.getMessage()
					: aProblem != null ? aProblem.getMessage() : "";
			String msg = StringUtils.concat(
					0,
					"Agent [",
					mAgentName,
					":",
					mRuleSetName,
					"] activity [",
					mDequeueActivity,
					"] queue number [",
					mQueueNumber,
					aIsManualTermination ? "] terminated manually on node "
							+ this.getNodeId() : "] disabled due to execution errors",
					" ErrorMsg: " + errMsg);
			oLog.error(msg);
			oLog.alert("PEGA0010", msg, 0L, 0L, null, null);
			notifyAgentTermination(aIsManualTermination);
		}
		catch (Throwable ex)
		{
			oLog.error(
					"Error while notifying agent termination for "
							+ this, ex);
		}
	}

	private void notifyAgentTermination(boolean aIsManualTermination) 
	{
		PREngineProvider.getSession().doWithRequestorLocked("BATCH", 0, -1L, this,
				Boolean.valueOf(aIsManualTermination), null, null, agentNotificationInstance, TenantIdentifier.oDefaultShared);
	}

	/**
     enqueue - Add a timer event, if we're turned on, to re-run in the future
     **/
    synchronized void enqueue(long aDelay)
    {
        boolean forceRunNow = false;
        enqueue(aDelay, forceRunNow);
    }

    synchronized void enqueue(long aDelay, boolean aForceRunNow)
    {
        // A periodic agent with a zero interval is never enqueued here; recurring agents need only
        // the parent and enabled flag.
        if ((mParent != null) && (mIsEnabled) && ((mUsePeriodic == false) || (mRescheduleInterval > 0)))
        {
            enqueueAlways(aDelay, aForceRunNow);
        }
    }

    /**
     enqueueAlways - Add a singlular event. Do not check to see if we're enabled.
     **/
    synchronized void enqueueAlways(long aDelay)
    {
        enqueueAlways(aDelay, false);
    }

    synchronized void enqueueAlways(long aDelay, boolean aForceRunNow)
    {
        enqueueAlways(aDelay, aForceRunNow, false);
    }

    private synchronized void enqueueAlways(long aDelay, boolean aForceRunNow, boolean isStartOperation)
    {
        GregorianCalendar targetRun = new GregorianCalendar();
        if (!aForceRunNow)  
        {
            if (mUsePeriodic)
            {
                targetRun.add(Calendar.SECOND, (int) (mRescheduleInterval / 1000));
            }
            else
            {
                targetRun.setTime(mExecutionPattern.getNextExecutionTime(
                        ((Agent) PREngineProvider.getSession().static_Agent()).getAgentManagerRequestor().getThread("STANDARD"))
                        .getTime());
				// Only a start operation (restart) skips ahead one execution when the computed
				// time is already past. Other callers schedule with a non-positive delay and run
				// at once.
				if (isStartOperation && isNextRunInPast(targetRun.getTime()))
                {   
                    if (oLog.isDebugEnabled()) {
						oLog.debug(String
								.format("Calculating next execution for %s agent as it was in past, previous next executionTime: %s",
										mAgentName, targetRun.getTime()));
                    }
                    //Calculating next execution for the agent
                    mExecutionPattern.noteExecution();
                    targetRun.setTime(mExecutionPattern.getNextExecutionTime(
							((Agent) PREngineProvider.getSession().static_Agent()).getAgentManagerRequestor().getThread("STANDARD"))
							.getTime());
				}
            }
        }
        mNextRunTarget = targetRun.getTime();
        logAgentDetails("enqueueAlways");
        // Recurring agents that are not forced are scheduled at the pattern's time and ignore
        // aDelay. Periodic or forced runs use aDelay as given, while mNextRunTarget still shows
        // the interval-based time.
        if (!mUsePeriodic && !aForceRunNow)
        {
            if (oLog.isDebugEnabled())
            {
                oLog.debug("Agent \"" + mRuleSetName + "\" activity \"" + mDequeueActivity + "\" initially scheduled to run @ "
                        + mNextRunTarget.toString());
            }
            schedule(mNextRunTarget.getTime() - System.currentTimeMillis());
        }
        else
        {
            if (oLog.isDebugEnabled()) {
                oLog.debug("Agent \"" + mRuleSetName + "\" activity \"" + mDequeueActivity + "\" queued for "
                        + mDTU.formatDateTimeStamp(mNextRunTarget));
            }
            schedule(aDelay);

            // Startup agents are counted up here and counted down in runEnd; the two must stay
            // paired or the running-startup count drifts.
            if (mIsStartup && Agent.getInstance().isStartupAgentsEnabled())
            {
                int count = Agent.getInstance().incrementStartupAgentCount();
				oLog.infoForced("Startup agents scheduled are " + count);
            }
        }
        //Update Agent Info regardless
        updateAgentInfo(mAgentName.toLowerCase(), mRuleSetName.toLowerCase(),PREngineProvider.getSession().getNodeContainer().getNodeUniqueID(), mLastRunStart, mLastRunFinish, mLastExceptionData, true);
    }
    
    private boolean isNextRunInPast(Date targetRunTime)
    {
       GregorianCalendar currentTime = new GregorianCalendar();
       return targetRunTime.before(currentTime.getTime());
    }

    /*
     setEnabled - Turn on or off this agent
     @param aIsEnabled - Flag indicating which direction to turn
     */
    private void setEnabled(boolean aIsEnabled)
    {
        // Acts only on a real change. Enabling gives a new init time and id; disabling zeroes the
        // init time. The persisted flag is updated through a locked BATCH requestor.
        if (aIsEnabled != mIsEnabled)
        {
            mIsEnabled = aIsEnabled;
            if (mIsEnabled)
            {
                mInitTime = System.currentTimeMillis();
                //if not on the MWS, set the uniqueID for this agent
                if (!bWebTier)
                {
                    setId(false, mRuleSetName, mQueueNumber, mInitTime, mNodeId);
                }
            }
            else
            {
                mInitTime = 0;
            }
            // Reset NextRunTarget here to avoid existing value from being written
            mNextRunTarget = null;
            PREngineProvider.getSession().doWithRequestorLocked("BATCH", 1, 0L, this, null, null, null,
                    gUpdateMethod);
        }
    }

    /**
     Method: isRunning
     Purpose: Does this agent queue have a datajob running?
     **/
    @Override
    public boolean isRunning()
    {
        return mIsRunning;
    }

    public void updateInstanceForQueueFlag(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo)
            throws DatabaseException
    {
		// When node classification is enabled the queue flag is not persisted from here at all.
		if (PREngineProvider.getCluster().getNodeClassification()
				.isNodeClassificationEnabled()) {
			return;
		}
        //First, get a lock on the table
        IPRThread theThread = (IPRThread) aRequestor.getThread("STANDARD");
        String insKey = mParent.mQueueDef.getProperty("pzInsKey").toString();
        boolean bLocked = false;
        // Counts down from the setting (1 to 100, default 3), so the loop makes at most that many
        // acquire attempts. It leaves the loop when a lock is won or the count reaches zero.
        int nAttemptCount = gLockAttemptsMax;
        int lockAcquired = -1;
        try
        {
            // attempt to lock the database record
            while (!bLocked && nAttemptCount != 0)
            {
                // attempt to lock
                nAttemptCount--;
                lockAcquired = theThread.getDatabase().getLockManager().acquireLock(insKey, true, null);

                // see if we were successful
                bLocked = (lockAcquired != -1);

                if (!bLocked)
                {
                    // We need to relinquish locks so that others are able to use the database
                    try
                    {
                        Thread.sleep(gLockAttemptRetryMS);
                    }
                    catch (InterruptedException iEx)
                    {
                        oLog.warn("Thread was interrupted while performing sleep during performLockAttempt", iEx);
                    }
                }
            }
            // This runs whether or not the lock was taken: after the last failed attempt the row
            // is still updated and saved without the lock held.
            ClipboardPage daqToSave = null;
            ClipboardPage queueRowInMemory = getInMemoryQueueRow();
            ClipboardPage queueDefDB = updateInMemoryAgentWithLatestInfo(theThread, queueRowInMemory);
            if(queueDefDB!=null)
            {
                daqToSave = queueDefDB;
            }
            else
            {
                daqToSave = mParent.mQueueDef;
            }
            queueRowInMemory.getProperty("pyEnable").setValue(mIsEnabled);
            updateLastExceptionDetails(queueRowInMemory);
            // When the server started with include/exclude, the definition is saved only if a
            // stored copy was found.
            if (!mParent.isServerStartedWithIncludeExclude || queueDefDB!=null)
            {
                saveDataInstance(theThread, daqToSave);
            }
        }
        finally
        {
            // NOTE: Irrespective of whether the locking was a success or not,
            //       we should try to unlock
            theThread.getDatabase().getLockManager().unlock(insKey, false);
        }
    }

    private void saveDataInstance(IPRThread theThread, ClipboardPage daq)
    {
        DAQUtils.createAndSaveDAQ(theThread, daq);
    }
    
    private ClipboardPage retrieveDataInstance(IPRThread theThread)
    {
        ClipboardPage existingPage = DAQUtils.getExistingDAQ(theThread, mParent.mQueueDef);
        return existingPage;
    }

    private ClipboardPage updateInMemoryAgentWithLatestInfo(IPRThread theThread, ClipboardPage queueRowInMemory)
    {
        ClipboardPage queueDefDB = retrieveDataInstance(theThread);
        if(queueDefDB!=null)
        {
            ClipboardPage queueRow = AgentRuleUtils.getAgentPage(queueDefDB, mAgentName);
            updateInMemoryQueue(queueRow); // update the executionType and triggerInterval for this agent
            updateLastExceptionDetails(queueRow); // update last exception details in the queue row
            queueRow.getProperty("pyEnable").setValue(mIsEnabled);
            //Replacing the content of matching queue page in the instance with the latest content fetched from DB
            if(queueRowInMemory!=null)
            {
                queueRowInMemory.replace(queueRow);
            }
        }
        return queueDefDB;
    }
    
    private ClipboardPage getInMemoryQueueRow()
    {
        // The clipboard page list is 1-based while the queue numbers are 0-based: queue 0 is
        // pyFutureQueues(1).
        int num = Integer.parseInt(mQueueNumber) + 1;
        return mParent.mQueueDef.getPage("pyFutureQueues(" + num + ")"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private void updateInMemoryQueue(ClipboardPage queueRowDB)
    {
        mUsePeriodic = true;
        ClipboardProperty pyExecutionType = queueRowDB.getIfPresent(".pyExecutionType");
        if (pyExecutionType != null && pyExecutionType.toString().equalsIgnoreCase("RECURRING"))
        {
            try
            {
                mExecutionPattern = ExecutionPattern.getInstance(mCurrentLocale, queueRowDB.getPage(".pyRecurrenceDetails"));
                mUsePeriodic = false;
            }
            catch (InvalidParameterException ipe)
            {
                // A bad recurrence found on refresh disables the agent in memory and records the
                // stack trace. mUsePeriodic stays true, so the trigger interval below applies.
                mIsEnabled = false;
                mLastExceptionData = "Exception at " + mDTU.getCurrentTimeStamp() + ":\n" + StackTrace.getStackTrace(ipe);
                oLog.error("Error terminating agent " + mLockString, ipe);
            }
            updateAgentInfo(mAgentName.toLowerCase(), mRuleSetName.toLowerCase(),PREngineProvider.getSession().getNodeContainer().getNodeUniqueID(), mLastRunStart, mLastRunFinish, mLastExceptionData);
        }
        //
        //compute the reschedule interval.
        //
        if (mUsePeriodic)
        {
            ClipboardProperty pyTriggerInterval = queueRowDB.getIfPresent(".pyTriggerInterval");
            if (pyTriggerInterval != null && pyTriggerInterval.getStringValue().length() > 0)
            {
                mRescheduleInterval = ((Agent) PREngineProvider.getSession().static_Agent()).normalizeWakeup(pyTriggerInterval.toInteger());
            }
        }
    }

    private void updateLastExceptionDetails(ClipboardPage queueRowDB)
    {
        // The fatal message is persisted only for a disabled agent with exception data; otherwise
        // it is cleared to an empty string.
        if (!mIsEnabled && mLastExceptionData != null)
        {
            queueRowDB.getProperty("pyFatalMessage").setValue(mLastExceptionData);
        }
        else
        {
            queueRowDB.getProperty("pyFatalMessage").setValue("");
        }

    }
    
    public synchronized void setNoItemsToProcess(boolean aValue)
    {
        mNoItemsToProcess = aValue;
    }

    @Override
    public synchronized boolean getNoItemsToProcess()
    {
        return mNoItemsToProcess;
    }

    public String getTenantId()
    {
        return mTenantId;
    }

    private void logDetailsForDebug(String aAction)
    {
        if (oLog.isDebugEnabled())
        {
            if (mAgentConfigForDebugLog == null)
            {
				mAgentConfigForDebugLog = String
						.format("agent <%s:%s> from ruleset <%s:%s> with access group <%s>.",
								mAgentName, mDequeueActivity, mRuleSetName,
								mRuleSetVersion, getDefaultAccessGroup());
            }

			oLog.debug(String
        	.format("\nPerforming action <%s> for %s",
							aAction, mAgentConfigForDebugLog));
        }
    }
    
	/**
     Method: cancel 
     */
    @Override
    public void cancel()
    {
    	logAgentDetails("cancel");
        super.cancel();
        if ((mParent == null) || (!mParent.areAgentsDisabledExceptStartupOnes()))
        {
            removeAgentInfo();
        }
    }

	void removeAgentInfo()
	{
			AgentInfoManager.removeAgentInfo(mAgentName, mRuleSetName,
					PREngineProvider.getSession().getNodeContainer()
							.getNodeUniqueID());
		}
	
    /**
     Method: shutdown 
     */
    @Override
    public void shutdown()
    {
    	logAgentDetails("shutdown");
        super.shutdown();
        removeAgentInfo();
    }
	
	private void logAgentDetails(String methodName) {
		if (oLog.isDebugEnabled()) {
			if (mAgentDetails == null) {
				mAgentDetails = String
						.format("Agent <%s:%s> from ruleset <%s:%s> and has access group <%s>.",
								mAgentName, mDequeueActivity,
								mRuleSetName, mRuleSetVersion,
								getDefaultAccessGroup());
			}
			oLog.debug(String
					.format("%s () :: %s", methodName, mAgentDetails));
		}
	}

    /**Accessor method for the agent category**/
    @Override
    public String getAgentCategory()
    {
        return category;
    }

	public BlockingQueue getDebugResQueue()
	{
		return mDebugResultQueue;
	}
	
	public boolean delayForTracing()
	{
		return PREngineProvider.getSession().getAgentTracingUtils().scheduleTracingForAgent(mAgentName, mRuleSetName,
				PREngineProvider.getSession().getNodeContainer().getNodeUniqueID(), false);
	}
	
	@VisibleForTesting
	public void setAgentUniqueId(String uniqueId)
	{
		this.mAgentUniqueId = uniqueId;
	}

    class AgentNotification implements EngineRunnable {

        @Override
        public Object run(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo) {
        	boolean isNewContext = false;
        	IExecutable context = null; 
            try
            {  
                aRequestor.getAuthentication().setUserAuthenticated(true);
                PRThreadImpl theThread = (PRThreadImpl)aRequestor.getThread();
                context = theThread.retrieveContext();
                if (null == context)
                {
                	context = PREngineProvider.getSession().getExecutableInstance(theThread);
                    isNewContext = true;
                }
                // aBase2 carries the manual-termination flag that notifyAgentTermination passed as
                // a Boolean.
                notifyAgentTermination(context, getAgentNotificationSettingsFromDB(theThread), (Boolean) aBase2);
                return null;
            }
            finally
            {
            	// Only a context created here is popped; one already on the thread is left for its
            	// owner.
            	if (context != null && isNewContext)
            	{
            		context.pop();
            	}
            }
        }

        private ClipboardPage getAgentNotificationSettingsFromDB(IPRThread theThread) 
        {
            StringMap keys = new HashStringMap();
            keys.put("pyPurpose", AGENT_NOTIFICATION);
            keys.put("pxObjClass", AGENT_NOTIFICATION_CLASS);
            try 
            {
            	ClipboardPage notificationSettings = theThread.getDatabase().open(keys, false);
            	return notificationSettings;
            } 
            catch (DatabaseException dbEx) 
            {
            	oLog.warn(dbEx, "failed to open agent notification settings instance");
            	return null;
            }   
        }
        
        private void notifyAgentTermination(IExecutable context, ClipboardPage notificationSettings, boolean manualTermination) 
        {        
            // Notification is sent only when the settings instance exists and has notifications
            // enabled; a failed open returns null and sends nothing.
            if (notificationSettings!=null && notificationSettings.getBoolean("pyAgentNotificationsEnabled"))
            {    
            	StringMap activityKeys = new HashStringMap();
            	activityKeys.put("pyActivityName", AGENT_NOTIFICATION_ACTIVITY);
            	activityKeys.put("pyClassName", AGENT_NOTIFICATION_CLASS);
            	activityKeys.put("pxObjClass", "Rule-Obj-Activity");
            	ParameterPage paramPage = new ParameterPage();
            	paramPage.putString("EmailAccount", notificationSettings.getString(EMAIL_ACCOUNT));
            	paramPage.putString("To", notificationSettings.getString(EMAIL_TO));
            	paramPage.putString("AgentName", mAgentName);
            	if (manualTermination)
            	{
            		paramPage.putString("reason", "been manually terminated");
            	}
            	else
            	{
           		paramPage.putString("reason", "crashed");
            	}
            	try
            	{
					context.doActivity(activityKeys, null, paramPage);
            	}
            	catch(Exception ex)
            	{
                	oLog.error(ex, "caught exception while sending notification about termination of agent "+mAgentName);
            	}
            }
        }
    }
}
