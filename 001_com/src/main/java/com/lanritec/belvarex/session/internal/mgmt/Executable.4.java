package com.lanritec.belvarex.session.internal.mgmt;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.generation.external.vtable.RuleContainer;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.monitor.eventlogger.MapSerializer;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.InfEngUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.runtime.ComplexParameterPage;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.priv.util.ConnectorUtilsPriv;
import com.lanritec.belvarex.priv.util.ServiceUtilsPriv;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.generator.RuleNotFoundException;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.RuleGenerationException;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.EFormUtils;
import com.lanritec.belvarex.pub.util.ParseUtils;
import com.lanritec.belvarex.pub.util.ServiceUtils;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.pub.util.StructuredUtils;
import com.lanritec.belvarex.pub.util.XMLUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKeyFactory;
import com.lanritec.platform.modules.PRModulesProvider;
import java.util.function.BiConsumer;

@SuppressWarnings({"squid:S1448", "squid:S134", "squid:S1541", "squid:MethodCyclomaticComplexity"})
public class Executable implements IExecutable, MapSerializer, com.lanritec.platform.executionengine.runtime.Runtime  {

    protected static final LogHelper oLog = new LogHelper(Executable.class);
    private static final LogHelper oLogExecuteActivity = new LogHelper("LogActivityExecution");
    // Decision trees publish their result to the "DecisionTreeResult" parameter of the executable
    // passed in. Decision tables use "DecisionResult" instead.
    public static final BiConsumer<Executable, String> DECISION_TREE_RESULT_CONSUMER = (exec, result) -> exec.putParamValue("DecisionTreeResult", result);
    public static final BiConsumer<Executable, String> DECISION_TABLE_RESULT_CONSUMER = (exec, result) -> exec.putParamValue("DecisionResult", result);

    public void doDecision(StringMap aKeys, IExecutable context, ClipboardPage stepPage, boolean ignoreCircumstancing, BiConsumer<Executable, String> decisionResultConsumer)
    {
        RuleDispatcher dispatch = PRModulesProvider.get().getExecutionEngine().getRuleDispatcher();
        VirtualRuleKeyFactory keyFactory = PRModulesProvider.get().getExecutionEngine().getVirtualRuleKeyFactory();
        VirtualRuleKey vrk = keyFactory.acquire(aKeys);
        try {
            // The dispatcher runs with no stack push, against the caller's context and parameter
            // page. The decision's result is a String, and the consumer decides which parameter
            // receives it.
            String result = (String) dispatch.invoke((com.lanritec.platform.executionengine.runtime.Runtime) context, vrk, stepPage, context.getParameterPage(), Aspect.Action, RuleDispatcher.StackBehavior.NONE, null, ignoreCircumstancing);
            decisionResultConsumer.accept(this, result);
        }
        catch (IndeterminateConditionalException err) {
            // A rule-not-found cause is rethrown by itself so callers see RuleNotFoundException,
            // not the conditional wrapper. Any other cause leaves the original exception
            // unchanged.
            if (err.getCause() instanceof RuleNotFoundException) {
                throw (RuleNotFoundException)err.getCause();
            }
            else {
                throw err;
            }
        }
        finally {
            // The key was acquired from the factory, so it is released on every path, including
            // when an exception escapes.
            keyFactory.release(vrk);
        }
    } // doDecision

    protected final IPRThread      mThread;
    protected PRStackFrameImpl mTopOfStack;

    /**
     * Boolean indicated if the current execution needs to track the rule for collection
     */
    private boolean                mTrackRuleForCollection = false;

    /**
     * Trace information for the rule
     */
    private RuleTraceInfo mRuleTraceInfoForCollection;

