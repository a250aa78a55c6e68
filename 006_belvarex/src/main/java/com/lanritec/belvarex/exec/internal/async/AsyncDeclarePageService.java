package com.lanritec.belvarex.exec.internal.async;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.exec.external.async.ADPInputData;
import com.lanritec.belvarex.exec.external.async.AsyncServiceInputData;
import com.lanritec.belvarex.exec.external.async.ExecutionState;
import com.lanritec.belvarex.exec.external.async.ExecutionStateData;
import com.lanritec.belvarex.exec.external.async.IAsyncServicesManager;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageUtilsAPI;
import com.lanritec.belvarex.exec.internal.declare.infengine.pages.DeclarativePageDefinitionCacheImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.pages.DeclarativePageDefinitionImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.pages.DeclarePageLoadBatchTask;
import com.lanritec.belvarex.nonblockingui.ServiceRequest;
import com.lanritec.belvarex.nonblockingui.exceptions.NonBlockingException;
import com.lanritec.belvarex.nonblockingui.exceptions.RequestMalformedException;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Iterator;
import java.util.Map;

/**
 * <h2>Asynchronous Declare Page Load Service.</h2>
 * <p>This class extends 'AbstractAsyncService' and queues background loads of declare pages.
 * When a request is post-processed it runs the requested activity and returns either its HTML stream
 * or an error stream.</p>
 */
public class AsyncDeclarePageService extends AbstractAsyncService {
    /** Version number */
    public final static String VERSION
        = ModuleVersion.register("$Id: AsyncDeclarePageService.java 0 2019-10-10 14:58:58Z - $");
    
    /**
     * To get the logger
     */
    private static final LogHelper oLog = new LogHelper(AsyncDeclarePageService.class);

    private static final String RESPONSE = "response";
    private static final String TEXT_HTML = "text/html";
    private static final String TEXT_PLAIN = "text/plain";
    private static final String THREAD_ID = "threadId";
    private static final String FORMAT = "format";

    
    /**
     * <p>This class is an extension of ExecutionStateData and packages ADP specific data into one object.</p>
     */
    public static class ADPExecutionStateData extends ExecutionStateData {
            
        
        /**
         * Initializes the base state data and loads the declare page definition.
         * @param aInputData
         * @return true if the base initialization succeeded and the definition was found
         */
        @Override
        public boolean initialize(AsyncServiceInputData aInputData)
        {
            boolean initializationSuccess = false;
            initializationSuccess = super.initialize(aInputData);
            
            // The definition is looked up only after the base state initialized, so a failed base
            // initialization never reaches the cache lookup.
            if (initializationSuccess && loadDefinition(aInputData))
            {
                // Rule and ruleset names are copied from the definition so tracing and diagnostics
                // can report them without the definition itself.
                setRuleName(mRuleDefinition.getPageName());
                setRulesetName(mRuleDefinition.getRuleset().getName());
                return true;
            }

            return false;
        }


        /**
         * Refreshes the base state data.
         * @param aInputData
         * @return result of the base refresh
         */
        @Override
        public boolean refresh(AsyncServiceInputData aInputData)
        {
            boolean initializationSuccess = false;
            initializationSuccess = super.refresh(aInputData);
            
            return initializationSuccess;
        }
        
        /**
         * Method loads the DPDefinition from the AsyncServiceInputData.
         * @param aInputData
         * @return boolean
         */
        private boolean loadDefinition(AsyncServiceInputData aInputData)
        {     	
            ADPInputData adpInputData = (ADPInputData)aInputData;
            // The cast assumes every input reaching this service is an ADPInputData; any other
            // subtype fails here with a ClassCastException.
            DeclarativePageDefinitionImpl def = DeclarativePageDefinitionCacheImpl.getCache().getDefinitionIfPresent(getThread(), (IPRRequestor) getThread().getRequestor(), adpInputData.getDeclarePageName());
 
            // A missing definition returns false, so no batch task is created and no worker is
            // launched for this page.
            if (def == null)
            {
        	// if def is null we do not want to launch the async worker hence returning false
        	// saying that failed to get the definition for loading.
                AsyncDeclarePageService.oLog.error("Cannot open rule for Cache Key: " + aInputData.getCacheKey() + ": Skipping creation of task");
                if (olifecycleLog.isWarnEnabled()) {
                    olifecycleLog.warn("No async declare page named, " + adpInputData.getDeclarePageName() + " found in the system. Will not queue background load of this declare page.");
                }
                return false;
            }
            mRuleDefinition = def;
                                        
            return true;
        }

