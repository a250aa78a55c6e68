/*
 * Renders a stream of XML from the current step page: a RuleUpdates element holding a cluster
 * label, an optional status, start and stop times, a count, and one Entry element for each row of
 * .pxResults. The execute method owns the lifecycle: it swaps per-stream settings onto the shared
 * runtime, calls performStream, and restores those settings in finally blocks. performStream then
 * writes the literal markup itself and fills in each value through a pooled ReferenceTag handler.
 * Repeated and embedded content goes through pooled ForEachTag and WithEmbeddedTag handlers, which
 * change mParentTag while they run. Instances are reused, and cleanForReuse must rebind them to a
 * context before each use.
 */
package com.belvarex.generated.xml;

import com.lanritec.belvarex.pub.runtime.IControlRuntimeUtilities;

import java.util.Collections;
import java.util.Map;

import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

/**
 * Stream class for the MAPFROM variation of PegaAESRemote-Interface-RuleUpdate!RuleUpdate
 */
public class ra_stream_ruleupdate_mapfrom_1630abc46e0ce13e75e88c77328a32fc extends com.lanritec.belvarex.priv.runtime.jsp.StreamBuilderBase implements com.lanritec.belvarex.pub.runtime.StreamBuilder, com.lanritec.belvarex.pub.runtime.FUASupport, com.lanritec.belvarex.pub.runtime.FUAReusable, com.lanritec.belvarex.pub.runtime.WebAllowable {

  /**
   * Logger used only when execute catches a failure; the error is logged here before being
   * rethrown wrapped.
   */
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper("Rule_Obj_XML.RuleUpdate.MAPFROM.PegaAESRemote_Interface_RuleUpdate.Stream");

  /**
   * The context must not be null, because tools, which cleanForReuse casts from it, is
   * dereferenced on the next line.
   */
  public ra_stream_ruleupdate_mapfrom_1630abc46e0ce13e75e88c77328a32fc(com.lanritec.belvarex.priv.PegaAPI context)
  {
    cleanForReuse(context);
    this.controlRuntimeUtilities = this.tools.getControlUtilities();
  }

  public boolean isAllowedInWeb() {
    return true;
  }

  private static String pxUniqueStreamHash = "2e5ca8924fb9662d4d0f740396db035685198c2b";
  @SuppressWarnings("unused")
  private boolean pxIsNonTemplateStream = false;
  /**
   * Reset to the NUL character at the start of every execute call.
   */
  private char previousTemplatingStatus = '\0';
  @SuppressWarnings({ "unchecked", "unused" })
  private java.util.Map mParentStreamProperties = null;
  /**
   * Holds the key of the rule being rendered; execute saves the previous value and restores it
   * when rendering ends.
   */
  protected String pz_CurrentRuleKey;
  private IControlRuntimeUtilities controlRuntimeUtilities = null;

