package com.lanritec.belvarex.exec.internal.async;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.exec.external.async.AsyncChannelInputData;
import com.lanritec.belvarex.exec.external.async.AsyncServiceInputData;
import com.lanritec.belvarex.exec.external.async.ExecutionState;
import com.lanritec.belvarex.exec.external.async.ExecutionStateData;
import com.lanritec.belvarex.exec.external.async.IAsyncServicesManager;
import com.lanritec.belvarex.nonblockingui.ServiceRequest;
import com.lanritec.belvarex.nonblockingui.exceptions.InvalidServiceException;
import com.lanritec.belvarex.nonblockingui.exceptions.NonBlockingException;
import com.lanritec.belvarex.nonblockingui.exceptions.RequestMalformedException;
import com.lanritec.belvarex.nonblockingui.service.IServiceHeartbeatManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.async.IBatchRequestorTask;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * implements specialisation of AsyncChannelService
 */
@SuppressWarnings("restriction")
public class AsyncChannelService extends AbstractAsyncService{
	 public static final String VERSION = ModuleVersion.register("$Id: AsyncChannelService.java 0 2019-10-10 14:58:58Z - $");    //$NON-NLS-1$
	  
     private static final LogHelper oLog = new LogHelper (AsyncChannelService.class);

	
	public static final String SUBSCRIPTION_ID = "subscriptionId"; //$NON-NLS-1$
	

	private static final String RESPONSE = "response"; //$NON-NLS-1$
	
	private static final String TEXT_HTML = "text/html"; //$NON-NLS-1$
	private static final String TEXT_PLAIN = "text/plain"; //$NON-NLS-1$
	
	
	
		/** Returned in response request */
	    private static final String THREAD_ID = "threadId"; //$NON-NLS-1$
	    
	    /** 
	     * Returned in response to indicate requested format.
	     * Supported values: text/html, text/plain
	     */
	    private static final String FORMAT = "format"; //$NON-NLS-1$
	    
	    
	/**
	 *  specialization for channel service
	 *
	 */
	public static class AsyncChannelExecutionStateData extends ExecutionStateData {
		
		/** 
		 * The pub-sub holding the pending events per subscription ID 
		 */
		private SimplePullBasedPubSub mPubSub;

		/**
		 * @param aSubscriptionId
		 */
		public boolean registerForUpdate(String aSubscriptionId) {
			// Reports whether messages are already waiting, and touches no subscription state.
			return mPubSub.hasPendingMessages(aSubscriptionId);
		}

		

		protected StringMap getPagesAndClassesMap() {
			// Channels have no pages and classes, so callers must accept null here.
			return null;
		}


		
		/**
		 * creates the pub-sub, sets the rule name
		 *  and orchestrates the initialisation of the execution state data
		 */
		@Override
		public boolean initialize(AsyncServiceInputData aInputData) {
			// initialise the pub-sub for the events
			mPubSub = new NonConcurrentPullBasedPubSub("Channel");
			// The rule name is set before super.initialize, so the base initialisation can already
			// see it.
			AsyncChannelInputData channelInputData = (AsyncChannelInputData) aInputData;
			setRuleName(channelInputData.getChannelRuleName());
			return super.initialize(aInputData);
		}
	
		@Override
		public boolean refresh(AsyncServiceInputData aInputData) {
			boolean initializationSuccess = false;
			// invoke the methods to perform the class specific initialisation
			initializationSuccess = super.refresh(aInputData); 
		  return initializationSuccess;		
		}
		
		/* 
		 * @return services.pushevents
		 */
		@Override
		public IAsyncServicesManager.Services getServiceName() {
			return IAsyncServicesManager.Services.PUSHEVENTS;
		}


