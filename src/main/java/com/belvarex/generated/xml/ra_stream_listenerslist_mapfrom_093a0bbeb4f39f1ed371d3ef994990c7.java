/*
 * Renders a listener-information page as an XML-like document by appending markup and property
 * values to the stream toolkit: a cluster label, one Entry element per result row, and a status
 * message. execute sets up the JSP page context and swaps in this stream's rule key, base class,
 * property definitions and stream properties, then calls performStream, and restores the saved
 * settings in finally blocks. performStream drives three helpers that borrow pooled JSP tag
 * handlers: writeEntries iterates the results, writeEntry writes one row's attributes, and
 * writeReference writes one property value. The helpers share the instance fields mParentTag and
 * pageContext. Any helper that sees SKIP_PAGE returns true, and each caller then stops at once.
 */
package com.belvarex.generated.xml;

import com.lanritec.belvarex.pub.PRRuntimeException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An instance is built once and can be rebound to a new API object through cleanForReuse. Fields
 * such as mParentTag, pageContext and out therefore hold per-run state, and one instance must not
 * run two streams at the same time.
 */
public class ra_stream_listenerslist_mapfrom_093a0bbeb4f39f1ed371d3ef994990c7 extends com.lanritec.belvarex.priv.runtime.jsp.StreamBuilderBase implements com.lanritec.belvarex.pub.runtime.StreamBuilder, com.lanritec.belvarex.pub.runtime.FUASupport, com.lanritec.belvarex.pub.runtime.FUAReusable, com.lanritec.belvarex.pub.runtime.WebAllowable
{
  /**
   * Static logger shared by all instances; execute uses it only to log a Throwable before wrapping
   * it.
   */
  private final static com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper("Rule_Obj_XML.ListenersList.mapfrom.Data_SystemOperations_ListenerManagement_ListenerInfo.Stream");
  /**
   * Stream properties that were active before this stream installed its own. They are captured
   * lazily in execute and reset to null by cleanForReuse, so each reuse captures them again.
   */
  private Map mParentStreamProperties = null;
  /**
   * Rule key of the stream that is running. execute saves the caller's value, sets its own, and
   * puts the saved value back in finally, so nested streams see the right key.
   */
  protected String pz_CurrentRuleKey;
  private com.lanritec.belvarex.pub.runtime.IControlRuntimeUtilities controlRuntimeUtilities = null;

  /**
   * Requires a non-null api, because tools is read right after cleanForReuse assigns it.
   */
  public ra_stream_listenerslist_mapfrom_093a0bbeb4f39f1ed371d3ef994990c7(com.lanritec.belvarex.priv.PegaAPI api)
  {
    this.cleanForReuse(api);
    controlRuntimeUtilities = tools.getControlUtilities();
  }

  /**
   * Always true, with no check on the request or user.
   */
  public boolean isAllowedInWeb() {
    return true;
  }

  private static String pxUniqueStreamHash = "32d3fd063067fc7679cdd31c933cc9e7ffbd0460";
  private boolean pxIsNonTemplateStream = false;
  /**
   * Cleared to the null character at the start of every execute, so no templating status carries
   * over from a previous run.
   */
  private char previousTemplatingStatus = '\0';

