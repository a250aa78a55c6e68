/*
 * Renders an HTML section for a flow action as a servlet-style stream that writes into the shared
 * page output. The public `execute` validates the section's assembly parameters and opens the
 * stream and page context. It then registers the section in the runtime context tree, swaps in
 * this section's rule key, base class, property definitions and stream properties, and calls
 * `performStream`. Each of those is restored in reverse order in `finally` blocks, whether the
 * body succeeds or fails. `performStream` chooses between a custom action-content section and the
 * standard flow-action form. It reads and writes parameters, save values and the primary page as
 * it goes. A lazily linked dynamic call reports whether output is for an offline template.
 */
package com.belvarex.generated.html_section;

import com.lanritec.belvarex.jsptags.ReferenceTag;
import com.lanritec.belvarex.jsptags.WithEmbeddedTag;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.AssemblyParameters;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.priv.runtime.IStreamChangeTracker;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.priv.runtime.jsp.JSPTagHandlerPool;
import com.lanritec.belvarex.priv.runtime.jsp.StreamBuilderSection;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IControlRuntimeUtilities;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.StreamBuilder;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.runtime.WebAllowable;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

/**
 * Static fields hold assembly and rule metadata shared by every instance, while instance fields
 * hold per-render state that `execute` saves and restores around each call.
 */
public class ra_stream_flowactionhtml_simple_05ab1830ea5513edc655b27845e6825b extends StreamBuilderSection implements StreamBuilder, FUASupport, FUAReusable, WebAllowable
{
  /**
   * The logger is used only when the stream body throws, to record the section error message
   * before it is rethrown.
   */
  private static final LogHelper oLog = new LogHelper("Rule_HTML_Section.FlowActionHTML_Simple.PegaAccel_Management_HotfixManager_Installer.Stream");
  /**
   * Runtime parameters per cell, an input to building the assembly parameter map, released once
   * that map is built.
   */
  private static Map<String, String[]> oCellRuntimeParamsMap = new HashMap();
  /**
   * Control paths, the other input to the assembly parameter map, released together with the cell
   * parameters after a successful build.
   */
  private static Map<String, String> oControlPathsMap = new HashMap();
  /**
   * Stays null until `initAssemblyParameters` gets a non-empty result, and is shared by all
   * instances after that.
   */
  private static Map<String, AssemblyParameters> oAssemblyParamsMap = null;
  private static final int pzChecksum = 1976205507;
  /**
   * Cleared when building the assembly parameters throws `IllegalStateException`, after which
   * every `execute` call fails at once.
   */
  private static boolean pz_isValidAssembly = true;
  /**
   * Filled lazily in `execute` from the caller's stream properties, falling back to an empty map
   * so it is never null after the first render.
   */
  private Map mParentStreamProperties = null;
  /**
   * Holds the rule key of the section currently rendering, and is swapped in and restored around
   * each stream body so nested renders see their own key.
   */
  protected String pz_CurrentRuleKey;
  private IControlRuntimeUtilities controlRuntimeUtilities = null;

  public ra_stream_flowactionhtml_simple_05ab1830ea5513edc655b27845e6825b(PegaAPI aContext)
  {
    // Resets inherited per-request state first, since `this.tools` must be populated before the
    // control utilities can be read on the next line.
    cleanForReuse(aContext);
    this.controlRuntimeUtilities = this.tools.getControlUtilities();
    // Runs the shared one-time initialisation of assembly parameters on every construction, but
    // this returns early once the map is non-empty.
    initAssemblyParameters(this.tools);
  }

  /**
   * Returns a fresh `HashMap` holding the same entries, so callers can add or remove keys without
   * changing the static map shared by all instances.
   */
  public static Map<String, AssemblyParameters> getAssemblyParametersMap(StreamBuilderToolKit tools)
  {
    initAssemblyParameters(tools);
    Map clone = new HashMap();
    clone.putAll(oAssemblyParamsMap);
    return clone;
  }

  /**
   * Builds the shared assembly parameter map at most once successfully, and an empty or null
   * result leaves the inputs in place so a later call retries.
   */
  public static void initAssemblyParameters(StreamBuilderToolKit tools)
  {
    try
    {
      // An early return keeps repeated constructions cheap, and the map is treated as built only
      // when it is non-null and has entries.
      if ((oAssemblyParamsMap != null) && (!oAssemblyParamsMap.isEmpty())) {
        return;
      }
      oAssemblyParamsMap = tools.getControlUtilities().getAssemblyParamsMap(oControlPathsMap, tools, oCellRuntimeParamsMap, pxUniqueStreamHash);
      if ((oAssemblyParamsMap != null) && (!oAssemblyParamsMap.isEmpty()))
      {
        // The input maps are no longer needed after a successful build, so they are nulled to
        // release them.
        oControlPathsMap = null;
        oCellRuntimeParamsMap = null;
      }
    }
    catch (IllegalStateException e)
    {
      // The failure is only recorded here, and `execute` turns it into a `PRRuntimeException` on
      // every later render.
      pz_isValidAssembly = false;
    }
  }

