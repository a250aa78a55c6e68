/*
 * Sets up default filter values on the current step page and then hands off to another data
 * transform. If RequestorType has no value, it first fills in RequestorType and RequestorName. It
 * then sets Interval, stores the current hour as a parameter, sets DateFrom and DateTo around the
 * current time, and applies SetDatesFromFilter with the interval passed as a parameter. Finally it
 * records the Boolean results of two activities as parameters and sets pyWord. Each step is
 * wrapped in actionProlog/actionEpilog for tracing, and the whole run sits between modelProlog and
 * modelEpilog.
 */
package com.belvarex.generated.model;

import com.lanritec.ibm.icu.math.BigDecimal;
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
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("all")
public class ra_model_setdefaultinterval_08c58f4ec12a312162cdaf9f1e313cc7 extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail
{

  /**
   * Delegates to cleanForReuse, so a new instance starts in the same state as a reused one.
   */
  public ra_model_setdefaultinterval_08c58f4ec12a312162cdaf9f1e313cc7(PegaAPI aContext)
  {
    cleanForReuse(aContext);
  }

  /**
   * Steps run strictly in order because later steps read values written by earlier ones: step 4
   * reads HoulyPart from step 3, and step 6 reads Interval from step 2.
   */
  public void perform()
  {
    StringMap sm = new HashStringMap();
    sm.putString("pxObjClass", "Rule-Obj-Model");
    RuleTraceInfo traceInfo = ra_model_setdefaultinterval_08c58f4ec12a312162cdaf9f1e313cc7.traceInfo;

    pega.modelProlog(traceInfo);
    // Per-action tracing is switched on when any one of the four begin/end trace events is enabled
    // for this rule.
    setDataTransformBeingTraced(pega.isTraceEnabled("Data Transform Begin", traceInfo) || pega.isTraceEnabled("Data Transform End", traceInfo) || pega.isTraceEnabled("Action Begin", traceInfo) || pega.isTraceEnabled("Action End", traceInfo));

    // The step page is captured once here; every property write and query in this run, including
    // those in the two helpers, uses this page.
    myStepPage = tools.getStepPage();
    ClipboardPage sourcePage = null;
    ClipboardPage targetPage = null;
    try {
      // Step 1 runs only when the condition holds, that is, when RequestorType has no value.
      if (whenCondition_1(traceInfo))
      {
        ClipboardPage pg = pega.getScopedStepContext("TARGET");
        actionProlog(traceInfo, "1", "When", (ClipboardPage)null, pg);

        // A result equal to CODE_EXIT_MODEL ends the transform here, and the return still passes
        // through the finally block, so modelEpilog runs.
        if (when_1(traceInfo) == CODE_EXIT_MODEL)
        {
          traceActionEnd(traceInfo, "Exit Data Transform", null);
          return;
        }

        actionEpilog(traceInfo, "1", "When", (ClipboardPage)null, pg);
      }

      // SOURCE and TARGET are fetched again before each step and are passed only to the trace
      // calls.
      sourcePage = pega.getScopedStepContextIfPresent("SOURCE");
      targetPage = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, "2", "Set .Interval", sourcePage, targetPage);

      // Overwrites any existing Interval with "Last7days"; step 6 reads this value back through
      // intervalQuery.
      pega.setViaPropRef(".Interval", intervalRef, myStepPage, "Last7days", "stN", false, true);

      actionEpilog(traceInfo, "2", "Set .Interval", sourcePage, targetPage);

      sourcePage = pega.getScopedStepContextIfPresent("SOURCE");
      targetPage = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, "3", "Set Param.HoulyPart", sourcePage, targetPage);

      // The current time is formatted as an internal date-time string, converted to a BigDecimal,
      // and passed to hour. The Integer result is then stored as a decimal parameter; for example,
      // a time whose hour is 14 stores 14.
      tools.putParamValue("HoulyPart", 'E', BigDecimal.valueOf((double)((Integer)pega.resolveMethodCall("hour--(BigDecimal)", "hour", null, null, new Object[] { 
        pega.resolveMethodCall("dateTimeToBigDecimal--(String,String,PublicAPI)", "dateTimeToBigDecimal", null, null, new Object[] {
        PRDateFormat.formatIDT(System.currentTimeMillis()), "DateTime", tools }) })).intValue()));

