/*
 * Forms the shared base of a push engine. Subclasses supply the transport through startPushEngine,
 * stopPushEngine, handleRequestHook, handleResponse and sendMessage, while this class runs
 * lifecycle, validation and JSON building around them. start launches the engine and, only when it
 * reports started, registers requestor, thread and quiesce listeners and starts the subscription
 * and presence daemons; stop undoes these in turn, and a ShutdownEvent with reason prepare_to_stop
 * triggers it. Inbound requests pass through validateRequest, which checks requestor id, portal
 * name, requestor state, session limits and CSRF token, then stores portalName, operatorId and
 * tenantId as request attributes. Outbound messages become JSON through the response generator,
 * and validation failures become error JSON.
 */
package com.lanritec.belvarex.session.internal.serverpush;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.commons.lang.StringUtils;
import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.SecurityAlertCode;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.priv.lifecycle.ShutdownEvent;
import com.lanritec.belvarex.priv.session.concurrent.MaximumSessionsReachedException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.StaleRequestorError;
import com.lanritec.belvarex.session.external.engineinterface.etier.engine.URLComponents;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.belvarex.session.external.serverpush.PushComponent;
import com.lanritec.belvarex.session.external.serverpush.PushException;
import com.lanritec.belvarex.session.external.serverpush.PushLifecycle;
import com.lanritec.belvarex.session.external.serverpush.PushService;
import com.lanritec.belvarex.session.external.serverpush.Subscriber;
import com.lanritec.belvarex.session.external.serverpush.SubscriptionData;
import com.lanritec.belvarex.session.external.serverpush.monitor.PushServerMonitorStatistics;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;
import com.lanritec.belvarex.session.internal.mgmt.RequestorLifeCycleEventHandler;
import com.lanritec.belvarex.session.internal.mgmt.ThreadLifeCycleEventHandler;
import com.lanritec.belvarex.session.internal.serverpush.model.Advice;
import com.lanritec.belvarex.session.internal.serverpush.monitoring.PushServerMonitorEvent;
import com.lanritec.platform.message.broadcast.MessageInbound;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.presence.daemon.IPresenceSessionStateTrackerDaemon;
import com.lanritec.platform.web.request.internal.URLComponentProcessor;

import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is responsible for sending the response back to the client
 *
 */
public abstract class AbstractPushEngine implements PushHandler, PushLifecycle, EventSubscriber {
	private static final String VERSION = ModuleVersion.register("$Id: AbstractPushEngine.java 207693 2016-08-11 23:17:59Z AlexMorgan $");
	
	static final LogHelper oLog = new LogHelper(AbstractPushEngine.class);

	/**
	 * Builds every JSON payload this class emits: message responses, error responses and advice.
	 */
	private JSONResponseGenerator mJsonResponseGenerator;
	/**
	 * The listener fields are set by startPushEventListeners and removed by
	 * unsubscribingListeners. They stay null if the service or handler lookup fails.
	 */
	private PushServerThreadDestroyEventListener mDestroyListener;
	private PushServerRequestorPassivationEventListener mRequestorPassivationListener;
	private PushServerRequestorActivationEventListener mRequestorActivationListener;
	private PushServerRequestorTimeoutEventListener mRequestorTimeoutListener;
	private PushServerQuiesceEventListener mQuiesceEventListener;
	private PushServerRequestorDestroyEventListener mRequestorDestroyListener;
	/**
	 * Created on first use by getPushRequestProcessor and used for query-string lookup and
	 * requestor id decryption.
	 */
	private PushRequestProcessor pushRequestProcessor;	

	
	public AbstractPushEngine(final JSONResponseGenerator aJsonResponseGenerator){
		mJsonResponseGenerator = aJsonResponseGenerator;
		// Subscribing in the constructor means each instance receives ShutdownEvent through
		// onEvent, even before start is called.
		EventBus.subscribe(ShutdownEvent.class, this);
	}
	
