/*
 * Renders a fixed HTML fragment into the current stream response: an inline style block, a script
 * that opens a page in a new window, an image, and a button whose caption joins localized text
 * with a build information string. The constructor resets the instance for reuse and fills a
 * shared assembly-parameter map. execute then checks that assembly succeeded, opens a JSP page
 * context and pushes this section onto the runtime context tree. It swaps in this rule's key, base
 * class, property definitions and stream properties, and renders through performStream_1 only when
 * the prolog allows. Finally blocks undo every swap and release the page context even on failure,
 * while the build string comes from a lazily linked call site cached in a static atomic array.
 */
package com.belvarex.generated.html_section;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.AssemblyParameters;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.runtime.jsp.StreamBuilderSection;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IControlRuntimeUtilities;
import com.lanritec.belvarex.pub.runtime.StreamBuilder;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.runtime.WebAllowable;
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

public class ra_stream_pzwhatnewappinfo_c94512f3438389bf918f2488dae51b85 extends com.lanritec.belvarex.priv.runtime.jsp.StreamBuilderSection implements StreamBuilder, FUASupport, FUAReusable, WebAllowable
{
  /**
   * Used only in execute's failure path, where it logs the section message together with the
   * throwable before rethrowing.
   */
  private static final LogHelper oLog = new LogHelper("Rule_HTML_Section.pzWhatNewAppInfo.Pega_Landing_Application.Stream");
  /**
   * Inputs to the first assembly-parameter build. Both maps are set to null once that build
   * returns a non-empty map, because initAssemblyParameters never reads them again after that.
   */
  private static Map<String, String[]> oCellRuntimeParamsMap = new HashMap();
  private static Map<String, String> oControlPathsMap = new HashMap();

  /**
   * Shared by all instances and null until the first successful build. getAssemblyParametersMap
   * hands out copies instead of this map.
   */
  private static Map<String, AssemblyParameters> oAssemblyParamsMap = null;
  private static final int pzChecksum = 852852427;
  /**
   * Cleared when assembly throws IllegalStateException. Nothing shown sets it back to true, so
   * from then on every execute call throws.
   */
  private static boolean pz_isValidAssembly = true;
  /**
   * Captured on the first execute of this instance, falling back to an empty map when the context
   * has none. It is kept afterwards because it is only assigned while null.
   */
  private Map mParentStreamProperties = null;
  protected String pz_CurrentRuleKey = null;

  private IControlRuntimeUtilities controlRuntimeUtilities = null;

  /**
   * tools is read only after cleanForReuse(aContext) has run, and the shared assembly map is built
   * with that toolkit.
   */
  public ra_stream_pzwhatnewappinfo_c94512f3438389bf918f2488dae51b85(PegaAPI aContext)
  {
    cleanForReuse(aContext);

    this.controlRuntimeUtilities = this.tools.getControlUtilities();

    initAssemblyParameters(this.tools);
  }

  /**
   * Returns a shallow HashMap copy, so callers can add or remove entries without changing the
   * shared map. If the map is still null after initialization, putAll throws NullPointerException.
   */
  public static Map<String, AssemblyParameters> getAssemblyParametersMap(StreamBuilderToolKit tools)
  {
    initAssemblyParameters(tools);

    Map clone = new HashMap();

    clone.putAll(oAssemblyParamsMap);

    return clone;
  }

  /**
   * The build is attempted whenever the map is null or empty, so a call that returns an empty map
   * is retried on the next call. Only IllegalStateException is caught; any other exception
   * propagates to the caller.
   */
  public static void initAssemblyParameters(StreamBuilderToolKit tools)
  {
    try
    {
      if ((oAssemblyParamsMap == null) || (oAssemblyParamsMap.isEmpty()))
      {
        oAssemblyParamsMap = tools.getControlUtilities().getAssemblyParamsMap(oControlPathsMap, tools, oCellRuntimeParamsMap, pxUniqueStreamHash);

        if ((oAssemblyParamsMap != null) && (!oAssemblyParamsMap.isEmpty()))
        {
          
          // Released only after a non-empty result, since the guard above then skips every later
          // build.
          oControlPathsMap = null;
          oCellRuntimeParamsMap = null;
        }
      }
    }
    catch (IllegalStateException e)
    {
      // Marks the assembly invalid, and execute checks this flag before doing any work.
      pz_isValidAssembly = false;
    }
  }