        /**
         * Method returns the pages and classes associated with the rule definition.
         * @return pages and classes of the declare page definition
         */
        protected StringMap getPagesAndClassesMap()
        {
            // The cast assumes mRuleDefinition was set by loadDefinition, which only ever assigns
            // a DeclarativePageDefinitionImpl.
            return ((DeclarativePageDefinitionImpl)mRuleDefinition).getPagesAndClasses();
        }

        /**
         * Method for the service name - informs the service-queue as to which thread pool the ADPServiceWorker service will work out of.
         * @return the ADP initiate service
         */
        @Override
        public IAsyncServicesManager.Services getServiceName()
        {
            // This value tells the service queue which thread pool runs the worker.
            return IAsyncServicesManager.Services.ADP_INITIATE;
        }

        private DeclarativePageDefinition mRuleDefinition;
        
    }
    
    /**
     * <p>This method creates and initializes the ADP specific execution state data,
     * or returns null if initialization fails.</p>
     */
    @Override
    public ExecutionStateData createServiceSpecificExecutionStateData(AsyncServiceInputData aInputData)
    {
        // Returning null instead of a half-initialized object lets callers treat null as "do not
        // queue".
        ADPExecutionStateData adpExecStateData = new ADPExecutionStateData();
          
        if (adpExecStateData.initialize(aInputData)) 
        {
           return adpExecStateData;
        }
        
        return null;
    }
    
    
    /**
     * Runs the requested activity on the primary page and returns a page holding the thread id,
     * the response format and the resulting stream (or an error stream if the service failed).
     */
    @Override
    public ClipboardPage postProcess(ExecutionState aExecState, ServiceRequest serviceReq, IPRRequestor aRequestor) 
    {
        ClipboardPage resultDataPage = ClipboardPageFactory.acquire();
        // Get this for an error or success scenarios.
        String stream = null;
        String  responseFormat = null;
        // serviceError starts as the request's own errored-out flag, so a request that failed
        // before post-processing skips the activity and goes straight to the error stream.
        boolean serviceError = serviceReq.isErroredOut();
        IExecutable tools = null;
        IPRThread currProcThread = null;
        ClipboardPage primaryPage = null;
       
        try {

	        try {
		        currProcThread = (IPRThread)aRequestor.getThread();
		        if (currProcThread == null) 
		        {
		        	throw new PRRuntimeException("Unable to post-process AsyncDeclarePageSerice without a PRThread");
		        }
		        // This executable is pushed for this post-process and must be popped in the
		        // finally block on every path, including thrown exceptions.
		        tools = PREngineProvider.getSession().getInitialExecutable(currProcThread);
		        
		        // consume only once data once "used"
		        currProcThread.clearOnlyOnce();
		        // Both only-once stores are cleared before names from this request are registered,
		        // so stale entries from an earlier request cannot leak in.
		        currProcThread.clearInitialOnlyOnce();
		        
		        // Build up the activity's parameter page.
		        ParameterPage paramPage = populateParamPage(serviceReq);
		        // OONames is consumed here and removed afterwards so it is not passed on to the
		        // activity as an ordinary parameter.
		        ClipboardProperty ooNameList = (ClipboardProperty)paramPage.get("OONames");
		        if(ooNameList != null)
		        {
		            Iterator i = ooNameList.iterator();
		            while(i.hasNext())
		            {
		                ClipboardProperty request = (ClipboardProperty)i.next();
		                // Each name is stored without its "$O" prefix; for example "$OFoo"
		                // registers "Foo". A value shorter than the prefix would throw here.
		                currProcThread.setInitialOnlyOnceEncountered(request.getStringValue().substring("$O".length()));
		            }
		            paramPage.remove("OONames");
		        }
		        
		        // Page for execution of activity.  
		        String pzPrimaryPageName = paramPage.getString("pzPrimaryPageName");
		        String pyPrimaryPageName = paramPage.getString("pyPrimaryPageName");

		        // pzPrimaryPageName takes precedence; pyPrimaryPageName is used only when the pz
		        // form is absent.
		        String primaryPageName = pzPrimaryPageName != null ? pzPrimaryPageName : pyPrimaryPageName;
		        // The primary page is resolved before the error check, so the error branch below
		        // can still use it when the activity never ran.
		        primaryPage = primaryPageName != null ? tools.findPage(primaryPageName, true) : null;

		        String pyActivityName = paramPage.getString("pyActivity");
	            // The activity runs only when no earlier error was reported; the checks inside
	            // turn a malformed request into an exception handled by the catch.
	            if (!serviceError)
	            {
	            	if (pyActivityName == null) { 
	            		throw new RequestMalformedException("pyActivity cannot be found in the request");
	            	}
	            	if (primaryPage == null || primaryPage.getClassName() == null) { 
	            		throw new RequestMalformedException("Unable to find primary page or its class name"); 
	            	}
	            	// Event processing runs on the primary page before the activity executes.
	            	PREngineProvider.getSession().getCEPCacheInfo().handleEventProcessing(primaryPage, currProcThread, false);
	            	StringMap keys = new HashStringMap();
	            	keys.putString("pxObjClass", "Rule-Obj-Activity");
	            	keys.putString("pyClassName", primaryPage.getClassName());
	            	keys.putString("pyActivityName", paramPage.getString("pyActivity"));
	            	tools.doActivity(keys, primaryPage, paramPage);
	            	
	        		responseFormat = paramPage.getString("pyResponseFormat");
		        	// The activity leaves its output in pxHTMLStream on the thread page; it is
		        	// read and then removed so the next request on this thread starts without it.
		        	stream = currProcThread.getThreadPage().getString("pxHTMLStream");
		        	currProcThread.getThreadPage().remove("pxHTMLStream");
	            }
	       } catch (Throwable e) {
		       	// Every Throwable, including the malformed-request exceptions above, is turned
		       	// into an errored-out status here rather than propagated.
		       	if (oLog.isWarnEnabled()) { oLog.warn("Unable to execute the activity for ADP Service with Id: " + serviceReq.getId(), e);}
		        // Hit an error. Set the enum and use serviceError later as condition.
		        serviceReq.setStatus(ExecutionState.EXECUTION_STATUS.ERRORED_OUT);
		        serviceReq.setServiceError(e);
		        serviceError = true;
	       }

	       // The error stream needs the primary page's class, so a missing primary page still
	       // throws out of this method, but only after the finally block pops tools.
	       if(serviceError)
	       {
	       		// build error stream
            	if (primaryPage == null || primaryPage.getClassName() == null) { 
            		throw new RequestMalformedException("Unable to find primary page or its class name"); 
            	}
            	stream = generatErrorStream(serviceReq, aRequestor, primaryPage, tools);
            	// Error output is always HTML, whatever format the request asked for.
            	responseFormat = TEXT_HTML;
	       }
       
        }
        finally {
        	if (tools != null) {
        		tools.pop();
        	}
        }

        resultDataPage.putString(THREAD_ID, serviceReq.getThreadId());
        // A blank or missing response format falls back to text/plain.
        resultDataPage.putString(FORMAT, StringUtils.isBlank(responseFormat) ? TEXT_PLAIN : responseFormat);
        resultDataPage.putString(RESPONSE, stream);
       
        return resultDataPage;
    }
    
