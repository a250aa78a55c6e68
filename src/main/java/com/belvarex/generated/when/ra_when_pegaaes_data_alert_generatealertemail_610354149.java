/*
 * Evaluates a boolean condition on an alert page. It reads the page's MsgID property and, in one
 * case, the Line property of the page named alertPage. The constructor runs once with a Loadtime
 * and builds the two property queries and a handle to the isRobotAlert when rule. evaluate is
 * reached through AbstractWhen and reuses those final fields on each call without replacing them.
 * The result is true when MsgID equals one of a fixed set of codes, starts with "CA-", or is
 * PEGA0019 with Line containing "LAST NOTIFICATION", or when the isRobotAlert rule returns true.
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
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.Loadtime;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.executionengine.runtime.RuleHandle;
import com.lanritec.platform.executionengine.runtime.RuleHandleFactory;

/**
 * The instance state is three final fields filled in the constructor, which evaluate reads but
 * cannot reassign. The static tracer is shared by every instance of the class.
 */
public class ra_when_pegaaes_data_alert_generatealertemail_610354149 extends AbstractWhen
{
  /**
   * Handle to the when rule that evaluate invokes partway through its chain. The call sits after
   * the OPS0033 test and before the OPS0036 test. So the rule runs only when none of the codes
   * ahead of it matched, and the codes after it are compared only when it returns false. Moving
   * the call in the chain changes how often the rule is invoked.
   */
  private final RuleHandle isRobotAlertRule;
  /**
   * Used by a single term of evaluate. It is resolved against the page that
   * pega.findPageWithException locates by the name alertPage and the class PegaAES-Data-Alert, not
   * against stepPage. It is reached only after MsgID has equalled PEGA0019, because && stops
   * before the lookup otherwise.
   */
  private final ScalarValueQuery lineQuery;
  /**
   * Resolved against stepPage. evaluate resolves it again inside each comparison rather than once,
   * and every MsgID term passes the same tools object and the same 'T' argument to
   * resolveToString.
   */
  private final ScalarValueQuery msgIdQuery;
  /**
   * Tracing identity handed to the AbstractWhen constructor. Being static, it is built once when
   * the class loads and shared by all instances.
   */
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-DATA-ALERT GENERATEALERTEMAIL #20210617T022732.825 GMT", "PegaAES-Data-Alert GenerateAlertEmail", "PegaAES", "09-01-01", "20210617T022732.825 GMT");

  /**
   * Takes both factories from loadtime, so construction needs a Loadtime that can supply
   * QueryBuilderFactory and RuleHandleFactory. evaluate depends on all three instance fields being
   * assigned here.
   */
  public ra_when_pegaaes_data_alert_generatealertemail_610354149(Loadtime loadtime) {
    // ruleTracer is a static field, so it is already initialised when it is passed to super here.
    super(ruleTracer);
    // Each query starts from a fresh builder obtained from the same factory and names exactly one
    // scalar property, MsgID or Line. Both queries call allowMissingPropertyException in the same
    // way.
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);this.msgIdQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("MsgID").buildScalarValueQuery();this.lineQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("Line").buildScalarValueQuery();
    // Builds the handle from the rule type Rule-Obj-When and the names !ISROBOTALERT and
    // isRobotAlert. evaluate later invokes it through RuleDispatcher with Aspect.When and
    // PUSH_PRIMARY_IF_NOT_NULL.
    RuleHandleFactory ruleHandleFactory = loadtime.get(RuleHandleFactory.class);this.isRobotAlertRule = ruleHandleFactory.create("Rule-Obj-When", "!ISROBOTALERT", "isRobotAlert");
  }

  // True when the alert's message ID is one of those listed, or when the referenced when rule holds
  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage stepPage, ParameterPage params)
  {
    // Used only by the isRobotAlert term, yet fetched on every call, even when an earlier term
    // already decides the result.
    RuleDispatcher ruleDispatcher = runtime.get(RuleDispatcher.class);
    // pega serves three calls in the chain: the contains and startsWith method calls, whose Object
    // results are cast to Boolean before use, and the findPageWithException lookup of alertPage.
    PegaAPI pega = runtime.getPega();
    // tools is passed to every resolveToString call, for both the MsgID and the Line queries.
    PublicAPI tools = runtime.getTools();

    // The terms are joined by Java || and && and evaluated left to right with short-circuiting, so
    // the first true term returns at once and later resolutions, page lookups and rule calls are
    // skipped. Worked case: MsgID PEGA0019 with Line "X LAST NOTIFICATION" returns true at the
    // seventh term. If Line lacks that text, no other code equals PEGA0019 or starts with CA-, so
    // the result rests on the isRobotAlert rule alone. The PEGA0019 test uses String.equals, while
    // the other codes use FUAUtil.compareTwoValues with EQ. The startsWith term accepts any ID
    // beginning with CA-, such as CA-7.
    return (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0044")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0010")) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0017")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0022")) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0028")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0086")) ||
      ((this.msgIdQuery.resolveToString(tools, stepPage, 'T').equals("PEGA0019")) && (((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] { this.lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "LAST NOTIFICATION" })).booleanValue())) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0055")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0070")) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0076")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0084")) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0085")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0067")) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0087")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "SMTP0001")) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "SMTP0002")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0071")) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0072")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0073")) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0106")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0003")) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "INTG0001")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0006")) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "INTG0002")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "INTG0003")) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0007")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0008")) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "INTG0004")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0098")) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0101")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0099")) ||
      (((Boolean)pega.resolveMethodCall("startsWith--(String,String)", "startsWith", null, null, new Object[] { this.msgIdQuery.resolveToString(tools, stepPage, 'T'), "CA-" })).booleanValue()) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0011")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0012")) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0104")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0103")) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0016")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0017")) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0014")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0015")) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0013")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "DBMS0007")) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0018")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0020")) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "DBMS0008")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0021")) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "SMTP0003")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0022")) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "DBMS0009")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0113")) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0114")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0100")) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0108")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0102")) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0111")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0112")) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0023")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0024")) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0082")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0083")) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0090")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0025")) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0026")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0027")) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0028")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0029")) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0030")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0034")) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0035")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0031")) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0032")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0033")) || (ruleDispatcher.invokeBoolean(runtime, this.isRobotAlertRule, stepPage, params, Aspect.When, RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL)) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0036")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0037")) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0038")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0027")) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0039")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0009")) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0016")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "DBMS0006")) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0005")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0010")) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0129")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0119")) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0120")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0121")) ||
      (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0128")) || (FUAUtil.compareTwoValues(this.msgIdQuery.resolveToString(tools, stepPage, 'T'), FUAUtil.C2VOp.EQ, "DBMS0010"));
  }
}
