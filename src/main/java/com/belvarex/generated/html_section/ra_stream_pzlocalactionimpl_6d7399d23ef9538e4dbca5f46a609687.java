/*
 * Renders a section that shows a local action: a wrapper holding the flow action named by the
 * actionName parameter, an optional custom submit section, a submit button and a client script
 * written once per page, or an error section when no action name is set. execute() builds the JSP
 * page context, pushes this section onto the runtime context tree, and swaps in the section's rule
 * key, base class, property definitions and stream properties. It then calls performMainStream and
 * restores everything in finally blocks. performMainStream pulls in the script and submit-button
 * fragments through includeScriptOnce and includeSubmitButton, which repeat the same save, prolog,
 * render, epilog and restore pattern around their own perform methods. Tag helpers take handlers
 * from JSPTagHandlerPool and return true when a tag asks to skip the page, so callers stop
 * writing. Static maps hold assembly parameters shared by all instances.
 */
package com.belvarex.generated.html_section;

import com.lanritec.belvarex.jsptags.LookupTag;
import com.lanritec.belvarex.jsptags.ParamTag;
import com.lanritec.belvarex.jsptags.ReferenceTag;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.AssemblyParameters;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.runtime.jsp.JSPTagHandlerPool;
import com.lanritec.belvarex.priv.runtime.jsp.StreamBuilderSection;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IControlRuntimeUtilities;
import com.lanritec.belvarex.pub.runtime.StreamBuilder;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.runtime.WebAllowable;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.Tag;

/**
 * Per-render state (pageContext, out, mParentTag, tools, pega, pzAuto) comes from
 * StreamBuilderSection and is set up by cleanForReuse and execute. The static maps and arrays
 * below are shared by every instance.
 */
