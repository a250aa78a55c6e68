/*
 * Renders a Log-Usage page as an XML LogUsageList document, using pooled JSP tag handlers. execute
 * builds a JSP page context from the runtime context and swaps in this stream's property
 * definitions, base class, rule key and stream properties. It calls performStream_1 only when the
 * stream prolog allows it and no invoked method takes over. performStream_1 writes the header
 * elements, then renderForEach walks .pxResults and renderEntry writes one Entry element per row,
 * with renderReference filling each attribute from a property reference. renderReference,
 * renderWithEmbedded, renderForEach and renderEntry return true when a tag asks to skip the rest
 * of the page, and each of their callers then stops writing at once.
 */
package com.belvarex.generated.xml;

import com.lanritec.belvarex.jsptags.ForEachTag;
import com.lanritec.belvarex.jsptags.ReferenceTag;
import com.lanritec.belvarex.jsptags.WithEmbeddedTag;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.priv.runtime.jsp.JSPTagHandlerPool;
import com.lanritec.belvarex.priv.runtime.jsp.StreamBuilderBase;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.priv.util.JSPResponse;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IControlRuntimeUtilities;
import com.lanritec.belvarex.pub.runtime.StreamBuilder;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.runtime.WebAllowable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.Tag;

/**
 * Per-run state such as the page context, the parent tag, the rule key and the cached parent
 * stream properties lives in instance fields, so one instance renders one stream at a time.
 */
public class ra_stream_logusagelistbyapp_mapfrom_1ee5525a8d012698a1f278a9ec6f7df3 extends StreamBuilderBase implements StreamBuilder, FUASupport, FUAReusable, WebAllowable
{

    /**
     * Answers true unconditionally, with no check of the request or the requestor.
     */
    public boolean isAllowedInWeb()
    {
        return true;
    }
    /**
     * Logger used only by execute, to record a render failure before it is rethrown as
     * PRRuntimeException.
     */
    private static final LogHelper oLog = new LogHelper( "Rule_Obj_XML.LogUsageListByApp.mapfrom.Log_Usage.Stream");
    // Source rule information
    // Target rule name: LogUsageListByApp
    // Target rule creation timestamp: 20180726T150409.489 GMT
    // Source rule name: LogUsageListByApp
    // Source rule creation timestamp: 20180726T150409.489 GMT
    // Stream mapFrom component
    private Map mParentStreamProperties = null;
    /**
     * Key of the rule being rendered. execute sets it for the length of the stream and puts the
     * caller's value back in its finally block, and cleanForReuse clears it to null.
     */
    protected String pz_CurrentRuleKey;
    private IControlRuntimeUtilities controlRuntimeUtilities = null;
    private static String pxUniqueStreamHash = "e730b3ea81581a8afb567e5031e26ef9f1ab3200";
    /**
     * cleanForReuse must run first because it sets tools, which the next statement reads to fetch
     * the control utilities. The utilities are fetched only here, and cleanForReuse does not
     * change them.
     */
    public ra_stream_logusagelistbyapp_mapfrom_1ee5525a8d012698a1f278a9ec6f7df3(PegaAPI aContext)
    {
        cleanForReuse(aContext);
        controlRuntimeUtilities =
                tools.getControlUtilities();
    }

    private boolean pxIsNonTemplateStream = false;
    /**
     * Reset to the zero character at the start of every execute call.
     */
    private char previousTemplatingStatus = (char)0;

