/*
 * Renders a small section whose output is a script block that assigns two encrypted URL action
 * strings. execute wraps this in the runtime's section lifecycle: it pushes the section on the
 * context tree, installs this section's stream properties, rule key and base class, and runs
 * performStream. Finally blocks then restore each of these and release the page context.
 * performStream gets its two values from encryptUrlActionFirst and encryptUrlActionSecond. Each
 * binds lazily to a library function through method handles and caches the binding in the shared
 * Linkage cells. initAssemblyParameters builds the static assembly parameters once, and execute
 * checks the result through pz_isValidAssembly.
 */
package com.belvarex.generated.html_section;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.AssemblyParameters;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.runtime.WebAllowable;

import java.util.HashMap;
import java.util.Map;

public class ra_stream_pzencryptappswitch_e7f1bfb1dead2f0babd3cec1ae8c4a45 extends com.lanritec.belvarex.priv.runtime.jsp.StreamBuilderSection implements com.lanritec.belvarex.pub.runtime.StreamBuilder, com.lanritec.belvarex.pub.runtime.FUASupport, com.lanritec.belvarex.pub.runtime.FUAReusable, WebAllowable {
	private static final LogHelper                  	oLog                  	= new LogHelper("Rule_HTML_Section.pzEncryptAppSwitch.Data_Portal.Stream");
	/**
	 * Input to the assembly-parameter lookup. It is set to null once a non-empty parameter map has
	 * been built.
	 */
	private static Map<String,String[]>                    	oCellRuntimeParamsMap 	= new HashMap<String, String[]>();
	/**
	 * Also input to the assembly-parameter lookup, and also dropped to null once the parameter map
	 * is built.
	 */
	private static Map<String,String>        	oControlPathsMap      	= new HashMap<String, String>();
	/**
	 * Shared by all instances. It stays null, or is rebuilt, until a lookup returns a non-empty
	 * map.
	 */
	private static Map<String, AssemblyParameters>			oAssemblyParamsMap = null;
	/**
	 * Same number as the last argument of the second DependentRuleInfo entry below.
	 */
	private       	static final  int  pzChecksum 				= 184078038;
	/**
	 * Cleared only when assembly lookup throws IllegalStateException. After that, every execute
	 * call throws.
	 */
	private 		static boolean pz_isValidAssembly = true;
	// Member variables
	private java.util.Map mParentStreamProperties = null;
	protected String pz_CurrentRuleKey;

	// Runtime context access
	private com.lanritec.belvarex.pub.runtime.IControlRuntimeUtilities controlRuntimeUtilities = null;

	/**
	 * cleanForReuse runs before tools is read on the next lines. Assembly parameters are
	 * initialised from the constructor so that a failed lookup is recorded before execute can run.
	 */
	public ra_stream_pzencryptappswitch_e7f1bfb1dead2f0babd3cec1ae8c4a45(PegaAPI aContext) {
		cleanForReuse(aContext);
		this.controlRuntimeUtilities = this.tools.getControlUtilities();
		initAssemblyParameters(tools);
	}

	/**
	 * Returns a copy, so callers can add or remove entries without touching the shared static map.
	 */
	public static  Map<String,AssemblyParameters> getAssemblyParametersMap(final StreamBuilderToolKit tools){
		initAssemblyParameters(tools);
		Map<String,AssemblyParameters> clone = new HashMap<String,AssemblyParameters>();
		clone.putAll(oAssemblyParamsMap);
		return clone;
	}

	/**
	 * Rebuilds the map only while it is null or empty, so an empty result leads to a retry on the
	 * next call. After a non-empty result, both input maps are released. An IllegalStateException
	 * is swallowed here and surfaces later as the exception thrown by execute.
	 */
	public static void initAssemblyParameters(final StreamBuilderToolKit tools){
		try{
			if(oAssemblyParamsMap == null || oAssemblyParamsMap.isEmpty()){
				oAssemblyParamsMap = tools.getControlUtilities().getAssemblyParamsMap(oControlPathsMap,tools,oCellRuntimeParamsMap, pxUniqueStreamHash);
				if(oAssemblyParamsMap!=null && !oAssemblyParamsMap.isEmpty()){
					oControlPathsMap = null;
					oCellRuntimeParamsMap = null;
				}
			}
		}catch (IllegalStateException e){
			pz_isValidAssembly = false;
		}
	}

