/*
 * Builds a correlation key for an exception record and writes it to .ProblemCorrelation on the
 * step page. perform tests four conditions in a fixed order, and only the first one that holds
 * runs its action method; if none holds, nothing is written. Each condition and action reads
 * RootExceptionClass, RootExceptionMessage, TopLevelExceptionClass or LastInput through static
 * scalar queries resolved against myStepPage. Some actions first store a substring in a parameter
 * (RootMsg, AgentName, ServiceName) and then read it back in a second step, so the step order
 * inside a branch matters. Every condition and step is wrapped in tracing prolog and epilog calls,
 * and cleanForReuse must set tools and pega before perform runs.
 */
package com.belvarex.generated.model;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.MetadataAvail;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

/**
 * Instances can be reused: cleanForReuse resets the per-run fields, and the static queries, trace
 * info and metadata are shared by every instance.
 */
public class ra_model_processproblemcorrelationspecific_2401e76dc8053b4afb538b50976c1978 extends com.lanritec.belvarex.pub.runtime.AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail
{
  /**
   * Calls cleanForReuse so that a new instance and a reused one start from the same field values.
   */
  public ra_model_processproblemcorrelationspecific_2401e76dc8053b4afb538b50976c1978(PegaAPI aContext)
  {
    this.cleanForReuse(aContext);
  }

  public void perform()
  {
    com.lanritec.belvarex.pub.util.HashStringMap oMyStepPrimitiveMap = new com.lanritec.belvarex.pub.util.HashStringMap();
    oMyStepPrimitiveMap.putString("pxObjClass", "Rule-Obj-Model");
    
    RuleTraceInfo oRuleTraceInfo = RA_MODEL_PROCESSPROBLEMCORRELATIONSPECIFIC_2401E76DC8053B4AFB538B50976C1978_RTI;
    pega.modelProlog(oRuleTraceInfo);
    // Tracing counts as on when any one of the four begin or end events is enabled for this rule.
    setDataTransformBeingTraced(pega.isTraceEnabled("Data Transform Begin", oRuleTraceInfo) || pega.isTraceEnabled("Data Transform End", oRuleTraceInfo) || pega.isTraceEnabled("Action Begin", oRuleTraceInfo) || pega.isTraceEnabled("Action End", oRuleTraceInfo));
    // The step page is captured once here, and every query in the conditions and actions resolves
    // against it. This is why perform must run before any helper method.
    myStepPage = tools.getStepPage();
    try
    {
      // The branches form an if/else-if chain, so a record that meets several conditions is
      // handled only by the first. For example, a RootExceptionClass containing
      // "InvalidConfigurationException" takes this branch even if its message also starts with
      // "unable to execute agent".
      if (whenCondition_1(oRuleTraceInfo))
      {
        com.lanritec.belvarex.pub.clipboard.ClipboardPage oStepPage = pega.getScopedStepContext("TARGET");
        actionProlog(oRuleTraceInfo, "2", "When", null, oStepPage);
        // Each action method here returns CODE_CONTINUE, so control reaches actionEpilog. A return
        // of CODE_EXIT_MODEL would end the model early, with an "Exit Data Transform" trace.
        if (when_1(oRuleTraceInfo) == CODE_EXIT_MODEL)
        {
          traceActionEnd(oRuleTraceInfo, "Exit Data Transform", null);
          return;    
        }
        actionEpilog(oRuleTraceInfo, "2", "When", null, oStepPage);
      }
      else if (otherwiseWhenCondition_1(oRuleTraceInfo))
      {
        com.lanritec.belvarex.pub.clipboard.ClipboardPage oStepPage = pega.getScopedStepContext("TARGET");
        actionProlog(oRuleTraceInfo, "4", "Otherwise When", null, oStepPage);
        if (otherwiseWhen_1(oRuleTraceInfo) == CODE_EXIT_MODEL)
        {
          traceActionEnd(oRuleTraceInfo, "Exit Data Transform", null);
          return;    
        }
        actionEpilog(oRuleTraceInfo, "4", "Otherwise When", null, oStepPage);
      }
      else if (otherwiseWhenCondition_2(oRuleTraceInfo))
      {
        com.lanritec.belvarex.pub.clipboard.ClipboardPage oStepPage = pega.getScopedStepContext("TARGET");
        actionProlog(oRuleTraceInfo, "6", "Otherwise When", null, oStepPage);
        if (otherwiseWhen_2(oRuleTraceInfo) == CODE_EXIT_MODEL)
        {
          traceActionEnd(oRuleTraceInfo, "Exit Data Transform", null);
          return;    
        }
        actionEpilog(oRuleTraceInfo, "6", "Otherwise When", null, oStepPage);
      }
      else if (otherwiseWhenCondition_3(oRuleTraceInfo))
      {
        com.lanritec.belvarex.pub.clipboard.ClipboardPage oStepPage = pega.getScopedStepContext("TARGET");
        actionProlog(oRuleTraceInfo, "8", "Otherwise When", null, oStepPage);
        if (otherwiseWhen_3(oRuleTraceInfo) == CODE_EXIT_MODEL)
        {
          traceActionEnd(oRuleTraceInfo, "Exit Data Transform", null);
          return;    
        }
        actionEpilog(oRuleTraceInfo, "8", "Otherwise When", null, oStepPage);
      }
    }
    catch (RuntimeException ex)
    {
      // A runtime failure in a condition or action is traced as the end of the current action
      // together with the exception, then rethrown unchanged. The finally block still calls
      // modelEpilog, as it does after an early return.
      traceActionEnd(oRuleTraceInfo, null, ex);
      throw ex;
    }
    finally
    {
      modelEpilog(oRuleTraceInfo);
    }
  }


