package com.lanritec.belvarex.engine.context;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.database.BaseDBConnInfo;
import com.lanritec.belvarex.engine.database.ConnectionManager;
import com.lanritec.belvarex.engine.database.DatabaseImpl;
import com.lanritec.belvarex.engine.database.DatabaseInformationImpl;
import com.lanritec.belvarex.engine.pal.LUSnapShot;
import com.lanritec.belvarex.engine.pal.LUStatistic;
import com.lanritec.belvarex.engine.pal.LUStatisticFactory;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALSnapshots;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.priv.IRegisteredInstance;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ShutdownHandlerRegistry;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRInterruptedException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.PRSystemSettings;
import com.lanritec.belvarex.resadap.RAClientContainer;
import com.lanritec.belvarex.util.SystemSettings;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Singleton value object.
 */
public class UsageDaemon
    implements Runnable, IRegisteredInstance
{
    /*====================================================================
	 *  Static Fields
	 *====================================================================
	 */

	/** Copyright notice */
	public static final String COPYRIGHT =
	    "Copyright (c) 2003  Example Corp.";

    /** Module version */
    public static final String VERSION =
		ModuleVersion.register("$Id: UsageDaemon.java,v 1.66 2007/05/04 18:55:56 devuser Exp $");

    /** logger */
    private static final LogHelper oLog = new LogHelper(UsageDaemon.class);

    //-----------
    // This is the singleton's value handle!
    //-----------
    private static UsageDaemon gUsageDaemon;
    

    private boolean bInitialized = false;

    private boolean gUsageTrackingEnabled;
    private static long gSnapshotRequestorInterval = 60;
    private static long gSnapshotCommitInterval = 60;
    private static boolean gActiveSnapshotEnabled = false;
    private static boolean gAggregateAgentData = false;
    private static boolean gCollectAgentData = false;
    private static boolean gLoadTestingModeEnabled = false;
    private static int gUsageDataRetentionPeriod = 30; // Keep one month of data by default

	// The node instance
	private PRNodeImpl mNode;

	// Snapshot timers
	private long mSnapshotAllCountdown;
	private long mCommitAllCountdown;

    // Snapshot history
    private PRRequestorImpl mUsageRequestor;
    private int mSnapshotIndex;

	// PALSnapshots handle of the master (singleton) instance.
	private PALSnapshots mPSHandle;
	
	// List used to store agent usage data to be later merged and flushed to the database
	private ArrayList mAgentSnapshots;

	// Variables to track the amount of time it takes to commit the stats
	// gathered in the last commit interval
	private long mCommitStopTime;
	private long mCommitStartTime;
	private long mCommitTime;

    /** execution mThread (used in the web-tier, where no Agent schedules the daemon) */
    private Thread mThread;

    /**
     * Daemon monitor flag; set to true during shutdown clean sequence to signal termination.
     * Initially false.
     */
    private boolean mShutdown;

	// parameter hashmap for RA agent
	private HashMap aParams;
	
	// system start time
	private Date mSystemStartDate;
	
    // cache the Agent environment
    private static Agent.BackgroundProcessingStatus oAgentEnvStatus;

    
    
    /*====================================================================
     *  Static Methods - Factory, singleton initialization, etc.
     *====================================================================
     */

    /*
     * Create the singleton when the class is loaded.
     */
    static
    {
        // Runs on class load, so getInstance returns a ready object before initialize reads any
        // setting.
        pzInitializeSelf();
    }

    
    /**
     * Reset an existing instance to default values.
     */
    public static void pzInitializeSelf()
    {
        // Create a new instance of self and bind to static value.
        gUsageDaemon = new UsageDaemon();

        //---------------
        //  the fields
        //---------------

        // cache the agent environment
        oAgentEnvStatus = Agent.getBackgroundProcessingStatus();
        
    } 

    
    /**
     * Factory method for obtaining the only instance of this manager.
     *  
     * @return a reference to the only instance of this manager class
     */
    public static UsageDaemon getInstance()
    {
        // After pzRemoveSelf this returns null until pzInitializeSelf runs again.
        return gUsageDaemon;
    }

    /**
     * Determines if the Usage Tracking Daemon is Enabled (this applies to the PAL and
     * PAL API).
     *
     * @return true if usage tracking is enabled and the daemon is not shutting down
     */
    public static boolean isUsageTrackingEnabled()
    {
        // Return false immediately of gUsageDaemon has not been instantiated
        // or if the daemon is being shutdown and cannot record usage data
        if(gUsageDaemon == null)
        	return false;
        else if(gUsageDaemon.mShutdown)
        	return false;
        else
        	return gUsageDaemon.gUsageTrackingEnabled;
    }

    /**
     * Usage Daemon places into load testing mode. This is to be used when load generators are used
     * to test performance and statistics are desired to be stored for later analysis.
     *
     * @return true if load testing mode is enabled
     */
    public static boolean isLoadTestingModeEnabled()
    {
        return gLoadTestingModeEnabled;
    }
    
    /**
     * Callback to return the latest historical snapshot index taken by the usage daemon
     *
     * @return snapshot index taken by the usage daemon
     */
    public synchronized int getMasterIndex()
    {
        // Synchronized together with incrementMasterIndex, so readers see a consistent index. An
        // increment followed by a read is still two separate locked steps.
        return mSnapshotIndex;
    }

    /**
     * Method to increment the master index
     *
     */
    public synchronized void incrementMasterIndex()
    {
    	// Starting from -1, the first increment, made in createUsageRequestor, yields index 0.
    	mSnapshotIndex++;
    }

 	

    /*====================================================================
     *  Methods
     *====================================================================
     */

    
    /**
     * Private constructor.
     */
    private UsageDaemon()
    {
 

		// Set all input values to zero and initialize counters.
    	bInitialized = false;

        // Stays false until initialize reads the settings, so isUsageTrackingEnabled reports false
        // before that.
        gUsageTrackingEnabled = false;  // Turn off logging until the flag is read

		mNode = null;  // Since we do not have a node reference yet

		// Snapshot history
		mSnapshotAllCountdown = -1;
    	mCommitAllCountdown = 0;
    	mUsageRequestor = null;  // Usage requestor is not created until initialization
		// The first increment gives 0.
		mSnapshotIndex = -1;  // Start with -1 so the first snapshot is 0

		// Snapshot buffer
		mPSHandle = PALSnapshots.getInstance();

		// Agent Data
		mAgentSnapshots = new ArrayList();

		// Variables used to calculate the commit elapsed time
		mCommitStopTime = 0;
		mCommitStartTime = 0;
		mCommitTime = 0;

        // set mThread to null
        mThread = null;

        // Not shutting down yet!
        mShutdown = false;

        // create the paramater mapping
        aParams = new HashMap();

        // set system start time to null
        mSystemStartDate = null;
        
        //---------------------
        //  register singleton
        //---------------------

        ShutdownHandlerRegistry.registerSingleton(this);
    }

    
    /**
     * Initialize the Usage Daemon
     *
     */
    public void initialize(PRNodeImpl aNode)
    {
		// Repeated calls are ignored, so settings are read once per singleton instance. A call
		// after pzInitializeSelf runs again on the new instance.
		if (!bInitialized)
		{
	        if (oLog.isDebugEnabled())
	            oLog.info("Usage daemon for the first time...");
	        
	    	// The flag is set before any setting is read, so a failure later in this method still
	    	// blocks a second attempt.
	    	bInitialized = true;

			// Initialize the mNode
			mNode = aNode;

			// Determine what kind of database is being used for the engine
			// We do not start usage tracking on Derby by default
			String sDBType = "";

			try
            {
				BaseDBConnInfo baseDBConnInfo = new BaseDBConnInfo(2);
				String sTierName = baseDBConnInfo.getDatabaseConfiguration().getName();
				ConnectionManager connectionManager = DatabaseImpl.getConnectionManager();
				DatabaseInformationImpl mainDbInfo = connectionManager.getDBMetaInfo(sTierName);
				sDBType = mainDbInfo.getProductName();
                
			}
			catch (Exception ex)
			{
				oLog.error("Unable determine database product name - setting usage/usagetrackingenabled to true unless otherwise specified.",ex);
				sDBType = "";
			}

			// No derby support
			if(sDBType.equals("Apache Derby"))
			{
				gUsageTrackingEnabled = false;
			}
			else
			{
				gUsageTrackingEnabled = Settings.getAsBoolean("usage/usagetrackingenabled", true);
			}
			
			//put the final settings back in the system settings
			PRSystemSettings sys = SystemSettings.getInstance();
		    // Writes back the effective value, so a Derby override is visible to other readers of
		    // the dynamic setting.
		    sys.setDynamic("Pega-RULES", "usage/usagetrackingenabled", String.valueOf(gUsageTrackingEnabled));

			gSnapshotRequestorInterval = Settings.getAsInt("usage/snapshotinterval", 60);
			gSnapshotCommitInterval = Settings.getAsInt("usage/commitinterval", 5);
			gActiveSnapshotEnabled = Settings.getAsBoolean("usage/activesnapshotenabled", true);
			gCollectAgentData = Settings.getAsBoolean("usage/collectagentdata", true);
			gAggregateAgentData = Settings.getAsBoolean("usage/aggregateagentdata", false);
			gUsageDataRetentionPeriod = Settings.getAsInt("usage/retentionperiod", 30);

            // store the retention period on the node's pxProcess page
            ClipboardPage pxProcessNode =  mNode.getPage("pxProcess");
            // Stored as a string on the node's pxProcess page. This requires initialize to receive
            // a non-null node that has that page.
            pxProcessNode.putString("pxLogUsageRetentionPeriod", Integer.toString(gUsageDataRetentionPeriod));

			gLoadTestingModeEnabled = Settings.getAsBoolean("usage/loadtestingmode", false);

			// If in load testing mode go into this special state
			if(gLoadTestingModeEnabled == true)
			{
				// Load testing mode turns off only the scheduled interval snapshots. Commits and
				// custom snapshots still run.
				gActiveSnapshotEnabled = false;
			}
				

			// Confirm snapshot settings are valid

			if (gSnapshotRequestorInterval < 0)
			{
				// Negative settings are negated rather than rejected, so -15 becomes 15. A value
				// of 0 passes every check here, and 0 % 5 and 60 % 0 would then fail in the steps
				// below.
				gSnapshotRequestorInterval = (0 - gSnapshotRequestorInterval);
	            oLog.warn("Snapshot Requestor Interval less than 0 - helping you out and setting it to positive " + gSnapshotRequestorInterval);
			}

			if (gSnapshotCommitInterval < 0)
			{
				gSnapshotCommitInterval = (0 - gSnapshotCommitInterval);
			}

			if (gSnapshotRequestorInterval < gSnapshotCommitInterval)
			{
				// Doubles the commit interval instead of copying it, for example a 10-minute
				// commit gives a 20-minute snapshot. Later steps may still change the value.
				gSnapshotRequestorInterval = (2 * gSnapshotCommitInterval);
	            oLog.warn("Snapshot Requestor Interval less than commit interval - changing snapshot interval to " + gSnapshotRequestorInterval);
			}

			// Ensure that gSnapshotRequestorInterval is set to 60 or smaller
			//	If the setting is set to a larger value set it to 60
			if (gSnapshotRequestorInterval > 60)
			{
				// This cap runs after the doubling step, so a commit interval above 30 minutes can
				// still leave the snapshot interval shorter than the commit interval.
				gSnapshotRequestorInterval = 60;
	            oLog.warn("Snapshot Requestor Interval is greater than 60 minutes, reducing to 60 minutes");
			}

			// Ensure that gSnapshotRequestorInterval is a multiple of 5
			// 	If the setting is not a multiple of five, set it to the next higher multiple of five
			if ((gSnapshotRequestorInterval % 5) != 0)
			{
				// Rounds up to the next multiple of 5, for example 17 + (5 - 2) = 22 and 58 + 2 =
				// 60. This step runs before the factor-of-60 step, which relies on multiples of 5.
				gSnapshotRequestorInterval += (5 - (gSnapshotRequestorInterval % 5));
	            oLog.warn("Snapshot Requestor Interval is not a multiple of 5 - changing snapshot interval to " + gSnapshotRequestorInterval);
			}

			// Ensure that gSnapshotRequestorInterval is a factor of 60
			if ((60 % gSnapshotRequestorInterval) != 0)
			{
				// Set the snapshot time to the next highest factor of 60
				if (gSnapshotRequestorInterval > 30)
				{
					// Only intervals 35, 40, 45, 50 and 55 reach here, since the 60 cap and the
					// rounding to a multiple of 5 run first. 35 becomes 60, 40 becomes 60, 45
					// becomes 60, 50 becomes 60 and 55 becomes 60, because 60 % n added to n
					// equals 60 for each of them.
					gSnapshotRequestorInterval += (60 % gSnapshotRequestorInterval);
		            oLog.warn("Snapshot Requestor Interval is not a factor of 60 - changing snapshot interval to " + gSnapshotRequestorInterval);
		        }
				else // set the snapshot time to the next highest factor of 30
				{
					// Here the interval is 25, because 5, 10, 15, 20 and 30 already divide 60. 25
					// + (30 % 25) = 30, which divides 60.
					gSnapshotRequestorInterval += (30 % gSnapshotRequestorInterval);
		            oLog.warn("Snapshot Requestor Interval is not a factor of 60 - changing snapshot interval to " + gSnapshotRequestorInterval);
				}
			}

			// Calculate the Snapshot Requestor Interval and Snapshot Commit Interval in millisecond
			gSnapshotRequestorInterval *= (60 * 1000);
			gSnapshotCommitInterval *= (60 * 1000);

			// Calculate the amount of time until the next snapshot
			long nSnapshotAllCountdown = System.currentTimeMillis();
			// Time left until the next wall-clock multiple of the snapshot interval. For a
			// 15-minute interval (900000 ms) at a clock value of 1,000,000 ms past a boundary
			// multiple, the remainder is 100000, so the countdown is 800000 ms.
			nSnapshotAllCountdown = gSnapshotRequestorInterval - (nSnapshotAllCountdown % gSnapshotRequestorInterval);

			// Ensure that the minimum value for the Snapshot Timer has at least 60 seconds until the first snapshot
			if(nSnapshotAllCountdown < 60000)
			{
				// Keeps the first snapshot at least a minute away. With 30000 ms left on a 900000
				// ms interval, this gives 30000 + 900000 - 60000 = 870000 ms, so that boundary is
				// skipped and the snapshot lands one minute before the following one.
				nSnapshotAllCountdown = nSnapshotAllCountdown + gSnapshotRequestorInterval - 60000;
			}
			else
			{
				// Every scheduled snapshot fires one minute before its aligned boundary, matching
				// the commit countdown, which is shifted the same way.
				nSnapshotAllCountdown -= 60000;
			}

			// Calculate the first usage commit interval
			mCommitStartTime = System.currentTimeMillis();
			long nCommitCountdown = System.currentTimeMillis();

			// Align the commit countdown to the next commit interval boundary
			nCommitCountdown = gSnapshotCommitInterval - (nCommitCountdown % gSnapshotCommitInterval);

			// Ensure that the minimum value for the Snapshot Timer has at least 60 seconds until the first snapshot
			//	If less than 60 seconds reset the value to the interval amount
			//	else subtract 1 minute form the value.
			if(nCommitCountdown < 60000)
			{
				// Under a minute left pushes the first commit one interval further out, less a
				// minute. With 45000 ms left on a 300000 ms interval, this gives 285000 ms.
				nCommitCountdown = nCommitCountdown + gSnapshotCommitInterval - 60000;
			}
			else
			{
				nCommitCountdown -= 60000;
			}
			
			// Create usage requestor and daemon thread.
			if(gUsageTrackingEnabled == true)
			{
				// Create the Usage Daemon Requestor
				createUsageRequestor();

				// The countdowns are only set when tracking is enabled. Otherwise the snapshot
				// countdown keeps its constructor value of -1.
				mSnapshotAllCountdown = nSnapshotAllCountdown;
				mCommitAllCountdown = nCommitCountdown;
	
				oLog.debug("Usage Tracking Daemon Enabled");
                
	            if (BatchUtils.bWebTier)
	            {
	                // in web-tier, use Threads
	                if (oLog.isInfoEnabled())
	                    oLog.info("BelvaRex UsageDaemon initialized in web-tier.");
	                
	                // The web-tier daemon thread runs its own sleep loop until pzShutdown
	                // interrupts it.
	                mThread = new Thread(this);
	                mThread.setDaemon(true);
	                mThread.setPriority(3);
	                mThread.setName("BelvaRex UsageDaemon");
	                mThread.start();
	            }
	            else
	            {
	                // in e-tier, use Agent

	                if (oLog.isInfoEnabled())
	                    oLog.info("BelvaRex UsageDaemon initialized in e-tier.");
	                
	                // Calculate how long to sleep until the next scheduled execution
	                // Keep track of how long the last execution cycle took and subtract that from the schedule
	                mCommitStopTime = System.currentTimeMillis();
		            mCommitTime = mCommitStopTime - mCommitStartTime;
		            // The first e-tier run is delayed by the aligned commit countdown, minus the
		            // time spent in initialize since mCommitStartTime was set.
		            long lNextCommittime = mCommitAllCountdown - mCommitTime;
		            if (lNextCommittime < 0)
		            {
		            	lNextCommittime = 0;
		            }

		            // clear the parameter map
	            	aParams.clear();

	            	// Set up the parameters for the UsageDaemon client
	            	aParams.put("ClientID", "UsageDaemon");
    				// Delay passed in whole seconds, truncated.
    				aParams.put("ExecutionDelay", new Long(lNextCommittime / 1000));

    				// Start the RA Client and schedule the next execution
	    	        BatchUtils.callRAClient("UsageDaemon", "Execute", aParams);
	            }
			}
			else
			{
				// Turning off active snapshots here also keeps custom Snapshot calls and interval
				// processing from recording anything.
				oLog.fatal(">>> Usage Tracking is NOT enabled on this system!");
				gActiveSnapshotEnabled = false;
			}

		}
		else
		{
	        oLog.info("Usage Daemon: skipping duplicate initialization.");
		}
    }

    /**
     * Interrupt the usage daemon; in the web-tier this wakes the daemon thread for an immediate commit.
     */
    public void interrupt()
    {
        if (mThread != null)
            mThread.interrupt();
    }

    /**
     * Engine is shutting down; JVM cleanup is occurring
     *
     */
    public void pzShutdown()
    {
        // Flag shutdown and force a shutdown by interrupting the thread
        if (mThread != null)
        {
            // mShutdown is only set when a web-tier thread exists. In the e-tier the flag stays
            // false, so run still reschedules.
            mShutdown = true;
        	mThread.interrupt();
        }

        // Clear the aParams HashMap
        if(aParams != null)
        {
	        aParams.clear();
	        aParams = null;
        }
                
        // Clear and release the pointer to the agent usage data page list
        if(mAgentSnapshots != null)
        {
        	mAgentSnapshots.clear();
        	mAgentSnapshots = null;
        }
                
        // Clear and release the pointer to the snapshot list
        if(mPSHandle != null)
        {
        	// The pending snapshots are drained and dropped, not saved.
        	List nullSnapshotList = mPSHandle.removeContent();

			if(nullSnapshotList != null)
			{
				nullSnapshotList.clear();
				nullSnapshotList = null;
			}

			mPSHandle = null;
        }

        // Release the usage requestor
        if(mUsageRequestor != null)
        {
        	// Cleans up the usage requestor with a delay of 0, then drops the reference.
        	mUsageRequestor.cleanup(0);
        	mUsageRequestor = null;
        }
        
        // null out reference to prnodeimpl object
        mNode = null;
        
        //Free the cached objects
        oAgentEnvStatus = null;
        
    }

    /**
     * Invoked by the singleton registry; nulls out the singleton handle.
     */
    public void pzRemoveSelf()
    {
        // Null out the actual singleton value object handle.
        gUsageDaemon = null;
    }

    /**
     * Method that creates a new usage requestor that is used by the Daemon.
     */
    private void createUsageRequestor()
	{
        // save current thread binding
        PRThread oldThread = ThreadContainer.get();
        
        try
        {
            // Create a usage requestor and set thread binding.
        	mUsageRequestor = (PRRequestorImpl)PREnvironment.borrowRequestor("BATCH");
        	// When no batch requestor can be borrowed, mUsageRequestor stays null. Callers that go
        	// on to use it without checking will then fail with a null reference.
        	if (mUsageRequestor == null)
        	{
                // no requestor available; signal a period break to the agent environment
                if (oAgentEnvStatus != null)
                    oAgentEnvStatus.invokePeriodBreak();
                
                return;
        	}
        	
            // Set System Authorization
            mUsageRequestor.getAuthorization().setSystemAuthorization();
    		// Sets the usage requestor's delete timeout to 3600.
    		mUsageRequestor.setDeleteTimeout(3600);
    		mUsageRequestor.setClientIPAddress("(Usage Daemon)");
        	
    		PRThread oStdThread = mUsageRequestor.getOrCreateThread("STANDARD");
    		mUsageRequestor.setProcessingThread(oStdThread);

            // if debug mode is enabled, print requestor's ID
            if (oLog.isDebugEnabled())
                oLog.debug("Usage Requestor ID: " + mUsageRequestor.getId());
            
            // Mark the requestor as non-public 
            mUsageRequestor.setPublicTermination(false);

            // if debug mode is enabled, print the requestor's RuleSet list
            if (oLog.isDebugEnabled())
                oLog.debug("Usage Daemon RuleSet List: " + mUsageRequestor.getAuthorization().getRuleSets().toString());
            
            // Increment the snapshot index
            incrementMasterIndex();
                
            // Set the current requestor snapshot index to the master index
        	ClipboardPage pxProcess = mUsageRequestor.getPage("pxProcess");
        	pxProcess.putString("pxSnapshotIndex", Integer.toString(getMasterIndex()));
        	
        }
        finally
        {
            // cleanup RAClient which gets populated by the call through methods
            // (via the BatchUtils.callRAClient()) on this thread
            try
            {
                // This cleanup runs even when borrowing fails, so the borrowing thread does not
                // keep agent client state.
                RAClientContainer.cleanup();
            }
            catch (Exception e)
            {
                oLog.error("Error cleaning up RAClient while initializing Usage Daemon", e);
            }
            
            // revert to previous thread binding (for background case, it will be null)
            if (oldThread == null)
                ThreadContainer.clear();
            else
                ThreadContainer.put(oldThread);
        }
	}
	
    /**
     * Handle usage daemon background thread execution.
     */
    public void run()
    {
        // if info mode is enabled, print sentry message
        if (oLog.isInfoEnabled())
            oLog.info("BelvaRex UsageDaemon running.");

        // set the RequestorId in the usage daemon thread
        if (mUsageRequestor != null)
            LogContext.put("RequestorId", mUsageRequestor.getId());
        
        // Update the amount of time it takes to process commit data
        if(BatchUtils.bWebTier == true)
        {
	        mCommitStopTime = System.currentTimeMillis();
	        mCommitTime = mCommitStopTime - mCommitStartTime;
        }
 
		// Check to see if usage tracking is enabled and if not terminate the usageDaemon
		if(gUsageTrackingEnabled == false)
		{
            oLog.debug("Usage Tracking Daemon is Terminating");
			return;
		}
		
        // loop until shutdown (web-tier) or once per scheduled execution (e-tier)
        long mUsageDaemonSleep = 0;
        try
        {
        	boolean loop = true;
            while (loop)
            {
                try 
                {
                	// Time difference between when the last commit was completed and the ideal time
                	// is the amount of time the Usage Daemon can sleep.  If this value is less than 0
                	// the Usage Daemon should continue processing
                	mUsageDaemonSleep = mCommitAllCountdown - mCommitTime;
                	
                	if(mUsageDaemonSleep < 0)
                	{
                		mUsageDaemonSleep = 0;
                	}

                	// if web-tier, sleep
                	if (BatchUtils.bWebTier)
                	{
                        if (oLog.isInfoEnabled())
                            oLog.info("BelvaRex UsageDaemon sleeping for " + mUsageDaemonSleep + " ms.");
                        
                        Thread.sleep(mUsageDaemonSleep);
                	}
                } 
                catch (InterruptedException iEx) 
                {
                    oLog.warn("Usage Daemon interrupted; waking up early: " + iEx.getMessage(), iEx);
                    
                    // Only a shutdown ends the loop here. Any other interrupt, for example from
                    // interrupt(), falls through to processData for an early cycle.
                    if (mShutdown)
                        return;
                }

	            processData();

                // if not web-tier and not shutting down, then reschedule ...
                if (!BatchUtils.bWebTier)
                {
                    if (!mShutdown)
                    {
                        // Calculate the next execution time based on the commit time interval
                    	mUsageDaemonSleep = mCommitAllCountdown - mCommitTime;
                    	if(mUsageDaemonSleep < 0)
                    	{
                    		mUsageDaemonSleep = 0;
                    	}
  
		                // clear the parameter map
                    	aParams.clear();

                    	// Set up the parameters for the UsageDaemon client
                    	aParams.put("ClientID", "UsageDaemon");
		                // The delay is passed in whole seconds, so sub-second remainders are
		                // dropped. For example 299400 ms becomes 299.
		                aParams.put("ExecutionDelay", new Long(mUsageDaemonSleep / 1000));

	                    if (oLog.isInfoEnabled())
	                        oLog.info("BelvaRex UsageDaemon sleeping for " + mUsageDaemonSleep + " ms.");
	                    
		                // Start the RA Client and schedule the next execution
		    	        BatchUtils.callRAClient("UsageDaemon", "Execute", aParams);
                    }
                    
                    break;
                }
            }
        }        
        finally // cleanup resources associated with this thread
        {
            // clear the thread container
            ThreadContainer.clear();

            // cleanup RAClient
            try
            {
                RAClientContainer.cleanup();
            }
            catch (Exception e)
            {
                oLog.error("Error cleaning up RAClient while terminating Usage Daemon", e);
            }

            // Removes the requestor ID added at the start of run, so the pooled thread does not
            // log under the daemon's ID.
            LogContext.remove("RequestorId");
        }
    }

	private void processData()
	{
		// Indicate if take a snapshot of all requestors
		boolean bSnapshotNow = false;
		
     	// This assumes the usage requestor exists. If it is null, processData fails before
     	// processUsageData can recreate it.
     	PRThreadImpl theThread = (PRThreadImpl)mUsageRequestor.getThread("STANDARD");
		
		// Clear out any old usage tracking data
		PALImpl palData = (PALImpl)mUsageRequestor.getPAL();
		PALDuration palRequestTime = (PALDuration)palData.getStatVal(PALStatistic.oTotalRequestTime);
		
		LUStatistic luStat = mUsageRequestor.getPalSnap();
		if (luStat != null)
		{
		    // Releases the previous cycle's statistic before replacing it, so each cycle holds
		    // only one.
		    LUStatisticFactory.release(mUsageRequestor.getPalSnap());
		}
		

		mUsageRequestor.setPalSnap(palData.getLUStatistic());
		// The daemon's own processing is timed under its total request time, which pairs with
		// stopTiming at the end.
		palRequestTime.startTiming();
		
		((PALImpl)mUsageRequestor.getPAL()).newInteraction();
		
		// Put on an existing thread. No push, pop needed
		ThreadContainer.put(theThread);

	    // Start timing processing
	    mCommitStartTime = System.currentTimeMillis();

	    // This is the process we run every cycle, hence we check the snapshot timer.
	    // If it is expired, re-initialize and take a snapshot of everything.
	    // 	Subtract the length of time we last waited for comparison
	    mSnapshotAllCountdown = mSnapshotAllCountdown - mCommitAllCountdown;
	    if(mSnapshotAllCountdown <= 0)  // Time to take a snapshot
	    {
	        bSnapshotNow = true;
		    // Resets to a full interval instead of carrying the overshoot, so snapshot timing can
		    // drift later relative to the boundary computed in initialize.
		    mSnapshotAllCountdown = gSnapshotRequestorInterval;
	    }
	    else
	    {
	        bSnapshotNow = false;
	    }

	    // We get the data from the Usage Daemon
		processUsageData(bSnapshotNow);
	    
	    // This section is executed on every processing cycle
	
	    // Reset the counters
	    mCommitAllCountdown = gSnapshotCommitInterval;
	
		// Stop timing processing
	    mCommitStopTime = System.currentTimeMillis();
	    
	    // Update the amount of time it takes to process commit data
	    mCommitTime = mCommitStopTime - mCommitStartTime;
		
	
		palRequestTime.stopTiming();
	}

    private String createInstanceDescription(ClipboardPage aLUPage)
    {
        if(aLUPage == null)
            return "{null page}";
        
        String sNode = aLUPage.getString("pxSystemNodeID");
        String sSnapTime = aLUPage.getProperty("pxSnapshotTime").toDate().toString();
        String sReqStart = aLUPage.getProperty("pxRequestorStart").toDate().toString();
        String sReqID = aLUPage.getString("pxRequestorID");
        String sOpID = aLUPage.getString("pyUserIdentifier");
        
        StringBuffer sb = StringBufferFactory.acquire(256);
        
        sb.append("{node:'")
           .append(sNode)
           .append("', req ID:'")
           .append(sReqID)
           .append("', req start:'")
           .append(sReqStart)
           .append("', snapshot time:'")
           .append(sSnapTime)
           .append("', user ID:'")
           .append(sOpID)
           .append("'}");
        
        return StringBufferFactory.exchangeForString(sb);
    }
    
	/**
	 * Process the performance snapshots collected by the usage daemon and save them as Log-Usage
	 * instances.  When aPerformRegularProcessing is set, an interval snapshot of all requestors is
	 * taken first (if active snapshots are enabled) and the aggregated agent data is merged into a
	 * single entry.
	 *
	 * Exceptions are logged here and not propagated to the caller.
	 */
	private void processUsageData(boolean aPerformRegularProcessing)
	{
	 	boolean bDoCommit = false;

		try
		{
			// Check if node is shutting down or not initialized yet
    		if (mUsageRequestor == null || mUsageRequestor.isDestroyed())
		    {
    		    // re-create the usage daemon
    		    createUsageRequestor();
		    }
    		
    		// Waits up to 30 s. If the lock is not obtained, this cycle's pending snapshots stay
    		// in the buffer until the next cycle.
    		if (! mUsageRequestor.lockAttempt(30000L))
    		{
                oLog.error("Unable to lock on usage daemon requestor -- skipping processing!");
                
                return;
    		}

            // Defer running the usage daemon until the next scheduled time if
    		// the environment state is not conducive to running.
    		if (oAgentEnvStatus == null || ! oAgentEnvStatus.isStatusGood())
    		{
                oLog.debug("Usage Daemon skipping execution in this interval; environment status problem");
                
                return;
    		}

    		// Acquire a valid thread for the processing
		    PRThread prtCurrent = mUsageRequestor.getThread("STANDARD");
		    mUsageRequestor.updateLastAccess();
		    
		    oLog.debug("Usage Daemon Starting");

		    // check whether to perform the regular interval snapshot
			if (aPerformRegularProcessing && gActiveSnapshotEnabled)
			{
			    snapshotAllRequestors(prtCurrent, "INTERVAL");
			}
			
            List listData = mPSHandle.removeContent();

		    if(listData != null)
		    {
		        if (oLog.isDebugEnabled())
	                oLog.debug("Processing " + listData.size() + " snapshots");

		        while(listData.size() != 0)
		        {
	    	        bDoCommit = true;
	    	        
		            LUSnapShot currentSnapshot = (LUSnapShot) listData.remove(0);
		            ClipboardPage cpUsage = null;

		            // Batch requestors, that is agents, are either dropped, buffered for merging
		            // or saved one by one, depending on the two agent settings.
		            if(currentSnapshot.getRequestorType().equals("BATCH"))
		            {
		                if(gCollectAgentData == true)
		                {
		                    if(gAggregateAgentData == true)
		                    {
		                    	// Buffered agent snapshots are only merged and saved on cycles
		                    	// with regular processing. On other cycles they accumulate.
		                    	mAgentSnapshots.add(currentSnapshot);
		                    }
		                    else
		                    {
		            		    cpUsage = transformStats(currentSnapshot);

		                    	// Save out all page snapshots associated with Batch requestors
			            	    try
			            	    {
			    				    prtCurrent.getDatabase().saveDeferred(cpUsage, true, false);
			            	    }
			            	    catch(DatabaseException dbEx)
		            	        {
		            	        	int nFailureReason = 1;
		            	        	oLog.error("Unable to save usage data to the database; verify that the table for Log-Usage has the correct schema");

		            	            oLog.error("Error occurred while performing a defered save for current snapshot on: " + createInstanceDescription(cpUsage));

		            	            Throwable thrHandle = dbEx;

		            	            while(thrHandle != null)
		            	            {
		            	                oLog.error("Usage Failure Reason " + nFailureReason + ": " + thrHandle.getMessage());

		            	            	if(thrHandle instanceof SQLException)
		            	            	{
		                            		thrHandle = ((SQLException)thrHandle).getNextException();
		                            	}
		                            	else if(thrHandle instanceof DatabaseException)
		                            	{
		                            		thrHandle = ((DatabaseException)thrHandle).getCause();
		                            	}
		                            	else
		                            	{
		                            		thrHandle = null;
		                            	}
		                            	nFailureReason++;
		                            	// A batch save failure clears the rest of this cycle's
		                            	// list, so those snapshots are discarded, not saved.
		                            	listData.clear();
		                            }

		            	            // Log the fact that the data is being discarded
			            	        oLog.error("Usage data discarded");
		                        }
		                    }
		                }
		            }
		            else
		            {
				        cpUsage = transformStats(currentSnapshot);

			            // Save out all page snapshots associated with Non-Batch requestors
		            	try
		            	{
		            		prtCurrent.getDatabase().saveDeferred(cpUsage, true, false);
		            	}
			        	catch(DatabaseException dbEx)
		                {
		            	    oLog.error("Error saving page: " + dbEx.getMessage(), dbEx);
		            	    oLog.error("Error occurred while performing a defered save on: " + createInstanceDescription(cpUsage));
		                }
		                
		            }

		        }
			}
			else
			{
				// Commit nothing since we had nothing to commit
				oLog.debug("committing nothing.");
			}
		    
			// Agent snapshots are merged only on cycles with regular processing, whether or not
			// active snapshots are enabled.
			if(aPerformRegularProcessing == true)
			{
				//We have finished processing the inputlist and retreived all entries
				//This is where we merge a list of agent pages into a single agent page entry
				LUSnapShot LUMergedAgentSnapshot = null;
		        LUSnapShot aAgentSnapshot = null;

				if(oLog.isDebugEnabled())
	            {
	                oLog.debug("Combining " + mAgentSnapshots.size() + " pages into a single entry.");
	            }

		        while(mAgentSnapshots.size() != 0)
		        {
		                aAgentSnapshot = (LUSnapShot) mAgentSnapshots.remove(0);
		                // The first snapshot becomes the merge target and is relabeled. The
		                // statistics of later snapshots are added into it, then released.
		                LUMergedAgentSnapshot = mergeAgentPage(LUMergedAgentSnapshot, aAgentSnapshot);
		        }
		    
		        if(LUMergedAgentSnapshot != null)
		        {
            		// Add one more
            		ClipboardPage cpLUMerged = transformStats(LUMergedAgentSnapshot);

    	        	// Save out the Page snapshot
    		        try
    		        {
    		        	prtCurrent.getDatabase().saveDeferred(cpLUMerged, true, false);
    		        }
    		        catch(DatabaseException dbEx)
    	        	{
    			oLog.error("Unable to save usage data to the database; verify that the table for Log-Usage has the correct schema");

    	            oLog.error("Error occurred while performing a defered save for merged snapshot on: " + createInstanceDescription(cpLUMerged));

                    Throwable thrHandle = dbEx;
                    int nFailureReason = 1;
    	            while(thrHandle != null)
    	            {
			                oLog.error("Usage Failure Reason " + nFailureReason + ": " + thrHandle.getMessage());

		                	if(thrHandle instanceof SQLException)
		                	{
    	                		thrHandle = ((SQLException)thrHandle).getNextException();
		                	}
    		            	else if(thrHandle instanceof DatabaseException)
    		            	{
    		            		thrHandle = ((DatabaseException)thrHandle).getCause();
    		            	}
                        	else
                        	{
                        		thrHandle = null;
                        	}
                        	nFailureReason++;
                        	listData.clear();
                        }

    	            // Log the fact that the data is being discarded
    	           oLog.error("Usage data discarded");

                    }

                    // Marked for commit whether or not the merged save succeeded.
                    bDoCommit = true;
                }
			}

			// Commit all records saved with saveDeferred to the database.
	        if(bDoCommit == true)
	        {
	        	// saveDeferred only queues rows, and nothing reaches the database until this
	        	// commit.
	        	try
	        	{
	        	    prtCurrent.getDatabase().commit();
	        	}
    	        catch(DatabaseException dbEx)
    	        {
    			oLog.error("Unable to save usage data to the database; verify that the table for Log-Usage has the correct schema");

                oLog.error("Error occurred while attempting to commit");

                Throwable thrHandle = dbEx;
                int nFailureReason = 1;

                while(thrHandle != null)
                {
	                oLog.error("Usage Failure Reason " + nFailureReason + ": " + thrHandle.getMessage());

            	    if(thrHandle instanceof SQLException)
	                {
              		    thrHandle = ((SQLException)thrHandle).getNextException();
            	    }
            	    else if(thrHandle instanceof DatabaseException)
            	    {
            		    thrHandle = ((DatabaseException)thrHandle).getCause();
            	    }
            	    else
            	    {
            		    thrHandle = null;
            	    }
            	    nFailureReason++;
            	    listData.clear();
                }

                // Log the fact that the data is being discarded
                oLog.error("Usage data discarded");
	        }
	    }

			oLog.debug("Usage Daemon done with this iteration.");
		}
		catch(Exception ex)
		{
			oLog.error("Received unhandled exception in Usage Daemon (" + ex.getClass().getName() + ") " + ex.getMessage(), ex);
		}
		finally
		{
		    // The lock is released here even on the early returns. An early return from the status
		    // check also leaves the lock released, because the lock was obtained before it.
		    mUsageRequestor.clearTraceList();
		    
		    mUsageRequestor.lockRelease();
		}
	}

	/**
	 * Snapshot all the existing requestors.
	 * 
	 */
	private void snapshotAllRequestors(PRThread prtCurrent, String snapShotType)
	{
	    oLog.debug("Snapshotting all requestors");
	    
        // Increment the master index
        incrementMasterIndex();
        // Every requestor snapshotted in this pass gets the same new index, and the process page
        // gets it last.
        int nNewIndex = getMasterIndex();
	    
	    // Get a list of the entire contents of the request collection.
		String sRequestorNames[] = mNode.getRequestorNames();
		
		// Walk through the copy of the request list
        for(int i = 0; i < sRequestorNames.length; i++)
        {
            String sReqID = sRequestorNames[i];
            // Requestors may end between listing and retrieval, so a null here is logged and
            // skipped.
            PRRequestorImpl reqHandle = (PRRequestorImpl) PRNodeImpl.retrieveRequestor(sReqID, false);
            
            if(oLog.isDebugEnabled())
                oLog.debug("Attempting to snapshot " + sReqID);

            // make sure the referenced requestor is still alive.
            if (reqHandle == null)
            {
                oLog.warn("Unable to take a scheduled usage snapshot for " + sReqID);
            }
            else
            {
                // skip the usage daemon
                if(reqHandle.getId().equals(mUsageRequestor.getId()))
                {
                    oLog.debug("This requestor ID is the Usage Daemon itself; skipping snapshot");
                }
                else
                {
                
                    try
                    {
            		    // Lock the requestor before taking its snapshot
                        if (reqHandle.lockAttempt(30000L))
                        {                
        			        try
        			        {
                                // make sure the requestor was-not/not being terminated.
                                if (!reqHandle.isDestroyed())
                                {
                                    // Needs a processing thread bound so that takeUsageSnapshot
                                    // runs in that requestor's context.
                                    reqHandle.setProcessingThread(reqHandle.getOrCreateThread("STANDARD"));

                                	// Forced snapshot of all requestors
                				    reqHandle.takeUsageSnapshot(snapShotType);

                					// Bump up the snapshot index of the requestor
                				    ClipboardPage pxRequestor = reqHandle.getPage("pxRequestor");
                				    pxRequestor.putString("pxSnapshotIndex", Integer.toString(nNewIndex));

                    				// Release the processing thread.
                    				reqHandle.clearProcessingThread();
                    				pxRequestor = null;
                                }
                			}
					        finally // always release the lock and restore the thread binding
					        {
                                // finished provisional snapshot processing
                				reqHandle.lockReleaseAll();
    
                				reqHandle = null;
                				// Rebinds the daemon's thread after another requestor's thread was
                				// bound.
                				ThreadContainer.put(prtCurrent);
					        }
                        }
                        else
                        {
                            if(oLog.isDebugEnabled())
                                oLog.debug("Requestor " + reqHandle.getId() + " is busy");
                        }
                    }
        			catch(InterruptedException ie)
        			{  
        				// Do nothing here and continue processing
        			}
        			catch(PRInterruptedException ie)
        			{
        				// Do nothing here and continue processing
        			}
                }
            }
        }
        
        // Now set the value of the master index with the profile
        ClipboardPage pxProcess = mUsageRequestor.getPage("pxProcess");
        pxProcess.putString("pxSnapshotIndex", Integer.toString(nNewIndex));
	}

	/**
	 * Combines the current usage data for an agent pages and merges them into a single single agent usage 
	 * record for later storage into the database.  This process merges many LUStatistics' objects into a single
	 * entry.
	 * 
	 * The method requires that aNewUsageData is not null.
	 * 
	 * @param aCurrentMergeSnapshot the merged snapshot so far, or null for the first one
	 * @param aNewUsageData the agent snapshot to merge
	 * @return the merged snapshot
	 */
	private LUSnapShot mergeAgentPage(LUSnapShot aCurrentMergeSnapshot, LUSnapShot aNewUsageData)
	{

		LUSnapShot mAgentData = aCurrentMergeSnapshot;
	    
	    // This reuses the first snapshot itself, so its fields are changed in place.
	    if(mAgentData == null)
	    {
	        // copy pointer from new usage data
	        mAgentData = aNewUsageData;

	        // Initialize (fields picked up by transformStats)
	        mAgentData.setSnapshotType("MERGED_AGENTS");  // Set the snapshot type to merged agents
	        // Stamped with the start of this cycle. transformStats keeps this time because the
	        // type is not INTERVAL.
	        mAgentData.setSnapshotTime(mCommitStartTime);  // Set the time to the start of this processing cycle
	        mAgentData.setRequestorType("BATCH");  // Agents are based on the batch requestor
	        mAgentData.setRequestorID("AGENTS");  // We need a constant requestor ID
	        mAgentData.setUserIdentifier("System");  // The user is the system 
	    }
	    else
	    {
	    	// Adds the new snapshot's statistics, then releases them and clears the reference, so
	    	// they cannot be released twice.
	    	mAgentData.getLUStatistics().add(aNewUsageData.getLUStatistics());
	        LUStatisticFactory.release(aNewUsageData.getLUStatistics());
	        aNewUsageData.setLUStatistics(null);
	    }

		return mAgentData;
	}
	
	/**
	 * Converts a usage snapshot into a Log-Usage clipboard page and releases the snapshot's statistics.
	 * 
	 * @param aUsageSnapshot the snapshot to convert
	 * @return the Log-Usage page
	 */
	private ClipboardPage transformStats(LUSnapShot aUsageSnapshot)
	{
        // Create a new log usage page
        ClipboardPage cpLogUsagePage = ClipboardPageFactory.acquire();
        cpLogUsagePage.putString("pxObjClass", "Log-Usage");

		// Set all the common class properties
        cpLogUsagePage.getProperty("pxSnapshotType").setValue(aUsageSnapshot.getSnapshotType());
        
        // Interval snapshots take the cycle start time, so every row from one pass shares a
        // timestamp. Other types keep their own time.
        if(aUsageSnapshot.getSnapshotType().equals("INTERVAL"))
        	cpLogUsagePage.getProperty("pxSnapshotTime").setValue(new Date(mCommitStartTime));
        else
        	cpLogUsagePage.getProperty("pxSnapshotTime").setValue(new Date(aUsageSnapshot.getSnapshotTime()));
        	
        cpLogUsagePage.getProperty("pxRequestorType").setValue(aUsageSnapshot.getRequestorType());
        cpLogUsagePage.getProperty("pxRequestorID").setValue(aUsageSnapshot.getRequestorID());
        cpLogUsagePage.getProperty("pxRequestorStart").setValue(aUsageSnapshot.getRequestorStart());
        cpLogUsagePage.getProperty("pyUserIdentifier").setValue(aUsageSnapshot.getUserIdentifier());
        cpLogUsagePage.getProperty("pxSystemName").setValue(aUsageSnapshot.getSystemName());
        cpLogUsagePage.getProperty("pxSystemNode").setValue(aUsageSnapshot.getSystemNode());
        cpLogUsagePage.getProperty("pxSystemNodeID").setValue(aUsageSnapshot.getSystemNodeID());
        cpLogUsagePage.getProperty("pxProcLabel").setValue(aUsageSnapshot.getProcLabel());
        cpLogUsagePage.getProperty("pxEncodedRuleSets").setValue(aUsageSnapshot.getEncodedRulesets());
        cpLogUsagePage.getProperty("pxCheckOut").setValue(aUsageSnapshot.getCheckOut());
        cpLogUsagePage.getProperty("pxApplication").setValue(aUsageSnapshot.getApplication());

        // lookup system start time if we do not have a value already
        if(mSystemStartDate == null)
        {
            // cast to allow access to package private member
            PRNodeImpl node = (PRNodeImpl) mUsageRequestor.getNode();
            
        	ClipboardPage nodePage = node.getPage("pxProcess");
        	ClipboardProperty propProcessStartTime = nodePage.getProperty("pxProcessStartedWall");
        	mSystemStartDate = propProcessStartTime.toDate();
        }
        cpLogUsagePage.getProperty("pxSystemStart").setValue(mSystemStartDate);

		// set the LUStatistics attributes from the last snapshot
		LUStatistic mCurrentStatistics = aUsageSnapshot.getLUStatistics();
	    cpLogUsagePage.getProperty("pxActivationDataTimeCPU").setValue(mCurrentStatistics.getActivationDataTimeCPU());
	    cpLogUsagePage.getProperty("pxActivationDataTimeElapsed").setValue(mCurrentStatistics.getActivationDataTimeElapsed());
	    cpLogUsagePage.getProperty("pxActivityCount").setValue(mCurrentStatistics.getActivityCount());
	    cpLogUsagePage.getProperty("pxAlertCount").setValue(mCurrentStatistics.getAlertCount());
	    cpLogUsagePage.getProperty("pxCommitCount").setValue(mCurrentStatistics.getCommitCount());
	    cpLogUsagePage.getProperty("pxCommitElapsed").setValue(mCurrentStatistics.getCommitElapsed());
	    cpLogUsagePage.getProperty("pxCommitRowCount").setValue(mCurrentStatistics.getCommitRowCount());
	    cpLogUsagePage.getProperty("pxConnectCount").setValue(mCurrentStatistics.getConnectCount());
	    cpLogUsagePage.getProperty("pxConnectElapsed").setValue(mCurrentStatistics.getConnectElapsed());
	    cpLogUsagePage.getProperty("pxDBInputBytes").setValue(mCurrentStatistics.getDBInputBytes());
	    cpLogUsagePage.getProperty("pxDBOpExceedingThresholdCount").setValue(mCurrentStatistics.getDBOpExceedingThresholdCount());
	    cpLogUsagePage.getProperty("pxDBOutputBytes").setValue(mCurrentStatistics.getDBOutputBytes());
	    cpLogUsagePage.getProperty("pxDeclarativeRuleReadCount").setValue(mCurrentStatistics.getDeclarativeRuleReadCount());
	    cpLogUsagePage.getProperty("pxDeclRulesInvokedBckGrdCnt").setValue(mCurrentStatistics.getDeclarativeRulesInvokedBackgroundCount());
	    cpLogUsagePage.getProperty("pxDeclarativeRulesInvokedCPU").setValue(mCurrentStatistics.getDeclarativeRulesInvokedCPU());
	    cpLogUsagePage.getProperty("pxDeclarativeRulesInvokedCount").setValue(mCurrentStatistics.getDeclarativeRulesInvokedCount());
	    cpLogUsagePage.getProperty("pxDeclRulesInvokedElapsed").setValue(mCurrentStatistics.getDeclarativeRulesInvokedElapsed());
	    cpLogUsagePage.getProperty("pxDeclarativeRulesLookupCPU").setValue(mCurrentStatistics.getDeclarativeRulesLookupCPU());
	    cpLogUsagePage.getProperty("pxDeclarativeRulesLookupCount").setValue(mCurrentStatistics.getDeclarativeRulesLookupCount());
	    cpLogUsagePage.getProperty("pxDeclExprCtxFreeUseCount").setValue(mCurrentStatistics.getDeclExprCtxFreeUseCount());
		cpLogUsagePage.getProperty("pxDeclExprCtxSensUseCount").setValue(mCurrentStatistics.getDeclExprCtxSensUseCount());
	    cpLogUsagePage.getProperty("pxDeclRulesLookupElapsed").setValue(mCurrentStatistics.getDeclarativeRulesLookupElapsed());
	    cpLogUsagePage.getProperty("pxFlowCount").setValue(mCurrentStatistics.getFlowCount());
	    cpLogUsagePage.getProperty("pxIndexCount").setValue(mCurrentStatistics.getIndexCount());
	    cpLogUsagePage.getProperty("pxInputBytes").setValue(mCurrentStatistics.getInputBytes());
	    cpLogUsagePage.getProperty("pxInteractions").setValue(mCurrentStatistics.getInteractions());
	    cpLogUsagePage.getProperty("pxJavaAssembleCPU").setValue(mCurrentStatistics.getJavaAssembleCPU());
	    cpLogUsagePage.getProperty("pxJavaAssembleCount").setValue(mCurrentStatistics.getJavaAssembleCount());
	    cpLogUsagePage.getProperty("pxJavaAssembleElapsed").setValue(mCurrentStatistics.getJavaAssembleElapsed());
	    cpLogUsagePage.getProperty("pxJavaCompileCPU").setValue(mCurrentStatistics.getJavaCompileCPU());
	    cpLogUsagePage.getProperty("pxJavaCompileCount").setValue(mCurrentStatistics.getJavaCompileCount());
	    cpLogUsagePage.getProperty("pxJavaCompileElapsed").setValue(mCurrentStatistics.getJavaCompileElapsed());
	    cpLogUsagePage.getProperty("pxJavaGenerateCPU").setValue(mCurrentStatistics.getJavaGenerateCPU());
	    cpLogUsagePage.getProperty("pxJavaGenerateCount").setValue(mCurrentStatistics.getJavaGenerateCount());
	    cpLogUsagePage.getProperty("pxJavaGenerateElapsed").setValue(mCurrentStatistics.getJavaGenerateElapsed());
	    cpLogUsagePage.getProperty("pxJavaStepCPU").setValue(mCurrentStatistics.getJavaStepCPU());
	    cpLogUsagePage.getProperty("pxJavaStepCount").setValue(mCurrentStatistics.getJavaStepCount());
	    cpLogUsagePage.getProperty("pxJavaStepElapsed").setValue(mCurrentStatistics.getJavaStepElapsed());
	    cpLogUsagePage.getProperty("pxJavaSyntaxCPU").setValue(mCurrentStatistics.getJavaSyntaxCPU());
	    cpLogUsagePage.getProperty("pxJavaSyntaxCount").setValue(mCurrentStatistics.getJavaSyntaxCount());
	    cpLogUsagePage.getProperty("pxJavaSyntaxElapsed").setValue(mCurrentStatistics.getJavaSyntaxElapsed());
	    cpLogUsagePage.getProperty("pxLegacyRuleAPIUsedCount").setValue(mCurrentStatistics.getLegacyRuleAPIUsedCount());
	    cpLogUsagePage.getProperty("pxListRowWithFilteredStrmCnt").setValue(mCurrentStatistics.getListRowWithFilteredStreamCount());
	    cpLogUsagePage.getProperty("pxListRowWithUnfilteredStrmCnt").setValue(mCurrentStatistics.getListRowWithUnfilteredStreamCount());
	    cpLogUsagePage.getProperty("pxListRowWithoutStreamCount").setValue(mCurrentStatistics.getListRowWithoutStreamCount());
	    cpLogUsagePage.getProperty("pxListWithFilteredStreamCount").setValue(mCurrentStatistics.getListWithFilteredStreamCount());
	    cpLogUsagePage.getProperty("pxListWithUnfilteredStrmCnt").setValue(mCurrentStatistics.getListWithUnfilteredStreamCount());
	    cpLogUsagePage.getProperty("pxListWithoutStreamCount").setValue(mCurrentStatistics.getListWithoutStreamCount());
	    cpLogUsagePage.getProperty("pxLookupListDBFetches").setValue(mCurrentStatistics.getLookupListDBFetches());
	    cpLogUsagePage.getProperty("pxNewFUAInstances").setValue(mCurrentStatistics.getNewFUAInstances());
	    cpLogUsagePage.getProperty("pxOtherBrowseCPU").setValue(mCurrentStatistics.getOtherBrowseCPU());
	    cpLogUsagePage.getProperty("pxOtherBrowseElapsed").setValue(mCurrentStatistics.getOtherBrowseElapsed());
	    cpLogUsagePage.getProperty("pxOtherBrowseFilterCPU").setValue(mCurrentStatistics.getOtherBrowseFilterCPU());
	    cpLogUsagePage.getProperty("pxOtherBrowseFilterCnt").setValue(mCurrentStatistics.getOtherBrowseFilterCnt());
	    cpLogUsagePage.getProperty("pxOtherBrowseReturned").setValue(mCurrentStatistics.getOtherBrowseReturned());
	    cpLogUsagePage.getProperty("pxOtherCount").setValue(mCurrentStatistics.getOtherCount());
	    cpLogUsagePage.getProperty("pxOtherFromCacheCount").setValue(mCurrentStatistics.getOtherFromCacheCount());
	    cpLogUsagePage.getProperty("pxOtherIOCPU").setValue(mCurrentStatistics.getOtherIOCPU());
	    cpLogUsagePage.getProperty("pxOtherIOCount").setValue(mCurrentStatistics.getOtherIOCount());
	    cpLogUsagePage.getProperty("pxOtherIOElapsed").setValue(mCurrentStatistics.getOtherIOElapsed());
	    cpLogUsagePage.getProperty("pxOutputBytes").setValue(mCurrentStatistics.getOutputBytes());
	    cpLogUsagePage.getProperty("pxParseRuleCount").setValue(mCurrentStatistics.getParseRuleCount());
	    cpLogUsagePage.getProperty("pxParseRuleTime").setValue(mCurrentStatistics.getParseRuleTime());
	    cpLogUsagePage.getProperty("pxParseRuleTimeCPU").setValue(mCurrentStatistics.getParseRuleTimeCPU());
	    cpLogUsagePage.getProperty("pxPassivationCount").setValue(mCurrentStatistics.getPassivationCount());
	    cpLogUsagePage.getProperty("pxPassivationDataTimeCPU").setValue(mCurrentStatistics.getPassivationDataTimeCPU());
	    cpLogUsagePage.getProperty("pxPassivationDataTimeElapsed").setValue(mCurrentStatistics.getPassivationDataTimeElapsed());
	    cpLogUsagePage.getProperty("pxPassivationIdleTimeElapsed").setValue(mCurrentStatistics.getPassivationIdleTimeElapsed());
	    cpLogUsagePage.getProperty("pxPassivationSizeAverage").setValue(mCurrentStatistics.getPassivationSizeAverage());
	    cpLogUsagePage.getProperty("pxPassivationSizeLast").setValue(mCurrentStatistics.getPassivationSizeLast());
	    cpLogUsagePage.getProperty("pxPassivationSizePeak").setValue(mCurrentStatistics.getPassivationSizePeak());
	    cpLogUsagePage.getProperty("pxProceduralRuleReadCount").setValue(mCurrentStatistics.getProceduralRuleReadCount());
	    cpLogUsagePage.getProperty("pxPropertyReadCount").setValue(mCurrentStatistics.getPropertyReadCount());
	    cpLogUsagePage.getProperty("pxRDBRowWithStreamCount").setValue(mCurrentStatistics.getRDBRowWithStreamCount());
	    cpLogUsagePage.getProperty("pxRDBRowWithoutStreamCount").setValue(mCurrentStatistics.getRDBRowWithoutStreamCount());
	    cpLogUsagePage.getProperty("pxRDBWithStreamCount").setValue(mCurrentStatistics.getRDBWithStreamCount());
	    cpLogUsagePage.getProperty("pxRDBWithoutStreamCount").setValue(mCurrentStatistics.getRDBWithoutStreamCount());
	    cpLogUsagePage.getProperty("pxReferencePropertyUseCPU").setValue(mCurrentStatistics.getReferencePropertyUseCPU());
	    cpLogUsagePage.getProperty("pxReferencePropertyUseCount").setValue(mCurrentStatistics.getReferencePropertyUseCount());
	    cpLogUsagePage.getProperty("pxReferencePropertyUseElapsed").setValue(mCurrentStatistics.getReferencePropertyUseElapsed());
	    cpLogUsagePage.getProperty("pxRuleBrowseCPU").setValue(mCurrentStatistics.getRuleBrowseCPU());
	    cpLogUsagePage.getProperty("pxRuleBrowseElapsed").setValue(mCurrentStatistics.getRuleBrowseElapsed());
	    cpLogUsagePage.getProperty("pxRuleBrowseFilterCPU").setValue(mCurrentStatistics.getRuleBrowseFilterCPU());
	    cpLogUsagePage.getProperty("pxRuleBrowseFilterCnt").setValue(mCurrentStatistics.getRuleBrowseFilterCnt());
	    cpLogUsagePage.getProperty("pxRuleBrowseFilterElapsed").setValue(mCurrentStatistics.getRuleBrowseFilterElapsed());
	    cpLogUsagePage.getProperty("pxRuleBrowseReturned").setValue(mCurrentStatistics.getRuleBrowseReturned());
	    cpLogUsagePage.getProperty("pxRuleCPU").setValue(mCurrentStatistics.getRuleCPU());
	    cpLogUsagePage.getProperty("pxRuleCount").setValue(mCurrentStatistics.getRuleCount());
	    cpLogUsagePage.getProperty("pxRuleFromCacheCount").setValue(mCurrentStatistics.getRuleFromCacheCount());
	    cpLogUsagePage.getProperty("pxRuleIOElapsed").setValue(mCurrentStatistics.getRuleIOElapsed());
	    cpLogUsagePage.getProperty("pxRulesExecuted").setValue(mCurrentStatistics.getRulesExecuted());
	    cpLogUsagePage.getProperty("pxRulesUsed").setValue(mCurrentStatistics.getRulesUsed());
	    cpLogUsagePage.getProperty("pxRunOtherRuleCount").setValue(mCurrentStatistics.getRunOtherRuleCount());
	    cpLogUsagePage.getProperty("pxRunStreamCount").setValue(mCurrentStatistics.getRunStreamCount());
	    cpLogUsagePage.getProperty("pxRunWhenCount").setValue(mCurrentStatistics.getRunWhenCount());
	    cpLogUsagePage.getProperty("pxSavedCbAfterIntCPU").setValue(mCurrentStatistics.getSavedClipboardAfterInteractionCPU());
	    cpLogUsagePage.getProperty("pxSavedCbAfterIntCount").setValue(mCurrentStatistics.getSavedClipboardAfterInteractionCount());
	    cpLogUsagePage.getProperty("pxSavedCbAfterIntElapsed").setValue(mCurrentStatistics.getSavedClipboardAfterInteractionElapsed());
	    cpLogUsagePage.getProperty("pxSavedCxtAfterIntCPU").setValue(mCurrentStatistics.getSavedContextAfterInteractionCPU());
	    cpLogUsagePage.getProperty("pxSavedCxtAfterIntCount").setValue(mCurrentStatistics.getSavedContextAfterInteractionCount());
	    cpLogUsagePage.getProperty("pxSavedCxtAfterIntElapsed").setValue(mCurrentStatistics.getSavedContextAfterInteractionElapsed());
	    cpLogUsagePage.getProperty("pxServiceActivityCPU").setValue(mCurrentStatistics.getServiceActivityCPU());
	    cpLogUsagePage.getProperty("pxServiceActivityTime").setValue(mCurrentStatistics.getServiceActivityTime());
	    cpLogUsagePage.getProperty("pxServiceCount").setValue(mCurrentStatistics.getServiceCount());
	    cpLogUsagePage.getProperty("pxServiceDataVolume").setValue(mCurrentStatistics.getServiceDataVolume());
	    cpLogUsagePage.getProperty("pxServiceInMapReqCPU").setValue(mCurrentStatistics.getServiceInMapReqCPU());
	    cpLogUsagePage.getProperty("pxServiceInMapReqTime").setValue(mCurrentStatistics.getServiceInMapReqTime());
	    cpLogUsagePage.getProperty("pxServiceNumFileRecords").setValue(mCurrentStatistics.getServiceNumFileRecords());
	    cpLogUsagePage.getProperty("pxServiceOutMapReqCPU").setValue(mCurrentStatistics.getServiceOutMapReqCPU());
	    cpLogUsagePage.getProperty("pxServiceOutMapReqTime").setValue(mCurrentStatistics.getServiceOutMapReqTime());
	    cpLogUsagePage.getProperty("pxTotalReqCPU").setValue(mCurrentStatistics.getTotalReqCPU());
	    cpLogUsagePage.getProperty("pxTotalReqTime").setValue(mCurrentStatistics.getTotalReqTime());
		cpLogUsagePage.getProperty("pxTrackedPropertyChangesCount").setValue(mCurrentStatistics.getTrackedPropertyChangesCount());
		cpLogUsagePage.getProperty("pxEncryptCount").setValue(mCurrentStatistics.getEncryptCount());
		cpLogUsagePage.getProperty("pxEncryptCPU").setValue(mCurrentStatistics.getEncryptCPU());
		cpLogUsagePage.getProperty("pxEncryptElapsed").setValue(mCurrentStatistics.getEncryptElapsed());
		cpLogUsagePage.getProperty("pxDecryptCount").setValue(mCurrentStatistics.getDecryptCount());
		cpLogUsagePage.getProperty("pxDecryptCPU").setValue(mCurrentStatistics.getDecryptCPU());
		cpLogUsagePage.getProperty("pxDecryptElapsed").setValue(mCurrentStatistics.getDecryptElapsed());
		cpLogUsagePage.getProperty("pxProcessCPU").setValue(mCurrentStatistics.getProcessCPU());
		
	    // release the statistic object of the snapshot
        LUStatisticFactory.release(mCurrentStatistics);
        mCurrentStatistics = null;
        aUsageSnapshot.setLUStatistics(null);
        
	    return cpLogUsagePage;
	}




	/**
	 * Takes a custom snapshot of all requestors.  This method will add a custom
	 * label to the snapshot.
	 * 
	 * @param customSnapshotIdentifier the snapshot type label
	 */
	public void Snapshot(String customSnapshotIdentifier)
	{
        try
        {
            // Check if node is shutting down or not initialized yet
            if (mUsageRequestor == null || mUsageRequestor.isDestroyed())
            {
                // re-create the usage daemon
                createUsageRequestor();
            }

            // A directed snapshot fails outright when the lock is busy. It is not queued for a
            // later attempt.
            if (! mUsageRequestor.lockAttempt(30000L))
            {
                oLog.error("Unable to lock requestor in 30s while performing directed snapshot");
                oLog.error("Your snapshot has *NOT* been taken; please try again");
                
                return;
            }
            
            // Defer running the usage daemon until the next scheduled time if
            // the environment state is not conducive to running.
            if (oAgentEnvStatus == null || ! oAgentEnvStatus.isStatusGood())
            {
                oLog.debug("Usage Daemon skipping execution in this interval; environment status problem");
                
                return;
            }

            // Acquire a valid thread for the processing
            PRThread prtCurrent = mUsageRequestor.getThread("STANDARD");
            mUsageRequestor.updateLastAccess();
                    
            oLog.debug("Usage Daemon Starting");

            // take a forced snapshot of all requestors
            snapshotAllRequestors(prtCurrent, customSnapshotIdentifier);
                
            try
            {
                prtCurrent.getDatabase().commit();
            }
            catch (DatabaseException dbEx)
            {
                oLog.error("Unable to save usage data to the database; verify that the table for Log-Usage has the correct schema");
    
                Throwable thrHandle = dbEx;
                int nFailureReason = 1;
    
                while(thrHandle != null)
                {
                                     oLog.error("Usage Failure Reason " + nFailureReason + ": " + thrHandle.getMessage());
    
                	if(thrHandle instanceof SQLException)
                	{
                		thrHandle = ((SQLException)thrHandle).getNextException();
                	}
                	else if(thrHandle instanceof DatabaseException)
                	{
                		thrHandle = ((DatabaseException)thrHandle).getCause();
                	}
                	else
                	{
                		thrHandle = null;
                	}
                	nFailureReason++;
    
                	// Log the fact that the data is being discarded
                    oLog.error("Custom snapshot data discarded");
                }
            }
        }
        catch(Exception ex)
        {
            oLog.error("Received unhandled exception in Usage Daemon (" + ex.getClass().getName() + ") " + ex.getMessage(), ex);
        }
        finally
        {
            // Also runs after a failed lockAttempt. If requestor creation failed and left the
            // requestor null, this line throws.
            mUsageRequestor.lockRelease();
        }		
	}
}