    /**
     *
     * Render a Object XML stream
     */
    public void execute()
    {
        previousTemplatingStatus = (char)0;
        // beginStream runs before initRequiredPages and before the page context exists. Its
        // matching finishStream is in the outer finally, so it runs even when setup throws.
        pzAuto.beginStream(pega);
        initRequiredPages();
        // The page context is created over mStreamResponse, which cleanForReuse set to the same
        // object as tools. The response content type is set to UTF-8 HTML before any markup is
        // appended.
        pageContext = (PageContext) pega.getJSPFactory().getPageContext(mHttpServlet, request, mStreamResponse, null, true, 0, true);
        application = pageContext.getServletContext();
        out = pageContext.getOut();
        session = pageContext.getSession();
        mStreamResponse.setContentType("text/html;charset=UTF-8");
        // Outer try: any throwable from setup, from the render or from the inner wrapper goes to
        // handleError. The finally finishes the stream, releases the page context when a JSP
        // factory exists, and returns the request.
        try {
        // Each piece of state replaced below is saved first, so the inner finally can restore the
        // caller's rule key, base class and property definitions even when the render fails.
        String prevRuleKey_1 = pz_CurrentRuleKey;
        pz_CurrentRuleKey = "RULE-OBJ-XML LOG-USAGE LOGUSAGELISTBYAPP!MAPFROM #20180726T150409.489 GMT";
        String prevClass_1 = mStreamResponse.getJspBaseClass();
        mStreamResponse.setJspBaseClass("Rule-Obj-XML");
        Map prevPropDefs_1 = (Map)mStreamResponse.getPropertyDefinitions();
        mStreamResponse.setPropertyDefinitions(oPropDefinitions_1);
        // Parent stream properties are captured only on the first run after cleanForReuse. A null
        // result is replaced by an empty map, so the null check stops later runs on the same
        // instance from fetching again.
        if (mParentStreamProperties == null) {
            mParentStreamProperties = pega.getStreamProperties();
            if (mParentStreamProperties != null) {
            } else
                mParentStreamProperties = Collections.EMPTY_MAP;
        }
        // This stream's own static metadata map becomes the current stream properties for the
        // render.
        pega.setStreamProperties(oStreamProperties_1);
        // The three show-me flags are switched off for the render. Each call returns the previous
        // state, and the finally block restores that state.
        boolean wasShowMeInsertEnabled_1 = pega.enableShowMeInsert(false);
        boolean wasShowMePropertyEnabled_1 = pega.enableShowMeProperty(false);
        boolean wasShowMeDeclarativeEnabled_1 = pega.enableShowMeDeclarative(false);
        try {
        // Markup is written only when streamProlog returns true and pzDispatchToInvokedMethod
        // returns false. In the other cases performStream_1 is skipped, but the finally block
        // still restores state and runs streamEpilog.
        if (pega.streamProlog(oTraceInfo_0)) {
            if (!pzDispatchToInvokedMethod())
                performStream_1();
        }
        } catch(Throwable thr) {
            // The failure is logged with the section message from the auto-stream runtime. It is
            // then rethrown with that message put before the original message, keeping the
            // throwable as cause, and the outer catch passes it to handleError.
            oLog.error( pzAuto.getException().getSectionMsg(), thr );
            throw new PRRuntimeException(pzAuto.getException().getSectionMsg() + " : " + thr.getMessage(), thr);
        } finally {
        // This restore is in the finally block, so it also happens after a failure. streamEpilog
        // receives the same trace info that was given to streamProlog.
        pega.enableShowMeInsert(wasShowMeInsertEnabled_1);
        pega.enableShowMeProperty(wasShowMePropertyEnabled_1);
        pega.enableShowMeDeclarative(wasShowMeDeclarativeEnabled_1);
        mStreamResponse.setPropertyDefinitions(prevPropDefs_1);
        mStreamResponse.setJspBaseClass(prevClass_1);
        pz_CurrentRuleKey = prevRuleKey_1;
        pega.streamEpilog(oTraceInfo_0, false);
        }
        }
        	catch (Throwable ex) {
            handleError(ex);
        } finally {
            pzAuto.finishStream();
            // The page context is released only when a JSP factory is still available.
            if (pega.getJSPFactory() != null) {
                pega.getJSPFactory().releasePageContext(pageContext);
            }
            // The request is handed back to the runtime context on every path out of execute,
            // including a failure.
            pega.returnHTTPServletRequest(request);
        }
    }
    /**
     * Empty reuse hooks. All reset of per-use state in this class happens in cleanForReuse.
     */
    public void fuaInit()
    {
    }
    public void fuaDestroy()
    {
    }
    /**
     * Rebinds the instance to a new context. The one object is cast to the toolkit, the stream API
     * and the JSP response, so a non-null context must implement all three or the casts throw.
     * With a null context, the auto-stream runtime, servlet and request become null. It also
     * clears the parent tag, the cached parent stream properties and the rule key, so none of them
     * carries over from an earlier use.
     */
    public void cleanForReuse(PegaAPI aContext)
    {
        tools = (StreamBuilderToolKit)aContext;
        pega = (PegaStreamAPI)aContext;
        if (pega != null) {
            pzAuto = pega.getAutoStreamRuntime();
        } else {
            pzAuto = null;
        }
        mParentTag = null;
        mStreamResponse = (JSPResponse)tools;
        mHttpServlet = aContext == null ? null : (HttpServlet)aContext.getHttpServlet();
        request = aContext == null ? null : (HttpServletRequest)aContext.getHttpServletRequest();
        mParentStreamProperties = null;
        pz_CurrentRuleKey = null;
        if (pega != null) {
        // Passes the same class name that execute installs as the JSP base class.
        pega.setTrackMissingProperties("Rule-Obj-XML");
        }
    }
    /**
     * Keys of the two rules this stream depends on, in class:name form. getUsedRules returns this
     * shared array itself, not a copy.
     */
    private static final String[] oDependencies =
    {
        "Rule-Obj-Activity:PZASSEMBLEPREPROCESS",
        "Rule-Obj-XML:LOGUSAGELISTBYAPP!MAPFROM"
    };
    public String[] getUsedRules()
    {
        return oDependencies;
    }