  public boolean isAllowedInWeb()
  {
    return true;
  }

  /**
   * Identifies this stream. It is passed to the assembly build and to pushSection, saved in the
   * context tree, and suffixed with "_1" to name the component checked and opened in execute.
   */
  private static String pxUniqueStreamHash = "533b39a113d4277c552ccb93b1b2f9b68a811cfe";
  private boolean pxIsNonTemplateStream = false;

  /**
   * '\000' means no status has been captured yet.
   */
  private char previousTemplatingStatus = '\000';

  public void execute()
  {
    if (!(pz_isValidAssembly))
    {
      throw new PRRuntimeException("Invalid Section Assembly ");
    }
    // Resetting here makes the check below capture fresh templating status on every call, for the
    // inner finally to restore.
    this.previousTemplatingStatus = '\000';

    // Paired with finishStream in the outer finally, which runs even when the section is skipped
    // or fails.
    this.pzAuto.beginStream(pega);
    initRequiredPages();
    // The page context supplies the application, out and session fields used during rendering, and
    // the outer finally releases it.
    this.pageContext = pega.getJSPFactory().getPageContext(this.mHttpServlet, this.request, this.mStreamResponse, null, true, 0, true);

    this.application = this.pageContext.getServletContext();

    this.out = this.pageContext.getOut();

    this.session = this.pageContext.getSession();

    this.mStreamResponse.setContentType("text/html;charset=UTF-8");

    try
    {
      pxUniqueStreamHash = "533b39a113d4277c552ccb93b1b2f9b68a811cfe";

      this.pzAuto.getUIComponentRuntime().getRuntimeContextTree().pushSection("pzWhatNewAppInfo", pxUniqueStreamHash);

      // Decides whether the context tree lets this section run, using the "_1" component name.
      this.pxIsNonTemplateStream = hasNonTemplateMethod_1();

      this.pzAuto.getUIComponentRuntime().getRuntimeContextTree().saveValue("pxUniqueStreamHash", pxUniqueStreamHash);

      // When processing is refused, the section just pushed is popped and nothing is rendered, but
      // the outer finally still finishes the stream and releases the context.
      if (!(this.pzAuto.getUIComponentRuntime().getRuntimeContextTree().canProcessSection(this.pxIsNonTemplateStream, true, pxUniqueStreamHash + "_1", false))) {
        this.pzAuto.getUIComponentRuntime().getRuntimeContextTree().popSection();
        return;
      }
      if (this.previousTemplatingStatus == 0)
      {
        this.previousTemplatingStatus = this.pzAuto.getUIComponentRuntime().getTemplatingUIStatus();
      }

      this.pzAuto.getUIComponentRuntime().getRuntimeContextTree().saveValue("pxIsNonTemplateStream", String.valueOf(this.pxIsNonTemplateStream));

      // Recomputed after being saved as a string, so the saved value reflects
      // hasNonTemplateMethod_1, not hasNonTemplateComponent.
      this.pxIsNonTemplateStream = hasNonTemplateComponent();

      this.pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginNonTemplateComponent(pxUniqueStreamHash + "_1");

      // The previous key, base class and property definitions are restored in the inner finally,
      // so they return to their prior values whether rendering succeeds or throws.
      String prevRuleKey = this.pz_CurrentRuleKey;
      this.pz_CurrentRuleKey = "RULE-HTML-SECTION PEGA-LANDING-APPLICATION PZWHATNEWAPPINFO #20191121T065202.153 GMT";

      String prevClass = this.mStreamResponse.getJspBaseClass();
      this.mStreamResponse.setJspBaseClass("Rule-HTML-Section");

      Map prevPropDefs = this.mStreamResponse.getPropertyDefinitions();
      this.mStreamResponse.setPropertyDefinitions(oPropDefinitions_1);

      if (this.mParentStreamProperties == null)
      {
        this.mParentStreamProperties = pega.getStreamProperties();

        if (this.mParentStreamProperties == null)
        {
          this.mParentStreamProperties = Collections.EMPTY_MAP;
        }
      }

      // The parent properties were captured above before this replacement.
      pega.setStreamProperties(oStreamProperties_1);
      try
      {
        // Short-circuits, so performStream_1 runs only when the prolog returns true and
        // pzDispatchToInvokedMethod returns false.
        if ((pega.streamProlog(oTraceInfo_0)) &&
          (!(pzDispatchToInvokedMethod()))) {
          performStream_1();
        }
      }
      catch (Throwable thr)
      {
        // Any throwable aborts the component and is wrapped in a PRRuntimeException carrying the
        // section message plus the original message. The outer catch then passes it to
        // handleError.
        this.pzSection.abortComponent();
        oLog.error(this.pzAuto.getException().getSectionMsg(), thr);
        throw new PRRuntimeException(this.pzAuto.getException().getSectionMsg() + " : " + thr.getMessage(), thr);
      }
      finally
      {
        // Restores state in roughly the reverse order of setup: response settings, rule key,
        // epilog, end of the non-template component, section pop, then templating status.
        this.mStreamResponse.setPropertyDefinitions(prevPropDefs);
        this.mStreamResponse.setJspBaseClass(prevClass);
        this.pz_CurrentRuleKey = prevRuleKey;

        pega.streamEpilog(oTraceInfo_0, false);

        this.pzAuto.getUIComponentRuntime().getRuntimeContextTree().endNonTemplateComponent();

        this.pzAuto.getUIComponentRuntime().getRuntimeContextTree().popSection();
        this.pzAuto.getUIComponentRuntime().resetTemplatingUIStatus(this.previousTemplatingStatus);
      }
    }
    catch (Throwable ex)
    {
      // Also receives the PRRuntimeException rethrown by the inner catch, but not the
      // invalid-assembly exception, which is thrown before this try.
      handleError(ex);
    }
    finally {
      this.pzAuto.finishStream();
      if (pega.getJSPFactory() != null) {
        pega.getJSPFactory().releasePageContext(this.pageContext);
      }
      // Returns the request last, after the page context that was created from it.
      pega.returnHTTPServletRequest(this.request);
    }
  }