	public void startPushEventListeners(){	    
	   oLog.debug("Request received to start the Push service");
	   oLog.debug("Adding PushServerEventListeners to LifeCycleEventHandlers in Push service startup");	   
	   PushService pushService = null;
	   PushHandler pushHandler = null;
	   try {
		 // Both lookups must succeed. On PushException nothing is registered and the method
		 // returns, logging only at debug level.
		 pushService = PushServerFactory.INSTANCE.getService(); 
		 pushHandler = PushServerFactory.INSTANCE.getHandler();
	   } catch (PushException e) {	      
	      oLog.debug("Exception occurred in getting push service and handler", e);
	      return;
	   }
	   
	   mDestroyListener = new PushServerThreadDestroyEventListener(); 
	   mRequestorPassivationListener = new PushServerRequestorPassivationEventListener(PRNodeImpl.getInstance(), pushService, pushHandler, PRModulesProvider.get().getWeb());
	   mRequestorActivationListener = new PushServerRequestorActivationEventListener(PRNodeImpl.getInstance(),pushService);
	   mRequestorTimeoutListener = new PushServerRequestorTimeoutEventListener(pushHandler);	   
	   mQuiesceEventListener = new PushServerQuiesceEventListener();
	   
	   mRequestorDestroyListener = new PushServerRequestorDestroyEventListener(pushService, pushHandler);
	   
	   // Thread and requestor listeners go to the lifecycle handlers. The quiesce listener goes on
	   // the EventBus keyed by the RunState class, which matches the removal in
	   // unsubscribingListeners.
	   ThreadLifeCycleEventHandler.getInstance().addEventListener(mDestroyListener);
	   RequestorLifeCycleEventHandler.getInstance().addEventListener(mRequestorPassivationListener);
	   RequestorLifeCycleEventHandler.getInstance().addEventListener(mRequestorActivationListener);	   
	   RequestorLifeCycleEventHandler.getInstance().addEventListener(mRequestorTimeoutListener);
	    
	   RequestorLifeCycleEventHandler.getInstance().addEventListener(mRequestorDestroyListener);
	    	
	   EventBus.subscribe(PegaNode.RunState.class, mQuiesceEventListener);	    
	}
	
	public PushRequestProcessor getPushRequestProcessor(){
		// Created on first call and reused afterwards.
		if (pushRequestProcessor == null){
			pushRequestProcessor = new PushRequestProcessor();
		}
		return pushRequestProcessor;
	}
	
	private void startSubscriptionCleanerDaemon() {
		PushSubscriptionCleanerDaemon cleaner = PushSubscriptionCleanerDaemon.getInstance();
		cleaner.initialize();
	}
	
	/**
	 * Starts the push service.
	 */
	@Override
	public void start(final ServletContext aSctx) {
		startPushEngine(aSctx);
		// Listeners, daemons and monitoring are started only after the engine. If startPushEngine
		// leaves the engine unstarted, they are skipped and only a warning is logged.
		if (this.isStarted()) {
			this.startPushEventListeners();
			startSubscriptionCleanerDaemon();
			initializeMonitoring();
			// The presence tracker daemon starts only when the presence service reports enabled;
			// stop checks the same flag again before shutting it down.
			if (this.isPresenceEnabled())
				startPresenceCleanerDaemon();
		} else {
			oLog.warnForced("Skipping initialization of listeners, cleaner daemon and monitoring as framework initialization is not performed properly");
		}
	}
	
	/**
	 * Starts the push server engine.
	 */
	public abstract void startPushEngine(final ServletContext aServletContext);
	
	/**
	 * Stops the push service
	 */
	@Override
	public synchronized void stop() {
		// Synchronized, so concurrent stop calls, such as one from onEvent and a direct call, run
		// one at a time. An engine that never started returns at once.
		if (!this.isStarted()) {
			oLog.debug("skipping stop() operation as framework initialization is not performed properly");
			return;
		}
		// Teardown order is listeners first, then the subscription and presence daemons, and the
		// engine itself last.
		unsubscribingListeners();
		stopSubscriptionCleanerDaemon();
		if (isPresenceEnabled())
			stopPresenceCleanerDaemon();
		stopPushEngine();
	}
	