  public boolean isAllowedInWeb()
    {
          return true;
    }

  /**
   * Identifies this section in the runtime context tree, and with suffix `_1` it also forms the id
   * of the non-template component that the render opens and closes.
   */
  private static String pxUniqueStreamHash = "d9b868c1e52674f185120be48cfdaffb8ddd1257";
  private boolean pxIsNonTemplateStream = false;
  /**
   * The NUL character means no templating status has been captured yet for this render, and
   * `execute` resets to it before each run.
   */
  private char previousTemplatingStatus = '\000';

  public void execute()
  {
    if (!pz_isValidAssembly) {
      throw new PRRuntimeException("Invalid Section Assembly ");
    }

    // Resetting here makes the check further down capture the current templating status again on
    // every render, so `finally` can restore exactly that value.
    this.previousTemplatingStatus = '\000';

    // Each `beginStream` is paired with `finishStream` in the outer `finally`, so the stream is
    // closed even when section processing throws.
    this.pzAuto.beginStream(this.pega);

    initRequiredPages();
    // The page context obtained here is released in the outer `finally`, provided the JSP factory
    // is still present.
    this.pageContext = this.pega.getJSPFactory().getPageContext(this.mHttpServlet, this.request, this.mStreamResponse, null, true, 0, true);

    this.application = this.pageContext.getServletContext();
    this.out = this.pageContext.getOut();
    this.session = this.pageContext.getSession();

    this.mStreamResponse.setContentType("text/html;charset=UTF-8");
    try
    {
      pxUniqueStreamHash = "d9b868c1e52674f185120be48cfdaffb8ddd1257";
      this.pzAuto.getUIComponentRuntime().getRuntimeContextTree().pushSection("FlowActionHTML_Simple", pxUniqueStreamHash);
      this.pxIsNonTemplateStream = hasNonTemplateMethod();
      this.pzAuto.getUIComponentRuntime().getRuntimeContextTree().saveValue("pxUniqueStreamHash", pxUniqueStreamHash);
      // When the context tree refuses the section, it is popped again right away so the section
      // stack stays balanced, and nothing is rendered.
      if (!this.pzAuto.getUIComponentRuntime().getRuntimeContextTree().canProcessSection(this.pxIsNonTemplateStream, true, new StringBuilder().append(pxUniqueStreamHash).append("_1").toString(), false))
      {
        this.pzAuto.getUIComponentRuntime().getRuntimeContextTree().popSection();
        return;
      }
      if (this.previousTemplatingStatus == 0) {
        this.previousTemplatingStatus = this.pzAuto.getUIComponentRuntime().getTemplatingUIStatus();
      }
      this.pzAuto.getUIComponentRuntime().getRuntimeContextTree().saveValue("pxIsNonTemplateStream", String.valueOf(this.pxIsNonTemplateStream));
      // The value saved to the context tree is the one from `hasNonTemplateMethod`, and the field
      // is forced to true only after it has been saved.
      this.pxIsNonTemplateStream = true;

      this.pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginNonTemplateComponent(new StringBuilder().append(pxUniqueStreamHash).append("_1").toString());

      // A templatised harness switches templating status to `Y` unless the parameter
      // `bRenderFlowActionAsNonTemplate` is exactly "true". The captured previous status is
      // restored in the inner `finally`.
      if ((this.pzAuto.getUIComponentRuntime().isHarnessTemplatized()) && (!"true".equals(this.tools.getParamValue("bRenderFlowActionAsNonTemplate"))))
      {
        this.pzAuto.getUIComponentRuntime().resetTemplatingUIStatus('Y');
      }

      // Each value replaced below is saved first, so the inner `finally` can restore the caller's
      // rule key, JSP base class and property definitions.
      String prevRuleKey = this.pz_CurrentRuleKey;
      this.pz_CurrentRuleKey = "RULE-HTML-SECTION WORK- FLOWACTIONHTML_SIMPLE #20210816T055539.994 GMT";
      String prevJspBaseClass = this.mStreamResponse.getJspBaseClass();
      this.mStreamResponse.setJspBaseClass("Rule-HTML-Section");
      Object prevPropDefs = this.mStreamResponse.getPropertyDefinitions();
      this.mStreamResponse.setPropertyDefinitions(oPropDefinitions);
      if (this.mParentStreamProperties == null)
      {
        this.mParentStreamProperties = this.pega.getStreamProperties();
        if (this.mParentStreamProperties == null) {
          this.mParentStreamProperties = Collections.EMPTY_MAP;
        }
      }
      // The section's static stream properties replace the caller's for the duration of the
      // render, while the caller's originals were captured in `mParentStreamProperties` just
      // above.
      this.pega.setStreamProperties(oStreamProperties);
      try
      {
        // The body is streamed only when the prolog allows it and no invoked method has taken over
        // dispatch.
        if ((this.pega.streamProlog(oTraceInfo)) && 
          (!pzDispatchToInvokedMethod()))
        {
          performStream();
        }
      } catch (Throwable thr) {
        // Aborts the component, logs the section message and rethrows with that message prefixed.
        // The outer catch then passes the wrapped exception to `handleError`.
        pzSection.abortComponent();
        oLog.error(this.pzAuto.getException().getSectionMsg(), thr);
        throw new PRRuntimeException(new StringBuilder().append(this.pzAuto.getException().getSectionMsg()).append(" : ").append(thr.getMessage()).toString(), thr);
      } finally {
        // The restore order mirrors the setup in reverse, ending with closing the non-template
        // component, popping the section and resetting templating status.
        this.mStreamResponse.setPropertyDefinitions((Map)prevPropDefs);
        this.mStreamResponse.setJspBaseClass(prevJspBaseClass);
        this.pz_CurrentRuleKey = prevRuleKey;
        this.pega.streamEpilog(oTraceInfo, false);
        this.pzAuto.getUIComponentRuntime().getRuntimeContextTree().endNonTemplateComponent();
        this.pzAuto.getUIComponentRuntime().getRuntimeContextTree().popSection();
        this.pzAuto.getUIComponentRuntime().resetTemplatingUIStatus(this.previousTemplatingStatus);
      }
    } catch (Throwable e) {
      // Any failure is handled here, including the assembly check above and errors already wrapped
      // by the inner catch, so `execute` itself never rethrows to its caller.
      handleError(e);
    }
    finally
    {
      this.pzAuto.finishStream();

      if (this.pega.getJSPFactory() != null) {
        this.pega.getJSPFactory().releasePageContext(this.pageContext);
      }
      // The servlet request is handed back after the page context is released, even when rendering
      // failed.
      this.pega.returnHTTPServletRequest(this.request);
    }
  }

