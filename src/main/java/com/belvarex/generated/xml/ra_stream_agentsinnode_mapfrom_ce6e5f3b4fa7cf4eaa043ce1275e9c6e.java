/*
 * Builds an XML text that lists agents, by appending fixed markup and the values of named
 * properties through pooled JSP tag handlers. A caller builds or resets the object through
 * cleanForReuse and then calls execute. execute gets a page context and installs this class's
 * property definitions, stream properties and rule key on the shared runtime. It then runs
 * performStream and restores the saved settings afterwards. performStream writes a cluster label,
 * then one Entry element for each item of the .pxResults list, then a status message. Each writer
 * helper returns true once a tag ends with SKIP_PAGE, and every caller then stops writing at once,
 * so the output can end early at any step.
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
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.Tag;

/**
 * Writes its text through the toolkit held in the inherited tools field. It keeps per-run state
 * (rule key, parent tag, parent stream properties), which cleanForReuse resets so that one
 * instance can be run again with a new context.
 */
public class ra_stream_agentsinnode_mapfrom_ce6e5f3b4fa7cf4eaa043ce1275e9c6e extends StreamBuilderBase implements StreamBuilder, FUASupport, FUAReusable, WebAllowable {
    /**
     * Logger for failures raised inside the stream body; execute uses it before rethrowing.
     */
    private static final LogHelper oLog = new LogHelper("Rule_Obj_XML.AgentsInNode.mapfrom.PegaAESRemote_Interface_AgentsInfo.Stream");
    /**
     * Stream properties that were on the runtime before this stream installed its own. They are
     * read once per reuse cycle, because execute fills this only while it is null and
     * cleanForReuse sets it back to null.
     */
    private Map mParentStreamProperties = null;
    /**
     * Rule key of the stream now running. execute swaps its own key in and puts the previous value
     * back in its finally block, so nested runs see their own key.
     */
    protected String pz_CurrentRuleKey;
    private IControlRuntimeUtilities controlRuntimeUtilities = null;

    
    /**
     * cleanForReuse must run first, because it sets tools, and the next line reads the control
     * utilities from tools.
     */
    public ra_stream_agentsinnode_mapfrom_ce6e5f3b4fa7cf4eaa043ce1275e9c6e(PegaAPI aContext) {
        this.cleanForReuse(aContext);
        this.controlRuntimeUtilities = this.tools.getControlUtilities();
    }

    
    /**
     * Always allows this stream to be used from the web; no check depends on the request.
     */
    public boolean isAllowedInWeb() {
        return true;
    }

    private static String pxUniqueStreamHash = "150bc3deacf2c213082fef15744d574e5eddd1dc";
    private boolean pxIsNonTemplateStream = false;
    private char previousTemplatingStatus = 0;
    