    /**
     * Fuller dependency records for the same two rules that oDependencies lists, in the same
     * order.
     */
    private static final DependentRuleInfo[] oDependentRuleInfos =
    {
        new DependentRuleInfo("PZASSEMBLEPREPROCESS","Rule-Obj-Activity","RULE-",true,"Rule-Obj-XML","Pega-RulesEngine","08-01-01","RULE-OBJ-ACTIVITY RULE- PZASSEMBLEPREPROCESS #20180713T132655.315 GMT","!PZASSEMBLEPREPROCESS",true,false,"ABSOLUTE_IS_NOT_PRIMARY",1),
        new DependentRuleInfo("LOGUSAGELISTBYAPP!MAPFROM","Rule-Obj-XML","LOG-USAGE",false,"","PegaAESRemote","08-01-01","RULE-OBJ-XML LOG-USAGE LOGUSAGELISTBYAPP!MAPFROM #20180726T150409.489 GMT","!LOGUSAGELISTBYAPP!MAPFROM",true,false,"ABSOLUTE_ULTIMATE_STEP_PAGE",380686258)
    };
    public DependentRuleInfo[] getDependentRuleInfos()
    {
        return oDependentRuleInfos;
    }

    public static String getFUAContentHash()
    {
        return "b7b30b2205fa5b2ca96cda0fb63b2968";
    }
    /**
     * The page class this stream renders. It matches the Log-Usage prefix of every key in
     * oPropDefinitions_1 and the pyClassName stream property.
     */
    public String getDefinitionAppliesToClass()
    {
        return "Log-Usage";
    }
    public String getAspect()
    {
        return "Stream";
    }
    /**
     * True in preview mode whatever the page holds. Outside preview mode it is true only when the
     * step page has a value for the given property reference.
     */
    private boolean when_1(String aParam1) throws Throwable
    {
        return  (((( pega.isPreviewMode() ) || ( (tools.getStepPage()).getIfPresent(aParam1,true) != null) )));
    }
    /**
     * Writes the pxProcessCPU attribute value with a fallback of 0. Outside preview mode with the
     * property present, only the value is written; outside preview mode with it absent, only 0 is
     * written. In preview mode when_1 is always true, so the reference is rendered, but
     * foundChoice__1 stays false and 0 is appended after the value. Returns true only when the
     * reference ends the page.
     */
    private boolean choose_1() throws Throwable
    {
        boolean foundChoice__1 = false;
        if (!foundChoice__1 && (when_1(".pxProcessCPU")))
        {
            if (renderReference(pageContext,".pxProcessCPU",  "normal")) return true;
            foundChoice__1 = ( !(pega.isPreviewMode()) );
        }
        if (!foundChoice__1)
        {
            tools.appendString("0");
        }
        return false;
    }