  public void fuaInit() {
  }
  public void fuaDestroy() {
  }

  /**
   * Names the two rules this stream depends on, and `getUsedRules` returns this same static array
   * on each call.
   */
  private static final String[] oDependencies = { "Rule-Obj-Activity:PZASSEMBLEPREPROCESS", "Rule-HTML-Section:FLOWACTIONHTML_SIMPLE" };

  public String[] getUsedRules()
  {
    return oDependencies;
  }

  private static final DependentRuleInfo[] oDependentRuleInfos = { new DependentRuleInfo("PZASSEMBLEPREPROCESS", "Rule-Obj-Activity", "RULE-HTML-SECTION", true, "Rule-HTML-Section", "Pega-UIEngine", "08-03-01", "RULE-OBJ-ACTIVITY RULE-HTML-SECTION PZASSEMBLEPREPROCESS #20190207T102426.651 GMT", "!PZASSEMBLEPREPROCESS", true, false, "ABSOLUTE_IS_NOT_PRIMARY", 1), new DependentRuleInfo("FLOWACTIONHTML_SIMPLE", "Rule-HTML-Section", "WORK-", false, "", "Pega-EndUserUI", "08-05-06", "RULE-HTML-SECTION WORK- FLOWACTIONHTML_SIMPLE #20210816T055539.994 GMT", "!FLOWACTIONHTML_SIMPLE", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 1976205507) };

  public DependentRuleInfo[] getDependentRuleInfos()
  {
    return oDependentRuleInfos;
  }

  public static String getFUAContentHash() {
    return "2f79f7a7ce888fad821dcb2770ee4aca";
  }

  public String getDefinitionAppliesToClass() {
    return "Work-";
  }

  public String getAspect() {
    return "Stream";
  }

  /**
   * Writes the named reference value through a pooled `ReferenceTag`. It returns true when the
   * tag's end returns 5, `Tag.SKIP_PAGE`, in which case the tag is not given back to the pool and
   * the caller stops rendering.
   */
  private boolean addReferenceParam(PageContext aPageContext, String aName) throws Throwable
  {
    ReferenceTag referenceTag = (ReferenceTag)JSPTagHandlerPool.getInstance().get(ReferenceTag.class);

    referenceTag.setPageContext(this.pageContext);
    referenceTag.setParent(this.mParentTag);
    referenceTag.setName(aName);
    referenceTag.doStartTag();
    if (referenceTag.doEndTag() == 5) {
      return true;
    }
    JSPTagHandlerPool.getInstance().reuse(referenceTag);

    return false;
  }

