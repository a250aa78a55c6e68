/*
 * Describes the cluster nodes that service discovery reports as open-data tables. getNodes gives
 * one row per member with its name, addresses, UUID and service version, keyed by node id, and
 * getNodeInfo turns the members that match one name into name and value rows. Both ask service
 * discovery again through members() and pass their rows, with the field lists declared here, to
 * OpenData.table.
 */
package com.lanritec.belvarex.management.internal.open;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.servicediscovery.internal.Member;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.openmbean.TabularData;

/**
 * The nodes of the cluster that service discovery knows under the engine's service name, as open
 * data: one row per node, or the attributes of one node as name and value rows.
 */
public class NodeManagementAPI
{
  private static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * The first field is the table index, so the rows must have distinct nodeID values, because
   * TabularDataSupport rejects a second row with the same index.
   */
  private static final OpenTypeField[] NODE_FIELDS = {
    OpenData.string("nodeID"),
    OpenData.string("clusterAddress"),
    OpenData.string("ipAddress"),
    OpenData.string("uuid"),
    OpenData.string("serviceVersion") };

  /**
   * Indexed by name, so each attribute name can appear only once in the table.
   */
  private static final OpenTypeField[] INFO_FIELDS = {
    OpenData.string("name"),
    OpenData.string("value") };

  public static TabularData getNodes()
  {
    List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
    for (Member member : members())
    {
      Map<String, Object> row = new HashMap<String, Object>();
      row.put("nodeID", member.getAttribute(ClusterMember.Attribute.NAME));
      row.put("clusterAddress", member.getClusterAddress());
      row.put("ipAddress", member.getIpAddress());
      // The UUID is turned into text because every field is typed as a string.
      row.put("uuid", String.valueOf(member.getUUID()));
      row.put("serviceVersion", member.getServiceVersion());
      rows.add(row);
    }
    return OpenData.table("Nodes", NODE_FIELDS, rows);
  }

  /**
   * The attributes of the node named (no rows when no node of the cluster has that name).
   */
  public static TabularData getNodeInfo(String nodeID)
  {
    List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
    for (Member member : members())
    {
      // Names are compared ignoring case and through String.valueOf, so a member with no name
      // attribute is compared as the text null.
      if (!String.valueOf(member.getAttribute(ClusterMember.Attribute.NAME)).equalsIgnoreCase(nodeID))
        continue;
      rows.add(info("nodeID", member.getAttribute(ClusterMember.Attribute.NAME)));
      rows.add(info("clusterAddress", member.getClusterAddress()));
      rows.add(info("ipAddress", member.getIpAddress()));
      rows.add(info("uuid", String.valueOf(member.getUUID())));
      rows.add(info("serviceVersion", member.getServiceVersion()));
      // tags is the one attribute shown here that getNodes does not include.
      rows.add(info("tags", String.valueOf(member.getTags())));
    }
    return OpenData.table("NodeInfo", INFO_FIELDS, rows);
  }

  private static Map<String, Object> info(String aName, String aValue)
  {
    Map<String, Object> row = new HashMap<String, Object>();
    row.put("name", aName);
    row.put("value", aValue);
    return row;
  }

  private static Collection<Member> members()
  {
    Collection<Member> members = PRModulesProvider.get().getServiceDiscovery().getMembersByServiceName("pega");
    return members;
  }
}
