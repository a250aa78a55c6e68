/*
 * Evaluates a condition for a node page. It holds only when the node's NodeId is missing from
 * CurrentNodesSnapshot.Nodes, the ClusterName and LastPulse parameters are both non-empty, and two
 * data page counts for that node and cluster are both 0. The counts come from
 * D_PEGA0036OccurredLaterThan starting at LastPulse and from D_PEGA0008Occurred with Interval 2.
 * Both queries are built once in the constructor, and NodeId is resolved from the step page on
 * each use.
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

public class ra_when_pegaaes_embed_node_addnodestatuslost__993734475
  extends AbstractWhen
{
  private final ScalarValueQuery resultCountQuery;
  private final ScalarValueQuery nodeIdQuery;
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-EMBED-NODE ADDNODESTATUSLOST #20210311T083114.180 GMT", "PegaAES-Embed-Node AddNodeStatusLost", "NodeDetection_20190822T155303057", "01-01-11", "20210311T083114.180 GMT");


  public ra_when_pegaaes_embed_node_addnodestatuslost__993734475(Loadtime loadtime)
  {
    super(ruleTracer);
    QueryBuilderFactory queryBuilderFactory = (QueryBuilderFactory)loadtime.get(QueryBuilderFactory.class);

    this.nodeIdQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("NodeId").buildScalarValueQuery();
    this.resultCountQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pxResultCount").buildScalarValueQuery();
  }


  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
  {
    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();

    // The checks run in order and stop at the first failure. The empty-parameter tests therefore
    // keep a blank ClusterName or LastPulse from ever reaching the data page lookups, and a node
    // already in the current snapshot loads no data pages at all.
    if ((!((Boolean)pega
      .resolveMethodCall("PageListContains--(PublicAPI,String,String,String,boolean)", "PageListContains", null, "PegaAES", new Object[] { tools, "CurrentNodesSnapshot.Nodes", "NodeId", this.nodeIdQuery
      .resolveToString(tools, myStepPage, 'T'), Boolean.valueOf(false) })).booleanValue()) &&
      (FUAUtil.compareTwoValues(tools
      .getParamValue("ClusterName"), FUAUtil.C2VOp.NE, "")) && (
      FUAUtil.compareTwoValues(tools
      .getParamValue("LastPulse"), FUAUtil.C2VOp.NE, "")) && (this.resultCountQuery



      .resolveToInt(tools, 
      pega.findDataPage("D_PEGA0036OccurredLaterThan", false, "StartDate", tools
      .getParamValue("LastPulse"), "NodeId", this.nodeIdQuery
      .resolveToString(tools, myStepPage, 'T'), "ClusterName", tools
      .getParamValue("ClusterName")), 'N') == 0) && (this.resultCountQuery



      .resolveToInt(tools, 
      pega.findDataPage("D_PEGA0008Occurred", false, "NodeId", this.nodeIdQuery
      .resolveToString(tools, myStepPage, 'T'), "ClusterName", tools
      .getParamValue("ClusterName"), "Interval", Integer.toString(2)), 'N') == 0)) {
      // For example, a node that is absent, with both parameters set and counts of 0 and 0, gives
      // true. Any nonzero count, such as 1 from D_PEGA0008Occurred, gives false.
      return true;
    }


    return false;
  }
}