  /**
   * In preview mode this is always true, so every branch guarded by it is rendered for preview
   * whatever the parameter holds.
   */
  private boolean whenParamEquals(String paramName, String expectedValue) throws Throwable
  {
    return (this.pega.isPreviewMode()) || (areValsEqual(this.tools.getParamValue(paramName), expectedValue));
  }

  /**
   * Emits the hidden `HarnessMode` input. For example, with `HarnessMode` empty outside preview it
   * writes value `ACTION` and stops, but with `HarnessMode` set to `REVIEW` it writes the
   * parameter's value through the reference tag instead.
   */
  private void chooseHarnessMode() throws Throwable
  {
    boolean bFoundChoice = false;
    this.tools.appendString(" ");
    if ((!bFoundChoice) && (whenParamEquals("HarnessMode", "")))
    {
      this.tools.appendString(" <input type=hidden id=\"HarnessMode\" value=\"ACTION\" /> ");
      // In preview mode the choice stays unfound, so the fallback input is also written and both
      // variants appear.
      bFoundChoice = !this.pega.isPreviewMode();
    }
    this.tools.appendString(" ");
    if (!bFoundChoice)
    {
      this.tools.appendString(" <input type=hidden id=\"HarnessMode\" value=\"");
      // A skip-page result from the tag ends the method before the closing quote and tag are
      // written.
      if (addReferenceParam(this.pageContext, "param.HarnessMode")) return;
      this.tools.appendString("\" /> ");
    }
  }

  private boolean invokeShowActionAsButtonsWhen() throws Throwable
  {
    return this.pega.invokeWhen("pzShowActionAsButtons", "", "");
  }