	public boolean isAllowedInWeb(){ return true;}

	// Stream content
	private static String pxUniqueStreamHash = "4e79a2cfea33b146210366a259690956d9e481ea";

	/**
	 * Stays false until execute sets it from hasNonTemplateMethod, which returns true.
	 */
	private boolean pxIsNonTemplateStream = false;

	/**
	 * Zero means no templating status has been captured yet in the current execute call.
	 */
	private char previousTemplatingStatus = 0;

    /**
     * The outer try makes sure finishStream, page-context release and request return happen on
     * every path, including the early return when the section cannot be processed. Errors from the
     * inner block are already wrapped in PRRuntimeException and reach handleError here.
     */
    public void execute() {
		if(!pz_isValidAssembly){
			throw new PRRuntimeException("Invalid Section Assembly ");
		}
		//this is fresh startig of session so mark this status as initial templating status
		previousTemplatingStatus = 0;

		pzAuto.beginStream(pega);
		initRequiredPages();

		// The page context, writer and session must be in place before performStream, because
		// performStream prints through out.
		pageContext = pega.getJSPFactory().getPageContext(mHttpServlet, request, mStreamResponse, null, true, 0, true);
		application = pageContext.getServletContext();
		out = pageContext.getOut();
		session = pageContext.getSession();

		mStreamResponse.setContentType("text/html;charset=UTF-8");


	       try {

			 // set the unique stream identifier
			pxUniqueStreamHash = "4e79a2cfea33b146210366a259690956d9e481ea";
	        
			 // Every push below is matched by popSection, either on the early-return path or in
			 // the inner finally block.
			 pzAuto.getUIComponentRuntime().getRuntimeContextTree().pushSection("pzEncryptAppSwitch", pxUniqueStreamHash);

			 pxIsNonTemplateStream = hasNonTemplateMethod();
			  /* Save the section unique stream identifier with the context tree */
			 pzAuto.getUIComponentRuntime().getRuntimeContextTree().saveValue("pxUniqueStreamHash", pxUniqueStreamHash);


			// The id hash+"_1" matches the one given to beginNonTemplateComponent below, so the
			// check and the component refer to the same unit.
			if (!pzAuto.getUIComponentRuntime().getRuntimeContextTree().canProcessSection(pxIsNonTemplateStream, true, pxUniqueStreamHash+"_1",false)) {
			  pzAuto.getUIComponentRuntime().getRuntimeContextTree().popSection();
			  return;
			}


			// Always true here because of the reset above. The captured status is restored by
			// resetTemplatingUIStatus in the inner finally.
			if (previousTemplatingStatus == 0) {
				previousTemplatingStatus = pzAuto.getUIComponentRuntime().getTemplatingUIStatus();
			}

			// Saves the value from hasNonTemplateMethod before the field is forced to true on the
			// next step.
			pzAuto.getUIComponentRuntime().getRuntimeContextTree().saveValue("pxIsNonTemplateStream", String.valueOf(pxIsNonTemplateStream));

			pxIsNonTemplateStream = true;

			pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginNonTemplateComponent(pxUniqueStreamHash+"_1");


			// Previous rule key, base class and property definitions are saved so the inner
			// finally can restore them for any enclosing stream.
			String  prevRuleKey   = pz_CurrentRuleKey;
			pz_CurrentRuleKey = "RULE-HTML-SECTION @BASECLASS PZENCRYPTAPPSWITCH #20200609T062151.269 GMT";
			String  prevClass     = mStreamResponse.getJspBaseClass();
			mStreamResponse.setJspBaseClass("Rule-HTML-Section");
			Map     prevPropDefs  = mStreamResponse.getPropertyDefinitions();
			mStreamResponse.setPropertyDefinitions(oPropDefinitions);
			// Only the first run looks up the parent properties. A null result becomes an empty
			// map, so the null check does not repeat on later calls.
			if (mParentStreamProperties == null) {
				mParentStreamProperties = pega.getStreamProperties();
				if (mParentStreamProperties == null) {
					mParentStreamProperties = java.util.Collections.EMPTY_MAP;
				}
			}
			pega.setStreamProperties(oStreamProperties);

			try {
				// A false prolog returns at once, but the finally below still restores state, ends
				// the component and pops the section.
				if(!pega.streamProlog(oTraceInfo)) {
					return;
				}
				// performStream runs only when no invoked method was dispatched instead.
				if(!pzDispatchToInvokedMethod()) {

					performStream();

				}
			} catch (Throwable thr) {
				pzSection.abortComponent();
				oLog.error(pzAuto.getException().getSectionMsg(), thr);
				throw new PRRuntimeException(pzAuto.getException().getSectionMsg() + " : " + thr.getMessage(), thr);
			} finally {
				// Reset stream properties to whatever they were prior to this stream
				mStreamResponse.setPropertyDefinitions(prevPropDefs);
				mStreamResponse.setJspBaseClass(prevClass);
				pz_CurrentRuleKey = prevRuleKey;

				// The epilog runs before the context-tree cleanup, and the templating status is
				// reset last.
				pega.streamEpilog(oTraceInfo, false);

				pzAuto.getUIComponentRuntime().getRuntimeContextTree().endNonTemplateComponent();
				pzAuto.getUIComponentRuntime().getRuntimeContextTree().popSection();


				pzAuto.getUIComponentRuntime().resetTemplatingUIStatus(previousTemplatingStatus);
			}
		}
		catch(Throwable ex) {
			handleError(ex);
		} finally {
			pzAuto.finishStream();



			// The page context is released only when a JSP factory is still available.
			if (pega.getJSPFactory() != null) {

                pega.getJSPFactory().releasePageContext(pageContext);
			}

			pega.returnHTTPServletRequest(request);
		}
	}




