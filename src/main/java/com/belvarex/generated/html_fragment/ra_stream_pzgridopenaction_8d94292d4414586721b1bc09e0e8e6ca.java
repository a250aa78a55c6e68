/*
 * Builds an HTML fragment that writes one OAArgs attribute describing how the client should open
 * the item on the current step page, and registers a matching UI action for it. The constructor
 * calls cleanForReuse, which binds the toolkit, stream API, auto-stream runtime, servlet and
 * request from one context object. execute then opens a page context and swaps in this rule's key,
 * base class, property definitions and stream properties. It runs the prolog and performStream,
 * and restores the saved state in finally blocks. performStream tests the step page's class in a
 * fixed order: work object, then assignment, then rule keys, then pxInsName or pzInsKey.
 */
package com.belvarex.generated.html_fragment;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.priv.runtime.jsp.StreamBuilderBase;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.priv.util.JSPResponse;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IControlRuntimeUtilities;
import com.lanritec.belvarex.pub.runtime.StreamBuilder;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.runtime.WebAllowable;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

/* Rule-HTML-Fragment.pzGridOpenAction (Stream) RULE-HTML-FRAGMENT PZGRIDOPENACTION #20210210T103036.540 GMT */



public class ra_stream_pzgridopenaction_8d94292d4414586721b1bc09e0e8e6ca extends StreamBuilderBase implements StreamBuilder, FUASupport, FUAReusable, WebAllowable {

  /**
   * Used only in execute, to log a failure before it is wrapped and rethrown.
   */
  private static final LogHelper oLog = new LogHelper("Rule_HTML_Fragment.pzGridOpenAction.Stream");

  // General inits
  private Map                               mParentStreamProperties = null;
  /**
   * Holds this rule's key only while execute runs; the previous value is put back in the inner
   * finally, so nested streams see their own key again.
   */
  protected String pz_CurrentRuleKey;
  private IControlRuntimeUtilities controlRuntimeUtilities = null;

  public ra_stream_pzgridopenaction_8d94292d4414586721b1bc09e0e8e6ca(PegaAPI aContext) {
    cleanForReuse(aContext);
    controlRuntimeUtilities  = tools.getControlUtilities();
  }

  /**
   * Returns true unconditionally, so this stream may be invoked from the web tier.
   */
  public boolean isAllowedInWeb() { 
  return true;
  }

  private static String pxUniqueStreamHash = "8fc8a79f004d9144a373d9a1c15b1c44136732f1";
  private boolean pxIsNonTemplateStream = false;
  /**
   * Cleared at the start of every execute so no status carries over between reuses.
   */
  private char previousTemplatingStatus = 0;