	private void unsubscribingListeners(){	    
	   // All removals share one try block, so an exception from one skips the removals after it.
	   // The error is logged and stop goes on with the daemons.
	   try {
		  ThreadLifeCycleEventHandler.getInstance().removeEventListener(mDestroyListener);
		  RequestorLifeCycleEventHandler.getInstance().removeEventListener(mRequestorPassivationListener);
		  RequestorLifeCycleEventHandler.getInstance().removeEventListener(mRequestorActivationListener);   
		  RequestorLifeCycleEventHandler.getInstance().removeEventListener(mRequestorTimeoutListener);
		  RequestorLifeCycleEventHandler.getInstance().removeEventListener(mRequestorDestroyListener);
		  EventBus.unsubscribe(PegaNode.RunState.class, mQuiesceEventListener);
	   }catch (Exception e){		  
	      oLog.error("Exception occured in unsubscribing of push server listeners", e);
	   }
	}
	
	private void stopSubscriptionCleanerDaemon(){
		PushSubscriptionCleanerDaemon cleaner = PushSubscriptionCleanerDaemon.getInstance();
		cleaner.shutdown();
	}
	
	/**
	 * Stops the push server engine.
	 */
	protected abstract void stopPushEngine();
	
	/** 
	 * Handles the message being published 
     *
	 * @param aMessage 
	 * @param aSubscription 
	 */
	@Override
	public final void handleResponse(MessageInbound aMessage, SubscriptionData aSubscription){
      oLog.debug("Message being published is [%s]", aMessage);
      String requestorId = null;
      // For an associate requestor subscription the main requestor is the one validated; otherwise
      // the subscriber's own requestor id is used.
      if(aSubscription.getSubscriber().isAssociateRequestorSubscription()) {
         requestorId = aSubscription.getSubscriber().getMainRequestorId();      
      }else {
         requestorId = aSubscription.getSubscriber().getRequestorId();      
      }     
      String jsonResponse = null;
      try{
    	 // During quiesce, the requestor lookup and validation are skipped entirely and the
    	 // message is still built and sent.
    	 if(!isInQuiesceState()) {
           IPRRequestor requestor = findRequestor(requestorId);
           validateRequestor(requestor);
    	 }else {
    		 oLog.debug("Skip requestor validation as the node is in quiesce state");
    	 }
         // Reaching here means validation passed or was skipped. The subscription's update time is
         // touched before the JSON is built.
         oLog.debug("Requestor is valid, sending response message");         
         //**Updating the last update time of the subscription.
         aSubscription.touchUpdateTime();
         //**Building the json response
         jsonResponse = mJsonResponseGenerator.buildJsonMessageResponse(aMessage, aSubscription);
      }
      catch(PushValidationException exception){
    	 // A validation failure does not stop delivery. An error JSON with the exception's code
    	 // replaces the message, a CALLBACK_MESSAGE_DROPPED monitor event is published, and the
    	 // error JSON is still sent below.
    	 oLog.debug(exception, "Boadcasting error message to requestor %s. %s - %s.", requestorId, exception.getErrorCode().getCode(), exception.getMessage());
         jsonResponse = getErrorMessage(exception.getErrorCode(), exception.getMessage());
         EventBus.publish(new PushServerMonitorEvent(PushServerMonitorEvent.Type.CALLBACK_MESSAGE_DROPPED));
      }catch(PushRuntimeException e) {
         // A runtime failure publishes the same monitor event but rethrows, so nothing is sent to
         // the subscriber.
         EventBus.publish(new PushServerMonitorEvent(PushServerMonitorEvent.Type.CALLBACK_MESSAGE_DROPPED));
         oLog.error("Exception occurred in generating JSON response, skipping handling of response", e);
         throw e;
      }	
      // jsonResponse holds either the built message or the error JSON at this point.
      handleResponse(jsonResponse,aSubscription.getSubscriber());
	}
	
	/**
	 * Check if the node is in Quiesce state
	 * @return true if the node is in quiesce state
	 */
	protected boolean isInQuiesceState() {
		
		// Delegates to the node singleton, so every engine instance on the node sees the same
		// quiesce state.
		return PRNodeImpl.getInstance().isInQuiesceState();
	}
	