public class ra_stream_pzlocalactionimpl_6d7399d23ef9538e4dbca5f46a609687
        extends StreamBuilderSection implements StreamBuilder, FUASupport, FUAReusable, WebAllowable {
    /**
     * Used only in the catch blocks, to log a section failure before it is rethrown as
     * PRRuntimeException.
     */
    private static final LogHelper
            oLog = new LogHelper("Rule_HTML_Section.pzLocalActionImpl.PegaAES_UI_EnterpriseHealth.Stream"); //$NON-NLS-1


    /**
     * Input to getAssemblyParamsMap. It is set to null as soon as a non-empty assembly map exists,
     * so it is only read before that point.
     */
    private static Map<String, String[]> oCellRuntimeParamsMap = new HashMap<String, String[]>();
    /**
     * Second input to getAssemblyParamsMap. It is released together with oCellRuntimeParamsMap
     * once the assembly map is built.
     */
    private static Map<String, String> oControlPathsMap = new HashMap<String, String>();
    /**
     * Stays null until initAssemblyParameters succeeds. While it is null or empty, every
     * constructor call and every getAssemblyParametersMap call tries to build it again.
     */
    private static Map<String, AssemblyParameters> oAssemblyParamsMap = null;

    private static final int pzChecksum = 1986625924;

    /**
     * Shared by all instances. It is set to false when building the assembly map throws
     * IllegalStateException, and no code here sets it back to true, so from then on every
     * execute() throws.
     */
    private static boolean pz_isValidAssembly = true;
    /**
     * Filled lazily by the first execute or include call, from pega.getStreamProperties() or an
     * empty map when that returns null. Later calls keep the first value.
     */
    private Map mParentStreamProperties = null;
    /**
     * Rule key of the stream being rendered. execute and each include save it and put it back in
     * finally, so once a nested fragment ends the key is the outer rule's key again.
     */
    protected java.lang.String pz_CurrentRuleKey;
    private IControlRuntimeUtilities controlRuntimeUtilities;

    /**
     * Builds the section and makes sure the shared assembly map exists before the first render.
     */
    public ra_stream_pzlocalactionimpl_6d7399d23ef9538e4dbca5f46a609687(PegaAPI aContext) {
        super();
        controlRuntimeUtilities = null;
        // The next line reads tools, so cleanForReuse must run first to set up the inherited
        // per-context state.
        cleanForReuse(aContext);
        controlRuntimeUtilities = tools.getControlUtilities();

        initAssemblyParameters(tools);
    }

    /**
     * Returns a shallow copy, so callers can add or remove entries without changing the shared
     * static map. If building the map failed and it is still null, putAll(null) throws
     * NullPointerException.
     */
    public static Map<String, AssemblyParameters> getAssemblyParametersMap(StreamBuilderToolKit tools) {
        initAssemblyParameters(tools);
        Map<String, AssemblyParameters> clone = new HashMap<String, AssemblyParameters>();
        clone.putAll(oAssemblyParamsMap);
        return clone;
    }

    /**
     * Builds the shared map lazily. A rebuild is tried only while the map is null or empty, and
     * the two input maps are nulled only after a non-empty result. So the inputs are still present
     * whenever a rebuild is attempted.
     */
    public static void initAssemblyParameters(StreamBuilderToolKit tools) {
        try {
            if (oAssemblyParamsMap == null || oAssemblyParamsMap.isEmpty()) {
                oAssemblyParamsMap = tools.getControlUtilities()
                        .getAssemblyParamsMap(oControlPathsMap, tools, oCellRuntimeParamsMap, pxUniqueStreamHash);
                if (oAssemblyParamsMap != null && !oAssemblyParamsMap.isEmpty()) {
                    // No code here clears the assembly map later, so these inputs are never needed
                    // again.
                    oControlPathsMap = null;
                    oCellRuntimeParamsMap = null;
                }
            }
        } catch (IllegalStateException ise) {
            // execute() checks this flag before doing anything else.
            pz_isValidAssembly = false;
        }
    }

    @Override
    public boolean isAllowedInWeb() {
        return true;
    }

    /**
     * Identifies this stream in the runtime context tree. Component ids are built from it by
     * adding "_1". execute assigns the same literal again before use.
     */
    private static String pxUniqueStreamHash = "a098758cdc10d13caf521baf4b0aba6badb4a77c";
    /**
     * Starts false. execute then sets it from hasNonTemplateMethod and later from
     * hasNonTemplateComponent, and both always return true.
     */
    private boolean pxIsNonTemplateStream = false;
    /**
     * (char) 0 is a sentinel for "not captured yet". execute captures the real templating status
     * once, so the inner finally can put it back.
     */
    private char previousTemplatingStatus = (char) 0;

    /**
     * Renders the local action section.
     */
    public void execute() {
        // Thrown before beginStream or getPageContext, so nothing has been acquired that would
        // need releasing.
        if (!pz_isValidAssembly) {
            throw new PRRuntimeException("Invalid Section Assembly "); // $NON-NLS-1$
        }

        // Reset so that a status captured by an earlier execute on the same instance is not
        // restored by this one.
        previousTemplatingStatus = (char) 0;

        // Paired with pzAuto.finishStream() in the outer finally, which runs on every path,
        // including the early return.
        pzAuto.beginStream(this.pega);
        initRequiredPages();
        // JspFactory.getPageContext arguments: servlet, request, response, no error page URL,
        // session needed, buffer size 0, autoflush on. The context is released in the outer
        // finally only when the factory is non-null.
        this.pageContext = this.pega.getJSPFactory()
                .getPageContext(this.mHttpServlet, this.request, this.mStreamResponse, null, true, 0, true);
        this.application = this.pageContext.getServletContext();
        this.out = this.pageContext.getOut();
        this.session = this.pageContext.getSession();
        // Set before any markup is appended, so the response is declared as UTF-8 HTML.
        this.mStreamResponse.setContentType("text/html;charset=UTF-8");
        try {
            String pzLocalAction = "pzLocalActionImpl";
            pxUniqueStreamHash = "a098758cdc10d13caf521baf4b0aba6badb4a77c";
            // Each push is matched by popSection, either in the early return below or in the inner
            // finally.
            this.pzAuto.getUIComponentRuntime().getRuntimeContextTree().pushSection(pzLocalAction, pxUniqueStreamHash);

            pxIsNonTemplateStream = hasNonTemplateMethod();
            this.pzAuto.getUIComponentRuntime().getRuntimeContextTree().saveValue("pxUniqueStreamHash", pxUniqueStreamHash); //$NON-NLS-1$
            // When the context tree declines this section, the section is popped and nothing is
            // written. The outer finally still finishes the stream and releases the page context.
            if (!this.pzAuto.getUIComponentRuntime().getRuntimeContextTree().canProcessSection(pxIsNonTemplateStream,
                    true, pxUniqueStreamHash + "_1", false)) {
                this.pzAuto.getUIComponentRuntime().getRuntimeContextTree().popSection();
                return;
            }

            // Always true here, because of the reset above. The status is captured before it may
            // be forced to 'Y', so the inner finally can put back the original value.
            if (previousTemplatingStatus == (char) 0) {
                previousTemplatingStatus = this.pzAuto.getUIComponentRuntime().getTemplatingUIStatus();
            }
            this.pzAuto.getUIComponentRuntime().getRuntimeContextTree()
                    .saveValue("pxIsNonTemplateStream", String.valueOf(pxIsNonTemplateStream)); //$NON-NLS-1$

            pxIsNonTemplateStream = this.hasNonTemplateComponent();
            // Paired with endNonTemplateComponent in the inner finally. It uses the same "_1" id
            // that canProcessSection was given.
            this.pzAuto.getUIComponentRuntime().getRuntimeContextTree()
                    .beginNonTemplateComponent(pxUniqueStreamHash + "_1");
            // The comparison is case-sensitive. With a templatized harness, a parameter value of
            // "TRUE" or an empty value still forces the status to 'Y'; only exactly "true" leaves
            // it unchanged.
            if (this.pzAuto.getUIComponentRuntime().isHarnessTemplatized()
                    && !"true".equals(this.tools.getParamValue("bRenderFlowActionAsNonTemplate"))) {
                this.pzAuto.getUIComponentRuntime().resetTemplatingUIStatus('Y');
            }
            {
                // Swaps in this section's rule key, base class, property definitions and stream
                // properties. The first three are put back in the inner finally.
                java.lang.String prevRuleKey = pz_CurrentRuleKey;
                pz_CurrentRuleKey = "RULE-HTML-SECTION @BASECLASS PZLOCALACTIONIMPL #20180713T133637.953 GMT"; //$NON-NLS-1

                java.lang.String prevClass = this.mStreamResponse.getJspBaseClass();
                this.mStreamResponse.setJspBaseClass("Rule-HTML-Section");
                java.util.Map prevPropDefs = this.mStreamResponse.getPropertyDefinitions();
                this.mStreamResponse.setPropertyDefinitions(oPropDefinitionsImpl);
                // Only the first call on an instance captures the parent properties. Later
                // includes see a non-null value and skip this.
                if (mParentStreamProperties == null) {
                    mParentStreamProperties = pega.getStreamProperties();
                    if (mParentStreamProperties == null) {
                        mParentStreamProperties = Collections.EMPTY_MAP;
                    }
                }
                pega.setStreamProperties(oStreamPropertiesImpl);
                try {
                    // When streamProlog returns false, or pzDispatchToInvokedMethod handles the
                    // call, nothing is rendered. The finally block still runs streamEpilog to pair
                    // with the prolog.
                    if (pega.streamProlog(oTraceInfoImpl)) {
                        if (!pzDispatchToInvokedMethod()) {
                            // normal non-invoke behavior

                            performMainStream();
                        }
                    }
                } catch (Throwable thr) {
                    // The component is aborted and the failure logged before the error is wrapped,
                    // so the message carries both the section message and the cause.
                    this.pzSection.abortComponent();
                    oLog.error(pzAuto.getException().getSectionMsg(), thr);
                    throw new PRRuntimeException(
                            pzAuto.getException().getSectionMsg() + " : " + thr.getMessage(), thr); // $NON-NLS-1
                } finally {
                    // Restores the response state and rule key, ends the trace, and closes the
                    // non-template component and section in reverse order of opening. It then puts
                    // back the templating status captured earlier.
                    this.mStreamResponse.setPropertyDefinitions(prevPropDefs);
                    this.mStreamResponse.setJspBaseClass(prevClass);
                    pz_CurrentRuleKey = prevRuleKey;
                    pega.streamEpilog(oTraceInfoImpl, false);
                    this.pzAuto.getUIComponentRuntime().getRuntimeContextTree().endNonTemplateComponent();
                    this.pzAuto.getUIComponentRuntime().getRuntimeContextTree().popSection();
                    this.pzAuto.getUIComponentRuntime().resetTemplatingUIStatus(previousTemplatingStatus);
                }

            }


        } catch (Throwable ex) {
            // Catches everything, including the PRRuntimeException thrown by the inner catch, and
            // hands it to the inherited handleError instead of rethrowing it here.
            super.handleError(ex);
        } finally {
            // Always runs: the stream is finished, the page context released and the request
            // returned, even after an early return or an error.
            pzAuto.finishStream();

            if (this.pega.getJSPFactory() != null) {
                this.pega.getJSPFactory().releasePageContext(this.pageContext);
            }
            this.pega.returnHTTPServletRequest(this.request);
        }
    }

    /**
     * fuaInit and fuaDestroy are empty, so there is no extra setup or teardown around reuse.
     */
    public void fuaInit() {
    }

    public void fuaDestroy() {
    }

    /**
     * Rule names reported by getUsedRules. The array itself is returned, so a caller that writes
     * into it changes it for every instance.
     */
    private static final String[] oDependencies = {"Rule-Obj-Activity:PZASSEMBLEPREPROCESS", //$NON-NLS-1
            "Rule-Obj-Activity:PZASSEMBLEPREPROCESS", //$NON-NLS-1
            "Rule-HTML-Fragment:PZLOCALACTIONSUBMITBUTTON", //$NON-NLS-1
            "Rule-HTML-Fragment:PZLOCALACTIONSCRIPT", //$NON-NLS-1
            "Rule-HTML-Section:PZLOCALACTIONIMPL"}; //$NON-NLS-1

    public String[] getUsedRules() {
        return oDependencies;
    }

    /**
     * Metadata for each rule this stream depends on; the last entry describes this section itself.
     * getDependentRuleInfos returns this shared array directly.
     */
    private static final DependentRuleInfo[] oDependentRuleInfos = {
            new DependentRuleInfo("PZASSEMBLEPREPROCESS", "Rule-Obj-Activity", //$NON-NLS-1
                    "RULE-", true, "Rule-HTML-Fragment", "Pega-RulesEngine", "08-01-01", //$NON-NLS-1
                    "RULE-OBJ-ACTIVITY RULE- PZASSEMBLEPREPROCESS #20180713T132655.315 GMT", //$NON-NLS-1
                    "!PZASSEMBLEPREPROCESS", true, false, "ABSOLUTE_IS_NOT_PRIMARY", //$NON-NLS-1
                    1), new DependentRuleInfo("PZASSEMBLEPREPROCESS", "Rule-Obj-Activity", //$NON-NLS-1
            "RULE-HTML-SECTION", true, "Rule-HTML-Section", "Pega-UIEngine", "08-03-01", //$NON-NLS-1
            "RULE-OBJ-ACTIVITY RULE-HTML-SECTION PZASSEMBLEPREPROCESS #20190207T102426.651 GMT", //$NON-NLS-1
            "!PZASSEMBLEPREPROCESS", true, false, "ABSOLUTE_IS_NOT_PRIMARY", //$NON-NLS-1
            1),
            new DependentRuleInfo("PZLOCALACTIONSUBMITBUTTON", "Rule-HTML-Fragment", //$NON-NLS-1
                    "", false, "", "Pega-UIDesign", "08-01-01", //$NON-NLS-1
                    "RULE-HTML-FRAGMENT PZLOCALACTIONSUBMITBUTTON #20180713T133626.213 GMT", //$NON-NLS-1
                    "PZLOCALACTIONSUBMITBUTTON", true, false, "ABSOLUTE_CLASSLESS", //$NON-NLS-1
                    -598639873),
            new DependentRuleInfo("PZLOCALACTIONSCRIPT", "Rule-HTML-Fragment", //$NON-NLS-1
                    "", false, "", "Pega-UIDesign", "08-01-01", //$NON-NLS-1
                    "RULE-HTML-FRAGMENT PZLOCALACTIONSCRIPT #20180713T133626.209 GMT", //$NON-NLS-1
                    "PZLOCALACTIONSCRIPT", true, false, "ABSOLUTE_CLASSLESS", //$NON-NLS-1
                    1479772369),
            new DependentRuleInfo("PZLOCALACTIONIMPL", "Rule-HTML-Section", //$NON-NLS-1
                    "@BASECLASS", false, "", "Pega-UIDesign", "08-01-01", //$NON-NLS-1
                    "RULE-HTML-SECTION @BASECLASS PZLOCALACTIONIMPL #20180713T133637.953 GMT", //$NON-NLS-1
                    "!PZLOCALACTIONIMPL", true, false, //$NON-NLS-1
                    "ABSOLUTE_ULTIMATE_STEP_PAGE", 1986625924)};

    public DependentRuleInfo[] getDependentRuleInfos() {
        return oDependentRuleInfos;
    }

    /**
     * A fixed value compiled into the class. It does not depend on any instance state.
     */
    public static String getFUAContentHash() {
        return "5d7d493428ebd2e89a510e5a9573605e"; //$NON-NLS-1
    }

    /**
     * Both values are constants that match the pyClassName of oStreamPropertiesImpl and the Stream
     * aspect in the logger name.
     */
    public String getDefinitionAppliesToClass() {
        return "@baseclass";
    }

    public String getAspect() {
        return "Stream";
    }

    /**
     * Emits the localized label of the submit button.
     */
    private boolean lookupSubmitButtonLabel(PageContext aPageContext, String aClassName, String aProperty)
            throws Throwable {
        // Pattern shared by the three lookup helpers: take a LookupTag from the pool, point it at
        // the current page context and parent, and run doStartTag.
        int evalDoAfterBody;
        LookupTag lookupTag = (LookupTag) JSPTagHandlerPool.getInstance().get(LookupTag.class);
        lookupTag.setPageContext(this.pageContext);
        lookupTag.setParent(this.mParentTag);
        lookupTag.setClassName(aClassName);
        lookupTag.setProperty(aProperty);
        /* Await tag execution */
        int lookupEval = lookupTag.doStartTag();
        // Each pass makes the lookup the parent of the nested ParamTags and writes three keys
        // (pyClassName, pyFieldName and pyFieldValue SubmitPxLocalActionLabel) with spaces between
        // them. It then restores the parent and repeats while doAfterBody returns EVAL_BODY_AGAIN.
        if (lookupEval != IterationTag.SKIP_BODY) {
            do {
                Tag prevParentTag = this.mParentTag;
                this.mParentTag = lookupTag;
                tools.appendString(" ");
                // A true result means a nested tag asked to skip the page. Returning true makes
                // every caller stop appending output.
                if (emitParamKey(pageContext, "pyClassName", "@baseclass")) {
                    return true;
                }
                tools.appendString(" ");
                if (emitParamKey(pageContext, "pyFieldName", "pyCaption")) {
                    return true;
                }
                tools.appendString(" ");
                if (emitParamKey(pageContext, "pyFieldValue", "SubmitPxLocalActionLabel")) {
                    return true;
                }
                tools.appendString(" ");

                this.mParentTag = prevParentTag;
                evalDoAfterBody = lookupTag.doAfterBody();
            } while (evalDoAfterBody == IterationTag.EVAL_BODY_AGAIN);
        }
        // A SKIP_PAGE end result is passed up the same way. Otherwise the handler goes back to the
        // pool and false tells the caller to continue.
        int lookupEndTagResult = lookupTag.doEndTag();
        if (lookupEndTagResult == Tag.SKIP_PAGE) {
            return true;
        }
        JSPTagHandlerPool.getInstance().reuse(lookupTag);

        return false;
    }

    /**
     * In preview mode the result is always true. Otherwise it is true only when the parameter
     * equals aParam2. Example: with preview off, SubmitButtonCaption "" against "" gives true, and
     * "Save" gives false.
     */
    private boolean paramEqualsOrPreview(String aParam1, String aParam2) throws Throwable {
        if (!pega.isPreviewMode() && !areValsEqual(tools.getParamValue(aParam1), aParam2)) {
            return false;
        }

        return true;
    }

    /**
     * Emits the localized alt text of the submit button.
     */
    private boolean lookupSubmitButtonAlt(PageContext aPageContext, String aClassName, String aProperty)
            throws Throwable {
        int evalDoAfterBody;
        // Same flow as lookupSubmitButtonLabel; only the pyFieldValue key differs:
        // submitPxLocalActionAlt, with a lowercase s. Its output goes inside the alt attribute.
        LookupTag lookupTag = (LookupTag) JSPTagHandlerPool.getInstance().get(LookupTag.class);
        lookupTag.setPageContext(this.pageContext);
        lookupTag.setParent(this.mParentTag);
        lookupTag.setClassName(aClassName);
        lookupTag.setProperty(aProperty);
        /* Await tag execution */
        int lookupEval = lookupTag.doStartTag();
        if (lookupEval != IterationTag.SKIP_BODY) {
            do {
                Tag prevParentTag = this.mParentTag;
                this.mParentTag = lookupTag;
                tools.appendString(" ");
                if (emitParamKey(pageContext, "pyClassName", "@baseclass")) {
                    return true;
                }
                tools.appendString(" ");
                if (emitParamKey(pageContext, "pyFieldName", "pyCaption")) {
                    return true;
                }
                tools.appendString(" ");
                if (emitParamKey(pageContext, "pyFieldValue", "submitPxLocalActionAlt")) {
                    return true;
                }
                tools.appendString(" ");

                this.mParentTag = prevParentTag;
                evalDoAfterBody = lookupTag.doAfterBody();
            } while (evalDoAfterBody == IterationTag.EVAL_BODY_AGAIN);
        }
        int lookupEndTagResult = lookupTag.doEndTag();
        if (lookupEndTagResult == Tag.SKIP_PAGE) {
            return true;
        }
        JSPTagHandlerPool.getInstance().reuse(lookupTag);

        return false;
    }

    /**
     * Writes one ParamTag with a fixed name and value. The tag has no body, so the doStartTag
     * result is ignored and only doEndTag is checked for SKIP_PAGE.
     */
    private boolean emitParamKey(PageContext aPageContext, String aName, String aValue) throws Throwable {
        ParamTag keyParamTag;
        keyParamTag = (ParamTag) JSPTagHandlerPool.getInstance().get(ParamTag.class);
        keyParamTag.setPageContext(this.pageContext);
        keyParamTag.setParent(this.mParentTag);
        keyParamTag.setName(aName);
        keyParamTag.setValue(aValue);
        keyParamTag.doStartTag();
        int keyEndTagResult = keyParamTag.doEndTag();
        if (keyEndTagResult == Tag.SKIP_PAGE) {
            return true;
        }
        JSPTagHandlerPool.getInstance().reuse(keyParamTag);

        return false;
    }

    /**
     * Emits the localized tooltip of the submit button.
     */
    private boolean lookupSubmitButtonTooltip(PageContext aPageContext, String aClassName, String aProperty)
            throws Throwable {
        int evalDoAfterBody;
        // Unlike the label and alt helpers, this one appends no spacer strings. Only the lookup's
        // own output lands between the quotes of the title attribute.
        LookupTag lookupTag = (LookupTag) JSPTagHandlerPool.getInstance().get(LookupTag.class);
        lookupTag.setPageContext(this.pageContext);
        lookupTag.setParent(this.mParentTag);
        lookupTag.setClassName(aClassName);
        lookupTag.setProperty(aProperty);
        /* Await tag execution */
        int lookupEval = lookupTag.doStartTag();
        if (lookupEval != IterationTag.SKIP_BODY) {
            do {
                Tag prevParentTag = this.mParentTag;
                this.mParentTag = lookupTag;
                if (emitParamKey(pageContext, "pyClassName", "@baseclass")) {
                    return true;
                }
                if (emitParamKey(pageContext, "pyFieldName", "pyCaption")) {
                    return true;
                }
                if (emitParamKey(pageContext, "pyFieldValue", "SubmitPxLocalActionTooltip")) {
                    return true;
                }

                this.mParentTag = prevParentTag;
                evalDoAfterBody = lookupTag.doAfterBody();
            } while (evalDoAfterBody == IterationTag.EVAL_BODY_AGAIN);
        }
        int lookupEndTagResult = lookupTag.doEndTag();
        if (lookupEndTagResult == Tag.SKIP_PAGE) {
            return true;
        }
        JSPTagHandlerPool.getInstance().reuse(lookupTag);

        return false;
    }

    /**
     * Writes the value of a reference such as "param.actionName" through a pooled ReferenceTag.
     * Like emitParamKey, it returns true when the tag asks to skip the page.
     */
    private boolean emitParamReference(PageContext aPageContext, String aName) throws Throwable {
        ReferenceTag referenceTag;
        referenceTag = (ReferenceTag) JSPTagHandlerPool.getInstance().get(ReferenceTag.class);
        referenceTag.setPageContext(this.pageContext);
        referenceTag.setParent(this.mParentTag);
        referenceTag.setName(aName); // parameter
        referenceTag.doStartTag();
        int referenceEndTagResult = referenceTag.doEndTag();
        if (referenceEndTagResult == Tag.SKIP_PAGE) {
            return true;
        }
        JSPTagHandlerPool.getInstance().reuse(referenceTag);

        return false;
    }

    /**
     * Writes the table's align value. Examples: with preview off, alignOption "left" writes left
     * and alignOption "" writes center. In preview the reference is written and then center as
     * well, because foundChoice stays false.
     */
    private void chooseAlignment() throws Throwable {
        boolean foundChoice = false;


        if (!foundChoice && paramDiffersOrPreview("alignOption", "")) {
            if (emitParamReference(pageContext, "param.alignOption")) {
                return;
            }
            foundChoice = !pega.isPreviewMode();
        }

        if (!foundChoice) {
            tools.appendString("center");
        }

    }

    /**
     * Renders the submit button fragment.
     */
    private void performSubmitButtonStream() throws Throwable {
        // The align value is written directly after "=", with no quotes around it.
        tools.appendString("<table border=\"0\" align="); // $NON-NLS-1
        chooseAlignment();
        // The onclick arguments follow the doSubmitLocalAction signature in performScriptStream:
        // actionName, showSubmit, alignOption, null for the extra parameters, actionClass,
        // savePrimaryPage, null for forceAJAX, then closeWindow. Each value is wrapped in single
        // quotes.
        tools.appendString(
                " class=\"buttonMainTable\" cellspacing=\"0\" cellpadding=\"0\"> <tr> <td class=\"buttonTdLeft\">&nbsp;</td> <td nowrap class=\"buttonTdMiddle\"> <button class=\"buttonTdButton\" PEGA_VERSION=\"HTMLPROPERTY\" onclick=\"doSubmitLocalAction(this, '"); // $NON-NLS-1
        // Each true result from a tag helper stops writing at that point, leaving the rest of the
        // button markup unwritten.
        if (emitParamReference(pageContext, "param.actionName")) {
            return;
        }
        tools.appendString("', '"); // $NON-NLS-1
        if (emitParamReference(pageContext, "param.showSubmit")) {
            return;
        }
        tools.appendString("', '"); // $NON-NLS-1
        if (emitParamReference(pageContext, "param.alignOption")) {
            return;
        }
        tools.appendString("', null, '"); // $NON-NLS-1
        if (emitParamReference(pageContext, "param.actionClass")) {
            return;
        }
        tools.appendString("', '"); // $NON-NLS-1
        if (emitParamReference(pageContext, "param.savePrimaryPage")) {
            return;
        }
        tools.appendString("',null,'"); // $NON-NLS-1
        if (emitParamReference(pageContext, "param.closeWindow")) {
            return;
        }
        tools.appendString("' )\" type=\"button\" title = \"");
        // The tooltip lookup runs inside the open title attribute, and the attribute's closing
        // quote is appended afterwards.
        if (lookupSubmitButtonTooltip(pageContext, "Rule-Obj-FieldValue", "pyLocalizedValue")) {
            return;
        }
        tools.appendString("\" alt = \"");

        if (lookupSubmitButtonAlt(pageContext, "Rule-Obj-FieldValue", "pyLocalizedValue")) {
            return;
        }
        // The button always gets the fixed id and name button1, whatever the action.
        tools.appendString("\" id=button1 name=button1> ");

        // A non-empty caption is looked up and printed as the button text.
        if (pega.isPreviewMode() || !areValsEqual(tools.getParamValue("SubmitButtonCaption"), "")) {
            // Same lookup as lookupSubmitButtonLabel, except that pyFieldValue comes from the
            // SubmitButtonCaption parameter, so the caption text is the key being localized.
            tools.appendString(" ");

            int evalDoAfterBody;
            LookupTag lookupTag = (LookupTag) JSPTagHandlerPool.getInstance().get(LookupTag.class);
            lookupTag.setPageContext(this.pageContext);
            lookupTag.setParent(this.mParentTag);
            lookupTag.setClassName("Rule-Obj-FieldValue");
            lookupTag.setProperty("pyLocalizedValue");
            /* Await tag execution */
            int lookupEval = lookupTag.doStartTag();
            if (lookupEval != IterationTag.SKIP_BODY) {
                do {
                    Tag prevParentTag = this.mParentTag;
                    this.mParentTag = lookupTag;

                    tools.appendString(" ");
                    if (emitParamKey(pageContext, "pyClassName", "@baseclass")) {
                        return;
                    }
                    tools.appendString(" ");
                    if (emitParamKey(pageContext, "pyFieldName", "pyCaption")) {
                        return;
                    }
                    tools.appendString(" ");
                    {
                        ParamTag keyParamTag;
                        keyParamTag = (ParamTag) JSPTagHandlerPool.getInstance().get(ParamTag.class);
                        keyParamTag.setPageContext(this.pageContext);
                        keyParamTag.setParent(this.mParentTag);
                        keyParamTag.setName("pyFieldValue");
                        // The caption is read again here rather than reused from the check above.
                        // It is the same call on the same parameter.
                        keyParamTag.setValue(tools.getParamValue("SubmitButtonCaption"));
                        keyParamTag.doStartTag();
                        int keyEndTagResult = keyParamTag.doEndTag();
                        if (keyEndTagResult == Tag.SKIP_PAGE) {
                            return;
                        }
                        JSPTagHandlerPool.getInstance().reuse(keyParamTag);
                    }
                    tools.appendString(" ");

                    this.mParentTag = prevParentTag;
                    evalDoAfterBody = lookupTag.doAfterBody();
                } while (evalDoAfterBody == IterationTag.EVAL_BODY_AGAIN);
            }
            int lookupEndTagResult = lookupTag.doEndTag();
            if (lookupEndTagResult == Tag.SKIP_PAGE) {
                return;
            }
            JSPTagHandlerPool.getInstance().reuse(lookupTag);
            tools.appendString(" ");
        }
        tools.appendString(" ");

        // Without a caption the default localized label is printed.
        if (paramEqualsOrPreview("SubmitButtonCaption", "")) {
            tools.appendString(" ");
            // Example: SubmitButtonCaption "Approve" runs only the caption lookup above, and ""
            // runs only this default label. In preview both run, so two labels are written.
            if (lookupSubmitButtonLabel(pageContext, "Rule-Obj-FieldValue", "pyLocalizedValue")) {
                return;
            }
            tools.appendString(" ");
        }


        tools.appendString(
                " </button> </td> <td class=\"buttonTdRight\">&nbsp; </td> </tr> </table>"); // $NON-NLS-1
    }

    /**
     * Passed to setPropertyDefinitions while the submit fragment renders. The same is true of the
     * script and section values below, which are also null.
     */
    private static final java.util.Map oPropDefinitionsSubmit = null;
    /**
     * Filled by the static block below and installed by includeSubmitButton for the length of the
     * fragment.
     */
    private static final java.util.Map oStreamPropertiesSubmit = new java.util.HashMap();


    static {
        // Holds the same keys as the section's map, but pyClassName is empty and the stream name,
        // key and class describe the submit-button fragment.
        oStreamPropertiesSubmit.put("pyRuleAvailable", "Final"); //$NON-NLS-1$
        oStreamPropertiesSubmit.put("pyCircumstanceDateProp", ""); //$NON-NLS-1$
        oStreamPropertiesSubmit.put("pyCircumstanceVal", ""); //$NON-NLS-1$
        oStreamPropertiesSubmit.put("pyMethodStatus", "Internal"); //$NON-NLS-1$
        oStreamPropertiesSubmit.put("pyClassName", ""); // $NON-NLS-1
        oStreamPropertiesSubmit.put("pyCircumstanceProp", ""); // $NON-NLS-1
        oStreamPropertiesSubmit.put("pzInsKey", "RULE-HTML-FRAGMENT PZLOCALACTIONSUBMITBUTTON #20180713T133626.213 GMT"); // $NON-NLS-1
        oStreamPropertiesSubmit.put("pxObjClass", "Rule-HTML-Fragment"); //$NON-NLS-1$
        oStreamPropertiesSubmit.put("pyCircumstanceDate", ""); // $NON-NLS-1
        oStreamPropertiesSubmit.put("pyRuleEnds", "");
        oStreamPropertiesSubmit.put("pyRuleStarts", "");
        oStreamPropertiesSubmit.put("pyJavaGenerateAPIVersion", "04-02"); // $NON-NLS-1
        oStreamPropertiesSubmit.put("pyXMLType", ""); // $NON-NLS-1
        oStreamPropertiesSubmit.put("pyRuleSet", "Pega-UIDesign");
        oStreamPropertiesSubmit.put("pyCorrType", ""); // $NON-NLS-1
        oStreamPropertiesSubmit.put("pyStreamName", "pzLocalActionSubmitButton"); // $NON-NLS-1
        oStreamPropertiesSubmit.put("pyRuleSetVersion", "08-01-01"); //$NON-NLS-1$
    }

    private static final java.util.Map oPropDefinitionsScript = null;
    /**
     * Installed by includeScript. It holds the same key set, describing the script fragment.
     */
    private static final java.util.Map oStreamPropertiesScript = new java.util.HashMap();


    static {
        oStreamPropertiesScript.put("pyRuleAvailable", "Final"); //$NON-NLS-1$
        oStreamPropertiesScript.put("pyCircumstanceDateProp", ""); //$NON-NLS-1$
        oStreamPropertiesScript.put("pyCircumstanceVal", ""); //$NON-NLS-1$
        oStreamPropertiesScript.put("pyMethodStatus", "Internal"); //$NON-NLS-1$
        oStreamPropertiesScript.put("pyClassName", ""); // $NON-NLS-1
        oStreamPropertiesScript.put("pyCircumstanceProp", ""); // $NON-NLS-1
        oStreamPropertiesScript.put("pzInsKey", "RULE-HTML-FRAGMENT PZLOCALACTIONSCRIPT #20180713T133626.209 GMT"); // $NON-NLS-1
        oStreamPropertiesScript.put("pxObjClass", "Rule-HTML-Fragment"); //$NON-NLS-1$
        oStreamPropertiesScript.put("pyCircumstanceDate", ""); // $NON-NLS-1
        oStreamPropertiesScript.put("pyRuleEnds", "");
        oStreamPropertiesScript.put("pyRuleStarts", "");
        oStreamPropertiesScript.put("pyJavaGenerateAPIVersion", "04-02"); // $NON-NLS-1
        oStreamPropertiesScript.put("pyXMLType", ""); // $NON-NLS-1
        oStreamPropertiesScript.put("pyRuleSet", "Pega-UIDesign");
        oStreamPropertiesScript.put("pyCorrType", ""); // $NON-NLS-1
        oStreamPropertiesScript.put("pyStreamName", "pzLocalActionScript"); // $NON-NLS-1
        oStreamPropertiesScript.put("pyRuleSetVersion", "08-01-01"); //$NON-NLS-1$
    }

    private static final java.util.Map oPropDefinitionsImpl = null;
    private static final java.util.Map oStreamPropertiesImpl = new java.util.HashMap();


    static {
        oStreamPropertiesImpl.put("pyRuleAvailable", "Final"); //$NON-NLS-1$
        oStreamPropertiesImpl.put("pyCircumstanceDateProp", ""); //$NON-NLS-1$
        oStreamPropertiesImpl.put("pyCircumstanceVal", ""); //$NON-NLS-1$
        oStreamPropertiesImpl.put("pyMethodStatus", "Internal"); //$NON-NLS-1$
        oStreamPropertiesImpl.put("pyClassName", "@baseclass"); // $NON-NLS-1
        oStreamPropertiesImpl.put("pyCircumstanceProp", ""); // $NON-NLS-1
        oStreamPropertiesImpl.put("pzInsKey", "RULE-HTML-SECTION @BASECLASS PZLOCALACTIONIMPL #20180713T133637.953 GMT"); // $NON-NLS-1
        oStreamPropertiesImpl.put("pxObjClass", "Rule-HTML-Section"); //$NON-NLS-1$
        oStreamPropertiesImpl.put("pyCircumstanceDate", ""); // $NON-NLS-1
        oStreamPropertiesImpl.put("pyRuleEnds", "");
        oStreamPropertiesImpl.put("pyRuleStarts", "");
        oStreamPropertiesImpl.put("pyJavaGenerateAPIVersion", "04-02"); // $NON-NLS-1
        oStreamPropertiesImpl.put("pyXMLType", ""); // $NON-NLS-1
        oStreamPropertiesImpl.put("pyRuleSet", "Pega-UIDesign");
        oStreamPropertiesImpl.put("pyCorrType", ""); // $NON-NLS-1
        oStreamPropertiesImpl.put("pyStreamName", "pzLocalActionImpl"); // $NON-NLS-1
        oStreamPropertiesImpl.put("pyRuleSetVersion", "08-01-01"); //$NON-NLS-1$
    }

    /**
     * Each trace info is passed to the matching streamProlog and streamEpilog. oTraceInfoImpl is
     * also returned by getTraceInfoForUnqualifiedVersion and read by
     * getRuleSetForUnqualifiedVersion.
     */
    private static final RuleTraceInfo oTraceInfoImpl = new RuleTraceInfo(
            "RULE-HTML-SECTION @BASECLASS PZLOCALACTIONIMPL #20180713T133637.953 GMT", //$NON-NLS-1$
            "@baseclass pzLocalActionImpl", "Pega-UIDesign", "08-01-01", "20180713T133637.953 GMT");
    private static final RuleTraceInfo oTraceInfoSubmit = new RuleTraceInfo(
            "RULE-HTML-FRAGMENT PZLOCALACTIONSUBMITBUTTON #20180713T133626.213 GMT", //$NON-NLS-1$
            "pzLocalActionSubmitButton", "Pega-UIDesign", "08-01-01", "20180713T133626.213 GMT");
    private static final RuleTraceInfo oTraceInfoScript = new RuleTraceInfo(
            "RULE-HTML-FRAGMENT PZLOCALACTIONSCRIPT #20180713T133626.209 GMT", //$NON-NLS-1$
            "pzLocalActionScript", "Pega-UIDesign", "08-01-01", "20180713T133626.209 GMT");

    /**
     * Renders the submit-button fragment nested in the current stream. The outer try/finally puts
     * back the caller's stream properties; the inner one restores the rule key, base class and
     * property definitions, then ends the trace.
     */
    private void includeSubmitButton() {

        Map streamProperties = pega.getStreamProperties();
        try {

            java.lang.String prevRuleKey = pz_CurrentRuleKey;
            pz_CurrentRuleKey = "RULE-HTML-FRAGMENT PZLOCALACTIONSUBMITBUTTON #20180713T133626.213 GMT"; //$NON-NLS-1

            java.lang.String prevClass = this.mStreamResponse.getJspBaseClass();
            this.mStreamResponse.setJspBaseClass("Rule-HTML-Fragment");
            java.util.Map prevPropDefs = this.mStreamResponse.getPropertyDefinitions();
            this.mStreamResponse.setPropertyDefinitions(oPropDefinitionsSubmit);
            // After execute has run this is already set, so an include during a render does not
            // overwrite it.
            if (mParentStreamProperties == null) {
                mParentStreamProperties = pega.getStreamProperties();
                if (mParentStreamProperties == null) {
                    mParentStreamProperties = Collections.EMPTY_MAP;
                }
            }
            pega.setStreamProperties(oStreamPropertiesSubmit);
            try {
                if (pega.streamProlog(oTraceInfoSubmit)) {
                    if (!pzDispatchToInvokedMethod()) {
                        // normal non-invoke behavior

                        performSubmitButtonStream();
                    }
                }
            } catch (Throwable thr) {
                // Unlike execute, no component is aborted here. The error is logged and rethrown,
                // so it reaches execute's inner catch.
                oLog.error(pzAuto.getException().getSectionMsg(), thr);
                throw new PRRuntimeException(
                        pzAuto.getException().getSectionMsg() + " : " + thr.getMessage(), thr); // $NON-NLS-1
            } finally {
                this.mStreamResponse.setPropertyDefinitions(prevPropDefs);
                this.mStreamResponse.setJspBaseClass(prevClass);
                pz_CurrentRuleKey = prevRuleKey;
                pega.streamEpilog(oTraceInfoSubmit, true);
            }

        } finally {
            pega.setStreamProperties(streamProperties);
        }
    }

    /**
     * In preview mode the result is always true. Otherwise it is false only when the parameter
     * equals aParam2. Example: showSubmit "false" gives false and no button; "true" gives true.
     */
    private boolean paramDiffersOrPreview(String aParam1, String aParam2) throws Throwable {
        if (!pega.isPreviewMode() && areValsEqual(tools.getParamValue(aParam1), aParam2)) {
            return false;
        }

        return true;
    }

    /**
     * Renders the client script that submits the local action.
     */
    private void performScriptStream() throws Throwable {
        // Writes doSubmitLocalAction, which builds reload arguments posting the action fields to
        // pxLocalActionSubmit. It reloads only when bClientValidation is truthy and
        // validation_validate exists and passes. It also writes cancelSubmit, which cancels Enter
        // key presses outside textareas. The page globals it reads are not defined here.
        tools.appendString(
                "<script>\nvar isElasticSearch = false;\nfunction doSubmitLocalAction(oButtonEl, sActName, sShowSubmit, sAlignOption, sXtrPars, sActClass, sSavePrimary, forceAJAX, closeWindow, eleForValidation) {\n\tif(! oButtonEl) return;\n\t\n\tforceAJAX = forceAJAX == null || typeof(forceAJAX) == \"undefined\" ? false : true;\t\n\t\n\tif(typeof(sXtrPars) == \"undefined\") {\n\t\tsXtrPars = \"\";\n\t}\n\tif (sActClass == null || typeof(sActClass) == \"undefined\") {\n\t\tsActClass=\"\";\n\t}\n\tvar oArgs = {\n\t\treloadElement:oButtonEl,\n\t\tpreActivity:'pxLocalActionSubmit',\n\t\tpreActivityParams:\n\t\t\t'&actionName=' + sActName +\n\t\t\t'&actionClass=' + sActClass +\n\t\t\t'&savePrimaryPage=' + sSavePrimary +\n\t\t\t'&showSubmit=' + sShowSubmit +\n\t\t\t'&alignOption=' + sAlignOption\n\t\t\t+ sXtrPars,\n\t\tbFormSubmit:false,\n\t\tbSectionSubmit:true,\n\t\tpageListIndex:-1,\n\t\tbDoNotSetAll:false,\n\t\tevent:(typeof(event) == \"undefined\") ? window.event : event,\n\t\tstrReloadType:'Section',\n\t\tforceAJAX: forceAJAX\n\t};\n\n\tvar proceed = true;\n\tif(eleForValidation == null || typeof(eleForValidation) == \"undefined\") {\n\t\tproceed = bClientValidation &&typeof(validation_validate) == \"function\" && (validation_validate() || isElasticSearch ) ;\n\t} else {\n\t\tproceed = bClientValidation &&typeof(validation_validate) == \"function\" && (isElasticSearch  || validation_validate(eleForValidation));\n\t}\n\tif(proceed) {\n\t\tpega.u.d.reload(oArgs);// Instead of calling reloadSection api, use reload api per Alex\n\n\t\tif(closeWindow)\n\t\t\tself.close();\n\t\n\t} else {\n\t\talert(form_submitCantProceed);\n\t\treturn false;\t// check to find if validation alerts are present for pzControlParamsDialogFooter\n\t}\n}\nfunction cancelSubmit(e) {\n\tif(!e) {\n\t\tvar e = window.event;\n\t}\n\tif(e.keyCode == 13 && e.srcElement.type !== 'textarea') {\n\t\tif(e.preventDefault) {\n\t\t\te.preventDefault();\n\t\t} else {\n\t\t\te.returnValue = false;\n\t\t}\n\t}\n}\n</script>"); // $NON-NLS-1
    }

    /**
     * Same save, prolog, render, epilog and restore pattern as includeSubmitButton, applied to the
     * script fragment.
     */
    private void includeScript() {

        Map streamProperties = pega.getStreamProperties();
        try {

            java.lang.String prevRuleKey = pz_CurrentRuleKey;
            pz_CurrentRuleKey = "RULE-HTML-FRAGMENT PZLOCALACTIONSCRIPT #20180713T133626.209 GMT"; //$NON-NLS-1

            java.lang.String prevClass = this.mStreamResponse.getJspBaseClass();
            this.mStreamResponse.setJspBaseClass("Rule-HTML-Fragment");
            java.util.Map prevPropDefs = this.mStreamResponse.getPropertyDefinitions();
            this.mStreamResponse.setPropertyDefinitions(oPropDefinitionsScript);
            if (mParentStreamProperties == null) {
                mParentStreamProperties = pega.getStreamProperties();
                if (mParentStreamProperties == null) {
                    mParentStreamProperties = Collections.EMPTY_MAP;
                }
            }
            pega.setStreamProperties(oStreamPropertiesScript);
            try {
                if (pega.streamProlog(oTraceInfoScript)) {
                    if (!pzDispatchToInvokedMethod()) {
                        // normal non-invoke behavior

                        performScriptStream();
                    }
                }
            } catch (Throwable thr) {
                oLog.error(pzAuto.getException().getSectionMsg(), thr);
                throw new PRRuntimeException(
                        pzAuto.getException().getSectionMsg() + " : " + thr.getMessage(), thr); // $NON-NLS-1
            } finally {
                this.mStreamResponse.setPropertyDefinitions(prevPropDefs);
                this.mStreamResponse.setJspBaseClass(prevClass);
                pz_CurrentRuleKey = prevRuleKey;
                pega.streamEpilog(oTraceInfoScript, true);
            }

        } finally {
            pega.setStreamProperties(streamProperties);
        }
    }

    /**
     * Writes the script only outside research mode, and only when checkOnlyOnce returns false for
     * the "pzLocalActionScript" key.
     */
    private void includeScriptOnce() throws Throwable {
        if (!pega.isResearchMode() && !pega.checkOnlyOnce("pzLocalActionScript")) {
            tools.appendString(" ");
            includeScript();
            tools.appendString(" ");
        }
    }

    /**
     * Renders the local action content and its buttons.
     */
    private void performMainStream() throws Throwable {
        tools.appendString("<!-- Local Action Gadget Section --> ");

        boolean foundChoice = false;

        tools.appendString(" "); // $NON-NLS-1

        // The real content is rendered in preview mode or whenever the requestor's
        // pyPegaDesignMode is not "true". Otherwise only the placeholder text at the end is
        // written.
        if (!foundChoice && (pega.isPreviewMode()
                || !areValsEqual(tools.getProperty("pxRequestor.pyPegaDesignMode").getStringValue(), "true"))) {

            tools.appendString(" "); // $NON-NLS-1

            String actionClass = tools.getParamValue("actionClass");
            ClipboardPage pgPrimaryPage = tools.getPrimaryPage();

            // Example: the primary page has class A and actionClass is B, so a new B page is
            // created and its XML is adopted into the primary page. An empty actionClass, or one
            // equal to A, leaves the page untouched.
            if (actionClass != null && !actionClass.equals("") &&
                    !actionClass.equals(pgPrimaryPage.getString("pxObjClass"))) {
                ClipboardPage pgNewPage = tools.createPage(actionClass, "");
                tools.getPrimaryPage().adoptXMLForm(pgNewPage.getXML());
            }

            boolean avoidSubmitOnEnter = tools.getParameterPage().getAsBoolean("avoidSubmitOnEnter");

            tools.appendString(" "); // $NON-NLS-1

            boolean foundChoiceAction = false;


            tools.appendString(" "); // $NON-NLS-1

            // A non-empty actionName (or preview mode) renders the action. Otherwise the error
            // section below is rendered.
            if (!foundChoiceAction && (pega.isPreviewMode() || !areValsEqual(tools.getParamValue("actionName"), ""))) {

                tools.appendString(" "); // $NON-NLS-1

                // Comes before the listener script, which names cancelSubmit, the handler the
                // included script defines.
                includeScriptOnce();

                tools.appendString(" "); // $NON-NLS-1

                if (avoidSubmitOnEnter) {
                    // The listener is removed before it is added, so rendering this section again
                    // does not register cancelSubmit twice.
                    tools.appendString(" <script> pega.util.Event.removeListener(document,\"keypress\",cancelSubmit ); pega.util.Event.addListener(document,\"keypress\",cancelSubmit ); </script> ");
                }

                tools.appendString(" ");
                // Runs pzLocalActionRender, looked up on the primary page's own class, against the
                // primary and parameter pages before any action markup is written.
                HashStringMap keys = new HashStringMap();
                keys.putString("pxObjClass", "Rule-Obj-Activity");
                keys.putString("pyClassName", tools.getPrimaryPage().getString("pxObjClass"));
                keys.putString("pyActivityName", "pzLocalActionRender");

                tools.doActivity(keys, tools.getPrimaryPage(), tools.getParameterPage());
                // Captured after the activity has run and before the flow action and buttons are
                // included. The restore below puts back these values, undoing any changes the
                // included streams make.
                String submitLabel = tools.getParamValue("pySubmitLabel");
                String pyCustomizeFALabels = tools.getParamValue("pyCustomizeFALabels");
                String CancelLabel = tools.getParamValue("pyCancelLabel");
                String NextLabel = tools.getParamValue("pyNextLabel");
                String PreviousLabel = tools.getParamValue("pyPreviousLabel");
                String ShowFAButtons = tools.getParamValue("pyShowFAButtons");
                tools.appendString(
                        " <div class=\"local-action-wrapper\"> "); // $NON-NLS-1

                // Includes the flow action whose name is the actionName parameter, inside the
                // wrapper div.
                pzAuto.emitIncludeStreamReference(null, "param.actionName", null, "Rule-Obj-FlowAction", null);
                tools.appendString(
                        " </div> <div class=\"local-action-button-wrapper\"> "); // $NON-NLS-1
                // A custom submit section is always included ahead of the built-in button.
                pzAuto.emitIncludeStreamReference("pyLocalActionSubmitCustom", null, null, "Rule-HTML-Section", null);
                tools.appendString(" ");
                // Any showSubmit value other than "false" includes the built-in button; preview
                // mode always includes it.
                if (paramDiffersOrPreview("showSubmit", "false")) {
                    tools.appendString(" ");
                    includeSubmitButton();
                    tools.appendString(" ");
                }


                tools.appendString(
                        " </div> ");
                // Restore the label parameters captured before the flow action was rendered
                tools.putParamValue("pySubmitLabel", submitLabel);
                tools.putParamValue("pyCustomizeFALabels", pyCustomizeFALabels);
                tools.putParamValue("pyCancelLabel", CancelLabel);
                tools.putParamValue("pyNextLabel", NextLabel);
                tools.putParamValue("pyPreviousLabel", PreviousLabel);
                tools.putParamValue("pyShowFAButtons", ShowFAButtons);

                tools.appendString(" ");
                // In preview this stays false, so the error section below is also rendered for
                // design-time display.
                foundChoiceAction = !pega.isPreviewMode();
            }

            tools.appendString(" ");

            if (!foundChoiceAction) {
                tools.appendString(" "); // $NON-NLS-1

                pzAuto.emitIncludeStreamReference("pzLocalActionDisplayError", null, null, "Rule-HTML-Section", null);

                tools.appendString(" "); // $NON-NLS-1
            }


            tools.appendString(
                    "  "); // $NON-NLS-1

            // Stays false in preview, so the placeholder text is added after the rendered content.
            foundChoice = !pega.isPreviewMode();
        }

        tools.appendString(" "); // $NON-NLS-1

        if (!foundChoice) {
            // Example: not in preview and pyPegaDesignMode "true", so this placeholder is the only
            // content written.
            tools.appendString(" Local Action Content\u2026 "); // $NON-NLS-1
        }

        tools.appendString(" ");
    }

    /**
     * Always true. execute uses it to seed pxIsNonTemplateStream before calling canProcessSection.
     */
    private boolean hasNonTemplateMethod() {
        return true;
    }

    public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
        return oTraceInfoImpl;
    }

    /**
     * Builds a new two-element array of the section's ruleset name and version on every call.
     */
    public static String[] getRuleSetForUnqualifiedVersion() {
        return new String[]{oTraceInfoImpl.getRuleSetName(), oTraceInfoImpl.getRuleSetVersion()};
    }

    /**
     * Always true. execute stores it in pxIsNonTemplateStream just before opening the non-template
     * component.
     */
    private boolean hasNonTemplateComponent() {

        return true;
    }
}
