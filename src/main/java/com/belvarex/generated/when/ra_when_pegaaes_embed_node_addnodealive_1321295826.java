/*
 * Evaluates a condition for a node page by checking three sources for that node's NodeId and
 * returning the inverse. The result is false only when the PreviousNodesSnapshotDoesntExist
 * parameter is false and at least one source finds the node; otherwise it is true. The sources are
 * the PreviousNodesSnapshot.Nodes list, a D_PEGA0008OccurredLaterThan count starting from an
 * adjusted snapshot time, and a D_PEGA0036OccurredLaterThan count starting from the node's last
 * pulse taken from D_GetLastPulse. The four queries are built once in the constructor and resolved
 * on each evaluate call.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_pegaaes_embed_node_addnodealive_1321295826
  extends AbstractWhen
{
  private final ScalarValueQuery lastPulseQuery;
  private final ScalarValueQuery resultCountQuery;
  private final ScalarValueQuery snapshotDateTimeQuery;
  private final ScalarValueQuery nodeIdQuery;
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-EMBED-NODE ADDNODEALIVE #20200702T101724.765 GMT", "PegaAES-Embed-Node AddNodeAlive", "NodeDetection_20190822T155303057", "01-01-08", "20200702T101724.765 GMT");


  public ra_when_pegaaes_embed_node_addnodealive_1321295826(Loadtime loadtime)
  {
    super(ruleTracer);
    QueryBuilderFactory queryBuilderFactory = (QueryBuilderFactory)loadtime.get(QueryBuilderFactory.class);

    this.nodeIdQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("NodeId").buildScalarValueQuery();
    // SnapshotDateTime is read from the PreviousNodesSnapshot page, not the step page. It is
    // passed through addToDate with offsets 0, 0, -2, 0 before it becomes the StartDate of
    // D_PEGA0008OccurredLaterThan.
    this.snapshotDateTimeQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("SnapshotDateTime").buildScalarValueQuery();
    this.resultCountQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pxResultCount").buildScalarValueQuery();
    // Reads lastPulse from entry 1 of pxResults, so only that one result of the D_GetLastPulse
    // data page feeds the StartDate of D_PEGA0036OccurredLaterThan.
    this.lastPulseQuery = queryBuilderFactory.create().allowMissingPropertyException().pageList("pxResults", 1).scalarProperty("lastPulse").buildScalarValueQuery();
  }


  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
  {
    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();

    // With the parameter true, the negation fails at once and the result is true. Otherwise the
    // three checks run left to right and stop at the first success, so both data pages are loaded
    // only when the NodeId is missing from the previous snapshot list. Both data pages receive the
    // same NodeId from the step page and the ClusterName parameter.
    if ((
      (!tools.getParamAsBoolean('T', "PreviousNodesSnapshotDoesntExist")) && (

      (((Boolean)pega
      .resolveMethodCall("PageListContains--(PublicAPI,String,String,String,boolean)", "PageListContains", null, "PegaAES", new Object[] { tools, "PreviousNodesSnapshot.Nodes", "NodeId", this.nodeIdQuery
      .resolveToString(tools, myStepPage, 'T'), Boolean.valueOf(false) })).booleanValue()) || 

      (this.resultCountQuery
      .resolveToInt(tools, 
      pega.findDataPage("D_PEGA0008OccurredLaterThan", false, "StartDate", (String)pega
      .resolveMethodCall("addToDate--(String,String,String,String,String)", "addToDate", null, null, new Object[] { this.snapshotDateTimeQuery
      .resolveToString(tools, 
      pega.findPageWithException("PreviousNodesSnapshot", "PegaAES-Data-NodesSnapshot"), 'M'), 
      Integer.toString(0), Integer.toString(0), Integer.toString(-2), Integer.toString(0) }), "NodeId", this.nodeIdQuery
      .resolveToString(tools, myStepPage, 'T'), "ClusterName", tools
      .getParamValue("ClusterName")), 'N') != 0) || (this.resultCountQuery



      .resolveToInt(tools, 
      pega.findDataPage("D_PEGA0036OccurredLaterThan", false, "StartDate", this.lastPulseQuery
      .resolveToString(tools, 
      pega.findDataPage("D_GetLastPulse", false, "NodeId", this.nodeIdQuery
      .resolveToString(tools, myStepPage, 'T'), "ClusterName", tools
      .getParamValue("ClusterName")), 'M'), "NodeId", this.nodeIdQuery
      .resolveToString(tools, myStepPage, 'T'), "ClusterName", tools
      .getParamValue("ClusterName")), 'N') != 0)))) {
      return false;
    }


    // For example, with the parameter false, the node absent from the list, and counts of 0 and 0,
    // the result is true. Counts of 0 and 3 give false.
    return true;
  }
}