		@Override
		public void subscribeToService(String aSubscriptionId) {
			// A blank ID is rejected because it would key entries in both the pub-sub and the base
			// subscription map.
			if (StringUtils.isBlank(aSubscriptionId)) throw new IllegalArgumentException("The input data does not have subscriptionID"); //$NON-NLS-1$
			// For PegaCALL, clean up the existing subscriptions first
			if ("PegaCALL".equals(getRuleName())) { //$NON-NLS-1$
				// For the PegaCALL rule every new subscription first drops all earlier ones, so
				// only the latest subscriber is kept.
				clearSubscriptions();
			}
			// do the actual subscription to the channel for publish events
			// then add the subscription ID to the map of subscriptions
			mPubSub.subscribe(aSubscriptionId);
			super.subscribeToService(aSubscriptionId);
		}


		@Override
		public boolean hasPendingMessage(String aSubscriptionId) {
			// Blank or unknown IDs report no messages instead of throwing.
			if (StringUtils.isBlank(aSubscriptionId)) return false; // cant proceed
			// check with the service data if there is a matching subscription
			if (!isSubscribedToService(aSubscriptionId)) return false;
			// check if there are unread events for the subscription ID
			return mPubSub.hasPendingMessages(aSubscriptionId);
		}


		/* 
		 * @return true/false
		 */
		@Override
		public boolean unsubscribeFromService(String aSubscriptionId) {
			// Removed from the pub-sub first and then from the base map, the reverse of subscribe.
			mPubSub.unSubscribe(aSubscriptionId);
			return super.unsubscribeFromService(aSubscriptionId);
		}


		/* 
		 * Clears all subscriptions from the current service
		 */
		@Override
		public void clearSubscriptions() {
			mPubSub.clearSubscriptions();
			super.clearSubscriptions();
		}
	

	}
	
	
	/** 
	 * Returns the pending events for the given subscription on the channel.
	 * 
	 * @param aExecState
	 * @param aSubscriptionId
	 * @return list of pending events
	 */
	public List<String> consumeEvents(ExecutionState aExecState, String aSubscriptionId){
		if (aExecState == null) {
			// A missing execution state throws an Error, not an exception, so ordinary
			// catch(Exception) blocks will not stop it.
			throw new IllegalAccessError("consume Events called on a non-existing channel"); //$NON-NLS-1$
		}
		AsyncChannelExecutionStateData execStateData = (AsyncChannelExecutionStateData)aExecState.getExecutionData();
		// The state data must be the channel type, and the result depends on getMyPendingMessages
		// for this subscription.
		return execStateData.mPubSub.getMyPendingMessages(aSubscriptionId);
	}	
	
	

	
	
    @Override
	public IBatchRequestorTask onServiceAddedToQueue(ExecutionState aExecState, AsyncServiceInputData aInputData) {
		// perform the base class initialisation
		super.onServiceAddedToQueue(aExecState, aInputData);
		// register a heart beat
		trackServiceHeartbeat(aInputData);
		// register for execution notifications
		onServiceExecutionStart(aExecState, aInputData);
		// Channels never get a batch task; instead a heartbeat is registered and execution start
		// is signalled at once.
		return null;
	}


	/**
	 * registers a heartbeat for the service.
	 
	 * @param aInputData - input data
	 */
	private void trackServiceHeartbeat(AsyncServiceInputData aInputData) {
		IServiceHeartbeatManager heartbeatMgr = PREngineProvider.getSession().getServiceHeartbeatManager();
		heartbeatMgr.registerHeartbeat(aInputData);
	}	
	
	
	  /**
     * populates the parameter page from the activity page on the data page of the serviceRequest
     * @param serviceRequest
     */
    private ParameterPage populateParamPage(ServiceRequest serviceRequest) {
        ClipboardPage activity = serviceRequest.getDataPage().getPage("activity"); //$NON-NLS-1$
        Iterator iterator = activity.entrySet().iterator();
        Map.Entry entry = null;
        String name = null;
        ClipboardProperty prop = null;
        ParameterPage paramPage = PREngineProvider.getSession().ctorParameterPage();
        while (iterator.hasNext()) {
            entry = (Map.Entry)iterator.next();
            name = (String)entry.getKey();
            prop = (ClipboardProperty)entry.getValue();
            // Mode 's' is a string value; any other property is kept as the property object itself
            // and a warning is logged.
            if (prop.getMode() == 's') {
            	paramPage.put(name, prop.getStringValue());
            }
            else {
                if (oLog.isWarnEnabled()) {
                    oLog.warn("Parameter Page for stream generation is not expected to have values other than strings"); //$NON-NLS-1$
                    oLog.warn("Found value other than string: " + name); //$NON-NLS-1$
                }
            	paramPage.put(name, prop);
            }
        }
        return paramPage;
    }	
	


