/*
 * Streams a fixed XML document for a database-activity record. execute creates a JSP page context
 * and swaps in this class's property definitions, stream properties and rule key; if streamProlog
 * reports the stream active and no invoked method is being dispatched, performStream appends a
 * DBActivity element holding an optional cluster name, an Entries list and an optional status.
 * Values are rendered through pooled JSP tag handlers that are borrowed, driven through the
 * standard tag lifecycle and returned to the pool, with mParentTag tracking the enclosing tag.
 * Each render helper returns true when doEndTag asks to skip the rest of the page, and each caller
 * stops at once on true. cleanForReuse binds the context-derived fields that execute relies on, so
 * it must run first; the constructor calls it.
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

public class ra_stream_dbactivity_mapfrom_07f79a962f09dfc5d34385532f048522 extends StreamBuilderBase implements StreamBuilder, FUASupport, FUAReusable, WebAllowable{
  /**
   * Shared by all instances; execute's inner catch logs the section message and the throwable here
   * before rethrowing them wrapped.
   */
  private static final LogHelper oLog = new LogHelper("Rule_Obj_XML.DBActivity.mapfrom.PegaAESRemote_Interface_DBActivity.Stream");
  

  /**
   * Stream properties that were current before the first execute; null means not yet captured, and
   * an empty map stands in when the context had none. cleanForReuse sets it back to null.
   */
  private java.util.Map mParentStreamProperties = null;

  /**
   * Rule key of the running stream; execute saves the caller's value and restores it in its inner
   * finally, so a nested run leaves the outer key intact.
   */
  protected String pz_CurrentRuleKey;

   private IControlRuntimeUtilities controlRuntimeUtilities = null;

  /**
   * cleanForReuse must come first because it assigns tools, which the next line reads.
   */
  public ra_stream_dbactivity_mapfrom_07f79a962f09dfc5d34385532f048522(PegaAPI aContext) {
    cleanForReuse(aContext);
    controlRuntimeUtilities = (IControlRuntimeUtilities)tools.getControlUtilities();
  }

  public boolean isAllowedInWeb() {
    return true;
  }

  private static String pxUniqueStreamHash = "b1d1d3d7bc137944defaf3ba8c37ecc05d789485";

  private boolean pxIsNonTemplateStream = false;
  private char previousTemplatingStatus = 0;

  public void execute() {

    this.previousTemplatingStatus = 0;

    // Paired with finishStream in the outer finally, which runs even when setup or rendering
    // fails.
    this.pzAuto.beginStream(this.pega);

   initRequiredPages();

    // Arguments follow JspFactory.getPageContext: no error page, a session is needed, buffer size
    // 0 and autoflush on, so out writes through to mStreamResponse rather than collecting in a
    // page buffer.
    pageContext = this.pega.getJSPFactory().getPageContext(mHttpServlet, request, mStreamResponse, null, true, 0, true);

    application = pageContext.getServletContext();
    out = pageContext.getOut();
    session = pageContext.getSession();

    // Set the default content type and character encoding
    mStreamResponse.setContentType("text/html;charset=UTF-8");

    try {
    	
      // Previous rule key, class and property definitions are held in locals so the inner finally
      // can put them back after this stream renders.
      String prevRuleKey = this.pz_CurrentRuleKey;
      this.pz_CurrentRuleKey = "RULE-OBJ-XML PEGAAESREMOTE-INTERFACE-DBACTIVITY DBACTIVITY!MAPFROM #20180726T150409.439 GMT";
      
      String prevClass = mStreamResponse.getJspBaseClass();
      mStreamResponse.setJspBaseClass("Rule-Obj-XML");
      java.util.Map prevPropDefs = mStreamResponse.getPropertyDefinitions();
      // References resolve against this rule's property definitions while it renders.
      mStreamResponse.setPropertyDefinitions(this.oPropDefinitions);

      // The parent properties are captured only on the first run after cleanForReuse; later runs
      // keep the cached map.
      if (this.mParentStreamProperties == null) {
        this.mParentStreamProperties = this.pega.getStreamProperties();
        if (this.mParentStreamProperties == null) {
          this.mParentStreamProperties = Collections.EMPTY_MAP;
        }
      }
      this.pega.setStreamProperties(this.oStreamProperties);

      // Each call returns the prior flag value; all three are restored in the inner finally so the
      // caller's settings survive this stream.
      boolean wasShowMeInsertEnabled = this.pega.enableShowMeInsert(false);
      boolean wasShowMePropertyEnabled = this.pega.enableShowMeProperty(false);
      boolean wasShowMeDeclarativeEnabled = this.pega.enableShowMeDeclarative(false);

      try
      {
        // A false result skips rendering, but streamEpilog still runs in the inner finally.
        boolean isStreamActive = this.pega.streamProlog(this.oTraceInfo);

        if (isStreamActive) {
          // Don't do anything when we are dispatching to an invoked method
          if (!pzDispatchToInvokedMethod()) {
            performStream();

          }
        }
      } catch (Throwable thr) {
        // Wrapping prefixes the section message to the cause's message; the outer catch then
        // passes the wrapped exception to handleError.
        this.oLog.error(this.pzAuto.getException().getSectionMsg(), thr);
        throw new PRRuntimeException(this.pzAuto.getException().getSectionMsg() + " : " + thr.getMessage(), thr);
      }
      finally
      {
        this.pega.enableShowMeInsert(wasShowMeInsertEnabled);
        this.pega.enableShowMeProperty(wasShowMePropertyEnabled);
        this.pega.enableShowMeDeclarative(wasShowMeDeclarativeEnabled);
        mStreamResponse.setPropertyDefinitions(prevPropDefs);
        mStreamResponse.setJspBaseClass(prevClass);

        this.pz_CurrentRuleKey = prevRuleKey;
        // Runs even when streamProlog itself throws, since the prolog is inside the inner try.
        this.pega.streamEpilog(this.oTraceInfo, false);
      }
    }
    catch (Throwable ex) {
      // Receives both the wrapped exception from the inner catch and any failure from the setup
      // steps that precede the inner try.
      handleError(ex);
    } finally {
     pzAuto.finishStream();

      // Prevents an exception if getJSPFactory() returns null
      if (this.pega.getJSPFactory() != null) {
        this.pega.getJSPFactory().releasePageContext(pageContext);
      }
      // The request obtained in cleanForReuse is handed back on every path.
      this.pega.returnHTTPServletRequest(request);
    }

  }

  public void fuaInit()
  {
  }

  public void fuaDestroy()
  {
  }

  /**
   * getUsedRules returns this static array itself, not a copy.
   */
  private static final String[] oDependencies = { "Rule-Obj-Activity:PZASSEMBLEPREPROCESS", "Rule-Obj-XML:DBACTIVITY!MAPFROM" };

  public String[] getUsedRules()
  {
    return oDependencies;
  }

  /**
   * One entry per name in oDependencies, in the same order.
   */
  private static final DependentRuleInfo[] oDependentRuleInfos = { new DependentRuleInfo("PZASSEMBLEPREPROCESS", "Rule-Obj-Activity", "RULE-", true, "Rule-Obj-XML", "Pega-RulesEngine", "08-01-01", "RULE-OBJ-ACTIVITY RULE- PZASSEMBLEPREPROCESS #20180713T132655.315 GMT", "!PZASSEMBLEPREPROCESS", true, false, "ABSOLUTE_IS_NOT_PRIMARY", 1), new DependentRuleInfo("DBACTIVITY!MAPFROM", "Rule-Obj-XML", "PEGAAESREMOTE-INTERFACE-DBACTIVITY", false, "", "PegaAESRemote", "08-01-01", "RULE-OBJ-XML PEGAAESREMOTE-INTERFACE-DBACTIVITY DBACTIVITY!MAPFROM #20180726T150409.439 GMT", "!DBACTIVITY!MAPFROM", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 877980327) };

  public DependentRuleInfo[] getDependentRuleInfos()
  {
    return oDependentRuleInfos;
  }

  public static String getFUAContentHash()
  {
    return "4f079131876f879012cfe790e4f01761";
  }

  /**
   * Matches pyClassName in oStreamProperties and the prefix of every key in oPropDefinitions.
   */
  public String getDefinitionAppliesToClass() {
    return "PegaAESRemote-Interface-DBActivity";
  }

  public String getAspect()
  {
    return "Stream";
  }

  /**
   * Writes one self-closing Entry element per pass of a WithEmbeddedTag. Each of Pid, Duration,
   * Query, State and QueryStart becomes an attribute only when isPresent finds it, so an entry
   * holding only Pid and State yields <Entry pid="…" state="…"/>. Returns true when a nested
   * reference or this tag's doEndTag asks to skip the page.
   */
  private boolean renderEntry(PageContext aPageContext, String aName)
    throws Throwable
  {
    WithEmbeddedTag oTagInEntry = null;
    boolean bReturn = false;
    oTagInEntry = (WithEmbeddedTag)JSPTagHandlerPool.getInstance().get(WithEmbeddedTag.class);
    oTagInEntry.setPageContext(this.pageContext);
    oTagInEntry.setParent(mParentTag);
    oTagInEntry.setName(aName);

    int iEval = oTagInEntry.doStartTag();
    // SKIP_BODY (0) writes no element, but doEndTag below still runs.
    if (iEval != 0) {
      // Repeat the body while the tag asks for another evaluation (EVAL_BODY_AGAIN)
      do {
        // While the body runs, nested ReferenceTags take this tag as their parent; the saved
        // parent is put back after each pass.
        Tag parentSave = mParentTag;
        mParentTag = oTagInEntry;
        tools.appendString("<Entry");

        if (this.isPresent(".Pid")) {
          this.tools.appendString(" pid=\"");
          // The ReferenceTag writes the value between the quotes; true means skip the page, so the
          // stream stops here.
          if(renderReference(pageContext, ".Pid", "normal")) return true;
          this.tools.appendString("\"");
        }

        if (this.isPresent(".Duration")) {
          this.tools.appendString(" duration=\"");
          if(renderReference(pageContext, ".Duration", "normal")) return true;
          this.tools.appendString("\"");
        }

        if (this.isPresent(".Query")) {
          this.tools.appendString(" query=\"");
          if(renderReference(pageContext, ".Query", "normal")) return true;
          this.tools.appendString("\"");
        }

        if (this.isPresent(".State")) {
          this.tools.appendString(" state=\"");
          if(renderReference(pageContext, ".State", "normal")) return true;
          this.tools.appendString("\"");
        }

        if (this.isPresent(".QueryStart")) {
          this.tools.appendString(" QueryStart=\"");
          if(renderReference(pageContext, ".QueryStart", "normal")) return true;
          this.tools.appendString("\"");
        }

      // Closes the element after whichever attributes were written, so an entry with no properties
      // present is just <Entry/>.
      this.tools.appendString("/>");

        mParentTag = parentSave;
      } while(oTagInEntry.doAfterBody() == 2);
    }

    // SKIP_PAGE ends the stream
    if (oTagInEntry.doEndTag() == 5) {
      bReturn = true;
      return bReturn;
    }
    // The handler goes back to the pool only on a normal end.
    JSPTagHandlerPool.getInstance().reuse(oTagInEntry);
    oTagInEntry = null;
    return bReturn;
  }

  /**
   * Iterates the list named by aName with a ForEachTag, calling renderEntry on the current element
   * ("$this") once per pass; passes repeat while doAfterBody returns EVAL_BODY_AGAIN (2).
   */
  private boolean renderResults(PageContext aPageContext, String aName)
    throws Throwable
  {
    ForEachTag oTagInResults = null;
    boolean bReturn = false;
    oTagInResults = (ForEachTag)JSPTagHandlerPool.getInstance().get(ForEachTag.class);
    oTagInResults.setPageContext(this.pageContext);
    oTagInResults.setParent(mParentTag);
    oTagInResults.setName(aName);
    int iEval = oTagInResults.doStartTag();
    if (iEval != 0) {
      // Buffer the body unless the tag evaluates it directly (EVAL_BODY_INCLUDE)
      if (iEval != 1) {
        // pushBody redirects out into a BodyContent owned by the tag; the popBody after the loop
        // restores the enclosing writer, so the two must stay paired.
        BodyContent bodyContent = pageContext.pushBody();
        this.out = bodyContent;
        oTagInResults.setBodyContent(bodyContent);
        oTagInResults.doInitBody();
      }
      do {
        Tag parentSave = mParentTag;
        mParentTag = oTagInResults;
        if (this.renderEntry(pageContext, "$this")) return true;

        mParentTag = parentSave;
      } while(oTagInResults.doAfterBody() == 2);
       if (iEval != 1) {
         this.out = pageContext.popBody();
       }
    }
    if (oTagInResults.doEndTag() == 5) {
      bReturn = true;
      return bReturn;
    }
    JSPTagHandlerPool.getInstance().reuse(oTagInResults);
    oTagInResults = null;
    return bReturn;
  }

  /**
   * Runs only the start and end of a WithEmbeddedTag on the named page, with no body evaluation
   * and no output of its own; its result only decides whether the stream continues.
   */
  private boolean renderFirstResult(PageContext aPageContext, String aName)
    throws Throwable
  {
    WithEmbeddedTag oTagInFirstresult = null;
    boolean bReturn = false;

    oTagInFirstresult = (WithEmbeddedTag)JSPTagHandlerPool.getInstance().get(WithEmbeddedTag.class);
    oTagInFirstresult.setPageContext(this.pageContext);
    oTagInFirstresult.setParent(mParentTag);
    oTagInFirstresult.setName(aName);

    oTagInFirstresult.doStartTag();

    if (oTagInFirstresult.doEndTag() == 5) {
      bReturn = true;
      return bReturn;
    }
    JSPTagHandlerPool.getInstance().reuse(oTagInFirstresult);
    oTagInFirstresult = null;
    return bReturn;
  }
 /**
  * aN names the property to write and aM the mode; every call here passes "normal". The
  * ReferenceTag writes the value itself.
  */
 private boolean renderReference(PageContext aPageContext, String aN, String aM) throws Throwable {
  ReferenceTag oTagReference = null;
  boolean bReturn = false;
  oTagReference = (ReferenceTag)JSPTagHandlerPool.getInstance().get(ReferenceTag.class);
  oTagReference.setPageContext(this.pageContext);
  oTagReference.setParent(mParentTag);
  oTagReference.setN(aN);
  oTagReference.setM(aM);
   oTagReference.doStartTag();
    if (oTagReference.doEndTag() == 5) {
       bReturn = true;
       return bReturn;
    }
     JSPTagHandlerPool.getInstance().reuse(oTagReference);
     oTagReference = null;
    return bReturn;
  }

  /**
   * In preview mode every optional element and attribute is treated as present. Otherwise a
   * property counts as present when getIfPresent on the step page returns non-null.
   */
  private boolean isPresent(String aParam1) throws Throwable {
    if (pega.isPreviewMode()) {
      return true;
    }
    if (tools.getStepPage().getIfPresent(aParam1, true) != null) {
      return true;
    }
    return false;
  }

  /**
   * Output shape: "<DBActivity> <ClusterName>…</ClusterName> <Entries> <Entry …/>… </Entries>
   * <Status>…</Status> </DBActivity> ", where ClusterName and Status appear only when pyLabel and
   * pyStatusMessage are present. Any helper returning true ends the method early, leaving later
   * closing tags unwritten.
   */
  private void performStream() throws Throwable {

    tools.appendString("<DBActivity> ");

    if (this.isPresent(".pyLabel")) {
      tools.appendString("<ClusterName>");

      if(renderReference(pageContext, ".pyLabel", "normal")) return;

      tools.appendString("</ClusterName>");
    }

    tools.appendString(" <Entries> ");

    // Runs before the loop over all results; if it skips the page, no entries are written.
    if (this.renderFirstResult(pageContext, ".pxResults(1)")) return;
    if (this.renderResults(pageContext, ".pxResults")) return;

    tools.appendString(" </Entries> ");

    if (this.isPresent(".pyStatusMessage")) {
      tools.appendString("<Status>");

      if(renderReference(pageContext, ".pyStatusMessage", "normal")) return;

      tools.appendString("</Status>");
    }

    tools.appendString(" </DBActivity> ");
  }
  

  // Property definitions keyed by the fully qualified name (class.propname)
  private static final Map oPropDefinitions = new HashMap();

  static
  {
    oPropDefinitions.put("PegaAESRemote-Interface-DBActivity.Duration",new LiteweightPropertyDefinition("PegaAESRemote-Interface-DBActivity",  "Duration",  "sTN",  false,  true,  "pxTextInput", false));
    oPropDefinitions.put("PegaAESRemote-Interface-DBActivity.pyStatusMessage",new LiteweightPropertyDefinition("PegaAESRemote-Interface-DBActivity",  "pyStatusMessage",  "sTN",  false,  true,  "Default", false));
    oPropDefinitions.put("PegaAESRemote-Interface-DBActivity.pyLabel",new LiteweightPropertyDefinition("PegaAESRemote-Interface-DBActivity",  "pyLabel",  "sTN64",  false,  true,  "FixedSizeForInput", true));
    oPropDefinitions.put("PegaAESRemote-Interface-DBActivity.QueryStart",new LiteweightPropertyDefinition("PegaAESRemote-Interface-DBActivity",  "QueryStart",  "sTN",  false,  true,  "pxTextInput", false));
    oPropDefinitions.put("PegaAESRemote-Interface-DBActivity.Pid",new LiteweightPropertyDefinition("PegaAESRemote-Interface-DBActivity",  "Pid",  "sTN",  false,  true,  "pxTextInput", false));
    oPropDefinitions.put("PegaAESRemote-Interface-DBActivity.Query",new LiteweightPropertyDefinition("PegaAESRemote-Interface-DBActivity",  "Query",  "sTN",  false,  true,  "pxTextInput", false));
    oPropDefinitions.put("PegaAESRemote-Interface-DBActivity.State",new LiteweightPropertyDefinition("PegaAESRemote-Interface-DBActivity",  "State",  "sTN",  false,  true,  "pxTextInput", false));

  }

  /**
   * Static and shared by all instances; execute installs it with setStreamProperties. pyClassName
   * agrees with getDefinitionAppliesToClass.
   */
  private static final Map oStreamProperties = new HashMap();

  static
  {
    oStreamProperties.put("pyRuleAvailable", "Yes");
    oStreamProperties.put("pyCircumstanceDateProp", "");
    oStreamProperties.put("pyCircumstanceVal", "");
    oStreamProperties.put("pyMethodStatus", "");
    oStreamProperties.put("pyClassName", "PegaAESRemote-Interface-DBActivity");
    oStreamProperties.put("pyCircumstanceProp", "");
    oStreamProperties.put("pzInsKey", "RULE-OBJ-XML PEGAAESREMOTE-INTERFACE-DBACTIVITY DBACTIVITY!MAPFROM #20180726T150409.439 GMT");
    oStreamProperties.put("pxObjClass", "Rule-Obj-XML");
    oStreamProperties.put("pyCircumstanceDate", "");
    oStreamProperties.put("pyRuleEnds", "");
    oStreamProperties.put("pyRuleStarts", "");
    oStreamProperties.put("pyJavaGenerateAPIVersion", "04-02");
    oStreamProperties.put("pyXMLType", "MAPFROM");
    oStreamProperties.put("pyRuleSet", "PegaAESRemote");
    oStreamProperties.put("pyCorrType", "");
    oStreamProperties.put("pyStreamName", "DBActivity");
    oStreamProperties.put("pyRuleSetVersion", "08-01-01");
  }

  /**
   * Passed to streamProlog and streamEpilog; its rule-set name and version also feed
   * getRuleSetForUnqualifiedVersion.
   */
  private static final RuleTraceInfo oTraceInfo = new RuleTraceInfo("RULE-OBJ-XML PEGAAESREMOTE-INTERFACE-DBACTIVITY DBACTIVITY!MAPFROM #20180726T150409.439 GMT", "PegaAESRemote-Interface-DBActivity DBActivity MAPFROM", "PegaAESRemote", "08-01-01" ,"20180726T150409.439 GMT");

  public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
  {
    return oTraceInfo;
  }

  /**
   * Builds a new two-element array on each call: rule-set name first, then version.
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion() };
  }

  /**
   * The one context object is cast to the toolkit, the stream API and the response, so it must
   * implement all three or a ClassCastException follows. A null context leaves pzAuto, the
   * response, the servlet and the request null. Per-run state (parent tag, cached parent
   * properties, rule key) is reset so the instance can serve a new context.
   */
  public void cleanForReuse(PegaAPI aContext) {
    tools = (StreamBuilderToolKit) aContext;
    pega = (PegaStreamAPI) aContext;
    if (pega != null) {
      pzAuto = pega.getAutoStreamRuntime();
    } else {
      pzAuto = null;
    }
    mParentTag = null;
    mStreamResponse = (JSPResponse) tools;
    mHttpServlet = aContext == null ? null : (HttpServlet) aContext.getHttpServlet();
    request = aContext == null ? null : (HttpServletRequest) aContext.getHttpServletRequest();
    this.mParentStreamProperties = null;
    this.pz_CurrentRuleKey = null;
    
    if (pega != null) {
      // Missing-property tracking is keyed to this stream's rule class and is set only when a
      // context is present.
      pega.setTrackMissingProperties("Rule-Obj-XML");
    }
  }
}