	/**
	 * Handles the server response by broad casting to the client
	 * 
	 * @param aJsonResponse 
	 * @param aSubscriber 
	 */
	protected abstract void handleResponse(String aJsonResponse, Subscriber aSubscriber);
	
	/**
	 * initializes the server monitoring 
	 */
	protected abstract void initializeMonitoring();
	
	/**
	 * retrieves the monitoring statistics
	 */
	@Override
	public abstract PushServerMonitorStatistics getPushServerMonitorStatistics();
	
	
	/**
     * Handles a push request once the push engine has started
     * 
     * @param aRequest
     * @param aResponse
     */
	@Override
	public final void handleRequest(HttpServletRequest aRequest, HttpServletResponse aResponse) {
       // Requests before start, or after a failed start, fail with PRRuntimeException instead of
       // reaching the subclass hook. The requestorId attribute is read only for the message and
       // may be null.
       if(!this.isStarted()){
          oLog.warn("Request arrived for requestor:[%s]. But PushEngine has not started.", 
                (String)aRequest.getAttribute("requestorId"));
          throw new PRRuntimeException("Request arrived for requestor:[%s]. But PushEngine has not started.", 
                (String)aRequest.getAttribute("requestorId"));
       }
       handleRequestHook(aRequest, aResponse);
    }
	
	public abstract void handleRequestHook(HttpServletRequest aRequest, HttpServletResponse aResponse);
	
	/**
	 * Validates the requestor
	 * 
	 * @param aRequest
	 * @throws PushValidationException 
	 */
	public void validateRequest(HttpServletRequest aRequest) throws PushValidationException  {
		// getRequestorID also stores the id as a request attribute, so later reads find it without
		// decrypting again.
		String requestorId = getRequestorID(aRequest);
	    // Blank covers null, empty and whitespace-only ids, and all of them are rejected as
	    // INVALID_REQUEST.
	    if (StringUtils.isBlank(requestorId)){
	      oLog.error("RequestorId could not be retrieved from browser client id");
	      throw new PushValidationException(PushEngineErrorCode.INVALID_REQUEST);
	    }
 		String portalName = getPortalName(aRequest);
 		
  		// Before the request is rejected, the request URL and query string are each logged only
  		// when non-blank.
  		if (StringUtils.isBlank(portalName)){
  		  oLog.error("Portal Name could not be retrieved from request");
  		  oLog.error("RequestorID for request with empty portalname : "+requestorId);
  		  if (!StringUtils.isBlank(aRequest.getRequestURL().toString())){
  		    oLog.error("Request URL for request with empty portalname : "+aRequest.getRequestURL().toString());
  		  }
  		  if (!StringUtils.isBlank(aRequest.getQueryString())){
  		    oLog.error("Query String for request with empty portalname : "+aRequest.getQueryString());
  		  }
  		  
  		  throw new PushValidationException(PushEngineErrorCode.INVALID_REQUEST);
  		}
		// The checks below run in order and stop at the first PushValidationException: requestor
		// existence, state and authentication, browser session limits, then CSRF token. operatorId
		// and tenantId are set only after all of them pass.
		aRequest.setAttribute("portalName", portalName);
		IPRRequestor requestor = findRequestor(requestorId);
        validateRequestor(requestor);
        validateBrowserConnectedness(requestor);
        validateCSRFTokenForRequestor(requestor,aRequest);
        setAdditionalAttributesOnRequest(aRequest, requestor);
	}
	
	private void setAdditionalAttributesOnRequest(HttpServletRequest aRequest, IPRRequestor requestor) {
		// getOperatorID and getTenantID read back the operatorId and tenantId stored here. Before
		// a successful validateRequest, both return null.
		String operatorId = getOperatorId(requestor);
		aRequest.setAttribute("operatorId", operatorId);
		String tenantHash = requestor.getTenantIDHash();
		aRequest.setAttribute("tenantId", tenantHash);
	}

	protected String getOperatorId(IPRRequestor requestor) {
		// Overridable; the default returns the authenticated user name.
		return requestor.getAuthentication().getUserName();
	}
	