    /**
     * Setter for the step page
     * @param aName - name of the page
     * @param aNewPage - new page to be added
     * @return replaced page
     */
    @Override
    final public ClipboardPage setStepPage(String aName, ClipboardPage aNewPage)
    {
        /*
         * null page is okay; the current step page is returned unchanged
         */

        ClipboardPage stepPage = mTopOfStack.getStepPage();

        if ( aNewPage != null ) {

            /*
             * If the new page doesn't already exist, see if we can attach the incoming page directly to
             * the clipboard
             */

            if ( stepPage == null ) {

                /*
                 * If the name is a non-qualified name (not a property reference)
                 * and the passed-in page is NOT embedded and is unnamed or already has that name,
                 * then we can set it directly.
                 */

                boolean simpleName = aName == null || aName.indexOf('.') < 0;
                // Adoption requires a simple name and a top-level page. Embedded pages and dotted
                // references always go through the copy path.
                boolean adoptNewPage = false;
                if ( simpleName  && !aNewPage.isEmbedded() )
                {
                    String nameNew = aNewPage.getName();
                    // An unnamed page (empty name) or one already called aName can be adopted as
                    // is. A page with a different name is copied instead, so its own name is never
                    // changed.
                    if ( nameNew.length() == 0 || nameNew.equals(aName) )
                    {
                        adoptNewPage = true;
                    }
                }

                if ( adoptNewPage ) {
                    stepPage = aNewPage;
                    ((ClipboardPageAPI)stepPage).rename(aName, true);
                }

                else {

                    /*
                     * Otherwise, add the page to the clipboard and use it as the destination.
                     * If the name is a property reference, set the page as that property's value.
                     */

                    if (simpleName) {

                        // Copying replaces the contents of the named thread page with aNewPage's
                        // contents. The thread page object stays the one the clipboard holds.
                        stepPage = mThread.getPage(aName);
                        stepPage.replace(aNewPage);
                    }
                    else {

                        // A dotted name is resolved against the primary page, not the step page,
                        // because no step page exists yet on this path.
                        PropertyReference.I eval = PropertyReferencePool.get(aName);
                        ClipboardProperty embedded = eval.get(mTopOfStack.getPrimaryPage(), mThread);

                        //If property modeInfo is Single or Unknown then set the new page to property.
                        if (embedded != null && ((embedded.isPage() && !embedded.isGroup()) || ((ClipboardPropertyAPI)embedded).checkMode() == '?')) {
                            // Only a single-page property, or one whose mode is still unknown
                            // ('?'), takes the page. For a group or scalar property stepPage stays
                            // null.
                            embedded.setValue(aNewPage);
                            stepPage = embedded.getPageValue();
                        }
                    }
                }

                // The frame is updated even when stepPage is still null, for example when the
                // property reference did not resolve to a page.
                mTopOfStack.setStepPage(stepPage);
            }
            else {

                /*
                 * Otherwise there's already a page to update, replace the existing page's contents with the
                 * contents of the new page
                 */

                stepPage.replace(aNewPage);

                if ( aName != null && aName.length() > 0 )
                {
                }
            }
        }

        // This returns the page now in use as the step page, which may be null when no target
        // could be set.
        return stepPage;

    } // setStepPage

    /**
     * Helper method to determine whether a Step Execution started interactively or not
     * @return boolean true - if active
     */
    public boolean startedInteractively()
    {
        boolean result = false;
        ParameterPage parmPage = getParameterPage();

        // Only the presence of "pyActivity" in the parameters counts; an empty value still yields
        // true.
        if (parmPage != null && parmPage.getString("pyActivity") != null)
        {
            result = true;
        }

        return result;
    }


    @Override
    public ClipboardPage createPage(String aClassName, String aPageName)
    {
        // The final false is passed straight to the thread's createPage.
        return mThread.createPage(aClassName, aPageName, false);
    }


    @Override
    public ClipboardPage findPage(String aPageReference) { return findPage(aPageReference, true); }

    @Override
    public ClipboardPage findPage(String aPageReference, boolean aOnlyIfPresent) { return findPage(aPageReference, null, aOnlyIfPresent); }

