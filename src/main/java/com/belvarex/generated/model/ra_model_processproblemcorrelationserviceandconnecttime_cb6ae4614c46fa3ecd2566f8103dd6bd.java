/*
 * Derives a problem-correlation key from an alert's Line text and writes it to the
 * ProblemCorrelation property of the step page. perform runs its steps in a fixed order. An
 * optional step strips a leading "0" from Line. Then at most one of two branches cuts Line at " :
 * Total " or near " GMT has ". A final step keeps only the text before the first '#'. Each
 * condition method evaluates one expression on Line, and each action method reads and writes
 * through the myStepPage field that perform sets first, while cleanForReuse resets that per-run
 * state so an instance can be run again.
 */
package com.belvarex.generated.model;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.AbstractModel;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.MetadataAvail;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

import java.util.HashMap;
import java.util.Map;

public class ra_model_processproblemcorrelationserviceandconnecttime_cb6ae4614c46fa3ecd2566f8103dd6bd extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail
{

    /**
     * Used only by the three condition methods, to log an evaluation failure before it is wrapped
     * and rethrown.
     */
    private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.ProcessProblemCorrelationServiceAndConnectTime.PegaAES_Data_Alert.Model");
    /**
     * Delegates to cleanForReuse so a new instance and a reused one start from the same field
     * values.
     */
    public ra_model_processproblemcorrelationserviceandconnecttime_cb6ae4614c46fa3ecd2566f8103dd6bd(PegaAPI aContext)
    {
        cleanForReuse(aContext);
    }

    /**
     * Methods to return metadata for the given class
     */
    @Override
    public Map getMetadata()  {
        // Returns the static map itself rather than a copy, so every caller sees the same
        // single-entry instance.
        return oMetaData;
    }

    /**
     * Following methods are for FUA support.
     */

    @Override
    public void fuaInit() {
    }

    @Override
    public void fuaDestroy() {
    }

    @Override
    public String[] getUsedRules() {
        // Returns the shared static array, whose one entry names this model.
        return oDependencies;
    }

    @Override
    public DependentRuleInfo[] getDependentRuleInfos() {
        return oDependentRuleInfos;
    }

    public static String getFUAContentHash() {
        return "65f6619bb146e22558e97cbf1c4a89a8";
    }

    @Override
    public String getDefinitionAppliesToClass() {
        return "PegaAES-Data-Alert";
    }

    @Override
    public String getAspect() {
        return "Model";
    }