    /**
     * Writes one Entry element for the page named by aName through a pooled WithEmbeddedTag,
     * repeating the body while doAfterBody returns EVAL_BODY_AGAIN. Returns true when any
     * reference inside, or the tag's own end, asks to skip the page.
     */
    private boolean renderEntry(PageContext aPageContext,
                                String aName) throws Throwable
    {
        WithEmbeddedTag t1 = (WithEmbeddedTag) JSPTagHandlerPool.getInstance().get(WithEmbeddedTag.class);
        t1.setPageContext(pageContext);
        t1.setParent(mParentTag);
        t1.setName(aName);
        int evalResult__1 = t1.doStartTag();
        // When doStartTag returns SKIP_BODY, nothing is written for this entry, but doEndTag still
        // runs.
        if (evalResult__1 != Tag.SKIP_BODY)
        {
            do
            {
                // While the body is written this tag is mParentTag, so each reference tag created
                // below gets it as its parent. The previous parent is restored before doAfterBody
                // is called.
                Tag prevParent__1 = (Tag)mParentTag;
                mParentTag = t1;
                // Each attribute is a literal prefix followed by a rendered property. An early
                // return leaves the element unfinished in the output.
                tools.appendString("<Entry Day=\"");
                if (renderReference(pageContext,".pxSnapshotTime",  "normal")) return true;
                tools.appendString("\" pxRequestorType=\"");
                if (renderReference(pageContext,".pxRequestorType",  "normal")) return true;
                tools.appendString("\" pxSystemNodeIDMax=\"");
                if (renderReference(pageContext,".pxSystemNodeID",  "normal")) return true;
                tools.appendString("\" pxSystemNodeMax=\"");
                if (renderReference(pageContext,".pxSystemNode",  "normal")) return true;
                tools.appendString("\" pxSystemNameMax=\"");
                if (renderReference(pageContext,".pxSystemName",  "normal")) return true;
                tools.appendString("\" pxProcessCPUMax=\"");
                // pxProcessCPUMax is the only attribute with a fallback: choose_1 writes 0 when
                // the property is absent.
                choose_1();
                tools.appendString("\" UniqueRequestors=\"");
                if (renderReference(pageContext,".UniqueRequestors",  "normal")) return true;
                tools.appendString("\" UniqueUsers=\"");
                if (renderReference(pageContext,".UniqueUsers",  "normal")) return true;
                tools.appendString("\" UniqueRequestorsForSystem=\"");
                if (renderReference(pageContext,".UniqueRequestorsForSystem",  "normal")) return true;
                tools.appendString("\" UniqueUsersForSystem=\"");
                if (renderReference(pageContext,".UniqueUsersForSystem",  "normal")) return true;
                tools.appendString("\" pxApplication=\"");
                if (renderReference(pageContext,".pxApplication",  "normal")) return true;
                // The Entry start tag closes here, and a self-closing NetSegment element carries
                // the counters. Several attribute names differ from the property they read, for
                // example pxActivityCount is filled from .ActivityCount.
                tools.appendString("\"> <NetSegment pxActivityCount=\"");
                if (renderReference(pageContext,".ActivityCount",  "normal")) return true;
                tools.appendString("\" pxAlertCount=\"");
                if (renderReference(pageContext,".AlertCount",  "normal")) return true;
                tools.appendString("\" pxCommitCount=\"");
                if (renderReference(pageContext,".CommitCount",  "normal")) return true;
                tools.appendString("\" pxCommitElapsed=\"");
                if (renderReference(pageContext,".pxCommitElapsed",  "normal")) return true;
                tools.appendString("\" pxConnectCount=\"");
                if (renderReference(pageContext,".ConnectCount",  "normal")) return true;
                tools.appendString("\" pxConnectElapsed=\"");
                if (renderReference(pageContext,".pxConnectElapsed",  "normal")) return true;
                tools.appendString("\" pxDBInputBytes=\"");
                if (renderReference(pageContext,".DBInputBytes",  "normal")) return true;
                tools.appendString("\" pxDBOutputBytes=\"");
                if (renderReference(pageContext,".DBOutputBytes",  "normal")) return true;
                tools.appendString("\" pxDeclarativeRulesInvokedCount=\"");
                if (renderReference(pageContext,".DeclarativeRulesInvokedCount",  "normal")) return true;
                tools.appendString("\" pxFlowCount=\"");
                if (renderReference(pageContext,".FlowCount",  "normal")) return true;
                tools.appendString("\" pxInputBytes=\"");
                if (renderReference(pageContext,".InputBytes",  "normal")) return true;
                tools.appendString("\" pxInteractions=\"");
                if (renderReference(pageContext,".Interactions",  "normal")) return true;
                tools.appendString("\" pxJavaAssembleCount=\"");
                if (renderReference(pageContext,".JavaAssembleCount",  "normal")) return true;
                tools.appendString("\" pxJavaCompileCount=\"");
                if (renderReference(pageContext,".JavaCompileCount",  "normal")) return true;
                tools.appendString("\" pxOtherBrowseElapsed=\"");
                if (renderReference(pageContext,".pxOtherBrowseElapsed",  "normal")) return true;
                tools.appendString("\" pxOtherBrowseReturned=\"");
                if (renderReference(pageContext,".OtherBrowseReturned",  "normal")) return true;
                tools.appendString("\" pxRuleCount=\"");
                if (renderReference(pageContext,".RuleCount",  "normal")) return true;
                tools.appendString("\" pxRuleIOElapsed=\"");
                if (renderReference(pageContext,".pxRuleIOElapsed",  "normal")) return true;
                tools.appendString("\" pxServiceCount=\"");
                if (renderReference(pageContext,".ServiceCount",  "normal")) return true;
                tools.appendString("\" pxTotalReqCPU=\"");
                if (renderReference(pageContext,".pxTotalReqCPU",  "normal")) return true;
                tools.appendString("\" pxTotalReqTime=\"");
                if (renderReference(pageContext,".pxTotalReqTime",  "normal")) return true;
                tools.appendString("\" pxOtherIOCount=\"");
                if (renderReference(pageContext,".OtherIOCount",  "normal")) return true;
                tools.appendString("\" pxOtherIOElapsed=\"");
                if (renderReference(pageContext,".pxOtherIOElapsed",  "normal")) return true;
                tools.appendString("\" pxOutputBytes=\"");
                if (renderReference(pageContext,".OutputBytes",  "normal")) return true;
                tools.appendString("\" pxRuleBrowseElapsed=\"");
                if (renderReference(pageContext,".pxRuleBrowseElapsed",  "normal")) return true;
                tools.appendString("\" pxRuleBrowseReturned=\"");
                if (renderReference(pageContext,".RuleBrowseReturned",  "normal")) return true;
                tools.appendString("\" pxRDBIOElapsed=\"");
                if (renderReference(pageContext,".pxRDBIOElapsed",  "normal")) return true;
                tools.appendString("\" pxRDBIOCount=\"");
                if (renderReference(pageContext,".RDBIOCount",  "normal")) return true;
                tools.appendString("\" pxDeclarativeRulesInvokedCPU=\"");
                if (renderReference(pageContext,".pxDeclarativeRulesInvokedCPU",  "normal")) return true;
                tools.appendString("\"/> </Entry>");
                mParentTag = prevParent__1;
                evalResult__1 = t1.doAfterBody();
            }
            while (evalResult__1 == IterationTag.EVAL_BODY_AGAIN);

        }
        // When doEndTag returns SKIP_PAGE the caller stops. Only on the other path is the handler
        // given back to the pool.
        if (t1.doEndTag() == Tag.SKIP_PAGE)
        {
            return true;
        }
        else
        {
            JSPTagHandlerPool.getInstance().reuse(t1);
        }
        return false;
    }


