/*
 * Sets requestor-type flags on the current step page from the RequestorID parameter, as a traced
 * data transform run through perform. perform stops first when the ID is shorter than three
 * characters, and then continues only if the ID matches a start-anchored character-class pattern;
 * otherwise it returns with nothing changed. For a matching ID, when2 stores the upper-cased first
 * character in param.reqType and ORs a test on it into three boolean properties, so flags that are
 * already true stay true. The context bound by cleanForReuse and the step page captured in perform
 * are state that the step methods read, and the remaining members expose fixed rule metadata and
 * dependencies.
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

/**
 * Instances can be reused, since cleanForReuse rebinds the context and clears the step page, so
 * the fields hold per-run state.
 */
public class ra_model_setrequestortypes_b73f9678569147363470dd4868d3c45b extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail
{
  /**
   * Used by both condition methods to log an evaluation failure before wrapping and rethrowing it.
   */
  private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.SetRequestorTypes.PegaAES_Work_.Model");

  public ra_model_setrequestortypes_b73f9678569147363470dd4868d3c45b(PegaAPI aContext)
  {
    // Delegates to cleanForReuse so that fresh and reused instances start from the same state.
    cleanForReuse(aContext);
  }

  public void perform()
  {
    HashStringMap modelKeys = new HashStringMap();
    modelKeys.putString("pxObjClass", "Rule-Obj-Model");

    RuleTraceInfo pz_CurrentTraceInfo = oTraceInfo;
    pega.modelProlog(pz_CurrentTraceInfo);

    // Tracing of this transform is on if any one of the four begin and end events is enabled.
    setDataTransformBeingTraced(pega.isTraceEnabled("Data Transform Begin", pz_CurrentTraceInfo) || pega.isTraceEnabled("Data Transform End", pz_CurrentTraceInfo) || pega.isTraceEnabled("Action Begin", pz_CurrentTraceInfo) || pega.isTraceEnabled("Action End", pz_CurrentTraceInfo));

    // Must be captured before step 2, because when2 reads and writes all three flags on this page.
    myStepPage = tools.getStepPage();

    try
    {
      // Step 1 takes an ID of fewer than three characters, e.g. "AB" with length 2, and exits
      // before any property is set; "ABC" with length 3 falls through to step 2.
      if (whenCondition1(pz_CurrentTraceInfo))
      {
        ClipboardPage target = pega.getScopedStepContext("TARGET");
        actionProlog(pz_CurrentTraceInfo, "1", "When", null, target);

        int code = when1(pz_CurrentTraceInfo);
        // when1 always returns 2, so whenever step 1 runs the transform ends here and the step 1
        // epilog is skipped.
        if (code == 2)
        {
          traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
          return;
        }

        actionEpilog(pz_CurrentTraceInfo, "1", "When", null, target);
      }

      // Step 2 runs only for an ID that matches the pattern; any other ID returns with no flag
      // changed, and the finally block still runs modelEpilog.
      if (!whenCondition2(pz_CurrentTraceInfo)) {
        return;
      }
      ClipboardPage target = pega.getScopedStepContext("TARGET");
      actionProlog(pz_CurrentTraceInfo, "2", "When", null, target);

      int code = when2(pz_CurrentTraceInfo);
      if (code == 2)
      {
        traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
        return;
      }

      actionEpilog(pz_CurrentTraceInfo, "2", "When", null, target);
      return;
    }
    catch (RuntimeException e)
    {
      // Any failure, including an IndeterminateConditionalException from a condition, is traced as
      // the end of the action together with the exception and then rethrown unchanged.
      traceActionEnd(pz_CurrentTraceInfo, null, e);
      throw e;
    }
    finally
    {
      // Runs on every exit path: the early returns, the normal end and a thrown exception.
      modelEpilog(pz_CurrentTraceInfo);
    }
  }