  public void fuaInit()
  {
    // do nothing
  }

  public void fuaDestroy()
  {
    // do nothing
  }

  /**
   * getUsedRules returns this array itself, not a copy, so every caller shares it.
   */
  private static final String[] oDependencies = { "Rule-Obj-Activity:PZASSEMBLEPREPROCESS", 
                                                  "Rule-HTML-Section:PZWHATNEWAPPINFO" };

  public String[] getUsedRules()
  {
    return oDependencies;
  }

  /**
   * Describes the same two rules as oDependencies with more metadata. The second entry carries the
   * same value as pzChecksum.
   */
  private static final DependentRuleInfo[] oDependentRuleInfos = { new DependentRuleInfo("PZASSEMBLEPREPROCESS", "Rule-Obj-Activity", "RULE-HTML-SECTION", true, "Rule-HTML-Section", "Pega-UIEngine", "08-03-01", "RULE-OBJ-ACTIVITY RULE-HTML-SECTION PZASSEMBLEPREPROCESS #20190207T102426.651 GMT", "!PZASSEMBLEPREPROCESS", true, false, "ABSOLUTE_IS_NOT_PRIMARY", 1), 
                                                                  new DependentRuleInfo("PZWHATNEWAPPINFO", "Rule-HTML-Section", "PEGA-LANDING-APPLICATION", false, "", "Pega-LP", "08-04-01", "RULE-HTML-SECTION PEGA-LANDING-APPLICATION PZWHATNEWAPPINFO #20191121T065202.153 GMT", "!PZWHATNEWAPPINFO", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 852852427) };

  public DependentRuleInfo[] getDependentRuleInfos()
  {
    return oDependentRuleInfos;
  }

  static public String getFUAContentHash()
  {
    return "db3d07a37de02cb0df5961a9fe281849";
  }

  public String getDefinitionAppliesToClass() {
    return "Pega-Landing-Application";
  }

  public String getAspect() {
    return "Stream";
  }

