/*
 * Writes a QueueItems XML document from the current page: performStream emits ClusterName and
 * Status from two property references, then one Entry element per row of .pxResults. execute
 * builds a JSP page context over the stream response and swaps in this stream's rule key, base
 * class, property definitions and stream properties. It then runs the body if the prolog allows
 * it, and restores the saved values in finally blocks. The private write helpers borrow tag
 * handlers from JSPTagHandlerPool and drive the JSP tag lifecycle by hand. cleanForReuse rebinds
 * all per-call state to a new context, so one instance can serve successive calls.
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

public class ra_stream_queueitems_mapfrom_f1ccfdf4b75ccfb51fa7cd7ee99b9e0a extends StreamBuilderBase implements StreamBuilder , FUASupport, FUAReusable, WebAllowable
{
  /**
   * Used only by execute, to log the section message and cause before the failure is rethrown.
   */
  private final static LogHelper oLog = new LogHelper("Rule_Obj_XML.QueueItems.MAPFROM.PegaAESRemote_Interface_QueueInfo.Stream");
  /**
   * Filled lazily by execute and cleared by cleanForReuse, so each reuse cycle captures the
   * caller's stream properties once.
   */
  private Map mParentStreamProperties = null;
  protected String pz_CurrentRuleKey;  // Top level rule key
  private IControlRuntimeUtilities controlRuntimeUtilities = null;

  public boolean isAllowedInWeb()
  {
    return true;
  }

  /**
   * cleanForReuse has to run first because it assigns tools, which the next line reads.
   */
  public ra_stream_queueitems_mapfrom_f1ccfdf4b75ccfb51fa7cd7ee99b9e0a(PegaAPI context)
  {
    cleanForReuse(context);
    this.controlRuntimeUtilities = this.tools.getControlUtilities();  
  }

  private static String pxUniqueStreamHash = "26be613254b2fdaa7cca155829a8fbad8b63cdec";
  private boolean pxIsNonTemplateStream = false;
  private char previousTemplatingStatus = '\0';

  public void execute()
  {
    previousTemplatingStatus = '\0';

    pzAuto.beginStream(pega);
    initRequiredPages();
    // The page context needs a session, uses a buffer size of 0 and autoflushes; it has no error
    // page URL.
    pageContext = pega.getJSPFactory()
        .getPageContext(mHttpServlet,
                         request,
                         mStreamResponse,
                         null,
                         true,
                         0,
                         true);
    this.application = pageContext.getServletContext();
    this.out = pageContext.getOut();
    this.session = pageContext.getSession();
    mStreamResponse.setContentType("text/html;charset=UTF-8");
    try
    {
      // The previous key is saved so that a nested stream run inside this one gets the outer key
      // back in the inner finally.
      String prevRuleKey = pz_CurrentRuleKey;
      pz_CurrentRuleKey = "RULE-OBJ-XML PEGAAESREMOTE-INTERFACE-QUEUEINFO QUEUEITEMS!MAPFROM #20180726T150409.505 GMT";
      
      String prevClass = mStreamResponse.getJspBaseClass();
      mStreamResponse.setJspBaseClass("Rule-Obj-XML");
      Map prevPropDefs = mStreamResponse.getPropertyDefinitions();      
      mStreamResponse.setPropertyDefinitions(oPropDefinitions);
      // Only the first execute after cleanForReuse captures the caller's properties. An empty map
      // is substituted when the caller has none, so the field is non-null for the rest of the
      // cycle.
      if ( mParentStreamProperties == null )
      {
        mParentStreamProperties = pega.getStreamProperties();
        if ( mParentStreamProperties == null )
        {
          mParentStreamProperties = Collections.EMPTY_MAP;
        }
      }

      pega.setStreamProperties(oStreamProperties);
      // Each enable call returns the previous setting, which the finally block below puts back.
      boolean wasShowMeInsertEnabled = pega.enableShowMeInsert(false);
      boolean wasShowMePropertyEnabled = pega.enableShowMeProperty(false);
      boolean wasShowMeDeclarativeEnabled = pega.enableShowMeDeclarative(false);

      try
      {
        // The body runs only when streamProlog accepts the trace info. It is also skipped when
        // pzDispatchToInvokedMethod reports that it handled the call.
        if (pega.streamProlog(oTraceInfo))
        {
          if(!pzDispatchToInvokedMethod()){
            performStream();
          }
        } 
      }
      catch (Throwable thr)
      {
        // Any failure, including an Error, is wrapped with the section message prepended. The
        // outer catch then hands it to handleError.
        oLog.error(pzAuto.getException().getSectionMsg(), thr);
        throw new PRRuntimeException(pzAuto.getException().getSectionMsg() + " : " + thr.getMessage(), thr);
      }
      finally
      {
        // The restore steps run even after a failure, so a caller's show-me flags, property
        // definitions, base class and rule key survive this stream.
        pega.enableShowMeInsert(wasShowMeInsertEnabled);
        pega.enableShowMeProperty(wasShowMePropertyEnabled);
        pega.enableShowMeDeclarative(wasShowMeDeclarativeEnabled);
        mStreamResponse.setPropertyDefinitions(prevPropDefs);
        mStreamResponse.setJspBaseClass(prevClass);
        pz_CurrentRuleKey = prevRuleKey;
        pega.streamEpilog(oTraceInfo, false);
      }
    } 
    catch (Throwable ex) 
    {
      handleError(ex);
    } 
    finally
    {
      // This runs even if handleError throws, so the page context is released and the request
      // handed back on every path.
      pzAuto.finishStream();

      if (pega.getJSPFactory() != null)
      {
        pega.getJSPFactory().releasePageContext(pageContext);
      }
      pega.returnHTTPServletRequest(request);
    }
    return;
  }
  
  public void fuaInit() 
  {
  }

  public void fuaDestroy() 
  {
  }

  private static final String[] oDependencies = new String[]{"Rule-Obj-Activity:PZASSEMBLEPREPROCESS", "Rule-Obj-XML:QUEUEITEMS!MAPFROM"};

  public String[] getUsedRules()
  {
    return oDependencies;
  }
  /**
   * Each entry matches one rule named in oDependencies, in the same order.
   */
  private static final DependentRuleInfo[] oDependentRuleInfos =
    new DependentRuleInfo[] {
        
        new DependentRuleInfo("PZASSEMBLEPREPROCESS","Rule-Obj-Activity","RULE-",true,"Rule-Obj-XML","Pega-RulesEngine","08-01-01","RULE-OBJ-ACTIVITY RULE- PZASSEMBLEPREPROCESS #20180713T132655.315 GMT","!PZASSEMBLEPREPROCESS",true,false,"ABSOLUTE_IS_NOT_PRIMARY",1), 
        new DependentRuleInfo("QUEUEITEMS!MAPFROM","Rule-Obj-XML","PEGAAESREMOTE-INTERFACE-QUEUEINFO",false,"","PegaAESRemote","08-01-01","RULE-OBJ-XML PEGAAESREMOTE-INTERFACE-QUEUEINFO QUEUEITEMS!MAPFROM #20180726T150409.505 GMT","!QUEUEITEMS!MAPFROM",true,false,"ABSOLUTE_ULTIMATE_STEP_PAGE",-1822379432)
      };

  public DependentRuleInfo[] getDependentRuleInfos()
  {    return oDependentRuleInfos;
   }
  public static String getFUAContentHash()
  {
    return "c531d0bd1b12a4e7d7ef80014ad0fe9a";
  }

  public String getDefinitionAppliesToClass(){
    return "PegaAESRemote-Interface-QueueInfo";
  }

  public String getAspect(){
    return "Stream";
  }
  
  /**
   * Writes one self-closing Entry element per pass. Returning 0 (SKIP_BODY) from doStartTag writes
   * nothing, and the loop repeats while doAfterBody returns 2 (EVAL_BODY_AGAIN). Returns true when
   * a reference or the end tag asks to skip the page, which makes every caller stop writing.
   */
  private boolean writeEntries( PageContext   pageContext, String name )
		  	  throws Throwable 
  {
    WithEmbeddedTag withEmbeddedTag = 
      (WithEmbeddedTag)((JSPTagHandlerPool)JSPTagHandlerPool.getInstance()).get(WithEmbeddedTag.class);
    withEmbeddedTag.setPageContext(pageContext);
    withEmbeddedTag.setParent(mParentTag);
    withEmbeddedTag.setName(name);
    int evalStart = withEmbeddedTag.doStartTag();

    if (evalStart != 0)
    {
      do
      {
        Tag prevParentTag = mParentTag;
        // With this tag as parent, the .AgentName-style references resolve against the embedded
        // page named by name.
        mParentTag = withEmbeddedTag;

        // Each value lands between literal quotes. For example, an agent A with status S gives
        // <Entry Agent="A" Status="S" … OldestProcessingDate="…"/>.
        tools.appendString("<Entry Agent=\"");

        if ( writeReference( pageContext, ".AgentName", "normal" ) )
          return true;
        tools.appendString("\" Status=\"");

        if ( writeReference( pageContext, ".ItemStatus", "normal" ) )
          return true;
        tools.appendString("\" QueueClass=\"");

        if ( writeReference( pageContext, ".QueueClass", "normal" ) )
          return true;
        tools.appendString("\" TableName=\"");

        if ( writeReference( pageContext, ".TableName", "normal" ) )
          return true;
        tools.appendString("\" ItemCount=\"");

        if ( writeReference( pageContext, ".ItemCount", "normal" ) )
          return true;
        tools.appendString("\" OldestProcessingDate=\"");

        if ( writeReference( pageContext, ".OldestProcessingDate", "normal" ) )
          return true;
        tools.appendString("\"/>");

        mParentTag = prevParentTag;

        evalStart = withEmbeddedTag.doAfterBody();    		
      }

      while (evalStart == 2);
    }
    // 5 is SKIP_PAGE.
    if(withEmbeddedTag.doEndTag()== 5) {
      return true;
    }
    ((JSPTagHandlerPool)JSPTagHandlerPool.getInstance()).reuse(withEmbeddedTag);
    return false;
  }

  /**
   * Iterates the page list named by name and writes entries for each element through writeEntries
   * with "$this". A start result of 1 (EVAL_BODY_INCLUDE) writes straight to out. Any other
   * non-zero result is buffered: out is swapped to a pushed BodyContent and restored by popBody
   * after the loop.
   */
  private boolean writeForEachResults( PageContext   pageContext, String name )
		  					throws Throwable 
  {
    ForEachTag forEachTag =
      (ForEachTag)(JSPTagHandlerPool.getInstance()).get(ForEachTag.class);
    forEachTag.setPageContext(pageContext);
    forEachTag.setParent(mParentTag);
    forEachTag.setName(name);

    int evalStart = forEachTag.doStartTag();
    if (evalStart != 0)
    {
      if (evalStart != 1)
      {
        BodyContent bodyContent = pageContext.pushBody();
        out = bodyContent;
        forEachTag.setBodyContent(bodyContent);
        forEachTag.doInitBody();  
      }

      int evalDoAfterBody;
      do
      {
        Tag prevParentTag = mParentTag;
        mParentTag = forEachTag;

        if ( writeEntries( pageContext, "$this" ) )
          return true;

        mParentTag = prevParentTag;

        evalDoAfterBody = forEachTag.doAfterBody();
      }
      while (evalDoAfterBody == 2);
      
      if (evalStart != 1)
      {
        out = pageContext.popBody();
      }
    }
    if(forEachTag.doEndTag()== 5) {
        return true;
    }
    (JSPTagHandlerPool.getInstance()).reuse(forEachTag);    
    return false;                      
    }
  /**
   * Runs only the start and end of an embedded tag, with no body, so it writes no text itself.
   * Only its doEndTag result can stop the stream.
   */
  private boolean writeEmbeddedFirstResult( PageContext   pageContext, String name )
		  					throws Throwable 
  {
    WithEmbeddedTag withEmbeddedTag = 
      (WithEmbeddedTag)((JSPTagHandlerPool)JSPTagHandlerPool.getInstance()).get(WithEmbeddedTag.class);
    withEmbeddedTag.setPageContext(pageContext);
    withEmbeddedTag.setParent(mParentTag);
    withEmbeddedTag.setName(name);
    withEmbeddedTag.doStartTag();

    if(withEmbeddedTag.doEndTag()== 5) {
      return true;
    }
    ((JSPTagHandlerPool)JSPTagHandlerPool.getInstance()).reuse(withEmbeddedTag);
    return false;
  }

  /**
   * Writes the value of the property reference name, resolved against the current mParentTag.
   * Every caller shown passes mode "normal". Returns true when doEndTag returns SKIP_PAGE.
   */
  private boolean writeReference( PageContext   pageContext, String name, String mode )
		  					throws Throwable 
  {
    ReferenceTag referenceTag =
      (ReferenceTag)(JSPTagHandlerPool.getInstance()).get(ReferenceTag.class);
    referenceTag.setPageContext(pageContext);
    referenceTag.setParent(mParentTag);
    referenceTag.setN(name);
    referenceTag.setM(mode);
    
    referenceTag.doStartTag();
    if(referenceTag.doEndTag()== 5) {
      return true;
    }
    (JSPTagHandlerPool.getInstance()).reuse(referenceTag);
    return false;
  }

  /**
   * Output has the form <QueueItems> <ClusterName>label</ClusterName> <Status>message</Status>
   * <Entries> Entry… </Entries> </QueueItems>. A true result from any helper ends the method at
   * once, so the closing elements are then not written.
   */
  private void performStream() throws Throwable
  {

    tools.appendString("<QueueItems>");

    tools.appendString(" <ClusterName>");

    if ( writeReference( pageContext, ".pyLabel", "normal" ) )
      return;

    tools.appendString("</ClusterName>");

    tools.appendString(" <Status>");

    if ( writeReference( pageContext, ".pyStatusMessage", "normal" ) )
      return;

    tools.appendString("</Status>");

    tools.appendString(" <Entries> ");

    // The first row is visited on its own before the loop over all rows, which writes every row,
    // the first included.
    if ( writeEmbeddedFirstResult( pageContext, ".pxResults(1)" ) )
      return;

    if ( writeForEachResults( pageContext, ".pxResults" ) )
      return;

    tools.appendString(" </Entries>");

    tools.appendString(" </QueueItems> ");

  }

  /**
   * Eight definitions keyed by class and property name. execute installs them on the stream
   * response for the duration of one run.
   */
  private static final Map oPropDefinitions = new HashMap();

  static {
    oPropDefinitions.put("PegaAESRemote-Interface-QueueInfo.pyLabel", new LiteweightPropertyDefinition("PegaAESRemote-Interface-QueueInfo","pyLabel","sTN64",false,true,"FixedSizeForInput",true));
    oPropDefinitions.put("PegaAESRemote-Interface-QueueInfo.TableName", new LiteweightPropertyDefinition("PegaAESRemote-Interface-QueueInfo","TableName","sTN",false,true,"pxTextInput",false));
    oPropDefinitions.put("PegaAESRemote-Interface-QueueInfo.ItemCount", new LiteweightPropertyDefinition("PegaAESRemote-Interface-QueueInfo","ItemCount","sNN",false,true,"pxInteger",false));
    oPropDefinitions.put("PegaAESRemote-Interface-QueueInfo.pyStatusMessage", new LiteweightPropertyDefinition("PegaAESRemote-Interface-QueueInfo","pyStatusMessage","sTN",false,true,"Default",false));
    oPropDefinitions.put("PegaAESRemote-Interface-QueueInfo.AgentName", new LiteweightPropertyDefinition("PegaAESRemote-Interface-QueueInfo","AgentName","sTN",false,true,"pxTextInput",false));
    oPropDefinitions.put("PegaAESRemote-Interface-QueueInfo.ItemStatus", new LiteweightPropertyDefinition("PegaAESRemote-Interface-QueueInfo","ItemStatus","sTN",false,true,"pxTextInput",false));
    oPropDefinitions.put("PegaAESRemote-Interface-QueueInfo.OldestProcessingDate", new LiteweightPropertyDefinition("PegaAESRemote-Interface-QueueInfo","OldestProcessingDate","sMN",false,true,"pxDateTime",false));
    oPropDefinitions.put("PegaAESRemote-Interface-QueueInfo.QueueClass", new LiteweightPropertyDefinition("PegaAESRemote-Interface-QueueInfo","QueueClass","sTN",false,true,"pxTextInput",false));
  }

  /**
   * Installed through setStreamProperties at the start of each run. They describe this rule: its
   * class, stream name, XML type and rule set.
   */
  private final static Map oStreamProperties = new HashMap();

  static
  {
    oStreamProperties.put("pyRuleAvailable","Yes");
    oStreamProperties.put("pyCircumstanceDateProp","");
    oStreamProperties.put("pyCircumstanceVal","");
    oStreamProperties.put("pyMethodStatus","");
    oStreamProperties.put("pyClassName","PegaAESRemote-Interface-QueueInfo");
    oStreamProperties.put("pyCircumstanceProp","");
    oStreamProperties.put("pzInsKey","RULE-OBJ-XML PEGAAESREMOTE-INTERFACE-QUEUEINFO QUEUEITEMS!MAPFROM #20180726T150409.505 GMT");
    oStreamProperties.put("pxObjClass","Rule-Obj-XML");
    oStreamProperties.put("pyCircumstanceDate","");
    oStreamProperties.put("pyRuleEnds","");
    oStreamProperties.put("pyRuleStarts","");
    oStreamProperties.put("pyJavaGenerateAPIVersion","04-02");
    oStreamProperties.put("pyXMLType","MAPFROM");
    oStreamProperties.put("pyRuleSet","PegaAESRemote");
    oStreamProperties.put("pyCorrType","");
    oStreamProperties.put("pyStreamName","QueueItems");
    oStreamProperties.put("pyRuleSetVersion","08-01-01");
  }

  /**
   * Passed to both streamProlog and streamEpilog and returned by
   * getTraceInfoForUnqualifiedVersion.
   */
  private final static RuleTraceInfo oTraceInfo = new RuleTraceInfo(
    "RULE-OBJ-XML PEGAAESREMOTE-INTERFACE-QUEUEINFO QUEUEITEMS!MAPFROM #20180726T150409.505 GMT",
    "PegaAESRemote-Interface-QueueInfo QueueItems MAPFROM",
    "PegaAESRemote",
    "08-01-01",
    "20180726T150409.505 GMT" );

  public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
  {
    return oTraceInfo;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // A new two-element array of rule set name and version is built on each call.
    return new String[] { oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion() };
  }
  /**
   * The context is cast to StreamBuilderToolKit, PegaStreamAPI and JSPResponse, so it must
   * implement all three or a ClassCastException follows. A null context is accepted and leaves
   * pega, pzAuto, the servlet and the request null.
   */
  public void cleanForReuse(PegaAPI context)
  {
    tools = (StreamBuilderToolKit)context;
    pega = (PegaStreamAPI)context;
    if (pega != null)
    {
      pzAuto = pega.getAutoStreamRuntime();
    }
    else
    {
      pzAuto = null;
    }
    // Clearing the parent tag makes the next run's top-level tags start with no parent.
    mParentTag = null;
    mStreamResponse = (JSPResponse)tools;
    
    this.mHttpServlet = (context == null ?  null : (HttpServlet)context.getHttpServlet());
    this.request      = (context == null ?  null : (HttpServletRequest)context.getHttpServletRequest());

    mParentStreamProperties = null;
    
    pz_CurrentRuleKey = null;
    if (pega != null) 
    {
      // Missing-property tracking is turned on under Rule-Obj-XML only when a context is present.
      pega.setTrackMissingProperties("Rule-Obj-XML");
    }
  }
}