  /**
   * Returns true when RootExceptionClass contains "InvalidConfigurationException" anywhere,
   * because the check matches a substring rather than the whole class name.
   */
  private boolean whenCondition_1(RuleTraceInfo oRuleTraceInfo)
  {
    // The flag is never changed. It is passed to the finally check together with the frame pushed
    // on the next line.
    boolean bPushedVerifyPreTranIndeterminateConditionalFlag = true;
    // A "When" stack frame is pushed before evaluation. The finally block hands it to
    // activityPreTranIndeterminateConditionalCheck whether the condition returns or throws.
    PRStackFrame oIndeterminateConditionStackFrame = pega.pushStackFrame("When", null, false, true);
    try
    {
      pega.activityStepWhenExpressionProlog(oRuleTraceInfo, "@contains(.RootExceptionClass, \"InvalidConfigurationException\")");
      try
      {
        // The string function is looked up through pega by its signature key and the result is
        // cast to Boolean. The property value is resolved with the 'T' mode, as in every query in
        // this class.
        boolean bResult = ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[]{ rootExceptionClassQuery.resolveToString(tools, myStepPage, 'T'), "InvalidConfigurationException"})).booleanValue();
        pega.activityStepWhenExpressionEpilog(oRuleTraceInfo, "@contains(.RootExceptionClass, \"InvalidConfigurationException\")", bResult);
        return bResult;
      }
      catch (RuntimeException re)
      {
        // A failure while evaluating is logged, then rethrown as
        // IndeterminateConditionalException. The message carries the expression text followed by
        // the original message, and perform's catch traces it on the way out.
        oLog.error("Exception caught while evaluating when", re);
        throw new IndeterminateConditionalException("@contains(.RootExceptionClass, \"InvalidConfigurationException\") " + re.getMessage(), re);
      }
    }
    finally
    {
      FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, bPushedVerifyPreTranIndeterminateConditionalFlag, oIndeterminateConditionStackFrame);
    }
  }
  /**
   * Sets ProblemCorrelation to "REM: " followed by the root message. For the message "bad config"
   * the result is "REM: bad config". The exception class is not part of this key.
   */
  private int when_1(RuleTraceInfo oRuleTraceInfo)
  {
    //do (Set)
    com.lanritec.belvarex.pub.clipboard.ClipboardPage oSP = pega.getScopedStepContextIfPresent("SOURCE");
    // SOURCE and TARGET are fetched only to pass to the tracing calls. The IfPresent lookup lets
    // them be absent.
    com.lanritec.belvarex.pub.clipboard.ClipboardPage oTP = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(oRuleTraceInfo, "2.1", "Set .ProblemCorrelation", oSP, oTP);
    // pRef_3 is the shared reference to ProblemCorrelation, and the same target and options are
    // used by every branch that sets it.
    pega.setViaPropRef(".ProblemCorrelation", pRef_3, myStepPage, "REM: " + rootExceptionMessageQuery.resolveToString(tools, myStepPage, 'T'), "sTN", false, true);
    actionEpilog(oRuleTraceInfo, "2.1", "Set .ProblemCorrelation", oSP, oTP);
    return CODE_CONTINUE;
  }


  /**
   * Reached only when the first condition is false. It tests whether RootExceptionClass contains
   * "org.postgresql.util.PSQLException".
   */
  private boolean otherwiseWhenCondition_1(RuleTraceInfo oRuleTraceInfo)
  {
    boolean bPushedVerifyPreTranIndeterminateConditionalFlag = true;
    PRStackFrame oIndeterminateConditionStackFrame = pega.pushStackFrame("When", null, false, true);
    try
    {
      pega.activityStepWhenExpressionProlog(oRuleTraceInfo, "@contains(.RootExceptionClass,\"org.postgresql.util.PSQLException\")");
      try
      {
        boolean bResult = ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[]{ rootExceptionClassQuery.resolveToString(tools, myStepPage, 'T'), "org.postgresql.util.PSQLException"})).booleanValue();
        pega.activityStepWhenExpressionEpilog(oRuleTraceInfo, "@contains(.RootExceptionClass,\"org.postgresql.util.PSQLException\")", bResult);
        return bResult;
      }
      catch (RuntimeException re)
      {
        oLog.error("Exception caught while evaluating when", re);
        throw new IndeterminateConditionalException("@contains(.RootExceptionClass,\"org.postgresql.util.PSQLException\") " + re.getMessage(), re);
      }
    }
    finally
    {
      FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, bPushedVerifyPreTranIndeterminateConditionalFlag, oIndeterminateConditionStackFrame);
    }
  }
  /**
   * Runs two steps in order: step 4.1 stores RootMsg as a parameter, and step 4.2 reads it back.
   * Swapping them would build the key from an unset or stale parameter.
   */
  private int otherwiseWhen_1(RuleTraceInfo oRuleTraceInfo)
  {
    //do (Set)
    com.lanritec.belvarex.pub.clipboard.ClipboardPage oSP = pega.getScopedStepContextIfPresent("SOURCE");
    com.lanritec.belvarex.pub.clipboard.ClipboardPage oTP = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(oRuleTraceInfo, "4.1", "Set Param.RootMsg", oSP, oTP);
    // RootMsg is the text between the end of "ERROR:" and the start of "Detail:". For "ERROR: bad
    // key Detail: x", "ERROR:" sits at 0, so the start is 0 + 6 = 6 and the end is the index of
    // "Detail:", which is 15, giving " bad key " with its surrounding spaces kept. If "Detail:"
    // is absent, the span runs to the end of the message. If "ERROR:" is absent, indexOf yields
    // -1 and the start takes the wrong span.
    int iRootMsgEnd = ((Integer)pega.resolveMethodCall("indexOf--(String,String)", "indexOf", null, null, new Object[]{ rootExceptionMessageQuery.resolveToString(tools, myStepPage, 'T'), "Detail:"})).intValue();
    // A negative index means "Detail:" was not found, so the end index becomes the full message
    // length.
    if (iRootMsgEnd < 0)
    {
      iRootMsgEnd = rootExceptionMessageQuery.resolveToString(tools, myStepPage, 'T').length();
    }
    // The start index is worked out inline as the position of "ERROR:" plus the length of that
    // literal, which is 6. The end index is iRootMsgEnd from above.
    tools.putParamValue("RootMsg", 'T', (String)pega.resolveMethodCall("substring--(String,int,int)", "substring", null, null, new Object[]{ rootExceptionMessageQuery.resolveToString(tools, myStepPage, 'T'), new Integer(((Integer)pega.resolveMethodCall("indexOf--(String,String)", "indexOf", null, null, new Object[]{ rootExceptionMessageQuery.resolveToString(tools, myStepPage, 'T'), "ERROR:"})).intValue() + ((Integer)pega.resolveMethodCall("length--(String)", "length", null, "String", new Object[]{ "ERROR:"})).intValue()), new Integer(iRootMsgEnd)}));
    actionEpilog(oRuleTraceInfo, "4.1", "Set Param.RootMsg", oSP, oTP);
    //do (Set)
    com.lanritec.belvarex.pub.clipboard.ClipboardPage oSP2 = pega.getScopedStepContextIfPresent("SOURCE");
    com.lanritec.belvarex.pub.clipboard.ClipboardPage oTP2 = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(oRuleTraceInfo, "4.2", "Set .ProblemCorrelation", oSP2, oTP2);
    // Joins the class and RootMsg with ":". With RootMsg " bad key ", the key is
    // "org.postgresql.util.PSQLException: bad key ", and the spaces from the parameter stay in it.
    pega.setViaPropRef(".ProblemCorrelation", pRef_3, myStepPage, rootExceptionClassQuery.resolveToString(tools, myStepPage, 'T') + ":" + tools.getParamValue("RootMsg"), "sTN", false, true);
    actionEpilog(oRuleTraceInfo, "4.2", "Set .ProblemCorrelation", oSP2, oTP2);
    return CODE_CONTINUE;
  }


  /**
   * Both parts must hold. Because && short-circuits, RootExceptionMessage is not resolved when the
   * class check fails.
   */
  private boolean otherwiseWhenCondition_2(RuleTraceInfo oRuleTraceInfo)
  {
    boolean bPushedVerifyPreTranIndeterminateConditionalFlag = true;
    PRStackFrame oIndeterminateConditionStackFrame = pega.pushStackFrame("When", null, false, true);
    try
    {
      pega.activityStepWhenExpressionProlog(oRuleTraceInfo, "@contains(.RootExceptionClass,\"com.lanritec.belvarex.pub.PRRuntimeException\")&amp;&amp;@startsWith(.RootExceptionMessage,\"unable to execute agent\")");
      try
      {
        boolean bResult = ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[]{ rootExceptionClassQuery.resolveToString(tools, myStepPage, 'T'), "com.lanritec.belvarex.pub.PRRuntimeException"})).booleanValue() && ((Boolean)pega.resolveMethodCall("startsWith--(String,String)", "startsWith", null, null, new Object[]{ rootExceptionMessageQuery.resolveToString(tools, myStepPage, 'T'), "unable to execute agent"})).booleanValue();
        pega.activityStepWhenExpressionEpilog(oRuleTraceInfo, "@contains(.RootExceptionClass,\"com.lanritec.belvarex.pub.PRRuntimeException\")&amp;&amp;@startsWith(.RootExceptionMessage,\"unable to execute agent\")", bResult);
        return bResult;
      }
      catch (RuntimeException re)
      {
        oLog.error("Exception caught while evaluating when", re);
        throw new IndeterminateConditionalException("@contains(.RootExceptionClass,\"com.lanritec.belvarex.pub.PRRuntimeException\")&amp;&amp;@startsWith(.RootExceptionMessage,\"unable to execute agent\") " + re.getMessage(), re);
      }
    }
    finally
    {
      FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, bPushedVerifyPreTranIndeterminateConditionalFlag, oIndeterminateConditionStackFrame);
    }
  }
  /**
   * Stores AgentName in step 6.1 and reads it in step 6.2. Unlike the other branches, the message
   * is resolved once and reused in the index arithmetic.
   */
  private int otherwiseWhen_2(RuleTraceInfo oRuleTraceInfo)
  {
    //do (Set)
    com.lanritec.belvarex.pub.clipboard.ClipboardPage oSP = pega.getScopedStepContextIfPresent("SOURCE");
    com.lanritec.belvarex.pub.clipboard.ClipboardPage oTP = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(oRuleTraceInfo, "6.1", "Set Param.AgentName", oSP, oTP);
    // AgentName starts right after "unable to execute agent: " (its length is 25) and ends two
    // characters past the first "#", so the "#" and the one character after it are kept. With
    // "unable to execute agent: Foo #3 ..." the start is 0 + 25 = 25 and the end is 29 + 2 = 31,
    // giving "Foo #3". If no "#" is present, or the end falls below the start, the span runs to the
    // end of the message.
    String sAgentMsg = rootExceptionMessageQuery.resolveToString(tools, myStepPage, 'T');
    int iAgentStart = ((Integer)pega.resolveMethodCall("indexOf--(String,String)", "indexOf", null, null, new Object[]{ sAgentMsg, "unable to execute agent: "})).intValue() + ((Integer)pega.resolveMethodCall("length--(String)", "length", null, "String", new Object[]{ "unable to execute agent: "})).intValue();
    int iAgentEnd = ((Integer)pega.resolveMethodCall("indexOf--(String,String)", "indexOf", null, null, new Object[]{ sAgentMsg, "#"})).intValue() + 2;
    if (iAgentEnd < iAgentStart)
    {
      iAgentEnd = sAgentMsg.length();
    }
    tools.putParamValue("AgentName", 'T', (String)pega.resolveMethodCall("substring--(String,int,int)", "substring", null, null, new Object[]{ sAgentMsg, new Integer(iAgentStart), new Integer(iAgentEnd)}));
    actionEpilog(oRuleTraceInfo, "6.1", "Set Param.AgentName", oSP, oTP);
    //do (Set)
    com.lanritec.belvarex.pub.clipboard.ClipboardPage oSP2 = pega.getScopedStepContextIfPresent("SOURCE");
    com.lanritec.belvarex.pub.clipboard.ClipboardPage oTP2 = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(oRuleTraceInfo, "6.2", "Set .ProblemCorrelation", oSP2, oTP2);
    // Key layout is class:AgentName:LastInput. With AgentName "Foo #3" and a PRRuntimeException
    // root class, it reads "com.lanritec.belvarex.pub.PRRuntimeException:Foo #3:" followed by the
    // LastInput value.
    pega.setViaPropRef(".ProblemCorrelation", pRef_3, myStepPage, rootExceptionClassQuery.resolveToString(tools, myStepPage, 'T') + ":" + tools.getParamValue("AgentName") + ":" + lastInputQuery.resolveToString(tools, myStepPage, 'T'), "sTN", false, true);
    actionEpilog(oRuleTraceInfo, "6.2", "Set .ProblemCorrelation", oSP2, oTP2);
    return CODE_CONTINUE;
  }


  /**
   * The message substring is checked before the class, and the class check runs only when the
   * message matches.
   */
  private boolean otherwiseWhenCondition_3(RuleTraceInfo oRuleTraceInfo)
  {
    boolean bPushedVerifyPreTranIndeterminateConditionalFlag = true;
    PRStackFrame oIndeterminateConditionStackFrame = pega.pushStackFrame("When", null, false, true);
    try
    {
      pega.activityStepWhenExpressionProlog(oRuleTraceInfo, "@contains(.RootExceptionMessage,\"due to missing ClusterName\") &amp;&amp; @contains(.RootExceptionClass,\"com.lanritec.belvarex.pub.PRAppRuntimeException\")");
      try
      {
        boolean bResult = ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[]{ rootExceptionMessageQuery.resolveToString(tools, myStepPage, 'T'), "due to missing ClusterName"})).booleanValue() && ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[]{ rootExceptionClassQuery.resolveToString(tools, myStepPage, 'T'), "com.lanritec.belvarex.pub.PRAppRuntimeException"})).booleanValue();
        pega.activityStepWhenExpressionEpilog(oRuleTraceInfo, "@contains(.RootExceptionMessage,\"due to missing ClusterName\") &amp;&amp; @contains(.RootExceptionClass,\"com.lanritec.belvarex.pub.PRAppRuntimeException\")", bResult);
        return bResult;
      }
      catch (RuntimeException re)
      {
        oLog.error("Exception caught while evaluating when", re);
        throw new IndeterminateConditionalException("@contains(.RootExceptionMessage,\"due to missing ClusterName\") &amp;&amp; @contains(.RootExceptionClass,\"com.lanritec.belvarex.pub.PRAppRuntimeException\") " + re.getMessage(), re);
      }
    }
    finally
    {
      FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, bPushedVerifyPreTranIndeterminateConditionalFlag, oIndeterminateConditionStackFrame);
    }
  }
  /**
   * Stores ServiceName in step 8.1, and step 8.2 builds the key from it. As in the other branches,
   * the parameter must be written before it is read.
   */
  private int otherwiseWhen_3(RuleTraceInfo oRuleTraceInfo)
  {
    //do (Set)
    com.lanritec.belvarex.pub.clipboard.ClipboardPage oSP = pega.getScopedStepContextIfPresent("SOURCE");
    com.lanritec.belvarex.pub.clipboard.ClipboardPage oTP = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(oRuleTraceInfo, "8.1", "Set Param.ServiceName", oSP, oTP);
    // ServiceName runs from just past "Discarding " (length 11) to the first "due". For
    // "Discarding Svc due to missing ClusterName", the start is 0 + 11 = 11 and "due" sits at 15,
    // giving "Svc " with its trailing space. The branch condition requires "due to missing
    // ClusterName", so "due" occurs somewhere in the message. Unlike the other branches, no
    // fallback index is used.
    tools.putParamValue("ServiceName", 'T', (String)pega.resolveMethodCall("substring--(String,int,int)", "substring", null, null, new Object[]{ rootExceptionMessageQuery.resolveToString(tools, myStepPage, 'T'), new Integer(((Integer)pega.resolveMethodCall("indexOf--(String,String)", "indexOf", null, null, new Object[]{ rootExceptionMessageQuery.resolveToString(tools, myStepPage, 'T'), "Discarding "})).intValue() + ((Integer)pega.resolveMethodCall("length--(String)", "length", null, "String", new Object[]{ "Discarding "})).intValue()), new Integer(((Integer)pega.resolveMethodCall("indexOf--(String,String)", "indexOf", null, null, new Object[]{ rootExceptionMessageQuery.resolveToString(tools, myStepPage, 'T'), "due"})).intValue())}));
    actionEpilog(oRuleTraceInfo, "8.1", "Set Param.ServiceName", oSP, oTP);
    //do (Set)
    com.lanritec.belvarex.pub.clipboard.ClipboardPage oSP2 = pega.getScopedStepContextIfPresent("SOURCE");
    com.lanritec.belvarex.pub.clipboard.ClipboardPage oTP2 = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(oRuleTraceInfo, "8.2", "Set .ProblemCorrelation", oSP2, oTP2);
    // This key uses TopLevelExceptionClass instead of RootExceptionClass. For a top-level class X
    // and ServiceName "Svc ", it gives "X:Svc ".
    pega.setViaPropRef(".ProblemCorrelation", pRef_3, myStepPage, topLevelExceptionClassQuery.resolveToString(tools, myStepPage, 'T') + ":" + tools.getParamValue("ServiceName"), "sTN", false, true);
    actionEpilog(oRuleTraceInfo, "8.2", "Set .ProblemCorrelation", oSP2, oTP2);
    return CODE_CONTINUE;
  }



  /**
   * A one-entry map filled in the static block below. getMetadata returns this same shared
   * instance to every caller.
   */
  private static final java.util.Map oMetaData = new java.util.HashMap(1);
  static {
    oMetaData.put(".pyCallSuperClassModel", "true");
  };

  /**
   * Returned by getUsedRules; it lists the single model rule this class implements.
   */
  private static final String[] oDependencies = new String[] {"Rule-Obj-Model:PROCESSPROBLEMCORRELATIONSPECIFIC"};
  /**
   * Returned by getDependentRuleInfos; it holds a single descriptor for the same rule, applied to
   * PegaAES-Data-Exception.
   */
  private static final DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[] {new DependentRuleInfo("PROCESSPROBLEMCORRELATIONSPECIFIC", "Rule-Obj-Model", "PEGAAES-DATA-EXCEPTION", false, "", "PegaAES", "09-01-01", "RULE-OBJ-MODEL PEGAAES-DATA-EXCEPTION PROCESSPROBLEMCORRELATIONSPECIFIC #20210617T022644.539 GMT", "!PROCESSPROBLEMCORRELATIONSPECIFIC", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 2136880906)};
  public java.util.Map getMetadata()
  {
    return oMetaData;
  }
  public void fuaInit()
  {
  }
  public void fuaDestroy()
  {
  }
  public String[] getUsedRules()
  {
    return oDependencies;
  }
  public DependentRuleInfo[] getDependentRuleInfos()
  {
    return oDependentRuleInfos;
  }
  /**
   * Returns a fixed content hash string. It is static, so it can be read without an instance.
   */
  public static String getFUAContentHash()
  {
    return "c52ad8d1e4e03822382173b5d4afc68d";
  }
  public String getDefinitionAppliesToClass() { return "PegaAES-Data-Exception"; }
  public String getAspect() { return "Model"; }

  /**
   * Returns the shared trace info that perform passes to every prolog, epilog and condition call.
   */
  public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
  {
    return  RA_MODEL_PROCESSPROBLEMCORRELATIONSPECIFIC_2401E76DC8053B4AFB538B50976C1978_RTI;
  }

  /**
   * Builds a new two-element array on each call, holding the ruleset name at index 0 and its
   * version at index 1, both taken from the shared trace info.
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { RA_MODEL_PROCESSPROBLEMCORRELATIONSPECIFIC_2401E76DC8053B4AFB538B50976C1978_RTI.getRuleSetName(), RA_MODEL_PROCESSPROBLEMCORRELATIONSPECIFIC_2401E76DC8053B4AFB538B50976C1978_RTI.getRuleSetVersion() };
  }

  /**
   * The shared logger used when a condition fails to evaluate.
   */
  private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.ProcessProblemCorrelationSpecific.PegaAES_Data_Exception.Model");


  /**
   * tools and pega are both set to the same context object. myStepPage is cleared and stays null
   * until perform sets it, so no helper can run before perform.
   */
  public void cleanForReuse(PegaAPI aContext)
  {
    tools = aContext;
    pega = aContext;
    myStepPage = null;
    pz_CurrentRuleKey = "";
  }
  /**
   * Reset to empty by cleanForReuse on every reuse.
   */
  java.lang.String pz_CurrentRuleKey = "";


  /**
   * Return codes for the action methods. perform compares the result against CODE_EXIT_MODEL to
   * decide whether to stop early.
   */
  private static final int CODE_CONTINUE=0;
  private static final int CODE_EXIT_ITERATION=1;
  private static final int CODE_EXIT_MODEL=2;
  /**
   * A four-slot property reference with only the third slot set, to "ProblemCorrelation". Every
   * step that writes the key passes it to setViaPropRef.
   */
  public static final String[] pRef_3 = new String[] {"", "", "ProblemCorrelation", ""};

  /**
   * The page the model runs against. perform sets it, and every query and setViaPropRef call uses
   * it.
   */
  private ClipboardPage myStepPage;

  /**
   * Each query reads one named scalar property from a page. They are built once and shared by all
   * instances, and resolved per call against myStepPage.
   */
  private static final ScalarValueQuery rootExceptionMessageQuery;
  private static final ScalarValueQuery topLevelExceptionClassQuery;
  private static final ScalarValueQuery lastInputQuery;
  private static final ScalarValueQuery rootExceptionClassQuery;
  static
  {
    rootExceptionMessageQuery = FUAUtil.createQueryBuilder().scalarProperty("RootExceptionMessage").buildScalarValueQuery();
    topLevelExceptionClassQuery = FUAUtil.createQueryBuilder().scalarProperty("TopLevelExceptionClass").buildScalarValueQuery();
    lastInputQuery = FUAUtil.createQueryBuilder().scalarProperty("LastInput").buildScalarValueQuery();
    rootExceptionClassQuery = FUAUtil.createQueryBuilder().scalarProperty("RootExceptionClass").buildScalarValueQuery();
  }
  private static final RuleTraceInfo RA_MODEL_PROCESSPROBLEMCORRELATIONSPECIFIC_2401E76DC8053B4AFB538B50976C1978_RTI;
  static {
    // The trace info is built once per class and passed to perform and to the methods that expose
    // the ruleset name and version.
    RA_MODEL_PROCESSPROBLEMCORRELATIONSPECIFIC_2401E76DC8053B4AFB538B50976C1978_RTI = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-DATA-EXCEPTION PROCESSPROBLEMCORRELATIONSPECIFIC #20210617T022644.539 GMT", "PegaAES-Data-Exception ProcessProblemCorrelationSpecific", "PegaAES", "09-01-01", "20210617T022644.539 GMT");
  }
}
