package com.lanritec.belvarex.integration.engine.internal.services;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.integration.engine.external.services.ServiceRequestObject;
import com.lanritec.belvarex.integration.engine.external.services.ServiceRequestProcessor;
import com.lanritec.belvarex.integration.engine.internal.ServiceDeploymentUtils;
import com.lanritec.belvarex.integration.engine.internal.services.file.LogServiceFile;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRQueueManager;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.async.IBatchRequestorTask;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Builds service request queue items on the supplied thread, selects their queue class from the
 * request processor instance, and enqueues them, optionally starting execution at once.
 */
public class ServiceRequestProcessorImpl implements ServiceRequestProcessor
{
  private static final String VERSION =
    ModuleVersion.register("$Id: ServiceRequestProcessorImpl.java 151394 2015-08-31 18:40:50Z builduser $");

  private static final LogHelper oLog = 
    new LogHelper(ServiceRequestProcessorImpl.class);

  private PRThread mThread = null;

  public ServiceRequestProcessorImpl(PRThread aThread)
  { mThread = aThread; }

  /*
  * Creates a ServiceRequest Queue Item and adds it to the Queue for later processing by an agent.
  * @param aSRO        the ServiceRequestObject wrapper class
  * @param aExecuteNow also start execution immediately
  * @return the newly created Request ID associated with the Queue Item
  * @exception com.lanritec.belvarex.pub.PRException
  * used to indicate a general toolset error
  */
  public String queueServiceRequest(ServiceRequestObject aSRO, boolean aExecuteNow) throws PRException
  { 
    String RequestID = null;

    // Create the Queue Item
    ClipboardPage queueItem = createServiceRequest(aSRO);

    // Add the Queue Item to the queue
    RequestID = enqueue(aSRO, queueItem, aExecuteNow); 

    // Return the newly created RequestID to caller
    return RequestID;
  }

  public void addServiceItem(ServiceRequestObject aSRO, ClipboardPage aQueueItem) throws PRException
  {
    ClipboardPage QueueItemPage = aQueueItem;

    // The current batch size doubles as the insertion index, so with pyBatchSize 3 the new item
    // goes at position 3 and the size becomes 4; createServiceRequest starts the size at 1.
    int batchSize = QueueItemPage.getInteger("pyBatchSize");

    int position  = batchSize;
    if(oLog.isDebugEnabled())
      oLog.debug("Adding Service Request batch item " + position + " for service: " +
                  aSRO.getServiceType() + "|" +
                  aSRO.getServicePackage() + "|" +
                  aSRO.getServiceClass() + "|" +
                  aSRO.getServiceMethod());

    // Copy Requestor and Execution specific parameters into a newly crated QueueItem
    ClipboardPage BatchItemPage = mThread.createPage("System-Queue-ExecutionRequest-Service-", null);
    BatchItemPage.putString("pyActivityName", aSRO.getServiceActivity());
    BatchItemPage.putPage("pyRequestPrimaryPage", aSRO.getPrimaryPage());
    BatchItemPage.putString("pyPrimaryPageName", aSRO.getPrimaryPage().getName());
    BatchItemPage.putObject("pyRequestParameterPage", getParameterMap(aSRO.getParameterPage()));

    ClipboardProperty batchPages = QueueItemPage.getProperty("pyBatchPages");

    // Insertion must happen before the size is incremented, because the old size is the target
    // position.
    batchPages.add(position, BatchItemPage);

    QueueItemPage.getProperty("pyBatchSize").setValue(++batchSize);
     
  }

