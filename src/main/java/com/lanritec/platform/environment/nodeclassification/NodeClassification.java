/*
 * Declares how callers ask which node types the current node runs as, check and normalize type
 * names, and replace the node's type list. It also defines shared string keys, such as the
 * NodeType binding name.
 */
package com.lanritec.platform.environment.nodeclassification;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

public interface NodeClassification {
  String VERSION = ModuleVersion.register("$Id: DSMPegaAPI.java 204954 2016-07-25 09:13:19Z jdoe $");

  String NODE_TYPE_RUN_ON_ALL_NODES = "RunOnAllNodes";

  String APPLICABLE_NODETYPES = "applicableNodeTypes";
  String NODETYPE             = "NodeType";

  String NODE_CLASSIFICATION_TYPE_MDC_KEY = "nodeType";

  @Deprecated
  List<String> getCurrentNodeTypes();

  List<String> getNodeTypesEnabledOnCurrentNode();

  boolean isNodeTypeDefault();

  List<String> getNodeTypesList();

  List<String> getApplicableNodeTypesList();

  boolean isNodeTypeValid(String nodeType);

  @Deprecated
  boolean isNodeClassificationEnabled();

  String getDefaultNodeType();

  boolean isNodeTypeDefault(String nodeType);

  void setNodeType(String nodeType);

  String getDefaultNodeTypeAssociation();

  String getNameFromApplicableNodeTypes(String nodeType);

  boolean isValidNodeClassification();
}