  /**
   * Static markup goes through tools.appendString and computed text through out.print. The output
   * order is: opening markup, localized caption, a space, the build string, then "?" and the
   * closing tags.
   */
  private void performStream_1() throws Throwable
  {
    this.tools.appendString("<style> .flexdirectioninfo { flex-direction: column; } .flexdirectioninfo > .actions { margin-top: -40px; display: flex; justify-content: center; } .flexdirectioninfo > .actions > button { background: #285ED9; color: #FFF; font-weight: 400; padding: 0 15px !important; letter-spacing: 0.05em; border-radius: 5px; height: 30px; margin-top: -4px; } </style> <script> function readMoreOnPDN(eventObject){ var pyPDNQueryURI = 'https://community.lanritec.com/knowledgebase/products/whats-new/platform'; var pyPDNQueryURIWindow = window.open(pyPDNQueryURI); } </script> <div class='flexdirectioninfo'> <img width=\"98.6%\" src=\"webwb/pzWhatsNew.svg\"></img> <div class='actions'> <button alt=\"What's new in pega\" title=\"What's new in pega\" id=\"WhatsNewInfoInApplicationOverview\" onclick=\"readMoreOnPDN(event);return false;\">");
    this.out.print(this.tools.getLocalizedTextForString("pyCaption", "pyWhatsnewin"));
    this.tools.appendString(" ");
    this.out.print(getBuildInfoString(false,false));
    this.tools.appendString("?</button> </div> </div>");
  }

  private static final Map oPropDefinitions_1 = null;
  /**
   * Filled once by the static block below and installed as stream properties on each execute.
   */
  private static final Map oStreamProperties_1 = new HashMap();

  private boolean hasNonTemplateMethod_1() {
    return true;
  }

  static
  {
    oStreamProperties_1.put("pyRuleAvailable", "Final");
    oStreamProperties_1.put("pyCircumstanceDateProp", "");
    oStreamProperties_1.put("pyCircumstanceVal", "");
    oStreamProperties_1.put("pyMethodStatus", "Internal");
    oStreamProperties_1.put("pyClassName", "Pega-Landing-Application");
    oStreamProperties_1.put("pyCircumstanceProp", "");
    oStreamProperties_1.put("pzInsKey", "RULE-HTML-SECTION PEGA-LANDING-APPLICATION PZWHATNEWAPPINFO #20191121T065202.153 GMT");
    oStreamProperties_1.put("pxObjClass", "Rule-HTML-Section");
    oStreamProperties_1.put("pyCircumstanceDate", "");
    oStreamProperties_1.put("pyRuleEnds", "");
    oStreamProperties_1.put("pyRuleStarts", "");
    oStreamProperties_1.put("pyJavaGenerateAPIVersion", "04-02");
    oStreamProperties_1.put("pyXMLType", "");
    oStreamProperties_1.put("pyRuleSet", "Pega-LP");
    oStreamProperties_1.put("pyCorrType", "");
    oStreamProperties_1.put("pyStreamName", "pzWhatNewAppInfo");
    oStreamProperties_1.put("pyRuleSetVersion", "08-04-01");
  }

  /**
   * Passed to streamProlog and streamEpilog, and also supplies the rule-set name and version
   * returned below.
   */
  private static final RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-HTML-SECTION PEGA-LANDING-APPLICATION PZWHATNEWAPPINFO #20191121T065202.153 GMT", "Pega-Landing-Application pzWhatNewAppInfo", "Pega-LP", "08-04-01", "20191211T104048.390 GMT");

  public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
  {
    return oTraceInfo_0;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Builds a new two-element array on each call: rule-set name first, then version.
    return new String[] { oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion() };
  }

  private boolean hasNonTemplateComponent() {
    return true;
  }

  // Links the pxGetBuildInfoString library function through a call site on first use
  private static String getBuildInfoString(boolean verboseFlag, boolean isPRPC){
    // Slot 0 caches the call site. The first caller bootstraps it through linkageHandle, and a
    // LinkageError is stored in the slot, so later calls rethrow the same error without linking
    // again.
    final int thisCellIdx = 0; LinkageCell linkCell = LinkageCell.linkCells.get(thisCellIdx);
    if(linkCell == null) { try{ linkCell = LinkageCell.keep(thisCellIdx, LinkageCell.site(linkageHandle(), MethodHandles.lookup(), "pxGetBuildInfoString", buildInfoStringType(), "pega_rules_utilities", "pxGetBuildInfoString--(boolean,boolean)"), null); } catch(LinkageError e){ linkCell = LinkageCell.keep(thisCellIdx, null, e); } }
    try {
      // invokeExact needs the exact (boolean,boolean)String type, which site() checks against
      // buildInfoStringType and the String cast supplies here.
      return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(verboseFlag, isPRPC);
    } catch (Throwable ex){ throw LinkageCell.pass(ex);
    }
  }