  private void performStream() throws Throwable
  {
    // The script that sets `actionSection` is left out when the flow runs in a modal
    // (`bFlowInModal` is "true") outside preview. Its value is the `SectionName` of `myParamPage`,
    // or empty when that page is absent.
    if ((this.pega.isPreviewMode()) || (!areValsEqual(this.tools.getParamValue("bFlowInModal"), "true")))
    {
      this.tools.appendString(" <script>var actionSection = '");
      this.out.print(this.tools.findPage("myParamPage") != null ? this.tools.findPage("myParamPage").getString("SectionName") : "");
      this.tools.appendString("';</script> ");
    }

    this.tools.appendString(" ");
    // In a modal during template rendering, scripts are switched to load immediately.
    if (("true".equals(this.tools.getParamValue("bFlowInModal"))) && (this.pzAuto.getUIComponentRuntime().isTemplateRendering()))
      this.pzAuto.getUIComponentRuntime().enableImmediateScriptLoad();
    // Whether output is online comes from the dynamically linked offline-template check, and
    // packaging comes from the `forcedForPackaging` parameter.
    Boolean isOnline = Boolean.valueOf(!isForOfflineTemplate());
    Boolean isForcedForPackaging = Boolean.valueOf(Boolean.parseBoolean(this.tools.getParamValue("forcedForPackaging")));
    PRStackFrame prStackFrame = this.tools.getStackFrame().getRootOfStack().getNext();
    StringMap stackFrameParamPage = prStackFrame.getParameterPage();
    if (stackFrameParamPage != null) {
      String isRemoteCase = stackFrameParamPage.getString("isRemoteCase");
      // The parameter page of the frame just below the stack root overrides both flags when
      // `isRemoteCase` is "true" in any letter case. It forces online output and also clears
      // `forcedForPackaging` on the parameter page.
      if ("true".equalsIgnoreCase(isRemoteCase)) {
        isForcedForPackaging = Boolean.valueOf(false);
        isOnline = Boolean.valueOf(true);
        this.tools.putParamValue("forcedForPackaging", Boolean.valueOf(false));
      }
    }

    // The same tools object is cast to the stream API, so the local `pega` and `pzAuto` here
    // shadow the fields for the rest of this method.
    PegaAPI aContext = (PegaAPI)this.tools;
    PegaStreamAPI pega = (PegaStreamAPI)aContext;
    IAutoStreamRuntime pzAuto = pega.getAutoStreamRuntime();
    this.tools.appendString(" ");
    boolean bFoundChoice = false;
    this.tools.appendString(" ");
    // The full flow-action rendering runs unless the requestor is in design mode
    // (`pyPegaDesignMode` equals "true"), with preview always entering this branch.
    if ((!bFoundChoice) && ((pega.isPreviewMode()) || (!areValsEqual(this.tools.getProperty("pxRequestor.pyPegaDesignMode").getStringValue(), "true"))))
    {
      this.tools.appendString(" ");
      // The read-only parameters are saved and blanked so that nested streams render editable, and
      // they are put back near the end of this branch.
      String svSectionReadOnly = this.tools.getParamValue("SectionReadOnly");
      String pSecReadOnly = this.tools.getParamValue("ReadOnly");
      this.tools.putParamValue("SectionReadOnly", "");
      this.tools.putParamValue("ReadOnly", "");
      ClipboardPage myParamPage = this.tools.findPage("myParamPage", true);
      boolean pzNewActionSection = false;
      // A non-empty `pyDisplayMode` on `myParamPage` marks this as the new-style action section,
      // which controls both the form script and the saving of button labels.
      if ((myParamPage != null) && (myParamPage.getIfPresent("pyDisplayMode") != null) && (!myParamPage.getIfPresent("pyDisplayMode").equals("")))

        pzNewActionSection = true;
      boolean pSubmitAction = false;
      if (myParamPage != null) {
        pSubmitAction = myParamPage.getBoolean("pySubmitActionSection");
      }
      this.tools.appendString(" ");
      // The script that points the form at `FinishAssignment` and binds the Enter key is emitted
      // only when not in research mode and only the first time per `NewActionSection` check.
      if ((!pega.isResearchMode()) && (!pega.checkOnlyOnce("NewActionSection")))
      {
        this.tools.appendString(" ");
        if ((pega.isPreviewMode()) || (pzNewActionSection))
        {
          this.tools.appendString(" <script> document.actionForm = document.main; if(document.actionForm){ var newURL = SafeURL_createFromEncryptedURL(document.actionForm.action); if(newURL){ newURL.put(\"pyActivity\",\"FinishAssignment\"); document.actionForm.action = newURL.toURL(); } } ");
          // When `pySubmitActionSection` is true, Enter is bound to the submitting handler, and
          // otherwise to the handler that does not submit. The listener is removed before it is
          // added, so re-rendering does not bind it twice.
          if (pSubmitAction)
          {
            this.tools.appendString(" pega.util.Event.removeListener(document,\"keypress\",checkEnterKey); pega.util.Event.addListener(document,\"keypress\",checkEnterKey); ");
          }
          else
          {
            this.tools.appendString(" pega.util.Event.removeListener(document,\"keypress\",checkEnterKeyNoSubmit); pega.util.Event.addListener(document,\"keypress\",checkEnterKeyNoSubmit); ");
          }

          this.tools.appendString(" </script> ");
        }
        this.tools.appendString(" ");
      }
      this.tools.appendString(" ");
      boolean pzShowAsButtons = pega.invokeWhen("pzShowActionAsButtons", "", "");
      if (pzShowAsButtons)
      {
        this.tools.appendString(" <script> /* It should not be in Only Once tag, as this variable won't be available when hraness gets reloaded for ex Save button functionality */ var bSubmitAction=true; </script> ");
      }
      this.tools.appendString(" ");
      // Builds the path of the current assign action. For example, `TaskIndex` "" gives
      // `newAssignPage.pyAssignActions(1)` and `TaskIndex` "3" gives
      // `newAssignPage.pyAssignActions(3)`.
      this.tools.putSaveValue("actionPageTemp", new StringBuilder().append("newAssignPage.pyAssignActions(").append(this.tools.getParamValue("TaskIndex").equals("") ? "1" : this.tools.getParamValue("TaskIndex")).append(")").toString());
      this.tools.appendString(" ");

      WithEmbeddedTag withEmbeddedTag = (WithEmbeddedTag)JSPTagHandlerPool.getInstance().get(WithEmbeddedTag.class);

      withEmbeddedTag.setPageContext(this.pageContext);
      withEmbeddedTag.setParent(this.mParentTag);
      withEmbeddedTag.setName("$save(actionPageTemp)");

      // A non-zero start result means the body is evaluated. The loop repeats while `doAfterBody`
      // returns 2, `EVAL_BODY_AGAIN`.
      int evalResult = withEmbeddedTag.doStartTag();
      if (evalResult != 0)
        do {
          // `mParentTag` points to this tag while its body runs, so any tag created inside gets it
          // as parent, and it is restored before the next iteration.
          Tag prevParentTag = this.mParentTag;
          this.mParentTag = withEmbeddedTag;
          this.tools.appendString(" ");
          // Records whether the embedded step page's old stream type is `NO_UI` as the save value
          // `defaultNOUI`, which picks the rendering path below.
          if (this.tools.getStepPage().getString("pyOldStreamType").equals("NO_UI"))
            this.tools.putSaveValue("defaultNOUI", "true");
          else
            this.tools.putSaveValue("defaultNOUI", "false");
          this.tools.appendString(" ");
          this.mParentTag = prevParentTag;

          evalResult = withEmbeddedTag.doAfterBody();
        }while (evalResult == 2);
      // A skip-page result ends the stream here, leaving the tag out of the pool.
      if (withEmbeddedTag.doEndTag() == 5) {
        return;
      }
      JSPTagHandlerPool.getInstance().reuse(withEmbeddedTag);
      this.tools.appendString(" ");
      boolean bFoundChoice1 = false;
      this.tools.appendString(" ");
      // When `defaultNOUI` is "true" and the `pzShowActionAsButtons` when rule holds, the
      // `ActionContent` section is streamed in place of the standard flow-action form. Preview
      // always takes this branch.
      if ((!bFoundChoice1) && ((pega.isPreviewMode()) || (areValsEqual(this.tools.getSaveValue("defaultNOUI"), "true") && (invokeWhenRule(this.tools, "pzShowActionAsButtons")))))

      {
        this.tools.appendString(" ");
        StringMap keys = new HashStringMap();
        keys.putString("pxObjClass", "Rule-HTML-Section");
        keys.putString("pyStreamName", "ActionContent");
        String sectionBodyStream = this.tools.getStream(keys, null);
        this.tools.appendString(sectionBodyStream);
        this.tools.appendString(" ");



        // Outside preview the standard form is skipped, but in preview it is rendered as well.
        bFoundChoice1 = !pega.isPreviewMode();
      }
      this.tools.appendString(" ");
      if (!bFoundChoice1)
      {
        this.tools.appendString(" ");
        chooseHarnessMode();
        this.tools.appendString("  <input type='hidden' name ='ActionMode' value=\"");
        if (addReferenceParam(this.pageContext, "param.ActionMode")) return;
        this.tools.appendString("\" /> <input type=\"hidden\" name=\"NewAction\" value=\"false\" /> ");
        // An empty `TaskIndex` defaults to "1" for the streams rendered below, matching the
        // default used for `actionPageTemp`.
        if (this.tools.getParamValue("TaskIndex").equals("")) {
          this.tools.putParamValue("TaskIndex", "1");
        }
        // Pre-processing runs for any `NewAction` other than exactly "false", an empty value
        // included. It calls the `PerformPreProcessing` activity in the primary page's class on
        // that page.
        if (!this.tools.getParamValue("NewAction").equals("false")) {
          ParameterPage newParamsPage = null;
          HashStringMap params = new HashStringMap();
          params.putString("pxObjClass", "Rule-Obj-Activity");
          String primaryPageClass = this.tools.getPrimaryPage().getString("pxObjClass");
          params.putString("pyClassName", primaryPageClass);
          params.putString("pyActivityName", "PerformPreProcessing");
          this.tools.doActivity(params, this.tools.getPrimaryPage(), newParamsPage);
        }
        StringMap keys = new HashStringMap();
        keys.putString("pxObjClass", "Rule-Obj-HTML");
        keys.putString("pyStreamName", "FlowActionHTML");
        // Both the flow-action body and the assignment metadata are streamed before checking
        // `isOnline`, but only online output writes them out, with the metadata hidden in a span.
        String sectionBodyStream = this.tools.getStream(keys, null);

        StringMap assignPageMetaKeys = new HashStringMap();
        assignPageMetaKeys.putString("pxObjClass", "Rule-HTML-Section");
        assignPageMetaKeys.putString("pyStreamName", "pzAssignPageMeta");
        assignPageMetaKeys.putString("pyClassName", "Work-");
        String assignPageMetaDataStream = this.tools.getStream(assignPageMetaKeys, null);
        if (isOnline.booleanValue()) {
          this.tools.appendString(sectionBodyStream);
          this.tools.appendString(new StringBuilder().append("<span style='display:none'>").append(assignPageMetaDataStream).append("</span>").toString());
        } else {
          // Offline output writes an empty placeholder span and asks the change tracker under
          // `AJAXTrackID` to watch the assignment's class and first action name, with -1 passed as
          // the second argument.
          IStreamChangeTracker changeTracker = pzAuto.getChangeTracker(this.tools.getParamValue("AJAXTrackID"));
          changeTracker.trackValueChanges("newAssignPage.pxRefObjectClass", -1L);
          changeTracker.trackValueChanges("newAssignPage.pyAssignActions(1).pyActionName", -1L);
          this.tools.appendString("<span id='FlowActionHTML'></span>");
        }
        String SubmitLabel = "";
        String CancelLabel = "";
        String NextLabel = "";
        String PreviousLabel = "";
        String CustomizeFALabels = this.tools.getParamValue("pyCustomizeFALabels");
        String ShowFAButtons = this.tools.getParamValue("pyShowFAButtons");
        // Custom labels are read from parameters only when `pyCustomizeFALabels` is exactly
        // "true". Otherwise fixed defaults such as `Submit` and `<< Back` are used.
        if ("true".equals(CustomizeFALabels)) {
          SubmitLabel = this.tools.getParamValue("pySubmitLabel");
          CancelLabel = this.tools.getParamValue("pyCancelLabel");
          NextLabel = this.tools.getParamValue("pyNextLabel");
          PreviousLabel = this.tools.getParamValue("pyPreviousLabel");
        } else {
          SubmitLabel = "Submit";
          CancelLabel = "Cancel";
          NextLabel = "Next >>";
          PreviousLabel = "<< Back";
        }
        // Each label is localized under `pyButtonLabel` before it is stored on the primary page,
        // but the save values written just below keep the labels as they were before localization.
        this.tools.getPrimaryPage().putString("pySubmitLabel", this.tools.getLocalizedTextForString("pyButtonLabel", SubmitLabel));
        this.tools.getPrimaryPage().putString("pyCancelLabel", this.tools.getLocalizedTextForString("pyButtonLabel", CancelLabel));
        this.tools.getPrimaryPage().putString("pyNextLabel", this.tools.getLocalizedTextForString("pyButtonLabel", NextLabel));
        this.tools.getPrimaryPage().putString("pyPreviousLabel", this.tools.getLocalizedTextForString("pyButtonLabel", PreviousLabel));
        this.tools.getPrimaryPage().putString("pyShowFAButtons", ShowFAButtons);
        // Only new-style action sections copy the button settings into save values.
        if (pzNewActionSection) {
          this.tools.putSaveValue("pyShowFAButtons", ShowFAButtons);
          this.tools.putSaveValue("pyCustomizeFALabels", CustomizeFALabels);
          this.tools.putSaveValue("pySubmitLabel", SubmitLabel);
          this.tools.putSaveValue("pyCancelLabel", CancelLabel);
          this.tools.putSaveValue("pyNextLabel", NextLabel);
          this.tools.putSaveValue("pyPreviousLabel", PreviousLabel);
        }
        this.tools.appendString(" ");
      }
      this.tools.appendString("  ");
      // Puts back the read-only parameters that were blanked at the start of this branch.
      this.tools.putParamValue("SectionReadOnly", svSectionReadOnly);
      this.tools.putParamValue("ReadOnly", pSecReadOnly);
      this.tools.appendString(" ");
      if ((pega.isPreviewMode()) || (!isOnline.booleanValue()) || (isForcedForPackaging.booleanValue()))
      {
        this.tools.appendString(" ");
      }
      this.tools.appendString(" ");


      // In design mode outside preview, or in preview, the fallback below writes the section's
      // name as plain text.
      bFoundChoice = !pega.isPreviewMode();
    }
    this.tools.appendString(" ");
    if (!bFoundChoice)
    {
      this.tools.appendString(" FlowActionHTML_Simple ");
    }
    this.tools.appendString(" ");
  }
  private static final Map oPropDefinitions = null;
  /**
   * Filled once in the static block and swapped onto the request context for each render, so every
   * instance shares this one map.
   */
  private static final Map oStreamProperties;
  /**
   * Identifies this section in the stream prolog and epilog, and gives the ruleset name and
   * version that `getRuleSetForUnqualifiedVersion` returns.
   */
  private static final RuleTraceInfo oTraceInfo;

