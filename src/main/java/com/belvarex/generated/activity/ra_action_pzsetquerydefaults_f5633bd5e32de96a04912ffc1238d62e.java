/*
 * Fills the .pyReportSettings page under the step page with query and reporting defaults read from
 * system settings. perform() wraps the run in activityProlog and activityEpilog, then calls
 * step1_circum0 and step2_circum0 in that order. Step 1 reads seven settings into String fields,
 * and step 2 writes those fields, plus one more setting, into properties under .pyReportSettings.
 * Those fields are the only state the two steps share, so step 1 must run first. cleanForReuse
 * resets every field and binds the context, and the nested Linkage class lazily resolves and
 * caches the library call used for one setting.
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
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.AbstractActivity;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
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

/**
 * Per-run state lives in instance fields that perform and the steps read and write. The Linkage
 * cells, the page reference arrays and the trace info are static, so every instance shares them.
 */
public class ra_action_pzsetquerydefaults_f5633bd5e32de96a04912ffc1238d62e extends AbstractActivity
        implements Activity, FUAReusable, FUASupport, WebAllowable, ITracerMetaData
{
    /**
     * Activity logger.
     */
    private static final LogHelper oLog = new LogHelper("Rule_Obj_Activity.pzSetQueryDefaults.Code_Pega_Requestor.Action");

    /**
     * Goes through cleanForReuse, so a new instance and a reused one start from the same field
     * values.
     */
    public ra_action_pzsetquerydefaults_f5633bd5e32de96a04912ffc1238d62e(PegaAPI aContext)

    {

        // set the tools page
        cleanForReuse(aContext);

    }





    /**
     * Perform.
     */
    @Override
    public void perform()

    {
        // One try covers both steps, so any exception passes through the handlers below and the
        // finally still calls activityEpilog.
        try
        {
            // The key, circumstance and trace info are set before the prolog, so the exception
            // handlers and the epilog can report them even if the prolog fails.
            pz_CurrentRuleKey = "RULE-OBJ-ACTIVITY CODE-PEGA-REQUESTOR PZSETQUERYDEFAULTS #20190329T162431.484 GMT";
            pz_CurrentCircumstance = "0";
            pz_CurrentTraceInfo = oTraceInfo;
            //Even if entire activity is skipped, should execute activityProlog and activityEpilog.
            if (pega.activityProlog(snapshotLocalVariables(), pz_CurrentTraceInfo))

            { // Step 1
                // The dictionary is fetched once per run, before either step.
                pz_Dictionary = tools.getThread().getDictionary();
                // pz_Status is reset to true before each step, and the step's return value then
                // overwrites it.
                pz_Status = true;
                // A step runs only while nextBlock is empty. It starts as "" and nothing in this
                // class changes it, so both steps run.
                if (nextBlock.equals("")) {
                    // This flag is false only while a step is in flight. The finally below sets it
                    // to true even when the step throws, so the PRRuntimeException handler writes
                    // .pxMethodStatus only for failures outside the step call, such as in
                    // pushStackFrame.
                    pz_methodStatusUpdated = false;
                    // The step number is recorded before the frame is pushed, so a failure at any
                    // later point is reported against step 1.
                    pz_CurrentStepNum = "1";

                    if (oLog.isDebugEnabled())
                    {
                        oLog.debug("Running step 1_circum0");
                    }
                    // Pushes a step frame named by rule key, step and circumstance. The finally
                    // pops it on every exit, which keeps the stack balanced when the step throws.
                    PRStackFrame pz_StackFrame1_circum0 = pega.pushStackFrame(
                            null,
                            false,
                            false,
                            PRStackFrame.Type.ACTIVITY_STEP,
                            "RULE-OBJ-ACTIVITY CODE-PEGA-REQUESTOR PZSETQUERYDEFAULTS #20190329T162431.484 GMT Step: 1 Circum: 0");
                    try
                    {
                        pz_Status = step1_circum0();
                    }
                    finally
                    {
                        pega.popStackFrame(
                                pz_StackFrame1_circum0, false);
                        pz_methodStatusUpdated = true;
                    }

                } // end if (nextBlock.equals(""))
                // Step 2 follows the same pattern. It reads the fields that step 1 filled, and it
                // is never reached if step 1 threw, because the exception leaves the try.
                pz_Status = true;
                if (nextBlock.equals("")) {
                    pz_methodStatusUpdated = false;
                    pz_CurrentStepNum = "2";

                    if (oLog.isDebugEnabled())
                    {
                        oLog.debug("Running step 2_circum0");
                    }
                    PRStackFrame pz_StackFrame2_circum0 = pega.pushStackFrame(
                            null,
                            false,
                            false,
                            PRStackFrame.Type.ACTIVITY_STEP,
                            "RULE-OBJ-ACTIVITY CODE-PEGA-REQUESTOR PZSETQUERYDEFAULTS #20190329T162431.484 GMT Step: 2 Circum: 0");
                    try
                    {
                        // Its return value replaces pz_Status; as written, both steps return true
                        // or throw.
                        pz_Status = step2_circum0();
                    }
                    finally
                    {
                        pega.popStackFrame(
                                pz_StackFrame2_circum0, false);
                        pz_methodStatusUpdated = true;
                    }

                } // end if (nextBlock.equals(""))
            } // if activityProlog
        }
        catch ( ActivityTerminateException ate)
        {
            // Must rethrow this so that it doesn't get caught by the next catch block.
            throw(ate);
        }
        catch (PRAppRuntimeException arte)
        {
            // Application exceptions go straight to the caller, without a status write or the step
            // exception handler.
            throw(arte);

        }
        catch (PRRuntimeException prre) {
            // Because of the flag, a PRRuntimeException thrown inside step1_circum0 or
            // step2_circum0 skips this write: the step's finally has already set the flag to true.
            if (!pz_methodStatusUpdated)
            {
                pega.setThreadPropertyValue(".pxMethodStatus", prre.toString());
            }
            // The handler receives the variable snapshot and the step number of the failing step,
            // either "1" or "2".
            pega.activityStepExceptionHandler(prre, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
            throw(prre);
        }
        catch (RuntimeException re) {
            // Unlike the branch above, other runtime exceptions write .pxMethodStatus
            // unconditionally before the handler runs.
            pega.setThreadPropertyValue(".pxMethodStatus",re.toString());
            pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
            throw(re);
        }
        finally
        {
            // The epilog runs on every exit, including when activityProlog returned false and no
            // step ran.
            pega.activityEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo);
        }

    }


    /**
     * No per-instance resources are set up here; reuse is handled by cleanForReuse.
     */
    @Override
    public void fuaInit()

    {


    }

    @Override
    public void fuaDestroy()
    {


    }



    /**
     * Returns the static constant true.
     */
    @Override
    public boolean isAllowedInWeb()
    {
        return isAllowedInWeb;
    }


    /**
     * Lists this activity's own rule as its single dependency.
     */
    static private final String[] oDependencies = new String[] {"Rule-Obj-Activity:PZSETQUERYDEFAULTS"};

    /**
     * Gets the used rules.
     * @return the used rules
     */
    @Override
    public String[] getUsedRules()

    {
        // Returns the shared static array itself, so a caller that modifies it affects every
        // instance.
        return oDependencies;
    }

    /**
     * Describes this activity as a dependent rule. Its key text matches pz_CurrentRuleKey and
     * oTraceInfo.
     */
    static private final DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[] {
            new DependentRuleInfo("PZSETQUERYDEFAULTS", "Rule-Obj-Activity", "CODE-PEGA-REQUESTOR", false, "", "Pega-RulesEngine", "08-03-01", "RULE-OBJ-ACTIVITY CODE-PEGA-REQUESTOR PZSETQUERYDEFAULTS #20190329T162431.484 GMT", "!PZSETQUERYDEFAULTS", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 34904086)
    }
            ;

    @Override
    public DependentRuleInfo[] getDependentRuleInfos()

    {
        return oDependentRuleInfos;
    }





    /**
     * Static, so the fixed content hash can be read without an instance.
     */
    public static String getFUAContentHash()

    {
        return "1c4b7ec017f4bc7eb85d49f4679bed0e";
    }


    // Accessor methods
    @Override
    public String getDefinitionAppliesToClass()
    {
        return "Code-Pega-Requestor";
    }
    @Override
    public String getAspect()
    {
        return "Action";
    }

    /**
     * Step1 circum0: reads the query and reporting defaults from the system settings.
     * @return true, if successful
     */
    public boolean step1_circum0()

    {
        // The step page is fetched but not kept; this step only reads settings into fields.
        tools.getStepPage();
        // No path in this method sets the status to false, so it returns true or throws.
        boolean pz_StepStat = true;
        // This stays false if pushStackFrame throws, and the epilog receives it to tell whether
        // the step body was reached.
        boolean pz_AttemptedStep = false;
        // The prolog is called outside the try, so if it throws, neither the catch blocks nor the
        // epilog below run.
        pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum,"Java");
        try
        {

            // The Java method frame is unwound in the nested finally below.
            PRStackFrame methodFrame = pega.pushStackFrame(
                    "Java",
                    null,
                    false,
                    true);
            pz_AttemptedStep = true;

            try
            {
                // Four engine settings are read with get and kept as raw Strings; step 2 copies
                // them unconverted.
                ExportMaxRecords =tools.getSystemSettings().get("Pega-RulesEngine", "pyExportMaxRecords");

                MaxRecords =tools.getSystemSettings().get("Pega-RulesEngine", "pyMaxRecords");

                ExportQueryTimeout =tools.getSystemSettings().get("Pega-RulesEngine", "pyExportQueryTimeout");

                QueryTimeoutInterval =tools.getSystemSettings().get("Pega-RulesEngine", "pyQueryTimeoutInterval");

                // The two reporting flags come through getDynamic and stay Strings until step 2
                // turns them into booleans with interpretBoolean.
                DisplayIn3D =tools.getSystemSettings().getDynamic("Pega-Reporting", "reporting/displayin3d");

                ReportSettingsOverride =tools.getSystemSettings().getDynamic("Pega-Reporting", "reporting/reportsettingsoverride");

                // This setting goes through the statically linked library call, while step 2
                // reaches the same library function through resolveMethodCall.
                DisableFixedHeader = dataSystemSettingSite("Pega-Reporting", "reporting/citrix/DisableLVFixedHeaders");

            } // try
            finally
            {
                try
                {
                    // Forward chaining runs after the reads even if one of them threw. infEngine
                    // comes from cleanForReuse and stays null for a null context.
                    infEngine.forwardChain(tools);
                } // try
                finally
                {
                    // Nested in its own finally, so the frame is unwound even when forwardChain
                    // throws.
                    pega.unwind(methodFrame, true);
                } // finally
            } // finally
        }
        catch (ActivityTerminateException ate)
        {
            // Must rethrow this so that it doesn't get caught by the next catch block.
            throw(ate);
        }
        catch (PRAppRuntimeException arte)
        {
            throw(arte);
        }
        catch (RuntimeException re)
        {
            // The step status is updated, the exception is reported with the snapshot and step
            // number, and then it is rethrown to perform.
            FUAUtil.activityStepStatusUpdateForException(pega, re);
            pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
            throw(re);
        }
        finally
        {
            // The step number is restored to "1" before the epilog, so the epilog reports this
            // step whatever happened.
            pz_CurrentStepNum = "1";

            pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Java", pz_AttemptedStep);
        }

        return pz_StepStat;
    }
    /**
     * Step2 circum0: copies the defaults into .pyReportSettings of the step page.
     * @return true, if successful
     */
    public boolean step2_circum0()

    {
        // The step page must be captured before the prolog; it is null-checked inside the try.
        ClipboardPage myStepPage = tools.getStepPage();
        // The myStepPage is the primary working page local variable in the step.
        boolean pz_StepStat = true;
        boolean pz_AttemptedStep = false;
        // As in step 1, a failing prolog skips this step's catch blocks and epilog.
        pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum,"Property-Set");
        try
        {

            PRStackFrame methodFrame = pega.pushStackFrame(
                    "Property-Set",
                    null,
                    false,
                    true);
            pz_AttemptedStep = true;

            try
            {
                // Property Setting Step
                if (myStepPage == null)
                {
                    // A missing step page fails before any property is set, so none of the eight
                    // writes happens.
                    throw(new InvalidReferenceException("<code block>", "FUAInstance-NullMyStepPage"));
                }
                // Each write pairs a dotted property path with its pRef array. The three numeric
                // defaults are passed as the Strings step 1 read.
                pega.setViaPropRef(".pyReportSettings.pyExportMaxRecords", pRef_1, myStepPage, ExportMaxRecords, "sTN", false, true);

                pega.setViaPropRef(".pyReportSettings.pyExportQueryTimeoutInterval",pRef_2, myStepPage, ExportQueryTimeout, "sTN", false, true);

                pega.setViaPropRef(".pyReportSettings.pyQueryTimeoutInterval",pRef_3, myStepPage, QueryTimeoutInterval, "sTN", false, true);

                pega.setViaPropRef(".pyReportSettings.pyMaxRecords",pRef_4, myStepPage, MaxRecords, "sTN", false, true);

                // The two chart flags go through interpretBoolean before being set under
                // .pyChartSettings.
                pega.setViaPropRef(".pyReportSettings.pyChartSettings.pyDisplayIn3D",pRef_5, myStepPage, tools.interpretBoolean(DisplayIn3D), "sSN", false, true);

                pega.setViaPropRef(".pyReportSettings.pyChartSettings.pyReportSettingsOverride",pRef_6, myStepPage, tools.interpretBoolean(ReportSettingsOverride), "sSN", false, true);

                // DisableFixedHeader is passed as the raw String returned by the linked call.
                pega.setViaPropRef(".pyReportSettings.pyDisableFixedHeader",pRef_7, myStepPage, DisableFixedHeader, "sTN", false, true);

                // This eighth value is fetched at this point rather than in step 1 and is never
                // stored in a field, so variable snapshots do not include it.
                pega.setViaPropRef(".pyReportSettings.pyDiscoveryForSummaryRD",pRef_8, myStepPage, tools.interpretBoolean((String) pega.resolveMethodCall("getDataSystemSetting--(String,String)", "getDataSystemSetting", null, null, new Object[]{"Pega-RulesEngine", "DiscoverableItemsIncludedForSummaryReport"})), "sSN", false, true);

            } // try
            finally
            {
                try
                {
                    // As in step 1, chaining and unwinding run even when a property write fails.
                    infEngine.forwardChain(tools);
                } // try
                finally
                {
                    pega.unwind(methodFrame, true);
                } // finally
            } // finally
        }
        catch (ActivityTerminateException ate)
        {
            // Must rethrow this so that it doesn't get caught by the next catch block.
            throw(ate);
        }
        catch (PRAppRuntimeException arte)
        {
            throw(arte);
        }
        catch (RuntimeException re)
        {
            FUAUtil.activityStepStatusUpdateForException(pega, re);
            pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
            throw(re);
        }
        finally
        {
            // Restores "2" so the epilog and any handler report this step.
            pz_CurrentStepNum = "2";

            pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set", pz_AttemptedStep);
        }

        return pz_StepStat;
    }

    @Override
    public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
        // Returns the shared static trace info, not a copy.
        return oTraceInfo;
    }

    public static String[] getRuleSetForUnqualifiedVersion() {
        // Builds a new two-element array, rule set name then version, on each call.
        return new String[]{oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion()};
    }

    /**
     * the next block to execute for our internal stateMachine
     */
    public String nextBlock = "";
    // status of the last step execution
    boolean pz_Status = true;

    /**
     * Read by perform's PRRuntimeException handler; see perform for how it is set.
     */
    boolean pz_methodStatusUpdated = false;

    private boolean debugIsOn = false;

    private int forEachCounter = 0;
    private int pz_forEachSkipClass = 0;
    /**
     * Filled by cleanForReuse from the context and used by both steps for forward chaining.
     */
    private InfEngUtils infEngine = null;
    ClipboardProperty nextProperty = null;
    String pz_CurrentRuleKey = "";
    String pz_CurrentCircumstance = "";
    String pz_CurrentStepNum = "";
    /**
     * Set from oTraceInfo at the start of perform and passed to every prolog, epilog and handler
     * call.
     */
    ActivityTraceInfo pz_CurrentTraceInfo = null;
    String pz_thisPageClass = "";
    Dictionary pz_Dictionary = null;
    private static final boolean isAllowedInWeb = true;

    /**
     * Local variable: statusReturnedFromNestedLoop
     */
    String statusReturnedFromNestedLoop =""                    ;

    /**
     * Initialize standard local variables.
     */
    public void initializeStandardLocalVariables()
    {
        // Restores each standard field to its declared initial value; cleanForReuse calls it so no
        // state carries over between runs.
        nextBlock = "";
        pz_Status = true;
        pz_methodStatusUpdated = false;
        debugIsOn = false;
        forEachCounter = 0;
        pz_forEachSkipClass = 0;
        infEngine = null;
        nextProperty = null;
        pz_CurrentRuleKey = "";
        pz_CurrentCircumstance = "";
        pz_CurrentStepNum = "";
        pz_CurrentTraceInfo = null;
        pz_thisPageClass = "";
        pz_Dictionary = null;
        statusReturnedFromNestedLoop =""                    ;
    }


    /**
     * Local variable: ExportQueryTimeout
     */
    public String ExportQueryTimeout            = "";


    /**
     * Local variable: ReportSettingsOverride
     */
    public String ReportSettingsOverride        = "";


    /**
     * Local variable: ExportMaxRecords
     */
    public String ExportMaxRecords              = "";


    /**
     * Local variable: LandingPageVisited
     */
    public String LandingPageVisited            = "";


    /**
     * Local variable: UseChartVersion6
     */
    public String UseChartVersion6              = "";


    /**
     * Local variable: QueryTimeoutInterval
     */
    public String QueryTimeoutInterval          = "";


    /**
     * Local variable: AlwaysUseJavascript
     */
    public String AlwaysUseJavascript           = "";


    /**
     * Local variable: DisplayIn3D
     */
    public String DisplayIn3D                   = "";


    /**
     * Local variable: MaxRecords
     */
    public String MaxRecords                    = "";


    /**
     * Local variable: DisableFixedHeader
     */
    public String DisableFixedHeader            = "";


    /**
     * Initialize user local variables.
     */
    public void initializeUserLocalVariables()
    {
        // Every user variable returns to "", so a reused instance never shows the previous run's
        // settings before step 1 reads new ones.
        ExportQueryTimeout            = "";


        ReportSettingsOverride        = "";


        ExportMaxRecords              = "";


        LandingPageVisited            = "";


        UseChartVersion6              = "";


        QueryTimeoutInterval          = "";


        AlwaysUseJavascript           = "";


        DisplayIn3D                   = "";


        MaxRecords                    = "";


        DisableFixedHeader            = "";

    }




    /**
     * Snapshot local variables.
     * @return the string map
     */
    @Override
    public StringMap snapshotLocalVariables()
    {
        // When collection is off, the prolog, epilog and handlers receive null instead of a map.
        if (!pega.isLocalVariableCollectionEnabled())
        {
            return null;
        }

        // A fresh map is built on each call, so a snapshot does not change as the fields change
        // later.
        StringMap smRetVal = new HashStringMap();

        // A null field is stored as the marker "#pz#null-value#", so it can be told apart from an
        // empty String; a setting read as null in step 1 shows up this way.
        smRetVal.putString("ExportQueryTimeout", ((ExportQueryTimeout == null) ? "#pz#null-value#" : ExportQueryTimeout.toString()));
        smRetVal.putString("ReportSettingsOverride", ((ReportSettingsOverride == null) ? "#pz#null-value#" : ReportSettingsOverride.toString()));
        smRetVal.putString("ExportMaxRecords", ((ExportMaxRecords == null) ? "#pz#null-value#" : ExportMaxRecords.toString()));
        smRetVal.putString("LandingPageVisited", ((LandingPageVisited == null) ? "#pz#null-value#" : LandingPageVisited.toString()));
        smRetVal.putString("UseChartVersion6", ((UseChartVersion6 == null) ? "#pz#null-value#" : UseChartVersion6.toString()));
        smRetVal.putString("QueryTimeoutInterval", ((QueryTimeoutInterval == null) ? "#pz#null-value#" : QueryTimeoutInterval.toString()));
        smRetVal.putString("AlwaysUseJavascript", ((AlwaysUseJavascript == null) ? "#pz#null-value#" : AlwaysUseJavascript.toString()));
        smRetVal.putString("DisplayIn3D", ((DisplayIn3D == null) ? "#pz#null-value#" : DisplayIn3D.toString()));
        smRetVal.putString("MaxRecords", ((MaxRecords == null) ? "#pz#null-value#" : MaxRecords.toString()));
        smRetVal.putString("DisableFixedHeader", ((DisableFixedHeader == null) ? "#pz#null-value#" : DisableFixedHeader.toString()));

        // The map holds all ten user variables, including those that neither step sets.
        return smRetVal;
    }


    /**
     * Clean for reuse.
     *
     * @param aContext context of the current thread
     */
    @Override
    public void cleanForReuse(PegaAPI aContext)
    {

        // Both references point to the same context object; the steps use tools for reads and pega
        // for runtime calls.
        tools = aContext;
        pega = aContext;

        // Fields are reset before infEngine is assigned, because the reset sets infEngine to null.
        initializeStandardLocalVariables();
        initializeUserLocalVariables();

        // A null context leaves infEngine null instead of failing here.
        infEngine = (pega == null) ? null : pega.getInfEngUtils();
    }



    // Linked call for library function: getDataSystemSetting--(String,String)
    private static String dataSystemSettingSite(String thisPad, String thisSetting) {
        // Cell 0 caches the linked call site. Linking happens on the first call, and later calls
        // reuse the cached entry.
        Linkage linked = Linkage.linkCells.get(0);
        if (linked == null) {
            try {
                // Bootstraps through linkFunction with a lookup, the function name, its
                // (String,String)String type and two further String arguments.
                linked = Linkage.keep(0, Linkage.site(linkHandle(), MethodHandles.lookup(), "getDataSystemSetting", stringPairType(), "pega_rules_utilities", "getDataSystemSetting--(String,String)"), null);
            }
            catch (LinkageError thrown) {
                // A LinkageError is cached too, so later calls rethrow the same error without
                // trying to link again.
                linked = Linkage.keep(0, null, thrown);
            }
        }
        try {
            // invokeExact needs the target's type to be exactly (String,String)String, which
            // Linkage.site checked during linking.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(thisPad, thisSetting);
        }
        catch (Throwable thrown) {
            // Any failure from the target, checked or not, reaches the caller unwrapped.
            throw Linkage.pass(thrown);
        }
    }

    // Bootstrap handle: IdyLibraryCallLinkageHandler.linkFunction
    private static MethodHandle linkHandle() {
        // Cell 1 caches the bootstrap method handle. dataSystemSettingSite links it on its first
        // run.
        Linkage linked = Linkage.linkCells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
            }
            catch (ReflectiveOperationException thrown) {
                // Reflective failures are turned into the matching LinkageError before being
                // cached.
                linked = Linkage.keep(1, null, Linkage.failure(thrown));
            }
            catch (LinkageError thrown) {
                linked = Linkage.keep(1, null, thrown);
            }
        }
        // get rethrows a cached error instead of returning a null handle.
        return (MethodHandle)linked.get();
    }
    // Accessor helper for type: MethodType
    private static MethodType linkFunctionType() {
        // This is the linkFunction signature: a Lookup, a name, a MethodType and an Object array,
        // returning a CallSite.
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class});
    }
    // Accessor helper for type: MethodType
    private static MethodType stringPairType() {
        return MethodType.methodType(String.class, new Class[]{String.class, String.class});
    }

    //Setting Page References
    public static final String[] pRef_1 = {"","","pyReportSettings","","pyExportMaxRecords",""};
    //Setting Page References
    public static final String[] pRef_6 = {"","","pyReportSettings","","pyChartSettings","","pyReportSettingsOverride",""};
    //Setting Page References
    public static final String[] pRef_2 = {"","","pyReportSettings","","pyExportQueryTimeoutInterval",""};
    //Setting Page References
    public static final String[] pRef_3 = {"","","pyReportSettings","","pyQueryTimeoutInterval",""};
    //Setting Page References
    public static final String[] pRef_4 = {"","","pyReportSettings","","pyMaxRecords",""};
    //Setting Page References
    public static final String[] pRef_5 = {"","","pyReportSettings","","pyChartSettings","","pyDisplayIn3D",""};
    //Setting Page References
    public static final String[] pRef_8 = {"","","pyReportSettings","","pyDiscoveryForSummaryRD",""};
    //Setting Page References
    public static final String[] pRef_7 = {"","","pyReportSettings","","pyDisableFixedHeader",""};

    /**
     * Shared by every instance. perform copies it into pz_CurrentTraceInfo, and the two accessors
     * above read it.
     */
    private static final ActivityTraceInfo oTraceInfo = new ActivityTraceInfo("RULE-OBJ-ACTIVITY CODE-PEGA-REQUESTOR PZSETQUERYDEFAULTS #20190329T162431.484 GMT", "Code-Pega-Requestor pzSetQueryDefaults","Pega-RulesEngine","08-03-01",false,false,"","ACTIVITY","20190329T162431.484 GMT","Rule-Obj-Activity");

    /**
     * Each Linkage holds either a linked value or the LinkageError that linking produced, and get
     * returns one or throws the other.
     */
    private static final class Linkage
    {
        /**
         * Holds two cells: index 0 for the call site, index 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> linkCells;
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty cell, so the first writer wins. Example: if two
         * threads link cell 0 at once, one set succeeds, and both threads then read and return
         * that same Linkage.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            linkCells.compareAndSet(cell, null, new Linkage(value, error));
            return linkCells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * invocationTypes is the bootstrap argument list, with the lookup at index 0, the name at
         * 1 and the MethodType at 2. The result must be a CallSite whose target type equals that
         * MethodType.
         */
        static Object site(MethodHandle bootstrapMethod, Object ... invocationTypes) {
            try {
                Object result = bootstrapMethod.invokeWithArguments(invocationTypes);
                if (result instanceof CallSite) {
                    if (!((CallSite)result).getTarget().type().equals(invocationTypes[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return result;
                } else {
                    throw new ClassCastException();
                }
            }
            catch (Error error) {
                // Errors pass through as they are, and any other Throwable is wrapped in a
                // BootstrapMethodError.
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap handle with at least two parameters, the first a Lookup. It invokes
         * the handle and casts the result through identity on the class at index 2.
         */
        static Object constant(MethodHandle bootstrapMethod, Object ... invocationTypes) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)invocationTypes[2]).invoke(bootstrapMethod.invokeWithArguments(invocationTypes));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned directly. Otherwise the type of the reflective
         * exception picks the error, with IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            LinkageError thrown = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                thrown = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                thrown = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                thrown = new NoSuchFieldError(cause.getMessage());
            }
            // Example: a NoSuchMethodException without a cause becomes a NoSuchMethodError with
            // the same message and the exception itself as its cause.
            thrown.initCause(cause.getCause() == null ? cause : cause.getCause());
            return thrown;
        }

        // Rethrows any throwable without wrapping it
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked cast to T is erased, so even a checked Throwable is rethrown without
            // being declared. The RuntimeException return type only lets callers write throw.
            throw (T) thrown;
        }

        static {
            // The size of 2 matches the two cell indices used above.
            linkCells = new AtomicReferenceArray<>(2);
        }
    }

}
