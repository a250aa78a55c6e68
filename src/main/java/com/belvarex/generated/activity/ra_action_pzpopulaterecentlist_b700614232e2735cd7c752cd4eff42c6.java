/*
 * Runs an activity whose single Java step calls a library function through a call site that is
 * bootstrapped lazily and cached. perform() records the rule key and trace info, proceeds only if
 * the context's prolog allows it, and runs step1_circum0 inside a pushed stack frame. On an
 * exception it updates .pxMethodStatus, calls the step exception handler and rethrows; the epilog
 * runs on every path. linkSite and linkHandle share the two static cells in Linkage, so every
 * thread uses the first stored call site, linker handle or cached failure. cleanForReuse must bind
 * the context and reset locals before perform runs; the constructor does this.
 */
package com.belvarex.generated.activity;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.InfEngUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.runtime.ITracerMetaData;
import com.lanritec.belvarex.priv.tracer.ActivityTraceInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.AbstractActivity;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.WebAllowable;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ra_action_pzpopulaterecentlist_b700614232e2735cd7c752cd4eff42c6 extends AbstractActivity implements Activity, FUAReusable, FUASupport, WebAllowable, ITracerMetaData {
    /**
     * Used only for a debug message before step 1, and only when debug logging is enabled.
     */
    private static final LogHelper oLog = new LogHelper("Rule_Obj_Activity.pzPopulateRecentList._baseclass.Action");

    /**
     * Delegates to cleanForReuse so that fresh and reused instances start from the same state.
     */
    public ra_action_pzpopulaterecentlist_b700614232e2735cd7c752cd4eff42c6(PegaAPI aContext) {
        this.cleanForReuse(aContext);
    }

    public void perform() {
        try {
            this.pz_CurrentRuleKey = "RULE-OBJ-ACTIVITY @BASECLASS PZPOPULATERECENTLIST #20180713T133301.198 GMT";
            this.pz_CurrentCircumstance = "0";
            this.pz_CurrentTraceInfo = traceInfo;
            // The step runs only when activityProlog returns true; the outer finally still calls
            // the epilog when it returns false.
            if (this.pega.activityProlog(this.snapshotLocalVariables(), this.pz_CurrentTraceInfo)) {
                this.pz_Dictionary = this.tools.getThread().getDictionary();
                this.pz_Status = true;
                // An empty nextBlock means start at step 1; any other value skips the only step
                // and leaves pz_Status true.
                if (this.nextBlock.equals("")) {
                    this.pz_methodStatusUpdated = false;
                    this.pz_CurrentStepNum = "1";
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("Running step 1_circum0");
                    }

                    PRStackFrame stepFrame = this.pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY @BASECLASS PZPOPULATERECENTLIST #20180713T133301.198 GMT Step: 1 Circum: 0");

                    try {
                        // Receives false when the step's precondition skips it, and true when the
                        // Java body completes.
                        this.pz_Status = this.step1_circum0();
                    } finally {
                        // Popping in finally keeps the frame stack balanced even if the step
                        // throws. The flag then stops the PRRuntimeException handler below from
                        // overwriting the status the step already recorded.
                        this.pega.popStackFrame(stepFrame, false);
                        this.pz_methodStatusUpdated = true;
                    }
                }
            }
        } catch (ActivityTerminateException terminateException) {
            // Termination and application exceptions are rethrown as they are, with no status
            // update or handler call.
            throw terminateException;
        } catch (PRAppRuntimeException appException) {
            throw appException;
        } catch (PRRuntimeException prException) {
            // The status is written here only when the exception escaped before the step's finally
            // ran, for example from the prolog or the frame push.
            if (!this.pz_methodStatusUpdated) {
                this.pega.setThreadPropertyValue(".pxMethodStatus", prException.toString());
            }

            this.pega.activityStepExceptionHandler(prException, this.snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum);
            throw prException;
        } catch (RuntimeException runtimeException) {
            // Any other runtime exception always overwrites .pxMethodStatus, whether or not the
            // step already updated it.
            this.pega.setThreadPropertyValue(".pxMethodStatus", runtimeException.toString());
            this.pega.activityStepExceptionHandler(runtimeException, this.snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum);
            throw runtimeException;
        } finally {
            this.pega.activityEpilog(this.snapshotLocalVariables(), this.pz_CurrentTraceInfo);
        }

    }

    /**
     * Reuse hooks with nothing to set up or release; the per-use state is reset by cleanForReuse
     * instead.
     */
    public void fuaInit() {
    }

    public void fuaDestroy() {
    }

    public boolean isAllowedInWeb() {
        return true;
    }

    /**
     * The only dependency listed is this activity itself. The array is static, so all instances
     * share it.
     */
    private static final String[] oDependencies = new String[]{"Rule-Obj-Activity:PZPOPULATERECENTLIST"};

    public String[] getUsedRules() {
        return oDependencies;
    }

    /**
     * A fixed, static description of this rule; getDependentRuleInfos returns the same array to
     * every caller.
     */
    private static final DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[]{new DependentRuleInfo("PZPOPULATERECENTLIST", "Rule-Obj-Activity", "@BASECLASS", false, "", "Pega-UIEngine", "08-01-01", "RULE-OBJ-ACTIVITY @BASECLASS PZPOPULATERECENTLIST #20180713T133301.198 GMT", "!PZPOPULATERECENTLIST", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -512735067)};

    public DependentRuleInfo[] getDependentRuleInfos() {
        return oDependentRuleInfos;
    }

    /**
     * Returns a fixed content hash string unchanged; nothing in this class computes or checks it.
     */
    public static String getFUAContentHash() {
        return "c71139fa864b4046cfe23ace757847cb";
    }

    public String getDefinitionAppliesToClass() {
        return "@baseclass";
    }

    public String getAspect() {
        return "Action";
    }

    /**
     * Returns false when the precondition skips the step. Otherwise it returns stepStatus, which
     * stays true; the boolean from linkSite is not used.
     */
    public boolean step1_circum0() {
        this.tools.getStepPage();
        boolean stepStatus = true;
        boolean checkMessage = true;
        boolean attemptedStep = false;
        // Paired with the epilog in the outer finally, which receives attemptedStep to say whether
        // the Java body ran.
        this.pega.activityStepProlog(this.snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum, "Java");

        try {
            // This frame is not popped here; it is handed to the finally call below, which runs
            // whether or not the step is skipped.
            PRStackFrame preconditionFrame = this.pega.pushStackFrame("Preconditions", null, false, true);

            // The step is skipped for associate requestors
            preconditions: {
                try {
                    boolean whenResult = this.pega.invokeWhen("pyIsAssociateRequestor", "@baseclass", "@baseclass");
                    if (!whenResult) {
                        // When the condition is false, the break leaves the labeled block and
                        // execution continues to the Java body.
                        break preconditions;
                    }

                    this.pega.activityStepSkipped("Skip Step / exit remaining iterations");
                } finally {
                    FUAUtil.activityPreTranIndeterminateConditionalCheck(this.pega, checkMessage, preconditionFrame);
                }

                // Reached only when the condition held. attemptedStep is still false, so the
                // epilog records that the body did not run.
                return false;
            }

            PRStackFrame methodFrame = this.pega.pushStackFrame("Java", null, false, true);
            // Set only after the method frame is pushed, so the epilog sees true exactly when the
            // Java body was entered.
            attemptedStep = true;

            try {
                // Passes an empty step name together with the tools context to the linked library
                // function.
                linkSite("", this.tools);
            } finally {
                try {
                    // Forward chaining runs even if the call throws. The inner finally unwinds the
                    // method frame even if forward chaining throws.
                    this.infEngine.forwardChain(this.tools);
                } finally {
                    this.pega.unwind(methodFrame, true);
                }
            }
        } catch (ActivityTerminateException terminateException) {
            throw terminateException;
        } catch (PRAppRuntimeException appException) {
            throw appException;
        } catch (RuntimeException runtimeException) {
            // The step status is updated before the handler runs. The rethrow reaches perform
            // after its finally has already set pz_methodStatusUpdated.
            FUAUtil.activityStepStatusUpdateForException(this.pega, runtimeException);
            this.pega.activityStepExceptionHandler(runtimeException, this.snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum);
            throw runtimeException;
        } finally {
            // The step number is restored to "1" before the epilog, whatever path led here.
            this.pz_CurrentStepNum = "1";
            this.pega.activityStepEpilog(this.snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum, "Java", attemptedStep);
        }
        return stepStatus;
    }

    public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
        return traceInfo;
    }

    /**
     * Builds a new two-element array on each call: the rule set name, then its version, from the
     * static trace info.
     */
    public static String[] getRuleSetForUnqualifiedVersion() {
        return new String[]{traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion()};
    }

    public String nextBlock = "";
    boolean pz_Status = true;
    boolean pz_methodStatusUpdated = false;
    private boolean debugIsOn = false;
    private int forEachCounter = 0;
    private int pz_forEachSkipClass = 0;
    private InfEngUtils infEngine = null;
    ClipboardProperty nextProperty = null;
    String pz_CurrentRuleKey = "";
    String pz_CurrentCircumstance = "";
    String pz_CurrentStepNum = "";
    ActivityTraceInfo pz_CurrentTraceInfo = null;
    String pz_thisPageClass = "";
    Dictionary pz_Dictionary = null;
    private static final boolean isAllowedInWeb = true;
    String statusReturnedFromNestedLoop = "";

    /**
     * Resets each standard field to the value in its declaration; a new field needs a matching
     * line here, or state carries over between reuses.
     */
    public void initializeStandardLocalVariables() {
        this.nextBlock = "";
        this.pz_Status = true;
        this.pz_methodStatusUpdated = false;
        this.debugIsOn = false;
        this.forEachCounter = 0;
        this.pz_forEachSkipClass = 0;
        this.infEngine = null;
        this.nextProperty = null;
        this.pz_CurrentRuleKey = "";
        this.pz_CurrentCircumstance = "";
        this.pz_CurrentStepNum = "";
        this.pz_CurrentTraceInfo = null;
        this.pz_thisPageClass = "";
        this.pz_Dictionary = null;
        this.statusReturnedFromNestedLoop = "";
    }

    /**
     * User locals that this class only resets and reports in snapshots.
     */
    public int pageCount = 0;
    public int maxRecord = 0;

    public void initializeUserLocalVariables() {
        this.pageCount = 0;
        this.maxRecord = 0;
    }

    /**
     * Returns null when local-variable collection is off, so the prolog, epilog and handlers then
     * receive null. Otherwise it renders values as strings; for example, pageCount 0 becomes "0".
     */
    public StringMap snapshotLocalVariables() {
        if (!this.pega.isLocalVariableCollectionEnabled()) {
            return null;
        } else {
            StringMap smRetVal = new HashStringMap();
            smRetVal.putString("pageCount", Integer.toString(this.pageCount));
            smRetVal.putString("maxRecord", Integer.toString(this.maxRecord));
            return smRetVal;
        }
    }

    public void cleanForReuse(PegaAPI aContext) {
        this.tools = aContext;
        this.pega = aContext;
        this.initializeStandardLocalVariables();
        this.initializeUserLocalVariables();
        // The context must be assigned first, because this lookup reads it; a null context leaves
        // infEngine null.
        this.infEngine = this.pega == null ? null : this.pega.getInfEngUtils();
    }

    // Lazily links and invokes the library function pzPopulateRecentList
    private static boolean linkSite(String stepName, PublicAPI context) {
        // Cell 0 caches the call site; cell 1 caches the linker handle that linkHandle returns.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The third bootstrap argument is siteType(), which Linkage.site compares with the
                // target type of the call site it builds.
                linked = Linkage.keep(0, Linkage.site(linkHandle(), MethodHandles.lookup(), "pzPopulateRecentList", siteType(), "pega_uiengine_uielementmodel", "pzPopulateRecentList--(String,PublicAPI)"), null);
            } catch (LinkageError linkageError) {
                // The error is cached, so later calls rethrow it from get() and do not retry
                // linking.
                linked = Linkage.keep(0, null, linkageError);
            }
        }

        try {
            // invokeExact needs the exact (String, PublicAPI)boolean type that site() verified;
            // the boolean cast keeps the call-site type matching.
            return (boolean) ((CallSite)linked.get()).getTarget().invokeExact(stepName, context);
        } catch (Throwable thrown) {
            // Rethrows any throwable unchanged, including checked ones, without wrapping.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle linkHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Resolves the static linkFunction method with the type (Lookup, String,
                // MethodType, Object[]) that returns CallSite.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkerType()), null);
            } catch (ReflectiveOperationException reflectiveException) {
                // Converts the reflective exception to a LinkageError so it can be cached like a
                // link failure.
                linked = Linkage.keep(1, null, Linkage.failure(reflectiveException));
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(1, null, linkageError);
            }
        }

        // Throws the cached LinkageError if resolution failed; otherwise returns the same handle
        // on every call.
        return (MethodHandle)linked.get();
    }

    private static MethodType linkerType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = new Class[]{String.class, PublicAPI.class};
        return MethodType.methodType(Boolean.TYPE, parameters);
    }

    private static final ActivityTraceInfo traceInfo = new ActivityTraceInfo("RULE-OBJ-ACTIVITY @BASECLASS PZPOPULATERECENTLIST #20180713T133301.198 GMT", "@baseclass pzPopulateRecentList", "Pega-UIEngine", "08-01-01", false, false, "", "LOADDECLARATIVEPAGE", "20180713T133301.198 GMT", "Rule-Obj-Activity");

    // Caches each linked value or linkage failure once per cell
    private static final class Linkage {
        /**
         * Fixed at two cells, indexed 0 and 1 by linkSite and linkHandle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs a value only into an empty cell. If another thread stored
            // first, this call returns that thread's value, so racers all end up with one shared
            // Linkage.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Accepts only a CallSite whose target type equals arguments[2]. Errors pass through, and
         * other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite)made).getTarget().type().equals(arguments[2])) {
                    return made;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is Lookup. The result goes
         * through an identity handle for the class in arguments[2], which checks it against that
         * type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the exception type is mapped; for
         * example, NoSuchMethodException becomes NoSuchMethodError with the same message. The
         * cause is set to the exception's own cause, or to the exception when it has none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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

                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * The cast to T is unchecked, so any throwable, checked or not, leaves without a throws
         * clause. The method never returns, and its return type lets callers write throw
         * Linkage.pass(thrown).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