  public void execute() {
  
		previousTemplatingStatus = 0;

    // Paired with pzAuto.finishStream in the outer finally, which runs even when setup or the
    // stream body throws.
    pzAuto.beginStream(pega);

  
  initRequiredPages();


// Initialize the pageContext variable
	pageContext = pega.getJSPFactory().getPageContext(mHttpServlet,
              request,
              mStreamResponse,
							null,true,0,true);

    application = pageContext.getServletContext();
    out = pageContext.getOut();
    session = pageContext.getSession();

    // The content type is set before any output is written by performStream.
    mStreamResponse.setContentType ("text/html;charset=UTF-8");
  try {

        // Rule key, JSP base class and property definitions are saved here so the inner finally
        // can restore them in reverse order.
        String prevRuleKey = pz_CurrentRuleKey;
        pz_CurrentRuleKey = "RULE-HTML-FRAGMENT PZGRIDOPENACTION #20210210T103036.540 GMT";
        String prevClass = mStreamResponse.getJspBaseClass();
        mStreamResponse.setJspBaseClass("Rule-HTML-Fragment");
        Map prevPropDefs = mStreamResponse.getPropertyDefinitions();
        mStreamResponse.setPropertyDefinitions(propDefinitions);
        if (mParentStreamProperties == null) {
          mParentStreamProperties = pega.getStreamProperties();
          if (mParentStreamProperties == null) {
             mParentStreamProperties = Collections.EMPTY_MAP;
          }
        }
        pega.setStreamProperties(streamProperties);

        try {
          // When the prolog returns false the body is skipped, but streamEpilog in the finally
          // still runs with the same trace info.
          if(pega.streamProlog(traceInfo)) {

            // performStream runs only when no invoked method took over the dispatch.
            if(!pzDispatchToInvokedMethod()) {
              performStream();
            }
          }

        }
        catch (Throwable thr) {
        	// Any failure is logged and rethrown as a PRRuntimeException whose message starts with
        	// the section message; the outer catch then passes it to handleError.
        	oLog.error(pzAuto.getException().getSectionMsg(), thr);
        	throw new PRRuntimeException(pzAuto.getException().getSectionMsg() + " : " + thr.getMessage(), thr);
        }
        finally {
          mStreamResponse.setPropertyDefinitions(prevPropDefs);
          mStreamResponse.setJspBaseClass(prevClass);
          pz_CurrentRuleKey = prevRuleKey;

          pega.streamEpilog(traceInfo, false);
        }
      }
    
    // Try-finally block to clean up allocated pageContext
  catch (Throwable ex) {
      handleError(ex);
    }
    finally {
        pzAuto.finishStream();

         // The page context is released only when a JSP factory is still available.
         if (pega.getJSPFactory() != null) {
             pega.getJSPFactory().releasePageContext(pageContext);
         }
      
      

      // The request obtained in cleanForReuse is handed back to the context after every run.
      pega.returnHTTPServletRequest(request);

      
    }
  }
  public void fuaInit() {
  }
  public void fuaDestroy() {
  }
  /**
   * getUsedRules returns this same shared array on each call.
   */
  private static final String[] oDependencies = {"Rule-Obj-Activity:PZASSEMBLEPREPROCESS","Rule-HTML-Fragment:PZGRIDOPENACTION"};
  public String[] getUsedRules() { return oDependencies; }
  private static final DependentRuleInfo[] oDependentRuleInfos = {new DependentRuleInfo("PZASSEMBLEPREPROCESS","Rule-Obj-Activity","RULE-",true,"Rule-HTML-Fragment","Pega-RulesEngine","08-01-01","RULE-OBJ-ACTIVITY RULE- PZASSEMBLEPREPROCESS #20180713T132655.315 GMT","!PZASSEMBLEPREPROCESS",true,false,"ABSOLUTE_IS_NOT_PRIMARY",1),new DependentRuleInfo("PZGRIDOPENACTION","Rule-HTML-Fragment","",false,"","Pega-UIEngine","08-05-04","RULE-HTML-FRAGMENT PZGRIDOPENACTION #20210210T103036.540 GMT","PZGRIDOPENACTION",true,false,"ABSOLUTE_CLASSLESS",-557381754)};
  public DependentRuleInfo[] getDependentRuleInfos() { return oDependentRuleInfos; }
  public static String getFUAContentHash() { return "ba436d9b47e332c322997c03ec8ef7e2"; }

  /**
   * Returns the four-character string "null", not a null reference.
   */
  public String getDefinitionAppliesToClass() { return "null"; }
  public String getAspect() { return "Stream"; }