    /**
     * Iterates the list named by aName with a pooled ForEachTag. Each element is rendered as $this
     * through renderEntry while doAfterBody returns EVAL_BODY_AGAIN, so a tag that runs its body
     * three times produces three Entry elements.
     */
    private boolean renderForEach(PageContext aPageContext,
                                  String aName) throws Throwable
    {
        ForEachTag t1 = (ForEachTag) JSPTagHandlerPool.getInstance().get(ForEachTag.class);
        t1.setPageContext(pageContext);
        t1.setParent(mParentTag);
        t1.setName(aName);
        int evalResult__1 = t1.doStartTag();
        if (evalResult__1 != Tag.SKIP_BODY)
        {
            BodyContent newOut = null;
            // When the start result is neither SKIP_BODY nor EVAL_BODY_INCLUDE, a body is pushed
            // and out points to it. It stays there until popBody restores the enclosing writer.
            if (evalResult__1 != BodyTag.EVAL_BODY_INCLUDE)
            {
                newOut = pageContext.pushBody();
                out = newOut;
                t1.setBodyContent(newOut);
                t1.doInitBody();
            }
            int evalDoAfterBody__1;
            do
            {
                Tag prevParent__1 = (Tag)mParentTag;
                mParentTag = t1;
                // A true from renderEntry returns at once, before mParentTag is restored and
                // before any pushed body is popped.
                if (renderEntry(pageContext,"$this")) return true;
                mParentTag = prevParent__1;
                evalDoAfterBody__1 = t1.doAfterBody();
            }
            while (evalDoAfterBody__1 == IterationTag.EVAL_BODY_AGAIN);

            if (evalResult__1 != BodyTag.EVAL_BODY_INCLUDE)
            {
                // popBody runs only on the path that pushed a body, so the two stay paired.
                out = pageContext.popBody();
            }
        }
        if (t1.doEndTag() == Tag.SKIP_PAGE)
        {
            return true;
        }
        else
        {
            JSPTagHandlerPool.getInstance().reuse(t1);
        }
        return false;
    }

