/*
 * Renders a progress bar control as HTML and script on the servlet response. execute() sets up the
 * JSP page context and swaps in this rule's key, base class and property settings. It then runs
 * the stream prolog and, when allowed, performStream(), and restores the swapped state in finally
 * blocks. performStream() reads the control's parameters and writes a container div. It emits the
 * shared CSS and JavaScript through renderOnlyOnce(), then writes an initProgressBar call whose
 * config object carries those parameters. The update activity is registered through a library
 * function that is linked lazily and cached in Linkage cells. The constructor calls
 * cleanForReuse() to bind the context and response, and execute() depends on that binding.
 */
package com.belvarex.generated.html_property;

import com.lanritec.belvarex.jsptags.StaticTag;
import com.lanritec.belvarex.jsptags.TagTools;
import com.lanritec.belvarex.jsptags.WhenTag;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.runtime.IStaticContentRuntime;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.priv.runtime.jsp.JSPTagHandlerPool;
import com.lanritec.belvarex.priv.runtime.jsp.StreamBuilderBase;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.priv.util.JSPResponse;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IControlRuntimeUtilities;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.StreamBuilder;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.runtime.WebAllowable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

/* @streamBuilder */public class ra_stream_pzprogressbar_bb23b044577e29b5de2d0c7eb13b8b11 extends StreamBuilderBase implements StreamBuilder, FUASupport, FUAReusable, WebAllowable
{
  /**
   * Logger for this stream; execute() uses it only to log a failure before rethrowing it.
   */
  private static final LogHelper log = new LogHelper("Rule_HTML_Property.pzProgressBar.Stream");
  /**
   * Holds the caller's stream properties, taken on the first execute() and replaced by an empty
   * map when none exist; cleanForReuse() sets it back to null so the next execute() reads them
   * again.
   */
  private Map mParentStreamProperties = null;
  /**
   * Holds this rule's key only while execute() runs; the previous value is put back in the inner
   * finally block.
   */
  protected String pz_CurrentRuleKey;
  private IControlRuntimeUtilities controlRuntimeUtilities = null;
  
  public ra_stream_pzprogressbar_bb23b044577e29b5de2d0c7eb13b8b11(PegaAPI aContext)
  {
      // cleanForReuse() must run first because it assigns tools, which the next line reads.
      this.cleanForReuse(aContext);
      this.controlRuntimeUtilities = this.tools.getControlUtilities();
  }

  public boolean isAllowedInWeb()
  {
    return true;
  }

  private static String pxUniqueStreamHash = "d33b9b4bbb39d701abea3cc91bcc367a12a3eb82";
  
  private boolean pxIsNonTemplateStream = false ;
  private char previousTemplatingStatus = 0;

  public void execute()
  {
    // Ensure that previousTemplatingStatus is reinitialized at the start of 
    // any top-level streams that use templating.
    previousTemplatingStatus = 0;

    // Paired with finishStream() in the outermost finally, so the auto-stream runtime is closed
    // even when setup or rendering throws.
    pzAuto.beginStream(pega);
    initRequiredPages();
    
    // A fresh page context is taken for each execute() and released at the end; out, application
    // and session all come from it, and performStream() writes through out.
    pageContext = pega.getJSPFactory().getPageContext(mHttpServlet, request, mStreamResponse, null, true, 0, true);
    application = pageContext.getServletContext();
    out = pageContext.getOut();
    session = pageContext.getSession();

    // Set Response encoding as UTF-8
    mStreamResponse.setContentType("text/html;charset=UTF-8");

    try
    {
  // The previous rule key, JSP base class and property definitions are saved here and restored in
  // the inner finally, so a failing render still leaves the response as it found it.
  String prevRuleKey = pz_CurrentRuleKey;
  pz_CurrentRuleKey = "RULE-HTML-PROPERTY PZPROGRESSBAR #20200722T110751.804 GMT";
      String prevClass = ((JSPResponse)mStreamResponse).getJspBaseClass();
    ((JSPResponse)mStreamResponse).setJspBaseClass("Rule-HTML-Property");
        // propDefinitions is a static null, so property definitions on the response are null while
        // this stream renders.
        Map prevPropDefs1 = ((JSPResponse)mStreamResponse).getPropertyDefinitions();
    ((JSPResponse)mStreamResponse).setPropertyDefinitions(propDefinitions);
      // Only the first execute() on an instance captures the caller's properties; later calls keep
      // the stored map until cleanForReuse() clears it.
      if (mParentStreamProperties == null)
      {
          mParentStreamProperties = pega.getStreamProperties();
          if (mParentStreamProperties == null)
          {
              mParentStreamProperties = Collections.EMPTY_MAP;
          }
      }
      // Installs the static property map that describes this rule for the rest of the render.
      pega.setStreamProperties(streamProperties);
      
      // Input mode is switched off only when neither input nor editing is enabled; in every other
      // case the current mode is left alone.
      if (! tools.hasInputEnabled() && ! tools.hasEditableEnabled())
      {
          pega.setModeInput(false);
      }

      try
      {
              // performStream() runs only when the prolog returns true and
              // pzDispatchToInvokedMethod() returns false; otherwise nothing is rendered, but the
              // epilog and restores still run.
              if (pega.streamProlog(traceInfo))
              {
                  if (!pzDispatchToInvokedMethod())
                  {
                      performStream();
                  }
              }
      }
      catch (Throwable thr)
      {
          // Any Throwable from the prolog or render is logged with the section message and wrapped
          // in a PRRuntimeException, which the outer catch hands to handleError().
          log.error(pzAuto.getException().getSectionMsg(), thr);
          throw new PRRuntimeException(pzAuto.getException().getSectionMsg() + " : " + thr.getMessage(), thr);
      }
      finally
      {
        ((JSPResponse)mStreamResponse).setPropertyDefinitions(prevPropDefs1);
    ((JSPResponse)mStreamResponse).setJspBaseClass(prevClass);
    pz_CurrentRuleKey = prevRuleKey;
          // The epilog runs after the swapped state has been restored, whether the render
          // succeeded or not.
          pega.streamEpilog(traceInfo, false);
      }
    }
    catch (Throwable ex) 
    { 
        // Receives both the wrapped render failures and errors from the setup steps above, such as
        // the JSPResponse casts.
        handleError(ex);
    }
    finally
    {
      pzAuto.finishStream();
      // The factory is checked again because the page context can be released only through it.
      if (pega.getJSPFactory() != null) pega.getJSPFactory().releasePageContext(pageContext);
      pega.returnHTTPServletRequest(request);
    }
  }  //  end execute()


  public void fuaInit()
  {
  }

  public void fuaDestroy()
  {
  }

  /**
   * Lists the rules this stream depends on: the CSS and JS files that renderOnlyOnce() adds, an
   * activity, and this rule itself. getUsedRules() hands out this same static array.
   */
  private static final String[] dependencies = new String[] { "Rule-File-Text:WEBWB!PZJQUERY_UI_PROGRESSBAR_DOTLUV!CSS", "Rule-File-Text:WEBWB!PZPEGA_TOOLS_ASYNCPROCESS!JS", "Rule-Obj-Activity:PZASSEMBLEPREPROCESS", "Rule-HTML-Property:PZPROGRESSBAR" };
  
  public String[] getUsedRules()
  {

    return dependencies;
  }

  /**
   * Gives one DependentRuleInfo per entry of dependencies, in the same order, with the rule type,
   * rule set and resolution mode of each.
   */
  private static final DependentRuleInfo[] dependentRuleInfos = new DependentRuleInfo[] {
new DependentRuleInfo("WEBWB!PZJQUERY_UI_PROGRESSBAR_DOTLUV!CSS", "Rule-File-Text", "", false, "", "Pega-Gadgets", "", "RULE-FILE-TEXT WEBWB PZJQUERY_UI_PROGRESSBAR_DOTLUV!CSS #20180713T133426.729 GMT", "WEBWB!PZJQUERY_UI_PROGRESSBAR_DOTLUV!CSS", true, false, "ABSOLUTE_CLASSLESS", 1),
new DependentRuleInfo("WEBWB!PZPEGA_TOOLS_ASYNCPROCESS!JS", "Rule-File-Text", "", false, "", "Pega-Gadgets", "", "RULE-FILE-TEXT WEBWB PZPEGA_TOOLS_ASYNCPROCESS!JS #20200414T182741.366 GMT", "WEBWB!PZPEGA_TOOLS_ASYNCPROCESS!JS", true, false, "ABSOLUTE_CLASSLESS", 1),
new DependentRuleInfo("PZASSEMBLEPREPROCESS", "Rule-Obj-Activity", "RULE-", true, "Rule-HTML-Property", "Pega-RulesEngine", "08-01-01", "RULE-OBJ-ACTIVITY RULE- PZASSEMBLEPREPROCESS #20180713T132655.315 GMT", "!PZASSEMBLEPREPROCESS", true, false, "ABSOLUTE_IS_NOT_PRIMARY", 1),
new DependentRuleInfo("PZPROGRESSBAR", "Rule-HTML-Property", "", false, "", "Pega-Gadgets", "08-05-01", "RULE-HTML-PROPERTY PZPROGRESSBAR #20200722T110751.804 GMT", "PZPROGRESSBAR", true, false, "ABSOLUTE_CLASSLESS", -6681957)
  };
  
  public DependentRuleInfo[] getDependentRuleInfos()
  {
    return dependentRuleInfos;
  }

  public static String getFUAContentHash()
  {
    return "fdb6810d826424adf30d2946dd53086e";
  }

  public String getDefinitionAppliesToClass()
  {
    return "";
  }

  public String getAspect()
  {
    return "Stream";
  }
  
  //--- start of code to render the CSS and Javascript static content
  private boolean renderStaticScript(PageContext aPageContext, String aType, String aApp) throws Throwable
  {
    // Borrows a StaticTag from the shared pool and drives it through the JSP tag lifecycle: start,
    // body loop, then end. The body adds the async-process JS file to the static content
    // collector. A true result means doEndTag asked to skip the rest of the page, and the caller
    // stops rendering.
    StaticTag staticTag = (StaticTag)JSPTagHandlerPool.getInstance().get(StaticTag.class);
    staticTag.setPageContext(pageContext);
    staticTag.setParent(mParentTag);
    staticTag.setType(aType);
    staticTag.setApp(aApp);
    int evalResult = staticTag.doStartTag();
    if (evalResult != javax.servlet.jsp.tagext.Tag.SKIP_BODY)
    {
      do
      {
        // While the body runs, mParentTag points at this tag so nested tags see it as their
        // parent; the old parent is restored before doAfterBody() decides whether to repeat.
        Tag prevParentTag = mParentTag;
        mParentTag = staticTag;
        
        tools.appendString("\n\t");
        // The collector is read from the page attribute "static_tag_fields" on every pass of the
        // body loop.
        IStaticContentRuntime staticFields = (IStaticContentRuntime)pageContext.getAttribute("static_tag_fields");
        staticFields.addFile("pzpega_tools_asyncprocess", "1126725803", "js");
        tools.appendString("\n");
      ;

        mParentTag = prevParentTag;
        evalResult = staticTag.doAfterBody();
      } while (evalResult == javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN);
      
    }
    evalResult = staticTag.doEndTag();
    if (evalResult == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    {
      return true;
    }
    JSPTagHandlerPool.getInstance().reuse(staticTag);
    return false;
  }

  /**
   * Works like renderStaticScript() but adds the progress bar CSS file with type "style".
   */
  private boolean renderStaticCss(PageContext aPageContext, String aType, String aApp) throws Throwable
  {
    StaticTag staticTag = (StaticTag)JSPTagHandlerPool.getInstance().get(StaticTag.class);
    staticTag.setPageContext(pageContext);
    staticTag.setParent(mParentTag);
    staticTag.setType(aType);
    staticTag.setApp(aApp);
    int evalResult = staticTag.doStartTag();
    if (evalResult != javax.servlet.jsp.tagext.Tag.SKIP_BODY)
    {
      do
      {
        Tag prevParentTag = mParentTag;
        mParentTag = staticTag;
        
        tools.appendString("\n\t");
        IStaticContentRuntime staticFields = (IStaticContentRuntime)pageContext.getAttribute("static_tag_fields");
        staticFields.addFile("pzjquery_ui_progressbar_dotluv", "13861695765", "css");
        tools.appendString("\n");
      ;

        mParentTag = prevParentTag;
        evalResult = staticTag.doAfterBody();
      } while (evalResult == javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN);
      
    }
    evalResult = staticTag.doEndTag();
    if (evalResult == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
    {
      return true;
    }
    JSPTagHandlerPool.getInstance().reuse(staticTag);
    return false;
  }

  //--------------------------------------------------------------------------------------------
  private void renderOnlyOnce()  throws Throwable
  {
    
    // in rule research mode the static content is not rendered
    if( pega.isResearchMode() )
        return;
    
    // skip the static content if it was already delivered once
    if( pega.checkOnlyOnce("progressbar") ) return;
    
    tools.appendString("\n\n");
    // CSS is emitted before the script; if either tag returns SKIP_PAGE, the inline style and the
    // initProgressBar definition below are not written.
    if (renderStaticCss(pageContext, "style", "webwb")) return;
    tools.appendString("\n");
    if (renderStaticScript(pageContext, "script", "webwb")) return;

    // Defines initProgressBar(config) on the client. It turns the container's first child into a
    // jQuery UI progressbar and builds a run-activity URL from the activity class, name, page and
    // params. When an activity is set, it creates an AsyncProcess that polls at config.nDelay.
    // That process maps pyPercentComplete to the bar and the percentage span, pyStatusMessage to
    // the status span, and pyAdditionalUpdates to properties under the binding page. It shows or
    // hides buttons as events fire, and it starts at once when no start button class is given.
    tools.appendString("\n\n<style>\n.percentage {\n  padding : 0px 10px 0px 0px;\n}\n.status {\n   text-align:left;\n}\n.updates {\n   width:100%;\n   margin:5px 0;\n}\n</style>\n<script>\nfunction initProgressBar(config){\n\t$(document.getElementById(config.id)).children(':first').progressbar({value : (config.bIndeterminate ? 'false':config.nInitialValue)});\n\n\tvar fnClosestSection = function(elem, name){\n     \t var section;\n\t\t var container = elem.parentNode;\n\t\t while(container && !section){\n\t\t\tsection = pega.u.d.getSectionByName(name, '', container);\n\t\t\tcontainer = container.parentNode;\t\t\t\t\t\t\n\t\t }\n\t\treturn section;\n\t}\n\t, buttons = {\n\t\tstart : config.sStartClass\n\t\t, cancel :config.sCancelClass\n\t\t, retry : config.sRetryClass\n\t\t, pause : config.sPauseClass\n\t\t, resume : config.sResumeClass\n\t}\n\t, fnToggleButtons = function(aVisibleClasses){\n\t\tvar visibleButtons = aVisibleClasses && new RegExp('^' + aVisibleClasses.join('|') + '$');\n\t\t$.each(buttons, function(key, value){\n\t\t\tif(value){\n\t\t\t\t$('.' + value).css('display', (visibleButtons && visibleButtons.test(key)) ? '' : 'none');\n\t\t\t}\n\t\t});\n\t}\n\t, sUpdateURL = (function(){\n    //BAC issue -BUG-579420\n    var safeURL = SafeURL_createFromURL(pega.ctx.url);\n    safeURL.remove(\"pzTransactionId\");\n    safeURL.remove(\"pzFromFrame\");\n    safeURL.put(\"pyActivity\",config.sUpActivityClass + \".\" + config.sUpActivity);   \n\t\t//var safeURL = new SafeURL(config.sUpActivityClass + \".\" + config.sUpActivity);\n\t\tif(!config.sUpActivityPage == \"\"){ \n\t\t\tsafeURL.put('pzPrimaryPageName', config.sUpActivityPage);\n\t\t}\n\t\tif(config.sUpActivityParams != \"\"){ \n\t\t\tvar params = config.sUpActivityParams.split(\"&\"); \n\t\t\tfor(i = 0; i < params.length; i++){ \n\t\t\tvar parts = params[i].split(\"=\");\n\t\t\tvar key = parts[0];\n\t\t\tvar value = (parts.length > 1) ? parts[1] : \"\";\n\t\t\tsafeURL.put(key, value);\n\t\t\t}\n\t\t}\n    //BAC issue -BUG-579420\n   // pega.u.d.fixBaseThreadTxnId(safeURL);\n    pega.u.d.convertToRunActivityAction(safeURL);\n\t\treturn safeURL.toURL();\n\t})();\n\tif(config.bUseProcess && config.bUseProcess != \"false\"){ /*HFix-21288, HFix-25297 and HFIX-26880 :  Updated the condition to consider 'string' type.\t*/\n\t\t var apConfig = {statusPath : ':first > pyStatus', failMessagePath : ':first > pyErrorMessage', delay : config.nDelay};\n         var ap = pega.tools.AsyncProcess.init(sUpdateURL, apConfig);\n      \n\t\tif(config.sUpSection != \"\"){ \n\t\t\tap.on('update', function(evt){\n\t\t\t\tpega.u.d.reloadSection(\n\t\t\t\t\tfnClosestSection(document.getElementById(config.id),config.sUpSection)\n\t\t\t\t\t, '', '', false, false, '-1'\n\t\t\t\t);\n\t\t\t})\n\t\t}\n\t\tif(config.bShowStatusAndPercentage){\n\t\t\tap.on('start', function(){\n\t\t\t\t$('#'+config.id+'Status').show();\n\t\t\t\t$('#'+config.id+'Percentage').show();\n\t\t\t});\n\t\t}\n\t\tif(config.sPostSection != \"\"){\n\t\t\tap.on('end', function(evt){\n              \tif(document.getElementById(config.id)){\t\t\t\t\t\n                  pega.u.d.reloadSection(\n                      fnClosestSection(document.getElementById(config.id), config.sPostSection )\n                      , config.sPostSectionAct\n                      , config.sPostSectionActParams\n                      , false\n                      , false\n                      , '-1'\n                      , false\n                      , undefined\n                      , [config.sPostSectionDT]\n                  );\n                }\n\t\t\t});\n\t\t}\n\t\tap.on('done', function(evt){\n\t\t\t$(\"#\"+config.id + '>:first')\n\t\t\t\t.progressbar('value', 100)\n\t\t\t;\n\t\t});\n\t\tif(!config.bIndeterminate){\n\t\t\tap.bind(':first > pyPercentComplete', 'value', \"#\"+config.id + '>:first',\n\t\t\t\tfunction(value, previousValue, responseElements, responseText, path){\n\t\t\t\t\tif(value){\n\t\t\t\t\t\tvar val = parseInt(value, 10);\t\t\t\t\t\t\n\t\t\t\t\t\tif(config.bShowStatusAndPercentage){\t\t\t\t\t\t\t\n\t\t\t\t\t\t\t$('#' + config.id + 'Percentage').text(val + '%');\n\t\t\t\t\t\t}\n\t\t\t\t\t\tthis.progressbar('value', val);\n\t\t\t\t\t}\n\t\t\t\t}\n\t\t\t);\n\t\t\tif(config.bShowStatusAndPercentage){\t\n\t\t\t\tap.bind(':first > pyStatusMessage', 'value', \"#\"+config.id + 'Status',\n\t\t\t\t\tfunction(value, previousValue, responseElements, responseText, path){\n\t\t\t\t\t\tif(value){\n\t\t\t\t\t\t\t$('#' + config.id + 'Status').text(value);  \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n\t\t\t\t\t\t}\n\t\t\t\t\t}\n\t\t\t\t);\n\t\t\t}\n\t\t}\n\t\tif(config.sBindingPage!=\"\"){\n\t\t\tap.bind(':first > pyAdditionalUpdates > *', 'value', '', \n\t\t\t\tfunction(value, previousValue, responseElements, responseText, path){\n\t\t\t\t\tvar process = function(pageRef){\n\t\t\t\t\t\tvar children = this.children()\n\t\t\t\t\t\t\t, name = this.get(0).nodeName\n\t\t\t\t\t\t\t, index = this.attr('REPEATINGINDEX')\n\t\t\t\t\t\t;\n\t\t\t\t\t\tif(children.size() > 0){\n\t\t\t\t\t\t\tpageRef += (name === 'rowdata') ? ('(' + index + ')') : ('.' + name);\n\t\t\t\t\t\t\tchildren.each(function(){\n\t\t\t\t\t\t\t\tprocess.call($(this), pageRef);\n\t\t\t\t\t\t\t});\n\t\t\t\t\t\t}\n\t\t\t\t\t\telse{\n\t\t\t\t\t\t\tpega.u.d.setProperty(pageRef + '.' + name, this.text());\n\t\t\t\t\t\t}\n\t\t\t\t\t};\n\t\t\t\t\t$.each(responseElements, function(key, value){\n\t\t\t\t\t\tprocess.call($(value), config.sBindingPage);\n\t\t\t\t\t});\n\t\t\t\t}\n\t\t\t);\n\t\t}\n\t\t\t\n\t\tap.on('retry', function(evt){\n\t\t\t$('div.ProgressBarContainer > :first')\n\t\t\t\t.progressbar('value', (config.bIndeterminate ? 'false':config.nInitialValue))\n\t\t\t\t.progressbar('option', 'disabled', false)\n\t\t\t;\n\t\t});\n\t\tap.on('fail', function(evt){\n\t\t\t$('div.ProgressBarContainer > :first')\n\t\t\t\t.progressbar('option', 'disabled', true)\n\t\t\t;\n\t\t})\n        ap.on('cancel', function(evt){\n\t\t\t$('div.ProgressBarContainer > :first')\n\t\t\t\t.progressbar('option', 'disabled', true)\n\t\t\t;\n\t\t})\n\t\tap.on('start', fnToggleButtons, ['cancel', 'pause'])\n\t\t.on('pause', fnToggleButtons, ['cancel', 'resume'])\n\t\t.on('resume', fnToggleButtons, ['cancel', 'pause'])\n\t\t.on('cancel', fnToggleButtons)\n\t\t.on('done', fnToggleButtons)\n\t\t.on('fail', fnToggleButtons, ['retry']);\n\t\tif(buttons.pause){\n\t\t\t$('.' + buttons.pause).on('click', ap.pause);\n\t\t}\n\t\tif(buttons.resume){\n\t\t\t$('.' + buttons.resume).on('click', ap.resume);\n\t\t}\n\t\tif(buttons.retry){\n\t\t\t$('.' + buttons.retry).on('click', ap.retry);\n\t\t}\n\t\tif(buttons.start){\n\t\t\t$('.' + buttons.start).on('click', ap.start);\n\t\t}\n\t\tpega.tools.AsyncProcess.processes[sUpdateURL] = ap;\n\t\tif(config.sStartClass == \"\"){ \n\t\t\tap.start();\n\t\t}\n\t}\n}\n</script>\n");
  }

  //---  end of code to render the CSS and Javascript static content
  private void performStream()  throws Throwable
  {
    // Polling delay in seconds; it is turned into milliseconds when sDelay is built.
    int nDelay = tools.getParamAsInteger( 'N', "DelayInSecondsForUpdates");
    String sUpActivity = tools.getParamCSF( "UpdateActivityName");
    String sUpActivityClass = tools.getParamCSF( "UpdateActivityClass");
    String sUpActivityPage = tools.getParamCSF( "UpdateActivityPrimaryPage");
    String sUpActivityParams = tools.getParamCSF( "UpdateActivityParams");
    String sBindingPage = tools.getParamCSF( "AdditionalUpdatesBindingPage");
    String sUpSection = tools.getParamCSF( "UpdateSectionName");
    String sPostSection = tools.getParamCSF( "PostSectionName");
    String sPostSectionDT = tools.getParamCSF( "PostSectionRefreshTransform");
    String sPostSectionDTParams = tools.getParamCSF( "PostSectionRefreshTransformParams");
    String sPostSectionAct = tools.getParamCSF( "PostSectionRefreshActivity");
    String sPostSectionActParams = tools.getParamCSF( "PostSectionRefreshActivityParams");
    String sStartClass = tools.getParamCSF( "StartButtonClass");
    String sCancelClass = tools.getParamCSF( "CancelButtonClass");
    String sRetryClass = tools.getParamCSF( "RetryButtonClass");
    String sPauseClass = tools.getParamCSF( "PauseButtonClass");
    String sResumeClass = tools.getParamCSF( "ResumeButtonClass");
    // Converts the delay to milliseconds with a floor: 3 becomes "3000", and 0 or a negative value
    // becomes "1000".
    String sDelay = "" + ((nDelay > 0) ? (nDelay*1000) : 1000);
    // The same ID names the container div, the Percentage and Status spans and config.id, so the
    // client script finds all three by prefix.
    String sID = TagTools.getUniqueID(tools);
    String sValue = tools.getActiveValue();
    boolean bIndeterminate =  tools.getParamAsBoolean( 'S', "IndeterminateProgressBar");
    // Polling is enabled exactly when an update activity name is given; an empty name makes
    // bUseProcess false.
    boolean bUseProcess = !sUpActivity.equals("");
    // The HTML-encoded '=' is replaced before '&amp;' is decoded. "a&#61;1&amp;b&#61;2" becomes
    // "a=1&b=2", which the client script then splits on '&' and '='.
    sUpActivityParams = sUpActivityParams.replace("&#61;", "=").replace("&amp;", "&");
    sPostSectionDTParams = sPostSectionDTParams.replace("&#61;", "=").replace("&amp;", "&");
    sPostSectionActParams = sPostSectionActParams.replace("&#61;", "=").replace("&amp;", "&");
    int nInitialValue = 0;
    // A non-numeric active value such as "" or "abc" leaves the initial value at 0; "40" gives 40.
    // sValue itself is still passed unparsed.
    try{ nInitialValue = Integer.parseInt(sValue);}catch(NumberFormatException e){ /*we don't care*/ }
    
    //If the stream uses processing then interpret the binding page, post section transforms and update activity runPage
    //Also use the current object class if one is not provided.
    if(bUseProcess){
      // Page names are resolved to full page references so the client can address them; an empty
      // name stays empty.
      sUpActivityPage = sUpActivityPage.equals("") ? "" : tools.findPage(sUpActivityPage, false).getReference();
      sBindingPage = sBindingPage.equals("") ? "" : tools.findPage(sBindingPage, false).getReference();
      // Transform params are appended after a comma only when both parts are non-empty: "MyDT"
      // with "a=1" gives "MyDT,a=1". Without polling, the transform name is passed as given.
      sPostSectionDT = (sPostSectionDTParams.equals("") || sPostSectionDT.equals("")) ? sPostSectionDT : sPostSectionDT + "," + sPostSectionDTParams;
      // With no class given, the class of the current step page is used, so the client URL gets a
      // class.activity name.
      sUpActivityClass = sUpActivityClass.equals("") ? (String) tools.getStepPage().getString("pxObjClass") : sUpActivityClass;
    }
    
    //Register the update activity through the pega_rules_utilities library function pzRegisterActivity
    registerActivity(tools, sUpActivityClass + "." + sUpActivity);
// The 28px div is the container's first child, so it is the element initProgressBar() turns into
// the bar.
tools.appendString("\n\n<div id='");
out.print( sID);
tools.appendString("' class='ProgressBarContainer'>\n  <div style=\"height:28px\"></div>\n  ");
// The percentage and status spans are written only when the when-expression on
// bShowStatusAndPercentage holds; their IDs match the selectors in the client script.
if (WhenTag.evaluateWhen(pega, "param.bShowStatusAndPercentage == -1", null, false)){
tools.appendString("\n  <div class=\"updates dataLabelWrite\">\n\t     <span class=\"percentage\" id='");
out.print( sID);
tools.appendString("Percentage'> </span>\n\t     <span class=\"status\" id='");
out.print( sID);
tools.appendString("Status'>&nbsp;</span>\n  </div>\n  ");
}
tools.appendString("\n\t \n</div>\n\n\n");
    // Written after the container markup and before the init call, so on the first render
    // initProgressBar is defined before it is invoked; later renders depend on the definition
    // already sent.
    renderOnlyOnce();
// String values go through jsStringLiteral() inside single quotes, while sID, the booleans and the
// numbers are printed as they are.
tools.appendString("\n\n\n<script>\ninitProgressBar({id:'");
out.print( sID);
tools.appendString("',sUpActivity : '");
out.print( jsStringLiteral(sUpActivity));
tools.appendString("', sUpActivityClass : '");
out.print( jsStringLiteral(sUpActivityClass));
tools.appendString("',sUpActivityPage : '");
out.print( jsStringLiteral(sUpActivityPage));
tools.appendString("',sUpActivityParams : '");
out.print( jsStringLiteral(sUpActivityParams));
tools.appendString("',\nsBindingPage : '");
out.print( jsStringLiteral(sBindingPage));
tools.appendString("', sUpSection : '");
out.print( jsStringLiteral(sUpSection));
tools.appendString("',sPostSection : '");
out.print( jsStringLiteral(sPostSection));
tools.appendString("',sPostSectionDT : '");
out.print( jsStringLiteral(sPostSectionDT));
tools.appendString("',\nsPostSectionDTParams : '");
out.print( jsStringLiteral(sPostSectionDTParams));
tools.appendString("', sPostSectionAct : '");
out.print( jsStringLiteral(sPostSectionAct));
tools.appendString("',sPostSectionActParams : '");
out.print( jsStringLiteral(sPostSectionActParams));
tools.appendString("',sStartClass : '");
out.print( jsStringLiteral(sStartClass));
tools.appendString("',\nsCancelClass : '");
out.print( jsStringLiteral(sCancelClass));
tools.appendString("', sRetryClass : '");
out.print( jsStringLiteral(sRetryClass));
tools.appendString("',sPauseClass : '");
out.print( jsStringLiteral(sPauseClass));
tools.appendString("',sResumeClass : '");
out.print( jsStringLiteral(sResumeClass));
tools.appendString("',sValue : '");
out.print( jsStringLiteral(sValue));
tools.appendString("',bIndeterminate : ");
out.print( bIndeterminate);
tools.appendString(",\nbUseProcess : ");
out.print( bUseProcess);
tools.appendString(",nInitialValue : ");
out.print( nInitialValue);
tools.appendString(",bShowStatusAndPercentage : ");
// The script reads this flag through getParamAsBoolean, while the span markup above used a
// when-expression on the same parameter.
out.print( tools.getParamAsBoolean( 'S', "bShowStatusAndPercentage"));
tools.appendString(",nDelay : ");
out.print( sDelay);
tools.appendString("\n});\n</script>");

  }  //  end performStream()

  private static String jsStringLiteral(String s)
  {
    if (s == null) return null;
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c == '/'
          || c < 0x20 || c == 0x7f || c == '\u2028' || c == '\u2029')
      {
        // Four lowercase hex digits are enough because every matched character is at or below
        // U+2029.
        sb.append(String.format("\\u%04x", (int) c));
      }
      else
      {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  private static final Map propDefinitions = null;
  /**
   * Filled once by the static block and installed on each execute(), so every instance shares it.
   */
  private static final Map streamProperties;
  /**
   * Identifies this rule to the stream prolog and epilog and supplies the rule set name and
   * version reported below.
   */
  private static final RuleTraceInfo traceInfo;

  /**
   * Describes this rule to the runtime during execute(): rule key, class, rule set, stream name
   * and availability, with the other circumstance fields left empty.
   */
  static // Initialize stream property hash maps.
  {
    streamProperties = new HashMap();
streamProperties.put("pyRuleAvailable", "Final");
streamProperties.put("pyCircumstanceDateProp", "");
streamProperties.put("pyCircumstanceVal", "");
streamProperties.put("pyMethodStatus", "Internal");
streamProperties.put("pyClassName", "");
streamProperties.put("pyCircumstanceProp", "");
streamProperties.put("pzInsKey", "RULE-HTML-PROPERTY PZPROGRESSBAR #20200722T110751.804 GMT");
streamProperties.put("pxObjClass", "Rule-HTML-Property");
streamProperties.put("pyCircumstanceDate", "");
streamProperties.put("pyRuleEnds", "");
streamProperties.put("pyRuleStarts", "");
streamProperties.put("pyJavaGenerateAPIVersion", "04-02");
streamProperties.put("pyXMLType", "");
streamProperties.put("pyRuleSet", "Pega-Gadgets");
streamProperties.put("pyCorrType", "");
streamProperties.put("pyStreamName", "pzProgressBar");
streamProperties.put("pyRuleSetVersion", "08-05-01");
	traceInfo = new RuleTraceInfo("RULE-HTML-PROPERTY PZPROGRESSBAR #20200722T110751.804 GMT", "pzProgressBar", "Pega-Gadgets", "08-05-01", "20200730T134214.234 GMT");
  }

  public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
  {
    return traceInfo;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Builds a new two-element array on every call: rule set name first, then version.
    return new String[] { traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion() };
  }

  /**
   * Rebinds the instance to a new context. aContext must implement StreamBuilderToolKit,
   * PegaStreamAPI and JSPResponse, or the casts throw. A null context leaves pega, pzAuto, the
   * servlet and the request null. It also clears the captured parent properties and rule key so
   * the next execute() starts fresh.
   */
  public void cleanForReuse(PegaAPI aContext)
  {
    tools = (StreamBuilderToolKit) aContext;
    pega = (PegaStreamAPI) aContext;
    if (pega != null)
    {
        pzAuto = pega.getAutoStreamRuntime();
    }
    else pzAuto = null;
    mParentTag = null;
    mStreamResponse = (JSPResponse)tools;
    mHttpServlet = (aContext == null) ? null : (HttpServlet)aContext.getHttpServlet();
    request = (aContext == null) ? null : (HttpServletRequest)aContext.getHttpServletRequest();
    
     mParentStreamProperties = null;    
     pz_CurrentRuleKey = null;
     if (pega != null)
     {
         pega.setTrackMissingProperties("Rule-HTML-Property");
     }
  }

/**
 * Calls the library function pzRegisterActivity through a call site created on first use and
 * cached in cell 0. The first outcome of linking, either the call site or a LinkageError, is kept,
 * so a failed link rethrows the same error on every later call. The target is invoked with the
 * exact (PublicAPI, String) void type.
 */
private static void registerActivity(PublicAPI tools, String activityName) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
        try {
            // The bootstrap gets the lookup, the function name and the expected type, followed by
            // the library name and signature string as extra arguments; site() checks the target
            // against the type in position 2.
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(),
                java.lang.invoke.MethodHandles.lookup(),
                "pzRegisterActivity",
                registerActivityType(), "pega_rules_utilities", "pzRegisterActivity--(PublicAPI,String)"), null);
        } catch (LinkageError ex) {
            // BootstrapMethodError is a LinkageError, so failures that site() wraps are cached
            // here as well.
            linked = Linkage.keep(0, null, ex);
        }
    }
    try {
        ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(tools, activityName);
    } catch (Throwable t) {
        // pass() always throws, so the original Throwable leaves this method unchanged and
        // unwrapped.
        throw Linkage.pass(t);
    }
}