  /**
   * Entry point for one render. Setup runs first, then a guarded body that may end early on prolog
   * or dispatch, then two layers of finally that undo every setting changed here. An inner failure
   * is logged and wrapped, and the outer catch passes it to handleError instead of letting it
   * escape.
   */
  public void execute()
  {
    previousTemplatingStatus = '\0';
    // beginStream here is paired with finishStream in the outer finally, which runs even when
    // setup below throws.
    pzAuto.beginStream(pega);
    this.initRequiredPages();
    // Writes go to mStreamResponse through this page context, and out, session and application are
    // all taken from it. The context is handed back to the factory in the outer finally.
    pageContext = pega.getJSPFactory().getPageContext(mHttpServlet, request, mStreamResponse, null, true, 0, true);
    application = pageContext.getServletContext();
    out = pageContext.getOut();
    session = pageContext.getSession();
    mStreamResponse.setContentType("text/html;charset=UTF-8");
    try
    {
      // The three previous values saved here (rule key, JSP base class, property definitions) are
      // put back in the inner finally, in reverse order.
      String prevRuleKey = pz_CurrentRuleKey;
      pz_CurrentRuleKey = "RULE-OBJ-XML DATA-SYSTEMOPERATIONS-LISTENERMANAGEMENT-LISTENERINFO LISTENERSLIST!MAPFROM #20200427T112717.876 GMT";
      String prevClass = mStreamResponse.getJspBaseClass();
      mStreamResponse.setJspBaseClass("Rule-Obj-XML");
      Map prevPropDefs = mStreamResponse.getPropertyDefinitions();
      // Installs the static property definitions, keyed as class name plus property name, for the
      // duration of this stream.
      mStreamResponse.setPropertyDefinitions(oPropDefinitions);
      if (mParentStreamProperties == null)
      {
        mParentStreamProperties = pega.getStreamProperties();
        if (mParentStreamProperties == null)
        {
          mParentStreamProperties = Collections.EMPTY_MAP;
        }
      }

      pega.setStreamProperties(oStreamProperties);

      // Each enableShowMe call turns its feature off and returns the prior state. The inner
      // finally passes those states back, so the caller's settings survive a failure too.
      boolean wasShowMeInsertEnabled = pega.enableShowMeInsert(false);
      boolean wasShowMePropertyEnabled = pega.enableShowMeProperty(false);
      boolean wasShowMeDeclarativeEnabled = pega.enableShowMeDeclarative(false);
      try
      {
         // A false prolog ends the stream before any output. The inner finally still restores
         // state and calls streamEpilog.
         if ( pega.streamProlog(oTraceInfo) == false )
         {
           return;
         }

         // When the call is routed to another invoked method, the default rendering is skipped.
         if (pzDispatchToInvokedMethod())
         {
          return;
        }

        this.performStream();
      }
      catch ( java.lang.Throwable thr )
      {
        // The section message comes from the stream runtime's current exception state. The wrapped
        // exception joins it with the cause's message, for example "msg : cause".
        oLog.error(pzAuto.getException().getSectionMsg(), thr);
        // This throw leaves the inner try and is caught by the outer catch, so it reaches
        // handleError rather than the caller.
        throw new PRRuntimeException(pzAuto.getException().getSectionMsg()+" : "+thr.getMessage(), thr);
      }
      finally
      {
        pega.enableShowMeInsert(wasShowMeInsertEnabled);
        pega.enableShowMeProperty(wasShowMePropertyEnabled);
        pega.enableShowMeDeclarative(wasShowMeDeclarativeEnabled);
        mStreamResponse.setPropertyDefinitions(prevPropDefs);
        mStreamResponse.setJspBaseClass(prevClass);
        pz_CurrentRuleKey = prevRuleKey;
         // streamEpilog runs last and gets the same trace info as streamProlog, so every prolog is
         // paired with an epilog, also after an early return.
         pega.streamEpilog(oTraceInfo, false);
      }
    }
    catch (java.lang.Throwable ex)
    {
      // Errors from setup, from the prolog, and the PRRuntimeException thrown above all end here.
      // execute itself does not rethrow.
      handleError(ex);
      return;
    }
    finally
    {
      pzAuto.finishStream();
      // The null check keeps a missing factory from throwing out of finally and hiding the first
      // error.
      if (pega.getJSPFactory() != null)
      {
        pega.getJSPFactory().releasePageContext(pageContext);
      }
      // Gives the request object back to the API. The field still refers to it until the next
      // cleanForReuse.
      pega.returnHTTPServletRequest(request);
    }
  }

  /**
   * No setup is needed here. Per-use state is reset by cleanForReuse.
   */
  public void fuaInit()
  {
  }

  public void fuaDestroy()
  {
  }

  /**
   * Rule keys this stream depends on. getUsedRules returns this same static array, so a caller
   * that changes it changes it for every instance.
   */
  private static final String[] oDependencies = {
      "Rule-Obj-Activity:PZASSEMBLEPREPROCESS",
      "Rule-Obj-XML:LISTENERSLIST!MAPFROM"
  };

  public String[] getUsedRules()
  {
    return oDependencies;
  }

