/*
 * Renders a section stream that sets feed parameters, derives an id for the page myParamPage and
 * then emits a reference to another section. execute builds the page context and pushes the
 * section onto the runtime context tree. It swaps in this rule's key, base class, property
 * definitions and stream properties, then runs performStream between streamProlog and
 * streamEpilog, restoring state in finally blocks. Assembly parameters are loaded lazily into
 * shared static maps, and an IllegalStateException during loading sets a flag that makes every
 * later execute throw. performStream reaches library functions through call sites linked on first
 * use and cached, with any link error, in the four Linkage cells.
 */
package com.belvarex.generated.html_section;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.AssemblyParameters;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.runtime.jsp.StreamBuilderSection;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IControlRuntimeUtilities;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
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

/**
 * The rule key, base class and property definitions are saved and restored around each execute
 * call, so the caller sees its own values again afterwards.
 */
public class ra_stream_pzpegasocialdependencies_138386b3ee34e636c5be9c2cdcf7a52c extends StreamBuilderSection
         implements StreamBuilder, FUASupport , FUAReusable, WebAllowable {

  // Trace Log tracer object
  private static final LogHelper oLog = new LogHelper("Rule_HTML_Section.pzPegaSocialDependencies.Data_Portal.Stream");

  /**
   * Map to hold Runtime parameter from cells
   */
  private static Map<String, String[]> oCellRuntimeParamsMap = new HashMap<String,String[]>();

  /**
   * Map to hold paths to control
   */
  private static Map<String, String> oControlPathsMap = new HashMap<String, String>();


  /**
   * Static Map to initialize control with assembly parameters
   */
  private static Map<String, AssemblyParameters> oAssemblyParamsMap = null;

  // Checksum of the rule
  private static final int pzChecksum = -147176947;

  /**
   * Static flag to check if assembly has failed
   */
  private static boolean pz_isValidAssembly = true;
  
  /**
   * Read from pega.getStreamProperties() on the first execute only, with an empty map when none is
   * set; later calls on the same instance keep that value.
   */
  private Map mParentStreamProperties = null;
  
  /**
   * Holds this rule's key while the stream runs; execute saves the previous value and puts it back
   * in its inner finally block.
   */
  protected String pz_CurrentRuleKey;

  private IControlRuntimeUtilities controlRuntimeUtilities = null;

  /**
  * Constructor - calls cleanForReuse to set object references properly,
  * then initializes the control utilities and assembly parameters.
  * Once object is created, it is ready to use via the execute method.
  */
 
  public ra_stream_pzpegasocialdependencies_138386b3ee34e636c5be9c2cdcf7a52c(PegaAPI aContext)
   {
      super();
     // cleanForReuse method call to set object refs properly 
     cleanForReuse(aContext);
     // tools is read only after cleanForReuse has run with the context, so these calls must stay
     // in this order.
     controlRuntimeUtilities = tools.getControlUtilities();
     // The map is static, so only an instance that finds it null or empty actually fetches it.
     initAssemblyParameters(tools);
   }
  
 /**
  * Retrieves a copy of the assembly parameters map.
  * 
  * @return Map of AssemblyParameters.
  */
  public static Map<String, AssemblyParameters> getAssemblyParametersMap(StreamBuilderToolKit tools) 
  {
	  // Loads the shared map first if needed; the returned HashMap is a new object, so adding or
	  // removing keys does not touch oAssemblyParamsMap, though the AssemblyParameters values are
	  // the same objects.
	  initAssemblyParameters(tools);
	   Map<String, AssemblyParameters> clone = new HashMap<String, AssemblyParameters>();
	   clone.putAll(oAssemblyParamsMap);
	   return clone;
  }
  
  /**
   * Loads the assembly parameters map if it is not loaded yet; marks the
   * assembly as invalid when loading fails.
   */
  public static void initAssemblyParameters(StreamBuilderToolKit tools){
	  try 
	  {
		  // An empty map counts as not loaded, so a load that returned nothing is tried again on
		  // the next call.
		  if(oAssemblyParamsMap == null || oAssemblyParamsMap.isEmpty() )
		  {
			  // The control path map, cell runtime parameter map and stream hash are handed to the
			  // control utilities, which build the parameter map from them.
			  oAssemblyParamsMap = tools.getControlUtilities().getAssemblyParamsMap(oControlPathsMap,tools,oCellRuntimeParamsMap, pxUniqueStreamHash);
			  if(oAssemblyParamsMap!=null&&!oAssemblyParamsMap.isEmpty())
			  {
				  // Dont keep these 
				  oControlPathsMap = null;
				  // Both source maps are dropped only after a non-empty load; they are not read
				  // again while oAssemblyParamsMap stays non-empty.
				  oCellRuntimeParamsMap = null;
			  }
		  }
	  }
	  catch (IllegalStateException isExp)
	  {
		  // Only IllegalStateException is caught. Nothing sets this flag back to true, so every
		  // later execute on any instance throws at its first check. Other exceptions reach the
		  // caller, including the constructor.
		  pz_isValidAssembly = false;
	  }
  }
  
  
  
  /**
  * This stream may be used in a web page.
  */
  public boolean isAllowedInWeb() {
    return true;
  }

  /**
   * Static so initAssemblyParameters can read it. With the suffix _1 it also names the
   * non-template component that execute checks and then begins.
   */
  private static String pxUniqueStreamHash = "77f3a7f74a38f5b2a9ef6df6049fcbca37ab79cb";
  
  /**
   * Set from hasNonTemplateMethod in execute and saved into the context tree, then forced to true
   * before the non-template component begins.
   */
  private boolean pxIsNonTemplateStream = false;
  /**
   * The null character means no templating status has been captured yet in the current execute
   * call.
   */
  private char previousTemplatingStatus = '\0';

 /**
  * Renders the section stream.
  */
  public void execute()
  {
    // The check comes before beginStream and before the try block, so a failed assembly throws
    // without opening the stream or running either finally.
    if(!pz_isValidAssembly)
      throw new PRRuntimeException("Invalid Section Assembly "); 
      
    // Reset on every call so the status captured below belongs to this render only.
    previousTemplatingStatus = '\0';
    // Paired with finishStream in the outer finally block.
    pzAuto.beginStream(pega);

    // Instantiate Page Context, persist JSP intrinsic objects for page in execution.
    initRequiredPages();
    // Released in the outer finally, but only if getJSPFactory() is still non-null then.
    pageContext = pega.getJSPFactory().getPageContext(mHttpServlet, request, mStreamResponse, null, true, 0, true);
    application = pageContext.getServletContext();
    out = pageContext.getOut();
    session = pageContext.getSession();
    // Content type setting - set content type if not set by headers.  Will be used as MIME type
    mStreamResponse.setContentType("text/html;charset=UTF-8");
    try
    {
        // Assigned again before being pushed with the section name and saved in the context tree.
        pxUniqueStreamHash = "77f3a7f74a38f5b2a9ef6df6049fcbca37ab79cb";
        pzAuto.getUIComponentRuntime().getRuntimeContextTree().pushSection("pzPegaSocialDependencies", pxUniqueStreamHash);

      //code for templatingstreams
        pxIsNonTemplateStream = hasNonTemplateMethod();
        pzAuto.getUIComponentRuntime().getRuntimeContextTree().saveValue("pxUniqueStreamHash",pxUniqueStreamHash);

        // canProcessSection will return if streams render as templating or nontemplating depending on the section runtime mode (templating/nontemplating)
        if(!pzAuto.getUIComponentRuntime().getRuntimeContextTree().canProcessSection(pxIsNonTemplateStream,true,pxUniqueStreamHash +"_1",false))
        {
            // The section was already pushed, so it is popped before the early return; the outer
            // finally still finishes the stream and releases the page context.
            pzAuto.getUIComponentRuntime().getRuntimeContextTree().popSection();
            return;
        }
        
        // The field was reset at the start of the call, so this branch is taken and the current
        // status is captured once per call, then put back by resetTemplatingUIStatus in the inner
        // finally.
        if ( previousTemplatingStatus == '\0' )
        {
           previousTemplatingStatus = pzAuto.getUIComponentRuntime().getTemplatingUIStatus();
        }  
        
        // The computed value is stored before the field is overwritten with true on the next line.
        pzAuto.getUIComponentRuntime().getRuntimeContextTree().saveValue("pxIsNonTemplateStream",String.valueOf(pxIsNonTemplateStream));
        pxIsNonTemplateStream = true;
        // Uses the same id that canProcessSection was given; it is closed by
        // endNonTemplateComponent in the inner finally.
        pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginNonTemplateComponent(pxUniqueStreamHash +"_1");
      
         String prevRuleKey = pz_CurrentRuleKey; // Save previous rule key (if any)
         pz_CurrentRuleKey = "RULE-HTML-SECTION @BASECLASS PZPEGASOCIALDEPENDENCIES #20200819T073058.791 GMT"; // Set current rule key
         
         // The response's base class and property definitions are swapped for this rule's and
         // restored in the inner finally even when an error is thrown.
         String prevClass = mStreamResponse.getJspBaseClass();
         mStreamResponse.setJspBaseClass("Rule-HTML-Section");
         Map prevPropDefs = mStreamResponse.getPropertyDefinitions();
         mStreamResponse.setPropertyDefinitions(oPropDefinitions);
         // The parent properties are read before setStreamProperties below replaces them with this
         // rule's static map.
         if (mParentStreamProperties == null) {
           mParentStreamProperties = pega.getStreamProperties();
           if (mParentStreamProperties == null) // Initial case 
              mParentStreamProperties = Collections.EMPTY_MAP; // Empty properties
         }
         pega.setStreamProperties(oStreamProperties);
         try {
            // If the prolog declines, the method returns, but the inner finally still runs the
            // epilog, restores state and pops the section.
            if (!pega.streamProlog(oTraceInfo))
               return;
           // performStream runs only when pzDispatchToInvokedMethod returns false.
           if (!pzDispatchToInvokedMethod())
                performStream();
         } catch (Throwable thr) {
           // Any failure aborts the section component, is logged, and is rethrown wrapped with the
           // section message; the outer catch then passes it to handleError.
           pzSection.abortComponent();
           // Log
           oLog.error(pzAuto.getException().getSectionMsg(), thr);
           throw new PRRuntimeException(pzAuto.getException().getSectionMsg()+" : "+thr.getMessage(), thr);
         }
         finally 
         {
          // Undoes the setup: property definitions, base class and rule key first, then the trace
          // epilog, the non-template component, the section and the templating status.
          mStreamResponse.setPropertyDefinitions(prevPropDefs);
          mStreamResponse.setJspBaseClass(prevClass); // Restore base class
          pz_CurrentRuleKey = prevRuleKey; // Restore previous rule key (if any)
           pega.streamEpilog(oTraceInfo, false);
             // code for templating streams
             pzAuto.getUIComponentRuntime().getRuntimeContextTree().endNonTemplateComponent();

             pzAuto.getUIComponentRuntime().getRuntimeContextTree().popSection();
             pzAuto.getUIComponentRuntime().resetTemplatingUIStatus(previousTemplatingStatus);

       } // end-finally
    }
    catch (Throwable ex)
    {
      // Receives the wrapped errors from the inner block as well as failures in the steps before
      // it.
      handleError(ex);
    }
    finally
    {
        // Runs after the early returns too, so the stream is finished and the request returned in
        // those cases.
        pzAuto.finishStream();
        if (pega.getJSPFactory() != null)
            pega.getJSPFactory().releasePageContext(pageContext);
        pega.returnHTTPServletRequest(request);
    }
  }

  /**
   * Both lifecycle hooks have empty bodies, so instance setup rests on the constructor.
   */
  public void fuaInit() {
    
  }
  
  public void fuaDestroy() {
  }

  /**
   * rulekeys of the used rules
   */
  private static final String[] oDependencies = new String[] 
  { "Rule-Obj-Activity:PZASSEMBLEPREPROCESS" ,
    "Rule-HTML-Section:PZPEGASOCIALDEPENDENCIES" };
   
   /**
    * Returns the shared static array itself, not a copy.
    */
   public String[] getUsedRules() {
   return oDependencies;
   }

  /**
   * Dependent rules
   */
  private static final DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[] 
  {
    new DependentRuleInfo("PZASSEMBLEPREPROCESS","Rule-Obj-Activity","RULE-HTML-SECTION",true,"Rule-HTML-Section", "Pega-UIEngine","08-03-01","RULE-OBJ-ACTIVITY RULE-HTML-SECTION PZASSEMBLEPREPROCESS #20190207T102426.651 GMT","!PZASSEMBLEPREPROCESS",true,false,"ABSOLUTE_IS_NOT_PRIMARY",1),
    new DependentRuleInfo("PZPEGASOCIALDEPENDENCIES","Rule-HTML-Section","@BASECLASS",false,"", "Pega-Social","08-05-02","RULE-HTML-SECTION @BASECLASS PZPEGASOCIALDEPENDENCIES #20200819T073058.791 GMT","!PZPEGASOCIALDEPENDENCIES",true,false,"ABSOLUTE_ULTIMATE_STEP_PAGE",pzChecksum)
  };
  
   
   /**
    * Returns the shared static array; the second entry carries pzChecksum where the first passes
    * 1.
    */
   public DependentRuleInfo[] getDependentRuleInfos() {
   return oDependentRuleInfos;
   }

   /**
    * Unique content hash
    */
   public static String getFUAContentHash()
   {
                // A fixed value, the same for every call and instance.
                return "d12c6e8c73a42e24b7215c39b5028a79";
   }

  

  // PEGA Rule returns this classname 
  public String getDefinitionAppliesToClass() {
    return "@baseclass";
  }

  // PEGA Rule Aspect 
  public String getAspect() {
    return "Stream";
  }

  /**
  * This is the main performStream execution method
  */
  private void performStream() throws Throwable
  {
  // The two registrations use separate Linkage cells, 0 and 2, yet bind the same library function
  // with the same type.
  registerActivity(tools,"@baseclass.pzGetMentionsWrapper");
  registerActivityAgain(tools,"@baseclass.pyShowTagsInContext");
  // The step page's reference is stored as a parameter before myParamPage is read.
  tools.putParamValue("FeedPrimaryPageName",tools.getStepPage().getReference());

  // evaluateExpression writes its result into out[0]; this local also hides the out field inside
  // the method.
  String[] out = new String[2];
  // myParamPage supplies the posting contexts and the fallback label, and receives the resulting
  // id.
  ClipboardProperty postingContext = tools.findPage("myParamPage").getProperty("pyPostContexts");
  String uniqueId;
  // With at least one posting context the id comes from evaluating the pyKeyString of the entry at
  // index 1; with none it falls back to .pyLabel. For example, an empty pyPostContexts makes pyID
  // equal the page's pyLabel.
  if (postingContext.size() > 0) {
     // Evaluate the key of the first posting context to get the unique id
     evaluateExpression(null, tools.getStepPage(), postingContext.getPageValue(1).getString("pyKeyString"), out);
   // Only out[0] is used as the id; the expression is evaluated with null for tools and the step
   // page as context.
   uniqueId = out[0];
  }
  else {
         uniqueId = tools.findPage("myParamPage").getString(".pyLabel");
  }
  tools.findPage("myParamPage").putString(".pyID",uniqueId);

  // Emits a reference to the named section instead of rendering it here; only the name and rule
  // class are non-null.
  pzAuto.emitIncludeStreamReference("pzPegaSocialBundles", null ,null, "Rule-HTML-Section",null);

  }

  /**
   * Null, so execute puts null property definitions on the response while this rule runs and
   * restores the caller's afterwards.
   */
  private static final Map oPropDefinitions = null;
  
  /**
   * Filled once in the static block and shared by all instances; execute sets it as the stream
   * properties.
   */
  private static final Map oStreamProperties = new HashMap();
  
  /**
   * Built in the static block from the same rule key as pzInsKey, and passed to both streamProlog
   * and streamEpilog.
   */
  private static final RuleTraceInfo  oTraceInfo;
  static {
        oStreamProperties.put("pyRuleAvailable", "Final");
        oStreamProperties.put("pyCircumstanceDateProp", "");
        oStreamProperties.put("pyCircumstanceVal", "");
        oStreamProperties.put("pyMethodStatus", "Internal");
        oStreamProperties.put("pyClassName", "@baseclass");
        oStreamProperties.put("pyCircumstanceProp", "");
        oStreamProperties.put("pzInsKey", "RULE-HTML-SECTION @BASECLASS PZPEGASOCIALDEPENDENCIES #20200819T073058.791 GMT");
        oStreamProperties.put("pxObjClass", "Rule-HTML-Section");
        oStreamProperties.put("pyCircumstanceDate", "");
        oStreamProperties.put("pyRuleEnds", "");
        oStreamProperties.put("pyRuleStarts", "");
        oStreamProperties.put("pyJavaGenerateAPIVersion", "04-02");
        oStreamProperties.put("pyXMLType", "");
        oStreamProperties.put("pyRuleSet", "Pega-Social");
        oStreamProperties.put("pyCorrType", "");
        oStreamProperties.put("pyStreamName", "pzPegaSocialDependencies");
        oStreamProperties.put("pyRuleSetVersion", "08-05-02");
        oTraceInfo = new RuleTraceInfo("RULE-HTML-SECTION @BASECLASS PZPEGASOCIALDEPENDENCIES #20200819T073058.791 GMT", "@baseclass pzPegaSocialDependencies", "Pega-Social", "08-05-02", "20200819T073058.791 GMT");
  }

  // Checks whether the section renders as a non-template stream.
  private boolean hasNonTemplateMethod()
  {
    // Returns true every time: hasNonTemplateComponent() || !hasNonTemplateComponent() holds
    // whichever value the call gives.
    if(!(hasNonTemplateComponent() || !hasNonTemplateComponent()))
        return false;
    else
        return true;

  }

  public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
    return oTraceInfo;
  }
  
  public static String[] getRuleSetForUnqualifiedVersion() {
     // A new two-element array per call: rule set name at index 0 and version at index 1, both
     // read from oTraceInfo.
     String[] result = new String[2];
     result[0] = oTraceInfo.getRuleSetName();
     result[1] = oTraceInfo.getRuleSetVersion();
     return result;
  }
  
  private boolean hasNonTemplateComponent()
  {
  return true;

  }
  /**
   * Holds one linked target or link error per cell; only the first stored result is kept, so later
   * calls reuse the same target or rethrow the same error.
   */
  private static final class Linkage {
    /**
     * Cell use: 0 and 2 hold the activity registration call sites, 1 the bootstrap handle, 3 the
     * expression call site.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(4);
    /**
     * Callers in this class set exactly one of value and error.
     */
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet from null keeps the first result when two threads link the same cell at
      // once; the re-read returns whichever one won.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        // A stored link failure is thrown on every use, so a call site that failed to link keeps
        // failing the same way.
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // Arguments are lookup, name, type and then the extra bootstrap arguments; index 2 is the
        // MethodType the target is checked against.
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // The site must have exactly the requested type, because callers invoke its target with
        // invokeExact.
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // The bootstrap must take at least two parameters with a Lookup first; the identity handle
        // for the class at arguments[2] then casts the produced value to that class.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity(((Class<?>) arguments[2])).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // A LinkageError cause is returned as is; otherwise the exception maps to the matching
      // error, e.g. NoSuchMethodException to NoSuchMethodError, with IncompatibleClassChangeError
      // for any other kind.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      // The cause is the original exception's cause when it has one, else the exception itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());

      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // The cast to T is unchecked, so any throwable, checked or not, is rethrown unchanged; the
      // RuntimeException return type lets callers write throw Linkage.pass(...).
      throw (T) thrown;
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 caches the handle to linkFunction, or the error from looking it up.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        // findStatic needs the exact type from linkFunctionType; a ReflectiveOperationException is
        // converted by failure, while a LinkageError is stored unchanged.
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType linkFunctionType() {
    Class<?>[] parameters = new Class<?>[] {
      java.lang.invoke.MethodHandles.Lookup.class,
      java.lang.String.class,
      java.lang.invoke.MethodType.class,
      java.lang.Object[].class
    };

    // The bootstrap shape: lookup, name, type and an array of extra arguments, returning a
    // CallSite.
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static void registerActivity(PublicAPI tools, String activityName) {
    // Linked on first call; the two trailing strings are passed to the bootstrap as its extra
    // arguments.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "pzRegisterActivity", registerActivityType(), "pega_rules_utilities", "pzRegisterActivity--(PublicAPI,String)"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    // invokeExact needs the static types here, PublicAPI and String returning void, to equal
    // registerActivityType exactly, or it throws WrongMethodTypeException.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(tools, activityName);
    } catch (Throwable thrown) {
      // Failures from linking or from the target are rethrown unchanged through pass.
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType registerActivityType() {
    Class<?>[] parameters = new Class<?>[] {
      com.lanritec.belvarex.pub.runtime.PublicAPI.class,
      java.lang.String.class
    };

    return MethodType.methodType(void.class, parameters);
  }

  private static void registerActivityAgain(PublicAPI tools, String activityName) {
    // Same function and type as registerActivity, but cached in cell 2, so it is linked apart from
    // cell 0.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "pzRegisterActivity", registerActivityType(), "pega_rules_utilities", "pzRegisterActivity--(PublicAPI,String)"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(tools, activityName);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static boolean evaluateExpression(PublicAPI tools, ClipboardPage page, String expression, String[] results) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "EvaluateExpression", evaluateExpressionType(), "pega_rules_decision", "EvaluateExpression--(PublicAPI,ClipboardPage,String,String[])"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      // The (boolean) cast makes the call's return type match evaluateExpressionType, as
      // invokeExact requires.
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(tools, page, expression, results);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType evaluateExpressionType() {
    Class<?>[] parameters = new Class<?>[] {
      com.lanritec.belvarex.pub.runtime.PublicAPI.class,
      com.lanritec.belvarex.pub.clipboard.ClipboardPage.class,
      java.lang.String.class,
      java.lang.String[].class
    };

    return MethodType.methodType(boolean.class, parameters);
  }
}