    @Override
    public ClipboardPage findPage(String aPageReference, String aClassName)
    {
        ClipboardPage aPage = findPage(aPageReference, null, true);
        // The pseudo class names $ANY, $NONE and $CLASS never get stamped onto the page. A real
        // class name is written only when pxObjClass is blank, and an existing class is never
        // overwritten.
        if (aPage != null && aClassName != null
                && !aClassName.equalsIgnoreCase("$ANY") && !aClassName.equalsIgnoreCase("$NONE")  && !aClassName.equalsIgnoreCase("$CLASS")) {

            String pxObjClass = aPage.getStringIfPresent("pxObjClass");
            if (StringUtils.isBlank(pxObjClass))
            {
                aPage.putString("pxObjClass", aClassName);
            }
        }
        return aPage;
    }

    @Override
    public ClipboardPage findPage(String aPageReference, ParameterPage aParameterPage) { return findPage(aPageReference, aParameterPage, true); }

    @Override
    public ClipboardPage findPage(String aPageReference, ParameterPage aParameterPage, boolean aOnlyIfPresent) { return findPage(aPageReference, aParameterPage, aOnlyIfPresent, false); }

    // When aOnlyIfPresent is false, missing pages or properties may be created instead of
    // returning null.
    private ClipboardPage findPage(String aPageReference, ParameterPage aParameterPage, boolean aOnlyIfPresent, boolean aSkipTopParentPrimary)
    {
        if ((aPageReference == null)||(aPageReference.length() == 0))
        {
            return null;
        }
        if (aPageReference.indexOf('.') < 0)
        {
            if (!aSkipTopParentPrimary) //Skip Top, Parent and Primary when requested
            {
                // The keywords top, parent and primary are matched case-insensitively, so "TOP"
                // and "Top" behave the same.
                String lcPageRef = StringUtils.toLowerCase(null, aPageReference);
                if (lcPageRef.equals("top"))
                {
                    // Top and parent are taken relative to the step page, not the primary page.
                    // With no step page both resolve to null.
                    ClipboardPage currentPage = mTopOfStack.getStepPage();
                    if(currentPage != null)
                    {
                        return currentPage.getTopLevelPage();
                    }
                    else
                    {
                        return null;
                    }

                }

                // Get the parent page of the step page.
                if(lcPageRef.equals("parent"))
                {
                    ClipboardPage currentPage = mTopOfStack.getStepPage();
                    if(currentPage != null)
                    {
                        return currentPage.getParentPage();
                    }
                    else
                    {
                        return null;
                    }

                }

                if(lcPageRef.equals("primary"))
                {
                    return mTopOfStack.getPrimaryPage();
                }
            }
            // Any other simple name is looked up on the thread. Passing !aOnlyIfPresent asks it to
            // create the page when absent.
            return mThread.getPage(aPageReference, aParameterPage, !aOnlyIfPresent);
        }

        // Dotted references are resolved relative to the current step page.
        PropertyReference.I eval = PropertyReferencePool.get(aPageReference);
        ClipboardProperty embedded;
        if (aOnlyIfPresent)
        {
            embedded = eval.getIfPresent(mTopOfStack.getStepPage(), mThread, aParameterPage);
        }
        else
        {
            embedded = eval.get(mTopOfStack.getStepPage(), mThread, aParameterPage);
        }

        if (embedded == null)
        {
            return null;
        }
        //Page determination via property.
        char mode = ((ClipboardPropertyAPI)embedded).checkMode();
        // An unknown checked mode falls back to the property's declared mode before deciding.
        if (mode == '?')
        {
            mode = ((ClipboardPropertyAPI)embedded).getMode();
        }
        // Only single-page ('S') or still-unknown modes yield a page. Lists, groups and scalars
        // return null.
        if ((mode != 'S') && (mode != '?'))
        {
            return null;
        }
        return embedded.getPageValue();
    } // findPage

    @Override
    public final Database getDatabase()
    {
        return mThread.getDatabase();
    }

    @Override
    public Dictionary getDictionary()
    {
        return mThread.getDictionary();
    }

    @Override
    public DateTimeUtils getDateTimeUtils()
    {
        return PREngineProvider.getExec().getDateTimeUtils();
    }

    @Override
    public InfEngUtils getInfEngUtils()
    {
        return mThread.getInfEngUtils();
    }