  private boolean whenCondition1(RuleTraceInfo pz_CurrentTraceInfo)
  {
    // Never changed afterwards, so the finally check always receives true.
    boolean isIndeterminateConditionalException = true;
    // The When frame pushed here is handed to FUAUtil in the finally block, whether evaluation
    // returned or threw.
    PRStackFrame pz_Stack = pega.pushStackFrame("When", null, false, true);
    try
    {
      pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@length(param.RequestorID) &lt; 3");
      try
      {
        // The length comes back from the runtime function call and is cast to Integer; a
        // ClassCastException or any other runtime failure is caught below.
        boolean pz_TempConditional = ((Integer)pega.resolveMethodCall("length--(String)", "length", null, null, new Object[] { tools.getParamValue("RequestorID") })).intValue() < 3;
        pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@length(param.RequestorID) &lt; 3", pz_TempConditional);
        return pz_TempConditional;
      }
      catch (RuntimeException anyException)
      {
        // The wrapped message starts with the expression text followed by the cause's message, so
        // the failing condition can be identified from the error.
        oLog.error("Exception caught while evaluating when", anyException);

        throw new IndeterminateConditionalException("@length(param.RequestorID) &lt; 3 " + anyException.getMessage(), anyException);
      }
    }
    finally
    {
      FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, isIndeterminateConditionalException, pz_Stack);
    }
  }

  private int when1(RuleTraceInfo pz_CurrentTraceInfo)
  {
    actionProlog(pz_CurrentTraceInfo, "1.1", "Exit Data Transform", null, null);
    actionEpilog(pz_CurrentTraceInfo, "1.1", "Exit Data Transform", null, null);
    // 2 is the exit code that perform tests for.
    return 2;
  }

  private boolean whenCondition2(RuleTraceInfo pz_CurrentTraceInfo)
  {
    boolean isIndeterminateConditionalException = true;
    PRStackFrame pz_Stack = pega.pushStackFrame("When", null, false, true);
    try
    {
      pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@pxContainsViaRegex(param.RequestorID,\"^[A,B,H,P,a,b,h,p]\",true)");
      try
      {
        // The ^ anchor makes only the first character count against the bracketed class; the third
        // argument is passed as true.
        boolean pz_TempConditional = ((Boolean)pega.resolveMethodCall("pxContainsViaRegex--(String,String,boolean)", "pxContainsViaRegex", null, null, new Object[] { tools.getParamValue("RequestorID"), "^[A,B,H,P,a,b,h,p]", Boolean.valueOf(true) })).booleanValue();
        pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@pxContainsViaRegex(param.RequestorID,\"^[A,B,H,P,a,b,h,p]\",true)", pz_TempConditional);
        return pz_TempConditional;
      }
      catch (RuntimeException anyException)
      {
        oLog.error("Exception caught while evaluating when", anyException);

        throw new IndeterminateConditionalException("@pxContainsViaRegex(param.RequestorID,\"^[A,B,H,P,a,b,h,p]\",true) " + anyException.getMessage(), anyException);
      }
    }
    finally
    {
      FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, isIndeterminateConditionalException, pz_Stack);
    }
  }

  private int when2(RuleTraceInfo pz_CurrentTraceInfo)
  {
    // The requestor type is the upper-cased first letter of the requestor ID
    ClipboardPage reqTypeSource = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage reqTypeTarget = pega.getScopedStepContextIfPresent("TARGET");

    actionProlog(pz_CurrentTraceInfo, "2.1", "Set param.reqType", reqTypeSource, reqTypeTarget);

    // reqType is the upper-cased substring(0,1) of the ID, e.g. "hq77" gives "H"; the ID has at
    // least three characters here, because step 1 exits for shorter ones.
    tools.putParamValue("reqType", 'T', ((String)pega.resolveMethodCall("toUpperCase--(String)", "toUpperCase", null, null, new Object[] { pega.resolveMethodCall("substring--(String,int,int)", "substring", null, null, new Object[] { tools.getParamValue("RequestorID"), Integer.valueOf(0), Integer.valueOf(1) }) })));

    actionEpilog(pz_CurrentTraceInfo, "2.1", "Set param.reqType", reqTypeSource, reqTypeTarget);

    ClipboardPage source = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(pz_CurrentTraceInfo, "2.2", "Set .IsBatchAffected", source, target);

    // IsBatchAffected becomes its current value OR reqType equal to "B", so a true value is never
    // reset to false by this step.
    pega.setViaPropRef(".IsBatchAffected", pRef_3, myStepPage, (batchAffectedQuery.resolveToBoolean(tools, myStepPage, 'S')) || tools.getParamValue("reqType").equals("B"), "sSN", false, true);

    actionEpilog(pz_CurrentTraceInfo, "2.2", "Set .IsBatchAffected", source, target);

    source = pega.getScopedStepContextIfPresent("SOURCE");
    target = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(pz_CurrentTraceInfo, "2.3", "Set .IsServiceAffected", source, target);

    boolean rValueCondition = (serviceAffectedQuery.resolveToBoolean(tools, myStepPage, 'S'));
    // Only reqType "A" forces IsServiceAffected to true; any other type writes back the value that
    // was read.
    rValueCondition = rValueCondition || (tools.getParamValue("reqType").equals("A"));

    pega.setViaPropRef(".IsServiceAffected", pRef_5, myStepPage, rValueCondition, "sSN", false, true);

    actionEpilog(pz_CurrentTraceInfo, "2.3", "Set .IsServiceAffected", source, target);

    source = pega.getScopedStepContextIfPresent("SOURCE");
    target = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(pz_CurrentTraceInfo, "2.4", "Set .IsWebUserAffected", source, target);

    rValueCondition = (webUserAffectedQuery.resolveToBoolean(tools, myStepPage, 'S'));
    // Only "H" forces this flag; for a "P" ID none of the three flags is forced, and each keeps
    // its current value.
    rValueCondition = rValueCondition || (tools.getParamValue("reqType").equals("H"));

    pega.setViaPropRef(".IsWebUserAffected", pRef_7, myStepPage, rValueCondition, "sSN", false, true);

    actionEpilog(pz_CurrentTraceInfo, "2.4", "Set .IsWebUserAffected", source, target);

    // 0 lets perform continue to the step 2 epilog.
    return 0;
  }

  /**
   * Filled once by the static initializer, and getMetadata hands this same map to every instance.
   */
  private static Map oMetaData;

  public Map getMetadata() { return oMetaData; }

  private static final String[] oDependencies = { "Rule-Obj-Model:SETREQUESTORTYPES" };

  public String[] getUsedRules() { return oDependencies; } 

  private static final DependentRuleInfo[] oDependentRuleInfos = { new DependentRuleInfo("SETREQUESTORTYPES", "Rule-Obj-Model", "PEGAAES-WORK-", false, "", "PegaAES", "09-01-01", "RULE-OBJ-MODEL PEGAAES-WORK- SETREQUESTORTYPES #20210617T022654.227 GMT", "!SETREQUESTORTYPES", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -697726422) };

  public DependentRuleInfo[] getDependentRuleInfos() {
    return oDependentRuleInfos;
  }

  public static String getFUAContentHash() {
    return "2d122555a80d54a9c6f0c7aeefdd27f1";
  }

  public String getDefinitionAppliesToClass() { return "PegaAES-Work-"; }

  public String getAspect()
  {
    return "Model";
  }

  public RuleTraceInfo getTraceInfoForUnqualifiedVersion() { return oTraceInfo; }

  /**
   * Builds a new two-element array on each call, with the rule-set name first and the rule-set
   * version second, both taken from oTraceInfo.
   */
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion() };
  }

  /**
   * Set at the start of perform and cleared by cleanForReuse, so it is null between runs.
   */
  private ClipboardPage myStepPage;
  /**
   * Codes returned by the step methods; perform compares the result with the literal 2 rather than
   * with these names.
   */
  private static final int CODE_CONTINUE = 0;
  private static final int CODE_EXIT_ITERATION = 1;
  private static final int CODE_EXIT_MODEL = 2;

  public void cleanForReuse(PegaAPI aContext)
  {
    // tools and pega both refer to the same context object.
    tools = aContext;
    pega = aContext;
    myStepPage = null;
    pz_CurrentRuleKey = "";
  }

  public void fuaInit() {
  }

  public void fuaDestroy() {
  }

  String pz_CurrentRuleKey = "";
  /**
   * Property references passed to setViaPropRef, with the property name in the third slot.
   */
  public static final String[] pRef_3 = { "", "", "IsBatchAffected", "" };
  public static final String[] pRef_7 = { "", "", "IsWebUserAffected", "" };
  public static final String[] pRef_5 = { "", "", "IsServiceAffected", "" };
  /**
   * Built once at class load and shared; each reads the current boolean value of its flag from the
   * step page in when2.
   */
  private static final ScalarValueQuery webUserAffectedQuery = FUAUtil.createQueryBuilder().scalarProperty("IsWebUserAffected").buildScalarValueQuery();
  private static final ScalarValueQuery serviceAffectedQuery = FUAUtil.createQueryBuilder().scalarProperty("IsServiceAffected").buildScalarValueQuery();
  private static final ScalarValueQuery batchAffectedQuery = FUAUtil.createQueryBuilder().scalarProperty("IsBatchAffected").buildScalarValueQuery();
  /**
   * Static and shared by all instances; perform and the unqualified-version accessors read it.
   */
  private static final RuleTraceInfo oTraceInfo = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-WORK- SETREQUESTORTYPES #20210617T022654.227 GMT", "PegaAES-Work- SetRequestorTypes", "PegaAES", "09-01-01", "20210617T022654.227 GMT");

  static {
    (oMetaData = new HashMap(1)).put(".pyCallSuperClassModel", "false");
  }
}