  static
  {
    oStreamProperties = new HashMap();
    oStreamProperties.put("pyRuleAvailable", "Final");
    oStreamProperties.put("pyCircumstanceDateProp", "");
    oStreamProperties.put("pyCircumstanceVal", "");
    oStreamProperties.put("pyMethodStatus", "Internal");
    oStreamProperties.put("pyClassName", "Work-");
    oStreamProperties.put("pyCircumstanceProp", "");
    oStreamProperties.put("pzInsKey", "RULE-HTML-SECTION WORK- FLOWACTIONHTML_SIMPLE #20210816T055539.994 GMT");
    oStreamProperties.put("pxObjClass", "Rule-HTML-Section");
    oStreamProperties.put("pyCircumstanceDate", "");
    oStreamProperties.put("pyRuleEnds", "");
    oStreamProperties.put("pyRuleStarts", "");
    oStreamProperties.put("pyJavaGenerateAPIVersion", "04-02");
    oStreamProperties.put("pyXMLType", "");
    oStreamProperties.put("pyRuleSet", "Pega-EndUserUI");
    oStreamProperties.put("pyCorrType", "");
    oStreamProperties.put("pyStreamName", "FlowActionHTML_Simple");
    oStreamProperties.put("pyRuleSetVersion", "08-05-06");

    // The ruleset name and version given here are the ones returned by
    // `getRuleSetForUnqualifiedVersion`.
    oTraceInfo = new RuleTraceInfo("RULE-HTML-SECTION WORK- FLOWACTIONHTML_SIMPLE #20210816T055539.994 GMT", "Work- FlowActionHTML_Simple", "Pega-EndUserUI", "08-05-06", "20210816T055539.994 GMT");
  }