    /**
     * Runs a WithEmbeddedTag start and end with no body, so this method appends nothing itself,
     * and the doStartTag result is not checked. Returns true only when doEndTag returns SKIP_PAGE.
     */
    private boolean renderWithEmbedded(PageContext aPageContext,
                                       String aName) throws Throwable
    {
        WithEmbeddedTag t1 = (WithEmbeddedTag) JSPTagHandlerPool.getInstance().get(WithEmbeddedTag.class);
        t1.setPageContext(pageContext);
        t1.setParent(mParentTag);
        t1.setName(aName);
        t1.doStartTag();
        if (t1.doEndTag() == Tag.SKIP_PAGE)
        {
            return true;
        }
        else
        {
            JSPTagHandlerPool.getInstance().reuse(t1);
        }
        return false;
    }

    /**
     * Writes one property value through a pooled ReferenceTag. aN is the property reference as
     * written, with or without a leading dot, and aM is the mode, which is "normal" at every call
     * in this class. Returns true only when doEndTag returns SKIP_PAGE, and in that case the
     * handler is not given back to the pool.
     */
    private boolean renderReference(PageContext aPageContext,
                                    String aN,
                                    String aM) throws Throwable
    {
        ReferenceTag t1 = (ReferenceTag) JSPTagHandlerPool.getInstance().get(ReferenceTag.class);
        t1.setPageContext(pageContext);
        t1.setParent(mParentTag);
        t1.setN(aN);
        t1.setM(aM);
        t1.doStartTag();
        if (t1.doEndTag() == Tag.SKIP_PAGE)
        {
            return true;
        }
        else
        {
            JSPTagHandlerPool.getInstance().reuse(t1);
        }
        return false;
    }