    @Override
    public ServiceUtils getServiceUtils()
    {
        return ((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).ctorPRServiceUtils(getThread(), this);
    }

    @Override
    public ServiceUtilsPriv getServiceUtilsPriv()
    {
        return ((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).getServiceUtilsPriv();
    }

    @Override
    public ConnectorUtilsPriv getConnectorUtilsPriv()
    {
        return ((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).ctorPRConnectorUtilsPriv(getThread(), this);
    }

    @Override
    public ParseUtils getParseUtils()
    {
        return ((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).ctorParseUtils(getThread(), this);
    }

    @Override
    public EFormUtils getEFormUtils()
    {
        return ((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).ctorEFormUtils(getThread(), this);
    }

    @Override
    public StructuredUtils getStructuredUtils()
    {
        return ((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).getStructuredUtils(getThread(), this);
    }

    @Override
    public XMLUtils getXMLUtils()
    {
        XMLUtils xmlUtils = null;
        return xmlUtils;
    }

    @Override
    public void doActivity(StringMap aKeys, ClipboardPage aNewPrimaryPage, ParameterPage aNewParam)
    {
        // Check for interrupts before we start processing
        //
        mThread.serviceInterrupts();

        boolean isRuleObjValidate, isRuleObjActivity;
        String activityClass = aKeys.getString("pxObjClass");
        boolean callAsActivity = ("Activity".equals(aKeys.getString("pz_Aspect")));

        // Certain rule types are directed down the doAction() path instead.

        if (activityClass == null || activityClass.length() == 0) {
            // A missing class defaults to a plain activity, and the keys are updated so later
            // lookups see it.
            activityClass = "Rule-Obj-Activity";
            aKeys.putString("pxObjClass", activityClass);
        } else if (!callAsActivity && activityClass.equals("Rule-Obj-Validate") || activityClass.equals("Rule-Parse-Structured")) {
            // A fresh Throwable is logged to record the caller's stack trace for this redirect.
            oLog.error("doActivity called for " + activityClass,  new Throwable());
            doAction(aKeys, aNewPrimaryPage, aNewParam);
            return;
        }

        isRuleObjValidate = activityClass.equals("Rule-Obj-Validate");
        // Validate rules and generated activities are treated as activities, so they need an
        // activity name and a class.
        isRuleObjActivity = isRuleObjValidate || activityClass.equals("Rule-Obj-Activity") || activityClass.equals("Rule-Generated-Activity");
        String activityName = "";
        String forClass = null;

        // If we are trying to run an Activity then we need to make sure that we have a matching class
        //  If we didn't specify one in the activity parameters we're going to take the class of the primary page
        //  and if that isn't available, take the class of the step page.

        if (isRuleObjActivity) {

            activityName = aKeys.getString("pyActivityName");
            if (activityName == null || (activityName.length() == 0) ) {
                oLog.error("Activity name not specified for execution in arguments: " + aKeys.toString(),
                           new IllegalArgumentException());
                // This returns before the start is recorded, so no completion record is written
                // either.
                return;
            }

            forClass = aKeys.getString("pyClassName");
            if (forClass != null) {
                // The class name is trimmed so a whitespace-only value falls back to the page
                // classes below.
                forClass = forClass.trim();
            }
            if (forClass == null || forClass.length() == 0) {

                // No class in the keys, so use the primary or (maybe) step page's class

                if (aNewPrimaryPage != null) {
                    forClass = aNewPrimaryPage.getClassName();
                } else if (getStepPage() != null) {
                    forClass = getStepPage().getClassName();
                }
            }
            if ( StringUtils.isBlank(forClass) ) {
                oLog.error("Executable-ClassNameMissing\t" + activityName);
                return;
            }

            // Update the key with this class so that it is accurate going down below.

            aKeys.putString("pyClassName", forClass);
        }

        // Record the activity as started
        // ------------------------------------
        ((EngineDatabase)mThread.getDatabase()).recordActivity(true, activityClass, forClass, activityName);

        IPAL  pal = (IPAL) mThread.getPAL();
        PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();

        try {

            if (isRuleObjActivity) {
                // Both the rule class and the applies-to class must pass the access check with
                // level 4. A denial adds a status entry with severity 30 and runs nothing.
                if (!mThread.getAuthorization().haveAccess(this, activityClass, 4, aNewPrimaryPage)) {
                    oLog.error("Execution denied for class: " + activityClass + " (activity: " + activityName + ")");
                    getStepStatus().add(30, "jAPIFlow-ActivityExecutionNoAccess",
                                        StringUtils.concat(0, activityClass, "\t", activityName));
                    return;
                }
                if (!mThread.getAuthorization().haveAccess(this, forClass, 4, aNewPrimaryPage)) {
                    oLog.error("Execution denied for class: " + forClass + " (activity: " + activityName + ")");
                    getStepStatus().add(30, "jAPIFlow-ActivityExecutionNoAccess",
                                        StringUtils.concat(0, activityClass, "\t", activityName));
                    return;
                }
            }

            IExecutable context = null;

            PREngineProvider.getSession().getCEPCacheInfo().handleEventProcessing(aNewPrimaryPage, mThread, false);

            if (oLogExecuteActivity.isInfoEnabled()) {
                oLogExecuteActivity.info("Activity is being executed - Activity name: '%s', Class name: '%s'", activityName, forClass);
            }

            // The frame is pushed before the child context is created, so the context sees the new
            // primary page and parameters. The inner finally always pops it.
            PRStackFrame stackFrame = pushStackFrame(aNewParam, aNewPrimaryPage, true, true, PRStackFrame.Type.ACTIVITY_START, activityClass, activityName);

            try
            {
                // The child context is built from this executable, and it is popped in the finally
                // whether or not the rule ran.
                context = new Executable(this);
                if (activityClass.equals("Rule-Declare-DecisionTable")) {
                    doDecision(aKeys, context, aNewPrimaryPage, false, DECISION_TABLE_RESULT_CONSUMER);
                }
                else if (activityClass.equals("Rule-Declare-DecisionTree")) {
                    doDecision(aKeys, context, aNewPrimaryPage, false, DECISION_TREE_RESULT_CONSUMER);
                }
                else {

                    GeneratedJava genCode = PREngineProvider.getGen().get(context, aKeys, "Action");
                    Activity thisActivity;
                    if(genCode instanceof RuleContainer) {
                        thisActivity = (Activity)((RuleContainer) genCode).borrowInstance(context);
                    }else{
                        thisActivity = (Activity) genCode;
                    }
                    // The tracking flag applies to one activity only. It is cleared once the trace
                    // info is captured.
                    if (mTrackRuleForCollection) {
                        mRuleTraceInfoForCollection = ((FUASupport) thisActivity).getTraceInfoForUnqualifiedVersion();
                        mTrackRuleForCollection = false;
                    }

                    PALCount        actCnt;

                    // The activity count is raised before perform(), so failed activities are
                    // counted too.
                    actCnt = (PALCount)(pal.getStatVal(psf.getActivityCount()));
                    actCnt.increment();
                    thisActivity.perform();
                    // A pooled instance goes back to its container. A non-pooled generated class
                    // has its first-use reusable marker reset instead.
                    if(genCode instanceof RuleContainer) {
                        ((RuleContainer) genCode).returnInstance(thisActivity);
                    }else{
                        PREngineProvider.getGen().resetFUAReusableInUse(mThread, genCode);
                    }
                }
            }
            catch (FirstUseAssemblerException aErr)
            {
                oLog.error(aErr, "FirstUseAssemblerException:");
                // Assembly failures are logged, then wrapped as an unchecked PRRuntimeError.
                throw new PRRuntimeError(aErr);
            }
            catch (ActivityTerminateException ate)
            {
                // Termination and generation exceptions pass through unlogged and unwrapped so
                // callers can handle them by type.
                throw ate;
            }
            catch (RuleGenerationException rge)
            {
                throw rge;
            }
            catch (RuntimeException re)
            {
                oLog.error(re, "Exception:");
                // Other runtime exceptions are logged but rethrown as the same object.
                throw re;
            }
            catch (Exception aErr)
            {
                oLog.error(aErr, "Exception:");
                // Checked exceptions are logged and wrapped, because perform() paths may raise
                // them but this method declares none.
                throw new PRRuntimeError(aErr);
            }
            finally
            {
                if (context != null)
                {
                    context.pop();
                }
                // The frame is popped after the context so stack order stays last-in first-out.
                popStackFrame(stackFrame, false);

                // Ensure that this thread is in an expected state, such as not stopped inadvertently.

                mThread.serviceInterrupts();
            }
        }
        finally {
            // Record the activity as completed
            // ------------------------------------
            ((EngineDatabase)mThread.getDatabase()).recordActivity(false, activityClass, forClass, activityName);
        }
    } // doActivity

    /*
    * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#setParameterPage(StringMap)
    */

    @Override
    public void setParameterPage(StringMap aNewPage)
    {
        // A null page leaves the current parameter page unchanged. A StringMap that is neither a
        // ParameterPage nor a ClipboardPage is also ignored.
        if (aNewPage != null)
        {
            /*
             * Treat classes that implement ParameterPage as if they already are (generated classes
             * DON'T need to be double-wrapped). Otherwise, if the passed-in object is a regular
             * Clipboard page, wrap it in a special ParameterPage implementation that uses the data
             * from an existing clipboard page as the source for parameter values.
             */

            if (aNewPage instanceof ParameterPage)
            {
                mTopOfStack.setParameterPage(aNewPage);
            }
            else if (aNewPage instanceof ClipboardPage)
            {
                // A plain clipboard page is wrapped so that parameter reads use that page's data.
                mTopOfStack.setParameterPage(new ComplexParameterPage((ClipboardPage)aNewPage));
            }

        } // aNewPage

    } // setParameterPage

    /*
    * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#getParameterPage()
    */

    @Override
    final public ParameterPage getParameterPage()
    {
        StringMap thePage = mTopOfStack.getParameterPage();

        // Anything other than a ParameterPage on the frame is a hard error, while null is returned
        // as is.
        if (thePage != null && !(thePage instanceof ParameterPage))
        {
            throw new PRRuntimeError("Wrong class for ParameterPage: " + thePage.getClass().getName());
        }

        return (ParameterPage)thePage;

    } // getParameterPage

    /*
    * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#getPrimaryPage()
    */

    @Override
    final public ClipboardPage getPrimaryPage()
    {
        return mTopOfStack.getPrimaryPage();
    }

    @Override
    final public ClipboardPage getStepPage()
    {
        return mTopOfStack.getStepPage();
    }

    public String getString(String aReference)
    {
        // same as getProperty(aReference).getStringValue()
        ClipboardPage stepPage = mTopOfStack.getStepPage();
        // Relative references are read straight from the step page. Others, and every reference
        // when there is no step page, go through the pooled reference evaluator.
        if (stepPage != null && PropertyReference.isRelative(aReference)) {
            return stepPage.getString(aReference);
        }
        PropertyReference.I eval = PropertyReferencePool.get(aReference);
        return eval.getString(stepPage, mThread);
    }

    @Override
    public ClipboardProperty getProperty(String aReference)
    {
        ClipboardPage stepPage = mTopOfStack.getStepPage();

        // Optimize: for relative references to step page, use step page directly
        if (stepPage != null && PropertyReference.isRelative(aReference)) {
            return stepPage.getProperty(aReference);
        }

        // Otherwise use property reference to determine appropriate property
        PropertyReference.I eval = PropertyReferencePool.get(aReference);
        return eval.get(stepPage, mThread);
    }

    @Override
    public ClipboardProperty getIfPresent(String aReference)
    {
        ClipboardPage stepPage = mTopOfStack.getStepPage();

        // Optimize: for relative references to step page, use step page directly
        if (stepPage != null && PropertyReference.isRelative(aReference)) {
            // When there is no step page, a relative reference falls through to the evaluator
            // below.
            return stepPage.getIfPresent(aReference);
        }

        // Do indirect via property reference (and step page)
        if (aReference != null && aReference.length() > 0) {
            PropertyReference.I eval = PropertyReferencePool.get(aReference);
            return eval.getIfPresent(mTopOfStack.getStepPage(), mThread);
        }

        // A null or empty reference with no step-page match returns null rather than reaching the
        // evaluator.
        return null;
    }

    @Override
    public ClipboardProperty accessProperty(ClipboardPage aBasis, String aReference, String aEntryCodes)
    {
        // aBasis must be a ClipboardPageAPI, or the cast throws ClassCastException. aEntryCodes is
        // passed through untouched.
        return ((ClipboardPageAPI) aBasis).getProperty(aReference, aEntryCodes);
    }
    /*
    * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#getCircumstanceValue(String)
    */

    @Override
    public String getCircumstanceValue(String aCircumstanceProp)
    {
        ClipboardProperty val = getCircumstanceProperty(aCircumstanceProp);

        // A missing or non-scalar circumstance property reads as an empty string, never null.
        return (val == null ? "" : val.getStringValue());
    }

    @Override
    public ClipboardProperty getCircumstanceProperty(String aCircumstanceProp)
    {
        if ((aCircumstanceProp == null)||(aCircumstanceProp.length() == 0))
        {
            return null;
        }
        PropertyReference.I eval = PropertyReferencePool.get(aCircumstanceProp);
        // Circumstance values are always looked up on the primary page, never the step page.
        ClipboardProperty circ = eval.getIfPresent(mTopOfStack.getPrimaryPage(), mThread);

        // Circumstance properties are expected to always resolve to scalar properties
        //  on the primary page.  If we were given some other reference pattern, we
        //  resolve to null.  (This can happen, for example, if someone puts an
        //  uninitialized Parameter into a calculation for a Circumstance property.)

        if (circ != null && circ.isScalar())
        {
            return circ;
        }
        return null;
    } // getCircumstanceProperty

    @Override
    final public PRRequestor getRequestor()
    {
        return mThread.getRequestor();
    }

    @Override
    final public PRThread getThread()
    {
        return mThread;
    }

    /*
    * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#getStackFrame()
    */

    /**
     * Returns the stack frame currently at the top of this executable's stack.
     *
     * @return The top stack frame. May be <code>null</code> if there is no stack frame.
     */

    @Override
    final public PRStackFrame getStackFrame()
    {
        return mTopOfStack;
    }

    /**
     * Returns the value of the named parameter, or an empty string if it is not set.
     */
    @Override
    public String getParamValue( String aName )
    {
        String value = mTopOfStack.getParameterPage().getString( aName );

        // An unset parameter reads as "", so callers cannot tell an unset parameter from one set
        // to an empty string.
        return value == null ? "" : value;
    }

    @Override
    public String getParamCSF( String aSource )
    {
        return StringUtils.crossScriptingFilter( getParamValue( aSource ) );
    }

    @Override
    public void putParamValue(String aName, String aValue)
    {
        mTopOfStack.getParameterPage().putString(aName, aValue);
    }

    @Override
    public void putParamValue(String aName, int aValue)
    {
        // Every parameter is stored as a String. For example, 42 is stored as "42", true as "true"
        // and 1.5 as "1.5".
        mTopOfStack.getParameterPage().putString(aName, Integer.toString(aValue));
    }

    @Override
    public void putParamValue(String aName, Integer aValue)
    {
        // A null Integer throws NullPointerException on unboxing instead of storing anything. The
        // same holds for null Boolean and Double below.
        putParamValue(aName, aValue.intValue());
    }

    @Override
    public void putParamValue(String aName, boolean aValue)
    {
        mTopOfStack.getParameterPage().putString(aName, String.valueOf(aValue));
    }

    @Override
    public void putParamValue(String aName, Boolean aValue)
    {
        putParamValue(aName, aValue.booleanValue());
    }

    @Override
    public void putParamValue(String aName, double aValue)
    {
        mTopOfStack.getParameterPage().putString(aName, Double.toString(aValue));
    }

    @Override
    public void putParamValue(String aName, Double aValue)
    {
        putParamValue(aName, aValue.doubleValue());
    }



}