	@Override
	public ClipboardPage postProcess(ExecutionState aExecState, ServiceRequest serviceReq, IPRRequestor requestor) {
		
        if (aExecState == null) {
            // An unknown request is marked ERRORED_OUT on the request and returns null with no
            // result page.
            Throwable invalidService =  new InvalidServiceException("Invalid Service request. Request not identified by Service Manager: "+serviceReq.getAsyncServiceInputData().getCacheKey());//($NLS-1$
            serviceReq.setStatus(ExecutionState.EXECUTION_STATUS.ERRORED_OUT);
            serviceReq.setServiceError(invalidService);
            return null;
        }
		// Create the data page to be returned from the service
        ClipboardPage resultDataPage = ClipboardPageFactory.acquire();
        String stream = null;
        String responseFormat = null;
		responseFormat = TEXT_HTML;
		StringBuilder streamBuilder = StringBuilderFactory.acquire();
		streamBuilder.append("<div id='lazyContent'><script>"); //$NON-NLS-1$
		
        ClipboardPage dataPage = serviceReq.getDataPage();
        // This check comes after the result page and builder were acquired, so a throw here leaves
        // them unreturned to their factories.
        if (dataPage == null) {
            throw new RequestMalformedException("Cannot process service request with missing data page"); //$NON-NLS-1$
        }
        
		// Get the list of events to be returned
		List<String> eventList = consumeEvents(aExecState, serviceReq.getId());

		// An empty list still produces the div and script wrapper, so the client always gets valid
		// content.
		if (!eventList.isEmpty()) {
			
			/**
			 * Push any events available back to the client.
			 * Events here are appended to the response such that they will
			 * be executed as the response content is evaluated 
			 */
			for(String event : eventList) {
				streamBuilder.append("forwardEvent(\""); //$NON-NLS-1$
				// Each event is escaped as JSON string content so quotes and newlines cannot break
				// out of the forwardEvent("...") call.
				streamBuilder.append(StringUtils.escapeIntoJSONString(event));
				streamBuilder.append("\");\n"); //$NON-NLS-1$
			}

		}

		streamBuilder.append("</script></div>"); //$NON-NLS-1$
		// The builder is handed back to the factory here and must not be used after this line.
		stream = StringBuilderFactory.exchangeForString(streamBuilder);
		// set the thread id in the result
		resultDataPage.putString(THREAD_ID, serviceReq.getThreadId());
		// set the output content type in the result
		resultDataPage.putString(FORMAT, StringUtils.isBlank(responseFormat) ? TEXT_PLAIN : responseFormat);
		// set the output stream in the result
		resultDataPage.putString(RESPONSE, stream);
		return resultDataPage;
	}
	
	
    private String generatErrorStream(ServiceRequest serviceRequest, IPRRequestor requestor, ClipboardPage primaryPage, IExecutable tools) {
        StringMap keys = (StringMap)new HashStringMap();
        keys.putString("pxObjClass", "Rule-HTML-Section");
        keys.putString("pyStreamName", "pyADPError");
		/* This is required to render the canned ADP Error Response */
		ParameterPage paramPage = tools.getParameterPage();
		// The pyADPError section reads errorCode and errorMessage from the parameter page, so one
		// is created and attached if none exists.
		if (paramPage == null) {
			paramPage = PREngineProvider.getSession().ctorParameterPage();
			tools.setParameterPage(paramPage);
		}
		Throwable serviceError = serviceRequest.getServiceError();
		String errorCode = null;
		String errorMessage = serviceError != null ? serviceError.getLocalizedMessage() : "Service_failure";
		if (serviceError instanceof NonBlockingException) {
			errorCode = ((NonBlockingException) serviceError).getErrorCode();
		}
		// G04 is used whenever the error is not a NonBlockingException or carries no code.
		if (errorCode == null) {
			errorCode = "G04";
		}
		paramPage.put("errorCode", errorCode);
		paramPage.put("errorMessage", errorMessage);
		// 1L << 25 is 33554432.
		return tools.getStream(keys, null, 1L << 25);
    }
  