    /**
     *
     * Begin target document and root element
     */
    private void performStream_1() throws Throwable
    {
        // Node name and node ID are read through pxProcess references, and the Date element is
        // filled from .pyStyle. Any true from a helper returns before the closing tags are
        // written.
        tools.appendString("<LogUsageList> <NodeName>");
        if (renderReference(pageContext,"pxProcess.pxSystemNode",  "normal")) return;
        tools.appendString("</NodeName> <NodeID>");
        if (renderReference(pageContext,"pxProcess.pxSystemNodeID",  "normal")) return;
        tools.appendString("</NodeID> <Date>");
        if (renderReference(pageContext,".pyStyle",  "normal")) return;
        tools.appendString("</Date> <Entries> ");
        // The first .pxResults element goes through renderWithEmbedded before renderForEach walks
        // the whole list.
        if (renderWithEmbedded(pageContext,".pxResults(1)")) return;
        if (renderForEach(pageContext,".pxResults")) return;
        tools.appendString(" </Entries> </LogUsageList> ");
    }
    /**
     * Property definitions keyed as class.property, filled once in the static block and shared by
     * every instance. execute installs this map on the response for the render and restores the
     * caller's map afterwards.
     */
    private static final Map oPropDefinitions_1 = new HashMap();
    static {
        oPropDefinitions_1.put("Log-Usage.DBInputBytes", new LiteweightPropertyDefinition("Log-Usage","DBInputBytes","sRN",false,true,"pxNumber",false));
        oPropDefinitions_1.put("Log-Usage.pxRequestorType", new LiteweightPropertyDefinition("Log-Usage","pxRequestorType","sIY",true,true,"Default",false));
        oPropDefinitions_1.put("Log-Usage.pxSystemNodeID", new LiteweightPropertyDefinition("Log-Usage","pxSystemNodeID","sTY",true,true,"Default",false));
        oPropDefinitions_1.put("Log-Usage.UniqueRequestorsForSystem", new LiteweightPropertyDefinition("Log-Usage","UniqueRequestorsForSystem","sNN",false,true,"pxInteger",false));
        oPropDefinitions_1.put("Log-Usage.pxDeclarativeRulesInvokedCPU", new LiteweightPropertyDefinition("Log-Usage","pxDeclarativeRulesInvokedCPU","sRY",true,true,"Default",false));
        oPropDefinitions_1.put("Log-Usage.CommitCount", new LiteweightPropertyDefinition("Log-Usage","CommitCount","sRN",false,true,"pxNumber",false));
        oPropDefinitions_1.put("Log-Usage.RDBIOCount", new LiteweightPropertyDefinition("Log-Usage","RDBIOCount","sRN",false,true,"pxNumber",false));
        oPropDefinitions_1.put("Log-Usage.pxRuleBrowseElapsed", new LiteweightPropertyDefinition("Log-Usage","pxRuleBrowseElapsed","sRY",true,true,"Default",false));
        oPropDefinitions_1.put("Log-Usage.FlowCount", new LiteweightPropertyDefinition("Log-Usage","FlowCount","sRN",false,true,"pxNumber",false));
        oPropDefinitions_1.put("Log-Usage.OutputBytes", new LiteweightPropertyDefinition("Log-Usage","OutputBytes","sRN",false,true,"pxNumber",false));
        oPropDefinitions_1.put("Log-Usage.DeclarativeRulesInvokedCount", new LiteweightPropertyDefinition("Log-Usage","DeclarativeRulesInvokedCount","sRN",false,true,"pxNumber",false));
        oPropDefinitions_1.put("Log-Usage.pxRuleIOElapsed", new LiteweightPropertyDefinition("Log-Usage","pxRuleIOElapsed","sRY",true,true,"Default",false));
        oPropDefinitions_1.put("Log-Usage.UniqueUsers", new LiteweightPropertyDefinition("Log-Usage","UniqueUsers","sNN",false,true,"pxInteger",false));
        oPropDefinitions_1.put("Log-Usage.pxCommitElapsed", new LiteweightPropertyDefinition("Log-Usage","pxCommitElapsed","sRY",true,true,"Default",false));
        oPropDefinitions_1.put("Log-Usage.ActivityCount", new LiteweightPropertyDefinition("Log-Usage","ActivityCount","sRN",false,true,"pxNumber",false));
        oPropDefinitions_1.put("Log-Usage.pxSystemName", new LiteweightPropertyDefinition("Log-Usage","pxSystemName","sTY",true,true,"Default",false));
        oPropDefinitions_1.put("Log-Usage.pxProcessCPU", new LiteweightPropertyDefinition("Log-Usage","pxProcessCPU","sRY",true,true,"Default",false));
        oPropDefinitions_1.put("Log-Usage.UniqueUsersForSystem", new LiteweightPropertyDefinition("Log-Usage","UniqueUsersForSystem","sNN",false,true,"pxInteger",false));
        oPropDefinitions_1.put("Log-Usage.DBOutputBytes", new LiteweightPropertyDefinition("Log-Usage","DBOutputBytes","sRN",false,true,"pxNumber",false));
        oPropDefinitions_1.put("Log-Usage.AlertCount", new LiteweightPropertyDefinition("Log-Usage","AlertCount","sRN",false,true,"pxNumber",false));
        oPropDefinitions_1.put("Log-Usage.pxConnectElapsed", new LiteweightPropertyDefinition("Log-Usage","pxConnectElapsed","sRY",true,true,"Default",false));
        oPropDefinitions_1.put("Log-Usage.pxSnapshotTime", new LiteweightPropertyDefinition("Log-Usage","pxSnapshotTime","sMY",true,true,"DateTime-Short",false));
        oPropDefinitions_1.put("Log-Usage.Interactions", new LiteweightPropertyDefinition("Log-Usage","Interactions","sRN",false,true,"pxNumber",false));
        oPropDefinitions_1.put("Log-Usage.JavaCompileCount", new LiteweightPropertyDefinition("Log-Usage","JavaCompileCount","sRN",false,true,"pxNumber",false));
        oPropDefinitions_1.put("Log-Usage.pxOtherBrowseElapsed", new LiteweightPropertyDefinition("Log-Usage","pxOtherBrowseElapsed","sRY",true,true,"Default",false));
        oPropDefinitions_1.put("Log-Usage.RuleCount", new LiteweightPropertyDefinition("Log-Usage","RuleCount","sRN",false,true,"pxNumber",false));
        oPropDefinitions_1.put("Log-Usage.ServiceCount", new LiteweightPropertyDefinition("Log-Usage","ServiceCount","sRN",false,true,"pxNumber",false));
        oPropDefinitions_1.put("Log-Usage.pxRDBIOElapsed", new LiteweightPropertyDefinition("Log-Usage","pxRDBIOElapsed","sRY",true,true,"pxNumber",false));
        oPropDefinitions_1.put("Log-Usage.JavaAssembleCount", new LiteweightPropertyDefinition("Log-Usage","JavaAssembleCount","sRN",false,true,"pxNumber",false));
        oPropDefinitions_1.put("Log-Usage.pyStyle", new LiteweightPropertyDefinition("Log-Usage","pyStyle","sTN",false,true,"Default",false));
        oPropDefinitions_1.put("Log-Usage.pxSystemNode", new LiteweightPropertyDefinition("Log-Usage","pxSystemNode","sTY",true,true,"Default",false));
        oPropDefinitions_1.put("Log-Usage.pxTotalReqCPU", new LiteweightPropertyDefinition("Log-Usage","pxTotalReqCPU","sRY",true,true,"Default",false));
        oPropDefinitions_1.put("Log-Usage.RuleBrowseReturned", new LiteweightPropertyDefinition("Log-Usage","RuleBrowseReturned","sRN",false,true,"pxNumber",false));
        oPropDefinitions_1.put("Log-Usage.OtherIOCount", new LiteweightPropertyDefinition("Log-Usage","OtherIOCount","sRN",false,true,"pxNumber",false));
        oPropDefinitions_1.put("Log-Usage.ConnectCount", new LiteweightPropertyDefinition("Log-Usage","ConnectCount","sRN",false,true,"pxNumber",false));
        oPropDefinitions_1.put("Log-Usage.OtherBrowseReturned", new LiteweightPropertyDefinition("Log-Usage","OtherBrowseReturned","sRN",false,true,"pxNumber",false));
        oPropDefinitions_1.put("Log-Usage.InputBytes", new LiteweightPropertyDefinition("Log-Usage","InputBytes","sRN",false,true,"pxNumber",false));
        oPropDefinitions_1.put("Log-Usage.pxOtherIOElapsed", new LiteweightPropertyDefinition("Log-Usage","pxOtherIOElapsed","sRY",true,true,"Default",false));
        oPropDefinitions_1.put("Log-Usage.UniqueRequestors", new LiteweightPropertyDefinition("Log-Usage","UniqueRequestors","sNN",false,true,"pxInteger",false));
        oPropDefinitions_1.put("Log-Usage.pxApplication", new LiteweightPropertyDefinition("Log-Usage","pxApplication","sTY",true,true,"Default",false));
        oPropDefinitions_1.put("Log-Usage.pxTotalReqTime", new LiteweightPropertyDefinition("Log-Usage","pxTotalReqTime","sRY",true,true,"Default",false));
    }