  /*
  * Creates a ServiceRequest Queue Item.
  * @param aSRO the ServiceRequestObject wrapper class
  * @return the newly created Queue Item page
  * @exception com.lanritec.belvarex.pub.PRException
  * used to indicate a general toolset error
  */
  public ClipboardPage createServiceRequest(ServiceRequestObject aSRO) throws PRException
  {
    ClipboardPage DARPPage = null;
    IPRRequestor requestor = (IPRRequestor) mThread.getRequestor();

    if(oLog.isDebugEnabled())
      oLog.debug("Creating Service Request for service: " +
                  aSRO.getServiceType() + "|" +
                  aSRO.getServicePackage() + "|" +
                  aSRO.getServiceClass() + "|" +
                  aSRO.getServiceMethod());

    // Create the page that represents the Queue Item
    ClipboardPage QueueItemPage = mThread.createPage("System-Queue-ExecutionRequest-Service-", null);

    // Get the ServiceRequestProcessor data-page instance
    String requestProcessor = aSRO.getRequestProcessorName();

    try
    {
      // Any lookup failure is rethrown as a PRException, and a null result is rejected just below,
      // so DARPPage is never null past this point.
      DARPPage = ServiceDeploymentUtils.getRequestProcessorPage(mThread, aSRO.getServicePackage(), requestProcessor);
    }
    catch(Exception e)
    {
      throw new PRException("Could not create service request, Data-Admin-RequestProcessor-Service lookup failed", e);
    }
    if(DARPPage == null)
    {
      throw new PRException("Could not create service request, Data-Admin-RequestProcessor-Service lookup for " +
                                aSRO.getServicePackage() + "|" + requestProcessor + " failed, the instance does not exist");
    }
    if(oLog.isDebugEnabled())
      oLog.debug("Using Request Processor: " + aSRO.getServicePackage() + "|" + requestProcessor);

    // Copy Requestor and Execution specific parameters into a newly crated QueueItem
    QueueItemPage.putString("pyServiceType", aSRO.getServiceType());
    QueueItemPage.putString("pyPackageName", aSRO.getServicePackage());
    QueueItemPage.putString("pyServiceClassName", aSRO.getServiceClass());
    QueueItemPage.putString("pyServiceMethodName", aSRO.getServiceMethod());
    QueueItemPage.putString("pyActivityClass", aSRO.getPrimaryPage().getClassName());
    QueueItemPage.putString("pyActivityName", aSRO.getServiceActivity());
    QueueItemPage.putPage("pyRequestPrimaryPage", aSRO.getPrimaryPage());
    QueueItemPage.putString("pyPrimaryPageName", aSRO.getPrimaryPage().getName());
    QueueItemPage.putObject("pyRequestParameterPage", getParameterMap(aSRO.getParameterPage()));
    QueueItemPage.putString("pyProcessorName", requestProcessor);
    QueueItemPage.putString("pyAccessGroup", requestor.getAuthorization().getDefaultAccessGroup());

    if(requestor.getAuthentication().isAuthenticated()) 
      QueueItemPage.putString("pyUserID", requestor.getAuthentication().getUserName()); 

    // A fresh item counts as a batch of one; enqueue relies on this value to choose between
    // running the item's own activity and running ProcessRequest on the queue class.
    QueueItemPage.getProperty("pyBatchSize").setValue(1);
    // Preset queue item details in accordance with Request Processor instance

    ClipboardProperty listProperty = DARPPage.getProperty("pyQueues");

    int size = listProperty.size();
    // A processor with no queues cannot route the item, so creation fails here rather than later
    // with an empty class name.
    if(size == 0)
    {
      String errorMessage = "The Request Processor instance: " + aSRO.getServicePackage() + '|' + DARPPage.getString("pyProcessorName") + " has no Queues defined";
      oLog.error(errorMessage);
      throw new PRException("Failed to instantiate RequestProcessor: " + errorMessage);
    }

    ClipboardPage queuePage = null;
    String QueueClassName = "";
    // for each queue on the processors "Queues" page
    for (int idx = 1; idx <= size; idx++) 
    {
      queuePage = listProperty.getPageValue(idx);
      QueueClassName = queuePage.getString("pyQueueClassName");
      // Entries with a null or empty class name are skipped entirely and never match.
      if (QueueClassName != null && !"".equals(QueueClassName)) 
      {
        String WhenConditionName = queuePage.getString("pyWhenToUseThisQueue");
        if (WhenConditionName != null && !"".equals(WhenConditionName)) 
        {
          boolean whenStatus = false;
          try
          {
            // The candidate class is set on the item before the When is evaluated, since the
            // condition is evaluated against QueueItemPage.
            QueueItemPage.putString("pxObjClass", QueueClassName);
            whenStatus = PREngineProvider.getExec().evaluateWhenWithNoExistingContext((IPRThread) mThread, aSRO.getParameterPage(), QueueItemPage, WhenConditionName);
          }
          catch (Exception ex)
          {
            String errorMessage = "Caught exception " + ex.toString() + " while evaluating 'When' condition " + QueueClassName + '.' + WhenConditionName;
            oLog.error(errorMessage);
            throw new PRException("Failed to initialize RequestProcessor, " + errorMessage, ex);
          }
          // if it returns true, we found the queue we should use
          if(whenStatus) 
            break; 
          else
          {
            // Otherwise, remove the value added to the QueueItemPage and loop again
            QueueItemPage.putString("pxObjClass", "System-Queue-ExecutionRequest-Service-");
            QueueClassName = "";
          } // end if property is set to true
        } else
        { // the When condition in the queue is null(no when condition), so this is the class we want to use
          QueueItemPage.putString("pxObjClass", QueueClassName);
          break;
        } // end if When condition in the queue is not null
      } // end if class name in the queue is not null
    } // end for each queue 
    // Empty here means no queue matched, either because all When conditions were false or because
    // every entry lacked a class name.
    if (QueueClassName.equals(""))
    {
      String errorMessage = "Failed to indenitfy Queue Class name";
      oLog.error(errorMessage);
      throw new PRException("Failed to instantiate RequestProcessor: " + errorMessage);
    }
    if(oLog.isDebugEnabled())
      oLog.debug("Adding Execution Request to the " + QueueClassName + " queue");

    /*Setting values for 'pyMaxAttempts','pyRetainOnFailure','pyRetainOnSuccess' Queue Item Properties as per Request Processor settings*/
    QueueItemPage.getProperty("pyMaxAttempts").setValue(DARPPage.getInteger("pyMaxAttempts"));
    QueueItemPage.getProperty("pyRetainOnFailure").setValue(DARPPage.getBoolean("pyRetainOnFailure"));
    QueueItemPage.getProperty("pyRetainOnSuccess").setValue(DARPPage.getBoolean("pyRetainOnSuccess"));

    return QueueItemPage;
  }