  private boolean hasNonTemplateMethod() {
    return true;
  }

  public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
    return oTraceInfo;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Returns a new two-element array each call, with the ruleset name first and its version
    // second.
    return new String[] { oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion() };
  }
 
  private boolean hasNonTemplateComponent() {
      return true;
  }
  
  /**
   * Calls the library function `pzIsForOfflineTemplate` through a call site linked on first use
   * and cached in cell 0. A linkage failure is cached too, so every later call throws the same
   * error without linking again.
   */
  private static boolean isForOfflineTemplate() { LinkageCell linkage0 = LinkageCell.cells.get(0);
    if (linkage0 == null)
    {
      try {
        linkage0 = LinkageCell.keep(0, LinkageCell.site(linkageHandle(), 
        
          MethodHandles.lookup(), 
          "pzIsForOfflineTemplate", 
          noArgBooleanType(), 
          "pega_uiengine_offlinesupport", 
          "pzIsForOfflineTemplate--()"), null);
      }
      catch (LinkageError e) {
        linkage0 = LinkageCell.keep(0, null, e);
      }
    }

    // `invokeExact` needs a call whose type is exactly `()boolean`, and `site` already checked the
    // target against that type, so the cast to `boolean` is part of the required signature.
    try { return (boolean)((CallSite)linkage0.get()).getTarget().invokeExact();
    } catch (Throwable thrown) {
      // `pass` rethrows the original throwable unwrapped, so checked exceptions from the call
      // reach the caller without being declared.
      throw LinkageCell.pass(thrown);
    } } 
  /**
   * Looks up the static `linkFunction` bootstrap once and caches it in cell 1. A reflective
   * failure is converted to a matching `LinkageError` before it is cached.
   */
  private static MethodHandle linkageHandle() {
    LinkageCell linkage2 = LinkageCell.cells.get(1);
    if (linkage2 == null)
    {
      try
      {
        linkage2 = LinkageCell.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, 
          "linkFunction", 
          linkFunctionType()), null);
      }
      catch (ReflectiveOperationException e)
      {
        linkage2 = LinkageCell.keep(1, null, LinkageCell.failure(e));
      } catch (LinkageError e) {
        linkage2 = LinkageCell.keep(1, null, e);
      }
    }

    return (MethodHandle)linkage2.get();
  }

  private static MethodType linkFunctionType()
  {
    // These parameter types make up the usual bootstrap shape of lookup, name, type and extra
    // arguments, returning a `CallSite`.
    Class[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };

    return MethodType.methodType(CallSite.class, parameters);
  }  @SuppressWarnings("rawtypes")