  /**
   * The service method does the real work of completing the stream.
   */
  public void execute()
  {
    // Per-call state is reset first, so a reused instance does not carry the previous run's
    // status.
    previousTemplatingStatus = '\0';
    pzAuto.beginStream(pega);
    initRequiredPages();

    // Builds a fresh page context over the servlet, request and response bound by cleanForReuse;
    // out and session are taken from it, and it is released in the outer finally.
    this.pageContext = pega.getJSPFactory().getPageContext(this.mHttpServlet,this.request,this.mStreamResponse,null, true, 0, true);
    this.application = this.pageContext.getServletContext();
    this.out = this.pageContext.getOut();
    this.session = this.pageContext.getSession();
    //Set the response content type before any actual Stream output
    mStreamResponse.setContentType("text/html;charset=UTF-8");

    try {
      // This local shadows the field of the same name; only the assignment below makes it visible
      // to other methods.
      String pz_CurrentRuleKey = "RULE-OBJ-XML PEGAAESREMOTE-INTERFACE-RULEUPDATE RULEUPDATE!MAPFROM #20191024T064011.379 GMT";
      String pzOldCurrentRuleKey = this.pz_CurrentRuleKey;
      this.pz_CurrentRuleKey = pz_CurrentRuleKey;

      // Each setting swapped here is captured first, so the inner finally can put back exactly
      // what an enclosing stream had.
      String sOldJspBaseClass = mStreamResponse.getJspBaseClass();
      mStreamResponse.setJspBaseClass("Rule-Obj-XML");
      Map oOldPropertyDefinitions = mStreamResponse.getPropertyDefinitions();
      mStreamResponse.setPropertyDefinitions(oPropDefinitions);

      // Captured at most once per reuse cycle: substituting an empty map for a null result keeps
      // the field non-null, so a later execute does not overwrite it.
      if (mParentStreamProperties == null) {
        mParentStreamProperties = pega.getStreamProperties();
        if (mParentStreamProperties == null) {
          mParentStreamProperties = Collections.EMPTY_MAP;
        }
        }
      pega.setStreamProperties(oStreamProperties);

      // Each enable call returns the previous flag, and the inner finally restores the three flags
      // in order whether rendering succeeds or throws.
      boolean bWasShowMeInsertEnabled = pega.enableShowMeInsert(false);
      boolean bWasShowMePropertyEnabled = pega.enableShowMeProperty(false);
      boolean bWasShowMeDeclarativeEnabled = pega.enableShowMeDeclarative(false);

      try {
        // Rendering happens only when the prolog returns true; the epilog in finally runs in
        // either case.
        if (pega.streamProlog(oTraceInfo)) {

          // dispatch to an explicitly invoked method if there is one
          if (!pzDispatchToInvokedMethod()) {
            performStream();
          }

        }
      } catch (Throwable thr) { 
        // Both the log entry and the wrapped exception carry the current section message, so the
        // failure can be traced to a point in the stream.
        oLog.error(pzAuto.getException().getSectionMsg(), thr);
        throw new com.lanritec.belvarex.pub.PRRuntimeException(pzAuto.getException().getSectionMsg() + " : " + thr.getMessage(), thr);
      } finally {
        pega.enableShowMeInsert(bWasShowMeInsertEnabled);
        pega.enableShowMeProperty(bWasShowMePropertyEnabled);
        pega.enableShowMeDeclarative(bWasShowMeDeclarativeEnabled);
        // Restores the response and the rule key to the values saved before rendering, so an
        // enclosing stream sees its own settings again.
        mStreamResponse.setPropertyDefinitions(oOldPropertyDefinitions);
        mStreamResponse.setJspBaseClass(sOldJspBaseClass);
        this.pz_CurrentRuleKey = pzOldCurrentRuleKey;
        pega.streamEpilog(oTraceInfo, false);
      }
    } catch (Throwable pza) {
      // Any throwable, including the wrapped one rethrown above, ends up here instead of
      // propagating out of execute.
      handleError(pza);
    } finally {
      // Runs on every path: ends the stream, gives back the page context, and hands back the
      // request captured in cleanForReuse.
      pzAuto.finishStream();
      if (pega.getJSPFactory() != null) {
        pega.getJSPFactory().releasePageContext(this.pageContext);
      }
      pega.returnHTTPServletRequest(this.request);
    }




  }


  public void fuaInit() {}
  public void fuaDestroy() {}

  /**
   * Two rules this stream uses, returned as the same static array on every call.
   */
  private static final String[] oDependencies = {"Rule-Obj-Activity:PZASSEMBLEPREPROCESS", "Rule-Obj-XML:RULEUPDATE!MAPFROM"};
  public String[] getUsedRules() {
    return oDependencies;
  }

  /**
   * Each entry describes one rule in oDependencies in the same order, with that rule's name,
   * class, ruleset and key.
   */
  private static final com.lanritec.belvarex.priv.generator.DependentRuleInfo[] oDependentRuleInfos = {
    new com.lanritec.belvarex.priv.generator.DependentRuleInfo("PZASSEMBLEPREPROCESS", "Rule-Obj-Activity", "RULE-", true, "Rule-Obj-XML", "Pega-RulesEngine", "08-01-01", "RULE-OBJ-ACTIVITY RULE- PZASSEMBLEPREPROCESS #20180713T132655.315 GMT", "!PZASSEMBLEPREPROCESS", true, false, "ABSOLUTE_IS_NOT_PRIMARY", 0x1), 
new com.lanritec.belvarex.priv.generator.DependentRuleInfo("RULEUPDATE!MAPFROM", "Rule-Obj-XML", "PEGAAESREMOTE-INTERFACE-RULEUPDATE", false, "", "PegaAESRemote", "08-04-01", "RULE-OBJ-XML PEGAAESREMOTE-INTERFACE-RULEUPDATE RULEUPDATE!MAPFROM #20191024T064011.379 GMT", "!RULEUPDATE!MAPFROM", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -1696075739)
  };