/**
 * Finds the static linkFunction method once and caches its handle, or the LinkageError that the
 * lookup produced, in cell 1.
 */
private static java.lang.invoke.MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
        try {
            linked = Linkage.keep(1,
                java.lang.invoke.MethodHandles.lookup().findStatic(
                    com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler.class,
                    "linkFunction",
                    linkFunctionType()), null);
        } catch (ReflectiveOperationException ex) {
            // Reflective lookup failures are turned into the matching LinkageError subtype so that
            // get() can rethrow them.
            linked = Linkage.keep(1, null, Linkage.failure(ex));
        } catch (LinkageError ex) {
            linked = Linkage.keep(1, null, ex);
        }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
}

private static java.lang.invoke.MethodType linkFunctionType() {
    // Matches the usual bootstrap shape: lookup, name, type and extra arguments, returning a
    // CallSite.
    final Class<?>[] p = {java.lang.invoke.MethodHandles.Lookup.class,
        String.class,
        java.lang.invoke.MethodType.class,
        Object[].class};
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, p);
}

private static java.lang.invoke.MethodType registerActivityType() {
    final Class<?>[] p = {PublicAPI.class, String.class};
    return java.lang.invoke.MethodType.methodType(void.class, p);
}

/**
 * Caches the two linkage results: cell 0 holds the pzRegisterActivity call site and cell 1 holds
 * the bootstrap handle.
 */