	/**
	 * create the execution state data instance specific to this service class
	 * 
	 * @param aInputData
	 * @return instance of ExecutionStateData, or null if initialisation failed
	 */
	@Override
	public ExecutionStateData createServiceSpecificExecutionStateData(AsyncServiceInputData aInputData) {
		AsyncChannelExecutionStateData channelExecStateData =  new AsyncChannelExecutionStateData();
		if (channelExecStateData.initialize(aInputData)) return channelExecStateData;
		else return null;
	}

	/**
	 * we do not profile Channel 
	 */
	@Override
	protected void logTraceEvent(StringMap aSM, AsyncServiceInputData aInputData, ExecutionStateData aExecState, boolean aNewBatchTaskCreated) {
		// nothing to do
	}


	

	/**
	 * no batch task is created for this service class
	 * 
	 * @param aInputData
	 * @param aAdpExecState
	 * @return null
	 */
	@Override
	protected AsyncServiceBatchTask createBatchTask(AsyncServiceInputData aInputData, ExecutionStateData aAdpExecState) {
		// do nothing for now
		return null;
	}


	@Override
	public String getTracerSettingName() {
		return null;
	}




	@Override
	protected boolean checkIfAlreadyLoaded(AsyncServiceInputData aInputData) {
		// channels are never treated as already loaded
		return false;
	}




	@Override
	protected boolean isTracerEnabled(ExecutionState aExecState) {
		// we do not profile channel
		return false;
	}




	@Override
	protected void queuingEpilog(AsyncServiceInputData aInputData, ExecutionState aExecState) {
		// nothing additional to do
		
	}




	@Override
	protected void queuingProlog(AsyncServiceInputData aInputData, ExecutionState aExecState) {
		// nothing to do
		
	}




	@Override
	public boolean onServiceMessageFromCluster(ExecutionState aExecState, AsyncServiceInputData aInputData, String aMessage) {
		// publish the message to this channel while executing
		// if the publish was successful, notify service execution 
		boolean published = false;
		AsyncChannelExecutionStateData execStateData = ((AsyncChannelExecutionStateData)aExecState.getExecutionData());
		// Messages arriving while the state is not EXECUTING are dropped and return false.
		if (aExecState.getExecutionData().getCurrentStatus() == ExecutionState.EXECUTION_STATUS.EXECUTING) {
			published = execStateData.mPubSub.publish(aMessage);
			if (oLog.isDebugEnabled()) oLog.debug("Accepted message for "+aInputData.getCacheKey()+". latest Message was "+aMessage);
			if (published) {
				// Listeners are notified only for messages the pub-sub accepted.
				onServiceExecutionNotification(aExecState, aInputData);
			}
		}
		else {
			
			if (oLog.isDebugEnabled()) oLog.debug("Skipping Published message  for "+aInputData.getCacheKey()+". latest Message was "+aMessage+" as exceution state is not executing");
		}
		return published;
	}




	/**
	 * Returning true routes cluster messages to onServiceMessageFromCluster, which is how channel
	 * events reach subscribers.
	 */
	@Override
	public boolean isClusterParticipant() {
		// yes this service is a cluster Participant
		return true;
	}




	public boolean trackServiceHeartbeat() {
		return true;
	}
	

}
