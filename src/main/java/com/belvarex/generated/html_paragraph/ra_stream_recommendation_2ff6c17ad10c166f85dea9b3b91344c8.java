/*
 * Renders a fixed HTML recommendation about activity performance and alert thresholds, then
 * appends nested paragraphs about standard and dedicated queue processors depending on when-rule
 * checks. execute builds a JSP page context over the stream response and swaps in this stream's
 * rule key, base class, property definitions and stream properties. It runs the body between
 * streamProlog and streamEpilog and restores the earlier key, class and definitions in finally
 * blocks. Each include method repeats that save-set-run-restore pattern for one nested paragraph
 * and also puts the caller's stream properties back. cleanForReuse binds the instance to a context
 * and clears per-run state; the constructor calls it, and it must run again before an instance is
 * reused.
 */
package com.belvarex.generated.html_paragraph;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.priv.runtime.jsp.StreamBuilderBase;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.priv.util.JSPResponse;
import com.lanritec.belvarex.pub.PRRuntimeException;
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

public class ra_stream_recommendation_2ff6c17ad10c166f85dea9b3b91344c8 extends StreamBuilderBase implements StreamBuilder, FUASupport, FUAReusable, WebAllowable
{
  /**
   * Errors from the top-level body and from both nested bodies are logged under this single
   * category before being rethrown.
   */
  private static final com.lanritec.belvarex.priv.LogHelper oLog = 
    new com.lanritec.belvarex.priv.LogHelper(
    "Rule_HTML_Paragraph.Recommendation.PegaAES_Work_Action_QueueProcessor_LongRunningActivity.Stream");
  /**
   * Holds the stream properties that were active before this object first replaced them, or an
   * empty map when there were none. Each capture site checks for null, so only the first capture
   * after cleanForReuse sticks.
   */
  private Map mParentStreamProperties = null;
  
  /**
   * cleanForReuse must run first because getControlUtilities is read from this.tools, which
   * cleanForReuse assigns.
   */
  public ra_stream_recommendation_2ff6c17ad10c166f85dea9b3b91344c8(PegaAPI aContext) {
    cleanForReuse(aContext);
    this.controlRuntimeUtilities = this.tools.getControlUtilities();
  }
  
  public boolean isAllowedInWeb() {
    return true;
  }
  
  private static String pxUniqueStreamHash = "d8530b0e016fea9dfdf96cda2d3da73eb4e522ed";
  private boolean pxIsNonTemplateStream = false;
  
  /**
   * Holds the key of the rule body currently rendering. Every body saves the previous value, sets
   * its own and restores the old one in finally, so after a nested include the key is back to the
   * outer rule's key.
   */
  protected String pz_CurrentRuleKey;
  
  private char previousTemplatingStatus = '\000';
  
