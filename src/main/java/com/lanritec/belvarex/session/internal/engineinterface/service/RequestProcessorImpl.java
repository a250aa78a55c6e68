package com.lanritec.belvarex.session.internal.engineinterface.service;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.integration.engine.external.services.ServiceRequestObject;
import com.lanritec.belvarex.integration.engine.external.services.ServiceRequestProcessor;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.StackTrace;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRQueueIterator;
import com.lanritec.belvarex.pub.context.PRQueueManager;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.async.IBatchRequestorTask;
import com.lanritec.belvarex.session.external.engineinterface.service.IRequestProcessor;
import com.lanritec.belvarex.session.external.engineinterface.service.RequestObject;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;
import com.lanritec.belvarex.session.internal.async.Agent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class RequestProcessorImpl implements IRequestProcessor
{
  private static final String         VERSION           = ModuleVersion.register("$Id: RequestProcessorImpl.java 191361 2016-05-06 10:11:28Z SampleDev $");
  private static final LogHelper      oLog     = new LogHelper(RequestProcessorImpl.class);
  private static final String         SUCCESS  = "success";

  private ClipboardPage           mQueueItem         = null;
  private ClipboardPage           mPrimaryPage       = null;
  private ParameterPage           mParameterPage     = null;
  private String                  mQueueItemID       = null;
  private PRThread                mThread            = null;
  private int                     mBatchIndex       = 0;
  private ServiceRequestProcessor mServiceRequestProcessor = null;
  private boolean isMT                              = false;
	
  private static final String PEGA_INTEGRATION_ENGINE = "Pega-IntegrationEngine";	
  private static final String APPEND_RESPONSE_TO_QUEUE = "async/retainResponseDuringQueueProcessing";
  public RequestProcessorImpl(PRThread aThread)
  {
    mThread = aThread;
    isMT = PREngineProvider.getData().isMultiTenantEnvironment();
  }
  
  /** Initialize the Request Processor.
   * @param aQueueItemID the instance handle
   * @param aPrimaryPage the primary page
   * @param aParameterPage the parameter page
   */  
  public void initialize(String aQueueItemID, ClipboardPage aPrimaryPage, ParameterPage aParameterPage)
  {
    mQueueItemID = aQueueItemID;
    mPrimaryPage = aPrimaryPage;
    mParameterPage = aParameterPage;
  }   
  
  /** Initialize the Queue Processor.
   * @param aQueueItem the Queue Item page
   */  
  public void initialize(ClipboardPage aQueueItem)
  {
    if (aQueueItem != null)
    {
      mQueueItem = aQueueItem;
      mQueueItemID = aQueueItem.getString("pyItemId");
      mPrimaryPage = aQueueItem.getPage("pyRequestPrimaryPage");
      // The parameter page is reused when present, and cleared first so that values from a
      // previously processed item do not carry over.
      if (mParameterPage == null)
        mParameterPage = PREngineProvider.getSession().ctorParameterPage();
      else
        mParameterPage.clear();
      // The stored request parameters are expected to be a Map on the queue item; they are copied
      // into the parameter page.
      mParameterPage.putAll((Map)aQueueItem.getObject("pyRequestParameterPage"));      
    }
    else
    {
      String errorMessage = "Request Processor intialization failed. QueueItem=null";
      oLog.error(errorMessage);
      throw new PRRuntimeException(errorMessage);
    }    
  }  
  
  /** Get the service request batch size.
   * @return size
   */    
  public int getBatchSize()
  {
    return mQueueItem.getInteger("pyBatchSize" );
  }
  
  
  /** Set the new primary page.
   * @param aPrimaryPage the new page
   */  
  public void setPrimaryPage(ClipboardPage aPrimaryPage)
  {
    mPrimaryPage = aPrimaryPage;
  }  
  
  /** Commit the Service Request progress.
   */  
  @Override
  public void commit()
  {
    if (mQueueItemID != null) 
    {
      if (oLog.isDebugEnabled()) 
        oLog.debug("Executing 'commit'");
      // The queue item is written back only when a request was initialized; the temporary state is
      // cleared in every case.
      this.updateRequest();
    }
    this.clear();
  }
  
  /** Rollback the Service Request progress.
   */  
  @Override
  public void rollback()
  {
    // Rollback does not write anything to the queue item; it only discards the temporary state.
    if (mQueueItemID != null)
    {
      if (oLog.isDebugEnabled()) 
        oLog.debug("Executing 'rollback'");      
    }
    this.clear();
  }
  
  /** Clear the Service Request temp data.
   */ 
  @Override
  public void clear()
  {
    mPrimaryPage = null;
    mParameterPage = null;
    mQueueItemID = null;
    mQueueItem = null;
  }
  
  
  /** Update the queue item data. */
  private void updateRequest()
  {
    if (oLog.isDebugEnabled()) 
      oLog.debug("Executing 'updateRequest' for the queue item: " + mQueueItemID);

    ClipboardPage itemPage = null;
    // The dynamic system setting decides who holds the queue item lock: when true, the page to
    // update is the item locked by the thread's queue manager, otherwise it is the in-memory
    // mQueueItem.
    boolean delegateLockingToBRT = Boolean.parseBoolean(PREngineProvider.getExec().getSystemSettings().getDynamic(PEGA_INTEGRATION_ENGINE, APPEND_RESPONSE_TO_QUEUE));
    try
    {
       if(delegateLockingToBRT)
       {
          itemPage = mThread.getQueueManager().getLockedItem();
       }
       else
       {
            itemPage = mQueueItem;
       }
      // An unlocked (null) item is logged and left untouched, because the changes could not be
      // saved back to the queue.
      if (itemPage == null)
      {
        oLog.error("Failed to modify content of the queue item: " + mQueueItemID + ", item is not locked");
        return;
      }
      ClassInfo clInfo = mThread.getDictionary().getClassInfo("System-Queue-ExecutionRequest-" );
      // Only items whose class derives from System-Queue-ExecutionRequest- carry the request pages
      // written below.
      if ( ! clInfo.isAncestorOf(itemPage.getString("pxObjClass")) )
      {
        oLog.error("Failed to modify content of the queue item: " + mQueueItemID + ", queue class is not derived from System-Queue-ExecutionRequest-" );
        return;
      }
    }
    catch (Exception ex)
    {
      // A lookup failure is only logged; itemPage may still be set, so the update below runs only
      // if the item ID check passes.
      oLog.error("Failed to retrieve queue item: " + mQueueItemID, ex);
    }
    // The update applies only when the page found is the same item this processor was initialized
    // with, matched by pyItemId.
    if ((itemPage != null) && mQueueItemID.equals(itemPage.getString("pyItemId")))
    {
      try
      {
        String primaryPageName = mPrimaryPage.getName();
        // If a page with the primary page's name exists in the thread, its current contents
        // replace the stored copy so that changes made during execution are saved.
        if ( ! primaryPageName.equals("") && mThread.pageExists(primaryPageName))
          mPrimaryPage = mThread.getPage(primaryPageName);
        itemPage.putPage("pyRequestPrimaryPage", mPrimaryPage);
        itemPage.putObject("pyRequestParameterPage", this.getParameterMap(mParameterPage));
        ClipboardProperty otherPagesProp = itemPage.getProperty("pyOtherPages");
        if ( ! otherPagesProp.isEmpty() )
        {
          Iterator iter = otherPagesProp.iterator();
          while ( iter.hasNext() )
          {
            ClipboardProperty cpbProp = (ClipboardProperty)iter.next();
            ClipboardPage cpbPage = cpbProp.getPageValue();
            String pageName = cpbPage.getString("pyPageName");
            if (oLog.isDebugEnabled())
              oLog.debug("Looking for page " + pageName);
            // Each entry in pyOtherPages is refreshed from the thread page of the same name;
            // entries with no matching thread page keep their queued contents.
            ClipboardPage threadPage = mThread.getPublicAPI().findPage(pageName, true);
            if ( threadPage != null )
            {
              cpbPage.replace(threadPage);
              if (oLog.isDebugEnabled()) {
                oLog.debug("Updated page " + pageName);
              }
            }
          }
        }
        if (oLog.isDebugEnabled())
          oLog.debug("Successfully updated content of the queue item: " + mQueueItemID);
      }
      catch (Exception ex)
      {
        oLog.error("Failed to update content of the queue item: " + mQueueItemID, ex);
      }
      //We must have required queued item, also need to modify pyBatchPages properties
      if ( mQueueItem != null )
      {
        //Read batch size 
        int batchSize = mQueueItem.getInteger("pyBatchSize" );      
        //iterate thru the pyBatchPages property and set the parameters and page
        if (batchSize > 1) {
          //Start updating from second item (first item is running)
          for (int idx=2; idx <= batchSize; idx++) {
            ClipboardPage targetPage = itemPage.getProperty("pyBatchPages").getPageValue(idx);
            ClipboardPage sourcePage = mQueueItem.getProperty("pyBatchPages").getPageValue(idx);
            targetPage.putPage("pyRequestPrimaryPage", sourcePage.getPage("pyRequestPrimaryPage"));
            targetPage.putObject("pyRequestParameterPage", (HashMap)sourcePage.getObject("pyRequestParameterPage")); 
          }
        }
      }  
    }	
	
  }
  
  /** Queue the connect request.
   * It adds the original activity request to the request queue of the requested class. 
   * During the processing the queued request is converted into new activity instance,
   * then the activity is executed on the parameter and primary pages. The target queue,
   * retention and maximum attempts are defined in the instance of Data-Admin-RequestProcessor-Connect. 
   * @param aActivityClass the activity class
   * @param aActivityName the activity name 
   * @param aPrimaryPage the queue item primary page
   * @param aParams the parameter page for the service package activity
   * @param aOtherPages the list of other pages to send into activity
   * @return the queue item handle 
   * @throws PRException is thrown if at any step of the queuing the exception was caught
   */
  @Override
  public String queueConnectRequest(String aActivityClass, String aActivityName, ClipboardPage aPrimaryPage, ParameterPage aParams, List aOtherPages) throws PRException
  {
    String                 RequestID        = null;
    PRQueueManager         QM               = null;
    IPRRequestor           requestor        = (IPRRequestor) mThread.getRequestor();    
    // The locked rule set takes precedence; pyRuleSet is used only when the locked rule set is
    // empty.
    String                 ruleSet          = aPrimaryPage.getString("pxInstanceLockedRuleSet");        
    if (ruleSet.equals(""))
      ruleSet = aPrimaryPage.getString("pyRuleSet");    
    if (oLog.isDebugEnabled()) 
      oLog.debug("Executing 'queueConnectorRequest' for Connector: " + aPrimaryPage.getClassName() + "|" + ruleSet);
    ClipboardPage          QueueItemPage    = mThread.createPage("System-Queue-ExecutionRequest-Connect-", null );    
    ClipboardPage          DARPPage         = null;
    String                 requestProcessor = aPrimaryPage.getString("pyRequestProcessor");    
    if (StringUtils.isEmpty(requestProcessor))
    {
      throw new PRException("Could not queue connect request : request processor is empty");
    }	
		
    //Get the DARP instance
    try
    {
      if (oLog.isDebugEnabled()) 
        oLog.debug("Looking up Data-Admin-RequestProcessor-Connect instance: " + ruleSet + "|" + requestProcessor);
      ClipboardPage newPage = mThread.createPage("Data-Admin-RequestProcessor-Connect", null);
      newPage.putString("pyRuleSetName", ruleSet);
      newPage.putString("pyProcessorName", requestProcessor);
      // The Data-Admin-RequestProcessor-Connect instance is keyed by rule set and processor name,
      // and it supplies the queues, the retry limit and the retention settings.
      DARPPage = mThread.getDatabase().open(newPage, false);
    }
    catch (Exception e)
    {
      throw new PRException("Could not queue connect request, Data-Admin-RequestProcessor-Connect lookup for " +
                            ruleSet + "|" + requestProcessor + " failed", e);
    }
    if (DARPPage == null)
      throw new PRException("Could not queue connect request, Data-Admin-RequestProcessor-Connect lookup for " +
                            ruleSet + "|" + requestProcessor + " failed, the instance does not exist");

    if (oLog.isDebugEnabled()) 
      oLog.debug("Using Request Processor: " + ruleSet + "|" + requestProcessor);
        
    //Create and initialize the Execution Request Page        
    QueueItemPage.putString("pyActivityClass", aActivityClass);
    QueueItemPage.putString("pyActivityName", aActivityName);
    QueueItemPage.putPage("pyRequestPrimaryPage", aPrimaryPage);
    QueueItemPage.putString("pyPrimaryPageName", aPrimaryPage.getName());
    // A connect request always queues a single item, so the batch size is fixed at 1.
    QueueItemPage.getProperty("pyBatchSize" ).setValue(1);
    if ((aParams != null) && aParams.isDefined("pyExecutionPriority") )
      QueueItemPage.getProperty("pyPriority" ).setValue(aParams.getAsInteger("pyExecutionPriority")); 
    // Parameters are stored as a plain map copy, so later changes to aParams after queuing are not
    // reflected in the queued item.
    QueueItemPage.putObject("pyRequestParameterPage", this.getParameterMap(aParams));
    
    //Set the list of other pages
    if ((aOtherPages != null) && (aOtherPages.size() > 0))
    {
      ClipboardProperty pageListProp = QueueItemPage.getProperty("pyOtherPages");
      ClipboardPage onePage = null;
      for (int idx = 0; idx < aOtherPages.size(); idx++) 
      {
        onePage = (ClipboardPage) aOtherPages.get(idx);
        pageListProp.add(onePage);
      }
    }
    
    //Set processor and access group
    QueueItemPage.putString("pyProcessorName", requestProcessor);
    QueueItemPage.putString("pyAccessGroup", requestor.getAuthorization().getDefaultAccessGroup());
    if (requestor.getAuthentication().isAuthenticated())
      QueueItemPage.putString("pyUserID", requestor.getAuthentication().getUserName());
        
    //Define Queue name    
    ClipboardProperty listProperty = DARPPage.getProperty("pyQueues");           
    int size = listProperty.size();
    if (size == 0) 
    {
      String errorMessage = "The Request Processor instance: " + ruleSet + '|' + requestProcessor + " has no Queues defined";
      oLog.error(errorMessage);
      throw new PRException("Failed to instantiate RequestProcessor: " + errorMessage);
    }
    ClipboardPage queuePage = null;
    String               QueueClassName   = "";
    // Queues are tried in list order (one-based); the first queue with no When condition, or whose
    // When condition evaluates true, is chosen.
    for (int idx = 1; idx <= size; idx++) 
    {
      queuePage = listProperty.getPageValue(idx);
      QueueClassName = queuePage.getString("pyQueueClassName");
      if ((QueueClassName != null) && ! "".equals(QueueClassName)) 
      {        
        String WhenConditionName = queuePage.getString("pyWhenToUseThisQueue");          
        if ((WhenConditionName == null) || "".equals(WhenConditionName)) 
        {
          //If there is not 'When' condition then we use this queue
          QueueItemPage.putString("pxObjClass", QueueClassName);
          break;
        } 
        else 
        {
          boolean        whenStatus = false;
          try
          {
            // The class is set before the When condition is evaluated because the condition is
            // evaluated against the queue item page in that class.
            QueueItemPage.putString("pxObjClass", QueueClassName);
            whenStatus = PREngineProvider.getExec().evaluateWhenWithNoExistingContext((IPRThread)mThread, aParams, QueueItemPage, WhenConditionName );
          } 
          catch (Exception ex)
          {
            String errorMessage = "Caught exception " + ex.toString() + " while evaluating 'When' condition " + QueueClassName + "." + WhenConditionName;
            oLog.error(errorMessage);            
            throw new PRException("Failed to initialize RequestProcessor, " + errorMessage, ex);
          }
          if (whenStatus) 
          {
            break;
          }
          else 
          {
            // When the condition fails, the class is reset and the name is cleared so that, if no
            // later queue matches, the check below reports the failure.
            QueueItemPage.putString("pxObjClass", "System-Queue-ExecutionRequest-Service-");
            QueueClassName = "";
          }
        }
      }
    }
    // An empty name here means every queue either had no class name or had a When condition that
    // evaluated false.
    if (QueueClassName.equals("")) 
    {
      String errorMessage = "Failed to indenitfy Queue Class name";
      oLog.error(errorMessage);
      throw new PRException("Failed to instantiate RequestProcessor: " + errorMessage);      
    }
    else
    {
      if (oLog.isDebugEnabled()) 
        oLog.debug("Adding Execution Request to the " + QueueClassName + " queue");
    }
    
    //Set retention and max attempts values
    QueueItemPage.getProperty("pyMaxAttempts" ).setValue(DARPPage.getInteger("pyMaxAttempts"));
    QueueItemPage.getProperty("pyRetainOnFailure" ).setValue(DARPPage.getBoolean("pyRetainOnFailure"));
    QueueItemPage.getProperty("pyRetainOnSuccess" ).setValue(DARPPage.getBoolean("pyRetainOnSuccess"));

    
    //Define status
    QueueItemPage.putString("pyItemStatus", "Scheduled");
    IPRThread theThread = (IPRThread) ThreadContainer.get();
    
    //Get Queue Manager
    try
    {
      QM = theThread.getQueueManager();
    }
    catch (Exception ex)
    {
      String errorMessage = "Failed to get instance of Queue Manager";
      oLog.error(errorMessage);
      throw new PRException(errorMessage, ex); 
    }
    //Enqueue request
    try
    {
      // The item is queued as deferred; the returned ID is recorded on the page and, when
      // parameters were given, in pxQueueItemID for the caller.
      RequestID = QM.enqueueDeferred(QueueItemPage, true);
      QueueItemPage.putString("pyItemId", RequestID);
      if (aParams != null)
        aParams.putParamValue("pxQueueItemID", RequestID);
    }
    catch (Exception ex)
    {
      String errorMessage = "Failed to enqueue connect request";
      oLog.error(errorMessage);
      throw new PRException(errorMessage, ex); 
    }    
    if (oLog.isDebugEnabled()) 
      oLog.debug("Successfully added Execution Request with id: " + RequestID + " to the queue " + QueueClassName );

    return RequestID;
  }      
  
  
  /** Queue the Service Request.
   * It creates and enqueues queue item for the processing later from 
   * the connect rule form a QueueProcessor activity. It does not
   * start the execution of the service request. To process service 
   * request you need to use #processServiceRequest method.
   * @param aRO the instance of the request object with data
   * @param aExecuteNow if the request should be executed immediately
   * @return the queue item instance handle
   * @throws PRException is thrown if at any step of the queuing the exception was caught
   */
  @Override
  public String queueServiceRequest(RequestObject aRO, boolean aExecuteNow) throws PRException
  {    
    String                    RequestID        = null;
    // The service request processor is created lazily on first use and then reused by all service
    // methods of this instance.
    if (mServiceRequestProcessor == null)
      mServiceRequestProcessor = ((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).ctorServiceRequestProcessor((IPRThread)mThread);
    RequestID = mServiceRequestProcessor.queueServiceRequest((ServiceRequestObject)aRO, aExecuteNow);
    return RequestID;
  }    
  
  /** Add request data to the current queue item. 
   * Store in the object the information, which will be used 
   * during the processing to make the service call.
   * It must be called after the 'createServiceRequest'. Usually
   * the method is used as a Post-processing step of the service request
   * activity, methods 'setServiceSpecificProperties' and 'processLastItem'
   * are used later to create the request in the service.
   * @param aRO the instance of the request object with data
   * @throws PRException is thrown if at any step of the processing exception was caught
   */
  @Override
  public void addServiceItem(RequestObject aRO) throws PRException
  {
    // addServiceItem requires createServiceRequest to have set mQueueItem first.
    if (mQueueItem == null)
    throw new PRException("Queue Item does not exist");    
    if (mServiceRequestProcessor == null)
      mServiceRequestProcessor = ((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).ctorServiceRequestProcessor((IPRThread)mThread);    
    mServiceRequestProcessor.addServiceItem((ServiceRequestObject)aRO, mQueueItem);
  }
  
  /** Create Service Request for processing.
   * It must be called from the pre-connect like rule, where the connect specific data 
   * should be collected. The service specific data will be collected later by the service 
   * specific methods.
   * @param aRO the instance of the request object with data
   * @throws PRException is thrown if at any step of the processing exception was caught
   */  
  @Override
  public void createServiceRequest(RequestObject aRO) throws PRException
  {
    if (mServiceRequestProcessor == null)
      mServiceRequestProcessor = ((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).ctorServiceRequestProcessor((IPRThread)mThread);
    mQueueItem = mServiceRequestProcessor.createServiceRequest((ServiceRequestObject)aRO);
  }
  
  /** Set the service specific properties.
   * Should be called later in the Post-connect like rule.
   * @param aPage the page with service specific settings, which is used
   * to propagate service specific settings to the request processor
   * @throws PRException is thrown if at any step of the processing exception was caught
   */  
  @Override
  public void setServiceSpecificProperties(ClipboardPage aPage) throws PRException
  {
    if (mQueueItem == null)
      throw new PRException("Queue Item does not exist");    
    if (mServiceRequestProcessor == null)
      mServiceRequestProcessor = ((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).ctorServiceRequestProcessor((IPRThread)mThread);        
    mServiceRequestProcessor.setServiceSpecificProperties(aPage, mQueueItem);
  }    
  
  /** Queue the Service Request for deferred execution.
   * It assumes the queue item has been created from 
   * the connect rule.  
   * @param aRO the instance of the request object with data
   * @param aExecuteNow if the request should be executed immediately
   * @return the queue item instance handle
   * @throws PRException is thrown if at any step of the queuing the exception was caught
   */  
  @Override
  public String enqueue(RequestObject aRO, boolean aExecuteNow) throws PRException
  {
    String                    RequestID        = null;
    PRQueueManager            QM               = null;
    ServiceRequestObject      SRO              = (ServiceRequestObject)aRO;
    //log the target service
    if (oLog.isDebugEnabled()) 
      oLog.debug("Queuing Service Request for service: " + SRO.getServiceType() + "|" + SRO.getServicePackage() + "|" + SRO.getServiceClass() + "|" + SRO.getServiceMethod());
    
    //need Queue item
    if (mQueueItem == null)
      throw new PRException("Queue Item does not exist");
    
    //set status
    if ( aExecuteNow )
      mQueueItem.putString("pyItemStatus", "Immediate" );
    else
      mQueueItem.putString("pyItemStatus", "Scheduled" );
    
    //what is queue name
    String QueueClassName = mQueueItem.getString("pxObjClass");
    
    //get the queue manager instance
    IPRThread theThread = (IPRThread) ThreadContainer.get();
    try
    {
      QM = theThread.getQueueManager();
    }
    catch (Exception ex)
    {
      String errorMessage = "Failed to get instance of Queue Manager";
      oLog.error(errorMessage);
      throw new PRException(errorMessage, ex); 
    }    
    //Enqueue Item
    try
    {
      // The item is enqueued before any execution starts, so the ID is available to the execution
      // paths below.
      RequestID = QM.enqueue(mQueueItem, true);
      mQueueItem.putString("pyItemId", RequestID);
      SRO.getParameterPage().putParamValue("pxQueueItemID", RequestID);      
    }
    catch (Exception ex)
    {
      String errorMessage = "Failed to enqueue service request";
      oLog.error(errorMessage);
      throw new PRException(errorMessage, ex); 
    }    
    if (oLog.isDebugEnabled()) 
      oLog.debug("Successfully added Service Request with id:" + RequestID + " to the queue: " + QueueClassName);
    
    //call Agent to start processing
    int batchSize = mQueueItem.getInteger("pyBatchSize");
    if ( aExecuteNow)
    {
      // A single-item request runs its own activity directly, with the queue item passed along;
      // larger batches instead run the queue class's ProcessRequest activity, which finds the item
      // through pyItemId.
      if (batchSize == 1 )
      {
         try
         {
           if (oLog.isDebugEnabled()) 
             oLog.debug("Submitting Service Request for execution");
           ((Agent)PREngineProvider.getSession().static_Agent()).queueBatchActivity((IPRRequestor)SRO.getRequestor(),mQueueItem.getString("pyActivityClass"),mQueueItem.getString("pyActivityName"), SRO.getParameterPage(), SRO.getPrimaryPage(), null, SRO.getRequestor().getTypeName(), true, mQueueItem );
         }
         catch (Exception ex)
         {
           String errorMessage = "Failed to start execution of the queued Service Request";
           oLog.error(errorMessage);
           throw new PRException(errorMessage, ex); 
         }       
      }
      else
      {      
        //start the deferred execution of the Service Request queue item
        if (oLog.isDebugEnabled()) 
          oLog.debug("Submitting Service Request for execution, batch size: " + batchSize);
        try
        {
          // ProcessRequest receives no queue item page, so the item ID is passed in the parameters
          // for it to locate the item.
          SRO.getParameterPage().putString("pyItemId", mQueueItem.getString("pyItemId"));
          ((Agent)PREngineProvider.getSession().static_Agent()).queueBatchActivity((IPRRequestor)SRO.getRequestor(),QueueClassName, "ProcessRequest", SRO.getParameterPage(),SRO.getPrimaryPage(), null, SRO.getRequestor().getTypeName(), true, null);
        }
        catch (Exception ex)
        {
          String errorMessage = "Failed to start execution of the queued Service Request";
          oLog.error(errorMessage);
          throw new PRException(errorMessage, ex); 
        }    
      }
    }
    return RequestID;
  }
  
  /** Process the service request queue.
   * It allows to execute all queues derived from the specified class.
   * The method is usually called from the agent but you can call it directly from any system admin activity.
   * @param aQueueClass the name of the target request queue, if the name ends with dash 
   * then all classes derived from this class will be processed       
   * @param aOptions the options to use during processing
   * @return the number of processed items
   * @throws PRException is thrown if at any step of the processing exception was caught
   */
  @Override
  public int processQueue(String aQueueClass, StringMap aOptions ) throws PRException
  {       
    int                numberOfProcessedRequests = 0;
    PRQueueManager     QM                        = null;
    ClipboardPage                 queueItem                 = null;
    boolean delegateLockingToBRT = Boolean.parseBoolean(PREngineProvider.getExec().getSystemSettings().getDynamic(PEGA_INTEGRATION_ENGINE, APPEND_RESPONSE_TO_QUEUE));

    if (oLog.isDebugEnabled()) 
      oLog.debug("Executing 'processQueue for class " + aQueueClass );                

    // With the queue manager disabled, nothing is processed and zero is returned without touching
    // the queue.
    if ( ! PREngineProvider.getSession().getQueueManagerEnabled() )  
    {
      // short-circuit if the queue manager is disabled
      return numberOfProcessedRequests;
    }
    
    //Get Queue Manager
    try
    {
      QM = mThread.getQueueManager();
    }
    catch (Exception ex)
    {
      String errorMessage = "Failed to get instance of Queue Manager";
      oLog.error(errorMessage);
      throw new PRException(errorMessage, ex); 
    }

    //Adjust to restrictions 
    int                maxIterations             = 0;
    int                age                       = 0;
    boolean            processImmediate          = false;
    //Read the item status to process
    String        itemStatus = "";
    if ( aOptions != null )
      itemStatus = (String)aOptions.get("ItemStatus");       
    // Only the "Immediate" status enables the age filter; any other ItemStatus option, or none,
    // processes items regardless of age.
    processImmediate = "Immediate".equals(itemStatus); 
    try
    {
      // A pzMaxRecords of zero or less means no limit on the number of processed items.
      maxIterations = mThread.getPublicAPI().getParamAsInteger( 'N', "pzMaxRecords");
      if (oLog.isDebugEnabled()) 
      {
        if ( maxIterations > 0 )
          oLog.debug("Will process maximum: " + maxIterations + " queued requests");
        else
          oLog.debug("Will process all queued requests");
      }      
      if ( processImmediate )
      {
        age = mThread.getPublicAPI().getParamAsInteger( 'N', "pzAge");
      }
    }
    catch (Exception ex)
    {
      oLog.warn("Failed to read parameter page: " + ex.toString());
    }      
    //Parameter values
    if ( processImmediate )
    {
      // A missing or zero pzAge parameter falls back to 30 seconds, so 'Immediate' items are never
      // picked up the moment they are queued.
      if ( age == 0)
        age = 30;
      if (oLog.isDebugEnabled())       
        oLog.debug("Will process 'Immediate' queued requests which are older than " + age + " seconds");
    }
    //Open Queue Iterator
    PRQueueIterator QI = QM.iterator(aQueueClass, aOptions);
    
    //Execute request for each item  
    queueItem = null;
    // The options map is created only after the iterator is opened, so the queue manager iterator
    // still receives the null caller value, while the processing below can always write into the
    // map.
    if(aOptions == null)
       aOptions = new HashStringMap();
    // When locking is delegated to the batch requestor task, items are read without a lock here
    // and the pzLockedByRequestProcessor option is not set, so the task itself must take the lock.
    if(!delegateLockingToBRT)
    {
       queueItem = QI.first(true);
    }
    else
    {
       queueItem = QI.first(false);
    }
    String status;
    long        created;
    long        current; 
    while (queueItem != null)
    {
      // skip items which are not old enough yet
      try
      {
        if ( processImmediate )
        {
          created = queueItem.getDate("pxCreateDateTime").getTime();
          current = new Date().getTime();
          // A queue item is skipped until it is at least age seconds old; with the default age of
          // 30, an item created at 12:00:00 is processed only once the clock passes 12:00:30. The
          // product age * 1000 is int arithmetic, so ages above about 2,147,483 seconds overflow
          // before being widened to long.
          if ( (created + age * 1000 ) > current )
          {
            if(!delegateLockingToBRT)
              queueItem = QI.next(true);
            else
              queueItem = QI.next(false);
            continue; //read next queued element
          }          
        }
        mQueueItem = queueItem;
        if(!delegateLockingToBRT)
          aOptions.put("pzLockedByRequestProcessor","true");
        // The current item is kept in mQueueItem so that batch accessors such as
        // getPrimaryPage(int) read from the item being processed.
        status =  this.processServiceRequest(queueItem, aOptions);
        numberOfProcessedRequests++;
      }
      catch (Exception ex)
      {
        String errorMessage = "Failed to browse request queue: " + aQueueClass;
        oLog.error(errorMessage);
       throw new PRException(errorMessage, ex); 
      }
      // The status string is "success" only when the batch requestor task reported success; any
      // other value is the failure text, which is passed on as the rollback reason.
      if (SUCCESS.equalsIgnoreCase(status))
        QM.commit();
      else
        QM.rollback(status);
      // The limit is checked after the commit or rollback, so the last processed item is always
      // completed before the loop stops.
      if ( maxIterations > 0 && numberOfProcessedRequests >= maxIterations )
        break;
      if(!delegateLockingToBRT)
      {
        queueItem = QI.next(true);
      }
      else
      {
        queueItem = QI.next(false);
      }
    }    
    if (oLog.isDebugEnabled()) 
      oLog.debug("Processed: " + numberOfProcessedRequests + " requests");      
    return numberOfProcessedRequests;
  }
  
  
  /** Process the service request.
   * It allows to process the service request queue item corresponding to the input Service Request.
   * You can call the method directly from the connect-rule to process the specific request, if 
   * the request object has been created by the connect-rule.
   * @param aQueueItemID the queue item ID
   * @throws PRException is thrown if at any step of the processing exception was caught
   */
  @Override
  public void processServiceRequest(String aQueueItemID) throws PRException
  {
    String               status         = null;
    ClipboardPage                 queueItemPage  = null;
    PRQueueManager               QM             = null;
    if (oLog.isDebugEnabled()) 
      oLog.debug("Processing Service Request: " + aQueueItemID);
    
    //To get Queue Item instance we need Queue Manager
    try
    { 
      QM = mThread.getQueueManager();
    }
    catch (Exception ex) 
    {
      String errorMessage = "Caught exception while accessing Queue Manager to retrieve Service Request with id: " + aQueueItemID;
      oLog.error(errorMessage);
      throw new PRException(errorMessage, ex);
    }    
    
    //Dequeue the Queue Item
    try
    {
      //Get the queue item instance from queue manager
      queueItemPage = QM.dequeue(aQueueItemID);
      //Read the status
      status = queueItemPage.getString("pyItemStatus" );
      if (oLog.isDebugEnabled()) 
        oLog.debug("The Service Request status is: " + status);    
      //The queue item has the wrong status
      if ( status.equals("Broken-Process") )
      {
        throw new PRException("Service Request: " + aQueueItemID + " was not executed, queue item status is: " + "Broken-Process");
      }
    }
    catch(Exception ex)
    {
      String errorMessage = "Caught exception while retrieving Service Request with id: " + aQueueItemID;
      oLog.error(errorMessage);
      throw new PRException(errorMessage, ex);
    }
    this.processServiceRequest(queueItemPage);
  }    
  
  
  /** Execute current queue item.
   * It does not change the status of the item and does not call the commit method.
   * It executes the queue item and returns the execution status.
   * @param aQueueItem the queue item to process
   * @param aOptions the list of setting options
   * @return 'success' or the failure details
   */
  private String processServiceRequest(ClipboardPage aQueueItem, Map aOptions) throws PRException
  {
    ParameterPage               paramPage     = PREngineProvider.getSession().ctorParameterPage();
    mQueueItem = aQueueItem;
    String tenantName = "";	
    // In a multi-tenant environment the task runs under the tenant that owns the queue item, or
    // "shared" when the tenant is not found in the cache.
    if(isMT)
    {
      ITenantInformation tenantInfo = PREngineProvider.getSession().getTenantInformationCache().getInfoFromHash(((ClipboardPageAPI)(ClipboardPageAPI)mQueueItem).getTenantId());
      if(tenantInfo != null)
      {
        tenantName = (tenantInfo).getTenantName();
      }
      else
      {
        tenantName = "shared";
      }
    }
    
    paramPage.clear();
    if ( aOptions != null )
    {
      // Options are copied first, so stored request parameters with the same names override them.
      paramPage.putAll(aOptions);      
    }
    
    //set the parameter page
    paramPage.putAll((Map)aQueueItem.getObject("pyRequestParameterPage"));    

    //set page name parameter
    String primaryPageName = aQueueItem.getString("pyPrimaryPageName");
    if ( ! primaryPageName.equals("") )
      paramPage.put("pxPrimaryPageName", primaryPageName);
    
    //Restore the list of other pages
    ClipboardPage threadPage = null;
    ArrayList     pageList = null;
    ClipboardProperty otherPagesProp = aQueueItem.getProperty("pyOtherPages");    
    if ( ! otherPagesProp.isEmpty() )
    {
      Iterator iter = otherPagesProp.iterator();      
      ClipboardPage       cpbPage;
      pageList = new ArrayList();
      while ( iter.hasNext() )
      {
        ClipboardProperty cpbProp = (ClipboardProperty)iter.next();
        cpbPage = cpbProp.getPageValue();
        String pageName = cpbPage.getString("pyPageName");
        if (oLog.isDebugEnabled())
          oLog.debug("Restoring page " + pageName);
        // Each stored other page is recreated as a named thread page so that the activity can find
        // it by name.
        threadPage = mThread.createPage("", pageName);    
        threadPage.replace(cpbPage);
        pageList.add(threadPage);
      }
    }    
    
    //create Batch Requestor instance 
    Agent               agent        = Agent.getInstance();
    IBatchRequestorTask BRT          = agent.createBatchRequestorTask ((IPRRequestor)mThread.getRequestor(), aQueueItem.getString("pyActivityClass"), aQueueItem.getString("pyActivityName"), paramPage, 
                                                                      aQueueItem.getPage("pyRequestPrimaryPage"), pageList, null, "APP", true, aQueueItem, null,tenantName);                                                                      
    if (oLog.isDebugEnabled()) 
      oLog.debug("Running batch requestor task for activity " + aQueueItem.getString("pyActivityClass") + "|" + aQueueItem.getString("pyActivityName") );
    
    //Process the request (execute the activity)
    try
    {
      BRT.run();
      // Task failures are returned as a "Fail" text, with the stack trace when available, rather
      // than thrown; only exceptions raised by run() itself propagate.
      if ( BRT.getStatus() )
        return SUCCESS;
      else
      {
        String errorDetails = "Fail " + BRT.getErrorMessage();
        if ( BRT.getErrorObject() != null )
          errorDetails += StackTrace.getStackTrace(BRT.getErrorObject());
        return errorDetails;
      }
    }
    catch (Exception ex)
    {
      String errorMessage = "Failed to run batch request task";
      oLog.error(errorMessage);
      throw new PRException(errorMessage, ex); 
    }
  }  
  
  /** Process the service request.
   * @param aQueueItem the queue item to process
   * @throws PRException is thrown if at any step of the processing exception was caught
   */
  private void processServiceRequest(ClipboardPage aQueueItem) throws PRException
  {
    this.processServiceRequest(aQueueItem, null);
  }    
  
  /** Placeholder for converting a Batch Requestor Task to an execution request page.
   * @param aBRT the Batch Requestor Task
   * @return always null
   */
  public static ClipboardPage TaskToPage(IBatchRequestorTask aBRT)
  {
    ClipboardPage itemPage = null;
    return itemPage;
  }      
  
  /** Dequeue the specified execution request and restore its primary page and
   * parameters into the current thread, together with the execution status.
   * @param aExecutionRequestID the ID of the execution request
   * @param aOptions the options passed to the queue manager
   * @throws PRException if internal error occurred
   */
  @Override
  public void dequeueExecutionRequest(String aExecutionRequestID, StringMap aOptions) throws PRException
  {
    String         status         = null;
    ClipboardPage  resultPage     = null;    
    PRQueueManager QM             = null;    
    
    if (oLog.isDebugEnabled())
      oLog.debug("Dequeueing Execution Request: " + aExecutionRequestID);    
    try
    {
      QM = mThread.getQueueManager();
    }
    catch (Exception ex)
    {
      String errorMessage = "Caught exception while accessing Queue Manager for dequeuing execution request with id: " + aExecutionRequestID;
      oLog.error(errorMessage);
      throw new PRException(errorMessage, ex);  
    }
      
    try
    {
      resultPage = QM.dequeue(aExecutionRequestID, aOptions);
      status     = resultPage.getString("pyItemStatus" );    
      ClipboardPage primaryPage = ((IPRThread) mThread).getPrimaryPage();
      ParameterPage parameterPage = mThread.getPublicAPI().getParameterPage();
      // The thread's primary page and parameter page are overwritten with the stored request data,
      // and the execution status is added as pxExecutionStatus.
      primaryPage.replace( resultPage.getPage("pyRequestPrimaryPage"), true);
      parameterPage.clear();
      parameterPage.putAll((Map)resultPage.getObject("pyRequestParameterPage"));
      parameterPage.putParamValue("pxExecutionStatus", status);

      if (oLog.isDebugEnabled()) 
        oLog.debug("The Execution Request status is: " + status);    
      if ( status.equals("Broken-Process") )
      {
        ClipboardProperty cpb = resultPage.getProperty("pxErrorList");
        int size = cpb.size();
        if ( size > 0 )
        {
          // For broken items, only the last entry of the one-based error list is exposed, as
          // pxExecutionErrorMessage.
          parameterPage.putParamValue("pxExecutionErrorMessage", cpb.getStringValue(size));
        }
      } 
    }
    catch(Exception ex)
    {
      String errorMessage = "Caught exception while dequeuing execution request with id: " + aExecutionRequestID + ", " + ex.toString();
      // The error is logged only when there is no cause; when a cause exists, its text is appended
      // to the message of the exception that is thrown.
      Throwable cause = ex.getCause();
      if(cause != null)
        errorMessage += "; " + cause.toString();
      else
        oLog.error(errorMessage);
      throw new PRException(errorMessage, ex);
    }
  }       
  
  /** Get the content of the parameter page as a map.
   * @param aParamPage the parameter page
   * @return the content
   */    
  private Map getParameterMap(ParameterPage aParamPage)
  {
    HashMap paramMap = new HashMap();
    String key;
    Object value;
    // A null parameter page yields an empty map rather than null.
    if (aParamPage != null)
    { 
      Iterator iter = aParamPage.keySet().iterator();      
      while ( iter.hasNext() )
      {
        key = (String)iter.next();
        value = aParamPage.getParameterValue(key);
        paramMap.put(key, value);
      }
    }
    return paramMap;
  }    
  
  /** Prepare the parameter page for the batch Request Processor.
   * @param aIteration the item iteration
   * @return the instance of parameter page
   */
  public ParameterPage getParameterPage(int aIteration)
  {
    // The iteration is a one-based index into pyBatchPages, the same indexing updateRequest uses.
    ClipboardPage batchItemPage = mQueueItem.getProperty("pyBatchPages").getPageValue(aIteration);
    ParameterPage paramPage = PREngineProvider.getSession().ctorParameterPage();

    paramPage.putAll((Map)batchItemPage.getObject("pyRequestParameterPage"));    
    String primaryPageName = batchItemPage.getString("pyPrimaryPageName");
    if (!primaryPageName.equals(""))
      paramPage.put("pxPrimaryPageName", primaryPageName);
    return paramPage;
  }
    
  /** Get the primary page prepared as a batch item
   * @param aIteration the batch iteration
   * @return the instance of primary page
   */
  public ClipboardPage getPrimaryPage(int aIteration)
  {
    ClipboardPage batchItemPage = mQueueItem.getProperty("pyBatchPages").getPageValue(aIteration);
    ClipboardPage  primPage = batchItemPage.getPage("pyRequestPrimaryPage");
    return primPage;
  }
  
    /** Get Activity Name from the batch item 
   * @param aIteration the batch iteration
   * @return activity name of the service method 
   */
  public String getActivityName(int aIteration)
  {
    ClipboardPage batchItemPage = mQueueItem.getProperty("pyBatchPages").getPageValue(aIteration);
    String  activityName = batchItemPage.getString("pyActivityName");
    return activityName;
  }
  
  /** Operations to perform before the execution of the last batch item.
   * @param aThread the instance of the current thread
   * @return true if the request should be processed
   */  
  public boolean processLastItem(PRThread aThread) throws PRException
  {
    boolean isLastItem = true;
    if (mServiceRequestProcessor == null)
      mServiceRequestProcessor = ((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).ctorServiceRequestProcessor((IPRThread)mThread);        
    // The service request processor decides, based on the current queue item, whether the request
    // should be processed at this point.
    isLastItem = mServiceRequestProcessor.processLastItem(aThread, mQueueItem);    
    return isLastItem;
  }    
  
  /** This method allows the access to the current queue item object.
   * @return the queue item
   */  
  public ClipboardPage getQueueItem()
  {
    return mQueueItem;
  }  
}
