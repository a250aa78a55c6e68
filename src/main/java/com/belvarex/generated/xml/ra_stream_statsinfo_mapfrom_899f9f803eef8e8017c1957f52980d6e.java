/*
 * Writes the step page out as an XML fragment. A StatsInfo root holds an optional ClusterName
 * taken from .pyLabel, an Entries element with one self-closing Entry per element of .pxResults,
 * and an optional Status taken from .pyStatusMessage. execute() saves the response's base class,
 * property definitions and current rule key, installs this rule's static tables, runs
 * performStream() behind the prolog and dispatch checks, and restores the saved state in finally
 * blocks. performStream() drives helpers that borrow JSP tag handlers from a shared pool and chain
 * them through mParentTag, so relative references such as ".Calls" resolve against the current
 * list element. Each helper returns true when a tag's end asks to skip the rest of the page, and
 * every caller then returns at once without writing further markup.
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

public class ra_stream_statsinfo_mapfrom_899f9f803eef8e8017c1957f52980d6e extends StreamBuilderBase implements StreamBuilder, FUASupport,  FUAReusable,  WebAllowable
{
  /**
   * Used only in execute() to log a failure from the stream body before it is wrapped and
   * rethrown.
   */
  private static final LogHelper oLog = new LogHelper("Rule_Obj_XML.StatsInfo.mapfrom.PegaAESRemote_Interface_DBStats.Stream");
  /**
   * Captured on the first execute() after cleanForReuse(), which resets it to null. An empty map
   * stands in when the context reports no stream properties, so it is non-null after that capture.
   */
  private Map mParentStreamProperties = null;
  /**
   * execute() saves the caller's value, sets this rule's key while the body runs, and puts the
   * saved value back in the inner finally, even when the body fails.
   */
  protected String pz_CurrentRuleKey;
  private IControlRuntimeUtilities controlRuntimeUtilities = null;

  public ra_stream_statsinfo_mapfrom_899f9f803eef8e8017c1957f52980d6e(PegaAPI context)
  {
    // Construction shares the setup used for reuse, and it must run first because the next line
    // reads this.tools, which cleanForReuse assigns.
    cleanForReuse(context);
    this.controlRuntimeUtilities = this.tools.getControlUtilities();
  }

  public boolean isAllowedInWeb()
  {
    return true;
  }
  private static String pxUniqueStreamHash = "4beb5fbad45583ed316ebf6671daf15f3cadec3f";
  private boolean pxIsNonTemplateStream = false;
  /**
   * The char zero. execute() resets it to this value at the start of every run.
   */
  private char previousTemplatingStatus = '\000';

  public void execute()
  {
    String prevRuleKey;
    boolean wasShowMeInsertEnabled, wasShowMePropertyEnabled, wasShowMeDeclarativeEnabled;
	  
    this.previousTemplatingStatus = '\000';
    this.pzAuto.beginStream(this.pega);
    initRequiredPages();
    // The page context is built from this instance's servlet, request and stream response. out,
    // application and session are then taken from it, so tag handlers write into the stream
    // response.
    this.pageContext = this.pega.getJSPFactory().getPageContext(mHttpServlet, request, this.mStreamResponse, null, true, 0, true);
    this.application = this.pageContext.getServletContext();
    this.out = this.pageContext.getOut();
    this.session = this.pageContext.getSession();
    this.mStreamResponse.setContentType("text/html;charset=UTF-8");
    try
    {
      // Each value saved in this block has a matching restore in the inner finally. Without the
      // restores, a failing body would leave the response bound to this rule's base class and
      // property definitions.
      prevRuleKey = this.pz_CurrentRuleKey;
      this.pz_CurrentRuleKey = "RULE-OBJ-XML PEGAAESREMOTE-INTERFACE-DBSTATS STATSINFO!MAPFROM #20180713T144026.332 GMT";
      String prevClass = this.mStreamResponse.getJspBaseClass();
      this.mStreamResponse.setJspBaseClass("Rule-Obj-XML");
      Map prevPropDefs = this.mStreamResponse.getPropertyDefinitions();
      this.mStreamResponse.setPropertyDefinitions(propDefinitions);
      // The null check makes only the first run after cleanForReuse() read the context's stream
      // properties. Later runs reuse the captured map.
      if (this.mParentStreamProperties == null)
      {
        this.mParentStreamProperties = this.pega.getStreamProperties();
        if (this.mParentStreamProperties == null)
        {
          this.mParentStreamProperties = Collections.EMPTY_MAP;
        }
      }
      // From here on, lookups through the context see this rule's static streamProperties table.
      this.pega.setStreamProperties(streamProperties);

      // The three flags are switched off for the render. The values returned here are passed back
      // to the same setters in finally, so the caller's settings come back even after a failure.
      wasShowMeInsertEnabled = this.pega.enableShowMeInsert(false);
      wasShowMePropertyEnabled = this.pega.enableShowMeProperty(false);
      wasShowMeDeclarativeEnabled = this.pega.enableShowMeDeclarative(false);
      try
      {
        // The body runs only when streamProlog returns true and pzDispatchToInvokedMethod()
        // returns false. In every other case nothing is rendered, but the finally still restores
        // state and calls the epilog.
        if ((this.pega.streamProlog(traceInfo)) && (!pzDispatchToInvokedMethod()))
          performStream();
      }
      catch (Throwable thr)
      {
        // Every throwable is logged with the auto-stream runtime's section message. It is then
        // wrapped so the new message joins the two with " : ", for example section "S" and cause
        // "boom" give "S : boom".
        oLog.error(this.pzAuto.getException().getSectionMsg(), thr);
        throw new PRRuntimeException(this.pzAuto.getException().getSectionMsg() + " : " + thr.getMessage(), thr);
      }
      finally
      {
        this.pega.enableShowMeInsert(wasShowMeInsertEnabled);
        this.pega.enableShowMeProperty(wasShowMePropertyEnabled);
        this.pega.enableShowMeDeclarative(wasShowMeDeclarativeEnabled);
        this.mStreamResponse.setPropertyDefinitions(prevPropDefs);
        this.mStreamResponse.setJspBaseClass(prevClass);
        this.pz_CurrentRuleKey = prevRuleKey;
        // Because it sits in finally, the epilog runs on every path that entered this try,
        // including a false prolog and a thrown exception.
        this.pega.streamEpilog(traceInfo, false);
      }
    }
    catch (Throwable ex)
    {
      // Anything thrown by the setup steps, by the wrapped body failure or by the inner finally is
      // handed to handleError at this point.
      handleError(ex);
    }
    finally {
      // Runs on every exit. finishStream pairs with beginStream at the top. The page context is
      // released only while a JSP factory is still available, and the request is then handed back
      // to the context.
      this.pzAuto.finishStream();
      if (this.pega.getJSPFactory() != null) {
        this.pega.getJSPFactory().releasePageContext(this.pageContext);
      }
      this.pega.returnHTTPServletRequest(this.request);
    }
  }

  public void fuaInit() {  }

  public void fuaDestroy()
  {
  }

  /**
   * Each dependency is written as "class:name". The method below returns this same static array on
   * every call.
   */
  private static final String[] oDependencies = { "Rule-Obj-Activity:PZASSEMBLEPREPROCESS", "Rule-Obj-XML:STATSINFO!MAPFROM" };

  public String[] getUsedRules()
  {
    return oDependencies;
  }

  /**
   * Detailed records for the same two rules named in oDependencies, in the same order.
   */
  private static final DependentRuleInfo[] oDependentRuleInfos = { new DependentRuleInfo("PZASSEMBLEPREPROCESS", "Rule-Obj-Activity", "RULE-", true, "Rule-Obj-XML", "Pega-RulesEngine", "08-01-01", "RULE-OBJ-ACTIVITY RULE- PZASSEMBLEPREPROCESS #20180713T132655.315 GMT", "!PZASSEMBLEPREPROCESS", true, false, "ABSOLUTE_IS_NOT_PRIMARY", 1), new DependentRuleInfo("STATSINFO!MAPFROM", "Rule-Obj-XML", "PEGAAESREMOTE-INTERFACE-DBSTATS", false, "", "PegaAESRemote", "08-01-01", "RULE-OBJ-XML PEGAAESREMOTE-INTERFACE-DBSTATS STATSINFO!MAPFROM #20180713T144026.332 GMT", "!STATSINFO!MAPFROM", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -226690714) };

  public DependentRuleInfo[] getDependentRuleInfos() { return oDependentRuleInfos; }


  public static String getFUAContentHash()
  {
    return "5b937cf754a7b02eeb868b6fd3ea8230";
  }

  public String getDefinitionAppliesToClass()
  {
    return "PegaAESRemote-Interface-DBStats";
  }

  public String getAspect()
  {
    return "Stream";
  }

  /**
   * Opens a WithEmbeddedTag on name and repeats its body while doAfterBody returns 2
   * (EVAL_BODY_AGAIN). A start result of 0 (SKIP_BODY) skips the body entirely. Each pass writes
   * one Entry element whose attributes are the present step-page properties, always in this fixed
   * order. For example, with only .Calls and .Rows present the output is <Entry calls="…"
   * rows="…"/>.
   */
  private boolean renderEntries(PageContext pageCtx, String name) throws Throwable
  {
    WithEmbeddedTag embeddedTag = (WithEmbeddedTag)JSPTagHandlerPool.getInstance().get(WithEmbeddedTag.class);
    embeddedTag.setPageContext(this.pageContext);
    embeddedTag.setParent(this.mParentTag);
    embeddedTag.setName(name);
    int startResult = embeddedTag.doStartTag();
    if (startResult != 0)
      do {
        // While the body runs, mParentTag points at the embedded tag so nested references resolve
        // in its scope. The previous parent is put back after the element is closed.
        Tag prevParentTag = this.mParentTag;
        this.mParentTag = embeddedTag;
        this.tools.appendString("<Entry");
        // Each attribute is guarded separately, so an absent property drops both its name and its
        // quotes rather than writing an empty value.
        if (isStepPropertyPresent(".AverageTime"))
        {
          this.tools.appendString(" averagetime=\"");
          if (renderReference(this.pageContext, ".AverageTime", "normal"))
            return true;
          this.tools.appendString("\"");
        }
        if (isStepPropertyPresent(".Calls"))
        {
          this.tools.appendString(" calls=\"");
          if (renderReference(this.pageContext, ".Calls", "normal"))
            return true;
          this.tools.appendString("\"");
        }
        if (isStepPropertyPresent(".Query"))
        {
          this.tools.appendString(" query=\"");
          if (renderReference(this.pageContext, ".Query", "normal"))
            return true;
          this.tools.appendString("\"");
        }
        if (isStepPropertyPresent(".TimeinSecs"))
        {
          this.tools.appendString(" timeinsecs=\"");
          if (renderReference(this.pageContext, ".TimeinSecs", "normal"))
            return true;
          this.tools.appendString("\"");
        }
        if (isStepPropertyPresent(".QueryID"))
        {
          this.tools.appendString(" queryid=\"");
          if (renderReference(this.pageContext, ".QueryID", "normal"))
            return true;
          this.tools.appendString("\"");
        }
        if (isStepPropertyPresent(".TotalTime"))
        {
          // Some attribute names differ from their property names. For example, .TotalTime is
          // written as total_time, and the block counters follow the same underscore style.
          this.tools.appendString(" total_time=\"");
          if (renderReference(this.pageContext, ".TotalTime", "normal"))
            return true;
          this.tools.appendString("\"");
        }
        if (isStepPropertyPresent(".Rows"))
        {
          this.tools.appendString(" rows=\"");
          if (renderReference(this.pageContext, ".Rows", "normal"))
            return true;
          this.tools.appendString("\"");
        }
        if (isStepPropertyPresent(".SharedBlksHit"))
        {
          this.tools.appendString(" shared_blks_hit=\"");
          if (renderReference(this.pageContext, ".SharedBlksHit", "normal"))
            return true;
          this.tools.appendString("\"");
        }
        if (isStepPropertyPresent(".SharedBlksRead"))
        {
          this.tools.appendString(" shared_blks_read=\"");
          if (renderReference(this.pageContext, ".SharedBlksRead", "normal"))
            return true;
          this.tools.appendString("\"");
        }
        if (isStepPropertyPresent(".SharedBlksDirtied"))
        {
          this.tools.appendString(" shared_blks_dirtied=\"");
          if (renderReference(this.pageContext, ".SharedBlksDirtied", "normal"))
            return true;
          this.tools.appendString("\"");
        }
        if (isStepPropertyPresent(".SharedBlksWritten"))
        {
          this.tools.appendString(" shared_blks_written=\"");
          if (renderReference(this.pageContext, ".SharedBlksWritten", "normal"))
            return true;
          this.tools.appendString("\"");
        }
        if (isStepPropertyPresent(".TempBlksRead"))
        {
          this.tools.appendString(" temp_blks_read=\"");
          if (renderReference(this.pageContext, ".TempBlksRead", "normal"))
            return true;
          this.tools.appendString("\"");
        }
        if (isStepPropertyPresent(".TempBlksWritten"))
        {
          this.tools.appendString(" temp_blks_written=\"");
          if (renderReference(this.pageContext, ".TempBlksWritten", "normal"))
            return true;
          this.tools.appendString("\"");
        }
        this.tools.appendString("/>");
        this.mParentTag = prevParentTag;
      }
      while (embeddedTag.doAfterBody() == 2);
    // A doEndTag result of 5 (SKIP_PAGE) makes the method return true. On the normal path the
    // handler goes back to the pool and false is returned.
    if (embeddedTag.doEndTag() == 5)
      return true;
    JSPTagHandlerPool.getInstance().reuse(embeddedTag);
    return false;
  }

  /**
   * Iterates the list named by name with a ForEachTag. Each element is rendered by renderEntries
   * on "$this", so one list element yields one Entry.
   */
  private boolean renderForEach(PageContext pageCtx, String name) throws Throwable
  {
    ForEachTag forEachTag = (ForEachTag)JSPTagHandlerPool.getInstance().get(ForEachTag.class);
    forEachTag.setPageContext(this.pageContext);
    forEachTag.setParent(this.mParentTag);
    forEachTag.setName(name);
    int startResult = forEachTag.doStartTag();
    if (startResult != 0)
    {
      // A start result other than 0 (SKIP_BODY) or 1 (EVAL_BODY_INCLUDE), that is 2
      // (EVAL_BODY_BUFFERED), sends output into a pushed BodyContent. With 1, output goes straight
      // to the current writer.
      if (startResult != 1)
      {
        BodyContent bodyContent = this.pageContext.pushBody();
        this.out = bodyContent;
        forEachTag.setBodyContent(bodyContent);
        forEachTag.doInitBody();
      }
      do {
        Tag prevParentTag = this.mParentTag;
        this.mParentTag = forEachTag;
        if (renderEntries(this.pageContext, "$this"))
          return true;
        // Restoring the parent after each element keeps the next element's Entry chained under the
        // ForEachTag and not under a stale handler.
        this.mParentTag = prevParentTag;
      }
      while (forEachTag.doAfterBody() == 2);
      // Pops only when a body was pushed above, so out ends up pointing at the writer that was
      // current before the loop.
      if (startResult != 1)
        this.out = this.pageContext.popBody();
    }
    if (forEachTag.doEndTag() == 5)
      return true;
    JSPTagHandlerPool.getInstance().reuse(forEachTag);
    return false;
  }

  /**
   * Starts and ends a WithEmbeddedTag on name without writing any markup of its own. The start
   * result is not consulted. Only the tag's own start and end effects apply, and a SKIP_PAGE end
   * result makes it return true.
   */
  private boolean renderFirstResult(PageContext pageCtx, String name) throws Throwable
  {
    WithEmbeddedTag embeddedTag = (WithEmbeddedTag)JSPTagHandlerPool.getInstance().get(WithEmbeddedTag.class);
    embeddedTag.setPageContext(this.pageContext);
    embeddedTag.setParent(this.mParentTag);
    embeddedTag.setName(name);
    embeddedTag.doStartTag();
    if (embeddedTag.doEndTag() == 5)
      return true;
    JSPTagHandlerPool.getInstance().reuse(embeddedTag);
    return false;
  }

  /**
   * Emits the property reference through a pooled ReferenceTag in the given mode, and every caller
   * here passes "normal". It returns true when the tag ends with SKIP_PAGE, and on the normal path
   * the handler goes back to the pool.
   */
  private boolean renderReference(PageContext pageCtx, String reference, String mode) throws Throwable
  {
    ReferenceTag referenceTag = (ReferenceTag)JSPTagHandlerPool.getInstance().get(ReferenceTag.class);
    referenceTag.setPageContext(this.pageContext);
    referenceTag.setParent(this.mParentTag);
    referenceTag.setN(reference);
    referenceTag.setM(mode);
    referenceTag.doStartTag();
    if (referenceTag.doEndTag() == 5)
      return true;
    JSPTagHandlerPool.getInstance().reuse(referenceTag);
    return false;
  }

  // In preview mode every property counts as present.
  private boolean isStepPropertyPresent(String name) throws Throwable {
    if (this.pega.isPreviewMode())
    {
      return true;
    }
    // Outside preview mode, a property counts as present exactly when getIfPresent returns
    // non-null. A null result drops the attribute or element along with its surrounding markup.
    Object value = this.tools.getStepPage().getIfPresent(name, true);
    return value != null;
  }

  private void performStream() throws Throwable
  {
    // Markup is written in fixed order. With .pyLabel and .pyStatusMessage both absent, the output
    // is "<StatsInfo>  <Entries> ", the Entry elements, then " </Entries>  </StatsInfo> ". When
    // any helper returns true, output ends at that point and no closing tags are written.
    this.tools.appendString("<StatsInfo> ");
    if (isStepPropertyPresent(".pyLabel"))
    {
      this.tools.appendString("<ClusterName>");
      if (renderReference(this.pageContext, ".pyLabel", "normal"))
        return;
      this.tools.appendString("</ClusterName>");
    }
    this.tools.appendString(" <Entries> ");
    // The first element of .pxResults is entered through an embedded tag before the whole list is
    // iterated.
    if (renderFirstResult(this.pageContext, ".pxResults(1)"))
      return;
    if (renderForEach(this.pageContext, ".pxResults"))
      return;
    this.tools.appendString(" </Entries> ");
    if (isStepPropertyPresent(".pyStatusMessage"))
    {
      this.tools.appendString("<Status>");
      if (renderReference(this.pageContext, ".pyStatusMessage", "normal"))
        return;
      this.tools.appendString("</Status>");
    }
    this.tools.appendString(" </StatsInfo> ");
  }

  /**
   * Keys take the form "class.property". The table is filled in the static block and set on the
   * response only while execute() runs.
   */
  private static final Map propDefinitions = new HashMap();
  /**
   * Fixed metadata for this rule, filled in the static block and installed by execute() in place
   * of the context's own stream properties.
   */
  private static final Map streamProperties;
  private static final RuleTraceInfo traceInfo;

  public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
  {
    return traceInfo;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Builds a new two-element array on each call, holding the ruleset name and then the ruleset
    // version from traceInfo.
    return new String[] { traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion() };
  }

  /**
   * Rebinds this instance to a new context. The context is cast to StreamBuilderToolKit,
   * PegaStreamAPI and, through tools, JSPResponse, so it must implement all three or a
   * ClassCastException follows. A null context leaves pega, pzAuto, the servlet and the request
   * null, and skips the tracking call.
   */
  public void cleanForReuse(PegaAPI context)
  {
    this.tools = ((StreamBuilderToolKit)context);
    this.pega = ((PegaStreamAPI)context);
    if (this.pega != null)
      this.pzAuto = this.pega.getAutoStreamRuntime();
    else
      this.pzAuto = null;
    this.mParentTag = null;
    this.mStreamResponse = ((JSPResponse)this.tools);
    this.mHttpServlet = (context == null ? null : (HttpServlet)context.getHttpServlet());
    this.request = (context == null ? null : (HttpServletRequest)context.getHttpServletRequest());
    // Clearing these fields makes the next execute() capture fresh parent stream properties and
    // start without a rule key from a previous use.
    this.mParentStreamProperties = null;
    this.pz_CurrentRuleKey = null;
    if (this.pega != null)
      this.pega.setTrackMissingProperties("Rule-Obj-XML");
  }

  /**
   * Runs once when the class loads and fills all three static tables that execute() installs.
   * There are 15 property definitions, one for each property the stream reads: the 13 Entry
   * attributes plus .pyLabel and .pyStatusMessage.
   */
  static
  {
    propDefinitions.put("PegaAESRemote-Interface-DBStats.Calls", new LiteweightPropertyDefinition("PegaAESRemote-Interface-DBStats", "Calls", "sTN", false, true, "pxTextInput", false));
    propDefinitions.put("PegaAESRemote-Interface-DBStats.SharedBlksRead", new LiteweightPropertyDefinition("PegaAESRemote-Interface-DBStats", "SharedBlksRead", "sTN", false, true, "pxTextInput", false));
    propDefinitions.put("PegaAESRemote-Interface-DBStats.TotalTime", new LiteweightPropertyDefinition("PegaAESRemote-Interface-DBStats", "TotalTime", "sTN", false, true, "pxTextInput", false));
    propDefinitions.put("PegaAESRemote-Interface-DBStats.Rows", new LiteweightPropertyDefinition("PegaAESRemote-Interface-DBStats", "Rows", "sTN", false, true, "pxTextInput", false));
    propDefinitions.put("PegaAESRemote-Interface-DBStats.TimeinSecs", new LiteweightPropertyDefinition("PegaAESRemote-Interface-DBStats", "TimeinSecs", "sTN", false, true, "pxTextInput", false));
    propDefinitions.put("PegaAESRemote-Interface-DBStats.TempBlksRead", new LiteweightPropertyDefinition("PegaAESRemote-Interface-DBStats", "TempBlksRead", "sTN", false, true, "pxTextInput", false));
    // Differs from the other definitions in its type code, its control name and its final flag.
    propDefinitions.put("PegaAESRemote-Interface-DBStats.pyLabel", new LiteweightPropertyDefinition("PegaAESRemote-Interface-DBStats", "pyLabel", "sTN64", false, true, "FixedSizeForInput", true));
    propDefinitions.put("PegaAESRemote-Interface-DBStats.SharedBlksWritten", new LiteweightPropertyDefinition("PegaAESRemote-Interface-DBStats", "SharedBlksWritten", "sTN", false, true, "pxTextInput", false));
    propDefinitions.put("PegaAESRemote-Interface-DBStats.SharedBlksHit", new LiteweightPropertyDefinition("PegaAESRemote-Interface-DBStats", "SharedBlksHit", "sTN", false, true, "pxTextInput", false));
    propDefinitions.put("PegaAESRemote-Interface-DBStats.TempBlksWritten", new LiteweightPropertyDefinition("PegaAESRemote-Interface-DBStats", "TempBlksWritten", "sTN", false, true, "pxTextInput", false));
    propDefinitions.put("PegaAESRemote-Interface-DBStats.AverageTime", new LiteweightPropertyDefinition("PegaAESRemote-Interface-DBStats", "AverageTime", "sTN", false, true, "pxTextInput", false));
    propDefinitions.put("PegaAESRemote-Interface-DBStats.SharedBlksDirtied", new LiteweightPropertyDefinition("PegaAESRemote-Interface-DBStats", "SharedBlksDirtied", "sTN", false, true, "pxTextInput", false));
    propDefinitions.put("PegaAESRemote-Interface-DBStats.pyStatusMessage", new LiteweightPropertyDefinition("PegaAESRemote-Interface-DBStats", "pyStatusMessage", "sTN", false, true, "Default", false));
    propDefinitions.put("PegaAESRemote-Interface-DBStats.Query", new LiteweightPropertyDefinition("PegaAESRemote-Interface-DBStats", "Query", "sTN", false, true, "pxTextInput", false));
    propDefinitions.put("PegaAESRemote-Interface-DBStats.QueryID", new LiteweightPropertyDefinition("PegaAESRemote-Interface-DBStats", "QueryID", "sTN", false, true, "pxTextInput", false));

    streamProperties = new HashMap();
    streamProperties.put("pyRuleAvailable", "Yes");
    streamProperties.put("pyCircumstanceDateProp", "");
    streamProperties.put("pyCircumstanceVal", "");
    streamProperties.put("pyMethodStatus", "");
    streamProperties.put("pyClassName", "PegaAESRemote-Interface-DBStats");
    streamProperties.put("pyCircumstanceProp", "");
    streamProperties.put("pzInsKey", "RULE-OBJ-XML PEGAAESREMOTE-INTERFACE-DBSTATS STATSINFO!MAPFROM #20180713T144026.332 GMT");
    streamProperties.put("pxObjClass", "Rule-Obj-XML");
    streamProperties.put("pyCircumstanceDate", "");
    streamProperties.put("pyRuleEnds", "");
    streamProperties.put("pyRuleStarts", "");
    streamProperties.put("pyJavaGenerateAPIVersion", "04-02");
    streamProperties.put("pyXMLType", "MAPFROM");
    streamProperties.put("pyRuleSet", "PegaAESRemote");
    streamProperties.put("pyCorrType", "");
    streamProperties.put("pyStreamName", "StatsInfo");
    streamProperties.put("pyRuleSetVersion", "08-01-01");

    // Passed to streamProlog and streamEpilog, and it supplies the ruleset name and version
    // returned by the two unqualified-version accessors.
    traceInfo = new RuleTraceInfo("RULE-OBJ-XML PEGAAESREMOTE-INTERFACE-DBSTATS STATSINFO!MAPFROM #20180713T144026.332 GMT", "PegaAESRemote-Interface-DBStats StatsInfo MAPFROM", "PegaAESRemote", "08-01-01", "20180713T144026.332 GMT");
  }
}