  public void execute() {
    // Resetting here makes a reused instance start each run from the zero char, whatever the last
    // run left.
    this.previousTemplatingStatus = '\000';
    
    // Pairs with finishStream in the outermost finally, which runs even when setup below throws.
    this.pzAuto.beginStream(this.pega);
    initRequiredPages();
    
    // Uses mHttpServlet, request and mStreamResponse as set by cleanForReuse. application, out and
    // session are all taken from this one page context.
    this.pageContext = this.pega.getJSPFactory().getPageContext(this.mHttpServlet, this.request, this.mStreamResponse, null, true, 0, true);
    this.application = this.pageContext.getServletContext();
    this.out = this.pageContext.getOut();
    this.session = this.pageContext.getSession();
    // The content type is set before any body text is appended.
    this.mStreamResponse.setContentType("text/html;charset=UTF-8");try
    {
      String prevRuleKey = this.pz_CurrentRuleKey;
      this.pz_CurrentRuleKey = "RULE-HTML-PARAGRAPH PEGAAES-WORK-ACTION-QUEUEPROCESSOR-LONGRUNNINGACTIVITY RECOMMENDATION #20210617T025307.751 GMT";
      String prevClass = this.mStreamResponse.getJspBaseClass();
      this.mStreamResponse.setJspBaseClass("Rule-HTML-Paragraph");
      // The response's current definitions are saved so the finally block can restore them. The
      // value installed next is the null map declared for this stream.
      Map prevPropDefs = this.mStreamResponse.getPropertyDefinitions();
      this.mStreamResponse.setPropertyDefinitions(oPropDefinitionsRecommendation);
      // The parent properties are captured before the next line replaces the context's stream
      // properties; otherwise the capture would only see this stream's own map.
      if (this.mParentStreamProperties == null) {
        this.mParentStreamProperties = this.pega.getStreamProperties();
        if (this.mParentStreamProperties == null) {
          this.mParentStreamProperties = Collections.EMPTY_MAP;
        }
        
      }
      
      // Unlike the include methods, execute does not put the previous stream properties back
      // afterward.
      this.pega.setStreamProperties(oStreamPropertiesRecommendation);
      try
      {
        // The body runs only when streamProlog returns true and pzDispatchToInvokedMethod returns
        // false. In every other case streamEpilog still runs in the finally block.
        if ((this.pega.streamProlog(oTraceInfoRecommendation)) && (!pzDispatchToInvokedMethod())) {
          performStreamRecommendation();
        }
        
      }
      catch (Throwable thr)
      {
        oLog.error(this.pzAuto.getException().getSectionMsg(), thr);
        // Any Throwable is wrapped with the section message as prefix. For example, a section
        // message "S" and a cause message "boom" give "S : boom", and the cause is kept as the
        // exception's cause.
        throw new PRRuntimeException(this.pzAuto.getException().getSectionMsg() + " : " + thr.getMessage(), thr);
      }
      finally {
        // Restores definitions, base class and rule key before the epilog, so the epilog sees the
        // caller's state. The false flag marks the top-level stream; the include methods pass
        // true.
        this.mStreamResponse.setPropertyDefinitions(prevPropDefs);
        this.mStreamResponse.setJspBaseClass(prevClass);
        this.pz_CurrentRuleKey = prevRuleKey;
        this.pega.streamEpilog(oTraceInfoRecommendation, false);
      }
    }
    catch (Throwable ex)
    {
      // The wrapped exception from the inner catch, and any failure during setup, is handed to
      // handleError instead of propagating directly.
      handleError(ex);
    }
    finally
    {
      this.pzAuto.finishStream();
      // The page context is released only while a JSP factory is still available. The request is
      // returned either way.
      if (this.pega.getJSPFactory() != null) {
        this.pega.getJSPFactory().releasePageContext(this.pageContext);
      }
      this.pega.returnHTTPServletRequest(this.request);
    }
  }
  
  /**
   * Both reuse lifecycle hooks are empty; per-run reset happens in cleanForReuse instead.
   */
  public void fuaInit() {}
  
  public void fuaDestroy() {}
  
  /**
   * Lists the same four rule names, in the same order, as oDependentRuleInfos. getUsedRules
   * returns this static array itself rather than a copy, so writing into it would affect every
   * instance.
   */
  private static final String[] oDependencies = { "Rule-Obj-Activity:PZASSEMBLEPREPROCESS", "Rule-HTML-Paragraph:RECOMMENDATIONDEDICATEDQP", "Rule-HTML-Paragraph:RECOMMENDATION", "Rule-HTML-Paragraph:RECOMMENDATIONSTANDARDQP" };
  