    /**
     * Renders the pyADPError section with errorCode and errorMessage parameters; the code is taken
     * from a NonBlockingException when present, otherwise "G04".
     */
    private String generatErrorStream(ServiceRequest serviceRequest, IPRRequestor requestor, ClipboardPage primaryPage,
            IExecutable tools){
    	StringMap keys = new HashStringMap();
    	keys.putString("pxObjClass", "Rule-HTML-Section");
    	keys.putString("pyStreamName", "pyADPError");
    	
    	ParameterPage paramPage = tools.getParameterPage();
    	// A parameter page is created and attached when tools has none, so the section always has
    	// somewhere to read its parameters from.
    	if (paramPage == null){
    		paramPage = PREngineProvider.getSession().ctorParameterPage();
    		tools.setParameterPage(paramPage);
    	}
    	Throwable serviceError = serviceRequest.getServiceError();
		String errorCode = null;
		// When no error object was recorded, the fixed message "Service_failure" is used.
		String errorMessage = serviceError != null ? serviceError.getLocalizedMessage() : "Service_failure";
		if (serviceError instanceof NonBlockingException){
			errorCode = ((NonBlockingException)serviceError).getErrorCode();
		}
		if (errorCode == null){
			errorCode = "G04";
		}
    	
    	paramPage.put("errorCode", errorCode);
    	paramPage.put("errorMessage", errorMessage);
    	return tools.getStream(keys, null, 33554432L);	
    }

    /**
     * Function to populate the parameter page as a string to string list with the string values in the ClipboardProperty
     * from the request's activity page
     */
    private ParameterPage populateParamPage(ServiceRequest serviceRequest)
    {
    	// Copies every property of the request's "activity" page into a new parameter page; a
    	// missing "activity" page throws here.
    	ClipboardPage activity = serviceRequest.getDataPage().getPage("activity");
        Iterator iterator = activity.entrySet().iterator();
        ClipboardProperty prop = null;
        ParameterPage paramPage = PREngineProvider.getSession().ctorParameterPage();

        while (iterator.hasNext())
        {
            Map.Entry entry = (Map.Entry)iterator.next();
            String name = (String)entry.getKey();
            prop = (ClipboardProperty)entry.getValue();
            // Handling when prop mode is string only - otherwise we copy the prop.
            if (prop.getMode() == 's')
            {
                paramPage.put(name, prop.getStringValue());
            }
            else {
                if (oLog.isWarnEnabled()) { oLog.warn("Parameter Page for stream generation is not expected to have values other than strings"); }
                if (oLog.isWarnEnabled()) { oLog.warn("Found value other than string: "+ name); }
                // Properties that are not single strings are still passed on, but only after a
                // warning, since the parameter page is expected to hold strings only.
                paramPage.put(name, prop);
            }
            
        }

        return paramPage;
    }
    
