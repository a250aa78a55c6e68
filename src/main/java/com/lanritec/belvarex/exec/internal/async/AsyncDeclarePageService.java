/*
 * Runs the asynchronous declare page service: it loads a declare page definition for queued loads,
 * creates the batch task that loads the page, and turns a finished service request into a response
 * page. ADPExecutionStateData holds the definition found during initialize, and the
 * pages-and-classes lookup and logTraceEvent read it, so they depend on initialize having returned
 * true. queuingProlog and queuingEpilog are paired hooks that call dataPageProlog and
 * dataPageEpilog with the definition's key. checkIfAlreadyLoaded asks the thread whether the page
 * is already ready for the given parameters. postProcess runs the requested activity against the
 * primary page on the requestor's thread, renders an error section instead on failure, and pops
 * the executable in a finally block whenever one was obtained.
 */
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
* To process Messages for Async Declare Page Service
*
*/

public class AsyncDeclarePageService extends AbstractAsyncService
{
    private static final String VERSION = ModuleVersion.register("$Id: AsyncDeclarePageService.java 131811 2015-04-14 05:59:16Z ChrisLee $"); //$NON-NLS-1$
    
    private static final LogHelper oLog = new LogHelper(AsyncDeclarePageService.class);
    /**
     * Keys of the result page built by postProcess: the thread id, the response format and the
     * generated stream.
     */
    private static final String RESPONSE = "response";
    private static final String TEXT_HTML = "text/html";
    private static final String TEXT_PLAIN = "text/plain";
    private static final String THREAD_ID = "threadId";
    private static final String FORMAT = "format";

    /**
     * Execution state for one declare page load; mRuleDefinition is set only by a successful
     * loadDefinition, so getPagesAndClassesMap and the tracing in logTraceEvent must not run
     * before initialize has returned true.
     */
    public static class ADPExecutionStateData extends ExecutionStateData
    {
        private DeclarativePageDefinition mRuleDefinition;

        @Override
        public boolean initialize(AsyncServiceInputData aInputData)
        {   
            boolean initializationSuccess = false;
            
            // The base initialization runs first; because the and short-circuits, the definition
            // is looked up only when the base step succeeded, and a missing definition makes the
            // whole initialize return false.
            initializationSuccess = super.initialize(aInputData);
            //the rule definition is obtained by loadDefinition()
            if(initializationSuccess && loadDefinition(aInputData))
            {
                // Rule and ruleset names are copied from the definition, and logTraceEvent later
                // reads the ruleset name back through getRulesetName.
                setRuleName(mRuleDefinition.getPageName());
                setRulesetName(mRuleDefinition.getRuleset().getName());
                
                return true;
            }
            return false;
        }

        @Override
        public boolean refresh(AsyncServiceInputData aInputData)
        {
            boolean initializationSuccess = false;
            // Refresh only repeats the base refresh; the definition found by initialize is kept
            // and is not looked up again.
            initializationSuccess = super.refresh(aInputData);

            return initializationSuccess;
            
        }
        
        /**
         * Looks the definition up by declare page name in the definition cache only, through
         * getDefinitionIfPresent, for the current thread and its requestor; the input must be an
         * ADPInputData or the cast throws ClassCastException.
         */
        private boolean loadDefinition(AsyncServiceInputData aInputData)
        {
            ADPInputData adpInputData = (ADPInputData) aInputData;
            DeclarativePageDefinitionImpl def = DeclarativePageDefinitionCacheImpl.getCache().getDefinitionIfPresent(
                                                                                                                     getThread(), (IPRRequestor) getThread().getRequestor(), adpInputData.getDeclarePageName());
            // No cached definition means no task: an error is logged, a lifecycle warning names
            // the page, and false stops initialization with mRuleDefinition still unset.
            if (def == null)
            {
                oLog.error("Cannot open rule for Cache Key: " + aInputData.getCacheKey() + ": Skipping creation of task");
                if (olifecycleLog.isWarnEnabled())
                {
                    olifecycleLog.warn("No async declare page named, " + adpInputData.getDeclarePageName() + " found in the system. Will not queue background load of this declare page.");
                }
                return false;
            }
            mRuleDefinition = def;           
            return true;
        }

        @Override
        protected StringMap getPagesAndClassesMap()
        {
            // The cast to the implementation class gives access to its pages-and-classes map; with
            // no definition loaded this call would fail, so it relies on a successful initialize.
            return ((DeclarativePageDefinitionImpl) mRuleDefinition).getPagesAndClasses();
        }

        @Override
        public IAsyncServicesManager.Services getServiceName()
        {
            return IAsyncServicesManager.Services.ADP_INITIATE;
        }
    }
    
