/*
 * Base for archival services that process work in batches with a bounded number of concurrent
 * requestors. Construction and each start read the limits from subclass hooks and create a
 * semaphore with one permit per requestor. A worker takes a permit with waitForRequestor and
 * returns it with releaseRequestor, and waitForAllBatchesToFinish polls until every permit is
 * back. The start and stop hooks time the run, and isSystemInvalid and processInterrupt let a
 * subclass decide whether to go on. The copier queue is a process-wide singleton shared by all
 * services.
 */
package com.lanritec.platform.datastoreexecutor.archivebroker.internal;

import com.google.common.base.Predicate;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRInterruptedException;
import com.lanritec.belvarex.pub.PollForUpdate;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.datastore.ConfigurationException;
import com.lanritec.platform.datastoreexecutor.archivebroker.ArchiverSettings;
import com.lanritec.platform.datastoreexecutor.crawler.internal.CaseAssociationsProvider;
import com.lanritec.platform.datastoreexecutor.crawler.internal.dao.DataRetentionPolicyDAO;
import com.lanritec.platform.datastoreexecutor.crawler.internal.model.CaseHierarchy;
import com.lanritec.platform.logicaldatastore.databroker.internal.DataBroker;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Each unit of work that happens in archival within the archiver (crawling, indexing, etc) is run as a service.
 * This Abstract class provides common methods needed by all these units of work.
 * 
 */
 