      actionEpilog(traceInfo, "3", "Set Param.HoulyPart", sourcePage, targetPage);

      sourcePage = pega.getScopedStepContextIfPresent("SOURCE");
      targetPage = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, "4", "Set .DateFrom", sourcePage, targetPage);

      // pxGetSpecifiedTimeOnDate puts the current date at HoulyPart:00:00 in GMT. addToDate then
      // shifts that by -7 in its first offset argument and 0 in the other three, and the resulting
      // string is parsed into a date-time. With HoulyPart 14, the minutes and seconds become zero
      // before the shift.
      pega.setViaPropRef(".DateFrom", dateFromRef, myStepPage, 
        FUAUtil.parseStringAsDateTime(
        pega, (String)pega.resolveMethodCall("addToDate--(String,String,String,String,String)", "addToDate", "Pega-RULES", "DateTime", new Object[] { 
        pega.resolveMethodCall("pxGetSpecifiedTimeOnDate--(String,int,int,int,String)", "pxGetSpecifiedTimeOnDate", null, null, new Object[] { 
        PRDateFormat.formatIDT(System.currentTimeMillis()), 
        Integer.valueOf(tools.getParamAsInteger('E', "HoulyPart")), 
        Integer.valueOf(0), 
        Integer.valueOf(0), 
        "GMT" }), Integer.toString(-7), Integer.toString(0), Integer.toString(0), 
        Integer.toString(0) })), "sMN", false, true);

      actionEpilog(traceInfo, "4", "Set .DateFrom", sourcePage, targetPage);

      sourcePage = pega.getScopedStepContextIfPresent("SOURCE");
      targetPage = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, "5", "Set .DateTo", sourcePage, targetPage);

      // Reads the clock again, so DateTo can be slightly later than the instants used in steps 3
      // and 4.
      pega.setViaPropRef(".DateTo", dateToRef, myStepPage, 
        PRDateFormat.formatIDT(System.currentTimeMillis()), "sMN", false, true);

      actionEpilog(traceInfo, "5", "Set .DateTo", sourcePage, targetPage);

      // A fresh parameter page keeps the called transform's parameters apart from this one's; it
      // carries only IntervalValue, the text of Interval after step 2.
      ParameterPage params = 
        new ParameterPage();
      params.putParamValue("IntervalValue", 'T', intervalQuery.resolveToString(tools, myStepPage, 'T'));

      actionProlog(traceInfo, "6", "Apply Data Transform SetDatesFromFilter", (ClipboardPage)null, (ClipboardPage)null);
      String classID = null;
      // The called transform is resolved against the step page's class, falling back to the fixed
      // class when there is no page or its class name is empty.
      if (myStepPage != null) {
        classID = myStepPage.getClassName();
      }
      if ((classID == null) || (classID.length() == 0)) {
        classID = "PegaAES-UI-Performance";
      }
      StringMap pPrimes = new HashStringMap(3);
      pPrimes.putString("pxObjClass", "Rule-Obj-Model");
      pPrimes.putString("pyModelName", "SetDatesFromFilter");
      pPrimes.putString("pyClassName", classID);
      // Runs on the same step page, so anything it writes to Interval, DateFrom or DateTo replaces
      // the values set in steps 2 to 5.
      tools.applyModel(myStepPage, pPrimes, params);

      actionEpilog(traceInfo, "6", "Apply Data Transform SetDatesFromFilter", (ClipboardPage)null, (ClipboardPage)null);

      sourcePage = pega.getScopedStepContextIfPresent("SOURCE");
      targetPage = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, "7", "Set param.test", sourcePage, targetPage);

      // Runs UsageviewerWarnings on the primary page and stores its Boolean result as the text
      // "true" or "false".
      tools.putParamValue("test", 'T', 
        String.valueOf(((Boolean)pega.resolveMethodCall("pxExecuteAnActivity--(ClipboardPage,String)", "pxExecuteAnActivity", null, "Utilities", new Object[] { 
        tools.getPrimaryPage(), "UsageviewerWarnings" })).booleanValue()));

      actionEpilog(traceInfo, "7", "Set param.test", sourcePage, targetPage);

      sourcePage = pega.getScopedStepContextIfPresent("SOURCE");
      targetPage = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, "8", "Set param.Requestorlist", sourcePage, targetPage);

      // Runs CreateRequestorList after the warnings activity and stores its result the same way.
      tools.putParamValue("Requestorlist", 'T', 
        String.valueOf(((Boolean)pega.resolveMethodCall("pxExecuteAnActivity--(ClipboardPage,String)", "pxExecuteAnActivity", null, "Utilities", new Object[] { 
        tools.getPrimaryPage(), "CreateRequestorList" })).booleanValue()));

      actionEpilog(traceInfo, "8", "Set param.Requestorlist", sourcePage, targetPage);

      sourcePage = pega.getScopedStepContextIfPresent("SOURCE");
      targetPage = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo, "9", "Set .pyWord", sourcePage, targetPage);

      pega.setViaPropRef(".pyWord", pyWordRef, myStepPage, "chart", "sTN", false, true);

      actionEpilog(traceInfo, "9", "Set .pyWord", sourcePage, targetPage);
    }
    catch (RuntimeException exception)
    {
      // The failure is passed to traceActionEnd and rethrown unchanged; modelEpilog still runs in
      // the finally block.
      traceActionEnd(traceInfo, null, exception);
      throw exception;
    }
    finally
    {
      modelEpilog(traceInfo);
    }
  }

  /**
   * Passes the resolved text of RequestorType to PropertyHasValue and compares the result with
   * interpretBoolean("false"). For example, a false result gives false == false, which is true, so
   * step 1 runs.
   */
  private boolean whenCondition_1(RuleTraceInfo traceInfo)
  {
    boolean result = false;
    boolean isMessageSet = true;
    // The frame pushed here is handed to activityPreTranIndeterminateConditionalCheck in the
    // finally block, so that check runs whether evaluation succeeds or throws.
    PRStackFrame sF = pega.pushStackFrame("When", null, false, true);
    try {
      pega.activityStepWhenExpressionProlog(traceInfo, "@PropertyHasValue(tools,.RequestorType)==\"false\"");
      try {
        {
          boolean pz_7 = ((Boolean)pega.resolveMethodCall("PropertyHasValue--(PublicAPI,String)", "PropertyHasValue", null, null, new Object[] {
          tools, requestorTypeQuery.resolveToString(tools, myStepPage, 'T') })).booleanValue() == tools.interpretBoolean("false");
          result = pz_7;
        }
        pega.activityStepWhenExpressionEpilog(traceInfo, "@PropertyHasValue(tools,.RequestorType)==\"false\"", result);
      }
      catch (RuntimeException a)
      {
        log.error("Exception caught while evaluating when", a);
        // The runtime error is logged and wrapped; the new message is the expression text followed
        // by the original message.
        throw new IndeterminateConditionalException(new StringBuilder().append("@PropertyHasValue(tools,.RequestorType)==\"false\" ").append(a.getMessage()).toString(), a);
      }
    }
    finally {
      FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, isMessageSet, sF);
    }
    return result;
  }

  /**
   * Writes RequestorType "BROWSER" and RequestorName "WEB" to the step page and returns rc, which
   * stays 0, the value of CODE_CONTINUE.
   */
  private int when_1(RuleTraceInfo traceInfo)
  {
    ClipboardPage sourcePage = null;
    ClipboardPage targetPage = null;

    int rc = 0;

    sourcePage = pega.getScopedStepContextIfPresent("SOURCE");
    targetPage = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(traceInfo, "1.1", "Set .RequestorType", sourcePage, targetPage);

    pega.setViaPropRef(".RequestorType", requestorTypeRef, myStepPage, "BROWSER", "sTN", false, true);

    actionEpilog(traceInfo, "1.1", "Set .RequestorType", sourcePage, targetPage);

    sourcePage = pega.getScopedStepContextIfPresent("SOURCE");
    targetPage = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(traceInfo, "1.2", "Set .RequestorName", sourcePage, targetPage);

    pega.setViaPropRef(".RequestorName", requestorNameRef, myStepPage, "WEB", "sTN", false, true);

    actionEpilog(traceInfo, "1.2", "Set .RequestorName", sourcePage, targetPage);

    return rc;
  }

  /**
   * A single static map shared by all instances; getMetadata returns this instance itself.
   */
  private static final Map metaData = new HashMap(1);

  static {
    metaData.put(".pyCallSuperClassModel", "true");
  }

  /**
   * Returned as-is by getUsedRules.
   */
  private static final String[] dependencies = { "Rule-Obj-Model:SETDEFAULTINTERVAL" };

  /**
   * Returned as-is by getDependentRuleInfos.
   */
  private static final DependentRuleInfo[] dependentRuleInfos = { new DependentRuleInfo("SETDEFAULTINTERVAL", "Rule-Obj-Model", "PEGAAES-UI-PERFORMANCE", false, "", "UsageViewer_20190214T080944193", "02-01-25", "RULE-OBJ-MODEL PEGAAES-UI-PERFORMANCE SETDEFAULTINTERVAL #20201217T124131.539 GMT", "!SETDEFAULTINTERVAL", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 1474111319) };

  /**
   * Step result codes; perform compares a helper's result only against CODE_EXIT_MODEL.
   */
  private static final int CODE_CONTINUE = 0;

  private static final int CODE_EXIT_ITERATION = 1;

  private static final int CODE_EXIT_MODEL = 2;
  /**
   * Null outside a run: cleanForReuse clears it and perform sets it, so the helpers and the
   * queries depend on perform having set it first.
   */
  private ClipboardPage myStepPage;

  public Map getMetadata()
  {
    return metaData;
  }

  /**
   * There are no per-instance resources to set up or release; per-run state is reset in
   * cleanForReuse.
   */
  public void fuaInit()
  {
  }

  public void fuaDestroy()
  {
  }

  public String[] getUsedRules()
  {
    return dependencies;
  }

  public DependentRuleInfo[] getDependentRuleInfos() {
    return dependentRuleInfos;
  }

  public static String getFUAContentHash() {
    return "3905039239f66654c7184ad93e33da81";
  }

  public String getDefinitionAppliesToClass()
  {
    return "PegaAES-UI-Performance";
  }

  public String getAspect()
  {
    return "Model";
  }

  public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
    return traceInfo;
  }

  /**
   * Builds a new two-element array on each call from traceInfo's rule set name and version.
   */
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion() };
  }

  /**
   * Both tools and pega point to the same context. This must run before perform on a reused
   * instance so that the step page and rule key do not carry over from the previous run.
   */
  public void cleanForReuse(PegaAPI aContext) {
    tools = aContext;
    pega = aContext;
    myStepPage = null;
    currentRuleKey = "";
  }

  String currentRuleKey = "";
  /**
   * Each property reference is a four-element array whose third entry names the property; it is
   * passed to setViaPropRef together with the property text.
   */
  public static final String[] dateToRef = { "", "", "DateTo", "" };

  public static final String[] pyWordRef = { "", "", "pyWord", "" };

  public static final String[] intervalRef = { "", "", "Interval", "" };

  public static final String[] requestorNameRef = { "", "", "RequestorName", "" };

  public static final String[] requestorTypeRef = { "", "", "RequestorType", "" };

  public static final String[] dateFromRef = { "", "", "DateFrom", "" };
  /**
   * Built once when the class loads; each query reads the named property from the page supplied at
   * resolve time.
   */
  private static final ScalarValueQuery intervalQuery = 
    FUAUtil.createQueryBuilder().scalarProperty("Interval").buildScalarValueQuery();
  private static final ScalarValueQuery requestorTypeQuery = 
    FUAUtil.createQueryBuilder().scalarProperty("RequestorType").buildScalarValueQuery();
  /**
   * Used only to log a failed when-condition evaluation.
   */
  private static final LogHelper log = new LogHelper("Rule_Obj_Model.SetDefaultInterval.PegaAES_UI_Performance.Model");
  /**
   * Shared by all instances; it is used by every trace call in perform and returned by
   * getTraceInfoForUnqualifiedVersion.
   */
  private static final RuleTraceInfo traceInfo = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-UI-PERFORMANCE SETDEFAULTINTERVAL #20201217T124131.539 GMT", "PegaAES-UI-Performance SetDefaultInterval", "UsageViewer_20190214T080944193", "02-01-25", "20201217T124131.539 GMT");
}
