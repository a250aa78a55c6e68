/*
 * Renders a section whose only output is an inline script that reports a component list and the
 * page origin to a service URL, and writes nothing when that URL is blank. execute checks the
 * static validity flag and opens the JSP page context and writer. It then pushes the section onto
 * the runtime context tree and swaps in this section's rule key, base class, property definitions
 * and stream properties. Next it runs performStream_1 between streamProlog and streamEpilog,
 * restoring the swapped values in finally blocks. Assembly parameters are resolved into a shared
 * static map, and the service URL comes from a lazily linked call site cached in the nested
 * Linkage cells.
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
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.StreamBuilder;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.runtime.WebAllowable;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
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

public class ra_stream_pzsynctoinfinityhook_00c67ed4ae6696c8d4e658ed56f6c983 extends StreamBuilderSection implements StreamBuilder, FUASupport, FUAReusable, WebAllowable {

	/**
	 * Filled by the static block before any instance exists; execute logs wrapped rendering
	 * failures through it.
	 */
	private static final LogHelper oLog;
	static {
		oLog = new LogHelper(
				"Rule_HTML_Section.pzSyncToInfinityHook.Data_Portal_PegaExpress.Stream");
	}

	/**
	 * Together with oControlPathsMap, passed to getAssemblyParamsMap; both are set to null once a
	 * non-empty parameter map comes back.
	 */
	private static Map<String, String[]> oCellRuntimeParamsMap = new HashMap();
	private static Map<String, String> oControlPathsMap = new HashMap();
	private static final int pzChecksum = 1326359125;
	/**
	 * Set to false when initAssemblyParameters catches IllegalStateException; nothing here sets it
	 * back, so every later execute throws before writing output.
	 */
	private static boolean pz_isValidAssembly = true;
	/**
	 * Read from pega only while null; an empty map is stored when pega returns null, so the lookup
	 * is not repeated.
	 */
	private Map mParentStreamProperties = null;
	protected String pz_CurrentRuleKey;
	private IControlRuntimeUtilities controlRuntimeUtilities = null;
	/**
	 * Stays null until the first resolution; getAssemblyParametersMap hands out copies rather than
	 * this map.
	 */
	private static Map<String, AssemblyParameters> oAssemblyParamsMap = null;

	public ra_stream_pzsynctoinfinityhook_00c67ed4ae6696c8d4e658ed56f6c983(
			PegaAPI stup) {
		// cleanForReuse runs first because it prepares tools, which the next two lines read.
		cleanForReuse(stup);
		this.controlRuntimeUtilities = this.tools.getControlUtilities();
		this.initAssemblyParameters(this.tools);
	}

	public static Map<String, AssemblyParameters> getAssemblyParametersMap(
			StreamBuilderToolKit tools) {
		initAssemblyParameters(tools);
		// A fresh HashMap is returned, so callers can change it without altering the shared static
		// map.
		Map<String, AssemblyParameters> clone = new HashMap();
		clone.putAll(oAssemblyParamsMap);
		return clone;
	}

	public static void initAssemblyParameters(StreamBuilderToolKit tools) {
		try {
			// Resolution is retried while the map is null or empty; an empty result keeps the
			// input maps for the next try.
			if (oAssemblyParamsMap == null || oAssemblyParamsMap.isEmpty()) {
				oAssemblyParamsMap = tools
						.getControlUtilities()
						.getAssemblyParamsMap(oControlPathsMap, tools,
								oCellRuntimeParamsMap, pxUniqueStreamHash);
				if (oAssemblyParamsMap != null
						&& !oAssemblyParamsMap.isEmpty()) {
					oControlPathsMap = null;
					oCellRuntimeParamsMap = null;
				}
			}
		} catch (IllegalStateException e) {
			// The failure is recorded in the flag instead of propagating, so construction still
			// completes.
			pz_isValidAssembly = false;
		}

	}

	public boolean isAllowedInWeb() {
		return true;
	}

	/**
	 * Pushed with the section name; with "_1" appended it becomes the key for canProcessSection
	 * and the non-template component.
	 */
	private static String pxUniqueStreamHash = "67b13f0a55a453751328f40052d220730545f17f";
	private boolean pxIsNonTemplateStream = false;

	/**
	 * Zero means not yet captured. execute resets it, then stores the current templating status so
	 * the inner finally can restore it.
	 */
	private char previousTemplatingStatus = 0;

	public void execute() {


		if (!pz_isValidAssembly) {
			throw new PRRuntimeException("Invalid Section Assembly ");
		} else {
			this.previousTemplatingStatus = 0;
			// Paired with finishStream in the outer finally, which also runs after the early
			// return below.
			this.pzAuto.beginStream(this.pega);
			this.initRequiredPages();
			// Released in the outer finally, but only while the JSP factory is still non-null.
			this.pageContext = this.pega.getJSPFactory().getPageContext(
					this.mHttpServlet, this.request, this.mStreamResponse,
					(String) null, true, 0, true);
			this.application = this.pageContext.getServletContext();
			this.out = this.pageContext.getOut();
			this.session = this.pageContext.getSession();
			this.mStreamResponse.setContentType("text/html;charset=UTF-8");

			try {
				this.pxUniqueStreamHash = "67b13f0a55a453751328f40052d220730545f17f";
				this.pzAuto
						.getUIComponentRuntime()
						.getRuntimeContextTree()
						.pushSection("pzSyncToInfinityHook",
								this.pxUniqueStreamHash);
				this.pxIsNonTemplateStream = this.hasNonTemplateMethod_1();
				this.pzAuto
						.getUIComponentRuntime()
						.getRuntimeContextTree()
						.saveValue("pxUniqueStreamHash", this.pxUniqueStreamHash);
				// When the tree declines the section, the pushed section is popped and execute
				// returns before any state is swapped.
				if (!this.pzAuto
						.getUIComponentRuntime()
						.getRuntimeContextTree()
						.canProcessSection(this.pxIsNonTemplateStream, true,
								this.pxUniqueStreamHash + "_1", false)) {
					this.pzAuto.getUIComponentRuntime().getRuntimeContextTree()
							.popSection();
					return;
				}

				if (this.previousTemplatingStatus == 0) {
					this.previousTemplatingStatus = this.pzAuto
							.getUIComponentRuntime().getTemplatingUIStatus();
				}

				this.pzAuto
						.getUIComponentRuntime()
						.getRuntimeContextTree()
						.saveValue("pxIsNonTemplateStream",
								String.valueOf(this.pxIsNonTemplateStream));
				// The saved string was taken before this assignment; hasNonTemplateMethod_1
				// returns true, so both values are true here.
				this.pxIsNonTemplateStream = true;
				this.pzAuto
						.getUIComponentRuntime()
						.getRuntimeContextTree()
						.beginNonTemplateComponent(this.pxUniqueStreamHash
								+ "_1");

				// Rule key, base class and property definitions are saved and then replaced; the
				// inner finally restores each one, so an enclosing stream gets its values back.
				String oRuleKey = this.pz_CurrentRuleKey;
				this.pz_CurrentRuleKey = "RULE-HTML-SECTION DATA-PORTAL PZSYNCTOINFINITYHOOK #20200821T100558.039 GMT";
				String oRuleClass = this.mStreamResponse.getJspBaseClass();
				this.mStreamResponse.setJspBaseClass("Rule-HTML-Section");
				Map oProps = this.mStreamResponse.getPropertyDefinitions();
				this.mStreamResponse.setPropertyDefinitions(oPropDefinitions_1);
				if (this.mParentStreamProperties == null) {
					this.mParentStreamProperties = this.pega
							.getStreamProperties();
					if (this.mParentStreamProperties == null) {
						this.mParentStreamProperties = Collections.EMPTY_MAP;
					}
				}

				this.pega.setStreamProperties(oStreamProperties_1);

				try {
					// Output happens only when streamProlog returns true and
					// pzDispatchToInvokedMethod returns false; streamEpilog runs in the finally
					// block either way.
					if (this.pega.streamProlog(oTraceInfo_0)) {
						if (this.pzDispatchToInvokedMethod()) {
							;
						} else {
							this.performStream_1();
						}
					}
				} catch (Throwable thr) {
					// The component is aborted before the failure is logged and rethrown with the
					// section message; the outer catch then passes the wrapped exception to
					// handleError.
					this.pzSection.abortComponent();
					oLog.error(this.pzAuto.getException().getSectionMsg(),
							thr);
					throw new PRRuntimeException(this.pzAuto.getException()
							.getSectionMsg()
							+ " : " + thr.getMessage(), thr);
				} finally {
					this.mStreamResponse.setPropertyDefinitions(oProps);
					this.mStreamResponse.setJspBaseClass(oRuleClass);
					this.pz_CurrentRuleKey = oRuleKey;
					this.pega.streamEpilog(oTraceInfo_0, false);
					this.pzAuto.getUIComponentRuntime().getRuntimeContextTree()
							.endNonTemplateComponent();
					this.pzAuto.getUIComponentRuntime().getRuntimeContextTree()
							.popSection();
					// Restores the status captured above; if canProcessSection declined earlier,
					// this finally is never entered.
					this.pzAuto.getUIComponentRuntime().resetTemplatingUIStatus(
							this.previousTemplatingStatus);
				}
			} catch (Throwable ex) {
				this.handleError(ex);
			} finally {
				this.pzAuto.finishStream();
				if (this.pega.getJSPFactory() != null) {
					this.pega.getJSPFactory().releasePageContext(
							this.pageContext);
				}

				// Runs on every path, including the early return and after handleError.
				this.pega.returnHTTPServletRequest(this.request);
			}
		}
	}

	public void fuaInit() {
	}

	public void fuaDestroy() {
	}

	/**
	 * Rule keys that this stream reports through getUsedRules.
	 */
	private static final String[] oDependencies = {
			"Rule-Obj-Activity:PZASSEMBLEPREPROCESS",
			"Rule-HTML-Section:PZSYNCTOINFINITYHOOK" };

	public String[] getUsedRules() {
		return oDependencies;
	}

	/**
	 * One entry per dependency; the second describes this section itself and carries the same
	 * number as pzChecksum.
	 */
	private static final DependentRuleInfo[] oDependentRuleInfos = {
			new DependentRuleInfo(
					"PZASSEMBLEPREPROCESS",
					"Rule-Obj-Activity",
					"RULE-HTML-SECTION",
					true,
					"Rule-HTML-Section",
					"Pega-UIEngine",
					"08-03-01",
					"RULE-OBJ-ACTIVITY RULE-HTML-SECTION PZASSEMBLEPREPROCESS #20190207T102426.651 GMT",
					"!PZASSEMBLEPREPROCESS", true, false,
					"ABSOLUTE_IS_NOT_PRIMARY", 1),
			new DependentRuleInfo(
					"PZSYNCTOINFINITYHOOK",
					"Rule-HTML-Section",
					"DATA-PORTAL",
					false,
					"",
					"Pega-Desktop",
					"08-05-02",
					"RULE-HTML-SECTION DATA-PORTAL PZSYNCTOINFINITYHOOK #20200821T100558.039 GMT",
					"!PZSYNCTOINFINITYHOOK", true, false,
					"ABSOLUTE_ULTIMATE_STEP_PAGE", 1326359125) };

	public DependentRuleInfo[] getDependentRuleInfos() {
		return oDependentRuleInfos;
	}

	public static String getFUAContentHash() {
		return "6df44b9fc8bb72e1d42b83143d608e81";
	}

	public String getDefinitionAppliesToClass() {
		return "Data-Portal";
	}

	public String getAspect() {
		return "Stream";
	}

	private void performStream_1() throws Throwable {
		// Emits a script that notifies the C11N service of the UI components
    	String sC11NSvcURL = getC11nServiceUrl();
    	String sCtxPath = "";
    	// Nothing is written when the URL is blank or the literal text "null"; the section then
    	// renders empty.
    	if (!StringUtils.isBlank(sC11NSvcURL) && sC11NSvcURL != null && !sC11NSvcURL.equals("null"))
    	{
	    	String sCompParam = "";
	    	// If doActivity throws, both sCompParam and sCtxPath stay ""; if only the context-path
	    	// read throws, sCompParam keeps the activity's "queryParam".
	    	try {
				HashStringMap hsm = new HashStringMap();
				hsm.putString("pyClassName", "Rule-UI-Component");
				hsm.putString("pyActivityName", "pzBrowseAllRuleUIComponentInstance");
				ParameterPage outPage = new ParameterPage();
				tools.doActivity(hsm, tools.getPrimaryPage(), outPage);
				sCompParam = outPage.getString("queryParam");
				
				sCtxPath = tools.getRequestor().getRequestorPage().getString("pxReqContextPath");
	    	} catch (Exception e){}
	    	
	    	// Script text goes through tools.appendString while the values go through out.print.
	    	// With sCtxPath "", the test if('') is false, so origin stays window.location.origin.
	    	tools.appendString(" <script> (function () { /** Don't execute this module in test environment **/ if (navigator.webdriver) { return; } try { let origin = window.location.origin; if('");
	    	out.print(sCtxPath);
	    	tools.appendString("'){ origin += '");
	    	out.print(sCtxPath);
	    	tools.appendString("'; } fetch(\"");
	    	out.print(sC11NSvcURL);
	    	// The service URL is joined to "synctoinfinity" with no separator, so any slash must
	    	// already be part of sC11NSvcURL.
	    	tools.appendString("synctoinfinity?componentlist=");
	    	out.print(sCompParam.toString());
	    	// The script returns early under navigator.webdriver, sends credentials in no-cors
	    	// mode, and ignores both fetch and script errors.
	    	tools.appendString("&origin=\"+origin, { credentials: \"include\", mode: \"no-cors\", headers: { \"Content-Type\": \"application/x-www-form-urlencoded\", } } ).catch(function (error) { }); } catch (e) { } })(); </script> ");
    	}

	}

	/**
	 * The property definitions are null while this section renders; the inner finally puts the
	 * caller's definitions back.
	 */
	private static final Map oPropDefinitions_1 = null;
	private static final Map oStreamProperties_1 = new HashMap();

	private boolean hasNonTemplateMethod_1() {
		return true;
	}

	public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
		return oTraceInfo_0;
	}

	/**
	 * Pairs the rule set name and version taken from oTraceInfo_0.
	 */
	public static String[] getRuleSetForUnqualifiedVersion() {
		return new String[] { oTraceInfo_0.getRuleSetName(),
				oTraceInfo_0.getRuleSetVersion() };
	}

	private boolean hasNonTemplateComponent() {
		return true;
	}

    /**
     * Cell 1 holds the bootstrap handle. A reflective failure is turned into a LinkageError by
     * failure and cached, so later calls throw that error without another lookup.
     */
    private static MethodHandle linkageBootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, 
                    MethodHandles.lookup().findStatic(
                        IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
            } catch (ReflectiveOperationException thrown) {
                linked = Linkage.keep(1, null, Linkage.failure(thrown));
            } catch (LinkageError thrown) {
                linked = Linkage.keep(1, null, thrown);
            }
        }
        return (MethodHandle)linked.get();
    }
    /**
     * The shape is (Lookup, String, MethodType, Object[]) returning CallSite, the form that
     * findStatic must match on linkFunction.
     */
    private static MethodType linkFunctionType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(CallSite.class, parameters);
    }
    /**
     * Takes no arguments and returns String; site checks the linked target against exactly this
     * type.
     */
    private static MethodType stringNoArgType() {
        Class<?>[] parameters = {  };
        return MethodType.methodType(String.class, parameters);
    }

    private static String getC11nServiceUrl() {
        // Cell 0 holds the call site. site hands the bootstrap the lookup, name and type, then the
        // two trailing strings.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, 
                    Linkage.site(linkageBootstrapHandle(), MethodHandles.lookup(), "pyGetC11NSvcURL", stringNoArgType(), "pega_rules_utilities", "pyGetC11NSvcURL--()"), null);
            } catch (LinkageError thrown) {
                linked = Linkage.keep(0, null, thrown);
            }
        }
        try {
            // invokeExact needs the target type to be exactly ()String, which site already
            // verified at link time.
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, including checked ones, instead of
            // wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites, cached per cell together with any linkage failure
    private static final class Linkage {
        /**
         * Two cells: index 0 for the service-URL call site, index 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first stored Linkage survives; a thread that loses the race gets the
            // winner's entry, so all callers share one outcome.
            Linkage.cells.compareAndSet(cell, (Linkage)null, new Linkage(value, error));
            return (Linkage)Linkage.cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown on each access instead of linking again.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters, the first a Lookup; the result
                // is then adapted by an identity handle for the class in arguments[2].
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is. Otherwise the exception is mapped, for
            // example NoSuchMethodException to NoSuchMethodError, with
            // IncompatibleClassChangeError as the default.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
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

                // The cause becomes the original exception's cause, or the exception itself when
                // it has none.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * T is inferred as an unchecked type at the call site, so checked throwables escape; the
         * declared return type lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

	private static final RuleTraceInfo oTraceInfo_0;

	static {
		// These entries fill the map declared earlier, which setStreamProperties receives during
		// execute.
		oStreamProperties_1.put("pyRuleAvailable", "Final");
		oStreamProperties_1.put("pyCircumstanceDateProp", "");
		oStreamProperties_1.put("pyCircumstanceVal", "");
		oStreamProperties_1.put("pyMethodStatus", "Internal");
		oStreamProperties_1.put("pyClassName", "Data-Portal");
		oStreamProperties_1.put("pyCircumstanceProp", "");
		oStreamProperties_1
				.put("pzInsKey",
						"RULE-HTML-SECTION DATA-PORTAL PZSYNCTOINFINITYHOOK #20200821T100558.039 GMT");
		oStreamProperties_1.put("pxObjClass", "Rule-HTML-Section");
		oStreamProperties_1.put("pyCircumstanceDate", "");
		oStreamProperties_1.put("pyRuleEnds", "");
		oStreamProperties_1.put("pyRuleStarts", "");
		oStreamProperties_1.put("pyJavaGenerateAPIVersion", "04-02");
		oStreamProperties_1.put("pyXMLType", "");
		oStreamProperties_1.put("pyRuleSet", "Pega-Desktop");
		oStreamProperties_1.put("pyCorrType", "");
		oStreamProperties_1.put("pyStreamName", "pzSyncToInfinityHook");
		oStreamProperties_1.put("pyRuleSetVersion", "08-05-02");

		// Supplies the prolog, epilog and rule-set lookups with this section's key, name, rule set
		// and version.
		oTraceInfo_0 = new RuleTraceInfo(
				"RULE-HTML-SECTION DATA-PORTAL PZSYNCTOINFINITYHOOK #20200821T100558.039 GMT",
				"Data-Portal pzSyncToInfinityHook", "Pega-Desktop", "08-05-02",
				"20200821T100558.039 GMT");
	}
}
