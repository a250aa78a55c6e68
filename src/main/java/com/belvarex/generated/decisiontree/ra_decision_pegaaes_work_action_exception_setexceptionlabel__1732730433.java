/*
 * Builds a short display label for an exception from two text values, RootExceptionClass and
 * RootExceptionMessage, read from the FirstAlertDetails page under the step page. The constructor
 * builds both queries once from the load-time query factory. evaluate resolves them again at each
 * use and returns the first of four outcomes that applies. An empty message gives the class alone,
 * and a class longer than a configured limit is cut to its simple name and joined to the message.
 * A class equal to the message is returned once; otherwise class and message are joined with ": ".
 */
package com.belvarex.generated.decisiontree;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.decision.AbstractDecisionTree;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_decision_pegaaes_work_action_exception_setexceptionlabel__1732730433 extends AbstractDecisionTree {

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-DECLARE-DECISIONTREE PEGAAES-WORK-ACTION-EXCEPTION SETEXCEPTIONLABEL #20210617T025315.771 GMT", "PegaAES-Work-Action-Exception SetExceptionLabel", "ActionItems_20180413T134857116", "03-01-01", "20210617T025315.771 GMT");

  private final ScalarValueQuery rootExceptionClassQuery;

  private final ScalarValueQuery rootExceptionMessageQuery;

  public ra_decision_pegaaes_work_action_exception_setexceptionlabel__1732730433(Loadtime loadtime) {
    super(ruleTracer);
    QueryBuilderFactory oQBF = loadtime.<QueryBuilderFactory>get(QueryBuilderFactory.class);
    // Both queries are built with allowMissingPropertyException, so an absent FirstAlertDetails
    // page or property does not make construction or resolution fail outright.
    rootExceptionMessageQuery = oQBF.create().allowMissingPropertyException().page("FirstAlertDetails").scalarProperty("RootExceptionMessage").buildScalarValueQuery();
    rootExceptionClassQuery = oQBF.create().allowMissingPropertyException().page("FirstAlertDetails").scalarProperty("RootExceptionClass").buildScalarValueQuery();
  }

  protected String evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {

    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();
    if(StringUtils.isNotBlank(tools.getParamValue("DecisionTreeInput")) && !(tools.getParamValue("DecisionTreeInput").equals("none"))) {
      tools.getParamValue("DecisionTreeInput");
    }
    boolean AllowMissingProperties = tools.getParamAsBoolean('T', "AllowMissingProperties");
    // The empty-message check comes first, so a blank message never produces a trailing ": " in
    // the label, whatever the class name looks like.
    if((FUAUtil.compareTwoValues(rootExceptionMessageQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, ""))) {
      return rootExceptionClassQuery.resolveToString(tools, myStepPage, 'T');
    } else if((FUAUtil.compareTwoValues(Integer.toString((Integer)pega.resolveMethodCall("length--(String)", "length", null, null, new Object[] {
        rootExceptionClassQuery.resolveToString(tools, myStepPage, 'T')
      })), FUAUtil.C2VOp.GT, (String)pega.resolveMethodCall("getDataSystemSetting--(String,String,String)", "getDataSystemSetting", null, null, new Object[] {
        "PegaAES" , "PDC/ExceptionCase/Label/MaxExceptionClassWithPackageLength" , Integer.toString(32)
      })))) {
      // Reached when the class name's length is greater than the PegaAES data setting
      // PDC/ExceptionCase/Label/MaxExceptionClassWithPackageLength, with "32" passed as that
      // call's third argument. For example, java.util.ConcurrentModificationException is 41
      // characters long, so with a limit of 32 the label becomes "ConcurrentModificationException:
      // " plus the message.
      return ((String)pega.resolveMethodCall("whatComesAfterLast--(String,char)", "whatComesAfterLast", null, null, new Object[] {
        rootExceptionClassQuery.resolveToString(tools, myStepPage, 'T') , Character.valueOf('.')
      })) + ": " + rootExceptionMessageQuery.resolveToString(tools, myStepPage, 'T');
    } else if((FUAUtil.compareTwoValues(rootExceptionClassQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, rootExceptionMessageQuery.resolveToString(tools, myStepPage, 'T')))) {
      // When class and message hold the same text, for example both "Timeout", the label is
      // "Timeout" rather than "Timeout: Timeout".
      return rootExceptionClassQuery.resolveToString(tools, myStepPage, 'T');
    } else {
      // The fallback for a short class name that differs from a non-empty message gives the full
      // class name, ": " and the message.
      return rootExceptionClassQuery.resolveToString(tools, myStepPage, 'T') + ": " + rootExceptionMessageQuery.resolveToString(tools, myStepPage, 'T');
    }
  }
}