  /**
   * Static dependency descriptors, one per entry of oDependencies and in the same order. Their
   * arguments are passed as they stand.
   */
  private static final com.lanritec.belvarex.priv.generator.DependentRuleInfo[] oDependentRuleInfos = {
      new com.lanritec.belvarex.priv.generator.DependentRuleInfo("PZASSEMBLEPREPROCESS","Rule-Obj-Activity","RULE-",true,"Rule-Obj-XML","Pega-RulesEngine","08-01-01","RULE-OBJ-ACTIVITY RULE- PZASSEMBLEPREPROCESS #20180713T132655.315 GMT","!PZASSEMBLEPREPROCESS",true,false,"ABSOLUTE_IS_NOT_PRIMARY",1),
      new com.lanritec.belvarex.priv.generator.DependentRuleInfo("LISTENERSLIST!MAPFROM","Rule-Obj-XML","DATA-SYSTEMOPERATIONS-LISTENERMANAGEMENT-LISTENERINFO",false,"","PegaAESRemote","08-05-01","RULE-OBJ-XML DATA-SYSTEMOPERATIONS-LISTENERMANAGEMENT-LISTENERINFO LISTENERSLIST!MAPFROM #20200427T112717.876 GMT","!LISTENERSLIST!MAPFROM",true,false,"ABSOLUTE_ULTIMATE_STEP_PAGE",-1391986542)
  };

  public com.lanritec.belvarex.priv.generator.DependentRuleInfo[] getDependentRuleInfos()
  {
    return oDependentRuleInfos;
  }

  /**
   * Static method that returns a fixed literal. No instance state is involved.
   */
  public static String getFUAContentHash()
  {
    return "f61b8c4af49aabeee61284c4282be243";
  }

  /**
   * Page class that the property definitions and stream properties below are keyed on.
   */
  public String getDefinitionAppliesToClass()
  {
    return "Data-SystemOperations-ListenerManagement-ListenerInfo";
  }

  public String getAspect()
  {
    return "Stream";
  }

  /**
   * Tells whether an optional attribute should be written. In preview mode it is always true.
   * Otherwise it is true only if the step page has the property: getIfPresent(name, true) is
   * non-null. For example, outside preview with .pyStatus absent, it returns false and writeEntry
   * leaves out the pyStatus attribute.
   */
  private boolean hasProperty( String name )
    throws java.lang.Throwable
  {
    if (pega.isPreviewMode() == false
          && tools.getStepPage().getIfPresent(name, true) == null)
    {
      return false;
    }
    else
    {
      return true;
    }
  }