	/**
	 * Retrieves the portal name from the request parameters or headers
	 * @param aRequest
	 * @return the portal name
	 */
	public String getPortalName(HttpServletRequest aRequest){
	  // Lookup order is parameter portalName, parameter PORTALNAME, header portalName, then header
	  // PORTALNAME, and the first non-blank value wins. For example, with no parameters and header
	  // PORTALNAME=abc, the result is abc. If all are blank, the last lookup's value is returned,
	  // which may be null.
	  String portalName = aRequest.getParameter("portalName");
	  if(StringUtils.isBlank(portalName)){
			portalName = aRequest.getParameter(StringUtils.upperCase("portalName"));
	  }

	  if(StringUtils.isBlank(portalName)){
		portalName = aRequest.getHeader("portalName");
	  }
	  if(StringUtils.isBlank(portalName)){
		portalName = aRequest.getHeader(StringUtils.upperCase("portalName"));
	  }
	  return portalName;
	}
	/**
	 * Retrieves the requestor id from the request attribute or the query string
	 * @param aRequest
	 * @return the requestor id
	 */
	public String getRequestorID(HttpServletRequest aRequest){
      // the requestorId is set onto the request attribute before returning
      String requestorId = (String)aRequest.getAttribute("requestorId");
      // An attribute set by an earlier call takes priority, so a successful query-string
      // decryption happens at most once per request.
      if (StringUtils.isBlank(requestorId)){
           requestorId =  extractRequestorID(aRequest.getQueryString());
      }
      // Only non-blank ids are cached, so a failed lookup leaves the attribute untouched.
      if (!StringUtils.isBlank(requestorId)){
        aRequest.setAttribute("requestorId", requestorId);
      }
      return requestorId;
	}
	
	/** extracts the requestorId from query string 
	 * @param queryString
	 * @return
	 */
	String extractRequestorID(String queryString){
	    
        // The clientID query value is decrypted into the requestor id by the PushRequestProcessor.
        String clientId = getFromQueryString("clientID", queryString);
        // An empty clientID yields an empty id, which validateRequest then rejects as blank.
        if (clientId.isEmpty()){
            return "";
        }
        return getPushRequestProcessor().decryptRequestorId(clientId);
	}
	
	private String getFromQueryString(String key, String queryString) {
		return getPushRequestProcessor().getFromQueryString(key, queryString);
	}
	
	public String getOperatorID(HttpServletRequest aRequest) {
		String operatorId = (String)aRequest.getAttribute("operatorId");
		return operatorId;
	}
	
	public String getTenantID(HttpServletRequest aRequest) {
		String tenantId = (String) aRequest.getAttribute("tenantId");
		
		return tenantId;
	}
	/**
     * For a disconnected browser, checks the max allowed browser requestors and the max sessions of this operator;
     * the push connection is denied if either is reached
     * @param aRequestor
     * @throws PushValidationException
     */
	private void validateBrowserConnectedness(IPRRequestor aRequestor) throws PushValidationException{
	  try{
		// Limits apply only when the requestor's browser is disconnected; a connected browser
		// skips both checks.
		if(aRequestor.isBrowserDisconnected()){
			// When the browser requestor limit is reached, onExceedMaxSessions is called and the
			// operator check is not made. A MaximumSessionsReachedException thrown in this try
			// block becomes MAX_SESSIONS_REACHED.
			if(PREngineProvider.getSession().getConcurrentBrowserRequestorsService().doesReachedMaxAllowedSessions()){
				PREngineProvider.getSession().getConcurrentBrowserRequestorsService().onExceedMaxSessions();
			}
			else if(PREngineProvider.getSession().getConcurrentSessionService().doesOperatorHavingRequestorHasMaximumActiveSessions(aRequestor.getId())){
				oLog.debug("Blocking the push connection as browser is in disconnected state and max concurrent sessions have already reached");
				throw new PushValidationException(PushEngineErrorCode.MAX_SESSIONS_REACHED_FOR_THIS_OPERATOR);
			}
		}
	  }catch (StaleRequestorError sre){
		  oLog.trace("Requestor is stale ",sre);
		  throw new PushValidationException(PushEngineErrorCode.REQUESTOR_INACTIVE);
	  }
	  
	  catch (MaximumSessionsReachedException msre){
	      throw new PushValidationException(PushEngineErrorCode.MAX_SESSIONS_REACHED);
	  }
	}
	