  /**
   * Slot 1 caches the bootstrap handle found by a static lookup. A ReflectiveOperationException is
   * turned into a LinkageError through failure, so it is stored just like a direct linkage
   * failure.
   */
  private static MethodHandle linkageHandle(){ final int thisCellIdx = 1; LinkageCell linkCell = LinkageCell.linkCells.get(thisCellIdx); if(linkCell == null) { try{ final MethodHandle mfbs = MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()); linkCell = LinkageCell.keep(thisCellIdx, mfbs, null); } catch (ReflectiveOperationException e){ linkCell = LinkageCell.keep(thisCellIdx, null, LinkageCell.failure(e)); } catch(LinkageError e){ linkCell = LinkageCell.keep(thisCellIdx, null, e); } } return (MethodHandle) linkCell.get(); }
  private static MethodType linkFunctionType(){ final Class[] ptypes = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.Object[].class}; return MethodType.methodType(CallSite.class, ptypes); }
  private static MethodType buildInfoStringType(){ final Class[] ptypes = {boolean.class, boolean.class}; return MethodType.methodType(String.class, ptypes); }
  /**
   * Sized 2 for the slot indices 0 and 1. Each slot is written once and then only read.
   */
  private static final class LinkageCell { static final AtomicReferenceArray<LinkageCell> linkCells = new AtomicReferenceArray(2); final Object value; final LinkageError error;
    LinkageCell(final Object obj, final LinkageError err){ value = obj; this.error = err; }
    /**
     * compareAndSet from null lets the first writer win a race, and returning whatever the slot
     * holds makes racing threads share one cell.
     */
    static LinkageCell keep(final int linkCellArrayIndex, final Object obj, final LinkageError err){ linkCells.compareAndSet(linkCellArrayIndex, null, new LinkageCell(obj, err)); return linkCells.get(linkCellArrayIndex); }
    /**
     * Rethrows the stored error on every call, so a failed link keeps failing the same way.
     */
    Object get(){ if(error != null) throw error; return value; }
    /**
     * The bootstrap is called with the lookup, name, expected type and extra arguments. The result
     * must be a CallSite whose target type equals args[2]; Errors pass through unchanged, and
     * other throwables are wrapped in BootstrapMethodError.
     */
    static Object site(final MethodHandle bootstrap, final Object... args){ try{ final Object value = bootstrap.invokeWithArguments(args); if(!(value instanceof CallSite)) throw new ClassCastException(); if(!((CallSite)value).getTarget().type().equals(args[2])) throw new WrongMethodTypeException(); return value; } catch(final Error e){ throw e; } catch(final Throwable t){ throw new BootstrapMethodError(t); } }
    static Object constant(final MethodHandle bootstrap, final Object... args){ try{ if(bootstrap.type().parameterCount() < 2 || !(bootstrap.type().parameterType(0) == java.lang.invoke.MethodHandles.Lookup.class)) throw new BootstrapMethodError(); return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args)); } catch(final Error e){ throw e; } catch(final Throwable t){ throw new BootstrapMethodError(t); } }
    /**
     * Maps each reflective exception to the matching error, for example NoSuchMethodException to
     * NoSuchMethodError, with IncompatibleClassChangeError as the default. The cause is the
     * exception's own cause, or the exception itself when it has none.
     */
    static LinkageError failure(final ReflectiveOperationException e){ if(e.getCause() instanceof LinkageError) return (LinkageError)e.getCause(); LinkageError le = new IncompatibleClassChangeError(e.getMessage()); if(e instanceof IllegalAccessException) le = new IllegalAccessError(e.getMessage()); if(e instanceof NoSuchMethodException) le = new NoSuchMethodError(e.getMessage()); if(e instanceof NoSuchFieldException) le = new NoSuchFieldError(e.getMessage()); le.initCause(e.getCause() == null ? e : e.getCause()); return le; }
    /**
     * Throws its argument through an unchecked cast and never returns. The RuntimeException return
     * type only lets callers write "throw pass(ex)".
     */
    static <T extends Throwable> RuntimeException pass(final Throwable t) throws T{ throw (T)t; }
  }
}
