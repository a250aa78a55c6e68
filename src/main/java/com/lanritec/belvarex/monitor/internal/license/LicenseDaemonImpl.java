package com.lanritec.belvarex.monitor.internal.license;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.internal.etier.AsyncResource;
import com.lanritec.belvarex.monitor.external.license.LicenseDaemon;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.LUStatistic;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.util.RequestorIdMasker;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.database.LockManager;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.resadap.RAClientContainer;
import com.lanritec.belvarex.session.external.PRSessionProvider;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicenseDaemonImpl implements LicenseDaemon
{
	private static final String VERSION = ModuleVersion.register("$Id: LicenseDaemonImpl.java 202618 2016-07-08 20:40:12Z DevUser $");
	private static final LogHelper oLog = new LogHelper(LicenseDaemonImpl.class);
	/**
	 * Added to every computed sleep so each wake-up lands one minute after the tracker's interval
	 * end rather than exactly on it.
	 */
	private final static int ONE_MINUTE = (60 * 1000);

	// implement as singleton
	private static LicenseDaemonImpl gLicenseDaemon = new LicenseDaemonImpl();
	/**
	 * Returns the eagerly created single instance; the private constructor prevents any other
	 * instance.
	 */
	public static final LicenseDaemonImpl getInstance()
	{
		return gLicenseDaemon;
	}
	private LicenseDaemonImpl() 
	{
		mInvocationTracker = InvocationTrackerImpl.getInstance();
	}

	private final InvocationTrackerImpl mInvocationTracker;
	/**
	 * Makes initialize() run only once; shutdown() clears it so that a later initialize() starts a
	 * fresh cycle.
	 */
	private boolean bInitialized = false;
	/**
	 * Borrowed BATCH requestor that all snapshot work runs on; takeSnapshot() recreates it when it
	 * is null or destroyed.
	 */
	private IPRRequestor mLicenseRequestor = null;
	/**
	 * Set only on the web-tier path, so shutdown() interrupts a thread only there.
	 */
	private Thread mThread = null;
	/**
	 * Volatile because shutdown() writes it from one thread while the daemon loop in run() reads
	 * it on another.
	 */
	private volatile boolean mShutdown = false;
	/**
	 * Reused parameter map for the resource-adapter call; it is cleared and refilled before each
	 * scheduling.
	 */
	private HashMap mParams = new HashMap();

	/**
	 * Daily watermark, starting at zero, so the first callback always runs the daily checks; each
	 * time it is passed it is advanced from its own previous value.
	 */
	public long mNextDayStart;

	void initialize()
	{
		if(!bInitialized)
		{
			if(oLog.isDebugEnabled())
			{
				oLog.info("License daemon for the first time...");
			}
			// The flag is set before scheduling, so a PRRuntimeException thrown below still leaves
			// initialization marked as done.
			bInitialized = true;
			mShutdown = false;

			if (mInvocationTracker.isTracking())
			{
				// The requestor is created before either tier branch, because both reach
				// takeSnapshot(), which runs on it.
				createLicenseRequestor();
				oLog.debug("License Tracking Daemon Enabled");
				if (PRSessionProvider.bWebTier)
				{
					// web-tier implementation of licensing uses a separate thread
					if(oLog.isInfoEnabled())
					{
						oLog.info("BelvaRex LicenseDaemon initialized in web-tier.");
					}
					// The no-argument run() of this object becomes the thread body.
					mThread = new Thread(this);
		
					mThread.setDaemon(true);
					// Priority 3 sits below the JVM's normal priority of 5, so snapshots yield to
					// request threads.
					mThread.setPriority(3);
					mThread.setName("BelvaRex LicenseDaemon");
					mThread.start();
					
				}
				else
				{
					// e-tier implementation will need to be based on RA execution
					if(oLog.isInfoEnabled())
					{
						oLog.info("BelvaRex LicenseDaemon initialized in e-tier.");
					}

					// init parms
					long curtime = System.currentTimeMillis();
					long intervalEnd = mInvocationTracker.getIntervalEnd(curtime);
					// Example: if the interval ends 90000 ms from now, the sleep is 90000 + 60000
					// = 150000 ms.
					long licenseDaemonSleep = (intervalEnd - curtime) + ONE_MINUTE;
					mParams.clear();
					mParams.put("ClientID", "LicenseDaemon");
					// Integer division truncates, so 150999 ms becomes a 150-second delay.
					mParams.put("ExecutionDelay", new Long(licenseDaemonSleep / 1000)); // ms -> sec
					try
					{
						// Checked failures are wrapped as unchecked so initialize() need not
						// declare PRException.
						PREngineProvider.getSession().static_BatchUtils().callRAClient(AsyncResource.LICENSE_DAEMON, "Execute", mParams);
					}
					catch (PRException ex)
					{
						throw(new PRRuntimeException(ex));
					}

					//-------------------------------------------------------------------------------
					// e-tier implementation takes over at incoming RA call to run()
					//-------------------------------------------------------------------------------
				}
			}
			else
			{
				oLog.warnForced(">>> License Tracking is NOT enabled on this system!");
			}
		}
		else
		{
			oLog.info("License Daemon: skipping duplicate initialization.");
		}
	}

	void shutdown()
	{
		// The flag is set first so that a loop woken by the interrupt below exits instead of
		// snapshotting again.
		mShutdown = true;
		// The final snapshot runs on the caller's thread and may recreate the requestor if it was
		// destroyed.
		takeSnapshot();
		
		//reset initialized flag
		bInitialized = false;
		
		// only kill thread in web-tier case
        if (mThread != null)
        {
        	mThread.interrupt();
        }
		
	}

	private void createLicenseRequestor()
	{
		// Saves the caller's thread context so the finally block can restore it after the borrowed
		// requestor's thread is set up.
		PRThread oldThread = ThreadContainer.get();
		try
		{
			mLicenseRequestor = (IPRRequestor) PREngineProvider.getSession().borrowRequestor("BATCH");
			if(mLicenseRequestor == null)
			{
				// With no requestor available the field stays null, but the finally block still
				// cleans up and restores context.
				return;
			}
			// Integer.MAX_VALUE keeps this requestor from being deleted after idle time.
			mLicenseRequestor.setDeleteTimeout(Integer.MAX_VALUE);
			mLicenseRequestor.setClientIPAddress("(License Daemon)");
			mLicenseRequestor.setLastInputForDiagnostic("(License Daemon)");
			PRThread prtRef = mLicenseRequestor.getOrCreateThread("STANDARD");
			((IPRThread) prtRef).setInferenceEngineEnabled(false);
			mLicenseRequestor.setProcessingThread(prtRef);
			if(oLog.isDebugEnabled())
			{
				oLog.debug("License Requestor ID: " + mLicenseRequestor.getId());
			}

			// ensure requestor lasts for ever
			mLicenseRequestor.setPublicTermination(false);
			if(oLog.isDebugEnabled())
			{
				oLog.debug("License Daemon RuleSet List: " + ((IAuthorization)prtRef.getAuthorization()).getRuleSets().toString());
			}
		}
		finally
		{
			try
			{
				// A cleanup failure is only logged, so it never stops the thread context from
				// being restored.
				RAClientContainer.cleanup();
			}
			catch (Exception ex)
			{
				oLog.error("Error cleaning up RAClient while initializing License Daemon", ex);
			}
	        // Clears the container when the caller had no thread, rather than leaving the borrowed
	        // requestor's thread installed.
	        if(oldThread == null)
	        {
	            ThreadContainer.clear();
	        }
	        else
	        {
	            ThreadContainer.put(oldThread);
	        }
		}
	}
	/////////////////////////////////////////
	//
	// Runnable interface
	//
	/////////////////////////////////////////

	@Override
	public void run()
	{
		boolean loop = true;

		if(oLog.isInfoEnabled())
		{
			oLog.info("BelvaRex LicenseDaemon running.");
		}

		// If tracking is off, returns before the requestor ID is put into the log context, so the
		// finally block is not needed.
		if ( !mInvocationTracker.isTracking() )
		{
			oLog.debug("License Tracking Daemon is Terminating");
			return;      
		}
		   
		try
		{
			if(mLicenseRequestor != null)
			{
				// The masked requestor ID is tagged on log lines from this run and removed in the
				// finally block.
				LogContext.put("RequestorId", new RequestorIdMasker().mask(mLicenseRequestor.getId()));
			}

			// In the web tier the loop repeats until shutdown or until tracking is disabled; in
			// the e-tier it makes one pass and reschedules itself.
			while(loop)
			{
				try
				{
					// web-tier implementation waits for itself
					if (PRSessionProvider.bWebTier)
					{
						long curtime = System.currentTimeMillis();
						long intervalEnd = mInvocationTracker.getIntervalEnd(curtime);
						long licenseDaemonSleep = (intervalEnd - curtime) + ONE_MINUTE;
						if(oLog.isInfoEnabled())
						{
							oLog.info("BelvaRex LicenseDaemon sleeping for " + licenseDaemonSleep + " ms.");
						}
						// An interrupt from shutdown() ends the sleep early; the catch below falls
						// through to the mShutdown check.
						Thread.sleep( licenseDaemonSleep );
					}
				}
				catch(InterruptedException iEx)
				{
					// we were just woken up to shutdown...
					System.out.println("License Daemon interrupted; waking up early: " + iEx.getMessage());
				}
				if(mShutdown)
				{
					loop = false;
					return;
				}

				// Snapshot and interval processing run after every wake-up, whether the thread
				// woke on schedule or early.
				takeSnapshot();

				// Tracking is checked again after the snapshot, so disabling it stops both tiers
				// without rescheduling.
				if(!InvocationTrackerImpl.getInstance().isTracking()){
					oLog.infoForced("LicenseDaemon exiting - license tracking has been disabled");
					loop = false;
					return;
				}

				if (!PRSessionProvider.bWebTier)
				{
					// The delay is recomputed from the current time, so time spent on the snapshot
					// does not push the next run past the interval end plus one minute.
					if(!mShutdown)
					{

						//  set up delay until next interval
						long curtime = System.currentTimeMillis();
						long intervalEnd = mInvocationTracker.getIntervalEnd(curtime);
						long licenseDaemonSleep = (intervalEnd - curtime) + ONE_MINUTE;
						mParams.clear();
						mParams.put("ClientID", "LicenseDaemon");
						mParams.put("ExecutionDelay", new Long(licenseDaemonSleep / 1000)); // ms -> sec

						if(oLog.isInfoEnabled())
						{
							oLog.info("BelvaRex LicenseDaemon sleeping for " + licenseDaemonSleep + " ms.");
						}
						try
						{
							PREngineProvider.getSession().static_BatchUtils().callRAClient(AsyncResource.LICENSE_DAEMON, "Execute", mParams);
						}
						catch (PRException ex)
						{
							throw(new PRRuntimeException(ex));
						}
					}
					// Ends the e-tier pass; the next run() comes from the resource-adapter call
					// scheduled just above.
					loop = false;
				}
			}
		}
		finally
		{
			try
			{
				// Runs on every exit path, including the returns for shutdown or disabled
				// tracking.
				RAClientContainer.cleanup();
			}
			catch (Exception ex)
			{
				oLog.error("Error cleaning up RAClient while terminating License Daemon", ex);
			}
			LogContext.remove("RequestorId");
		}
	}
	   
	private void takeSnapshot()
	{
		// Our snapshot schedule is handled here.
		if(mLicenseRequestor == null  || mLicenseRequestor.isDestroyed())
		{
			// Also covers the case where shutdown() is called before any requestor exists.
			createLicenseRequestor();
		}

		// Passes this object as the callback to be run with mLicenseRequestor locked.
		PREngineProvider.getSession().doWithRequestorLocked(mLicenseRequestor, 0, -1L, null, null, null, null, this);
	}
	
	@Override
	public Object run(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo)
	{
		// abort if we should have terminated!
		if ( !mInvocationTracker.isTracking() )
			{
		   return(null);
			}

		// else we are NOT terminating
		IPRThread theThread = (IPRThread) mLicenseRequestor.getThread("STANDARD");
		// Installs the requestor's STANDARD thread as the current thread context for the database
		// and activity calls below.
		ThreadContainer.put(theThread);

		IPAL palData = (IPAL)mLicenseRequestor.getPAL();

		PALDuration palRequestTime = (PALDuration) palData.getStatVal(PREngineProvider.getMon().getPALStatFinder().getTotalRequestTime());

		//
		// capture a PAL snapshot...
		//
			LUStatistic luStat = mLicenseRequestor.getMonRequestorState().getPalSnap();
		// The previous PAL snapshot goes back to the factory before it is replaced with the
		// current one.
		if (luStat != null)
		{
			PREngineProvider.getMon().getLUStatisticFactory().release(mLicenseRequestor.getMonRequestorState().getPalSnap());
		}
		mLicenseRequestor.getMonRequestorState().setPalSnap(palData.getLUStatistic());

		//
		// TIme the this request
		//
		palRequestTime.startTiming();

		((IPAL)mLicenseRequestor.getPAL()).newInteraction();

		// maintain access time (to prevent diagnostic termination)
		mLicenseRequestor.updateLastAccess();


		try
		{
			mLicenseRequestor.updateLastAccess();

			// make sure we log it
			InvocationTrackerImpl.getInstance().processIntervalEnd(theThread);

			// check if watermark has been 'passed'
			long currentTime = System.currentTimeMillis();
			// The daily steps run only after the watermark is passed, and each step still checks
			// the database for earlier completion.
			if (currentTime > mNextDayStart)
			{
				// run the usage aggregation procedure if it has not yet run for this day
				if (!isProcedureExecuted(currentTime))
				{
					callUsageAggregationStoredProcedure();
				}

				// if we haven't collected the static data for this interval, do it now
				if (!isStaticDataAlreadySent(theThread))
				{
					collectStaticLicenseInformation(theThread);
				}

				// Advances from the old watermark rather than from currentTime, so a stretch of
				// missed days is covered step by step on later callbacks.
				mNextDayStart = mInvocationTracker.getNextDayStart(mNextDayStart);
			}

			oLog.debug("License Daemon done with this iteration.");
		}
		catch (Exception ex)
		{
			// Any exception here is logged and the callback still returns null, so one failed pass
			// does not stop later snapshots.
			oLog.error("Received unhandled exception in License Daemon: " + ex.toString(), ex);
		}
		finally
		{
			// Clears the requestor's trace list and stops timing even after an exception.
			mLicenseRequestor.clearTraceList();
			//
			// stop timing
			//
			if(palRequestTime != null)
			{
				palRequestTime.stopTiming();
			}
		}

		return(null);
	}

	/**
	 * Tries to acquire the shared "daily usage rollup" lock. If the lock is acquired,
	 * calls the usage aggregation stored procedure and then releases the lock;
	 * otherwise returns without calling it.
	 */
	void callUsageAggregationStoredProcedure()
	{
		//getting the preemptive lock for the usage aggregation
		IPRThread theThread = (IPRThread) mLicenseRequestor.getThread("STANDARD");
		ThreadContainer.put(theThread);
		boolean lock = false;
		LockManager lockManager = theThread.getDatabase().getLockManager();
		try
		{
			// The procedure runs only if this call returns true; a DatabaseException leaves lock
			// false and the procedure is skipped.
			lock=lockManager.lock("daily usage rollup",false );
		} catch (DatabaseException e)
		{
			oLog.error("lock already acquired in License Daemon:"+e);
		}
		if (lock)
		{
				try
				{
					//calling the usage aggregation procedure
					EngineDatabase db = (EngineDatabase) theThread.getDatabase();
					// A procedure failure is only logged, and the lock is still released below.
					db.callAggregateUsageSP();
				} catch (DatabaseException e)
				{
				oLog.error("problem while running the procedure in License Daemon:"+e);
				}
			try
			{
				//unlocking the lock after procedure run
				lockManager.unlock( "daily usage rollup", true);
			} catch (DatabaseException e)
			{
				oLog.error("problem while release the lock in License Daemon:"+e);
			}
		}

	}
	
	/*
	 * get the maximum pyPeriodAsOf value to tell whether the procedure has executed successfully before 
	 * current time
	 */
	boolean isProcedureExecuted(long aTime)
	{
		IPRThread theThread = (IPRThread) mLicenseRequestor.getThread("STANDARD");
		ThreadContainer.put(theThread);
		boolean exectuionStatus = false;
		try
		{
			Database db = theThread.getDatabase();
			String sClassName = "Log-License-Usage-Summary";
			// Open the specified class.
			ClassDefinition oClassDef = PREngineProvider.getData().getClass(sClassName);
			if (oClassDef == null)
			{
				oLog.error("Cannot open the requested instance: class " + sClassName + " does not exist.");
				// Thrown to the outer generic catch, which makes the method return false.
				throw(new BadClassDefinitionException(sClassName, "class " + sClassName + " does not exist"));
			}
			// The list page receives the query results under pxResults.
			ClipboardPage page = theThread.createPage("Code-Pega-List","");
			page.putString("pyObjClass",sClassName);

			try
			{
				DatabaseTable oClassTableName = PREngineProvider.getData().getClassMap().getTableName(oClassDef.getName(), (EngineDatabase) db);
				StringBuilder query = StringBuilderFactory.acquire(8192);
				// A single aggregate row holds the latest period the aggregation has covered.
				query.append("select ").append("max(pyPeriodAsOf) as \"pyPeriodAsOf\"");
				query.append(" from ").append(oClassTableName.getFullyQualifiedTableName());
				db.executeRDB(StringBuilderFactory.exchangeForString(query), page);

				ClipboardProperty results = page.getProperty("pxResults(1)");
				// Reads the first and only result row.
				ClipboardPage resultsPage = results.getPageValue();
				ClipboardProperty pyPeriodAsOf = resultsPage.getProperty("pyPeriodAsOf");
				String strPeriodAsOf = pyPeriodAsOf.getStringValue();
				// if the pyPeriodAsOf is null or empty return false else parse to long and compare
				if(strPeriodAsOf != null && !strPeriodAsOf.equals(""))
				{
					// parsing the date in which the procedure executed last time
					//and adding one day to it.
					long periodAsOf = mInvocationTracker.getNextDayStart(PRDateFormat.parseIDTtoLong(strPeriodAsOf));
					if(periodAsOf < aTime)
					{
						exectuionStatus = false;
					}
					else
					{
						exectuionStatus = true;
					}
				}
				else
				{
					exectuionStatus =false;
				}
			}
			catch(DatabaseException ex)
			{
				oLog.error("There was a problem opening a database instance (class: " + sClassName + "): " + ex.getMessage(), ex);
				// Rethrown to the outer handler, which logs it again and leaves the result false.
				throw(ex);
			}
		}
		catch(DatabaseException e)
		{
			oLog.error("Error while getting pyPeriodAsOf in License Daemon", e);
		}
		catch(Exception ex)
		{
			oLog.error("Received unhandled exception getting procedure execution status in License Daemon", ex);
		}
		// False on any error, so the caller then tries the aggregation, which its lock still
		// guards.
		return exectuionStatus;
	}
	

	/**
	 * This method checks if the static data is already collected and stored onto database.
	 * 
	 * @param aThread PRThread object
	 * @return      true :- if static data is already collected.
	 * 				false; - if static data is not already collected 
	 */
	boolean isStaticDataAlreadySent(IPRThread aThread)
	{
		boolean executionStatus = false;

		try
		{
			// if there is no record, there has been no attempt for data collection so far
			if(!isRecordExists(aThread, "LOG-LICENSE-STATICDATA", "LICENSE_DAEMON"))
			{
				return false;
			}

			StringMap keys = new HashStringMap();
			keys.putString("pxObjClass", "LOG-LICENSE-STATICDATA");
			keys.putString("pxOperator", "LICENSE_DAEMON");

			// Loads the daemon's static-data record through the same class and operator keys used
			// in the existence check.
			ClipboardPage clipboardPage = aThread.getDatabase().open(keys, true);
			String lastRunDate = clipboardPage.getString("pyLastRunDateAsString");
			// Today's date as a GMT day string, in the same yyyy-MM-dd form as the stored run
			// date.
			String currentDate = aThread.getDateTimeUtils().currentDate("yyyy-MM-dd","GMT");

			// Both strings are parsed with this one formatter, so only their calendar days are
			// compared.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

			Date formattedLastRunDate = simpleDateFormat.parse(lastRunDate);
			Date formattedCurrentDate = simpleDateFormat.parse(currentDate);

			// A stored date equal to or later than today counts as already sent; an earlier day
			// gives a negative comparison and false.
			if(formattedLastRunDate.compareTo(formattedCurrentDate) >= 0)
			{
				executionStatus = true;
				oLog.info("Static Licensing Data already got captured for this day.");
			}
			else if(formattedLastRunDate.compareTo(formattedCurrentDate) < 0)
			{
				executionStatus = false;
				oLog.info("Static Licensing data does not run on current day.");
			}

		}
		catch (DatabaseException dbe)
		{
			oLog.error("An error occured while fetchig the static license log record. Exception: " + dbe.getMessage());
		}
		catch (ParseException pe)
		{
			oLog.error("An error occured while parsing the date. Exception: " + pe.getMessage());
		}
		catch (Exception e)
		{
			oLog.error("An internal error occured while processing. Exception: " + e.getMessage());
		}
		
		// Parse, database or other errors leave this false, so collection is attempted again,
		// guarded by its own lock.
		return executionStatus;
	}


	/**
	 * This method checks if the record already exists in the database or not.
	 * 
	 * @param aThread
	 * @param ObjClass
	 * @param key value of the first key property
	 * @return status of record exists or not
	 */
	private boolean isRecordExists(IPRThread aThread, String ObjClass, String key)
	{
		// An unknown class gives false without a database lookup.
		ClassDefinition classDef = aThread.getDatabase().getClassDef(ObjClass);
		
		if(classDef != null)
		{
			StringMap keys = new HashStringMap();    
			keys.putString("pxObjClass", ObjClass);
			List<String> keyList = classDef.getKeyPropertyList();
			// Only the first key property is set, so the lookup matches on that one key value.
			keys.putString(keyList.get(0), key);
			
			try
			{
				String handle = aThread.getDatabase().findHandle(keys);
				
	            // A null or empty handle means no stored instance matches the keys.
	            if (handle == null || "".equals(handle))
	            {
	            	return false;
	            }
	            
				return true;
			}
			catch (DatabaseException e)
			{
				// A lookup error is logged and falls through to return false.
				oLog.error("An error occurred while getting the handle for static license log record" + e.getMessage()); 
			}
		}
		
		return false;
	}

	/**
	 * Gets license related information by invoking pzCollectLicenseInformation activity.
	 * 
	 * @param aThread PRThread object
	 */
	void collectStaticLicenseInformation(IPRThread aThread)
	{
		oLog.debug("**** collectStaticLicenseInformation started **** Start Time  :: " + new Date().toString() );
		String lockKey = "UNIQUE_KEY_FOR_STATIC_LICENSE_INFO";
		
		IExecutable newExecutable = null ;		
		// mark the requestor as authenticated before obtaining the executable that runs the activity
		aThread.getRequestor().getAuthentication().setUserAuthenticated(true);
		newExecutable =  PREngineProvider.getSession().getExecutableInstance(aThread);				
				
		// if lock acquired
		LockManager lockManager = aThread.getDatabase().getLockManager();
		boolean lockAcquired = false;
		try
		{
			// The named lock keeps a single holder collecting static data at a time; an exception
			// leaves lockAcquired false.
			lockAcquired = lockManager.lock(lockKey, false, null);
		}
		catch(DatabaseException dbe)
		{
			oLog.debug("An exception occured while acquiring the lock. Current Time. Exception : " + dbe.getMessage());
		}

		if(lockAcquired)
		{
			oLog.info("Lock Acquired by License Daemon in the node " +  newExecutable.getNodeURL() + " Current Time  :: " + new Date().toString());
			StringMap keys = new HashStringMap();
			// Together these three keys select the activity rule by its rule class, activity name
			// and applies-to class.
			keys.put("pxObjClass", "Rule-Obj-Activity");
			keys.put("pyActivityName", "pzCollectLicenseInformation");
			keys.put("pyClassName", "@baseclass");

			try
			{
				// The activity runs on a new page with an empty parameter page; its failure is
				// logged, and the pop and unlock below still run.
				newExecutable.doActivity(keys,
                        				 newExecutable.createPage("@baseclass", "primaryLicensePage"),
                        				 new ParameterPage());
			}
			catch(Exception e)
			{
				oLog.error("An exception occured while ivoking the pzCollcetLicenseInformation. Exception :" + e.getMessage());
			}
			finally
			{
				if (newExecutable != null)
				{
					// Pops the executable before the lock is released.
					newExecutable.pop();					
				}
				try
				{
					lockManager.unlock(lockKey, true);
				}
				catch(DatabaseException dbe)
				{
					oLog.error("An exception occured while releasing the Static license info lock" + newExecutable.getNodeURL() + " Current Time  :: " + new Date().toString());
				}
			}
		}
		else
		{
			// Another holder has the lock, so this pass collects nothing; a later daily pass
			// checks the stored run date again.
			oLog.info("Static licensing Lock was already acquired by another requestor. Current Node :: " + newExecutable.getNodeURL()   +  "  Current Time  :: " + new Date().toString());
		}

		oLog.debug("**** collectStaticLicenseInformation end **** End Time  :: " + new Date().toString() );
	}
}