	public void fuaInit(){
	}

	public void fuaDestroy(){
	}

	/**
	 * Rule dependencies, returned as-is by getUsedRules.
	 */
	private  final static String[]         oDependencies            = {"Rule-Obj-Activity:PZASSEMBLEPREPROCESS",
	                                                                      	"Rule-HTML-Section:PZENCRYPTAPPSWITCH"};

	public String[]  getUsedRules(){
		return oDependencies;
	}


	/**
	 * One entry per dependency in oDependencies, in the same order.
	 */
	private final static com.lanritec.belvarex.priv.generator.DependentRuleInfo[] oDependentRuleInfos  = { 
		new com.lanritec.belvarex.priv.generator.DependentRuleInfo("PZASSEMBLEPREPROCESS","Rule-Obj-Activity","RULE-HTML-SECTION",true,"Rule-HTML-Section","Pega-UIEngine","08-03-01","RULE-OBJ-ACTIVITY RULE-HTML-SECTION PZASSEMBLEPREPROCESS #20190207T102426.651 GMT","!PZASSEMBLEPREPROCESS", true, false,"ABSOLUTE_IS_NOT_PRIMARY",1)
		,new com.lanritec.belvarex.priv.generator.DependentRuleInfo("PZENCRYPTAPPSWITCH","Rule-HTML-Section","@BASECLASS",false,"","Pega-EndUserUI","08-05-01","RULE-HTML-SECTION @BASECLASS PZENCRYPTAPPSWITCH #20200609T062151.269 GMT","!PZENCRYPTAPPSWITCH", true, false,"ABSOLUTE_ULTIMATE_STEP_PAGE",184078038)
	};

	public com.lanritec.belvarex.priv.generator.DependentRuleInfo[] getDependentRuleInfos() {
		return oDependentRuleInfos;
	}

	public static String getFUAContentHash() { return "ab0e5f7f63a3b9669ac5a00e7556676c"; }
	public  String getDefinitionAppliesToClass(){
		return "@baseclass";
	}