    /**
     * @return the initialized execution state data, or null if initialization failed
     */
    @Override
    public ExecutionStateData createServiceSpecificExecutionStateData(AsyncServiceInputData aInputData)
    {
        // A new state object is made for each request, and it is discarded when initialize reports
        // failure.
        ADPExecutionStateData adpExecStateData = new ADPExecutionStateData();
        if(adpExecStateData.initialize(aInputData))
        {
            return adpExecStateData;
        }
        else
        {
            return null;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.lanritec.belvarex.exec.internal.async.AbstractAsyncService#postProcess(com.lanritec.belvarex.exec.external.async.ExecutionState
        * , com.lanritec.belvarex.nonblockingui.ServiceRequest,
        * com.lanritec.belvarex.session.external.mgmt.IPRRequestor)
        */
    @Override
    public ClipboardPage postProcess(ExecutionState aExecState, ServiceRequest serviceReq, IPRRequestor requestor
    
                                     )
    {
        // The result page is acquired before the try blocks and filled after them, so every path
        // that does not throw returns a thread id, a format and a response.
        ClipboardPage resultDataPage = ClipboardPageFactory.acquire();
        String stream = null;
        String responseFormat = null;
        // Starts from the request's own error flag, so an already errored request skips the
        // activity and ends on the error stream; a failure caught below also sets this flag.
        boolean serviceError = serviceReq.isErroredOut();
        IExecutable tools = null;
        IPRThread currProcThread = null;
        ClipboardPage primaryPage = null;
        try
        {
            try
            {
                currProcThread = (IPRThread) requestor.getThread();
                if (currProcThread == null)
                {
                    // This exception is caught below like any other, and the error path then finds
                    // primaryPage still null and throws RequestMalformedException out of the
                    // method.
                    throw new PRRuntimeException("Unable to post-process AsyncDeclarePageSerice without a PRThread");
                }
                // Both once-only sets on the thread are cleared before the request's own once-only
                // names are recorded from OONames below.
                tools = PREngineProvider.getSession().getInitialExecutable(currProcThread);
                currProcThread.clearOnlyOnce();
                currProcThread.clearInitialOnlyOnce();

                ParameterPage paramPage = populateParamPage(serviceReq);

                // OONames lists once-only names; each entry loses its first two characters, the
                // length of $O, so $OHeader is recorded as Header, and the list is then removed
                // from the parameter page before the activity receives it.
                ClipboardProperty ooNameList = (ClipboardProperty) paramPage.get("OONames");

                if (ooNameList != null)
                {
                    for ( Iterator iterator = ooNameList.iterator(); iterator.hasNext(); )
                    {
                        ClipboardProperty request = (ClipboardProperty) iterator.next();
                        currProcThread.setInitialOnlyOnceEncountered(request.getStringValue().substring("$O".length()));
                    }
                    paramPage.remove("OONames");
                }
                String pzPrimaryPageName = paramPage.getString("pzPrimaryPageName");
                String pyPrimaryPageName = paramPage.getString("pyPrimaryPageName");

                // The pz name wins over the py name when both are present; with neither,
                // primaryPage stays null, which the checks below treat as a malformed request.
                String primaryPageName = pzPrimaryPageName != null ? pzPrimaryPageName : pyPrimaryPageName;

                primaryPage = primaryPageName != null ? tools.findPage(primaryPageName, true) : null;

                String pyActivityName = paramPage.getString("pyActivity");

                if (!serviceError)
                {

                // Name of the activity has to be passed in. This is a mandatory field hence have
                // the check independant of the presence of primary page

                    if (pyActivityName == null)
                    {
                        throw new RequestMalformedException("pyActivity cannot be found in the request");
                    }
                    // The class name is needed below as the pyClassName key that selects the
                    // activity rule.
                    if (primaryPage == null || primaryPage.getClassName() == null )
                    {
                        throw new RequestMalformedException("Unable to find primary page or its class name");

                    }

                    PREngineProvider.getSession().getCEPCacheInfo().handleEventProcessing(primaryPage, currProcThread, false);

                    // The keys pick the activity rule by object class, the primary page's class
                    // and the activity name; the activity then runs on the primary page with the
                    // parameters built from the request.
                    StringMap keys = new HashStringMap();
                    keys.putString("pxObjClass", "Rule-Obj-Activity");
                    keys.putString("pyClassName", primaryPage.getClassName());
                    keys.putString("pyActivityName", paramPage.getString("pyActivity"));

                    tools.doActivity(keys, primaryPage, paramPage);

                    // Format and stream are read only after the activity has run, so the values
                    // the activity left on the parameter page and thread page are the ones
                    // returned.
                    responseFormat = paramPage.getString("pyResponseFormat");
                    stream = currProcThread.getThreadPage().getString("pxHTMLStream");
                    // Removing pxHTMLStream from the thread page keeps a later request on the same
                    // thread from reading this request's stream.
                    currProcThread.getThreadPage().remove("pxHTMLStream");

                }
            }
            catch (Throwable e)
            {

                // Any Throwable, including the RequestMalformedException thrown above, marks the
                // request errored and stores the cause, which generatErrorStream turns into the
                // error code and message.
                if (oLog.isWarnEnabled())
                {
                    oLog.warn("Unable to execute the activity for ADP Service with Id: " + serviceReq.getId(), e);
                }
                serviceReq.setStatus(ExecutionState.EXECUTION_STATUS.ERRORED_OUT);
                serviceReq.setServiceError(e);
                serviceError = true;

            }
            if (serviceError)
            {
                // The error section also needs a primary page with a class; without one the method
                // ends by throwing after the finally block has run.
                if (primaryPage == null || primaryPage.getClassName() == null)
                {
                    throw new RequestMalformedException("Unable to find primary page or its class name");

                }
                // The error response is sent as HTML, replacing any format set earlier.
                stream = generatErrorStream(serviceReq, requestor, primaryPage, tools);
                responseFormat = TEXT_HTML;
            }
        }
        finally
        {
            // tools is still null when no executable could be obtained
            if (tools != null)
            {
                tools.pop();
            }

        }

        resultDataPage.putString(THREAD_ID, serviceReq.getThreadId());
        // With no format set, for example null, the page gets text/plain; a format the activity
        // set, such as application/json, is kept.
        resultDataPage.putString(FORMAT, (StringUtils.isBlank(responseFormat) ? TEXT_PLAIN : responseFormat));
        // The response can be null when no error occurred and the activity left no pxHTMLStream on
        // the thread page.
        resultDataPage.putString(RESPONSE, stream);
        return resultDataPage;
    }

    private String generatErrorStream(ServiceRequest serviceRequest, IPRRequestor requestor, ClipboardPage primaryPage,
                                      IExecutable tools
        
                                      )
    {
        // Renders the section named pyADPError with the error code and message as parameters,
        // using the executable's parameter page, which is created and attached first when the
        // executable has none.
        StringMap keys = new HashStringMap();

        keys.putString("pxObjClass", "Rule-HTML-Section");
        keys.putString("pyStreamName", "pyADPError");
        ParameterPage paramPage = tools.getParameterPage();
        if (paramPage == null)
        {
            paramPage = PREngineProvider.getSession().ctorParameterPage();
            tools.setParameterPage(paramPage);

        }
        Throwable serviceError = serviceRequest.getServiceError();
        String errorCode = null;

        // Without a stored error the message falls back to Service_failure.
        String errorMessage = serviceError != null ? serviceError.getLocalizedMessage() : "Service_failure";

        // Only a NonBlockingException supplies its own code; any other error, or one whose code is
        // null, gets G04, so a NullPointerException from the activity is reported as G04 with its
        // localized message.
        if (serviceError instanceof NonBlockingException)
        {
            errorCode = ((NonBlockingException) serviceError).getErrorCode();
        }
        if (errorCode == null)
        {
            errorCode = "G04";
        }

        paramPage.put("errorCode", errorCode);
        paramPage.put("errorMessage", errorMessage);

        return tools.getStream(keys, null, 33554432L);
    }

    /**
     * Builds a parameter page from the properties of the request's "activity" page.
     * @param serviceRequest the service request
     * @return the populated parameter page
     */
    private ParameterPage populateParamPage(ServiceRequest serviceRequest)
    {
        // The request's data page is expected to carry an activity page, and each of its entries
        // becomes one parameter under the same name.
        ClipboardPage activity = serviceRequest.getDataPage().getPage("activity");
        Iterator iterator = activity.entrySet().iterator();
        ClipboardProperty prop = null;
        ParameterPage paramPage = PREngineProvider.getSession().ctorParameterPage();
        while (iterator.hasNext())
        {
            Map.Entry entry = (Map.Entry) iterator.next();
            String name = (String) entry.getKey();

            prop = (ClipboardProperty) entry.getValue();
            // Mode s marks a string property, which is copied as its text; any other mode is
            // logged as unexpected and stored as the property object itself.
            if (prop.getMode() == 's')
                paramPage.put(name, prop.getStringValue());
            else
            {
                if (oLog.isWarnEnabled())
                {
                    oLog.warn("Parameter Page for stream generation is not expected to have values other than strings");
                    oLog.warn("Found value other than string: " + name);
                }
                paramPage.put(name, prop);
            }
        }
        return paramPage;

    }

    @Override
    protected AsyncServiceBatchTask createBatchTask(AsyncServiceInputData aInputData, ExecutionStateData adpExecState)
    {
        // Each batch task gets the input data, the state holding the loaded definition and the
        // service's thread, which must be an IPRThread.
        return new DeclarePageLoadBatchTask(aInputData, adpExecState, (IPRThread) getThread());
    }

    @Override
    public String getTracerSettingName()
    {
        // The same name is used as the event type that logTraceEvent passes to the tracer.
        return "ADP Load";
    }

    @Override
    protected void logTraceEvent(StringMap sm, AsyncServiceInputData aInputData, ExecutionStateData aExecStateData, boolean aNewBatchTaskCreated)
    {
        // Two maps go to the tracer: sm holds readable details plus every entry of a non-empty
        // parameter page, and op holds the keys for the background trace; a null sm is replaced by
        // a new map.
        ADPInputData adpInputData = (ADPInputData) aInputData;
        ADPExecutionStateData adpExecStateData = (ADPExecutionStateData) aExecStateData;
        if (sm == null)
        {
            sm = new HashStringMap();
        }
        StringMap op = new HashStringMap();
        String dpDisplayName = ((DeclarativePageUtilsAPI) ((IPRThread) getThread()).getDeclarativePageUtils()).getDataPageDisplayName(adpExecStateData.mRuleDefinition,
                                                                                                                                       adpInputData.getParameterPage());
        op.put("ADPLoadPageName", adpInputData.getDeclarePageName());
        op.put("ADPQueueEvent", "true");
        sm.put("Declare Page Name", adpInputData.getDeclarePageName());
        sm.put("Loaded Type", "Asynchronous");
        op.put("BGTracerKey", dpDisplayName);
        // The rack key appends pzDebugBGConnection to the state's tracer key, so tracer key T7
        // gives T7pzDebugBGConnection.
        op.put("BGTracerRackKey", adpExecStateData.getTracerKey() + "pzDebugBGConnection");

        if (adpInputData.getParameterPage() != null && !adpInputData.getParameterPage().isEmpty())
        {
            sm.putAll(adpInputData.getParameterPage());
        }

        // The defaults describe a newly queued load; the event is logged with status GOOD under
        // the definition's key, the state's ruleset name and the ruleset version, labelled with
        // the page's display name.
        String traceMessage = "Queueing a ADP Load";
        String eventName = "DP Queued for Load";
        // A false flag means an existing queued load was updated rather than a new task made, so
        // message and event name say so.
        if (!aNewBatchTaskCreated)
        {
            traceMessage = "Updated a queued DP load";
            eventName = "Updated DP in queue for Load";
        }
        ((PegaAPI) getTools())
                .logTraceEvent("ADP Load", eventName, "GOOD",
                               new RuleTraceInfo(adpExecStateData.mRuleDefinition.getKey(), null, adpExecStateData.getRulesetName(), adpExecStateData.mRuleDefinition.getRuleset()
                                       .getVersionString(), null), dpDisplayName, traceMessage, false, null, sm, op);

    }

    @Override
    protected boolean checkIfAlreadyLoaded(AsyncServiceInputData aInputData)
    {
        // Both the definition and the parameter page come from the ADPInputData, so a page ready
        // under other parameters does not count.
        return ((IPRThread) getThread()).isDeclarePageReady(((ADPInputData) aInputData).getDPDef(), aInputData.getParameterPage());
    }
    
    @Override
    protected void queuingEpilog(AsyncServiceInputData aInputData, ExecutionState aExecState)
    {
        // Uses the same definition key that queuingProlog passed to dataPageProlog.
        DeclarativePageDefinition def = ((ADPInputData) aInputData).getDPDef();
        ((PegaAPI) getTools()).dataPageEpilog(def.getKey());
    }
    
    @Override
    protected void queuingProlog(AsyncServiceInputData aInputData, ExecutionState aExecState)
    {
        // Passes the definition's key and ruleset to dataPageProlog; queuingEpilog passes the same
        // key to dataPageEpilog.
        DeclarativePageDefinition def = ((ADPInputData) aInputData).getDPDef();
        ((PegaAPI) getTools()).dataPageProlog(def.getKey(), def.getRuleset());
    }


    /* (non-Javadoc)
     * @see com.lanritec.belvarex.exec.internal.async.AbstractAsyncService#onServiceMessageFromCluster(com.lanritec.belvarex.exec.external.async.ExecutionState, com.lanritec.belvarex.exec.external.async.AsyncServiceInputData, java.lang.String)
     */
    @Override
    public boolean onServiceMessageFromCluster(ExecutionState aExecState,
                                               AsyncServiceInputData aInputData, String aMessage)
    {
        // No cluster message is handled here, in line with isClusterParticipant returning false.
        return false;
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.exec.external.async.AsyncServiceBase#isClusterParticipant()
     */
    @Override
    public boolean isClusterParticipant()
    {
        return false;
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.exec.external.async.AsyncServiceBase#trackServiceHeartbeat()
     */
    @Override
    public boolean trackServiceHeartbeat()
    {
	    return false;
    }
}