    /**
     * Rule metadata that execute installs as the current stream properties. It names the class,
     * the stream name, the XML type, the rule set and the rule instance key.
     */
    private static final Map oStreamProperties_1 = new HashMap();
    static {
        oStreamProperties_1.put("pyRuleAvailable","Yes");
        oStreamProperties_1.put("pyCircumstanceDateProp","");
        oStreamProperties_1.put("pyCircumstanceVal","");
        oStreamProperties_1.put("pyMethodStatus","");
        oStreamProperties_1.put("pyClassName","Log-Usage");
        oStreamProperties_1.put("pyCircumstanceProp","");
        oStreamProperties_1.put("pzInsKey","RULE-OBJ-XML LOG-USAGE LOGUSAGELISTBYAPP!MAPFROM #20180726T150409.489 GMT");
        oStreamProperties_1.put("pxObjClass","Rule-Obj-XML");
        oStreamProperties_1.put("pyCircumstanceDate","");
        oStreamProperties_1.put("pyRuleEnds","");
        oStreamProperties_1.put("pyRuleStarts","");
        oStreamProperties_1.put("pyJavaGenerateAPIVersion","04-02");
        oStreamProperties_1.put("pyXMLType","MAPFROM");
        oStreamProperties_1.put("pyRuleSet","PegaAESRemote");
        oStreamProperties_1.put("pyCorrType","");
        oStreamProperties_1.put("pyStreamName","LogUsageListByApp");
        oStreamProperties_1.put("pyRuleSetVersion","08-01-01");
    }
    /**
     * Trace record for this rule, passed to streamProlog and streamEpilog and returned by
     * getTraceInfoForUnqualifiedVersion.
     */
    private static final RuleTraceInfo oTraceInfo_0;
    static {
        oTraceInfo_0 = new RuleTraceInfo("RULE-OBJ-XML LOG-USAGE LOGUSAGELISTBYAPP!MAPFROM #20180726T150409.489 GMT","Log-Usage LogUsageListByApp MAPFROM","PegaAESRemote","08-01-01","20180912T134612.964 GMT" );
    }
    public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
    {
        return oTraceInfo_0;
    }
    /**
     * Builds a new two-element array on each call: the rule set name first, then its version, both
     * read from oTraceInfo_0.
     */
    public static String[] getRuleSetForUnqualifiedVersion() {
        return new String[] { oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion()};
    }
}
