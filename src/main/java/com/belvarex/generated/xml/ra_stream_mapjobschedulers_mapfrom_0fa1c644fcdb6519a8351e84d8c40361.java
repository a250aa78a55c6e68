/*
 * Writes an XML document from the current page: a cluster label, one Entry element for each item
 * in the .pxResults list, and a status message. execute sets up a page context and swaps in this
 * stream's property definitions, stream properties and rule key. It then runs performStream, which
 * calls writeReference, writeFirstResult and writeResults, and writeResults calls writeEntry once
 * for each list item. Each writer borrows a tag handler from a shared pool, drives it through the
 * JSP tag lifecycle with mParentTag as parent, and returns true when the tag ends with SKIP_PAGE,
 * which makes every caller stop writing at once. cleanForReuse binds the instance to a context and
 * must run before execute.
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
import javax.servlet.jsp.tagext.Tag;

public class ra_stream_mapjobschedulers_mapfrom_0fa1c644fcdb6519a8351e84d8c40361 extends StreamBuilderBase implements StreamBuilder, FUASupport, FUAReusable, WebAllowable
{
  public ra_stream_mapjobschedulers_mapfrom_0fa1c644fcdb6519a8351e84d8c40361(PegaAPI aContext)
  {
    // cleanForReuse must run first because it assigns this.tools, which the next line reads.
    cleanForReuse(aContext);

    this.controlRuntimeUtilities = this.tools.getControlUtilities();
  }

  public boolean isAllowedInWeb()
  {
    return true;
  }
  private static final LogHelper oLog = new LogHelper("Rule_Obj_XML.MapJobSchedulers.mapfrom.PegaAESRemote_Interface_JobSchedulerInfo.Stream");

  /**
   * Cached by execute on its first run, with an empty map standing in for null so the lookup
   * happens once per binding; cleanForReuse clears it so a rebound instance reads it again.
   */
  private Map mParentStreamProperties = null;
  /**
   * Holds this stream's rule key only while execute runs; the previous value is saved and put back
   * in execute's inner finally, so nested streams see their own key again afterwards.
   */
  protected String pz_CurrentRuleKey;

  private IControlRuntimeUtilities controlRuntimeUtilities = null;

  private static String pxUniqueStreamHash = "48707eddfa3867a9c3bd74b46c6e5b581c6eab6e";
  private boolean pxIsNonTemplateStream = false;
  private char previousTemplatingStatus = 0;

  /**
   * Emits one self-closing Entry element for the list item named by aName, whose attributes are
   * read relative to that item. Returns true to stop all output when a nested reference or the
   * embedded tag ends with SKIP_PAGE, and false to continue.
   */
  private boolean writeEntry(PageContext aPageContext, String aName) throws Throwable
  {
    boolean bErr = false;

    WithEmbeddedTag withEmbeddedTag = (WithEmbeddedTag)JSPTagHandlerPool.getInstance().get(WithEmbeddedTag.class);
    withEmbeddedTag.setPageContext(this.pageContext);
    withEmbeddedTag.setParent(this.mParentTag);
    withEmbeddedTag.setName(aName);

    // A start result of 0 is SKIP_BODY, so no Entry is written, but doEndTag still runs below.
    int evalResult = withEmbeddedTag.doStartTag();
    if (evalResult != 0) {
      do
      {
        // While the element is written, the embedded tag becomes the parent, so the relative
        // references such as .pxJobName resolve against the item and not the outer page.
        Tag prevParentTag = this.mParentTag;
        this.mParentTag = withEmbeddedTag;

        // Each attribute value is written by writeReference between two literal quote strings, so
        // the attribute order here is the order in the output.
        this.tools.appendString("<Entry JobName=\"");

        if (writeReference(this.pageContext, ".pxJobName", "normal")) {
          return true;
        }
        this.tools.appendString("\" AverageDuration=\"");

        if (writeReference(this.pageContext, ".pxAvgDuration", "normal")) {
          return true;
        }
        this.tools.appendString("\" LastRun=\"");

        if (writeReference(this.pageContext, ".pxLastRun", "normal")) {
          return true;
        }
        this.tools.appendString("\" NextRun=\"");

        if (writeReference(this.pageContext, ".pxNextRun", "normal")) {
          return true;
        }
        this.tools.appendString("\" Executions=\"");

        if (writeReference(this.pageContext, ".pxExecutions", "normal")) {
          return true;
        }
        this.tools.appendString("\" Success=\"");

        if (writeReference(this.pageContext, ".pxSuccess", "normal")) {
          return true;
        }
        this.tools.appendString("\" JobStatus=\"");

        if (writeReference(this.pageContext, ".pyJobSoftStatus", "normal")) {
          return true;
        }
        this.tools.appendString("\"/>");

        // The outer parent is put back before doAfterBody, so a repeated pass and the caller both
        // start from the same parent tag.
        this.mParentTag = prevParentTag;

        // A result of 2 is EVAL_BODY_AGAIN and writes the element once more; any other value ends
        // the loop.
        evalResult = withEmbeddedTag.doAfterBody();
      }
      while (evalResult == 2);
    }
    // A result of 5 is SKIP_PAGE, which callers treat as a request to stop the whole stream.
    if (withEmbeddedTag.doEndTag() == 5) {
      return true;
    }

    // The handler goes back to the pool for the next get; bErr is never set, so reaching this line
    // always means continue.
    JSPTagHandlerPool.getInstance().reuse(withEmbeddedTag); return bErr;
  }

  /**
   * Iterates the list named by aName with a ForEachTag and calls writeEntry with "$this" for each
   * pass of the body. For example, a list of three items gives three passes if doAfterBody returns
   * 2 twice and then something else.
   */
  private boolean writeResults(PageContext aPageContext, String aName) throws Throwable
  {
    boolean bErr = false;

    ForEachTag forEachTag = (ForEachTag)JSPTagHandlerPool.getInstance().get(ForEachTag.class);
    forEachTag.setPageContext(this.pageContext);
    forEachTag.setParent(this.mParentTag);
    forEachTag.setName(aName);

    int evalResult = forEachTag.doStartTag();
    if (evalResult != 0) {
      // A start result of 1 is EVAL_BODY_INCLUDE and writes straight to the current out. Any other
      // nonzero result gets a pushed BodyContent, which out points to for the whole loop.
      if (evalResult != 1) {
        BodyContent bodyContent = this.pageContext.pushBody();
        this.out = bodyContent;
        forEachTag.setBodyContent(bodyContent);
        forEachTag.doInitBody();
      }
      int evalDoAfterBody;
      do {
        Tag prevParentTag = this.mParentTag;
        this.mParentTag = forEachTag;

        // A true result from writeEntry stops this method at once and passes the stop request up
        // to performStream.
        if (writeEntry(this.pageContext, "$this")) {
          return true;
        }
        this.mParentTag = prevParentTag;

        // A result of 2 is EVAL_BODY_AGAIN and moves on to the next item.
        evalDoAfterBody = forEachTag.doAfterBody();
      }
      while (evalDoAfterBody == 2);

      // Only pop the body if one was pushed for the start tag result
      if (evalResult != 1) {
        // popBody gives back the enclosing writer, so later appends in performStream go to the
        // same output as before the loop.
        this.out = this.pageContext.popBody();
      }
    }
    // A result of 5 is SKIP_PAGE and stops the stream.
    if (forEachTag.doEndTag() == 5) {
      return true;
    }

    JSPTagHandlerPool.getInstance().reuse(forEachTag); return bErr;
  }

  /**
   * Starts and ends an embedded tag on aName with no body evaluated, so its only effects are the
   * ones the tag's own start and end produce; it returns true on SKIP_PAGE, like the other
   * writers.
   */
  private boolean writeFirstResult(PageContext aPageContext, String aName) throws Throwable
  {
    boolean bErr = false;

    WithEmbeddedTag withEmbeddedTag = (WithEmbeddedTag)JSPTagHandlerPool.getInstance().get(WithEmbeddedTag.class);
    withEmbeddedTag.setPageContext(this.pageContext);
    withEmbeddedTag.setParent(this.mParentTag);
    withEmbeddedTag.setName(aName);

    withEmbeddedTag.doStartTag();if (withEmbeddedTag.doEndTag() == 5) {
      return true;
    }

    JSPTagHandlerPool.getInstance().reuse(withEmbeddedTag); return bErr;
  }

  /**
   * Passes aN and aM to the tag's setN and setM; every call in this class passes a dot-prefixed
   * property name with "normal". Returns true on SKIP_PAGE so the caller stops.
   */
  private boolean writeReference(PageContext aPageContext, String aN, String aM) throws Throwable
  {
    boolean bErr = false;

    ReferenceTag referenceTag = (ReferenceTag)JSPTagHandlerPool.getInstance().get(ReferenceTag.class);
    referenceTag.setPageContext(this.pageContext);
    referenceTag.setParent(this.mParentTag);
    referenceTag.setN(aN);
    referenceTag.setM(aM);

    referenceTag.doStartTag();if (referenceTag.doEndTag() == 5) {
      return true;
    }

    JSPTagHandlerPool.getInstance().reuse(referenceTag); return bErr;
  }

  /**
   * Builds the output in order: a JSInfo root, a Cluster holding .pyLabel, an Entries block filled
   * by writeResults, and a Status holding .pyStatusMessage. Any writer that returns true ends the
   * method at once, leaving the output cut short at that point.
   */
  private void performStream() throws Throwable {
    this.tools.appendString("<JSInfo> <Cluster>");
    if (writeReference(this.pageContext, ".pyLabel", "normal"))
      return;
    this.tools.appendString("</Cluster> <Entries> ");

    if (writeFirstResult(this.pageContext, ".pxResults(1)"))
      return;
    if (writeResults(this.pageContext, ".pxResults"))
      return;

    this.tools.appendString(" </Entries> <Status>");

    if (writeReference(this.pageContext, ".pyStatusMessage", "normal"))
      return;
    this.tools.appendString("</Status> </JSInfo> ");
  }

  public void execute()
  {
    this.previousTemplatingStatus = 0;
    // beginStream is paired with finishStream in the outer finally, which runs even when the body
    // fails.
    pzAuto.beginStream(this.pega);

    initRequiredPages();

    // The page context wraps mStreamResponse, so every later append and tag write lands in the
    // stream's response; it is released in the outer finally.
    this.pageContext = this.pega.getJSPFactory().getPageContext(this.mHttpServlet, this.request, this.mStreamResponse, null, true, 0, true);

    this.application = this.pageContext.getServletContext();
    this.out = this.pageContext.getOut();
    this.session = this.pageContext.getSession();

    this.mStreamResponse.setContentType("text/html;charset=UTF-8");

    try
    {
      String prevRuleKey = this.pz_CurrentRuleKey;
      this.pz_CurrentRuleKey = "RULE-OBJ-XML PEGAAESREMOTE-INTERFACE-JOBSCHEDULERINFO MAPJOBSCHEDULERS!MAPFROM #20191119T084612.174 GMT";

      // The base class and property definitions of the response are saved here and put back in the
      // inner finally, in the reverse order of being set.
      String prevClass = this.mStreamResponse.getJspBaseClass();
      this.mStreamResponse.setJspBaseClass("Rule-Obj-XML");

      Map prevPropDefs = this.mStreamResponse.getPropertyDefinitions();
      this.mStreamResponse.setPropertyDefinitions(oPropDefinitions);
      // The parent stream properties are read only on the first run after binding, before this
      // stream's own properties are installed on the next line.
      if (this.mParentStreamProperties == null)
      {
        this.mParentStreamProperties = this.pega.getStreamProperties();
        if (this.mParentStreamProperties == null) {
          this.mParentStreamProperties = Collections.EMPTY_MAP;
        }
      }
      this.pega.setStreamProperties(oStreamProperties);

      // All three show-me flags are switched off for the run, and each returned previous value is
      // put back in the inner finally.
      boolean wasShowMeInsertEnabled = this.pega.enableShowMeInsert(false);

      boolean wasShowMePropertyEnabled = this.pega.enableShowMeProperty(false);

      boolean wasShowMeDeclarativeEnabled = this.pega.enableShowMeDeclarative(false);
      try
      {
        // performStream runs only when streamProlog returns true and pzDispatchToInvokedMethod
        // returns false; otherwise nothing is written, though the epilog still runs.
        if ((this.pega.streamProlog(oTraceInfo)) && 
          (!pzDispatchToInvokedMethod())) {
          performStream();
        }
      }
      catch (Throwable thr)
      {
        // Any failure is logged and rethrown as a PRRuntimeException whose message joins the
        // section message, " : " and the cause's message. The outer catch then passes it to
        // handleError after the inner finally has restored state.
        oLog.error(this.pzAuto.getException().getSectionMsg(), thr);
        throw new PRRuntimeException(new StringBuilder().append(this.pzAuto.getException().getSectionMsg()).append(" : ").append(thr.getMessage()).toString(), thr);
      }
      finally
      {
        this.pega.enableShowMeInsert(wasShowMeInsertEnabled);

        this.pega.enableShowMeProperty(wasShowMePropertyEnabled);

        this.pega.enableShowMeDeclarative(wasShowMeDeclarativeEnabled);

        this.mStreamResponse.setPropertyDefinitions(prevPropDefs);
        this.mStreamResponse.setJspBaseClass(prevClass);
        this.pz_CurrentRuleKey = prevRuleKey;
        // The epilog gets the same trace info as the prolog, with false as its second argument.
        this.pega.streamEpilog(oTraceInfo, false);
      }
    }
    catch (Throwable ex)
    {
      handleError(ex);
    }
    finally
    {
      this.pzAuto.finishStream();
      // The JSP factory is checked for null before releasing the page context.
      if (this.pega.getJSPFactory() != null) {
        this.pega.getJSPFactory().releasePageContext(this.pageContext);
      }
      this.pega.returnHTTPServletRequest(this.request);
    }
  }

  public void fuaInit()
  {
  }

  public void fuaDestroy()
  {
  }
  /**
   * getUsedRules returns this shared array itself, so callers must not change it.
   */
  private static final String[] oDependencies = { 
    "Rule-Obj-Activity:PZASSEMBLEPREPROCESS", 
    "Rule-Obj-XML:MAPJOBSCHEDULERS!MAPFROM" };

  public String[] getUsedRules() {
    return oDependencies;
  }
  /**
   * One record for each name in oDependencies, in the same order; getDependentRuleInfos returns
   * this shared array itself.
   */
  private static final DependentRuleInfo[] oDependentRuleInfos = { 
    new DependentRuleInfo("PZASSEMBLEPREPROCESS", 
    "Rule-Obj-Activity", 
    "RULE-", 
    true, 
    "Rule-Obj-XML", 
    "Pega-RulesEngine", 
    "08-01-01", 
    "RULE-OBJ-ACTIVITY RULE- PZASSEMBLEPREPROCESS #20180713T132655.315 GMT", 
    "!PZASSEMBLEPREPROCESS", 
    true, 
    false, 
    "ABSOLUTE_IS_NOT_PRIMARY", 
    1), 
    new DependentRuleInfo("MAPJOBSCHEDULERS!MAPFROM", 
    "Rule-Obj-XML", 
    "PEGAAESREMOTE-INTERFACE-JOBSCHEDULERINFO", 
    false, 
    "", 
    "PegaAESRemote", 
    "08-04-01", 
    "RULE-OBJ-XML PEGAAESREMOTE-INTERFACE-JOBSCHEDULERINFO MAPJOBSCHEDULERS!MAPFROM #20191119T084612.174 GMT", 
    "!MAPJOBSCHEDULERS!MAPFROM", 
    true, 
    false, 
    "ABSOLUTE_ULTIMATE_STEP_PAGE", 
    368872044) };

  public DependentRuleInfo[] getDependentRuleInfos() {
    return oDependentRuleInfos;
  }
  public static String getFUAContentHash() {
    return "e550884a5d28384e3a173a88e546c87c";
  }
  public String getDefinitionAppliesToClass() {
    return "PegaAESRemote-Interface-JobSchedulerInfo";
  }
  public String getAspect() {
    return "Stream";
  }

  /**
   * These static maps are filled once in the static block and shared by every instance; execute
   * installs them on the response and on the context for each run.
   */
  private static final Map oPropDefinitions = new HashMap();
  private static final Map oStreamProperties = new HashMap();
  private static final RuleTraceInfo oTraceInfo;

  static
  {
    
    // Keys take the form "class.property", for example
    // "PegaAESRemote-Interface-JobSchedulerInfo.pyLabel", for each property that performStream and
    // writeEntry reference.
    oPropDefinitions.put("PegaAESRemote-Interface-JobSchedulerInfo.pyLabel", new LiteweightPropertyDefinition("PegaAESRemote-Interface-JobSchedulerInfo", "pyLabel", "sTN64", false, true, "FixedSizeForInput", true));
    oPropDefinitions.put("Data-SystemOperations-JobManagement-JobInfo.pxAvgDuration", new LiteweightPropertyDefinition("Data-SystemOperations-JobManagement-JobInfo", "pxAvgDuration", "sRY", true, true, "pxNumber", false));
    oPropDefinitions.put("Data-SystemOperations-JobManagement-JobInfo.pxExecutions", new LiteweightPropertyDefinition("Data-SystemOperations-JobManagement-JobInfo", "pxExecutions", "sNY", true, true, "pxInteger", false));
    oPropDefinitions.put("Data-SystemOperations-JobManagement-JobInfo.pxJobName", new LiteweightPropertyDefinition("Data-SystemOperations-JobManagement-JobInfo", "pxJobName", "sTY", true, true, "pxTextInput", false));
    oPropDefinitions.put("Data-SystemOperations-JobManagement-JobInfo.pxNextRun", new LiteweightPropertyDefinition("Data-SystemOperations-JobManagement-JobInfo", "pxNextRun", "sMY", true, true, "pxDateTime", false));
    oPropDefinitions.put("Data-SystemOperations-JobManagement-JobInfo.pxSuccess", new LiteweightPropertyDefinition("Data-SystemOperations-JobManagement-JobInfo", "pxSuccess", "sTY", true, true, "pxTextInput", false));
    oPropDefinitions.put("Data-SystemOperations-JobManagement-JobInfo.pyJobSoftStatus", new LiteweightPropertyDefinition("Data-SystemOperations-JobManagement-JobInfo", "pyJobSoftStatus", "sTN", false, true, "pxTextInput", false));
    oPropDefinitions.put("Data-SystemOperations-JobManagement-JobInfo.pxLastRun", new LiteweightPropertyDefinition("Data-SystemOperations-JobManagement-JobInfo", "pxLastRun", "sMY", true, true, "pxDateTime", false));
    oPropDefinitions.put("PegaAESRemote-Interface-JobSchedulerInfo.pyStatusMessage", new LiteweightPropertyDefinition("PegaAESRemote-Interface-JobSchedulerInfo", "pyStatusMessage", "sTN", false, true, "Default", false));

    
    // These entries become the context's stream properties while performStream runs.
    oStreamProperties.put("pyRuleAvailable", "Yes");
    oStreamProperties.put("pyCircumstanceDateProp", "");
    oStreamProperties.put("pyCircumstanceVal", "");
    oStreamProperties.put("pyMethodStatus", "");
    oStreamProperties.put("pyClassName", "PegaAESRemote-Interface-JobSchedulerInfo");
    oStreamProperties.put("pyCircumstanceProp", "");
    oStreamProperties.put("pzInsKey", "RULE-OBJ-XML PEGAAESREMOTE-INTERFACE-JOBSCHEDULERINFO MAPJOBSCHEDULERS!MAPFROM #20191119T084612.174 GMT");
    oStreamProperties.put("pxObjClass", "Rule-Obj-XML");
    oStreamProperties.put("pyCircumstanceDate", "");
    oStreamProperties.put("pyRuleEnds", "");
    oStreamProperties.put("pyRuleStarts", "");
    oStreamProperties.put("pyJavaGenerateAPIVersion", "04-02");
    oStreamProperties.put("pyXMLType", "MAPFROM");
    oStreamProperties.put("pyRuleSet", "PegaAESRemote");
    oStreamProperties.put("pyCorrType", "");
    oStreamProperties.put("pyStreamName", "MapJobSchedulers");
    oStreamProperties.put("pyRuleSetVersion", "08-04-01");
    
    // oTraceInfo is passed to streamProlog and streamEpilog, and getRuleSetForUnqualifiedVersion
    // reads its rule set name and version.
    oTraceInfo = new RuleTraceInfo("RULE-OBJ-XML PEGAAESREMOTE-INTERFACE-JOBSCHEDULERINFO MAPJOBSCHEDULERS!MAPFROM #20191119T084612.174 GMT", "PegaAESRemote-Interface-JobSchedulerInfo MapJobSchedulers MAPFROM", "PegaAESRemote", "08-04-01", "20191119T084612.174 GMT");
  }

  public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
    return oTraceInfo;
  }
  /**
   * Builds a new two-element array on each call: the rule set name first and the version second.
   */
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion() };
  }
  /**
   * Binds the instance to aContext so it can be run again. The same object is cast to
   * StreamBuilderToolKit, PegaStreamAPI and JSPResponse, so a non-null aContext must implement all
   * three or a ClassCastException is thrown. With null, the context, servlet and request fields
   * become null.
   */
  public void cleanForReuse(PegaAPI aContext)
  {
    this.tools = ((StreamBuilderToolKit)aContext);
    this.pega = ((PegaStreamAPI)aContext);
    if (this.pega != null)
      this.pzAuto = this.pega.getAutoStreamRuntime();
    else {
      this.pzAuto = null;
    }
    // Clearing the parent tag makes the first tag of the next run a top-level tag.
    this.mParentTag = null;
    this.mStreamResponse = ((JSPResponse)this.tools);
    this.mHttpServlet = (aContext == null ? null : (HttpServlet)aContext.getHttpServlet());

    this.request = (aContext == null ? null : (HttpServletRequest)aContext.getHttpServletRequest());

    // Both per-run values are cleared so the next execute reads the parent stream properties again
    // and starts with no saved rule key.
    this.mParentStreamProperties = null;
    this.pz_CurrentRuleKey = null;
    if (this.pega != null)
      this.pega.setTrackMissingProperties("Rule-Obj-XML");
  }
}