  /*
  * Set service specific properties.
  */
  public void setServiceSpecificProperties(ClipboardPage aPage, ClipboardPage aQueueItem) throws PRException
  {
    if(aQueueItem == null)
      throw new PRException("Queue Item does not exist");
   
    if(oLog.isDebugEnabled())
      oLog.debug("Setting service-specific properties");
    aQueueItem.putPage("pyServiceSpecific", aPage);
  }
  
  /*
  * Adds the Service Request to the queue for later processing by an agent.
  * @param aSRO the ServiceRequestObject wrapper class
  * @exception com.lanritec.belvarex.pub.PRException
  * used to indicate a general toolset error
  */  
  public String enqueue(ServiceRequestObject aSRO, ClipboardPage aQueueItem, boolean aExecuteNow) throws PRException
  {
    String RequestID = null;
    PRQueueManager QM = null;

    if(oLog.isDebugEnabled())
      oLog.debug("Queuing Service Request for service: " +
                  aSRO.getServiceType() + "|" +
                  aSRO.getServicePackage() + "|" +
                  aSRO.getServiceClass() + "|" +
                  aSRO.getServiceMethod());
    if(aQueueItem == null)
      throw new PRException("Queue Item does not exist");

    // The status is written before QM.enqueue, so the stored item already carries Immediate or
    // Scheduled.
    if (aExecuteNow)
      aQueueItem.putString("pyItemStatus", "Immediate");
    else
      aQueueItem.putString("pyItemStatus", "Scheduled");

    String QueueClassName = aQueueItem.getString("pxObjClass");


    // Get the Queue Manager from the current thread
    IPRThread theThread = (IPRThread) ThreadContainer.get();

    try
    {
      QM = theThread.getQueueManager();
    }
    catch(Exception ex)
    {
      String errorMessage = "Failed to get instance of Queue Manager";
      oLog.error(errorMessage);
      throw new PRException(errorMessage, ex);
    }

    try
    {
      // The returned ID is written both to the item and to the caller's parameter page as
      // pxQueueItemID, so that later activities can find the item.
      RequestID = QM.enqueue(aQueueItem, true);
      aQueueItem.putString("pyItemId", RequestID);
      aSRO.getParameterPage().putParamValue("pxQueueItemID", RequestID);
    }
    catch(Exception ex)
    {
      String errorMessage = "Failed to enqueue service request";
      oLog.error(errorMessage);
      throw new PRException(errorMessage, ex);
    }
    if(oLog.isDebugEnabled())
      oLog.debug("Successfully added Service Request with id:" + RequestID + " to the queue: " + QueueClassName);

    int batchSize = aQueueItem.getInteger("pyBatchSize");

    // Immediate execution only schedules a batch activity; the item stays queued either way and
    // RequestID is returned in both cases.
    if (aExecuteNow)
    {
      // A single item runs its own service activity, with the queue item passed along; a larger
      // batch instead runs ProcessRequest on the queue class, which receives only the item id
      // through pyItemId.
      if (batchSize == 1)
      {
        try
        {
          if(oLog.isDebugEnabled())
            oLog.debug("Submitting Service Request for execution");

          // Start the Queue Item Processing Activity in the Context of the Requestor on the Service Data-Class
          PREngineProvider.getSession().static_Agent().queueBatchActivity((IPRRequestor)aSRO.getRequestor(),
                                                                        aQueueItem.getString("pyActivityClass"),
                                                                        aQueueItem.getString("pyActivityName"),
                                                                        aSRO.getParameterPage(),
                                                                        aSRO.getPrimaryPage(), 
                                                                        null, 
                                                                        aSRO.getRequestor().getTypeName(),
                                                                        true, aQueueItem);
        }
        catch(Exception ex)
        {
          String errorMessage = "Failed to start execution of the queued Service Request";
          oLog.error(errorMessage);
          throw new PRException(errorMessage, ex);
        }
      }
      else
      {
        if(oLog.isDebugEnabled())
          oLog.debug("Submitting Service Request for execution, batch size: " + batchSize);
     
        try
        {
          // Copy the queue item id into the parameter page
          aSRO.getParameterPage().putString("pyItemId", aQueueItem.getString("pyItemId"));

          // Start the Request Processing Activity in the Context of the Requestor on the queue class
          PREngineProvider.getSession().static_Agent().queueBatchActivity((IPRRequestor)aSRO.getRequestor(),
                                                                        QueueClassName,
                                                                        "ProcessRequest",
                                                                        aSRO.getParameterPage(),
                                                                        aSRO.getPrimaryPage(),
                                                                        null,
                                                                        aSRO.getRequestor().getTypeName(),
                                                                        true, null);
        }
        catch(Exception ex)
        {
          String errorMessage = "Failed to start execution of the queued Service Request";
          oLog.error(errorMessage);
          throw new PRException(errorMessage, ex);
        }
      }
    }
    return RequestID;
  }