	public String getAspect(){
	 return "Stream";
	}

	/**
	 * Writes the script tag through tools and the two encrypted values through out. Both calls
	 * pass the "Thread" argument. The first value is placed inside double quotes and the second
	 * inside single quotes.
	 */
	private void performStream() throws Throwable { 

tools.appendString("<script> ");
String ret = "pyActivity=Code-Pega-Requestor.pzProcessApplicationSwitch";
tools.appendString(" ");
String encryptedAction = encryptUrlActionFirst(tools, "Thread", ret);

tools.appendString(" pega.d.encryptedAppSwitch = \"");
out.print(encryptedAction);
tools.appendString("\"; pega.d.encryptedAppSwitchLocation = '");
out.print(encryptUrlActionSecond(tools, "Thread", "pyActivity%3DData-Portal.ShowDesktop"));
tools.appendString("'; </script>");

	}

	/**
	 * Null is installed as the property definitions while this section streams, and the previous
	 * value is restored afterwards.
	 */
	private static final Map oPropDefinitions = null;
	/**
	 * Filled once in the static block and installed through setStreamProperties during each
	 * execute.
	 */
	private static final java.util.Map oStreamProperties  = new java.util.HashMap();
	static {
		oStreamProperties.put("pyRuleAvailable", "Final");
		oStreamProperties.put("pyCircumstanceDateProp", "");
		oStreamProperties.put("pyCircumstanceVal", "");
		oStreamProperties.put("pyMethodStatus", "Internal");
		oStreamProperties.put("pyClassName", "@baseclass");
		oStreamProperties.put("pyCircumstanceProp", "");
		oStreamProperties.put("pzInsKey", "RULE-HTML-SECTION @BASECLASS PZENCRYPTAPPSWITCH #20200609T062151.269 GMT");
		oStreamProperties.put("pxObjClass", "Rule-HTML-Section");
		oStreamProperties.put("pyCircumstanceDate", "");
		oStreamProperties.put("pyRuleEnds", "");
		oStreamProperties.put("pyRuleStarts", "");
		oStreamProperties.put("pyJavaGenerateAPIVersion", "04-02");
		oStreamProperties.put("pyXMLType", "");
		oStreamProperties.put("pyRuleSet", "Pega-EndUserUI");
		oStreamProperties.put("pyCorrType", "");
		oStreamProperties.put("pyStreamName", "pzEncryptAppSwitch");
		oStreamProperties.put("pyRuleSetVersion", "08-05-01");
	}
	static private final com.lanritec.belvarex.priv.tracer.RuleTraceInfo oTraceInfo  = new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-HTML-SECTION @BASECLASS PZENCRYPTAPPSWITCH #20200609T062151.269 GMT","@baseclass pzEncryptAppSwitch", "Pega-EndUserUI", "08-05-01", "20200609T062151.269 GMT");


	/**
	 * Because this returns true, pxIsNonTemplateStream is true both when it is saved and when the
	 * section is checked.
	 */
	private boolean hasNonTemplateMethod(){
		return true;
	}


	public com.lanritec.belvarex.priv.tracer.RuleTraceInfo getTraceInfoForUnqualifiedVersion() { return oTraceInfo; }
	public static String[] getRuleSetForUnqualifiedVersion() { return new String[] { oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion() }; }


private boolean hasNonTemplateComponent(){ 
	return true;
}


/**
 * Signature of the target function: a String result from a PublicAPI and two Strings.
 */
private static final java.lang.invoke.MethodType encryptUrlActionFirst$type0() {

    return java.lang.invoke.MethodType.methodType(String.class, 
       com.lanritec.belvarex.pub.runtime.PublicAPI.class,String.class,String.class);
}

/**
 * Bootstrap signature: a Lookup, a name, a MethodType and trailing arguments, returning a
 * CallSite.
 */
private static final java.lang.invoke.MethodType encryptUrlActionFirst$type1() {

    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, 
       java.lang.invoke.MethodHandles.Lookup.class,String.class,java.lang.invoke.MethodType.class,Object[].class);
}