    public void execute() {
        // Clears templating state left by an earlier run of a reused instance.
        this.previousTemplatingStatus = 0;
        this.pzAuto.beginStream(this.pega);
        this.initRequiredPages();

        // The page context ties the servlet, the pooled request and mStreamResponse together; out,
        // application and session are all taken from it, so this call must come before any tag is
        // used.
        this.pageContext = this.pega.getJSPFactory().getPageContext(this.mHttpServlet, this.request, this.mStreamResponse, null, true, 0, true);
        this.application = this.pageContext.getServletContext();
        this.out = this.pageContext.getOut();
        this.session = this.pageContext.getSession();
        this.mStreamResponse.setContentType("text/html;charset=UTF-8");
        
        try {
            // The previous rule key, base class and property definitions are kept here so that the
            // finally block below can put them back, even if the stream fails.
            String prevRuleKey = this.pz_CurrentRuleKey;
            this.pz_CurrentRuleKey = "RULE-OBJ-XML PEGAAESREMOTE-INTERFACE-AGENTSINFO AGENTSINNODE!MAPFROM #20180726T150409.428 GMT";
            String prevClass = this.mStreamResponse.getJspBaseClass();
            this.mStreamResponse.setJspBaseClass("Rule-Obj-XML");
            Map prevPropDefs = this.mStreamResponse.getPropertyDefinitions();
            this.mStreamResponse.setPropertyDefinitions(oPropDefinitions);
            // Keeps the caller's stream properties before replacing them with oStreamProperties; a
            // missing map becomes the empty map, so the field is never null after this block.
            if (this.mParentStreamProperties == null) {
                this.mParentStreamProperties = this.pega.getStreamProperties();
                if (this.mParentStreamProperties == null) {
                    this.mParentStreamProperties = Collections.EMPTY_MAP;
                }
            }
            this.pega.setStreamProperties(oStreamProperties);
            // Each enableShowMe call turns a display feature off and returns its earlier setting,
            // which the finally block restores in the same three calls.
            boolean wasShowMeInsertEnabled = this.pega.enableShowMeInsert(false);
            boolean wasShowMePropertyEnabled = this.pega.enableShowMeProperty(false);
            boolean wasShowMeDeclarativeEnabled = this.pega.enableShowMeDeclarative(false);

            try {
                // streamProlog decides whether the body runs at all. pzDispatchToInvokedMethod
                // returning true means the work was handled elsewhere, and performStream is then
                // skipped.
                if(this.pega.streamProlog(oTraceInfo)) {
                    if (!this.pzDispatchToInvokedMethod()) {
                        this.performStream();
                    }
                }
            } catch (Throwable thr) {
                // Any failure in the body is logged with the runtime's section message and
                // rethrown as a PRRuntimeException whose message joins that section message and
                // the cause's message, with the cause attached.
                oLog.error(this.pzAuto.getException().getSectionMsg(), thr);
                throw new PRRuntimeException(this.pzAuto.getException().getSectionMsg() + " : " + thr.getMessage(), thr);
            } finally {
                // Undoes the settings in the order they were saved, then closes the trace with
                // streamEpilog; this runs on success, failure and early exit alike.
                this.pega.enableShowMeInsert(wasShowMeInsertEnabled);
                this.pega.enableShowMeProperty(wasShowMePropertyEnabled);
                this.pega.enableShowMeDeclarative(wasShowMeDeclarativeEnabled);
                this.mStreamResponse.setPropertyDefinitions(prevPropDefs);
                this.mStreamResponse.setJspBaseClass(prevClass);
                this.pz_CurrentRuleKey = prevRuleKey;
                this.pega.streamEpilog(oTraceInfo, false);
            }
        } catch (Throwable ex) {
            // The wrapped exception from the inner block, or any failure in the setup before it,
            // ends up here and is passed to the inherited handleError rather than thrown to the
            // caller.
            this.handleError(ex);
        } finally {
            // Always ends the stream on the runtime, releases the page context if a factory exists
            // and returns the request, so the pooled objects are freed whatever happened above.
            this.pzAuto.finishStream();
            if (this.pega.getJSPFactory() != null) {
                this.pega.getJSPFactory().releasePageContext(this.pageContext);
            }

            this.pega.returnHTTPServletRequest(this.request);
        }

    }
    
    
    /**
     * fuaInit and fuaDestroy do nothing; all setup happens in the constructor and in
     * cleanForReuse.
     */
    public void fuaInit() {
    }
    
    public void fuaDestroy() {
    }
    /**
     * Names of the rules this stream uses, in class:name form; getUsedRules hands back this same
     * static array, not a copy.
     */
    private static final String[] oDependencies = new String[] { "Rule-Obj-Activity:PZASSEMBLEPREPROCESS", "Rule-Obj-XML:AGENTSINNODE!MAPFROM"};
    
    public String[] getUsedRules() {
        return oDependencies;
    }
    
