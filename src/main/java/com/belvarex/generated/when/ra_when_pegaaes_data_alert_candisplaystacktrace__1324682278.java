/*
 * Decides whether an alert page's MsgID property equals any ID in a fixed list, and returns true
 * if it does. The constructor builds one scalar query on MsgID from the load-time factory and
 * keeps it in a final field. Each call to evaluate resolves that query against the step page and
 * compares the string with each listed ID in turn. The rule trace info is a static constant handed
 * to the superclass, so every instance shares it. The parameter page is never read.
 */
package com.belvarex.generated.when;

//********************************************************************
//** Generated Executable Rule; do NOT modify this file
//********************************************************************

public class ra_when_pegaaes_data_alert_candisplaystacktrace__1324682278 extends com.lanritec.platform.coreassemblers.when.AbstractWhen
{
  /**
   * Query for the MsgID scalar property. It is built once in the constructor and reused by every
   * evaluate call; because the field is final, testing another property means building another
   * query in the constructor.
   */
  private final com.lanritec.platform.clipboard.query.ScalarValueQuery scalarValueQuery_1;

  /**
   * Static trace descriptor built from fixed identifying strings and passed to the superclass
   * constructor. Because it is static, every instance of this class reports the same values.
   */
  private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo ruleTracer =
    new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-DATA-ALERT CANDISPLAYSTACKTRACE #20210617T022732.641 GMT", "PegaAES-Data-Alert CanDisplayStackTrace", "PegaAES", "09-01-01", "20210617T022732.641 GMT");


  /**
   * The load-time context supplies the query builder factory, so the MsgID query is ready before
   * any evaluation. Evaluate relies on the field being set here.
   */
  public ra_when_pegaaes_data_alert_candisplaystacktrace__1324682278(com.lanritec.platform.executionengine.runtime.Loadtime loadtime)
  {
    // The tracer goes to the superclass first, as Java requires of an explicit super call.
    super(ruleTracer);
    // The factory is looked up by its class in the load-time context and is only used while
    // building the query.
    com.lanritec.platform.clipboard.query.QueryBuilderFactory queryBuilderFactory = loadtime.get(com.lanritec.platform.clipboard.query.QueryBuilderFactory.class);
      // The option call comes before the property is named and the query is built. The same chain
      // appears in the other MsgID-based rules alongside this one.
      scalarValueQuery_1 = queryBuilderFactory.create()
        .allowMissingPropertyException()
        .scalarProperty("MsgID")
        .buildScalarValueQuery();
  }

  /**
   * The step page is the page whose MsgID is tested; the parameter page plays no part in the
   * result.
   */
  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, com.lanritec.belvarex.pub.clipboard.ClipboardPage myStepPage, com.lanritec.belvarex.pub.runtime.ParameterPage params)
  {
    runtime.getPega();
    // The tools object is passed to every resolveToString call, which turns MsgID into a string
    // for comparison.
    com.lanritec.belvarex.pub.runtime.PublicAPI tools = runtime.getTools();

    // Each operand resolves MsgID from the page again, and || stops at the first match. For MsgID
    // "DBMS0004", the checks against SMTP0001, SMTP0002 and DBMS0003 fail, the fourth succeeds,
    // and the rest never run. A value that matches none, such as "OPS0006", runs every comparison
    // and reaches the false branch. Reordering the IDs changes only how many comparisons run
    // before a match, not which values yield true, so a new ID can go anywhere in the chain if it
    // is joined with ||.
    if (
    com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "SMTP0001")

    || com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "SMTP0002")

    || com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "DBMS0003")

    || com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "DBMS0004")

    || com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "DBMS0002")

    || com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "INTG0002")

    || com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "INTG0001")

    || com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "INTG0003")

    || com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "INTG0004")

    || com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "LOCK0001")

    || com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "OPS0007")

    || com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "OPS0008")

    || com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "OPS0009")

    || com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "OPS0010")

    || com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "PEGA0099")

    || com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "OPS0003")

    || com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "OPS0005")

    || com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "OPS0011")

    || com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "OPS0012")

    || com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "OPS0016")

    || com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "OPS0017")

    || com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "DBMS0005")

    || com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "DBMS0006")

    || com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "DBMS0007")

    || com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "OPS0018")

    || com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "OPS0020")

    || com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "DBMS0008")

    || com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "OPS0021")

    || com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "SMTP0003")

    || com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "OPS0022")

    || com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "DBMS0009")

    || com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "OPS0023")

    || com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "OPS0024")

    || com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "OPS0025")

    || com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "OPS0026")

    || com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "OPS0031")

    || com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "OPS0032")

    || com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "OPS0033")

    || com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "PEGA0130")


    ) 
    {
      // Reached as soon as one listed ID equals MsgID.
      return true;
    }
    else
    {
      // Reached only after MsgID has failed every comparison in the chain.
      return false;
    }
  }
}
