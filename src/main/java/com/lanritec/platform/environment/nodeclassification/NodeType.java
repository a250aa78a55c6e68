/*
 * Wraps a single node type name and normalizes it at construction. A name known to NODE_TYPE
 * becomes that constant's name. A name known only to NODE_TYPE_OLD is converted to its NODE_TYPE
 * replacement and logged as a forced warning. Any other name is kept exactly as passed. Equality
 * and hashing ignore case, so a set of NodeType objects drops names that differ only in letter
 * case.
 */
package com.lanritec.platform.environment.nodeclassification;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.NodeClassification.NODE_TYPE;
import com.lanritec.belvarex.priv.logging.SLF4JLog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeType {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static Logger slf4jLog = LoggerFactory.getLogger(NodeType.class);

  private String mName = "";

  public NodeType(String aNodeType) {
    mName = normalizeNodeType(aNodeType);
  }

  public String getName() {
    return mName;
  }

  private String normalizeNodeType(String aNodeType) {
    NODE_TYPE nodeType = NODE_TYPE.getNodeType(aNodeType);
    if (nodeType == null) {
      nodeType = checkForOldNodeTypeAndConvertToNew(aNodeType);
    }

    // Unrecognized input passes through unchanged, so callers must check validity themselves.
    return nodeType == null ? aNodeType : nodeType.getName();
  }

  private NODE_TYPE checkForOldNodeTypeAndConvertToNew(String aNodeType) {
    NODE_TYPE_OLD oldNodeType = NODE_TYPE_OLD.getNodeType(aNodeType);

    if (oldNodeType == null) {
      // neither new nor old type. Let consumer deal with it.
      return null;
    }

    // convert the old Type to New type and return
    NODE_TYPE newType = oldNodeType.getNewType();
    slf4jLog.warn(SLF4JLog.FORCE_LOGGING_MARKER, aNodeType + " is deprecated. Converting it to " + newType.getName());
    return newType;
  }

  @Override
  public boolean equals(Object aObj) {
    if (aObj == null) {
      return false;
    }

    if (!(aObj instanceof NodeType)) {
      return false;
    }

    if (aObj == this) {
      return true;
    }

    NodeType nodeTypeObj = (NodeType) aObj;
    return mName.equalsIgnoreCase(nodeTypeObj.getName());
  }

  @Override
  public int hashCode() {
    // Upper-casing before hashing keeps hashCode consistent with the case-insensitive equals:
    // spellings that equals treats as equal produce the same hash.
    return mName.toUpperCase().hashCode();
  }
}