	/**
     * Validate a push request by comparing CSRF token sent in the request and the token stored on requestor
     * @param aRequestor
     * @param aRequest
     * @throws PushValidationException
     */
	protected void validateCSRFTokenForRequestor(IPRRequestor aRequestor, HttpServletRequest aRequest) throws PushValidationException{
		// The client's token is taken from the parsed request path info, not from parameters or
		// headers.
		String csrfTokenInInputRequest = getCSRFTokenFromInputRequestMap(aRequest);
		String csrfTokenForTheRequestor;
		try {
			csrfTokenForTheRequestor = aRequestor.getPushServerCSRFToken();
		} catch (StaleRequestorError sre) {
			oLog.trace("Requestor is stale ", sre);
			throw new PushValidationException(PushEngineErrorCode.REQUESTOR_INACTIVE);
		}
		// Any mismatch, including a token missing on either side, is logged, raises security alert
		// SECU0008 and fails as INVALID_REQUEST.
		boolean isValidToken = validateToken(csrfTokenInInputRequest, csrfTokenForTheRequestor);
		if (!isValidToken) {
			String message = "Invalid CSRF token sent in request. Token from client : " + csrfTokenInInputRequest;
			oLog.info(message);
			oLog.alertSecurity(SecurityAlertCode.SECU0008, message);
			throw new PushValidationException(PushEngineErrorCode.INVALID_REQUEST);
		}
	}
	
	private boolean validateToken(String csrfTokenInInputRequest, String csrfTokenForTheRequestor) {
		boolean isValidToken = false;
		// Null on either side makes the token invalid, so two nulls never match. Otherwise the
		// comparison is exact and case-sensitive.
		if (csrfTokenForTheRequestor != null && csrfTokenInInputRequest != null) {
			isValidToken = csrfTokenInInputRequest.equals(csrfTokenForTheRequestor);
		}
		return isValidToken;
	}
	
	private String getCSRFTokenFromInputRequestMap(HttpServletRequest aRequest) {

		URLComponentProcessor pathInfoProcessor = PRModulesProvider.get().getWeb().getURLComponentProcessor();
		URLComponents components = pathInfoProcessor.parsePathInfo(aRequest.getPathInfo());
		return components.getCsrfToken();
	}
	/**
	 * Retrieves the push server connection id  
	 * @param connectionId
	 * @param aPortalName
	 * @return
	 */
	public abstract String getConnectionId(String connectionId, String aPortalName);
	
	/**
	 * Validates the requestor
	 * 
	 * @param aRequestor
	 * @throws PushValidationException 
	 */
	protected void validateRequestor(IPRRequestor aRequestor) throws PushValidationException  {
	    try {
	      // StaleRequestorError from the state checks is mapped to REQUESTOR_INACTIVE, so callers
	      // see only PushValidationException.
	      validateIfRequestorIsActive(aRequestor);
	    } catch (StaleRequestorError sre) {
	      oLog.trace("Requestor is stale ", sre);
	      throw  new PushValidationException(PushEngineErrorCode.REQUESTOR_INACTIVE);
	    }
	}

	/**
	 * Checks if a requestor is active
	 * 
	 * @param requestor
	 * @throws StaleRequestorError 
	 * @throws PushValidationException 
	 */
	protected void validateIfRequestorIsActive(IPRRequestor requestor) throws StaleRequestorError, PushValidationException {
		// State is read without taking the requestor lock. ACTIVE and CREATED both count as
		// active; any other state fails as REQUESTOR_INACTIVE.
		IPRRequestor.RequestorState requestorState = requestor.getStateWithoutLock();
		boolean isRequestorActive = IPRRequestor.RequestorState.ACTIVE.equals(requestorState) || IPRRequestor.RequestorState.CREATED.equals(requestorState);
		if (!isRequestorActive) {
			oLog.trace("Requestor is not in active state(%s).", requestorState);
			throw new PushValidationException(PushEngineErrorCode.REQUESTOR_INACTIVE);
		} else {
			IAuthentication auth = requestor.getAuthentication();
			// Checks run in order: an unauthenticated requestor gives REQUESTOR_UNAUTHENTICATED,
			// otherwise a reached timeout gives REQUESTOR_TIMEDOUT.
			if (!auth.isAuthenticated()) {
				oLog.trace("Requestor is active and not authenticated.");
				throw new PushValidationException(PushEngineErrorCode.REQUESTOR_UNAUTHENTICATED);
			} else if (auth.hasTimeoutReached(false, false)) {
				oLog.trace("Requestor is timedout.");
				throw new PushValidationException(PushEngineErrorCode.REQUESTOR_TIMEDOUT);
			} else {
				oLog.trace("Requestor is active and authenticated.");
			}
		}
	}
	