  public com.lanritec.belvarex.priv.generator.DependentRuleInfo[] getDependentRuleInfos() {
    return oDependentRuleInfos;
  }

  /**
   * Returns a fixed hash string; the method is static, so it can be read without an instance.
   */
  public static String getFUAContentHash() {
    return "fa1abbe689d6a97889b30260e16f8c02";
  }

  public String getDefinitionAppliesToClass() {
    return "PegaAESRemote-Interface-RuleUpdate";
  }

  public String getAspect() {
    return "Stream";
  }

  /**
   * Writes one Entry element for the embedded page named by sName. It returns true when any
   * reference or the end tag asks to skip the page, and the caller then stops rendering at once.
   */
  private boolean renderEntryWithEmbedded(
      javax.servlet.jsp.PageContext jspPageContext, 
      String sName) throws Throwable
  {
    javax.servlet.jsp.tagext.Tag oldParentTag;

    // start WithEmbeddedTagHandler
    com.lanritec.belvarex.jsptags.WithEmbeddedTag withEmbeddedTagHandler = 
      (com.lanritec.belvarex.jsptags.WithEmbeddedTag) com.lanritec.belvarex.priv.runtime.jsp.JSPTagHandlerPool.getInstance().get(com.lanritec.belvarex.jsptags.WithEmbeddedTag.class);
    withEmbeddedTagHandler.setPageContext(this.pageContext);
    withEmbeddedTagHandler.setParent(this.mParentTag);
    withEmbeddedTagHandler.setName(sName);

    // The body runs at least once, unless the start tag returns SKIP_BODY, and repeats while
    // doAfterBody returns EVAL_BODY_AGAIN.
    int startTagValue = withEmbeddedTagHandler.doStartTag();
    if (startTagValue != Tag.SKIP_BODY) {
      // body to loop over....
      do {
        //Set parent to tag handler
        oldParentTag = this.mParentTag;
        // While the body renders, this handler is the parent, so the ReferenceTag handlers resolve
        // their property names against the embedded page.
        this.mParentTag = withEmbeddedTagHandler;

        tools.appendString("<Entry");
        // RuleName is written only when the property is present, or in preview mode. A row without
        // .pyRuleName therefore starts as <Entry RuleType=".
        if (hasProperty(".pyRuleName")) {
          tools.appendString(" RuleName=\"");
          if (renderReference(this.pageContext, ".pyRuleName", "normal")) {
            return true;
          }
          tools.appendString("\"");
        }
         // RuleType, ClassName, RuleSetVersion, UpdateOperator and UpdateDateTime are always
         // written, even when the value is absent, so the attribute can end up empty.
         tools.appendString(" RuleType=\"");
         if (renderReference(this.pageContext, ".pyClass", "normal")) {
           return true;
         }
         tools.appendString("\" ClassName=\"");
         if (renderReference(this.pageContext, ".pyClassName", "normal")) {
           return true;
         }
         tools.appendString("\"");
        if (hasProperty(".pyRuleSet")) {
          tools.appendString(" RuleSetName=\"");
          if (renderReference(this.pageContext, ".pyRuleSet", "normal")) {
            return true;
          }
          tools.appendString("\"");
        }
           tools.appendString(" RuleSetVersion=\"");
           if (renderReference(this.pageContext, ".pyRuleSetVersion", "normal")) {
             return true;
           }
           tools.appendString("\" UpdateOperator=\"");
           if (renderReference(this.pageContext, ".pxUpdateOpName", "normal")) {
             return true;
           }
           tools.appendString("\" UpdateDateTime=\"");
           if (renderReference(this.pageContext, ".pxCommitDateTime", "normal")) {
             return true;
           }
           tools.appendString("\"/>");

        //Reset the parent
        this.mParentTag = oldParentTag;

        // re-evaluate the body
      } while( withEmbeddedTagHandler.doAfterBody() == BodyTag.EVAL_BODY_AGAIN ); 
    }

    // Ending the tag
    if (withEmbeddedTagHandler.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    // The handler goes back to the pool only on the normal path; an early true return skips this
    // line.
    com.lanritec.belvarex.priv.runtime.jsp.JSPTagHandlerPool.getInstance().reuse(withEmbeddedTagHandler);
    return false;

  }  // end WithEmbeddedTagHandler




  /**
   * Renders the body once for each iteration that the ForEachTag allows over the list named by
   * sName. Each pass writes one Entry for the current row, named "$this".
   */
  private boolean renderForEachResults(
      javax.servlet.jsp.PageContext jspPageContext, 
      String sName) throws Throwable
  {
    // start ForEachTagHandler
    com.lanritec.belvarex.jsptags.ForEachTag forEachTagHandler = 
      (com.lanritec.belvarex.jsptags.ForEachTag) com.lanritec.belvarex.priv.runtime.jsp.JSPTagHandlerPool.getInstance().get(com.lanritec.belvarex.jsptags.ForEachTag.class);
    forEachTagHandler.setPageContext(this.pageContext);
    forEachTagHandler.setParent(this.mParentTag);
    forEachTagHandler.setName(sName);

    int startTagValue = forEachTagHandler.doStartTag();
    if (startTagValue != Tag.SKIP_BODY) {
      // With any start value other than EVAL_BODY_INCLUDE, output is buffered: out is pointed at a
      // pushed BodyContent, and the matching popBody below restores it.
      if (startTagValue != Tag.EVAL_BODY_INCLUDE) {
        BodyContent bodyContent = this.pageContext.pushBody();
        this.out = bodyContent;
        forEachTagHandler.setBodyContent(bodyContent);
        forEachTagHandler.doInitBody();
      }
      // body to loop over here...
      do {
        javax.servlet.jsp.tagext.Tag oldParentTag;

        //Set parent to tag handler
        oldParentTag = this.mParentTag;
        // Making the loop handler the parent is what lets "$this" in the nested call refer to the
        // current row. For example, if doAfterBody returns EVAL_BODY_AGAIN twice, three Entry
        // elements are written.
        this.mParentTag = forEachTagHandler;


        // renderEntryWithEmbedded("$this")
        if (renderEntryWithEmbedded(this.pageContext, "$this")) {
          return true;
        }

        //Reset the parent
        this.mParentTag = oldParentTag;

        // re-evaluate the body
      } while( forEachTagHandler.doAfterBody() == BodyTag.EVAL_BODY_AGAIN ); 
      // Tested against the same start value as the push above, so every push is matched by exactly
      // one pop.
      if ( startTagValue != Tag.EVAL_BODY_INCLUDE) {
        this.out = this.pageContext.popBody();
      }
    }

    //Ending the tag
    if (forEachTagHandler.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    com.lanritec.belvarex.priv.runtime.jsp.JSPTagHandlerPool.getInstance().reuse(forEachTagHandler);
    return false;

  }  // end ForEachTagHandler




  /**
   * Only starts and ends a WithEmbeddedTag for sName and writes no body. Its result matters only
   * through a SKIP_PAGE end tag.
   */
  private boolean renderFirstResultEmbedded(
      javax.servlet.jsp.PageContext jspPageContext, 
      String sName) throws Throwable
  {
    // start WithEmbeddedTagHandler
    com.lanritec.belvarex.jsptags.WithEmbeddedTag withEmbeddedTagHandler = 
      (com.lanritec.belvarex.jsptags.WithEmbeddedTag) com.lanritec.belvarex.priv.runtime.jsp.JSPTagHandlerPool.getInstance().get(com.lanritec.belvarex.jsptags.WithEmbeddedTag.class);
    withEmbeddedTagHandler.setPageContext(this.pageContext);
    withEmbeddedTagHandler.setParent(this.mParentTag);
    withEmbeddedTagHandler.setName(sName);

    withEmbeddedTagHandler.doStartTag();

    // Ending the tag
    if (withEmbeddedTagHandler.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    com.lanritec.belvarex.priv.runtime.jsp.JSPTagHandlerPool.getInstance().reuse(withEmbeddedTagHandler);
    return false;

  }  // end WithEmbeddedTagHandler




  @SuppressWarnings("unchecked")
  private boolean hasProperty(String sPropertyName) throws Throwable
  {
    // True in preview mode whatever the data, so every optional element is shown there; otherwise
    // true only when the step page returns a non-null value for the name.
    return  (pega.isPreviewMode() || tools.getStepPage().getIfPresent(sPropertyName, true) != null);
  }


  /**
   * Writes one property value through a pooled ReferenceTag, with sMode as its mode and the
   * current mParentTag as its parent. Returns true when the end tag returns SKIP_PAGE.
   */
  private boolean renderReference(
      javax.servlet.jsp.PageContext jspPageContext, 
      String sPropertyName, 
      String sMode) throws Throwable {
    com.lanritec.belvarex.jsptags.ReferenceTag referenceHandler =
      (com.lanritec.belvarex.jsptags.ReferenceTag)com.lanritec.belvarex.priv.runtime.jsp.JSPTagHandlerPool.getInstance().get(com.lanritec.belvarex.jsptags.ReferenceTag.class);
    referenceHandler.setPageContext(this.pageContext);
    referenceHandler.setParent(this.mParentTag);
    referenceHandler.setN((String) (sPropertyName));
    referenceHandler.setM(sMode);

    // The start tag's return value is ignored; only the end tag decides whether rendering
    // continues.
    referenceHandler.doStartTag();

    if (referenceHandler.doEndTag() == Tag.SKIP_PAGE) {
      return true;
    }
    com.lanritec.belvarex.priv.runtime.jsp.JSPTagHandlerPool.getInstance().reuse(referenceHandler);
    return false;

  }


  /**
   * Each renderReference call returning true ends the method at once, leaving the closing tags
   * unwritten.
   */
  private void performStream() throws Throwable {

    tools.appendString("<RuleUpdates> <ClusterName>");

    if (renderReference(pageContext, ".pyLabel", "normal")) {
      return;
    }
 
    tools.appendString("</ClusterName> ");
    // Status is the only top-level element that is optional; the other elements are written even
    // when their property is empty.
    if (hasProperty(".pyStatusMessage")) {
      tools.appendString("<Status>");
      if (renderReference(pageContext, ".pyStatusMessage", "normal")) {
        return;
      }
      tools.appendString("</Status>");
    }
    // StartDateTime is filled from .pyTempText, and StopDateTime below from .pyLatestResult.
    tools.appendString(" <StartDateTime>");
    if (renderReference(pageContext, ".pyTempText", "normal")) {
      return;
    }
    tools.appendString("</StartDateTime> <StopDateTime>");
    if (renderReference(pageContext, ".pyLatestResult", "normal")) {
      return;
    }
    tools.appendString("</StopDateTime> <Count>");
    if (renderReference(pageContext, ".pyCount", "normal")) {
      return;
    }
    tools.appendString("</Count> <Entries> ");
    // The first row is visited on its own before the loop; this call writes nothing.
    if (renderFirstResultEmbedded(pageContext, ".pxResults(1)")) {
      return;
    }
    if (renderForEachResults(pageContext, ".pxResults")) {
      return;
    }
    // Written only if every earlier step completed without asking to skip the page.
    tools.appendString(" </Entries> </RuleUpdates> ");

  } // end method

  /**
   * Static and shared by every instance: filled once in the static block below, keyed by
   * "Class.property", and installed on the response during execute.
   */
  private static final java.util.Map oPropDefinitions = new java.util.HashMap();
  private static final java.util.Map oStreamProperties;

  static {
    // Keys cover both the top-level properties and the per-row ones referenced in the Entry
    // attributes.
    oPropDefinitions.put("Data-Rule-Summary.pxCommitDateTime", new com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition("Data-Rule-Summary", "pxCommitDateTime", "sMY", true, true, "DateTime-Long", false));
    oPropDefinitions.put("PegaAESRemote-Interface-RuleUpdate.pyLatestResult", new com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition("PegaAESRemote-Interface-RuleUpdate", "pyLatestResult", "sTN", false, true, "Default", false));
    oPropDefinitions.put("Data-Rule-Summary.pxUpdateOpName", new com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition("Data-Rule-Summary", "pxUpdateOpName", "sTY", true, true, "pxUpdateOpName", false));
    oPropDefinitions.put("Data-Rule-Summary.pyClass", new com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition("Data-Rule-Summary", "pyClass", "sIN", false, true, "RuleTypeToClass", false));
    oPropDefinitions.put("Data-Rule-Summary.pyRuleSetVersion", new com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition("Data-Rule-Summary", "pyRuleSetVersion", "sTN", false, true, "Default", false));
    oPropDefinitions.put("PegaAESRemote-Interface-RuleUpdate.pyCount", new com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition("PegaAESRemote-Interface-RuleUpdate", "pyCount", "sNN", false, true, "Default", false));
    oPropDefinitions.put("Data-Rule-Summary.pyRuleSet", new com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition("Data-Rule-Summary", "pyRuleSet", "sTN", false, true, "Default", false));
    oPropDefinitions.put("PegaAESRemote-Interface-RuleUpdate.pyLabel", new com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition("PegaAESRemote-Interface-RuleUpdate", "pyLabel", "sTN64", false, true, "FixedSizeForInput", true));
    oPropDefinitions.put("PegaAESRemote-Interface-RuleUpdate.pyTempText", new com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition("PegaAESRemote-Interface-RuleUpdate", "pyTempText", "sTN", false, true, "pxTextInput", false));
    oPropDefinitions.put("PegaAESRemote-Interface-RuleUpdate.pyStatusMessage", new com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition("PegaAESRemote-Interface-RuleUpdate", "pyStatusMessage", "sTN", false, true, "Default", false));
    oPropDefinitions.put("Data-Rule-Summary.pyClassName", new com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition("Data-Rule-Summary", "pyClassName", "sIN", false, true, "Default", false));
    oPropDefinitions.put("Data-Rule-Summary.pyRuleName", new com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition("Data-Rule-Summary", "pyRuleName", "sTN255", false, true, "Default", false));
    // Installed through setStreamProperties while execute runs, describing this stream's rule to
    // the runtime.
    oStreamProperties = new java.util.HashMap();
    oStreamProperties.put("pyRuleAvailable", "Yes");
    oStreamProperties.put("pyCircumstanceDateProp", "");
    oStreamProperties.put("pyCircumstanceVal", "");
    oStreamProperties.put("pyMethodStatus", "");
    oStreamProperties.put("pyClassName", "PegaAESRemote-Interface-RuleUpdate");
    oStreamProperties.put("pyCircumstanceProp", "");
    oStreamProperties.put("pzInsKey", "RULE-OBJ-XML PEGAAESREMOTE-INTERFACE-RULEUPDATE RULEUPDATE!MAPFROM #20191024T064011.379 GMT");
    oStreamProperties.put("pxObjClass", "Rule-Obj-XML");
    oStreamProperties.put("pyCircumstanceDate", "");
    oStreamProperties.put("pyRuleEnds", "");
    oStreamProperties.put("pyRuleStarts", "");
    oStreamProperties.put("pyJavaGenerateAPIVersion", "04-02");
    oStreamProperties.put("pyXMLType", "MAPFROM");
    oStreamProperties.put("pyRuleSet", "PegaAESRemote");
    oStreamProperties.put("pyCorrType", "");
    oStreamProperties.put("pyStreamName", "RuleUpdate");
    oStreamProperties.put("pyRuleSetVersion", "08-04-01");
  }

  /**
   * Shared trace descriptor passed to streamProlog and streamEpilog, and the source for the
   * ruleset lookup below.
   */
  private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo oTraceInfo = new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-OBJ-XML PEGAAESREMOTE-INTERFACE-RULEUPDATE RULEUPDATE!MAPFROM #20191024T064011.379 GMT" , "PegaAESRemote-Interface-RuleUpdate RuleUpdate MAPFROM", "PegaAESRemote", "08-04-01", "20191024T064011.379 GMT");

  public com.lanritec.belvarex.priv.tracer.RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
    return oTraceInfo;
  }

  /**
   * Builds a new two-element array on every call: ruleset name first, then version.
   */
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] {oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion()};
  }