    /**
     * One dependency record for each name in oDependencies, in the same order;
     * getDependentRuleInfos returns the shared array.
     */
    private static final DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[] { new DependentRuleInfo("PZASSEMBLEPREPROCESS","Rule-Obj-Activity","RULE-",true,"Rule-Obj-XML","Pega-RulesEngine","08-01-01","RULE-OBJ-ACTIVITY RULE- PZASSEMBLEPREPROCESS #20180713T132655.315 GMT","!PZASSEMBLEPREPROCESS",true,false,"ABSOLUTE_IS_NOT_PRIMARY",1), new DependentRuleInfo("AGENTSINNODE!MAPFROM","Rule-Obj-XML","PEGAAESREMOTE-INTERFACE-AGENTSINFO",false,"","PegaAESRemote","08-01-01","RULE-OBJ-XML PEGAAESREMOTE-INTERFACE-AGENTSINFO AGENTSINNODE!MAPFROM #20180726T150409.428 GMT","!AGENTSINNODE!MAPFROM",true,false,"ABSOLUTE_ULTIMATE_STEP_PAGE",-910962052) };
    
    public DependentRuleInfo[] getDependentRuleInfos() {
        return oDependentRuleInfos;
    }
    
    public static String getFUAContentHash() {
                    return "ed21eedbf3c752a26db807c5503b78e8";
            }
    
    public String getDefinitionAppliesToClass() {
        return "PegaAESRemote-Interface-AgentsInfo";
    }
    