	/**
     * Retrieves the requestor based on the requestor id.
     * @param aRequestorId
     * @return
	 * @throws PushValidationException 
     */
	public IPRRequestor findRequestor(final String aRequestorId) throws PushValidationException {
		// A destroyed requestor is treated the same as a missing one, and both end in
		// INVALID_REQUESTOR.
		IPRRequestor requestor = (IPRRequestor) PRNodeImpl.retrieveRequestor(aRequestorId, false);
		if (requestor != null && requestor.isDestroyed()) {
			requestor = null;
		}
		if (requestor == null) {
			oLog.warn("RequestorId(%s) is not mapped to any requestor.", aRequestorId);
			throw new PushValidationException(PushEngineErrorCode.INVALID_REQUESTOR);
		}
		return requestor;
	}
		
	/**
     * Returns the error message from a error code.
     * @param aErrorCode
     * @param aErrorMsg
     * @return
     */
	public String getErrorMessage(final PushEngineErrorCode aErrorCode, final String aErrorMsg){
		// Only the code and message vary here; the middle argument is always an empty string.
		return mJsonResponseGenerator.buildJsonErrorResponse(aErrorCode.getCode(), "", aErrorMsg);
	}
	
	/**
	 * Sends the error message to the client.
	 * 
	 * @param aPushClientIdentifier
	 * @param aErrorCode
	 * @param aErrorMsg
	 */
	@Override
	public void sendErrorMessage(final PushClientIdentifier aPushClientIdentifier, final PushEngineErrorCode aErrorCode, final String aErrorMsg){
		// Both send methods build the JSON here and leave delivery to the subclass's sendMessage.
		String jsonMessage = getErrorMessage(aErrorCode, aErrorMsg);
		sendMessage(aPushClientIdentifier, jsonMessage);
	}
	
	/**
	 * Sends the advice message to the client
	 * 
	 * @param aPushClientIdentifier
	 * @param aAdviceMessage
	 */
	@Override
	public void sendAdviceMessage(PushClientIdentifier aPushClientIdentifier, Advice aAdviceMessage) {
		String aAdviceJsonMessage = mJsonResponseGenerator.buildAdvice(aAdviceMessage);
		sendMessage(aPushClientIdentifier, aAdviceJsonMessage);
	}
	/**
	 * Sends the message to the client
	 * 
	 * @param aPushClientIdentifier
	 * @param aJsonMessage
	 */
	protected abstract void sendMessage(final PushClientIdentifier aPushClientIdentifier, final String aJsonMessage);
	
	/**
	 * Handles the post request and perform the following
	 * if post request contains a advice cleanup the subscriptions
	 * @param aRequest
	 * @param aMessage
	 */
	public void handlePostRequest(HttpServletRequest aRequest, String aMessage) {
	  try {
		// A validation failure is only logged at debug level, and the message is neither parsed
		// nor answered.
		validateRequest(aRequest);	  
	    JSONRequestParser parser =	 new JSONRequestParser();
		Map parseJsonMap = parser.parse(aMessage);
		Advice adviceMessage = parser.getAdvice(parseJsonMap);
	    oLog.debug("Message in handlePostRequest " + aMessage);

		// A post carrying an advice goes to subscription cleanup; any other JSON is handled by
		// setResponseForRDA.
		if (adviceMessage != null){
		  cleanupSubscriptions(adviceMessage, PREngineProvider.getSession().getPushComponent());
		}
		else{
		  setResponseForRDA(parseJsonMap);
		} 
	  } catch (PushValidationException e){
	     oLog.debug("Invalid post request", e);
	  }	
	}
	