  public String[] getUsedRules() {
    return oDependencies;
  }
  
  
  private static final DependentRuleInfo[] oDependentRuleInfos = { new DependentRuleInfo("PZASSEMBLEPREPROCESS", "Rule-Obj-Activity", "RULE-OBJ-HTML", true, "Rule-HTML-Paragraph", "Pega-UIEngine", "08-01-01", "RULE-OBJ-ACTIVITY RULE-OBJ-HTML PZASSEMBLEPREPROCESS #20180713T133312.569 GMT", "!PZASSEMBLEPREPROCESS", true, false, "ABSOLUTE_IS_NOT_PRIMARY", 1), new DependentRuleInfo("RECOMMENDATIONDEDICATEDQP", "Rule-HTML-Paragraph", "PEGAAES-WORK-ACTION-QUEUEPROCESSOR-LONGRUNNINGACTIVITY", false, "", "ActionItems_20180413T134857116", "03-01-01", "RULE-HTML-PARAGRAPH PEGAAES-WORK-ACTION-QUEUEPROCESSOR-LONGRUNNINGACTIVITY RECOMMENDATIONDEDICATEDQP #20210617T025309.755 GMT", "!RECOMMENDATIONDEDICATEDQP", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 1832081045), new DependentRuleInfo("RECOMMENDATION", "Rule-HTML-Paragraph", "PEGAAES-WORK-ACTION-QUEUEPROCESSOR-LONGRUNNINGACTIVITY", false, "", "ActionItems_20180413T134857116", "03-01-01", "RULE-HTML-PARAGRAPH PEGAAES-WORK-ACTION-QUEUEPROCESSOR-LONGRUNNINGACTIVITY RECOMMENDATION #20210617T025307.751 GMT", "!RECOMMENDATION", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 276704393), new DependentRuleInfo("RECOMMENDATIONSTANDARDQP", "Rule-HTML-Paragraph", "PEGAAES-WORK-ACTION-QUEUEPROCESSOR-LONGRUNNINGACTIVITY", false, "", "ActionItems_20180413T134857116", "03-01-01", "RULE-HTML-PARAGRAPH PEGAAES-WORK-ACTION-QUEUEPROCESSOR-LONGRUNNINGACTIVITY RECOMMENDATIONSTANDARDQP #20210617T025309.769 GMT", "!RECOMMENDATIONSTANDARDQP", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 1263484817) };
  
  public DependentRuleInfo[] getDependentRuleInfos()
  {
    return oDependentRuleInfos;
  }
  
  public static String getFUAContentHash()
  {
    return "b9591a199801f9397cc547203aa88d90";
  }
  
  public String getDefinitionAppliesToClass()
  {
    return "PegaAES-Work-Action-QueueProcessor-LongRunningActivity";
  }
  
  public String getAspect()
  {
    return "Stream";
  }
  
  /**
   * Assigned only in the constructor; cleanForReuse does not refresh it.
   */
  private IControlRuntimeUtilities controlRuntimeUtilities = null;
  /**
   * Passed to implementShowMe after the dedicated paragraph renders without error. The meaning of
   * each position is defined by implementShowMe.
   */
  private static final String[] showMeParamsDedicatedQP = { "", "", "", "", "PegaAES-Work-Action-QueueProcessor-LongRunningActivity", "", "04-02", "", "Rule-HTML-Paragraph", "Final", "", "ActionItems_20180413T134857116", "03-01-01", "", "RecommendationDedicatedQP", "", "RULE-HTML-PARAGRAPH PEGAAES-WORK-ACTION-QUEUEPROCESSOR-LONGRUNNINGACTIVITY RECOMMENDATIONDEDICATEDQP #20210617T025309.755 GMT" };
  
  /**
   * Appends a literal HTML fragment whose entities are already encoded, so the text needs no
   * escaping at runtime.
   */
  private void performStreamDedicatedQP() throws Throwable { this.tools.appendString("For a&nbsp;<b>dedicated&nbsp;</b>queue processor, the threshold value is specified in the queue processor&#39;s definition.");
  }
  
  private static final Map oPropDefinitionsDedicatedQP = 
  
    null;
  /**
   * Filled once at class load and shared by every instance. It is installed as the live stream
   * properties while the dedicated paragraph renders, so changing it would change what every later
   * render sees.
   */
  private static final Map oStreamPropertiesDedicatedQP = new HashMap();
  