  /**
   * Writes one self-closing <Entry .../> element for the page named by ref. It writes an attribute
   * for each listed property that exists on the step page, in the fixed order below, and skips
   * absent ones. Returns true if any tag requests SKIP_PAGE. In that case the element is left half
   * written, so the output is no longer valid XML.
   */
  private boolean writeEntry(javax.servlet.jsp.PageContext pageContext, String ref)
    throws java.lang.Throwable
  {
    // The handler comes from a shared pool and is configured before doStartTag. The parent is the
    // enclosing tag, or the ForEachTag when called from writeEntries.
    com.lanritec.belvarex.jsptags.WithEmbeddedTag tag = (com.lanritec.belvarex.jsptags.WithEmbeddedTag)com.lanritec.belvarex.priv.runtime.jsp.JSPTagHandlerPool.getInstance().get(com.lanritec.belvarex.jsptags.WithEmbeddedTag.class);
    tag.setPageContext(pageContext);
    tag.setParent(mParentTag);
    tag.setName(ref);
    int evalResult = tag.doStartTag();
    // SKIP_BODY means the page named by ref gives no row, so no Entry is written and control goes
    // straight to doEndTag.
    if (evalResult != javax.servlet.jsp.tagext.Tag.SKIP_BODY)
    {
      do
      {
        javax.servlet.jsp.tagext.Tag prevParentTag = mParentTag;
        // While the body runs, the WithEmbeddedTag becomes the parent, so each writeReference
        // below resolves its relative property name, such as .pyStatus, against the embedded page.
        mParentTag = tag;
        tools.appendString("<Entry");
        // Each attribute follows the same pattern: write name and opening quote, write the value,
        // write the closing quote. A row with only pyListenerName and pyStatus present yields
        // <Entry pyListenerName="..." pyStatus="..."/>.
        if (hasProperty(".pyListenerClass"))
        {
          tools.appendString(" pyListenerClass=\"");
          if (writeReference(pageContext,".pyListenerClass","normal"))
          {
            return true;
          }
          tools.appendString("\"");
        }
        if (hasProperty(".pyListenerInsName"))
        {
          tools.appendString(" pyListenerInsName=\"");
          if (writeReference(pageContext,".pyListenerInsName","normal"))
          {
            return true;
          }
          tools.appendString("\"");
        }
        if (hasProperty(".pyListenerName"))
        {
          tools.appendString(" pyListenerName=\"");
          if (writeReference(pageContext,".pyListenerName","normal"))
          {
            return true;
          }
          tools.appendString("\"");
        }
        if (hasProperty(".pyRequestCount"))
        {
          tools.appendString(" pyRequestCount=\"");
          if (writeReference(pageContext,".pyRequestCount","normal"))
          {
            return true;
          }
          tools.appendString("\"");
        }
        if (hasProperty(".pyErrorCount"))
        {
          tools.appendString(" pyErrorCount=\"");
          if (writeReference(pageContext,".pyErrorCount","normal"))
          {
            return true;
          }
          tools.appendString("\"");
        }
        if (hasProperty(".pyIsSelected"))
        {
          tools.appendString(" pyIsSelected=\"");
          if (writeReference(pageContext,".pyIsSelected","normal"))
          {
            return true;
          }
          tools.appendString("\"");
        }
        if (hasProperty(".pyLastAccess"))
        {
          tools.appendString(" pyLastAccess=\"");
          if (writeReference(pageContext,".pyLastAccess","normal"))
          {
            return true;
          }
          tools.appendString("\"");
        }
        if (hasProperty(".pyListenerJavaClass"))
        {
          tools.appendString(" pyListenerJavaClass=\"");
          if (writeReference(pageContext,".pyListenerJavaClass","normal"))
          {
            return true;
          }
          tools.appendString("\"");
        }
        if (hasProperty(".pyStatus"))
        {
          tools.appendString(" pyStatus=\"");
          if (writeReference(pageContext,".pyStatus","normal"))
          {
            return true;
          }
          tools.appendString("\"");
        }
        if (hasProperty(".pyListenerClassLabel"))
        {
          tools.appendString(" pyListenerClassLabel=\"");
          if (writeReference(pageContext,".pyListenerClassLabel","normal"))
          {
            return true;
          }
          tools.appendString("\"");
        }
        if (hasProperty(".pyListenerID"))
        {
          tools.appendString(" pyListenerID=\"");
          if (writeReference(pageContext,".pyListenerID","normal"))
          {
            return true;
          }
          tools.appendString("\"");
        }
        if (hasProperty(".pyTimeStarted"))
        {
          tools.appendString(" pyTimeStarted=\"");
          if (writeReference(pageContext,".pyTimeStarted","normal"))
          {
            return true;
          }
          tools.appendString("\"");
        }
        if (hasProperty(".pyDisplayStatus"))
        {
          tools.appendString(" pyDisplayStatus=\"");
          if (writeReference(pageContext,".pyDisplayStatus","normal"))
          {
            return true;
          }
          tools.appendString("\"");
        }
        if (hasProperty(".pyNodeId"))
        {
          tools.appendString(" pyNodeId=\"");
          if (writeReference(pageContext,".pyNodeId","normal"))
          {
            return true;
          }
          tools.appendString("\"");
        }
        if (hasProperty(".pyLastRequest"))
        {
          tools.appendString(" pyLastRequest=\"");
          if (writeReference(pageContext,".pyLastRequest","normal"))
          {
            return true;
          }
          tools.appendString("\"");
        }
        if (hasProperty(".pyLastError"))
        {
          tools.appendString(" pyLastError=\"");
          if (writeReference(pageContext,".pyLastError","normal"))
          {
            return true;
          }
          tools.appendString("\"");
        }
        if (hasProperty(".pyPendingRequestCount"))
        {
          tools.appendString(" pyPendingRequestCount=\"");
          if (writeReference(pageContext,".pyPendingRequestCount","normal"))
          {
            return true;
          }
          tools.appendString("\"");
        }
        if (hasProperty(".pyProcessedRequestCount"))
        {
          tools.appendString(" pyProcessedRequestCount=\"");
          if (writeReference(pageContext,".pyProcessedRequestCount","normal"))
          {
            return true;
          }
          tools.appendString("\"");
        }
        if (hasProperty(".pyRequestProcessingTimeTotal"))
        {
          tools.appendString(" pyRequestProcessingTimeTotal=\"");
          if (writeReference(pageContext,".pyRequestProcessingTimeTotal","normal"))
          {
            return true;
          }
          tools.appendString("\"");
        }
        if (hasProperty(".pyRecentRequestProcessingTimeAvg"))
        {
          tools.appendString(" pyRecentRequestProcessingTimeAvg=\"");
          if (writeReference(pageContext,".pyRecentRequestProcessingTimeAvg","normal"))
          {
            return true;
          }
          tools.appendString("\"");
        }
        tools.appendString("/>");
        // Restores the parent before doAfterBody, so the tag's own decision to repeat sees the
        // original parent chain.
        mParentTag = prevParentTag;
        // EVAL_BODY_AGAIN writes another complete Entry element. Any other value leaves the loop.
        evalResult = tag.doAfterBody();
      }
      while (evalResult == javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN);
    }
    if (tag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    {
      return true;
    }
    // Returned to the pool only on the normal path, after doEndTag has finished.
    com.lanritec.belvarex.priv.runtime.jsp.JSPTagHandlerPool.getInstance().reuse(tag);
    return false;
  }

  /**
   * Writes one Entry per element of the list property named by ref, through a pooled ForEachTag.
   * On each pass it calls writeEntry with "$this", which names the current element. Returns true
   * as soon as any nested tag or this tag's doEndTag gives SKIP_PAGE.
   */
  private boolean writeEntries(javax.servlet.jsp.PageContext pageContext, String ref)
    throws java.lang.Throwable
  {
    com.lanritec.belvarex.jsptags.ForEachTag tag = (com.lanritec.belvarex.jsptags.ForEachTag)com.lanritec.belvarex.priv.runtime.jsp.JSPTagHandlerPool.getInstance().get(com.lanritec.belvarex.jsptags.ForEachTag.class);
    tag.setPageContext(pageContext);
    tag.setParent(mParentTag);
    tag.setName(ref);
    int evalResult = tag.doStartTag();
    if (evalResult != javax.servlet.jsp.tagext.Tag.SKIP_BODY)
    {
      // This follows the JSP body-tag rules. Any start result other than SKIP_BODY or
      // EVAL_BODY_INCLUDE asks for buffering, so a body content is pushed, out is pointed at it,
      // and it is given to the tag before doInitBody.
      if (evalResult != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_INCLUDE)
      {
        javax.servlet.jsp.tagext.BodyContent bodyContent = pageContext.pushBody();
        out = bodyContent;
        tag.setBodyContent(bodyContent);
        tag.doInitBody();
      }
      int evalAfterBody;
      do
      {
        javax.servlet.jsp.tagext.Tag prevParentTag = mParentTag;
        // The ForEachTag becomes the parent while writeEntry runs, so "$this" resolves to the
        // current list element and not to the outer page.
        mParentTag = tag;
        if (this.writeEntry(pageContext, "$this"))
        {
          return true;
        }
        mParentTag = prevParentTag;
        // The tag decides whether another element remains. EVAL_BODY_AGAIN writes the next Entry,
        // and with an empty result the body runs only as often as the tag allows.
        evalAfterBody = tag.doAfterBody();
      }
      while (evalAfterBody == javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN);
      if (evalResult != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_INCLUDE)
      {
        // popBody matches the pushBody above, under the same condition, and sets out back to the
        // writer it had before.
        out = pageContext.popBody();
      }
    }
    if (tag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    {
      return true;
    }
    com.lanritec.belvarex.priv.runtime.jsp.JSPTagHandlerPool.getInstance().reuse(tag);
    return false;
  }

  /**
   * Opens and closes a WithEmbeddedTag on ref without running a body, so it appends no markup
   * itself. Any effect comes from the tag's own doStartTag and doEndTag. The return value follows
   * the SKIP_PAGE rule used by the other helpers.
   */
  private boolean writeFirstResult(javax.servlet.jsp.PageContext pageContext, String ref)
    throws java.lang.Throwable
  {
    com.lanritec.belvarex.jsptags.WithEmbeddedTag tag = (com.lanritec.belvarex.jsptags.WithEmbeddedTag)com.lanritec.belvarex.priv.runtime.jsp.JSPTagHandlerPool.getInstance().get(com.lanritec.belvarex.jsptags.WithEmbeddedTag.class);
    tag.setPageContext(pageContext);
    tag.setParent(mParentTag);
    tag.setName(ref);
    // The start result is not checked, because there is no body to run or skip.
    tag.doStartTag();
    if (tag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    {
      return true;
    }
    com.lanritec.belvarex.priv.runtime.jsp.JSPTagHandlerPool.getInstance().reuse(tag);
    return false;
  }

  /**
   * Writes the value of propRef through a pooled ReferenceTag in the given mode. Returns true when
   * doEndTag returns SKIP_PAGE. The tag is not returned to the pool in that case.
   */
  private boolean writeReference(javax.servlet.jsp.PageContext pageContext, String propRef, String mode)
    throws java.lang.Throwable
  {
    // setN takes the property reference and setM the mode. Every call here passes "normal".
    com.lanritec.belvarex.jsptags.ReferenceTag tag = (com.lanritec.belvarex.jsptags.ReferenceTag)com.lanritec.belvarex.priv.runtime.jsp.JSPTagHandlerPool.getInstance().get(com.lanritec.belvarex.jsptags.ReferenceTag.class);
    tag.setPageContext( pageContext );
    // The parent comes from mParentTag, so a relative name such as ".pyLabel" resolves against the
    // page of the innermost active tag, or the step page at top level.
    tag.setParent(mParentTag);
    tag.setN(propRef);
    tag.setM(mode);
    tag.doStartTag();
    if (tag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    {
      return true;
    }
    com.lanritec.belvarex.priv.runtime.jsp.JSPTagHandlerPool.getInstance().reuse(tag);
    return false;
  }

  /**
   * Writes the fixed markup and the dynamic values in document order. Each helper call is checked,
   * and a true result ends the method at once, so nothing after the stopping point is appended.
   */
  private void performStream()
    throws java.lang.Throwable
  {
    // Output shape: <ListenersList><ClusterName>label</ClusterName><Entries>one <Entry .../> per
    // result</Entries><Status>message</Status></ListenersList>. Each early return leaves the
    // document unclosed, because a SKIP_PAGE result ends the whole stream, not just one element.
    tools.appendString("<ListenersList> <ClusterName>");
    // At top level mParentTag is null after cleanForReuse, so .pyLabel is read from the step page.
    if (writeReference(pageContext,".pyLabel","normal"))
    {
      return;
    }
    tools.appendString("</ClusterName> <Entries> ");
    // The first result row is touched before the loop, and this call writes no text between the
    // Entries tags.
    if (writeFirstResult(pageContext,".pxResults(1)"))
    {
      return;
    }
    // With two result rows the output between the tags is " <Entry .../><Entry .../> ". With none,
    // only the surrounding spaces are written.
    if (writeEntries(pageContext,".pxResults"))
    {
      return;
    }
    tools.appendString(" </Entries> <Status>");
    // Status is read from the top-level page, like the label, because mParentTag is back to its
    // earlier value once writeEntries completes normally.
    if (writeReference(pageContext,".pyStatusMessage","normal"))
    {
      return;
    }
    tools.appendString("</Status> </ListenersList> ");
  }

  /**
   * Filled once by the static block below and shared by all instances. execute installs it on the
   * response for each run. Keys are the class name, a dot, and the property name. Each value's
   * arguments are kept as given.
   */
  private static final Map oPropDefinitions = new HashMap();
  static
  {
    oPropDefinitions.put("Data-SystemOperations-ListenerManagement-ListenerInfo.pyListenerJavaClass", new com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition("Data-SystemOperations-ListenerManagement-ListenerInfo","pyListenerJavaClass","sTN",false,true,"pxTextInput",false));
    oPropDefinitions.put("Data-SystemOperations-ListenerManagement-ListenerInfo.pyListenerName", new com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition("Data-SystemOperations-ListenerManagement-ListenerInfo","pyListenerName","sTN",false,true,"pxTextInput",false));
    oPropDefinitions.put("Data-SystemOperations-ListenerManagement-ListenerInfo.pyListenerClassLabel", new com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition("Data-SystemOperations-ListenerManagement-ListenerInfo","pyListenerClassLabel","sTN",false,true,"pxTextInput",false));
    oPropDefinitions.put("Data-SystemOperations-ListenerManagement-ListenerInfo.pyNodeId", new com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition("Data-SystemOperations-ListenerManagement-ListenerInfo","pyNodeId","sTN",false,true,"pxTextInput",false));
    oPropDefinitions.put("Data-SystemOperations-ListenerManagement-ListenerInfo.pyPendingRequestCount", new com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition("Data-SystemOperations-ListenerManagement-ListenerInfo","pyPendingRequestCount","sTN",false,true,"pxTextInput",false));
    oPropDefinitions.put("Data-SystemOperations-ListenerManagement-ListenerInfo.pyLabel", new com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition("Data-SystemOperations-ListenerManagement-ListenerInfo","pyLabel","sTN64",false,true,"FixedSizeForInput",true));
    oPropDefinitions.put("Data-SystemOperations-ListenerManagement-ListenerInfo.pyRequestCount", new com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition("Data-SystemOperations-ListenerManagement-ListenerInfo","pyRequestCount","sNN",false,true,"pxInteger",false));
    oPropDefinitions.put("Data-SystemOperations-ListenerManagement-ListenerInfo.pyProcessedRequestCount", new com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition("Data-SystemOperations-ListenerManagement-ListenerInfo","pyProcessedRequestCount","sTN",false,true,"pxTextInput",false));
    oPropDefinitions.put("Data-SystemOperations-ListenerManagement-ListenerInfo.pyLastError", new com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition("Data-SystemOperations-ListenerManagement-ListenerInfo","pyLastError","sMN",false,true,"pxDateTime",false));
    oPropDefinitions.put("Data-SystemOperations-ListenerManagement-ListenerInfo.pyListenerClass", new com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition("Data-SystemOperations-ListenerManagement-ListenerInfo","pyListenerClass","sTN",false,true,"pxTextInput",false));
    oPropDefinitions.put("Data-SystemOperations-ListenerManagement-ListenerInfo.pyListenerID", new com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition("Data-SystemOperations-ListenerManagement-ListenerInfo","pyListenerID","sTN",false,true,"pxTextInput",false));
    oPropDefinitions.put("Data-SystemOperations-ListenerManagement-ListenerInfo.pyRequestProcessingTimeTotal", new com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition("Data-SystemOperations-ListenerManagement-ListenerInfo","pyRequestProcessingTimeTotal","sTN",false,true,"pxTextInput",false));
    oPropDefinitions.put("Data-SystemOperations-ListenerManagement-ListenerInfo.pyListenerInsName", new com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition("Data-SystemOperations-ListenerManagement-ListenerInfo","pyListenerInsName","sTN",false,true,"pxTextInput",false));
    oPropDefinitions.put("Data-SystemOperations-ListenerManagement-ListenerInfo.pyRecentRequestProcessingTimeAvg", new com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition("Data-SystemOperations-ListenerManagement-ListenerInfo","pyRecentRequestProcessingTimeAvg","sTN",false,true,"pxTextInput",false));
    oPropDefinitions.put("Data-SystemOperations-ListenerManagement-ListenerInfo.pyStatus", new com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition("Data-SystemOperations-ListenerManagement-ListenerInfo","pyStatus","sTN",false,true,"pxTextInput",false));
    oPropDefinitions.put("Data-SystemOperations-ListenerManagement-ListenerInfo.pyLastAccess", new com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition("Data-SystemOperations-ListenerManagement-ListenerInfo","pyLastAccess","sMN",false,true,"pxDateTime",false));
    oPropDefinitions.put("Data-SystemOperations-ListenerManagement-ListenerInfo.pyDisplayStatus", new com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition("Data-SystemOperations-ListenerManagement-ListenerInfo","pyDisplayStatus","sTN",false,true,"pxTextInput",false));
    oPropDefinitions.put("Data-SystemOperations-ListenerManagement-ListenerInfo.pyErrorCount", new com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition("Data-SystemOperations-ListenerManagement-ListenerInfo","pyErrorCount","sNN",false,true,"pxInteger",false));
    oPropDefinitions.put("Data-SystemOperations-ListenerManagement-ListenerInfo.pyLastRequest", new com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition("Data-SystemOperations-ListenerManagement-ListenerInfo","pyLastRequest","sMN",false,true,"pxDateTime",false));
    oPropDefinitions.put("Data-SystemOperations-ListenerManagement-ListenerInfo.pyTimeStarted", new com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition("Data-SystemOperations-ListenerManagement-ListenerInfo","pyTimeStarted","sMN",false,true,"pxDateTime",false));
    oPropDefinitions.put("Data-SystemOperations-ListenerManagement-ListenerInfo.pyStatusMessage", new com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition("Data-SystemOperations-ListenerManagement-ListenerInfo","pyStatusMessage","sTN",false,true,"Default",false));
    oPropDefinitions.put("Data-SystemOperations-ListenerManagement-ListenerInfo.pyIsSelected", new com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition("Data-SystemOperations-ListenerManagement-ListenerInfo","pyIsSelected","sSN",false,true,"pxCheckbox",false));
  }

  /**
   * Static stream properties that execute installs with setStreamProperties, replacing the
   * caller's map for the length of this stream. Empty-string entries are stored as empty strings,
   * not left out.
   */
  private static final Map oStreamProperties = new HashMap();
  static
  {
    oStreamProperties.put("pyRuleAvailable","Yes");
    oStreamProperties.put("pyCircumstanceDateProp","");
    oStreamProperties.put("pyCircumstanceVal","");
    oStreamProperties.put("pyMethodStatus","");
    oStreamProperties.put("pyClassName","Data-SystemOperations-ListenerManagement-ListenerInfo");
    oStreamProperties.put("pyCircumstanceProp","");
    // Same rule key that execute sets in pz_CurrentRuleKey and that the trace info carries.
    oStreamProperties.put("pzInsKey","RULE-OBJ-XML DATA-SYSTEMOPERATIONS-LISTENERMANAGEMENT-LISTENERINFO LISTENERSLIST!MAPFROM #20200427T112717.876 GMT");
    oStreamProperties.put("pxObjClass","Rule-Obj-XML");
    oStreamProperties.put("pyCircumstanceDate","");
    oStreamProperties.put("pyRuleEnds","");
    oStreamProperties.put("pyRuleStarts","");
    oStreamProperties.put("pyJavaGenerateAPIVersion","04-02");
    oStreamProperties.put("pyXMLType","MAPFROM");
    oStreamProperties.put("pyRuleSet","PegaAESRemote");
    oStreamProperties.put("pyCorrType","");
    oStreamProperties.put("pyStreamName","ListenersList");
    oStreamProperties.put("pyRuleSetVersion","08-05-01");
  }

  /**
   * Static trace descriptor passed to streamProlog and streamEpilog. It is also the source of the
   * rule-set name and version returned below.
   */
  private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo oTraceInfo = new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-OBJ-XML DATA-SYSTEMOPERATIONS-LISTENERMANAGEMENT-LISTENERINFO LISTENERSLIST!MAPFROM #20200427T112717.876 GMT","Data-SystemOperations-ListenerManagement-ListenerInfo ListenersList MAPFROM","PegaAESRemote","08-05-01","20200427T112717.876 GMT");
  public com.lanritec.belvarex.priv.tracer.RuleTraceInfo getTraceInfoForUnqualifiedVersion()
  {
    return oTraceInfo;
  }

  /**
   * Builds a new two-element array on each call: the rule-set name first, then its version.
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[]{ oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion()};
  }

  /**
   * Binds this instance to a new API object and clears per-run state. The same api must work as
   * the stream toolkit, the stream API and the JSP response, otherwise the casts throw
   * ClassCastException. A null api leaves tools, pega, pzAuto, mStreamResponse, mHttpServlet and
   * request all null.
   */
  public void cleanForReuse(com.lanritec.belvarex.priv.PegaAPI api)
  {
    this.tools = (com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit)api;
    // pzAuto is fetched only through a non-null pega. It drives beginStream, finishStream and the
    // section message in execute.
    this.pega = (com.lanritec.belvarex.priv.runtime.PegaStreamAPI)api;
    if (this.pega != null)
      this.pzAuto = this.pega.getAutoStreamRuntime();
    else
      this.pzAuto = null;
    // Clearing the parent tag makes the next run's top-level references resolve against the step
    // page, not a tag left from an earlier run.
    this.mParentTag = null;
    this.mStreamResponse = (com.lanritec.belvarex.priv.util.JSPResponse)this.tools;
    this.mHttpServlet = api == null ? null : (javax.servlet.http.HttpServlet)api.getHttpServlet();
    this.request = api == null ? null : (javax.servlet.http.HttpServletRequest)api.getHttpServletRequest();
    // Reset to null so the next execute captures the caller's stream properties again.
    this.mParentStreamProperties = null;
    this.pz_CurrentRuleKey = null;
    // Called only when pega is non-null, and it receives the same base class name that execute
    // sets on the response.
    if (pega != null)
      pega.setTrackMissingProperties("Rule-Obj-XML");
  }

}