private static final class Linkage {
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells
        = new java.util.concurrent.atomic.AtomicReferenceArray<>(2);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }

    /**
     * compareAndSet installs an entry only into an empty cell, so when threads race on the first
     * link, all of them use whichever entry landed first, and a stored error is never replaced.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
        cells.compareAndSet(cell, null, new Linkage(value, error));
        return cells.get(cell);
    }

    /**
     * Rethrows the cached linkage error on every call instead of returning a value.
     */
    Object get() {
        if (error != null) {
            throw error;
        }
        return value;
    }

    /**
     * Runs the bootstrap and checks its result, which must be a CallSite whose target type equals
     * the requested type in args[2]. Errors pass through unchanged, and any other Throwable is
     * wrapped in BootstrapMethodError.
     */
    static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
        try {
            final Object r;
            r = bootstrap.invokeWithArguments(args);
            if (!(r instanceof java.lang.invoke.CallSite)) {
                throw new ClassCastException();
            }
            if (!((java.lang.invoke.CallSite) r).getTarget().type().equals(args[2])) {
                throw new java.lang.invoke.WrongMethodTypeException();
            }
            return r;
        } catch (Error e) {
            throw e;
        } catch (Throwable t) {
            throw new java.lang.BootstrapMethodError(t);
        }
    }

    static Object constant(java.lang.invoke.MethodHandle bootstrap,
                           Object... args) {
        try {
            if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                throw new java.lang.BootstrapMethodError();
            }
            return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(
                    bootstrap.invokeWithArguments(args));
        } catch (Error e) {
            throw e;
        } catch (Throwable t) {
            throw new java.lang.BootstrapMethodError(t);
        }
    }

    /**
     * Maps a reflective exception to a LinkageError. A cause that is already a LinkageError is
     * returned directly. Otherwise IllegalAccessException gives IllegalAccessError,
     * NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError,
     * and any other exception gives IncompatibleClassChangeError, with the cause attached.
     */
    static LinkageError failure(ReflectiveOperationException ex) {
        if (ex.getCause() instanceof LinkageError) {
            return (LinkageError) ex.getCause();
        }
        LinkageError er = new IncompatibleClassChangeError(ex.getMessage());
        if (ex instanceof IllegalAccessException) {
            er = new IllegalAccessError(ex.getMessage());
        }
        if (ex instanceof NoSuchMethodException) {
            er = new NoSuchMethodError(ex.getMessage());
        }
        if (ex instanceof NoSuchFieldException) {
            er = new NoSuchFieldError(ex.getMessage());
        }
        er.initCause(ex.getCause() == null ? ex : ex.getCause());
        return er;
    }

    /**
     * Rethrows any Throwable, checked or not, without wrapping it, through an unchecked cast to
     * the type parameter; it never returns.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
        throw (T) t;
    }
}


}
