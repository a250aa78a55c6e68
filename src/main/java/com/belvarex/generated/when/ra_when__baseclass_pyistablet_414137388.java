/*
 * Classifies the requestor as a tablet from its user-agent string plus one device-type property.
 * The constructor builds a scalar query for pxDeviceType once. evaluate combines four negated
 * groups of substring checks, and each check fetches the user agent again through the resolved
 * pzGetUserAgentString call. The device type is read from the pxRequestor page only inside the
 * second group.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

// When Rule Form

public class ra_when__baseclass_pyistablet_414137388 extends AbstractWhen
{
  private final ScalarValueQuery deviceTypeQuery;
  private static final RuleTraceInfo ruleTracer;

  public ra_when__baseclass_pyistablet_414137388(Loadtime loadtime)
  {
    super(ruleTracer);
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    // This query names a single property with no page step, so it is resolved directly on the
    // pxRequestor page that evaluate finds; it is built once and reused.
    this.deviceTypeQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pxDeviceType").buildScalarValueQuery();

  }

  static
  {
  	ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PYISTABLET #20190430T104655.692 GMT", "@baseclass pyIsTablet", "Pega-UIEngine", "08-03-01", "20190430T104655.692 GMT");
  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
  {
    PegaAPI pega = runtime.getPega();
    // By De Morgan, the return expression is true when the agent contains iPad, or when it
    // contains Windows and Touch, the Phone check compares EQ to false, and the device type
    // compares NE to desktop. It is also true when it contains Android or Silk and the Mobile
    // check compares EQ to false. The iPad test comes first and short-circuits, so an iPad agent
    // returns after one lookup. Example: an agent with Android and no Mobile satisfies the third
    // group, provided "false" EQ String.valueOf(false) holds.
    PublicAPI tools = runtime.getTools();
    // A tablet when any of the tablet user-agent checks matches
    return !(/* 1 */ !(Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[]{pega.resolveMethodCall("pzGetUserAgentString--(PublicAPI)", "pzGetUserAgentString", "Pega-RulesEngine", "Utilities", new Object[]{tools}), "iPad"}) && /* 2 */ (!(Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[]{pega.resolveMethodCall("pzGetUserAgentString--(PublicAPI)", "pzGetUserAgentString", "Pega-RulesEngine", "Utilities", new Object[]{tools}), "Windows"}) || !(Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[]{pega.resolveMethodCall("pzGetUserAgentString--(PublicAPI)", "pzGetUserAgentString", "Pega-RulesEngine", "Utilities", new Object[]{tools}), "Touch"}) || !FUAUtil.compareTwoValues(String.valueOf(false), FUAUtil.C2VOp.EQ, String.valueOf(((Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[]{pega.resolveMethodCall("pzGetUserAgentString--(PublicAPI)", "pzGetUserAgentString", "Pega-RulesEngine", "Utilities", new Object[]{tools}), "Phone"})).booleanValue())) || !FUAUtil.compareTwoValues(deviceTypeQuery.resolveToString(tools, pega.findPageWithException("pxRequestor", "Code-Pega-Requestor"), 'T'), FUAUtil.C2VOp.NE, "desktop")) && /* 3 */ (!(Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[]{pega.resolveMethodCall("pzGetUserAgentString--(PublicAPI)", "pzGetUserAgentString", "Pega-RulesEngine", "Utilities", new Object[]{tools}), "Android"}) || !FUAUtil.compareTwoValues(String.valueOf(false), FUAUtil.C2VOp.EQ, String.valueOf(((Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[]{pega.resolveMethodCall("pzGetUserAgentString--(PublicAPI)", "pzGetUserAgentString", "Pega-RulesEngine", "Utilities", new Object[]{tools}), "Mobile"})).booleanValue()))) && /* 4 */ (!(Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[]{pega.resolveMethodCall("pzGetUserAgentString--(PublicAPI)", "pzGetUserAgentString", "Pega-RulesEngine", "Utilities", new Object[]{tools}), "Silk"}) || !FUAUtil.compareTwoValues(String.valueOf(false), FUAUtil.C2VOp.EQ, String.valueOf(((Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[]{pega.resolveMethodCall("pzGetUserAgentString--(PublicAPI)", "pzGetUserAgentString", "Pega-RulesEngine", "Utilities", new Object[]{tools}), "Mobile"})).booleanValue()))));
  }
}