    /**
     * This creates and returns the new instance of Data Page load Task.
     */
    @Override
    protected AsyncServiceBatchTask createBatchTask(AsyncServiceInputData aInputData, ExecutionStateData adpExecState)
    {
        return new DeclarePageLoadBatchTask(aInputData, adpExecState, (IPRThread)getThread());
    }

    @Override
    public String getTracerSettingName()
    {
        return "ADP Load"; 
    }

    @Override
    protected void logTraceEvent(StringMap sm, AsyncServiceInputData aInputData, ExecutionStateData aExecStateData, boolean aNewBatchTaskCreated)
    {
        ADPInputData adpInputData = (ADPInputData)aInputData;
        ADPExecutionStateData adpExecStateData = (ADPExecutionStateData) aExecStateData;

        if (sm == null)
        {
            sm = new HashStringMap();
        }
        StringMap op = new HashStringMap();

        
        // The display name is computed from the definition and the input's parameters and keys
        // this event in the background tracer.
        String dpDisplayName = ((DeclarativePageUtilsAPI)(((IPRThread)getThread()).getDeclarativePageUtils())).getDataPageDisplayName(adpExecStateData.mRuleDefinition, adpInputData.getParameterPage());
        op.put("ADPLoadPageName", adpInputData.getDeclarePageName());
        op.put("ADPQueueEvent", "true");
        
        sm.put("Declare Page Name", adpInputData.getDeclarePageName());
        sm.put("Loaded Type", "Asynchronous");

        op.put("BGTracerKey", dpDisplayName);	        
        op.put("BGTracerRackKey", adpExecStateData.getTracerKey() + "pzDebugBGConnection");
        // Input parameters are added to the trace detail only when there are any.
        if (adpInputData.getParameterPage() != null && !adpInputData.getParameterPage().isEmpty())
        {
            sm.putAll(adpInputData.getParameterPage());	        	
        }	
        String traceMessage = "Queueing a ADP Load";
        String eventName = "DP Queued for Load";
        // A reused queued task is traced as an update rather than a new queueing.
        if (aNewBatchTaskCreated == false) {
            traceMessage = "Updated a queued DP load";	        	
            eventName = "Updated DP in queue for Load";
        }
        ((PegaAPI)getTools()).logTraceEvent("ADP Load",
            eventName, "GOOD", new RuleTraceInfo(adpExecStateData.mRuleDefinition.getKey(), null, adpExecStateData.getRulesetName(), adpExecStateData.mRuleDefinition.getRuleset().getVersionString(), null),
             dpDisplayName, traceMessage, false, null, sm, op);

    }

    @Override
    protected boolean checkIfAlreadyLoaded(AsyncServiceInputData aInputData)
    {
        // check with PRThread
        return ((IPRThread)getThread()).isDeclarePageReady(((ADPInputData)aInputData).getDPDef(), aInputData.getParameterPage());
        
    }

    @Override
    protected void queuingEpilog(AsyncServiceInputData aInputData, ExecutionState aExecState)
    {
        // Call PegaAPI's dataPageEpilog
        DeclarativePageDefinition def = ((ADPInputData)aInputData).getDPDef();
        ((PegaAPI)getTools()).dataPageEpilog(def.getKey());        
    }

    @Override
    protected void queuingProlog(AsyncServiceInputData aInputData, ExecutionState aExecState)
    {
        // Call PegaAPI's dataPageProlog
        DeclarativePageDefinition def = ((ADPInputData)aInputData).getDPDef();
        ((PegaAPI)getTools()).dataPageProlog(def.getKey(), def.getRuleset());
    }

    @Override
    public boolean onServiceMessageFromCluster(ExecutionState aExecState, AsyncServiceInputData aInputData,
            String aMessage)
    {
        // Cluster messages are not handled; this service does not take part in the cluster.
        return false;
    }

    @Override
    public boolean isClusterParticipant()
    {
        return false;
    }


    public boolean trackServiceHeartbeat() {
        return false;
    }
    
}