/**
 * Cell 1 holds the bootstrap handle and is shared with encryptUrlActionSecond$lookup. Whichever
 * method resolves it first fills the cell for both. A failed lookup is cached as an error, so get
 * rethrows it on every later call.
 */
private static final java.lang.invoke.MethodHandle encryptUrlActionFirst$lookup() {

    Linkage<java.lang.invoke.MethodHandle> cell = (Linkage<java.lang.invoke.MethodHandle>)Linkage.cells.get(1);
    if (cell == null)
        try {
            cell = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler.class, "linkFunction", encryptUrlActionFirst$type1()), null);
        } catch(ReflectiveOperationException ex) { 
            cell = Linkage.keep(1, null, Linkage.failure(ex));
        } catch(LinkageError ex) {
            cell = Linkage.keep(1, null, ex);
        }

    return cell.get();
}

/**
 * The call site is bound once in cell 0 and reused afterwards. A LinkageError during binding is
 * cached too, so every later call rethrows it instead of binding again. invokeExact needs the
 * exact casts below to match encryptUrlActionFirst$type0.
 */
private static final String encryptUrlActionFirst(
    com.lanritec.belvarex.pub.runtime.PublicAPI         context__1,
    String tp,
    String aespec) {

    Linkage<java.lang.invoke.CallSite> cell = (Linkage<java.lang.invoke.CallSite>)Linkage.cells.get(0);
    if (cell == null)
        try {
            cell = Linkage.keep(0, Linkage.site(encryptUrlActionFirst$lookup(), java.lang.invoke.MethodHandles.lookup(), "pzEncryptURLActionString", encryptUrlActionFirst$type0(), "pega_rules_utilities", "pzEncryptURLActionString--(PublicAPI,String,String)"), null);
        } catch(LinkageError ex) {
            cell = Linkage.keep(0, null, ex);
        }

    try {
        return (String)cell.get().getTarget().invokeExact((com.lanritec.belvarex.pub.runtime.PublicAPI)context__1, (String)tp, (String)aespec);
    } catch(Throwable throwable) {
        // pass rethrows the original throwable unchanged, checked or not, instead of wrapping it.
        throw Linkage.pass(throwable);
    }
}

private static final java.lang.invoke.MethodType encryptUrlActionSecond$type0() {

    return java.lang.invoke.MethodType.methodType(String.class, 
       com.lanritec.belvarex.pub.runtime.PublicAPI.class,String.class,String.class);
}

private static final java.lang.invoke.MethodType encryptUrlActionSecond$type1() {

    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, 
       java.lang.invoke.MethodHandles.Lookup.class,String.class,java.lang.invoke.MethodType.class,Object[].class);
}

/**
 * Same cell and handle as encryptUrlActionFirst$lookup, so one resolution serves both call sites.
 */
private static final java.lang.invoke.MethodHandle encryptUrlActionSecond$lookup() {

    Linkage<java.lang.invoke.MethodHandle> cell = (Linkage<java.lang.invoke.MethodHandle>)Linkage.cells.get(1);
    if (cell == null)
        try {
            cell = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler.class, "linkFunction", encryptUrlActionSecond$type1()), null);
        } catch(ReflectiveOperationException ex) { 
            cell = Linkage.keep(1, null, Linkage.failure(ex));
        } catch(LinkageError ex) {
            cell = Linkage.keep(1, null, ex);
        }

    return cell.get();
}

/**
 * Binds its own call site in cell 2, separate from cell 0, with the same function name and
 * signature. Binding failures are cached in the same way.
 */