  public static ClipboardPage TaskToPage(IBatchRequestorTask aBRT)
  {
    ClipboardPage itemPage = null;

    // TODO Implement me

    return itemPage;
  }

  /*
  * Check if the current item is the last one to be processed
  */
  public boolean processLastItem(PRThread aThread, ClipboardPage aQueueItem) throws PRException
  {
    boolean isLastItem = true;
    
    // Only File services track batch completion; for any other type every item is reported as the
    // last one.
    if(!aQueueItem.getString("pyServiceType").equalsIgnoreCase("File"))
      return isLastItem;
   
    ClipboardPage optPage = aQueueItem.getPage("pyServiceSpecific");
    String uniqueId = optPage.getString("pyUniqueId");

    LogServiceFile lsf = new LogServiceFile();
    boolean locked = false;
    try
    {
      // The log record is locked, with 10 passed as the lock argument, before the counters are
      // read and updated, so that increments from different batches are serialized; failing to
      // lock aborts with a RuntimeException.
      locked = lsf.lockAndLoad(aThread, uniqueId, 10);
      if(!locked)
        throw new RuntimeException("Failed to lock Rules-Service-Log record " + uniqueId);
    
      int batchesInFile = lsf.getNumberOfBatchesInFile();
      int completedBatches = lsf.getNumberOfCompletedBatches();

      String timestamp = aThread.getDateTimeUtils().getCurrentTimeStamp();
      // The first-batch time is set only when no batch has completed yet, that is, when the
      // current batch is the first to finish.
      if(completedBatches == 0)
        lsf.setFirstBatchCompletedTime(timestamp);

      completedBatches++;
      lsf.setNumberOfCompletedBatches(completedBatches);
      lsf.setLastBatchCompletedTime(timestamp);

      if(oLog.isDebugEnabled()) 
      {
        oLog.debug("Number of batches in file: " + batchesInFile);
        oLog.debug("Completed batches (including current): " + lsf.getNumberOfCompletedBatches());
      }
      // True only when the file has a known positive batch count, this batch brings the completed
      // count up to it, and a final activity is configured; for example, 5 batches in the file and
      // this is the fifth.
      if((batchesInFile > 0) &&
         (batchesInFile == lsf.getNumberOfCompletedBatches()) &&
          optPage.getBoolean("pyHasFinalActivity"))
        isLastItem = true;
      else
        isLastItem = false;

      lsf.save(aThread);
     
    }
    finally
    {
      // The lock is released only if it was obtained, so a failure to lock does not attempt a
      // release.
      if(locked)
        lsf.releaseLock(aThread);
     
    }
    return isLastItem;

  }

  /**
   * Flattens the parameter page into a plain map of names to values; a null page yields an empty
   * map rather than null.
   */
  private Map getParameterMap(ParameterPage aParamPage)
  {
    HashMap paramMap = new HashMap();
    if(aParamPage != null)
    {
      for(Iterator iter = aParamPage.keySet().iterator(); iter.hasNext();)
      {
        String key = (String)iter.next();
        paramMap.put(key, aParamPage.getParameterValue(key));
      }
    }
    return paramMap;
  }
}
