package com.lanritec.belvarex.session.internal.async;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.internal.etier.AsyncResource;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.LUStatistic;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.RequestorIdMasker;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.resadap.RAClientContainer;
import com.lanritec.belvarex.session.external.PRSessionProvider;
import com.lanritec.belvarex.session.external.async.IPassivationDaemon;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * A class to perform background maintenance 
 * tasks
 */
public class PassivationDaemon
implements IPassivationDaemon
{

  private static final String VERSION = ModuleVersion.register(
          "$Id: PassivationDaemon.java 139595 2015-06-10 15:31:37Z devauthor $");

  private static final LogHelper oLog = new LogHelper(PassivationDaemon.class);

  //provide a custom masker to mask any RequestorId's
  private static final RequestorIdMasker mRequestorIdMasker = new RequestorIdMasker();

  /** singleton instance */
  private static PassivationDaemon gPassivationDaemon = new PassivationDaemon();

  /** initialized flag */
  private volatile boolean  mInitialized  = false;
  private volatile boolean mInitComplete = false;

  /** requestor used to run the passivation daemon */
  private IPRRequestor mPassivationRequestor = null;

  /** the thread this runs on for webtier environment */
  private Thread mThread = null;

  /** shutdown flag */
  private volatile boolean mShutdown = false;
  
  /** containing node */
  private PRNodeImpl  mNode = null;

  /** number of milliseconds in one second */
  private static final long ONE_SECOND = 1000L;

  /** sleep time between iterations */
  private long mSleepTime = 60;

  /** private constructor */
  private PassivationDaemon()
  {
  }

  /**
   * return the singleton
   */
  public static PassivationDaemon getInstance()
  {
    return gPassivationDaemon;
  }

  /**
   * set the shutdown variable to true so that the daemon thread ends 
   */
  public void shutdown()
  {
    mShutdown      = true;
    mInitialized   = false;
    if ( mThread != null )
    {
      mThread.interrupt();
    }
  } 

  /**
   * initialize - create the daemon thread and start it if it is a webtier installation
   * @param oNode
   */
  synchronized void initialize(PRNodeImpl oNode)
  {
    // Repeated calls after a successful initialize only log and return; shutdown clears this flag,
    // so the daemon can be initialized again afterwards.
    if ( !mInitialized )
    {
      // if webtier is true we start the daemon thread immediately.
      // if we are in the etier we will use the batch processing scaffolding to
      // simulate this thread.
      if ( oLog.isInfoEnabled() )
      {
        oLog.info("Initializing Passivation Daemon...");
      }

      //--------------------------------------------------
      // Save off reference to node and ...
      // ... mark as initialized 
      //--------------------------------------------------
      mNode          = oNode;
      // The flag is set before the settings read and requestor creation, so an exception from
      // either still leaves the daemon marked initialized and a retry is skipped.
      mInitialized   = true;
      //--------------------------------------------------
      // Get the passivation interval from configuration 
      //--------------------------------------------------
      mSleepTime = PREngineProvider.getExec().getSettings().getAsInt(
              "initialization/passivationinterval",                   // node
              60,                                                     // default: 60 seconds (once per minute)
              "Passivation Daemon Sleep Time",                        // user prompt message
              30,                                                     // minimum setting
              Integer.MAX_VALUE                                       // max setting
      ) * ONE_SECOND;                                                 // convert seconds to milliseconds
      //--------------------------------------------------
      // Mark as not shutdown 
      //--------------------------------------------------
      mShutdown      = false;

      // This runs before the web-tier thread starts, so run never sees a requestor that is still
      // being built; it can still be null if borrowing failed.
      createPassivationRequestor();
      // This is set even when the requestor could not be borrowed, so it means the attempt
      // finished, not that it succeeded.
      mInitComplete = true;

      //--------------------------------------------------
      // If we're in a webtier environment ...
      //--------------------------------------------------
      if (PRSessionProvider.bWebTier)
      {
          oLog.infoForced("BelvaRex Passivation Daemon initialized in web-tier.");
          // The thread runs this object's no-argument run method, which holds the object's monitor
          // for the whole life of the loop.
          mThread = new Thread(this);
          // make the thread a daemon thread so that it stops when the JVM stops,
          mThread.setDaemon(true);
          // run below normal priority
          mThread.setPriority(3);
          mThread.setName("BelvaRex PassivationDaemon");
          // Started only after every field is set, so the new thread sees the configured sleep
          // time and requestor.
          mThread.start();

      }	
      else
      {

          // we are in the etier, so we run the PassivationDaemon as a client of the batch processing mechanism.
          // to do this we simply want to call ourselves back to live on the external resource subsystem asynchronously.
          oLog.infoForced("BelvaRex PassivationDaemon initialized in e-tier.");
          
            HashMap hmParams = new HashMap();
            hmParams.put("ClientID", "PassivationDaemon");                   // The client ID we'll use to procure execution
            // The interval is stored in milliseconds but the batch mechanism takes seconds, so the
            // default 60000 ms is sent as 60; the setting's minimum of 30 keeps this at least 30.
            hmParams.put("ExecutionDelay", new Long(mSleepTime / ONE_SECOND));         // The delay between runs (in SECONDS)

      	    try {
                PREngineProvider.getSession().static_BatchUtils().callRAClient(AsyncResource.PASSIVATION_DAEMON, "Execute", hmParams);
                
              } catch (PRException ex) {
                // Wrapped because initialize declares no checked exceptions; the daemon then stays
                // marked initialized with no run scheduled.
                throw new PRRuntimeException(ex);
              }
            
      }
         
    }
    else
    {
      if ( oLog.isInfoEnabled() )
      {
        oLog.info("Passivation Daemon: skipping duplicate initialization.");
      }
    }
  }


  /**
   * Create passivation requestor - this requestor is used to identify which thread the passivation daemon will run under for the pal logging.
   */
  private void createPassivationRequestor()
  {
    // The borrowed requestor may rebind the current thread's context, so the previous binding is
    // saved and put back in the finally block.
    PRThread oldThread = ThreadContainer.get();
    
    try
    {          
        mPassivationRequestor = (IPRRequestor)
          PREngineProvider.getSession().borrowRequestor(
          new RequestDescriptor(
                                     PRRequestor.RequestorType.toEnum("BATCH"), 
                                      TenantIdentifier.oDefaultShared)
          );           
        if(mPassivationRequestor == null) {
          oLog.infoForced("Could not create batch requestor for passivation - please contact your system administrator.");        
          // Returning early still runs the finally block, so thread cleanup and restoring the
          // binding happen on this path too.
          return;
        }
        //----------------------------------------------
        // Set timeout ...
        //----------------------------------------------
        mPassivationRequestor.setDeleteTimeout(Integer.MAX_VALUE);
        //----------------------------------------------
        // identify the requestor as the passivation daemon
        //----------------------------------------------
        mPassivationRequestor.setClientIPAddress("(Passivation Daemon)");
        // Integer.MAX_VALUE as delete timeout keeps this long-lived requestor from being reclaimed
        // between runs.
        mPassivationRequestor.setLastInputForDiagnostic("(Passivation Daemon)");
        //----------------------------------------------
        // get or create the STANDARD thread
        //----------------------------------------------
        PRThread prtRef = mPassivationRequestor.getOrCreateThread("STANDARD");
        ((IPRThread) prtRef).disableClipboardDeclarativeProcessing();          

        // set the thread as the processing thread
        mPassivationRequestor.setProcessingThread(prtRef);          
        //----------------------------------------------
        // debug output requestor id
        //----------------------------------------------
        if ( oLog.isDebugEnabled() )
        {
          oLog.debug(StringUtils.concat(0, "Passivation Requestor ID: ",mRequestorIdMasker.mask(mPassivationRequestor.getId())));
        }
        //----------------------------------------------
        // set the requestor not be public
        //----------------------------------------------
        mPassivationRequestor.setPublicTermination(false);

        //----------------------------------------------
        // debug output the ruleset list
        //----------------------------------------------

        if ( oLog.isDebugEnabled() )
        {
          oLog.debug(StringUtils.concat(0, "Passivation Daemon RuleSet List: ",((IAuthorization)prtRef.getAuthorization()).getRuleSets().toString()));
        }
    }
    finally
    {
        // clean up any thread-level RAClient
        try
            {
                RAClientContainer.cleanup();
            }
            catch(Exception ex)
            {
                oLog.error("Error cleaning up RAClient while initializing Passivation Daemon", ex);
            }
        // restore the old requestor thread binding
        if ( oldThread == null )
        {
            // A caller with no prior binding must be left with none, not with the passivation
            // requestor's thread.
            ThreadContainer.clear();
        }
        else
        {
            ThreadContainer.put(oldThread);
        }
    }	

  }
  /**
   * run - the daemon thread is run as a regular requestor. this 
   *       method sleeps and peroidically calls doWithRequestorLocked
   */
  public synchronized  void run()
  {
    // This only logs; the loop still runs, and borrows the requestor again each cycle if
    // creation failed.
    if(!mInitComplete)
    {
      oLog.infoForced("Skipping run while PassivationDaemon is uninitialized");
    }
    if (oLog.isInfoEnabled())
    {
      oLog.info("BelvaRex PassivationDaemon running.");
    }

    // make sure we clean up the RAClient (and close associated buffers!)
    try
    {
        if(mPassivationRequestor != null)
        {
          LogContext.put("RequestorId",
                         mRequestorIdMasker.mask(mPassivationRequestor.getId()));
        }

        boolean loop = true;
        while ( loop )
        {
            //--------------------------------------------------
            // sleep , then invoke the passivation runnable 
            //--------------------------------------------------
            try
            {
                // In the e-tier there is no sleep here: the batch mechanism has already waited
                // ExecutionDelay seconds before calling back.
                if (PRSessionProvider.bWebTier)
                {
                    if ( oLog.isInfoEnabled() )
                    {
                      oLog.info(StringUtils.concat(0, "BelvaRex PassivationDaemon sleeping for ",mSleepTime," ms."));
                    }
                  Thread.sleep(mSleepTime);
                }
            }
            catch ( InterruptedException iEx)
            {
              //--------------------------------------------------
              // Note the interruption, go around the loop 
              //--------------------------------------------------
              System.out.println("Passivation Daemon interrupted; waking up early: " + iEx.getMessage());   
            }

            //--------------------------------------------------
            // exit if shutdown has been called 
            //--------------------------------------------------
            if (mShutdown)
            {
                loop = false;
                break;
            }

            // SKIP_SET_PROCESSING_THREAD is passed because createPassivationRequestor already made
            // STANDARD the processing thread; this object is the callback, reaching run with five
            // arguments.
            if (mPassivationRequestor == null)
            {
                createPassivationRequestor();
            }
            if (mPassivationRequestor != null)
            {
            PREngineProvider.getSession().doWithRequestorLocked(
                  mPassivationRequestor,
                  0, 
                  -1L, 
                  PRSessionProvider.SKIP_SET_PROCESSING_THREAD, 
                  null,
                  null,
                  null, 
                  this, 
                  mPassivationRequestor.getTenantIdentifier()
                  );
            }

            // in the etier, the next run is scheduled through the batch processing mechanism
            if (PRSessionProvider.bWebTier == false)
            {

                // If someone has shut us down, don't re-schedule us for another iteration 
                if (!mShutdown)
                {
                  // we are in the etier, so we run the PassivationDaemon as a client of the batch processing mechanism.
                  // to do this we simply want to call ourselves back to live on the external resource subsystem asynchronously.
                    HashMap hmParams = new HashMap();
                    hmParams.put("ClientID", "PassivationDaemon");                   // The client ID we'll use to procure execution
                    hmParams.put("ExecutionDelay", new Long(mSleepTime / ONE_SECOND));         // The delay between runs (in SECONDS)
                    
                    if (oLog.isInfoEnabled() )
                    {
                    	oLog.info(StringUtils.concat(0, "BelvaRex PassivationDaemon sleeping for ",mSleepTime," ms."));
                    } 	
                    try {
                      PREngineProvider.getSession().static_BatchUtils().callRAClient(AsyncResource.PASSIVATION_DAEMON, "Execute", hmParams);
                      
                    } catch (PRException ex) {
                      throw new PRRuntimeException(ex);
                    }
                    
                }


                // exit the loop; any further run is scheduled through the RAClient
                loop = false;
            }
        }

    }    
    finally
    {
        // clean up any thread-level RAClient
        try
        {
            // Runs on every exit, including exceptions from doWithRequestorLocked or the
            // reschedule.
            RAClientContainer.cleanup();
        }
        catch(Exception ex)
        {
            oLog.error("Error cleaning up RAClient while terminating Passivation Daemon", ex);
        }        
    }
  }

  /**
   * implements the runnable interface 
   * @param aRequestor
   * @param aBase1
   * @param aBase2
   * @param aInputs
   * @param aInfo
   * @return a null
   */
  public Object run(
    IPRRequestor aRequestor,
    Object aBase1,
    Object aBase2,
    Object[] aInputs,
    Map aInfo )
  {
    processPassivationQueue(aRequestor);
    return null;
  }

  /**
   * process the passivation queue
   * @param aRequestor
   */
  private void processPassivationQueue(IPRRequestor aRequestor)
  {

    // Uses the STANDARD thread made in createPassivationRequestor, whose declarative processing is
    // disabled.
    IPRThread theThread = (IPRThread)aRequestor.getThread("STANDARD");
    IPAL      palData       = (IPAL)aRequestor.getPAL();
    PALDuration palRequestTime  =
            (PALDuration)palData.getStatVal(PREngineProvider.getMon().getPALStatFinder().getTotalRequestTime());

    //-----------------------------------------------------------
    // release previous LUStatistic
    //-----------------------------------------------------------
    LUStatistic luStat = aRequestor.getMonRequestorState().getPalSnap();
    // Each pass releases the snapshot left by the previous pass back to its factory before storing
    // a new one, so each requestor holds only one.
    if ( luStat != null )
    {
      PREngineProvider.getMon().getLUStatisticFactory().release(luStat);
    }
    aRequestor.getMonRequestorState().setPalSnap(palData.getLUStatistic());
    try
    {
        /*-----------------------------------------------------*/
        /* Start the timer for pal                             */
        /*-----------------------------------------------------*/
        palRequestTime.startTiming();
        /*-----------------------------------------------------*/
        /*  Tell the PAL that we're about to start work        */
        /*-----------------------------------------------------*/
        ((IPAL) aRequestor.getPAL()).newInteraction();

        aRequestor.updateLastAccess();

        // Any Throwable from the node is reported to the health monitor and logged but not
        // rethrown, so one failed pass does not stop the daemon loop.
        mNode.processPassivationQueue(theThread);
    }
    catch (Throwable t)
    {
        PREngineProvider.getManagement().getHealthMonitorService().processCriticalError(t);
        oLog.error("Failed to process passivation queue: ", t);
    }
    finally
    {
       /*-----------------------------------------------------*/
       /* Mark that this is the end of our session for PAL    */
       /*-----------------------------------------------------*/
       if ( palRequestTime != null )
       {
           // Stopped in finally so the PAL request time always closes, even when processing fails.
           palRequestTime.stopTiming();
       }               

    }

  }

}