    @Override
    public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
        return traceInfo;
    }

    public static String[] getRuleSetForUnqualifiedVersion() {
        // Builds a new two-element array on each call, holding the ruleset name and version from
        // the static traceInfo.
        return new String[] {traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion()};
    }

    @Override
    public void cleanForReuse(PegaAPI aContext) {
        // tools and pega end up holding the same context, so calls through either reach the same
        // runtime.
        tools = aContext;
        pega = aContext;
        // Clears any page left from a previous run; perform fetches the step page again before any
        // step reads it.
        myStepPage = null;
        pz_CurrentRuleKey = "";
    }


    @Override
    public void perform()
    {
        ClipboardPage source;
        int exitCode;
        HashStringMap modelKeys = new HashStringMap();
        modelKeys.putString("pxObjClass", "Rule-Obj-Model");
        RuleTraceInfo pz_CurrentTraceInfo = traceInfo;
        // Opens tracing for this run; the finally block always closes it with modelEpilog, on
        // normal return, exit or exception.
        pega.modelProlog(pz_CurrentTraceInfo);
        // Marks the transform as traced if any one of the four begin/end trace events is enabled
        // for this rule.
        setDataTransformBeingTraced(pega.isTraceEnabled("Data Transform Begin", pz_CurrentTraceInfo) || pega.isTraceEnabled("Data Transform End", pz_CurrentTraceInfo) || pega.isTraceEnabled("Action Begin", pz_CurrentTraceInfo) || pega.isTraceEnabled("Action End", pz_CurrentTraceInfo));
        // Captured once per run; every property query and write below resolves against this page.
        myStepPage = tools.getStepPage();
        try
{
// Step 2 runs before the branch at step 4 and separately from it, so the later conditions see the
// already stripped Line. For example, "0SvcA : Total 7" becomes "SvcA : Total 7", and step 4 then
// yields "SvcA".
if (whenCondition_1(pz_CurrentTraceInfo))
{
ClipboardPage target = pega.getScopedStepContext("TARGET");
actionProlog(pz_CurrentTraceInfo, "2", "When", null, target);
exitCode = when_1(pz_CurrentTraceInfo);
// On the exit code the action trace is ended and the method returns, skipping the epilog and all
// later steps; modelEpilog still runs in finally.
if (exitCode == CODE_EXIT_MODEL) {
traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
return;
}
actionEpilog(pz_CurrentTraceInfo, "2", "When", null, target);
}
// Because of the else-if, the " GMT has " branch is tried only when " : Total " is absent; a Line
// containing both takes step 4.
if (whenCondition_2(pz_CurrentTraceInfo))
{
ClipboardPage target = pega.getScopedStepContext("TARGET");
actionProlog(pz_CurrentTraceInfo, "4", "When", null, target);
exitCode = when_2(pz_CurrentTraceInfo);
if (exitCode == CODE_EXIT_MODEL) {
traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
return;
}
actionEpilog(pz_CurrentTraceInfo, "4", "When", null, target);
}
else if (otherwiseWhenCondition_1(pz_CurrentTraceInfo))
{
ClipboardPage target = pega.getScopedStepContext("TARGET");
actionProlog(pz_CurrentTraceInfo, "6", "Otherwise When", null, target);
exitCode = otherwiseWhen_1(pz_CurrentTraceInfo);
if (exitCode == CODE_EXIT_MODEL) {
traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
return;
}
actionEpilog(pz_CurrentTraceInfo, "6", "Otherwise When", null, target);
}
// Step 8 runs on every pass that gets this far, whether or not a branch matched. It reads
// ProblemCorrelation back from the page and rewrites it, so "SvcA#3" is stored as "SvcA".
source = pega.getScopedStepContextIfPresent("SOURCE");
ClipboardPage target = pega.getScopedStepContextIfPresent("TARGET");
actionProlog(pz_CurrentTraceInfo, "8", "Set .ProblemCorrelation", source, target);
pega.setViaPropRef(".ProblemCorrelation", pRef_1, myStepPage, (Object)pega.resolveMethodCall("whatComesBeforeFirst--(String,char)", "whatComesBeforeFirst", null, null, new Object[]{problemCorrelationQuery.resolveToString(tools, myStepPage, 'T'), Character.valueOf('#')}), "sTN", false, true);
actionEpilog(pz_CurrentTraceInfo, "8", "Set .ProblemCorrelation", source, target);

        }
        catch (RuntimeException anyException)
        {
            traceActionEnd(pz_CurrentTraceInfo, null, anyException);
            throw anyException;
        }
        finally
        {
            modelEpilog(pz_CurrentTraceInfo);
        }
    }

    /**
     * Tests whether Line starts with "0". The stack frame is pushed before evaluation and handed
     * to the FUAUtil check in finally, on both success and failure. Any runtime failure inside the
     * inner try, including a failed Boolean cast, is rethrown as IndeterminateConditionalException
     * with the expression text prefixed to the message.
     */
    private boolean whenCondition_1(RuleTraceInfo pz_CurrentTraceInfo) {
        boolean checkMessage = true;
        PRStackFrame conditionFrame = pega.pushStackFrame("When", null, false, true);
        try
        {
            pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@(Pega-RULES:String).startsWith(.Line, \"0\")");
            boolean value;
            try
            {
                value = ((Boolean)pega.resolveMethodCall("startsWith--(String,String)","startsWith","Pega-RULES","String",new Object[]{lineQuery.resolveToString(tools, myStepPage, 'T'), "0"})).booleanValue();
                pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@(Pega-RULES:String).startsWith(.Line, \"0\")", value);
            } catch (RuntimeException anyException)
            {
                oLog.error("Exception caught while evaluating when", anyException);
                throw new IndeterminateConditionalException("@(Pega-RULES:String).startsWith(.Line, \"0\") " + anyException.getMessage(), anyException);
            }
            return value;
        }
        finally
        {
            FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage, conditionFrame);
        }
    }

    private int when_1(RuleTraceInfo pz_CurrentTraceInfo)
    {
        ClipboardPage source = pega.getScopedStepContextIfPresent("SOURCE");
        ClipboardPage target = pega.getScopedStepContextIfPresent("TARGET");
        // Taking the substring from index 1 drops exactly one leading character, so "012" becomes
        // "12". The result is written back to Line through pRef_5.
        actionProlog(pz_CurrentTraceInfo, "2.1", "Set .Line", source, target);
        pega.setViaPropRef(".Line", pRef_5, myStepPage, (Object)pega.resolveMethodCall("substring--(String,int)", "substring", null, null, new Object[]{lineQuery.resolveToString(tools, myStepPage, 'T'), Integer.valueOf(1)}), "sTN", false, true);
        actionEpilog(pz_CurrentTraceInfo, "2.1", "Set .Line", source, target);
        return CODE_CONTINUE;
    }

    /**
     * Same pattern as whenCondition_1. The text matched includes its surrounding spaces, so "A:
     * Total" does not match.
     */
    private boolean whenCondition_2(RuleTraceInfo pz_CurrentTraceInfo) {
        boolean checkMessage = true;
        PRStackFrame conditionFrame = pega.pushStackFrame("When", null, false, true);
        try
        {
            pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@contains(.Line, \" : Total \")");
            boolean value;
            try
            {
                value = ((Boolean)pega.resolveMethodCall("contains--(String,String)","contains",null,null,new Object[]{lineQuery.resolveToString(tools, myStepPage, 'T'), " : Total "})).booleanValue();
                pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@contains(.Line, \" : Total \")", value);
            } catch (RuntimeException anyException)
            {
                oLog.error("Exception caught while evaluating when", anyException);
                throw new IndeterminateConditionalException("@contains(.Line, \" : Total \") " + anyException.getMessage(), anyException);
            }
            return value;
        }
        finally
        {
            FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage, conditionFrame);
        }
    }

    private int when_2(RuleTraceInfo pz_CurrentTraceInfo)
    {
        ClipboardPage source = pega.getScopedStepContextIfPresent("SOURCE");
        ClipboardPage target = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "4.1", "Set .ProblemCorrelation", source, target);
        // The end index is the position of " : Total " in the same Line value, so the separator
        // and everything after it are dropped. For example, in "SvcA : Total 7" the index is 4,
        // giving "SvcA". Line is resolved twice, but nothing writes to the page between the two
        // reads.
        pega.setViaPropRef(".ProblemCorrelation", pRef_1, myStepPage, (Object)pega.resolveMethodCall("substring--(String,int,int)", "substring", null, null, new Object[]{lineQuery.resolveToString(tools, myStepPage, 'T'), Integer.valueOf(0), Integer.valueOf(((Integer)pega.resolveMethodCall("indexOf--(String,String)","indexOf",null,null,new Object[]{lineQuery.resolveToString(tools, myStepPage, 'T'), " : Total "})).intValue())}), "sTN", false, true);
        actionEpilog(pz_CurrentTraceInfo, "4.1", "Set .ProblemCorrelation", source, target);
        return CODE_CONTINUE;
    }

    /**
     * Evaluated only when whenCondition_2 returned false.
     */
    private boolean otherwiseWhenCondition_1(RuleTraceInfo pz_CurrentTraceInfo) {
        boolean checkMessage = true;
        PRStackFrame conditionFrame = pega.pushStackFrame("When", null, false, true);
        try
        {
            pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@contains(.Line, \" GMT has \")");
            boolean value;
            try
            {
                value = ((Boolean)pega.resolveMethodCall("contains--(String,String)","contains",null,null,new Object[]{lineQuery.resolveToString(tools, myStepPage, 'T'), " GMT has "})).booleanValue();
                pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@contains(.Line, \" GMT has \")", value);
            } catch (RuntimeException anyException)
            {
                oLog.error("Exception caught while evaluating when", anyException);
                throw new IndeterminateConditionalException("@contains(.Line, \" GMT has \") " + anyException.getMessage(), anyException);
            }
            return value;
        }
        finally
        {
            FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage, conditionFrame);
        }
    }

    /**
     * The cut point comes from " has exceeded" when present, otherwise from the " GMT has " text
     * that the condition tested. For example, "Conn 10:00 GMT has exceeded 5s" becomes "Conn 10:00 GMT".
     */
    private int otherwiseWhen_1(RuleTraceInfo pz_CurrentTraceInfo)
    {
        ClipboardPage source = pega.getScopedStepContextIfPresent("SOURCE");
        ClipboardPage target = pega.getScopedStepContextIfPresent("TARGET");
        actionProlog(pz_CurrentTraceInfo, "6.1", "Set .ProblemCorrelation", source, target);
        // Read once into a local so that both searches and the substring work on the same value.
        String line = lineQuery.resolveToString(tools, myStepPage, 'T');
        int cut = ((Integer)pega.resolveMethodCall("indexOf--(String,String)","indexOf",null,null,new Object[]{line, " has exceeded"})).intValue();
        if (cut < 0) {
            // Adding 4, the length of " GMT", puts the cut just after "GMT". For "Conn 10:00 GMT
            // has risen" the index is 10, the cut is 14, and the result is "Conn 10:00 GMT". The
            // index is not negative here because the guarding condition already found " GMT has ".
            cut = line.indexOf(" GMT has ") + 4;
        }
        pega.setViaPropRef(".ProblemCorrelation", pRef_1, myStepPage, (Object)pega.resolveMethodCall("substring--(String,int,int)", "substring", null, null, new Object[]{line, Integer.valueOf(0), Integer.valueOf(cut)}), "sTN", false, true);
        actionEpilog(pz_CurrentTraceInfo, "6.1", "Set .ProblemCorrelation", source, target);
        return CODE_CONTINUE;
    }

    /**
     * Filled once in the static block below with its single entry.
     */
    private static final Map oMetaData = new HashMap<>(1);
    static {
        oMetaData.put(".pyCallSuperClassModel", "true");
    }
    /**
     * Returned as-is by getUsedRules; the next array is likewise returned by
     * getDependentRuleInfos.
     */
    private static final String oDependencies[] = {"Rule-Obj-Model:PROCESSPROBLEMCORRELATIONSERVICEANDCONNECTTIME"};
    private static final DependentRuleInfo oDependentRuleInfos[] = {
        new DependentRuleInfo("PROCESSPROBLEMCORRELATIONSERVICEANDCONNECTTIME", "Rule-Obj-Model", "PEGAAES-DATA-ALERT", false, "", "PegaAES", "09-01-01", "RULE-OBJ-MODEL PEGAAES-DATA-ALERT PROCESSPROBLEMCORRELATIONSERVICEANDCONNECTTIME #20210617T022644.117 GMT", "!PROCESSPROBLEMCORRELATIONSERVICEANDCONNECTTIME", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 1044895655)
    };

    /**
     * Every action method shown returns CODE_CONTINUE; perform compares each result against
     * CODE_EXIT_MODEL.
     */
    private static final int CODE_CONTINUE = 0;
    private static final int CODE_EXIT_ITERATION = 1;
    private static final int CODE_EXIT_MODEL = 2;
    /**
     * Set at the start of perform and cleared by cleanForReuse.
     */
    private ClipboardPage myStepPage;
    String pz_CurrentRuleKey = "";

    /**
     * pRef_1 is the write target for ProblemCorrelation in steps 4.1, 6.1 and 8, and pRef_5 is the
     * target for Line in step 2.1.
     */
    public static final String[] pRef_1 = {"", "", "ProblemCorrelation", ""};
    public static final String[] pRef_5 = {"", "", "Line", ""};
    /**
     * Built once for the class and resolved against the current step page on each use.
     */
    private static final ScalarValueQuery problemCorrelationQuery =
        FUAUtil.createQueryBuilder().scalarProperty("ProblemCorrelation").buildScalarValueQuery();
    private static final ScalarValueQuery lineQuery =
        FUAUtil.createQueryBuilder().scalarProperty("Line").buildScalarValueQuery();

    /**
     * Shared by all instances; perform passes it to every trace call, and the ruleset accessors
     * read it.
     */
    private static final RuleTraceInfo traceInfo = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-DATA-ALERT PROCESSPROBLEMCORRELATIONSERVICEANDCONNECTTIME #20210617T022644.117 GMT", "PegaAES-Data-Alert ProcessProblemCorrelationServiceAndConnectTime", "PegaAES", "09-01-01", "20210617T022644.117 GMT");
}