public abstract class ArchiverService implements com.lanritec.belvarex.priv.logicaldatastore.archivebroker.DataBrokerService
{
	private static final String VERSION = ModuleVersion.register("$Id:$");	
	/**
	 * Default polling delay for waitForAllBatchesToFinish: 5 seconds converted to 5000
	 * milliseconds.
	 */
	protected static Long unitTime = TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS);
	
	protected LogHelper oLog;
	protected PRDataProviderForModules dataProvider;
	protected PRSessionProviderForModules sessionProvider;
	protected ArchiverSettings archiverSettings;  
	protected SearchHelper searchHelper;
	protected DataBroker dataBroker;		
	/**
	 * Counts free requestor slots and starts at maxNumberOfRequestors, so the number of permits
	 * taken equals the number of batches in flight.
	 */
	protected Semaphore requestorAvailable;	
	protected ArchiveValidator archiveValidator;
		
	protected int maxNumberOfRequestors;		
	protected int maxRecordsToProcess;
	protected int maxBatchSize;        	
	protected long serviceStartTime;
	protected boolean forcedLogging;
	
	public ArchiverService(PRDataProviderForModules dataProvider, PRSessionProviderForModules sessionProvider, ArchiverSettings archiverSettings, SearchHelper searchHelper, DataBroker dataBroker, ArchiveValidator archiveValidator)
	{
		this.dataProvider = dataProvider;
		this.sessionProvider = sessionProvider;
		this.archiverSettings = archiverSettings;
		this.searchHelper = searchHelper;
		this.dataBroker = dataBroker;
		this.archiveValidator = archiveValidator;
		// The logger name and, through initialize, the batch limits come from abstract hooks that
		// are called during base construction, before any subclass constructor body has run.
		this.oLog = new LogHelper(getLogger());
		initialize();		
	}
	
	public void releaseRequestor()
	{
		// Returns a permit taken by waitForRequestor; each worker that took one must call this, or
		// waitForAllBatchesToFinish never sees the full count.
		requestorAvailable.release();		
	}
	
	public DataRetentionPolicyDAO getDataRetentionPolicyDAO()
	{
	  return DataRetentionPolicyDAO.get();
	}

	public CaseAssociationsProvider getCaseAssociationsProvider()
	{
	  // A new provider is built on each call, wrapping the same data provider.
	  return new CaseAssociationsProvider(getDataProvider());
	}

	public CaseHierarchy getCaseHierarchy(String className)
	{
	  CaseAssociationsProvider cap = getCaseAssociationsProvider();
	  return cap.getCaseHierarchy(className);
	}	

        public PRDataProviderForModules getDataProvider() {
            return dataProvider;
        }

        public SearchHelper getSearchHelper() {
            return searchHelper;
        }

        public ArchiverSettings getArchiverSettings() {
            return archiverSettings;
        }

	
    /**
     * Caps the next chunk at what remains: total 250, executed 200 and batch 100 give a difference
     * of 50, so 50 is returned; with executed 100 the difference of 150 exceeds the batch, so 100
     * is returned.
     */
    public int getRecordsToUpdate(int total, int executed, int batch) 
    {
        int difference = (total - executed);
        return ((difference > batch) ? batch : difference);
    }		   

  protected void initialize()
  {
    // capture time when service started (used for reporting)
    this.serviceStartTime = System.currentTimeMillis();

    // The limits are read again on every initialize, so settings changed between runs take effect
    // at the next start.
    this.maxNumberOfRequestors = getMaxBatchRequestors();
    this.maxRecordsToProcess = getMaxRecordsToProcess();
    this.maxBatchSize = getMaxBatchSize();  

    // default a semaphore object to permit a max number of threads
    this.requestorAvailable = new Semaphore(maxNumberOfRequestors); 

    // use forced logging when enabled in the archiver settings
    this.forcedLogging = (archiverSettings.useForcedLoggingEnabled());
  }

	
	protected void runStartServiceTasks()
	{		
		// Running initialize again resets serviceStartTime for the duration logged at stop and
		// replaces the semaphore with a full one, dropping permit counts from any earlier run.
		initialize();
		if (oLog.isDebugEnabled())
		{
		        oLog.debug("Settings - max requestors [%d], max records to process [%d], max batch size [%d], forced logging [%s]", maxNumberOfRequestors, maxRecordsToProcess, maxBatchSize, forcedLogging);				
		}
	}
	
	
	protected void runStopServiceTasks()
	{
                // Elapsed time is measured from the last initialize, which is either the
                // constructor or the latest runStartServiceTasks.
                oLog.infoForced(String.format("Time taken for %s task to complete: %s(ms)", this.getClass().getSimpleName(), (System.currentTimeMillis() - serviceStartTime)));
	}
	
	
  protected void waitForRequestor()
  {      
    boolean isAvailable = false;
    // Each try waits up to one minute, and a timeout simply retries, so the caller blocks for as
    // long as all requestors stay busy.
    while (!isAvailable)
    {
      try
      {
        // wait up to a minute to acquire a requestor
        isAvailable = requestorAvailable.tryAcquire(1, TimeUnit.MINUTES);
      }
      catch (InterruptedException e)
      {
         oLog.error("%s is interrupted, not waiting for requestor",e,this.getClass().getSimpleName());
         // On interruption the loop ends without holding a permit, and the caller carries on as if
         // one had been granted.
         isAvailable = true;
      }
      
    }
  }
  
  protected void waitForAllBatchesToFinish()
  {
    waitForAllBatchesToFinish(unitTime);
  }
  
  protected void waitForAllBatchesToFinish(Long delay)
  {
    oLog.debug("%s - waiting for all batch activities to complete", this.getClass().getSimpleName());

    // wait for all threads to be back in the requestors queue (means activities are complete)
    PollForUpdate<Boolean> checkAllBatchesFinishedUpdate = null;

    // The callback returns true once every permit is free and null while any batch still holds
    // one; the result of execute is only logged.
    checkAllBatchesFinishedUpdate = new PollForUpdate<Boolean>(
        () -> {
          oLog.debug("%s - available requestors [%d], expecting [%d]", this.getClass().getSimpleName(), requestorAvailable.availablePermits(), maxNumberOfRequestors);

          if (requestorAvailable.availablePermits() >= maxNumberOfRequestors)
          {
            // A count above the maximum is still treated as finished, and a warning is logged.
            if (requestorAvailable.availablePermits() > maxNumberOfRequestors)
            {
              oLog.warn("%s - there are more available requestors [%d] than expected [%d], batch activities are complete", this.getClass().getSimpleName(),
                  requestorAvailable.availablePermits(), maxNumberOfRequestors);
            }
            return true;
          }
          else
          {
            return null;
          }
        },
        (Predicate) new TimeInterval(), 
        delay );

    Boolean batchFinished = checkAllBatchesFinishedUpdate.execute();
    oLog.debug(String.format("%s - all batches have finished with status %s", this.getClass().getSimpleName(), batchFinished));
  }	
  
	protected ArchiveQueueProcessor getArchiveQueueProcessor()
	{
		// The processor is a static singleton, so every service shares one copier queue.
		return ArchiveQueueProcessor.getInstance();
	}
	
	/**
	 * Obtain the logger name (used in services)
	 */
	
	protected abstract String getLogger();
	
	
  protected abstract int getMaxBatchRequestors();
	
	protected abstract int getMaxRecordsToProcess();
	
	protected abstract int getMaxBatchSize();
	
  protected boolean processInterrupt()
  {
    try
    {            
      // ThreadContainer may hold no thread for the current context, and then there is nothing to
      // service and false is returned.
      IPRThread iPRThread = (IPRThread) ThreadContainer.get();
      if (iPRThread != null)
      {
        // A pending interrupt surfaces as PRInterruptedException, which the catch turns into true
        // so a caller can stop its loop.
        iPRThread.serviceInterrupts();
      }
      return false;
    }
    catch(PRInterruptedException ex)
    {
        oLog.warnForced("%s ended because an interrupt was detected", this.getClass().getSimpleName());
        return true;
    }
    
  }
  
  /**
   * Returns whether the service processes batches asynchronously (more than one requestor)
   */
   protected boolean isAsyncProcessing() { return maxNumberOfRequestors > 1; }
  
  protected boolean isSystemInvalid()
  {
    boolean isSystemInvalid = false;
    
    // The checks run in this order, and the first failure logs its reason and ends the chain; the
    // connection broker is validated only when all environment checks pass.
    if (!archiveValidator.isOnCloud())
    {
        oLog.warnForced("Skipping %s, as it is currently only supported on the cloud", this.getClass().getSimpleName());
        isSystemInvalid = true;
    }
    else if (!archiveValidator.isDatabaseTypeSupported())
    {
        oLog.warnForced("Skipping %s, as it currently supports only Postgres on the cloud", this.getClass().getSimpleName());
        isSystemInvalid = true;
    }
    else if (archiveValidator.isMT())
    {
        oLog.warnForced("Skipping %s, as it is not supported for MT usage", this.getClass().getSimpleName());
        isSystemInvalid = true;
    }
    else if (archiveValidator.isSearchAsServiceEnabled())
    {
        oLog.warnForced("Skipping %s, search as a service is enabled", this.getClass().getSimpleName());
        isSystemInvalid = true;
    }
    else if(!performValidateConnectionBroker())
    {
      isSystemInvalid = true;
    }   
    
    return isSystemInvalid;
  }
  
  
    /**
     *  Validates the connection broker before going forward with archival.
     *  Logs an error when the data store configuration was not found; other configuration errors are rethrown.
     *  
     * @return true if there is no issue with going forward. else false.
     */
    protected boolean performValidateConnectionBroker()
    {
        try {
            dataBroker.validateConnectionBroker();
            return true;
        } 
        catch(ConfigurationException Ex) {

            // Only a missing data store configuration, recognized by this message prefix, becomes
            // false; any other ConfigurationException propagates to the caller.
            if (Ex.getMessage().startsWith("The DataStoreConfiguration was not found for the DB Name"))
            {
                oLog.error("Unable to execute archival with any configuration that prevents the use of the new Connection Manager", Ex);
                return false;
            }
            else 
                throw Ex;
        }
    }
 
}