	/**
	 * unsubscribes the subscriptionId sent by the client
	 * @param aAdviceMessage
	 * @param aPushComponent
	 */
	protected void cleanupSubscriptions(Advice aAdviceMessage, PushComponent aPushComponent){
	     
		// Advice other than CleanupSubscriptions is ignored. Its value is cast to a list of
		// subscription ids.
		if(aAdviceMessage != null && Advice.AdviceName.CleanupSubscriptions.equals(aAdviceMessage.getAdviceName())){
			List<String> cleanUpSubscriptions = (List<String>) aAdviceMessage.getAdviceValue();
			for(String subscriptionId : cleanUpSubscriptions){
				try {
					// Each id is unsubscribed separately. A PushException is logged and the loop
					// goes on with the next id.
					aPushComponent.getPushService().unsubscribe(subscriptionId);
				} catch (PushException e) {
					oLog.debug("Unable to unsubscribe the subscription", e);
				}
			}
			// The count reported is the list size, not the number actually unsubscribed: three ids
			// with one failure still report 3.
			notifyMonitorService(cleanUpSubscriptions.size());
		}
	}
	
	protected void setResponseForRDA(Map rdaJsonMap) {
		// The clientId key carries the subscription id that the response belongs to.
		String subscriptionId = (String)rdaJsonMap.get("clientId");
		oLog.debug("Subscription Id from setResponseForRDA " + subscriptionId);
		
		String rdaResponse = null;
		if (rdaJsonMap.containsKey("response")) {
			Map responseMap = (Map)rdaJsonMap.get("response");
			ObjectMapper mapper = new ObjectMapper();
			try {
				// The nested response map is serialised back to a JSON string with Jackson. On
				// failure, rdaResponse stays null.
				rdaResponse = mapper.writeValueAsString(responseMap);
			} catch (JsonProcessingException e) {
				oLog.error("Error converting client response to JSON", e);
			}
		}
		
		// The response is forwarded only when both values are non-blank; a missing response key or
		// failed serialisation ends in the info log.
		if (StringUtils.isNotBlank(subscriptionId) && StringUtils.isNotBlank(rdaResponse)) {
			RoboticAutomationImpl.getInstance().onMessage(subscriptionId, rdaResponse);
		} else {
		    oLog.info("from setResponseForRDA: subscriptionId or rda resopnse is blank.");
		}
	}
	/**
     * Publishes the cleanup subscriptions event count
     * @param aSize
     */
	private void notifyMonitorService(int aSize){
		PushServerMonitorEvent event = new PushServerMonitorEvent(PushServerMonitorEvent.Type.CLEANUP_SUBSCRIPTIONS_RECEIVED);
		event.setCleanUpSubscriptionsReceived(aSize);
        EventBus.publish(event);
	}
	
	/**
     * Checks if presence is enabled or not
     * @return
     */
	private boolean isPresenceEnabled(){
		return PREngineProvider.getSession().getPresenceService().isEnabled();
	}
	/*
     * Starts presence sessions state tracker daemon.
     */
	private void startPresenceCleanerDaemon(){
		IPresenceSessionStateTrackerDaemon cleaner = PRModulesProvider.get().getOperatorPresence().getPresenceSessionStateTrackerDaemon();
	    cleaner.initialize();
	}
	
	/*
     * Stops presence sessions state tracker daemon.
     */
	private void stopPresenceCleanerDaemon(){
		  IPresenceSessionStateTrackerDaemon cleaner = PRModulesProvider.get().getOperatorPresence().getPresenceSessionStateTrackerDaemon();
		  cleaner.shutdown();
	  }
	
	@Override
	public void onEvent(Object aEvent) {
		// Only a ShutdownEvent whose reason equals prepare_to_stop stops the engine; other events
		// and reasons are ignored.
		if(aEvent instanceof ShutdownEvent){
			String reason = ((ShutdownEvent)aEvent).getReason();
			if("prepare_to_stop".equals(reason)){
				stop();
			}
		}
	}
}