  static
  {
    oStreamPropertiesDedicatedQP.put("pyRuleAvailable", "Final");
    oStreamPropertiesDedicatedQP.put("pyCircumstanceDateProp", "");
    oStreamPropertiesDedicatedQP.put("pyCircumstanceVal", "");
    oStreamPropertiesDedicatedQP.put("pyMethodStatus", "");
    oStreamPropertiesDedicatedQP.put("pyClassName", "PegaAES-Work-Action-QueueProcessor-LongRunningActivity");
    oStreamPropertiesDedicatedQP.put("pyCircumstanceProp", "");
    oStreamPropertiesDedicatedQP.put("pzInsKey", "RULE-HTML-PARAGRAPH PEGAAES-WORK-ACTION-QUEUEPROCESSOR-LONGRUNNINGACTIVITY RECOMMENDATIONDEDICATEDQP #20210617T025309.755 GMT");
    oStreamPropertiesDedicatedQP.put("pxObjClass", "Rule-HTML-Paragraph");
    oStreamPropertiesDedicatedQP.put("pyCircumstanceDate", "");
    oStreamPropertiesDedicatedQP.put("pyRuleEnds", "");
    oStreamPropertiesDedicatedQP.put("pyRuleStarts", "");
    oStreamPropertiesDedicatedQP.put("pyJavaGenerateAPIVersion", "04-02");
    oStreamPropertiesDedicatedQP.put("pyXMLType", "");
    oStreamPropertiesDedicatedQP.put("pyRuleSet", "ActionItems_20180413T134857116");
    oStreamPropertiesDedicatedQP.put("pyCorrType", "");
    oStreamPropertiesDedicatedQP.put("pyStreamName", "RecommendationDedicatedQP");
    oStreamPropertiesDedicatedQP.put("pyRuleSetVersion", "03-01-01");
  }
  
  /**
   * The caller's stream properties are captured before anything else, so the outer finally can
   * restore them even if the nested body throws.
   */
  private void includeDedicatedQP() { Map streamProperties = this.pega.getStreamProperties();
    try
    {
      String prevRuleKey = this.pz_CurrentRuleKey;
      this.pz_CurrentRuleKey = "RULE-HTML-PARAGRAPH PEGAAES-WORK-ACTION-QUEUEPROCESSOR-LONGRUNNINGACTIVITY RECOMMENDATIONDEDICATEDQP #20210617T025309.755 GMT";
      String prevClass = this.mStreamResponse.getJspBaseClass();
      this.mStreamResponse.setJspBaseClass("Rule-HTML-Paragraph");
      Map prevPropDefs = this.mStreamResponse.getPropertyDefinitions();
      this.mStreamResponse.setPropertyDefinitions(oPropDefinitionsDedicatedQP);
      if (this.mParentStreamProperties == null) {
        this.mParentStreamProperties = this.pega.getStreamProperties();
        if (this.mParentStreamProperties == null) {
          this.mParentStreamProperties = Collections.EMPTY_MAP;
        }
        
      }
      
      // The nested paragraph renders against its own static property map in place of the caller's.
      this.pega.setStreamProperties(oStreamPropertiesDedicatedQP);
      try
      {
        // The same gate as in execute applies: the body runs only after a true prolog and no
        // dispatch to an invoked method.
        if ((this.pega.streamProlog(oTraceInfoDedicatedQP)) && (!pzDispatchToInvokedMethod())) {
          performStreamDedicatedQP();
        }
        
      }
      catch (Throwable thr)
      {
        oLog.error(this.pzAuto.getException().getSectionMsg(), thr);
        throw new PRRuntimeException(this.pzAuto.getException().getSectionMsg() + " : " + thr.getMessage(), thr);
      }
      finally {
        this.mStreamResponse.setPropertyDefinitions(prevPropDefs);
        this.mStreamResponse.setJspBaseClass(prevClass);
        this.pz_CurrentRuleKey = prevRuleKey;
        // The true flag marks this as an included stream, unlike the top-level call in execute.
        this.pega.streamEpilog(oTraceInfoDedicatedQP, true);
      }
      // Reached only when the body did not throw, because the catch above always rethrows.
      this.pzAuto.implementShowMe(2, showMeParamsDedicatedQP);
    } finally {
      // Restores exactly the map captured on entry, which undoes the setStreamProperties call
      // above.
      this.pega.setStreamProperties(streamProperties);
    }
  }
  
  // False only when the when rule holds outside preview mode.
  private boolean evaluateWhen(String aParam1) throws Throwable {
    // For example, in preview mode this returns true without evaluating the rule, so the dedicated
    // paragraph is always included while previewing.
    if ((!this.pega.isPreviewMode()) && (invokeWhenRule(this.tools, aParam1))) return false;
    return true;
  }
  