private static final String encryptUrlActionSecond(
    com.lanritec.belvarex.pub.runtime.PublicAPI         context__1,
    String tp,
    String aespec) {

    Linkage<java.lang.invoke.CallSite> cell = (Linkage<java.lang.invoke.CallSite>)Linkage.cells.get(2);
    if (cell == null)
        try {
            cell = Linkage.keep(2, Linkage.site(encryptUrlActionSecond$lookup(), java.lang.invoke.MethodHandles.lookup(), "pzEncryptURLActionString", encryptUrlActionSecond$type0(), "pega_rules_utilities", "pzEncryptURLActionString--(PublicAPI,String,String)"), null);
        } catch(LinkageError ex) {
            cell = Linkage.keep(2, null, ex);
        }

    try {
        return (String)cell.get().getTarget().invokeExact((com.lanritec.belvarex.pub.runtime.PublicAPI)context__1, (String)tp, (String)aespec);
    } catch(Throwable throwable) {
        throw Linkage.pass(throwable);
    }
}

/**
 * Each cell holds either a value or a LinkageError. Indexes are 0 for the first call site, 1 for
 * the shared bootstrap handle and 2 for the second call site.
 */
private static final class Linkage<T extends Object> {


private static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage<?>> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(3);

private final java.lang.Object value;

private final LinkageError error;

private Linkage(java.lang.Object v, LinkageError err) {

    this.value = v;
    this.error = err; 
}

/**
 * compareAndSet keeps only the first Linkage stored at an index. A thread that loses the race
 * reads back and returns the winner's entry, so all threads see one result.
 */
private static final <T extends Object> Linkage<T> keep(int ix, java.lang.Object v, LinkageError err) {

    cells.compareAndSet(ix, null, new Linkage<T>(v, err));
    return (Linkage<T>)cells.get(ix);
}

private final T get() {

    if (error != null)
        throw error;

    return (T)value;
}

/**
 * arguments[0] and [1] are the bootstrap handle's leading arguments and arguments[2] is the
 * expected MethodType. The result must be a CallSite whose target type equals that MethodType.
 * Errors pass through, and any other throwable is wrapped in BootstrapMethodError.
 */
private static final java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {

    try {
        java.lang.Object ret = bootstrap.invokeWithArguments(arguments);
        if (!(ret instanceof java.lang.invoke.CallSite))
            throw new java.lang.ClassCastException();

        if (!((java.lang.invoke.CallSite)ret).getTarget().type().equals(arguments[2]))
            throw new java.lang.invoke.WrongMethodTypeException();

        return ret;
    } catch(Error ex) {
        throw ex;
    } catch(Throwable throwable) {
        throw new java.lang.BootstrapMethodError(throwable);
    }
}

/**
 * The bootstrap handle must take at least two parameters with a Lookup first. Its result is passed
 * through an identity handle for the class in arguments[2], which casts it to that type.
 */
private static final java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {

    try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
            throw new java.lang.BootstrapMethodError();

        return java.lang.invoke.MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
    } catch(Error ex) {
        throw ex;
    } catch(Throwable throwable) {
        throw new java.lang.BootstrapMethodError(throwable);
    }
}

/**
 * Uses a LinkageError cause directly if there is one. Otherwise it maps the exception type to the
 * matching error, for example NoSuchMethodException to NoSuchMethodError, and falls back to
 * IncompatibleClassChangeError.
 */
private static final LinkageError failure(ReflectiveOperationException ex) {

    if (ex.getCause() instanceof LinkageError)
        return (LinkageError)ex.getCause();

    LinkageError ret = new IncompatibleClassChangeError(ex.getMessage());
    if (ex instanceof IllegalAccessException)
        ret = new IllegalAccessError(ex.getMessage());

    if (ex instanceof NoSuchMethodException)
        ret = new NoSuchMethodError(ex.getMessage());

    if (ex instanceof NoSuchFieldException)
        ret = new NoSuchFieldError(ex.getMessage());

    ret.initCause((ex.getCause() == null) ? ex : ex.getCause());
    return ret;
}

/**
 * The unchecked cast to T lets any throwable be rethrown without being declared. The
 * RuntimeException return type only lets callers write throw pass(t).
 */
private static final <T extends Throwable> RuntimeException pass(Throwable t) throws T {

    throw (T)t;
}
}

} // end of stream ra_stream_pzencryptappswitch_e7f1bfb1dead2f0babd3cec1ae8c4a45