  /**
   * Rebinds a pooled instance to a new context, clearing the parent tag, the cached parent stream
   * properties and the rule key. It can be called with null, leaving pzAuto, mHttpServlet and
   * request null.
   */
  public void cleanForReuse(com.lanritec.belvarex.priv.PegaAPI context)
  {
    // The same context object is cast to the toolkit, the stream API and, through tools, the
    // response, so it must implement all three.
    this.tools = (com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit) context;
    this.pega = (com.lanritec.belvarex.priv.runtime.PegaStreamAPI) context;
    if (this.pega != null) {
      this.pzAuto = this.pega.getAutoStreamRuntime();
    } else {
      this.pzAuto = null;
    }
    this.mParentTag = null;
    this.mStreamResponse = (com.lanritec.belvarex.priv.util.JSPResponse) this.tools;
    this.mHttpServlet = context == null ? null : (javax.servlet.http.HttpServlet)context.getHttpServlet();
    this.request = context == null ? null : (javax.servlet.http.HttpServletRequest)context.getHttpServletRequest();
    this.mParentStreamProperties = null;
    this.pz_CurrentRuleKey = null;
    if (this.pega != null) {
      // Missing-property tracking is switched on only when a context is bound.
      pega.setTrackMissingProperties("Rule-Obj-XML");
    };
  }

}