  private void performStreamStandardQP() throws Throwable {
    // Appends the standard-processor note followed by the advice to use a dedicated processor, as
    // literal HTML.
    this.tools.appendString("For <strong>standard</strong> queue processor, the threshold value is defined in the activity that submits an item for processing.<br />\n<br />\n<strong>Use a dedicated queue processor</strong><br />\nThe standard processor migth be overwhelmed beacuse it is used by the all applications in the system. In such a case, when more processing power is required, consider using a dedicated queue processor.<br />\n&nbsp;");
  }
  
  private static final String[] showMeParamsStandardQP = { "", "", "", "", "PegaAES-Work-Action-QueueProcessor-LongRunningActivity", "", "04-02", "", "Rule-HTML-Paragraph", "Final", "", "ActionItems_20180413T134857116", "03-01-01", "", "RecommendationStandardQP", "", "RULE-HTML-PARAGRAPH PEGAAES-WORK-ACTION-QUEUEPROCESSOR-LONGRUNNINGACTIVITY RECOMMENDATIONSTANDARDQP #20210617T025309.769 GMT" };
  private static final Map oPropDefinitionsStandardQP = 
  
    null;
  /**
   * Same shape as the dedicated map except for pzInsKey and pyStreamName, and shared by every
   * instance in the same way.
   */
  private static final Map oStreamPropertiesStandardQP = new HashMap();
  
  static
  {
    oStreamPropertiesStandardQP.put("pyRuleAvailable", "Final");
    oStreamPropertiesStandardQP.put("pyCircumstanceDateProp", "");
    oStreamPropertiesStandardQP.put("pyCircumstanceVal", "");
    oStreamPropertiesStandardQP.put("pyMethodStatus", "");
    oStreamPropertiesStandardQP.put("pyClassName", "PegaAES-Work-Action-QueueProcessor-LongRunningActivity");
    oStreamPropertiesStandardQP.put("pyCircumstanceProp", "");
    oStreamPropertiesStandardQP.put("pzInsKey", "RULE-HTML-PARAGRAPH PEGAAES-WORK-ACTION-QUEUEPROCESSOR-LONGRUNNINGACTIVITY RECOMMENDATIONSTANDARDQP #20210617T025309.769 GMT");
    oStreamPropertiesStandardQP.put("pxObjClass", "Rule-HTML-Paragraph");
    oStreamPropertiesStandardQP.put("pyCircumstanceDate", "");
    oStreamPropertiesStandardQP.put("pyRuleEnds", "");
    oStreamPropertiesStandardQP.put("pyRuleStarts", "");
    oStreamPropertiesStandardQP.put("pyJavaGenerateAPIVersion", "04-02");
    oStreamPropertiesStandardQP.put("pyXMLType", "");
    oStreamPropertiesStandardQP.put("pyRuleSet", "ActionItems_20180413T134857116");
    oStreamPropertiesStandardQP.put("pyCorrType", "");
    oStreamPropertiesStandardQP.put("pyStreamName", "RecommendationStandardQP");
    oStreamPropertiesStandardQP.put("pyRuleSetVersion", "03-01-01");
  }
  
  
  /**
   * Mirrors includeDedicatedQP step for step, using the standard paragraph's key, properties,
   * trace info and show-me parameters.
   */
  private void includeStandardQP() { Map streamProperties = this.pega.getStreamProperties();
    try
    {
      String prevRuleKey = this.pz_CurrentRuleKey;
      this.pz_CurrentRuleKey = "RULE-HTML-PARAGRAPH PEGAAES-WORK-ACTION-QUEUEPROCESSOR-LONGRUNNINGACTIVITY RECOMMENDATIONSTANDARDQP #20210617T025309.769 GMT";
      String prevClass = this.mStreamResponse.getJspBaseClass();
      this.mStreamResponse.setJspBaseClass("Rule-HTML-Paragraph");
      Map prevPropDefs = this.mStreamResponse.getPropertyDefinitions();
      this.mStreamResponse.setPropertyDefinitions(oPropDefinitionsStandardQP);
      if (this.mParentStreamProperties == null) {
        this.mParentStreamProperties = this.pega.getStreamProperties();
        if (this.mParentStreamProperties == null) {
          this.mParentStreamProperties = Collections.EMPTY_MAP;
        }
        
      }
      
      this.pega.setStreamProperties(oStreamPropertiesStandardQP);
      try
      {
        if ((this.pega.streamProlog(oTraceInfoStandardQP)) && (!pzDispatchToInvokedMethod())) {
          performStreamStandardQP();
        }
        
      }
      catch (Throwable thr)
      {
        oLog.error(this.pzAuto.getException().getSectionMsg(), thr);
        throw new PRRuntimeException(this.pzAuto.getException().getSectionMsg() + " : " + thr.getMessage(), thr);
      }
      finally {
        this.mStreamResponse.setPropertyDefinitions(prevPropDefs);
        this.mStreamResponse.setJspBaseClass(prevClass);
        this.pz_CurrentRuleKey = prevRuleKey;
        this.pega.streamEpilog(oTraceInfoStandardQP, true);
      }
      this.pzAuto.implementShowMe(2, showMeParamsStandardQP);
    } finally {
      this.pega.setStreamProperties(streamProperties);
    }
  }
  