  /**
   * Chooses the open action from the step page's class and keys, registers a matching UI action
   * page and removes that page from the clipboard, then prints the action text.
   */
  private void performStream() throws Throwable {
    String objClass = tools.getStepPage().getClassName();
    String pzInsKey = tools.getStepPage().getString(".pzInsKey");
    ClassInfo workCi = tools.getDictionary().getClassInfo("Work-");
    ClassInfo assignCi = tools.getDictionary().getClassInfo("Assign-");
    String func = "";
    String action = "";
    boolean genFunc = false;
    // Function wrapping is enabled only when the GenOAFunc parameter is exactly the string "true".
    if ( "true".equals(tools.getParamValue("GenOAFunc")) ) {
      genFunc = true;
    }
    // check for work objects
    if ( workCi.isAncestorOf(objClass) ) {
      // Example: with pzInsKey K and GenOAFunc true, func is "openWorkByHandle('" and action is K,
      // so the final output is openWorkByHandle('K').
      if ( !"".equals(pzInsKey) ) {
        action = StringUtils.crossScriptingFilter(pzInsKey);
        if ( genFunc ) {
          func = "openWorkByHandle('";
        }
        ClipboardPage actionPage = pega.getUIEngine().getUIActionPage("openWorkByHandle");
        ClipboardPage pyActionAPI = actionPage.getPage("pyActionAPI");
        pyActionAPI.putString("pyKey",pzInsKey);
        pega.getUIEngine().getUIAction(actionPage).register();
        actionPage.removeFromClipboard();
      } else {
        // Wrapping is switched off because action is already a complete call, ending in a
        // semicolon, that uses pyID.
        genFunc = false;
        action = "openWorkItem('"+StringUtils.crossScriptingFilter(tools.getStepPage().getString("pyID"))+"');";
        ClipboardPage actionPage = pega.getUIEngine().getUIActionPage("openWorkItem");
        ClipboardPage pyActionAPI = actionPage.getPage("pyActionAPI");
        pyActionAPI.putString("pyItemId",tools.getStepPage().getString("pyID"));
        pega.getUIEngine().getUIAction(actionPage).register();
        actionPage.removeFromClipboard();
      }
    } else {
      // check for assignments
      if ( assignCi.isAncestorOf(objClass) ) {
        String insKey;
        // When pzInsKey is empty, pxInsHandle is used both in the output and in the registered
        // action.
        if ( !"".equals(pzInsKey) ) {
          insKey = pzInsKey;
        } else {
          insKey = tools.getStepPage().getString(".pxInsHandle");
        }
        action = StringUtils.crossScriptingFilter(insKey);
        if ( genFunc ) {
          func = "openAssignment('";
        }
        ClipboardPage actionPage = pega.getUIEngine().getUIActionPage("openAssignment");
        ClipboardPage pyActionAPI = actionPage.getPage("pyActionAPI");
        pyActionAPI.putString("pyInsKey",insKey);
        pega.getUIEngine().getUIAction(actionPage).register();
        actionPage.removeFromClipboard();
      } else {
        // Attempt to open a rule.
        String key = objClass.replaceAll("-","");
        key.replaceAll("@","");
        // When no class definition is found, action stays empty and no UI action is registered.
        ClassDefinition cd = tools.getDatabase().getClassDef(objClass);
        if ( cd != null ) {
          List keyList = cd.getKeyPropertyList();
          Iterator keys = keyList.iterator();
          if ( genFunc ) {
            func = "openRuleByKeys('";
          }
          ClipboardPage openRuleByKeysActionPage = pega.getUIEngine().getUIActionPage("openRuleByKeys");
          ClipboardPage openRuleByKeysPyActionAPI = openRuleByKeysActionPage.getPage("pyActionAPI");
          openRuleByKeysPyActionAPI.putString("pyObjClass", objClass);
          // Action text starts as the filtered class followed by "','". Each key is then appended
          // as &name=value; for example, class Rule-X with key pyA=v gives Rule-X','&pyA=v.
          action = StringUtils.crossScriptingFilter(objClass) + "','";
          boolean keysFound = true;
          while ( keys.hasNext() ) {
            String keyName = (String)keys.next();
            String keyValue = tools.getStepPage().getString(keyName);
            // The first empty key value stops the loop, and the class-and-keys route is abandoned.
            if ( "".equals(keyValue) ) {
              keysFound = false;
              break;
            }
            // Each key gets its own key-set entry page holding the name and the filtered value.
            ClipboardPage pg_KeySet = openRuleByKeysPyActionAPI.getProperty("pyKeySet").getPageValue(-1);
            pg_KeySet.putString("pyName", keyName);
            pg_KeySet.putString("pyValue", StringUtils.crossScriptingFilter(keyValue));
            // append the key to the action arguments
            action = action+"&"+keyName+"="+StringUtils.crossScriptingFilter(keyValue);
          }
          // Removing the keys action page discards any key-set entries already added before the
          // fallbacks below are tried.
          if ( !keysFound ) {
            // delete openRuleByKeysActionPage ... remove object from clipboard
            openRuleByKeysActionPage.removeFromClipboard();

            // check for pxInsName property
            genFunc = false;
            String insName = tools.getStepPage().getString("pxInsName");
            if ( !"".equals(insName) ) {
              action = "openRuleByClassAndName('"+StringUtils.crossScriptingFilter(insName)+"','"+StringUtils.crossScriptingFilter(objClass)+"');";

              ClipboardPage actionPage = pega.getUIEngine().getUIActionPage("openRuleByClassAndName");
              ClipboardPage pyActionAPI = actionPage.getPage("pyActionAPI");
              pyActionAPI.putString("pyInsName",insName);
              pyActionAPI.putString("pyObjClass",objClass);
              pega.getUIEngine().getUIAction(actionPage).register();
              actionPage.removeFromClipboard();
              
            } else if ( !"".equals(pzInsKey) ) {
              action = "openRule('"+StringUtils.crossScriptingFilter(pzInsKey)+"');";

              ClipboardPage actionPage = pega.getUIEngine().getUIActionPage("openRule");
              ClipboardPage pyActionAPI = actionPage.getPage("pyActionAPI");
              pyActionAPI.putString("pyHandle",pzInsKey);
              ClassInfo dataCi = tools.getDictionary().getClassInfo("Data-");
              // Classes under Data- are opened as the specific instance; all other classes go
              // through rule resolution.
              if ( dataCi.isAncestorOf(objClass) ) {
                pyActionAPI.putString("pyPromptResolveType","open_specific");
              } else {
                pyActionAPI.putString("pyPromptResolveType","rule_resolve");
              }
              pega.getUIEngine().getUIAction(actionPage).register();
              actionPage.removeFromClipboard();
              
            } else {
              // With no keys, pxInsName or pzInsKey, an empty OAArgs value is written and no
              // action is registered.
              action = "";
            }
          } else {
            // The class-and-keys action is registered only when every key had a non-empty value.
            pega.getUIEngine().getUIAction(openRuleByKeysActionPage).register();
            openRuleByKeysActionPage.removeFromClipboard();
          }
  
        }
      }
    }
    // Wrapping adds the closing "')" to the func prefix. With the keys example above, the result
    // is openRuleByKeys('Rule-X','&pyA=v').
    if ( genFunc ) {
      action = func + action + "')";
    }
    // Produces a newline, a space and OAArgs="…"; the action text goes through out, and the
    // surrounding text goes through the toolkit.
    tools.appendString("\n OAArgs=\"");
    out.print(action);
    tools.appendString("\"");
  }


