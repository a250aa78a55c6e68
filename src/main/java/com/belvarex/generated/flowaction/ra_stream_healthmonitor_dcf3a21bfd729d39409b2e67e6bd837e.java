/*
 * Renders a flow action screen as a stream that wraps one embedded section, or registers that
 * section with a templating runtime. execute prepares the page context, swaps in this stream's
 * rule key, base class and property definitions, then calls performStream, and restores the
 * caller's values in finally blocks. performStream sets save values and parameters, then either
 * writes an offline placeholder or calls includeSectionBody, which chooses between buildSection
 * and markup from generateClientWhenDiv. The static helpers link runtime library functions on
 * first use and keep the linked result, or the linkage error, in the shared Linkage cells.
 */
package com.belvarex.generated.flowaction;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.runtime.IStreamChangeTracker;
import com.lanritec.belvarex.priv.runtime.jsp.StreamBuilderSection;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IControlRuntimeUtilities;
import com.lanritec.belvarex.pub.runtime.StreamBuilder;
import com.lanritec.belvarex.pub.runtime.WebAllowable;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ra_stream_healthmonitor_dcf3a21bfd729d39409b2e67e6bd837e extends StreamBuilderSection
        implements StreamBuilder, FUASupport, FUAReusable, WebAllowable
{
    /**
     * One static logger serves every instance; it records the wrapped section failure in execute
     * and offline packaging failures in includeSectionBody.
     */
    private static final LogHelper oLog = new LogHelper("Rule_Obj_FlowAction.HealthMonitor.PegaAES_UI_EnterpriseHealth.Stream");
    /**
     * Filled once from the caller's stream properties on the first execute, or set to an empty map
     * when the caller has none, so later runs on a reused instance keep that first value.
     */
    private Map mParentStreamProperties = null;
    protected String pz_CurrentRuleKey;
    private IControlRuntimeUtilities controlRuntimeUtilities = null;

    /**
     * cleanForReuse must run first, because the next line reads tools to get the control
     * utilities.
     */
    public ra_stream_healthmonitor_dcf3a21bfd729d39409b2e67e6bd837e(PegaAPI aContext)
    {
        cleanForReuse(aContext);
        controlRuntimeUtilities = tools.getControlUtilities();   }

    public boolean isAllowedInWeb()
    {
        return true;
    }

    /**
     * Prefix for the ids this stream registers with the templating runtime: the loaded section
     * uses suffix _1 and the refresh expression suffix _2 or _3.
     */
    private static String pxUniqueStreamHash = "af874e5acd627ac871c5391f8f5b437ac3754bb2";
    private boolean pxIsNonTemplateStream = false;
    private char previousTemplatingStatus = 0;

    /**
     * The outer try covers the whole render, and its finally always ends the stream and returns
     * the page context and request. The inner try covers the swapped state, and its finally puts
     * that state back even when performStream throws.
     */
    public void execute()
    {
        previousTemplatingStatus = 0;
           pzAuto.beginStream(pega);
        initRequiredPages();

        // The page context must exist before out and session are read from it, and performStream
        // writes through out.
        pageContext = pega.getJSPFactory().getPageContext(mHttpServlet, request, mStreamResponse, null, true, 0, true);
        application = pageContext.getServletContext();
        out = pageContext.getOut();
        session = pageContext.getSession();
        mStreamResponse.setContentType("text/html;charset=UTF-8");
        try
        {
            // Holds the caller's rule key so the finally block can put it back after this stream
            // has used its own.
            String rk = pz_CurrentRuleKey;
            pz_CurrentRuleKey = "RULE-OBJ-FLOWACTION PEGAAES-UI-ENTERPRISEHEALTH HEALTHMONITOR #20210617T022626.203 GMT";
            String sBaseClass = mStreamResponse.getJspBaseClass();
            mStreamResponse.setJspBaseClass("Rule-Obj-FlowAction");
            Map definedProps = mStreamResponse.getPropertyDefinitions();
            mStreamResponse.setPropertyDefinitions(oPropDefinitions);
            if(mParentStreamProperties == null)
            {
                mParentStreamProperties = pega.getStreamProperties();
                if(mParentStreamProperties == null)
                    mParentStreamProperties = Collections.EMPTY_MAP;
            }
            pega.setStreamProperties(oStreamProperties);
            try
            {
                // performStream runs only when streamProlog returns true and no invoked method
                // took the dispatch.
                if(pega.streamProlog(oTraceInfo))
                {
                    boolean bDispatched = pzDispatchToInvokedMethod();
                    if(!bDispatched)
                        performStream();
                }
            }
            catch(Throwable thr)
            {
                // Any failure is logged and rethrown as a PRRuntimeException whose message is the
                // section message, then " : ", then the cause's message; the outer catch then
                // hands that wrapped exception to handleError.
                oLog.error(pzAuto.getException().getSectionMsg(), thr);
                throw new PRRuntimeException((new StringBuilder(String.valueOf(pzAuto.getException().getSectionMsg()))).append(" : ").append(thr.getMessage()).toString(), thr);
            }
            finally
            {
                // Steps run in the reverse order of the setup (definitions, base class, rule key),
                // and the trace epilog comes last, after the caller's state is back.
                mStreamResponse.setPropertyDefinitions(definedProps);
                mStreamResponse.setJspBaseClass(sBaseClass);
                pz_CurrentRuleKey = rk;
                pega.streamEpilog(oTraceInfo, false);
            }
            return;
        }
        catch(Throwable ex)
        {
            handleError(ex);
            return;
        }
        finally
        {
            pzAuto.finishStream();
            // The page context is released only while a JSP factory is still available, and the
            // request is returned in every case.
            if(pega.getJSPFactory() != null)
                pega.getJSPFactory().releasePageContext(pageContext);
            pega.returnHTTPServletRequest(request);
        }
    }

    public void fuaInit()
    {
    }

    public void fuaDestroy()
    {
    }

    /**
     * The same static array goes to every caller of getUsedRules. It lists the preprocess activity
     * and this flow action as dependencies.
     */
    private static final String oDependencies[] = {
            "Rule-Obj-Activity:PZASSEMBLEPREPROCESS", "Rule-Obj-FlowAction:HEALTHMONITOR"
    };

    public String[] getUsedRules()
    {
        return oDependencies;
    }

    /**
     * Each entry describes one dependent rule: its name, its class, the class it applies to, its
     * rule set and key, and how it resolves. getDependentRuleInfos returns this array directly.
     */
    private static final DependentRuleInfo oDependentRuleInfos[] = {
            new DependentRuleInfo("PZASSEMBLEPREPROCESS", "Rule-Obj-Activity", "RULE-OBJ-FLOWACTION", true, "Rule-Obj-FlowAction", "Pega-UIEngine", "08-05-01", "RULE-OBJ-ACTIVITY RULE-OBJ-FLOWACTION PZASSEMBLEPREPROCESS #20200313T202031.280 GMT", "!PZASSEMBLEPREPROCESS", true, false, "ABSOLUTE_IS_NOT_PRIMARY", 1), new DependentRuleInfo("HEALTHMONITOR", "Rule-Obj-FlowAction", "PEGAAES-UI-ENTERPRISEHEALTH", false, "", "PegaAES", "09-01-01", "RULE-OBJ-FLOWACTION PEGAAES-UI-ENTERPRISEHEALTH HEALTHMONITOR #20210617T022626.203 GMT", "!HEALTHMONITOR", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 1838512375)
    };

    public DependentRuleInfo[] getDependentRuleInfos()
    {
        return oDependentRuleInfos;
    }

    public static String getFUAContentHash()
    {
        return "2bdfa596b7af5920f371b5e1c0bb36a4";
    }

    public String getDefinitionAppliesToClass()
    {
        return "PegaAES-UI-EnterpriseHealth";
    }

    public String getAspect()
    {
        return "Stream";
    }

    /**
     * Returns true when preview mode is on or input is enabled. Only in the false case are both
     * tests required to be false.
     */
    private boolean when() throws Throwable
    {

        if (!pega.isPreviewMode() && !tools.hasInputEnabled())
            return false;
        else
            return true;

    }

    /**
     * With templating status 'N' it writes an opening div straight to the stream. With 'Y' it
     * builds the same information into the clientWhenAttr parameter. In both cases it then asks
     * for changes to OperatorID.CurrentCluster to be tracked.
     */
    public void generateClientWhenDiv()
    {
                String clientWhenAttr = "";
                char currentTemplatingStatus = 'Y';
                // The 'Y' set on the line above is only a starting value. The runtime's status
                // decides every branch below.
                currentTemplatingStatus = pzAuto.getUIComponentRuntime().getTemplatingUIStatus();

                if(currentTemplatingStatus == 'N')
                { tools.appendString("<div ");
                }
                    if(currentTemplatingStatus == 'N')
                    {
                        tools.appendString((new StringBuilder("id=\"CT\"")).toString());
                    }
                    // A thread_name attribute is added only when the thread name contains
                    // /$WorkProcessing or /$FlowModalProcess. For a thread named A/$WorkProcessing
                    // under status 'Y', clientWhenAttr becomes thread_name= "A/$WorkProcessing"
                    // followed by a space.
                    if(tools.getThread().getName().indexOf("/$WorkProcessing") != -1 || tools.getThread().getName().indexOf("/$FlowModalProcess") != -1)
                    {

                        if(currentTemplatingStatus == 'N')
                        {

                            tools.appendString(" thread_name = \"" + tools.getThread().getName() + "\"");
                        }
                        else
                        {
                            String threadName = tools.getThread().getName();
                            clientWhenAttr = (new StringBuilder(String.valueOf(clientWhenAttr))).append("thread_name= \"").append(threadName).append("\" ").toString();
                        }
                    }
                  if(currentTemplatingStatus == 'N')
                {
                // These attributes tie the div to refresh when OperatorID.CurrentCluster changes,
                // the same condition that buildSection registers for templating.
                try
                { tools.appendString("RWP=\".CurrentCluster\" RW=\"OperatorID.CurrentCluster Changes\"");
                }
                catch(Throwable t)
                {
                    throw new RuntimeException("Problem in JSP fragment", t);
                }
                }
                    if(currentTemplatingStatus == 'N')
                    {
                        tools.appendString(">");
                    }
                // Under 'Y' a single quote is added to close the attribute text. The result is
                // then stored as the clientWhenAttr parameter, for example just ' when no thread
                // name was added.
                if(currentTemplatingStatus == 'Y')
                {
                    clientWhenAttr = (new StringBuilder(String.valueOf(clientWhenAttr))).append("'").toString();
                }
                if(currentTemplatingStatus == 'Y')
                {
                    tools.putParamValue("clientWhenAttr", clientWhenAttr);
                }
                    try
                    {
                        // Tracking is registered only when AJAXTrackID is present and not empty,
                        // and -1L is passed with the tracked name. Any exception from the tracker
                        // is swallowed, so a tracking failure never stops rendering.
                        if(tools.getParamValue("AJAXTrackID") != null && !tools.getParamValue("AJAXTrackID").equals(""))
                        {
                            IStreamChangeTracker changeTracker = pzAuto.getChangeTracker(tools.getParamValue("AJAXTrackID"));
                            changeTracker.trackValueChanges(getPropertyNameForTracking("OperatorID.CurrentCluster"), -1L);
                        }
                    }
                    catch(Exception exception) {}

    }

    /**
     * Describes the HealthMonitor section as a map of options and registers it under id prefix_1,
     * instead of writing markup. This path is used when templating UI is enabled.
     */
    public void buildSection(){
        Map<String, Object> secInfo = new HashMap<String, Object>();
        secInfo.put("usingPage","");
        secInfo.put("isUsingPagePropertyRef",false);
        secInfo.put("doNotConsiderDecParams",false);
        secInfo.put("keepStreamProperties",false);
        secInfo.put("preserveParamState",false);
        Map<String, String> secParams = new HashMap<String, String>();
        secInfo.put("params",secParams);
        secInfo.put("packageSection",true);
        secInfo.put("packageSectionClass","PegaAES-UI-EnterpriseHealth");
        String formattedValue = "OperatorID.CurrentCluster Changes";
        String expressionId=null;

        // expressionId starts as null, so this check always passes and the id becomes prefix_2.
        // The same refresh condition is registered under that id.
        if(StringUtils.isBlank(expressionId)){
            expressionId=pxUniqueStreamHash+"_2";
        }
        pzAuto.getUIComponentRuntime().getExpressionEvaluator().addExpression("sectionRefreshWhen", formattedValue,expressionId);
        formattedValue = "OperatorID.CurrentCluster Changes";
        // The id already holds the _2 value here, so this check fails. The second registration
        // reuses the _2 id, and that id is stored as pyExpressionId.
        if(StringUtils.isBlank(expressionId)){
            expressionId=pxUniqueStreamHash+"_3";
        }
        pzAuto.getUIComponentRuntime().getExpressionEvaluator().addExpression("sectionRefreshWhen", formattedValue,expressionId);
        if(!StringUtils.isBlank(expressionId)){
            secInfo.put("pyExpressionId", expressionId);
        }

        pzAuto.getUIComponentRuntime().getRuntimeContextTree().loadSection(pxUniqueStreamHash + "_1", "HealthMonitor" ,secInfo);
    }

    /**
     * The templating path returns right after buildSection, so in that case no div or section
     * markup is written here.
     */
    public void includeSectionBody(){
        if(pzAuto.getUIComponentRuntime().isTemplatingUIEnabled()){
            buildSection();
            return;
        }
        // Offline packaging is attempted before rendering. Any exception is only logged, so the
        // section still renders.
        if (isForOfflineTemplateFirst()) {

            try {
                   pzPackageRuntime.packageSection("HealthMonitor",tools.getStepPage().getReference(),"PegaAES-UI-EnterpriseHealth");
            }  catch (Exception e1) {
                oLog.error((new StringBuilder("Error generating package - ")).append(e1.getMessage()).toString());
            }
        }

        generateClientWhenDiv();
        String includedSectionName = "";
        includedSectionName = "HealthMonitor";
        // The name is fixed to HealthMonitor, so the section stream is always appended and the
        // warning branch is never reached.
        if(!"".equals(includedSectionName.trim()))
            tools.appendString(pzAuto.getSection().getSectionStream(includedSectionName,"",false,""));
        else
            oLog.warn("Section name must be provided.");
        // Closes the wrapper div that generateClientWhenDiv opened. The same templating check
        // guards it, so the closing tag is written only on the non-templating path.
        if(!pzAuto.getUIComponentRuntime().isTemplatingUIEnabled()){
        tools.appendString((new StringBuilder("\n\t\t\t\t\t\t</div>")).toString());}

    }

    private void performStream()
            throws Throwable
    {
            tools.appendString(" ");
            // These save values turn client validation on and mark the flow action as needing no
            // validation before the section is rendered.
            tools.putSaveValue("bClientValidation", "true");

            tools.appendString(" ");
            tools.putSaveValue("FlowActionValidate", "NO_VALIDATION");

            tools.appendString(" ");
            pzAuto.getSection().includeShowMeHarnessInsert();


            tools.appendString(" ");
            // when() chooses between writing one extra space and writing nothing. No other output
            // depends on it.
            if(when())
                {
                tools.appendString(" ");
                }


            tools.putParamValue("flowActionUIRef", "HealthMonitor");

            tools.appendString(" ");
                // The value is read back right after it is set, so bshowFAButtons always holds
                // "false". That copy is written back once the section has rendered.
                tools.putParamValue("pyShowFAButtons", "false");
            String bshowFAButtons = tools.getParamValue("pyShowFAButtons");

            tools.putParamValue("pyCustomizeFALabels", "false");

            tools.putParamValue("pySubmitLabel", "Submit");

            tools.putParamValue("pyCancelLabel", "Cancel");

            tools.putParamValue("pyNextLabel", "Next");

            tools.putParamValue("pyPreviousLabel", "Previous");

            tools.putParamValue("StreamType", "Rule-Obj-FlowAction");

                // In inspect mode the whole flow action output is wrapped in a span whose
                // attributes come from the inspector data. The matching closing tag is written at
                // the end of this method.
                if(pzAuto.isInspectMode())
                {
                    tools.appendString((new StringBuilder(String.valueOf("<span "))).toString());
                    out.print(pzAuto.getInpectorData("FlowAction", "", "", "HealthMonitor", "Rule-Obj-FlowAction", "PegaAES-UI-EnterpriseHealth"));
                    tools.appendString((new StringBuilder(" >")).toString());
                }
                
					  // In offline template mode the section is packaged and an empty placeholder
					  // div is written, carrying the step page's pxObjClass and the section name.
					  // includeSectionBody is skipped.
					  if (isForOfflineTemplateSecond()) {
				    pzPackageRuntime.packageSection("HealthMonitor",tools.getStepPage().getReference(),null);
				    tools.appendString("<div id='section-placeholder' data-class='");
				    out.print(tools.getStepPage().getString("pxObjClass"));
				    tools.appendString("' data-section='HealthMonitor'></div> ");
				  } else {
           includeSectionBody();
            }

            // A hidden span records the UI type and the section reference for this flow action.
            tools.appendString("<span style=\"display: none;\" uitype=\"Rule-HTML-Section\" id=\"pzFlowActionUITypeRef\" uiref=\"HealthMonitor\"></span> ");

                    // Puts back the value read earlier, which undoes any change the section made
                    // to pyShowFAButtons.
                    tools.putParamValue("pyShowFAButtons", (String)bshowFAButtons);
                if(pzAuto.isInspectMode())
                {
                    tools.appendString(new StringBuilder("</span>").toString());
                }
    }

    /**
     * Always null. execute installs it as the property definitions for the duration of the stream.
     */
    private static final Map oPropDefinitions = null;
    private static final Map oStreamProperties;
    private static final RuleTraceInfo oTraceInfo;

    /**
     * Builds the stream properties that execute installs, and the trace info that the prolog, the
     * epilog and the rule set lookups use.
     */
    static 
    {
        oStreamProperties = new HashMap();
        oStreamProperties.put("pyRuleAvailable", "Yes");
        oStreamProperties.put("pyCircumstanceDateProp", "");
        oStreamProperties.put("pyCircumstanceVal", "");
        oStreamProperties.put("pyMethodStatus", "");
        oStreamProperties.put("pyClassName", "PegaAES-UI-EnterpriseHealth");
        oStreamProperties.put("pyCircumstanceProp", "");
        oStreamProperties.put("pzInsKey", "RULE-OBJ-FLOWACTION PEGAAES-UI-ENTERPRISEHEALTH HEALTHMONITOR #20210617T022626.203 GMT");
        oStreamProperties.put("pxObjClass", "Rule-Obj-FlowAction");
        oStreamProperties.put("pyCircumstanceDate", "");
        oStreamProperties.put("pyRuleEnds", "");
        oStreamProperties.put("pyRuleStarts", "");
        oStreamProperties.put("pyJavaGenerateAPIVersion", "04-02");
        oStreamProperties.put("pyXMLType", "");
        oStreamProperties.put("pyRuleSet", "PegaAES");
        oStreamProperties.put("pyCorrType", "");
        oStreamProperties.put("pyStreamName", "HealthMonitor");
        oStreamProperties.put("pyRuleSetVersion", "09-01-01");
        oTraceInfo = new RuleTraceInfo("RULE-OBJ-FLOWACTION PEGAAES-UI-ENTERPRISEHEALTH HEALTHMONITOR #20210617T022626.203 GMT", "PegaAES-UI-EnterpriseHealth HealthMonitor", "PegaAES", "09-01-01", "20210617T022626.203 GMT");
    }
    public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
    {
        return oTraceInfo;
    }

    /**
     * Returns a new two-element array holding the rule set name and its version, taken from the
     * trace info.
     */
    public static String[] getRuleSetForUnqualifiedVersion()
    {
        return (new String[] {
            oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion()
        });
    }

    /**
     * Cell 0 caches the call site for a string-to-string library function. On first use it is
     * linked through the bootstrap handle in cell 1. A LinkageError is stored in the cell too, so
     * every later call rethrows the same error and does not try to link again.
     */
    private static String getPropertyNameForTracking(String s)
    {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null)
            try
            {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "pzGetPropertyNameForTracking", stringToStringType(), "pega_uiengine_harness", "pzGetPropertyNameForTracking--(String)"), null);
            }
            catch (LinkageError e)
            {
                linked = Linkage.keep(0, null, e);
            }
        try
        {
            // invokeExact needs the exact (String)String signature, which is why the result is
            // cast to String. Any Throwable passes on unchanged through Linkage.pass.
            return (String)((CallSite)linked.get()).getTarget().invokeExact( s);
        }
        catch (Throwable t)
        {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 1 caches a static method handle for linkFunction. A reflective lookup failure becomes a
     * LinkageError through failure, so the cell holds either the handle or an error.
     */
    private static MethodHandle bootstrapHandle()
    {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null)
            try
            {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
            }
            catch (ReflectiveOperationException e)
            {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            }
            catch (LinkageError e)
            {
                linked = Linkage.keep(1, null, e);
            }
        return (MethodHandle)linked.get();
    }

    /**
     * This signature is what the bootstrap expects: a lookup, a name, a method type and an array
     * of extra arguments, returning a CallSite.
     */
    private static MethodType linkFunctionType()
    {
        Class[] p = (new Class[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.Object[].class});
        return MethodType.methodType(java.lang.invoke.CallSite.class, p);
    }

    private static MethodType stringToStringType()
    {
        Class p[] = {
            java.lang.String.class
        };
        return MethodType.methodType(java.lang.String.class, p);
    }

    /**
     * Links the no-argument boolean library function in cell 2. isForOfflineTemplateSecond links
     * the same function separately in cell 3, so each has its own cached result or error.
     */
    private static boolean isForOfflineTemplateFirst()
    {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null)
            try
            {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "pzIsForOfflineTemplate", noArgBooleanType(), "pega_uiengine_offlinesupport", "pzIsForOfflineTemplate--()"), null);
            }
            catch (LinkageError e)
            {
                linked = Linkage.keep(2, null, e);
            }
        try
        {
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact();
        }
        catch (Throwable t)
        {
            throw Linkage.pass(t);
        }
    }

    private static MethodType noArgBooleanType() {
        Class p[] = { };
        return MethodType.methodType(Boolean.TYPE, p);
    }

    private static boolean isForOfflineTemplateSecond() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null)
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "pzIsForOfflineTemplate", noArgBooleanType(), "pega_uiengine_offlinesupport", "pzIsForOfflineTemplate--()"), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        try {
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    // Lazily linked call sites and handles, cached once per cell together with any linkage failure.
    private static final class Linkage
    {

        /**
         * compareAndSet keeps only the first value stored in a cell. When threads race, every
         * caller gets back whatever the cell holds, not necessarily its own new Linkage.
         */
        static Linkage keep(int i, Object obj, LinkageError linkageerror1)
        {
            cells.compareAndSet(i, null, new Linkage(obj, linkageerror1));
            return (Linkage)cells.get(i);
        }

        /**
         * A cell that holds an error throws it on every call, so a failed link is never retried.
         */
        Object get()
        {
            if (error != null)
                throw error;
            else
                return value;
        }

        /**
         * args[2] is the requested MethodType. The bootstrap result must be a CallSite whose
         * target has exactly that type. Errors pass through as they are, and any other Throwable
         * is wrapped in BootstrapMethodError, so all failures reach the callers as LinkageErrors.
         */
        static Object site(MethodHandle bootstrap, Object... args)
        {
            Object mc;
            try
            {
                mc = bootstrap.invokeWithArguments(args);
                if (!(mc instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite)mc).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
            }
            catch (Error e)
            {
                throw e;
            }
            catch (Throwable t)
            {
                throw new BootstrapMethodError(t);
            }
            return mc;
        }

        /**
         * Rejects a bootstrap that has fewer than two parameters or no Lookup first. The result is
         * passed through an identity handle for the class in args[2], which makes it that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args)
        {
            Object value = null;
            try
            {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                value = MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error e)
            {
                throw e;
            }
            catch (Throwable t)
            {
                throw new BootstrapMethodError(t);
            }
            return value;
        }

        /**
         * Maps reflective failures onto the matching linkage errors. A cause that is already a
         * LinkageError is returned as it is; otherwise the new error's cause is set to the
         * original cause, or to the exception itself when there is none.
         */
        static LinkageError failure(ReflectiveOperationException e)
        {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError)e.getCause();
            LinkageError err = ((LinkageError) (new IncompatibleClassChangeError(e.getMessage())));
            if (e instanceof IllegalAccessException)
                err = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                err = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                err = new NoSuchFieldError(e.getMessage());
            err.initCause(e.getCause() != null ? e.getCause() : e);
            return err;
        }

        /**
         * The unchecked cast to a type variable lets any Throwable, checked ones included, be
         * thrown without being wrapped. The declared return type lets callers write throw
         * Linkage.pass(t).
         */
        static <E extends Throwable> RuntimeException pass(Throwable t) throws E {
            throw (E)t;
        }

        /**
         * Four cells: 0 for the property-name function, 1 for the bootstrap handle, and 2 and 3
         * for the two offline template checks.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(4);
        final Object value;
        final LinkageError error;


        Linkage(Object obj, LinkageError linkageerror)
        {
            value = obj;
            error = linkageerror;
        }
    }
}