  private boolean whenIsStandardQueueProcessor() throws Throwable {
    // Calls invokeWhen with the rule name and two empty arguments, the same call
    // performStreamRecommendation makes directly.
    boolean whenResult = this.pega.invokeWhen("IsStandardQueueProcessor", "", "");return whenResult;
  }
  
  private static final Map oPropDefinitionsRecommendation = 
  
    null;
  /**
   * Installed by execute as the top-level stream properties; pyStreamName is the only stream name
   * that differs from the two nested maps.
   */
  private static final Map oStreamPropertiesRecommendation = new HashMap();
  
  static
  {
    oStreamPropertiesRecommendation.put("pyRuleAvailable", "Final");
    oStreamPropertiesRecommendation.put("pyCircumstanceDateProp", "");
    oStreamPropertiesRecommendation.put("pyCircumstanceVal", "");
    oStreamPropertiesRecommendation.put("pyMethodStatus", "");
    oStreamPropertiesRecommendation.put("pyClassName", "PegaAES-Work-Action-QueueProcessor-LongRunningActivity");
    oStreamPropertiesRecommendation.put("pyCircumstanceProp", "");
    oStreamPropertiesRecommendation.put("pzInsKey", "RULE-HTML-PARAGRAPH PEGAAES-WORK-ACTION-QUEUEPROCESSOR-LONGRUNNINGACTIVITY RECOMMENDATION #20210617T025307.751 GMT");
    oStreamPropertiesRecommendation.put("pxObjClass", "Rule-HTML-Paragraph");
    oStreamPropertiesRecommendation.put("pyCircumstanceDate", "");
    oStreamPropertiesRecommendation.put("pyRuleEnds", "");
    oStreamPropertiesRecommendation.put("pyRuleStarts", "");
    oStreamPropertiesRecommendation.put("pyJavaGenerateAPIVersion", "04-02");
    oStreamPropertiesRecommendation.put("pyXMLType", "");
    oStreamPropertiesRecommendation.put("pyRuleSet", "ActionItems_20180413T134857116");
    oStreamPropertiesRecommendation.put("pyCorrType", "");
    oStreamPropertiesRecommendation.put("pyStreamName", "Recommendation");
    oStreamPropertiesRecommendation.put("pyRuleSetVersion", "03-01-01");
  }
  
  

  /**
   * There is one trace record per rule body, handed to that body's streamProlog and streamEpilog
   * calls. The top-level record is also exposed by the two unqualified-version accessors.
   */
  private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo oTraceInfoRecommendation = 
    new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-HTML-PARAGRAPH PEGAAES-WORK-ACTION-QUEUEPROCESSOR-LONGRUNNINGACTIVITY RECOMMENDATION #20210617T025307.751 GMT", "PegaAES-Work-Action-QueueProcessor-LongRunningActivity Recommendation", "ActionItems_20180413T134857116", "03-01-01", "20210617T025307.751 GMT");
  private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo oTraceInfoDedicatedQP = 
    new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-HTML-PARAGRAPH PEGAAES-WORK-ACTION-QUEUEPROCESSOR-LONGRUNNINGACTIVITY RECOMMENDATIONDEDICATEDQP #20210617T025309.755 GMT", "PegaAES-Work-Action-QueueProcessor-LongRunningActivity RecommendationDedicatedQP", "ActionItems_20180413T134857116", "03-01-01", "20210617T025309.755 GMT");
  private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo oTraceInfoStandardQP = 
    new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-HTML-PARAGRAPH PEGAAES-WORK-ACTION-QUEUEPROCESSOR-LONGRUNNINGACTIVITY RECOMMENDATIONSTANDARDQP #20210617T025309.769 GMT", "PegaAES-Work-Action-QueueProcessor-LongRunningActivity RecommendationStandardQP", "ActionItems_20180413T134857116", "03-01-01", "20210617T025309.769 GMT");
  