    public String getAspect() {
        return "Stream";
    }
    
    
    /**
     * Writes a single self-closing Entry element for the embedded item aName, with fifteen
     * attributes. Example: for an item whose pyName is A and whose other properties are empty, the
     * text starts <Entry AgentName="A" Category="" and ends NodeID=""/>. Returns true as soon as
     * any property reference asks to skip the page, which stops the caller too.
     */
    private boolean writeEntry(PageContext aPageContext, String aName) throws Throwable {
                WithEmbeddedTag withEmbedded = (WithEmbeddedTag) JSPTagHandlerPool.getInstance().get(WithEmbeddedTag.class);
                withEmbedded.setPageContext(this.pageContext);
                // The new tag's parent is whatever tag encloses this call, which is the ForEachTag
                // when this is reached from writeEntryLoop.
                withEmbedded.setParent(this.mParentTag);
                withEmbedded.setName(aName);

                int startResult = withEmbedded.doStartTag();
                if (startResult != Tag.SKIP_BODY) {
                    do {
                        // While the body runs, the embedded tag becomes mParentTag, so every
                        // ReferenceTag made by writeReference gets it as parent; the old value is
                        // put back once the attributes are written.
                        Tag prevParentTag = this.mParentTag;
                        this.mParentTag = withEmbedded;
                        // Each attribute is written as literal text up to its opening quote, then
                        // the property value, and the closing quote comes with the next literal,
                        // so the order of these calls fixes the attribute order.
                        this.tools.appendString("<Entry AgentName=\"");
                        if (this.writeReference(pageContext,".pyName","normal"))
                        {
                            return true;
                        }
                        this.tools.appendString("\" Category=\"");
                        if (this.writeReference(pageContext,".pyCategory","normal"))
                        {
                            return true;
                        }
                        this.tools.appendString("\" Enabled=\"");
                        if (this.writeReference(pageContext,".pyIsEnabled","normal"))
                        {
                            return true;
                        }
                        this.tools.appendString("\" LastRunEndTime=\"");
                        if (this.writeReference(pageContext,".LastRunEndTime","normal"))
                        {
                            return true;
                        }
                        this.tools.appendString("\" LastRunStartTime=\"");
                        if (this.writeReference(pageContext,".LastRunStartTime","normal"))
                        {
                            return true;
                        }
                        this.tools.appendString("\" Mode=\"");
                        if (this.writeReference(pageContext,".pyMode","normal"))
                        {
                            return true;
                        }
                        this.tools.appendString("\" NextRunStartTime=\"");
                        if (this.writeReference(pageContext,".NextRunStartTime","normal"))
                        {
                            return true;
                        }
                        this.tools.appendString("\" NodeName=\"");
                        if (this.writeReference(pageContext,".NodeName","normal"))
                        {
                            return true;
                        }
                        this.tools.appendString("\" QueueClass=\"");
                        if (this.writeReference(pageContext,".QueueClass","normal"))
                        {
                            return true;
                        }
                        this.tools.appendString("\" Ruleset=\"");
                        if (this.writeReference(pageContext,".pyRuleSet","normal"))
                        {
                            return true;
                        }
                        this.tools.appendString("\" RunDuration=\"");
                        if (this.writeReference(pageContext,".RunDuration","normal"))
                        {
                            return true;
                        }
                        this.tools.appendString("\" Scheduling=\"");
                        if (this.writeReference(pageContext,".Scheduling","normal"))
                        {
                            return true;
                        }
                        this.tools.appendString("\" AgentStatus=\"");
                        if (this.writeReference(pageContext,".Status","normal"))
                        {
                            return true;
                        }
                        this.tools.appendString("\" ExceptionInfo=\"");
                        if (this.writeReference(pageContext,".LastExceptionData","normal"))
                        {
                            return true;
                        }
                        this.tools.appendString("\" NodeID=\"");
                        if (this.writeReference(pageContext,".NodeID","normal"))
                        {
                            return true;
                        }
                        this.tools.appendString("\"/>");

                        this.mParentTag = prevParentTag;
                        // The body repeats only while the tag asks for EVAL_BODY_AGAIN; any other
                        // result leaves the loop.
                        int nextResult = withEmbedded.doAfterBody();
                        if (nextResult != IterationTag.EVAL_BODY_AGAIN) { break; }
                    } while (true);
                }

                // The tag goes back to the pool only when the page goes on; on SKIP_PAGE the
                // method returns true at once.
                if (withEmbedded.doEndTag() == 5) {
                    return true;
                }
                JSPTagHandlerPool.getInstance().reuse(withEmbedded);

        
        return false;
    }
    
    
    /**
     * Runs ForEachTag over the list named aName and calls writeEntry with "$this" once for each
     * pass of the loop, so an N-item .pxResults yields N Entry elements in a row. A true result
     * from any Entry, or SKIP_PAGE from the loop's end tag, is passed up unchanged.
     */
    private boolean writeEntryLoop(PageContext aPageContext, String aName) throws Throwable {
        ForEachTag forEach = (ForEachTag)JSPTagHandlerPool.getInstance().get(ForEachTag.class);
                forEach.setPageContext(this.pageContext);
                forEach.setParent(this.mParentTag);
                forEach.setName(aName);

                int forEachEval = forEach.doStartTag();

                // SKIP_BODY means no items are written. EVAL_BODY_INCLUDE writes straight to the
                // current output; any other start result sets up a body buffer first.
                if (forEachEval != Tag.SKIP_BODY) {
                    if (forEachEval != Tag.EVAL_BODY_INCLUDE) {
                        // With a buffered body, out is pointed at the new BodyContent and the tag
                        // gets the same buffer before doInitBody. The popBody below must pair with
                        // this push to give the page its writer back.
                        BodyContent bodyContent = this.pageContext.pushBody();
                        this.out = bodyContent;
                        forEach.setBodyContent(bodyContent);
                        forEach.doInitBody();
                    }

                    do {
                        // Makes the loop tag the parent of the Entry's embedded tag for this pass,
                        // and restores the outer parent before doAfterBody decides whether another
                        // pass follows.
                        Tag prevParentTag = this.mParentTag;
                        this.mParentTag = forEach;

                        if (writeEntry(pageContext, "$this"))
                        {
                            return true;
                        }

                        this.mParentTag = prevParentTag;
                        int nextResult = forEach.doAfterBody();
                        if (nextResult != IterationTag.EVAL_BODY_AGAIN) { break; }
                    } while (true);

                    // Pops the body only when one was pushed, that is, under the same condition as
                    // the push above.
                    if (forEachEval != Tag.EVAL_BODY_INCLUDE) {
                        this.out = this.pageContext.popBody();
                    }
                }

                if (forEach.doEndTag() == 5) {
                    return true;
                }
                JSPTagHandlerPool.getInstance().reuse(forEach);

        
        return false;
    }
    
    
    /**
     * Starts and ends an embedded tag on aName with no body, so no text is appended between the
     * two calls. Returns true only when the end tag asks to skip the rest of the page.
     */
    private boolean writeEmptyEmbedded(PageContext aPageContext, String aName) throws Throwable {
        WithEmbeddedTag withEmbedded = (WithEmbeddedTag)JSPTagHandlerPool.getInstance().get(WithEmbeddedTag.class);
                withEmbedded.setPageContext(this.pageContext);
                withEmbedded.setParent(this.mParentTag);
                withEmbedded.setName(aName);

                withEmbedded.doStartTag();

                if (withEmbedded.doEndTag() == 5) {
                    return true;
                }
                JSPTagHandlerPool.getInstance().reuse(withEmbedded);

        
        return false;
    }
    
    
    /**
     * Writes the value of the property named by aReference through a pooled ReferenceTag, with
     * aMode giving the tag's mode ("normal" at every call here). The tag's parent is the current
     * mParentTag, so inside an Entry it is the embedded item's tag.
     */
    private boolean writeReference(PageContext aPageContext, String aReference, String aMode) throws Throwable {
                ReferenceTag referenceTag = (ReferenceTag)JSPTagHandlerPool.getInstance().get(ReferenceTag.class);
                referenceTag.setPageContext(this.pageContext);
                referenceTag.setParent(this.mParentTag);
                referenceTag.setN(aReference);
                referenceTag.setM(aMode);                
                // The start result is ignored; only the end result decides whether the stream goes
                // on.
                referenceTag.doStartTag();
                // 5 is SKIP_PAGE: the rest of the stream must not be rendered
                if (referenceTag.doEndTag() ==5) {
                    return true;
                }
                JSPTagHandlerPool.getInstance().reuse(referenceTag);
        
        return false;
    }
    
    
    /**
     * Writes the whole document in a fixed order: <AgentsInNode> <Cluster>, the label, </Cluster>
     * <Entries>, the entry list, </Entries> <Status>, the status message, and the closing tags.
     * Each helper is checked right after its call and a true result returns at once, so the text
     * ends at that point, without closing tags.
     */
    private void performStream() throws Throwable {
                this.tools.appendString("<AgentsInNode> <Cluster>");
                if (this.writeReference(pageContext,".pyLabel","normal"))
                {
                    return;
                }
                this.tools.appendString("</Cluster> <Entries> ");
                // The empty embedded call on .pxResults(1) runs before the loop and appends no
                // text itself; the entries come only from writeEntryLoop on the line after.
                if (this.writeEmptyEmbedded(pageContext,".pxResults(1)"))
                {
                    return;
                }
                if (this.writeEntryLoop(pageContext,".pxResults"))
                {
                    return;
                }
                this.tools.appendString(" </Entries> <Status>");
                if (this.writeReference(pageContext,".pyStatusMessage","normal"))
                {
                    return;
                }
                this.tools.appendString("</Status> </AgentsInNode> ");
        
    }
    
    
    /**
     * Property definitions keyed as class.property, with one entry for each of the 17 properties
     * that performStream and writeEntry reference. execute installs this map on the response for
     * the length of the run.
     */
    private static final Map oPropDefinitions = new HashMap();
    /**
     * Stream properties that execute installs on the runtime with setStreamProperties; they name
     * the class, rule set, stream name and instance key of this stream.
     */
    private static final Map oStreamProperties;
    /**
     * Trace record passed to streamProlog and streamEpilog, and returned as-is by
     * getTraceInfoForUnqualifiedVersion.
     */
    private static final RuleTraceInfo oTraceInfo;
    
