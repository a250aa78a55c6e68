/*
 * Reads the current node from the session and the node's classification from the cluster, and
 * copies them into a flat JSON object under the key constants below. Nothing on the node is
 * changed, and each call builds a new object.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.NoInput;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Describes the node it runs on as a member of the cluster: its id, name, address, description,
 * system, whether it has started, and the node types it is classified as.
 */
public class ClusterMembersManagementJob extends AbstractSystemOperationsJob<NoInput, JSONObject> {

  private static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * Package-private keys, so other code in this package can read the object using the same names.
   */
  static final String NODE_NAME = "nodeName";
  static final String NODE_URL = "nodeUrl";
  static final String DESCRIPTION = "description";
  static final String SYSTEM_NAME = "systemName";
  static final String STATUS = "status";
  static final String NODE_TYPES = "nodeTypes";
  static final String RUNNING = "running";
  static final String STARTING = "starting";

  @Override
  @SuppressWarnings("unchecked")
  public JSONObject invokeOperation(final NoInput aJobInput) {
    // The session's node container must be an IPRNode; otherwise the cast throws
    // ClassCastException.
    IPRNode node = (IPRNode) PREngineProvider.getSession().getNodeContainer();
    JSONObject member = new JSONObject();
    member.put(NODE_NAME, node.getName());
    member.put(NODE_URL, node.getNodeUrl());
    member.put(DESCRIPTION, node.getShortDescription());
    member.put(SYSTEM_NAME, node.getSystemName());
    // A two-way choice: "running" once isStarted returns true, otherwise "starting". No other
    // status value is produced.
    member.put(STATUS, node.isStarted() ? RUNNING : STARTING);
    JSONArray nodeTypes = new JSONArray();
    // The current node types are copied into a JSONArray so that they serialize as a JSON list.
    nodeTypes.addAll(PREngineProvider.getCluster().getNodeClassification().getCurrentNodeTypes());
    member.put(NODE_TYPES, nodeTypes);
    return member;
  }
}