  private void performStreamRecommendation() throws Throwable
  {
    // The fixed top-level text is appended first, so the nested paragraphs always follow it.
    this.tools.appendString("<strong>Optimize activities</strong><br />\nCheck activity performance to determine the longest operation that it performs. You can do this by using the Performance Analyzer or Tracer tools. Slow operation might result from inefficient data retrieval from database (too much data or an inefficient query) or accessing slow services. Check related alerts for a sign of slow data access or integrated services.<br />\n<br />\n<strong>Adjust alert thresholds</strong><br />\nAn activity can perform various tasks of different length. For best results, adjust the threshold value for activity execution time for each queue processor.<br />\nDefining a threshold value depends on an activity&rsquo;s purpose. Activities that perform in-memory data page operations are usually fast and require different threshold values than activities that send an e-mail, which depend on network latency and the e-mail server&rsquo;s responsiveness. As a result, the optimal threshold value for an activity might range from milliseconds to seconds, and only the author of an activity can define the correct value.<br />\n");
    
    // The standard paragraph depends on this.pega.invokeWhen. The dedicated one depends on
    // evaluateWhen, which calls invokeWhenRule through this.tools and ignores the rule in preview
    // mode.
    boolean whenResult = this.pega.invokeWhen("IsStandardQueueProcessor", "", "");
    if (whenResult)
    {
      includeStandardQP();
    }
    // Trace: in preview mode with invokeWhen true, the standard paragraph is appended first and
    // then the dedicated one. Outside preview mode, the dedicated paragraph appears only when
    // invokeWhenRule returns false.
    if (evaluateWhen("IsStandardQueueProcessor"))
    {
      includeDedicatedQP();
    }
  }
  
  public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
    return oTraceInfoRecommendation;
  }
  
  /**
   * Builds a new two-element array on each call: the top-level trace record's rule set name, then
   * its version.
   */
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { oTraceInfoRecommendation.getRuleSetName(), oTraceInfoRecommendation.getRuleSetVersion() };
  }
  

  /**
   * Casts the one context object to three interfaces, so it must implement StreamBuilderToolKit
   * and PegaStreamAPI. Casting null succeeds in Java, so a null context leaves tools, pega,
   * pzAuto, mHttpServlet and request all null.
   */
  public void cleanForReuse(PegaAPI aContext)
  {
    this.tools = ((StreamBuilderToolKit)aContext);
    this.pega = ((PegaStreamAPI)aContext);
    if (this.pega != null) {
      this.pzAuto = this.pega.getAutoStreamRuntime();
    } else {
      this.pzAuto = null;
    }
    this.mParentTag = null;
    // The toolkit object doubles as the response, so the context must also implement JSPResponse
    // or this cast throws ClassCastException.
    this.mStreamResponse = ((JSPResponse)this.tools);
    this.mHttpServlet = (aContext == null ? null : (HttpServlet)aContext.getHttpServlet());
    this.request = (aContext == null ? null : (HttpServletRequest)aContext.getHttpServletRequest());
    // Clearing these makes the next execute or include recapture the parent properties and start
    // without a current rule key.
    this.mParentStreamProperties = null;
    this.pz_CurrentRuleKey = null;
    if (this.pega != null) {
      // Skipped when there is no context, since there is then no object to call.
      this.pega.setTrackMissingProperties("Rule-HTML-Paragraph");
    }
  }
}
