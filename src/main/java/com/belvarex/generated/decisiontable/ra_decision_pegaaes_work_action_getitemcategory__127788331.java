/*
 * Maps an alert's message id to a category label. The constructor builds one scalar query for the
 * MsgID property of the FirstAlertDetails page. Each evaluate call resolves that query against the
 * step page and runs the text through three chained if/else ladders: evaluate, then findCategory,
 * then findCategoryRest, each handing the id onward when none of its exact matches hits. The first
 * matching branch returns, so an id's label is set by its earliest listing. Ids matched nowhere,
 * including ids that differ only in case or spacing, end with the literal "Call
 * GetCustomItemCategory" instead of a category.
 */
package com.belvarex.generated.decisiontable;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.decision.AbstractDecisionTable;
import com.lanritec.platform.executionengine.runtime.Loadtime;

/**
 * Extends the decision-table base and overrides only evaluate; the two private helpers are reached
 * only as continuations of its ladder.
 */
public class ra_decision_pegaaes_work_action_getitemcategory__127788331 extends AbstractDecisionTable
{

  /**
   * Built once per instance in the constructor and reused by every evaluate call; being final, it
   * cannot be replaced after construction.
   */
  private final ScalarValueQuery messageIdQuery;
  /**
   * Static, so every instance shares it; it is handed to the superclass constructor to label trace
   * records. None of its strings take part in the lookup.
   */
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
    "RULE-DECLARE-DECISIONTABLE PEGAAES-WORK-ACTION GETITEMCATEGORY #20210617T025248.616 GMT",
    "PegaAES-Work-Action GetItemCategory",
    "ActionItems_20180413T134857116",
    "03-01-01",
    "20210617T025248.616 GMT");

  /**
   * Uses the load-time context only to fetch the query factory, so construction needs no clipboard
   * or runtime data.
   */
  public ra_decision_pegaaes_work_action_getitemcategory__127788331 (Loadtime loadtime)
  {
    // Java requires the super call first, so the tracer is registered before the query is built.
    super(ruleTracer);
    // Looks the factory up by its class in the load-time context.
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    // Targets the MsgID scalar on the FirstAlertDetails page, with allowMissingPropertyException
    // set on the builder before the path is given. buildScalarValueQuery produces the reusable
    // query stored in the field.
    messageIdQuery = queryBuilderFactory
      .create()
      .allowMissingPropertyException()
      .page("FirstAlertDetails")
      .scalarProperty("MsgID")
      .buildScalarValueQuery();

  }

  /**
   * Per-call entry point returning a category label. The runtime and step page change on every
   * call, while the query stays fixed.
   */
  @Override
  protected String evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
  {
    PegaAPI pega = runtime.getPega();
    // tools is the handle the query resolves with. It is also forwarded with the other arguments
    // to the helper ladders.
    PublicAPI tools = runtime.getTools();
    // Resolves MsgID relative to myStepPage, passing the char 'T' as resolveToString's third
    // argument. Every test below uses String.equals, which is exact and case-sensitive, so
    // "pega0009" or "PEGA0009 " would not match any branch.
    String messageId = messageIdQuery.resolveToString(tools, myStepPage, 'T');

    // Worked example: "PEGA0009" returns "Alarms" on this first test. "PEGA0020" fails every test
    // in this ladder and reaches the final else.
    if(messageId.equals("PEGA0009"))
    {
      return "Alarms";
    }
    else if(messageId.equals("PEGA0010"))
    {
      return "Alarms";
    }
    else if(messageId.equals("PEGA0019"))
    {
      return "Alarms";
    }
    else if(messageId.equals("PEGA0022"))
    {
      return "Alarms";
    }
    else if(messageId.equals("PEGA0028"))
    {
      return "Alarms";
    }
    else if(messageId.equals("PEGA0030"))
    {
      return "Alarms";
    }
    else if(messageId.equals("PEGA0044"))
    {
      return "Alarms";
    }
    else if(messageId.equals("PEGA0067"))
    {
      return "Alarms";
    }
    else if(messageId.equals("PEGA0068"))
    {
      return "Alarms";
    }
    else if(messageId.equals("PEGA0071"))
    {
      return "Alarms";
    }
    else if(messageId.equals("PEGA0072"))
    {
      return "Alarms";
    }
    else if(messageId.equals("PEGA0073"))
    {
      return "Alarms";
    }
    else if(messageId.equals("PEGA0084"))
    {
      return "Alarms";
    }
    else if(messageId.equals("PEGA0085"))
    {
      return "Alarms";
    }
    else if(messageId.equals("PEGA0086"))
    {
      return "Alarms";
    }
    else if(messageId.equals("PEGA0087"))
    {
      return "Alarms";
    }
    else if(messageId.equals("PEGA0103"))
    {
      return "Alarms";
    }
    else if(messageId.equals("PEGA0104"))
    {
      return "Alarms";
    }
    else if(messageId.equals("PEGA0106"))
    {
      return "Alarms";
    }
    else if(messageId.equals("PEGA0098"))
    {
      return "Alarms";
    }
    else if(messageId.equals("PEGA0099"))
    {
      return "Alarms";
    }
    else if(messageId.equals("DBMS0002"))
    {
      // DBMS, SMTP, OPS and INTG ids here also map to "Alarms". The prefix alone does not decide
      // the label, since OPS0005 and DBMS0008 later return "Database".
      return "Alarms";
    }
    else if(messageId.equals("DBMS0003"))
    {
      return "Alarms";
    }
    else if(messageId.equals("DBMS0004"))
    {
      return "Alarms";
    }
    else if(messageId.equals("DBMS0005"))
    {
      return "Alarms";
    }
    else if(messageId.equals("DBMS0006"))
    {
      return "Alarms";
    }
    else if(messageId.equals("DBMS0007"))
    {
      return "Alarms";
    }
    else if(messageId.equals("SMTP0001"))
    {
      return "Alarms";
    }
    else if(messageId.equals("SMTP0002"))
    {
      return "Alarms";
    }
    else if(messageId.equals("OPS0003"))
    {
      return "Alarms";
    }
    else if(messageId.equals("OPS0006"))
    {
      return "Alarms";
    }
    else if(messageId.equals("INTG0001"))
    {
      return "Alarms";
    }
    else if(messageId.equals("INTG0002"))
    {
      return "Alarms";
    }
    else if(messageId.equals("INTG0003"))
    {
      return "Alarms";
    }
    else if(messageId.equals("INTG0004"))
    {
      return "Alarms";
    }
    else if(messageId.equals("OPS0008"))
    {
      return "Alarms";
    }
    else if(messageId.equals("OPS0009"))
    {
      return "Alarms";
    }
    else if(messageId.equals("OPS0010"))
    {
      return "Alarms";
    }
    else if(messageId.equals("OPS0011"))
    {
      return "Alarms";
    }
    else if(messageId.equals("OPS0012"))
    {
      return "Alarms";
    }
    else if(messageId.equals("OPS0013"))
    {
      return "Alarms";
    }
    else if(messageId.equals("OPS0014"))
    {
      return "Alarms";
    }
    else if(messageId.equals("OPS0015"))
    {
      return "Alarms";
    }
    else if(messageId.equals("OPS0016"))
    {
      return "Alarms";
    }
    else if(messageId.equals("OPS0017"))
    {
      return "Alarms";
    }
    else if(messageId.equals("OPS0018"))
    {
      return "Alarms";
    }
    else if(messageId.equals("OPS0020"))
    {
      return "Alarms";
    }
    else if(messageId.equals("PEGA0101"))
    {
      return "Alarms";
    }
    else if(messageId.equals("PEGA0113"))
    {
      return "Alarms";
    }
    else if(messageId.equals("PEGA0114"))
    {
      return "Alarms";
    }
    else
    {
      // Passes the same id and context unchanged to the second ladder; nothing is computed before
      // the handoff.
      return findCategory( pega, tools, myStepPage, params, messageId);
    }

  }

  /**
   * Second stage, reached only when evaluate matched nothing. It first continues the "Alarms" ids
   * and then switches to "Application Logic".
   */
  private String findCategory(PegaAPI pega, PublicAPI tools, ClipboardPage myStepPage, ParameterPage params, String messageId)
  {

    if(messageId.equals("OPS0021"))
    {
      return "Alarms";
    }
    else if(messageId.equals("SMTP0003"))
    {
      return "Alarms";
    }
    else if(messageId.equals("OPS0022"))
    {
      return "Alarms";
    }
    else if(messageId.equals("PEGA0100"))
    {
      return "Alarms";
    }
    else if(messageId.equals("PEGA0108"))
    {
      return "Alarms";
    }
    else if(messageId.equals("PEGA0111"))
    {
      return "Alarms";
    }
    else if(messageId.equals("PEGA0112"))
    {
      return "Alarms";
    }
    else if(messageId.equals("PEGA0102"))
    {
      return "Alarms";
    }
    else if(messageId.equals("OPS0023"))
    {
      return "Alarms";
    }
    else if(messageId.equals("OPS0024"))
    {
      return "Alarms";
    }
    else if(messageId.equals("PEGA0082"))
    {
      return "Alarms";
    }
    else if(messageId.equals("PEGA0083"))
    {
      return "Alarms";
    }
    else if(messageId.equals("PEGA0090"))
    {
      return "Alarms";
    }
    else if(messageId.equals("OPS0025"))
    {
      return "Alarms";
    }
    else if(messageId.equals("OPS0026"))
    {
      return "Alarms";
    }
    else if(messageId.equals("OPS0027"))
    {
      return "Alarms";
    }
    else if(messageId.equals("OPS0028"))
    {
      return "Alarms";
    }
    else if(messageId.equals("OPS0029"))
    {
      return "Alarms";
    }
    else if(messageId.equals("OPS0030"))
    {
      return "Alarms";
    }
    else if(messageId.equals("OPS0031"))
    {
      return "Alarms";
    }
    else if(messageId.equals("OPS0032"))
    {
      return "Alarms";
    }
    else if(messageId.equals("OPS0033"))
    {
      return "Alarms";
    }
    else if(messageId.equals("OPS0034"))
    {
      return "Alarms";
    }
    else if(messageId.equals("OPS0035"))
    {
      return "Alarms";
    }
    else if(messageId.equals("OPS0036"))
    {
      return "Alarms";
    }
    else if(messageId.equals("OPS0037"))
    {
      return "Alarms";
    }
    else if(messageId.equals("OPS0038"))
    {
      return "Alarms";
    }
    else if(messageId.equals("PEGA0004"))
    {
      // From here on this ladder returns "Application Logic". Ids are grouped by label, not sorted
      // by number, so search all three methods before adding or moving one; a duplicate placed
      // lower would never be reached.
      return "Application Logic";
    }
    else if(messageId.equals("PEGA0012"))
    {
      return "Application Logic";
    }
    else if(messageId.equals("PEGA0013"))
    {
      return "Application Logic";
    }
    else if(messageId.equals("PEGA0014"))
    {
      return "Application Logic";
    }
    else if(messageId.equals("PEGA0015"))
    {
      return "Application Logic";
    }
    else if(messageId.equals("PEGA0021"))
    {
      return "Application Logic";
    }
    else if(messageId.equals("PEGA0027"))
    {
      return "Application Logic";
    }
    else if(messageId.equals("PEGA0029"))
    {
      return "Application Logic";
    }
    else if(messageId.equals("PEGA0033"))
    {
      return "Application Logic";
    }
    else if(messageId.equals("PEGA0034"))
    {
      return "Application Logic";
    }
    else if(messageId.equals("PEGA0035"))
    {
      return "Application Logic";
    }
    else if(messageId.equals("PEGA0039"))
    {
      return "Application Logic";
    }
    else if(messageId.equals("PEGA0040"))
    {
      return "Application Logic";
    }
    else if(messageId.equals("PEGA0042"))
    {
      return "Application Logic";
    }
    else if(messageId.equals("PEGA0045"))
    {
      return "Application Logic";
    }
    else if(messageId.equals("PEGA0046"))
    {
      return "Application Logic";
    }
    else if(messageId.equals("PEGA0047"))
    {
      return "Application Logic";
    }
    else if(messageId.equals("PEGA0050"))
    {
      return "Application Logic";
    }
    else if(messageId.equals("PEGA0053"))
    {
      return "Application Logic";
    }
    else if(messageId.equals("SECU0001"))
    {
      return "Application Logic";
    }
    else if(messageId.equals("LOCK0001"))
    {
      return "Application Logic";
    }
    else if(messageId.equals("PEGA0117"))
    {
      return "Application Logic";
    }
    else if(messageId.equals("PEGA0118"))
    {
      return "Application Logic";
    }
    else
    {
      // Falls through to the third stage with identical arguments.
      return findCategoryRest( pega, tools, myStepPage, params, messageId);
    }

  }

  /**
   * Final stage. It mixes several labels and ends the whole chain with a fixed fallback string.
   */
  private String findCategoryRest(PegaAPI pega, PublicAPI tools, ClipboardPage myStepPage, ParameterPage params, String messageId)
  {

    if(messageId.equals("PEGA0130"))
    {
      return "Application Logic";
    }
    else if(messageId.equals("PEGA0131"))
    {
      // PEGA0131 maps to "Decisioning" while its numeric neighbour PEGA0130 maps to "Application
      // Logic". Adjacent numbers do not imply the same label.
      return "Decisioning";
    }
    else if(messageId.equals("PEGA0020"))
    {
      // Worked example: "PEGA0020" misses every test in evaluate and findCategory, then matches
      // here and yields "Connectors".
      return "Connectors";
    }
    else if(messageId.equals("PEGA0002"))
    {
      return "Database";
    }
    else if(messageId.equals("PEGA0003"))
    {
      return "Database";
    }
    else if(messageId.equals("PEGA0005"))
    {
      return "Database";
    }
    else if(messageId.equals("PEGA0006"))
    {
      return "Database";
    }
    else if(messageId.equals("PEGA0007"))
    {
      return "Database";
    }
    else if(messageId.equals("PEGA0025"))
    {
      return "Database";
    }
    else if(messageId.equals("PEGA0026"))
    {
      return "Database";
    }
    else if(messageId.equals("PEGA0054"))
    {
      return "Database";
    }
    else if(messageId.equals("OPS0005"))
    {
      return "Database";
    }
    else if(messageId.equals("OPS0007"))
    {
      return "Database";
    }
    else if(messageId.equals("DBMS0008"))
    {
      return "Database";
    }
    else if(messageId.equals("DBMS0009"))
    {
      return "Database";
    }
    else if(messageId.equals("DBMS0010"))
    {
      return "Database";
    }
    else if(messageId.equals("PEGA0056"))
    {
      return "Decisioning";
    }
    else if(messageId.equals("PEGA0058"))
    {
      return "Decisioning";
    }
    else if(messageId.equals("PEGA0059"))
    {
      return "Decisioning";
    }
    else if(messageId.equals("PEGA0060"))
    {
      return "Decisioning";
    }
    else if(messageId.equals("PEGA0061"))
    {
      return "Decisioning";
    }
    else if(messageId.equals("PEGA0062"))
    {
      return "Decisioning";
    }
    else if(messageId.equals("PEGA0063"))
    {
      return "Decisioning";
    }
    else if(messageId.equals("PEGA0064"))
    {
      return "Decisioning";
    }
    else if(messageId.equals("PEGA0065"))
    {
      return "Decisioning";
    }
    else if(messageId.equals("PEGA0070"))
    {
      return "Decisioning";
    }
    else if(messageId.equals("PEGA0074"))
    {
      return "Decisioning";
    }
    else if(messageId.equals("PEGA0075"))
    {
      return "Decisioning";
    }
    else if(messageId.equals("PEGA0076"))
    {
      return "Decisioning";
    }
    else if(messageId.equals("PEGA0077"))
    {
      return "Decisioning";
    }
    else if(messageId.equals("PEGA0078"))
    {
      return "Decisioning";
    }
    else if(messageId.equals("PEGA0079"))
    {
      return "Decisioning";
    }
    else if(messageId.equals("PEGA0080"))
    {
      return "Decisioning";
    }
    else if(messageId.equals("PEGA0081"))
    {
      return "Decisioning";
    }
    else if(messageId.equals("PEGA0016"))
    {
      return "Pega Platform Tuning";
    }
    else if(messageId.equals("PEGA0017"))
    {
      return "Pega Platform Tuning";
    }
    else if(messageId.equals("PEGA0018"))
    {
      return "Pega Platform Tuning";
    }
    else if(messageId.equals("PEGA0024"))
    {
      return "Pega Platform Tuning";
    }
    else if(messageId.equals("PEGA0037"))
    {
      return "Pega Platform Tuning";
    }
    else if(messageId.equals("PEGA0055"))
    {
      return "Pega Platform Tuning";
    }
    else if(messageId.equals("EXCP0001"))
    {
      return "Exceptions";
    }
    else if(messageId.equals("OPS0039"))
    {
      // OPS0039 returns "Database", although OPS0021 through OPS0038 all return "Alarms" in
      // findCategory. A new OPS id cannot be labelled by its range.
      return "Database";
    }
    else if(messageId.equals("PEGA0129"))
    {
      // These "Alarms" ids sit at the end of the chain, so each is tested only after every other
      // listed id has failed.
      return "Alarms";
    }
    else if(messageId.equals("PEGA0119"))
    {
      return "Alarms";
    }
    else if(messageId.equals("PEGA0120"))
    {
      return "Alarms";
    }
    else if(messageId.equals("PEGA0121"))
    {
      return "Alarms";
    }
    else if(messageId.equals("PEGA0125"))
    {
      return "Alarms";
    }
    else if(messageId.equals("PEGA0126"))
    {
      return "Alarms";
    }
    else if(messageId.equals("PEGA0127"))
    {
      return "Alarms";
    }
    else if(messageId.equals("PEGA0128"))
    {
      return "Alarms";
    }
    else
    {
      // Reached for any id not listed above, including ids that differ only by case or padding. A
      // result equal to this text means no listed category applied; it is not itself a category
      // name.
      return "Call GetCustomItemCategory";
    }

  }

}