private static MethodType noArgBooleanType() { Class[] parameters = new Class[0];
    return MethodType.methodType(Boolean.TYPE, parameters);
  }

  /**
   * Holds either a linked value or the error from linking it, in a two-slot array shared by all
   * threads. Cell 0 holds the call site and cell 1 the bootstrap handle.
   */
  private static final class LinkageCell
  {
    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray(2);
    final Object value;
    final LinkageError error;

    LinkageCell(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    static LinkageCell keep(int cell, Object value, LinkageError error) {
      // Only the first writer of a cell wins, so when two threads link at once both return the
      // same stored cell and the losing result is dropped.
      cells.compareAndSet(cell, null, new LinkageCell(value, error));
      return (LinkageCell)cells.get(cell);
    }

    Object get() {
      // A cached linkage error is thrown on every access, so a failed link is never retried.
      if (this.error != null) throw this.error;
      return this.value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        // The arguments are passed to the bootstrap as lookup, name, method type and extras, so
        // `arguments[2]` is the requested type checked against the call site's target.
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) throw new ClassCastException();

        if (!((CallSite)made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();

        return made;
      } catch (Error error) {
        // Errors pass through unchanged, while any other throwable is wrapped in
        // `BootstrapMethodError`.
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }
    static Object constant(MethodHandle bootstrap, Object... arguments) { try {
        // The bootstrap must accept at least two parameters with a `Lookup` first. Its result is
        // then cast to the class given as `arguments[2]` through an identity handle.
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) throw new BootstrapMethodError();

        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments)); } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }
    static LinkageError failure(ReflectiveOperationException thrown) {
      // A `LinkageError` that caused the reflective exception is returned as is. Otherwise the
      // matching error type is chosen, for example `NoSuchMethodException` becomes
      // `NoSuchMethodError`, with the underlying cause attached.
      if ((thrown.getCause() instanceof LinkageError)) return (LinkageError)thrown.getCause();

      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if ((thrown instanceof IllegalAccessException))
        error = new IllegalAccessError(thrown.getMessage());

      if ((thrown instanceof NoSuchMethodException))
        error = new NoSuchMethodError(thrown.getMessage());

      if ((thrown instanceof NoSuchFieldException))
        error = new NoSuchFieldError(thrown.getMessage());

      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());

      return error;
    }
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T)thrown; }
  }
}