  /**
   * Installed into the response as its property definitions during execute, replacing the caller's
   * value until the inner finally.
   */
  private static final Map propDefinitions = null;

 
  /**
   * Filled once in the static block and shared by all instances; execute hands this same map to
   * the stream API.
   */
  private static final Map streamProperties = new HashMap();
  static {
     streamProperties.put("pyRuleAvailable", "Final");
     streamProperties.put("pyCircumstanceDateProp", "");
     streamProperties.put("pyCircumstanceVal", "");
     streamProperties.put("pyMethodStatus", "Internal");
     streamProperties.put("pyClassName", "");
     streamProperties.put("pyCircumstanceProp", "");
     streamProperties.put("pzInsKey", "RULE-HTML-FRAGMENT PZGRIDOPENACTION #20210210T103036.540 GMT");
     streamProperties.put("pxObjClass", "Rule-HTML-Fragment");
     streamProperties.put("pyCircumstanceDate", "");
     streamProperties.put("pyRuleEnds", "");
     streamProperties.put("pyRuleStarts", "");
     streamProperties.put("pyJavaGenerateAPIVersion", "04-02");
     streamProperties.put("pyXMLType", "");
     streamProperties.put("pyRuleSet", "Pega-UIEngine");
     streamProperties.put("pyCorrType", "");
     streamProperties.put("pyStreamName", "pzGridOpenAction");
     streamProperties.put("pyRuleSetVersion", "08-05-04");
  }

  /**
   * Passed to both streamProlog and streamEpilog, and returned by
   * getTraceInfoForUnqualifiedVersion.
   */
  private static final RuleTraceInfo traceInfo = 
      new RuleTraceInfo("RULE-HTML-FRAGMENT PZGRIDOPENACTION #20210210T103036.540 GMT", "pzGridOpenAction",
          "Pega-UIEngine", "08-05-04", "20210210T103036.540 GMT");
  public RuleTraceInfo getTraceInfoForUnqualifiedVersion(){
    return traceInfo;
  }
  /**
   * Builds a new two-element array, rule set name then version, on each call.
   */
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] {traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion()};
  }

  /**
   * The one context object is cast to both StreamBuilderToolKit and PegaStreamAPI, and the toolkit
   * is cast again to JSPResponse. A null context leaves pzAuto, the servlet and the request null.
   */
  public void cleanForReuse(PegaAPI aContext) {
    tools = (StreamBuilderToolKit) aContext;
    pega = (PegaStreamAPI) aContext;
    if(pega != null) {
      pzAuto = pega.getAutoStreamRuntime();
    }
    else {
      pzAuto = null;
    }


    mParentTag = null;
    mStreamResponse = (JSPResponse) (tools);
    mHttpServlet = aContext == null ? null : (HttpServlet)(aContext.getHttpServlet());
    request = aContext == null ? null : (HttpServletRequest) (aContext.getHttpServletRequest());

    mParentStreamProperties = null;


        pz_CurrentRuleKey = null;


      // Missing-property tracking is enabled for Rule-HTML-Fragment only when a context is
      // present.
      if(pega != null)
        pega.setTrackMissingProperties("Rule-HTML-Fragment");

  }
}
