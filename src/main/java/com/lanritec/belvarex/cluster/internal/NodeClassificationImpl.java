/*
 * Answers node-classification questions for this node and for the cluster. Questions about the
 * local node, such as its current types, default type and type validity, go straight to the
 * environment's NodeClassification, taken from PRModulesProvider unless the test constructor
 * supplies one. Cluster-wide questions go through the cluster management API reached from the
 * current thread's ThreadContainer: getNodesTypes parses each node's JSON details into a list of
 * types, and getNodesOfType filters that map. updateApplicableNodeTypesInCluster writes this
 * node's applicable types into a shared distributed map.
 */
package com.lanritec.belvarex.cluster.internal;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.context.NodeClassification;
import com.lanritec.belvarex.priv.management.api.IClusterManagementAPI;
import com.lanritec.belvarex.priv.management.api.SystemOperationsProvider;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.platform.datagrid.map.DistributedMap;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class NodeClassificationImpl implements NodeClassification{
  public static final String CLUSTER_WIDE_APPLICABLE_NODE_TYPE_LIST = "CLUSTER_WIDE_APPLICABLE_NODE_TYPE_LIST";
  static LogHelper oLog = new LogHelper(NodeClassificationImpl.class);
  
  /**
   * Created lazily by getInstance; the test constructor does not set it.
   */
  private static NodeClassificationImpl gInstance = null;
  /**
   * Target of every delegating method; it is set only in the constructors.
   */
  private com.lanritec.platform.environment.nodeclassification.NodeClassification gInstance_Environment;

  private NodeClassificationImpl()
  {
    gInstance_Environment = PRModulesProvider.get().getEnvironment().getNodeClassification();
  }
  
  @VisibleForTesting
  NodeClassificationImpl(com.lanritec.platform.environment.nodeclassification.NodeClassification aNodeClassification)
  {
     gInstance_Environment = aNodeClassification;
  }

  public static NodeClassification getInstance()
  {
    // Created on first use, so PRModulesProvider must already supply an environment when
    // getInstance is first called.
    if( gInstance == null )
    {
      gInstance = new NodeClassificationImpl();
    }
    return gInstance;
  }
  
  public void setNodeType(String aNodeType)
  {
    gInstance_Environment.setNodeType(aNodeType);
  }
  
  @Override
  public List<String> getNodesOfType(String nodeType) 
  {
    // Rebuilds the whole node map from the cluster management API on each call; nothing is cached.
    return getNodesOfType(nodeType, getNodesTypes());
  }
  
  /**
   * Searches aNodeIdToNodeTypeMap to identify all nodes that are of node type *nodeType*.
   * @param nodeType the node type to look for
   * @param aNodeIdToNodeTypeMap map of node id to the node types of that node
   * @return ids of the nodes having the given node type
   */
  @VisibleForTesting
  List<String> getNodesOfType(String nodeType, Map<String, List<String>> aNodeIdToNodeTypeMap)
  {
    List<String> nodesOfDesiredType = new ArrayList<String>();
    // A null type yields an empty list rather than an exception.
    if (nodeType != null)
    {
      for (String nodeId : aNodeIdToNodeTypeMap.keySet())
      {
        // Nodes whose type list is null are skipped. Example: with node A mapped to
        // ["WebUser","Search"] and node B to ["Batch"], asking for "search" returns [A], because
        // the match ignores case.
        if (aNodeIdToNodeTypeMap.get(nodeId) != null && isNodeTypePresent(aNodeIdToNodeTypeMap.get(nodeId), nodeType))
        {
          nodesOfDesiredType.add(nodeId);
        }
      }
    }
    return nodesOfDesiredType;
  }
  
  private boolean isNodeTypePresent(List<String> aSourceNodeTypeList, String aNodeType)
  {
    // Elements are compared exactly as stored, so an element with surrounding spaces does not
    // match.
    for (String nodeType : aSourceNodeTypeList)
    {
      if (nodeType.equalsIgnoreCase(aNodeType))
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public Map<String, List<String>> getNodesTypes()
  {
    IClusterManagementAPI clusterManagementAPI = getClusterManagementAPI();
    Map<String, String> nodesDetails = clusterManagementAPI.getNodesInCluster();
    return extractNodeTypesFromNodeInfo(nodesDetails);
  }
  
  private static IClusterManagementAPI getClusterManagementAPI()
  {
    // Requires a ThreadContainer on the current thread whose public API can be cast to the private
    // API class.
    PegaAPI pegaAPI = (PegaAPI)ThreadContainer.get().getPublicAPI();
    SystemOperationsProvider sysOpsProvider = pegaAPI.getSystemOperationsProvider();
    return sysOpsProvider.getClusterManagementAPI();
  }
  
  private Map<String, List<String>> extractNodeTypesFromNodeInfo(Map<String, String> nodesDetails)
  {
    Map<String, List<String>> nodeIdToNodeTypeMap = new HashMap<String, List<String>>();
    // A null details map gives an empty result.
    if (nodesDetails != null)
    {
      //Initializing JSON parser
      JSONParser jsonParser = new JSONParser();
      for (String nodeId : nodesDetails.keySet())
      {
        JSONObject nodeDetailsJSONObj;
        try
        {
          // Each value is JSON text; only its pxNodeType string is read.
          nodeDetailsJSONObj = (JSONObject) jsonParser.parse(nodesDetails.get(nodeId));
          // trim applies to the whole value, not to each part: " WebUser,Search " becomes
          // ["WebUser","Search"], but "WebUser, Search" keeps the leading space in " Search". The
          // list is copied into a modifiable ArrayList.
          List<String> nodeTypeList = new ArrayList<String>( Arrays.asList( ((String)nodeDetailsJSONObj.get("pxNodeType")).trim().split(",") ) );
          nodeIdToNodeTypeMap.put(nodeId, nodeTypeList);
        }
        catch (ParseException e)
        {
          // A node whose details fail to parse is logged and left out of the result; the loop goes
          // on with the next node.
          oLog.infoForced("Invalid node details for Node with node id " + nodesDetails.get(nodeId), e);
        }
      }
    }
    return nodeIdToNodeTypeMap;
  }
  
  @Override
  public List<String> getCurrentNodeTypes()
  {
    return gInstance_Environment.getCurrentNodeTypes();
  }

  @Override
  public boolean isNodeTypeDefault()
  {
    return gInstance_Environment.isNodeTypeDefault();
  }
  
  @Override
  public List<String> getNodeTypesList()
  {
    return gInstance_Environment.getNodeTypesList();
  }
  
  @Override
  public List<String> getApplicableNodeTypesList()
  {
    return gInstance_Environment.getApplicableNodeTypesList();
  }

  @Override
  public boolean isNodeTypeValid(String aType)
  {
    return gInstance_Environment.isNodeTypeValid(aType);
  }

  @Override
  public boolean isNodeClassificationEnabled()
  {
    return gInstance_Environment.isNodeClassificationEnabled();
  }

  @Override
  public String getDefaultNodeType()
  {
    return gInstance_Environment.getDefaultNodeType();
  }

  @Override
  public boolean isNodeTypeDefault(String aType)
  {
    return gInstance_Environment.isNodeTypeDefault(aType);
  }
  @Override
  public String getNameFromApplicableNodeTypes(String aType)
  {
    return gInstance_Environment.getNameFromApplicableNodeTypes(aType);
  }
  
  @Override
  public String getDefaultNodeTypeAssociation()
  {
    return gInstance_Environment.getDefaultNodeTypeAssociation();
  }

  /**
   * Publishes the node types this node may run (its applicable node types) to the cluster: the
   * distributed map CLUSTER_WIDE_APPLICABLE_NODE_TYPE_LIST holds one entry a node, keyed by the
   * node's unique id, so every node reads the types the whole cluster offers.
   */
  @Override
  public void updateApplicableNodeTypesInCluster()
  {
    String nodeId = ThreadContainer.get().getRequestor().getNode().getNodeUniqueID();
    // Copied into an ArrayList because the values of the shared map are declared as ArrayList.
    ArrayList<String> applicableNodeTypes = new ArrayList<String>(getApplicableNodeTypesList());
    DistributedMap<String, ArrayList> clusterWideList = PRModulesProvider.get().getDistributedMapController()
        .getOrCreateDistributedMap(CLUSTER_WIDE_APPLICABLE_NODE_TYPE_LIST, ArrayList.class, -1);
    // Each call overwrites this node's earlier entry, so the map holds only its latest applicable
    // types.
    clusterWideList.put(nodeId, applicableNodeTypes);
    oLog.debug("Applicable node types of node " + nodeId + " in the cluster: " + applicableNodeTypes);
  }
}