    static {
        
        // The static block must fill the maps before any instance runs; every key has the form
        // class.property, matching the references used in the writers.
        oPropDefinitions.put("PegaAESRemote-Interface-AgentsInfo.pyLabel",new LiteweightPropertyDefinition("PegaAESRemote-Interface-AgentsInfo","pyLabel","sTN64",false,true,"FixedSizeForInput",true));
        oPropDefinitions.put("PegaAESRemote-Interface-AgentsInfo.RunDuration",new LiteweightPropertyDefinition("PegaAESRemote-Interface-AgentsInfo","RunDuration","sTN",false,true,"pxTextInput",false));
        oPropDefinitions.put("PegaAESRemote-Interface-AgentsInfo.LastRunStartTime",new LiteweightPropertyDefinition("PegaAESRemote-Interface-AgentsInfo","LastRunStartTime","sMN",false,true,"pxDateTime",false));
        oPropDefinitions.put("PegaAESRemote-Interface-AgentsInfo.pyCategory",new LiteweightPropertyDefinition("PegaAESRemote-Interface-AgentsInfo","pyCategory","sTN",false,true,"Default",false));
        oPropDefinitions.put("PegaAESRemote-Interface-AgentsInfo.NodeID",new LiteweightPropertyDefinition("PegaAESRemote-Interface-AgentsInfo","NodeID","sTN",false,true,"pxTextInput",false));
        oPropDefinitions.put("PegaAESRemote-Interface-AgentsInfo.pyStatusMessage",new LiteweightPropertyDefinition("PegaAESRemote-Interface-AgentsInfo","pyStatusMessage","sTN",false,true,"Default",false));
        oPropDefinitions.put("PegaAESRemote-Interface-AgentsInfo.NodeName",new LiteweightPropertyDefinition("PegaAESRemote-Interface-AgentsInfo","NodeName","sTN",false,true,"pxTextInput",false));
        oPropDefinitions.put("PegaAESRemote-Interface-AgentsInfo.Status",new LiteweightPropertyDefinition("PegaAESRemote-Interface-AgentsInfo","Status","sTN",false,true,"pxTextInput",false));
        oPropDefinitions.put("PegaAESRemote-Interface-AgentsInfo.LastRunEndTime",new LiteweightPropertyDefinition("PegaAESRemote-Interface-AgentsInfo","LastRunEndTime","sMN",false,true,"pxDateTime",false));
        oPropDefinitions.put("PegaAESRemote-Interface-AgentsInfo.QueueClass",new LiteweightPropertyDefinition("PegaAESRemote-Interface-AgentsInfo","QueueClass","sTN",false,true,"pxTextInput",false));
        oPropDefinitions.put("PegaAESRemote-Interface-AgentsInfo.pyName",new LiteweightPropertyDefinition("PegaAESRemote-Interface-AgentsInfo","pyName","sTN",false,true,"pxTextInput",false));
        oPropDefinitions.put("PegaAESRemote-Interface-AgentsInfo.Scheduling",new LiteweightPropertyDefinition("PegaAESRemote-Interface-AgentsInfo","Scheduling","sTN",false,true,"pxTextInput",false));
        oPropDefinitions.put("PegaAESRemote-Interface-AgentsInfo.NextRunStartTime",new LiteweightPropertyDefinition("PegaAESRemote-Interface-AgentsInfo","NextRunStartTime","sMN",false,true,"pxDateTime",false));
        oPropDefinitions.put("PegaAESRemote-Interface-AgentsInfo.pyMode",new LiteweightPropertyDefinition("PegaAESRemote-Interface-AgentsInfo","pyMode","sTN",false,true,"Default",false));
        oPropDefinitions.put("PegaAESRemote-Interface-AgentsInfo.LastExceptionData",new LiteweightPropertyDefinition("PegaAESRemote-Interface-AgentsInfo","LastExceptionData","sTN",false,true,"pxTextInput",false));
        oPropDefinitions.put("PegaAESRemote-Interface-AgentsInfo.pyRuleSet",new LiteweightPropertyDefinition("PegaAESRemote-Interface-AgentsInfo","pyRuleSet","sTN",false,true,"Default",false));
        oPropDefinitions.put("PegaAESRemote-Interface-AgentsInfo.pyIsEnabled",new LiteweightPropertyDefinition("PegaAESRemote-Interface-AgentsInfo","pyIsEnabled","sSN",false,true,"Default",false));
        
        oStreamProperties = new HashMap();
        oStreamProperties.put("pyRuleAvailable","Yes");
        oStreamProperties.put("pyCircumstanceDateProp","");
        oStreamProperties.put("pyCircumstanceVal","");
        oStreamProperties.put("pyMethodStatus","");
        oStreamProperties.put("pyClassName","PegaAESRemote-Interface-AgentsInfo");
        oStreamProperties.put("pyCircumstanceProp","");
        oStreamProperties.put("pzInsKey","RULE-OBJ-XML PEGAAESREMOTE-INTERFACE-AGENTSINFO AGENTSINNODE!MAPFROM #20180726T150409.428 GMT");
        oStreamProperties.put("pxObjClass","Rule-Obj-XML");
        oStreamProperties.put("pyCircumstanceDate","");
        oStreamProperties.put("pyRuleEnds","");
        oStreamProperties.put("pyRuleStarts","");
        oStreamProperties.put("pyJavaGenerateAPIVersion","04-02");
        oStreamProperties.put("pyXMLType","MAPFROM");
        oStreamProperties.put("pyRuleSet","PegaAESRemote");
        oStreamProperties.put("pyCorrType","");
        oStreamProperties.put("pyStreamName","AgentsInNode");
        oStreamProperties.put("pyRuleSetVersion","08-01-01");

        // The first argument is the same rule key that execute sets in pz_CurrentRuleKey and that
        // the pzInsKey stream property holds.
        oTraceInfo = new RuleTraceInfo("RULE-OBJ-XML PEGAAESREMOTE-INTERFACE-AGENTSINFO AGENTSINNODE!MAPFROM #20180726T150409.428 GMT", "PegaAESRemote-Interface-AgentsInfo AgentsInNode MAPFROM", "PegaAESRemote", "08-01-01", "20180726T150409.428 GMT");
    }
    
    
    public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
        return oTraceInfo;
    }
    
    /**
     * Builds a new two-item array, rule set name then version, from oTraceInfo on each call, so
     * callers may change it freely.
     */
    public static String[] getRuleSetForUnqualifiedVersion() {
        return new String[] {oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion()};
    }
    
    /**
     * Points every context-based field at the single aContext object, cast as toolkit, stream API
     * and response, and clears per-run state. A null context leaves pzAuto, the servlet and the
     * request null and skips the runtime calls.
     */
    public void cleanForReuse(PegaAPI aContext) {
        this.tools = (StreamBuilderToolKit)aContext;
        this.pega = (PegaStreamAPI)aContext;
        if (this.pega != null) {
            this.pzAuto = this.pega.getAutoStreamRuntime();
        } else {
            this.pzAuto = null;
        }

        this.mParentTag = null;
        // The response is the same object as the toolkit, so text appended through tools and the
        // response settings used by execute act on one object.
        this.mStreamResponse = (JSPResponse)this.tools;
        this.mHttpServlet = aContext == null ? null : (HttpServlet)aContext.getHttpServlet();
        this.request = aContext == null ? null : (HttpServletRequest)aContext.getHttpServletRequest();
        this.mParentStreamProperties = null;
        this.pz_CurrentRuleKey = null;
        if (this.pega != null) {
            // Asks the runtime to track missing properties for the Rule-Obj-XML class; this is
            // skipped when there is no context.
            this.pega.setTrackMissingProperties("Rule-Obj-XML");
        }

    }
}
