/*
 * Works out which node types the current node runs as from two comma-separated inputs: the
 * applicable types and the requested NodeType list. The constructor builds the applicable list
 * first. setNodeTypeInternal then resolves the current types against that list and derives the
 * enabled types from them. The shared flag mValidNodeClassification is checked at every step.
 * While it is false, every derived list is set to empty. Names are matched ignoring case and
 * stored in the spelling held by the applicable list.
 */
package com.lanritec.platform.environment.nodeclassification.internal;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.NodeClassification.NODE_TYPE;
import com.lanritec.belvarex.priv.logging.SLF4JLog;
import com.lanritec.platform.environment.nodeclassification.NodeClassification;
import com.lanritec.platform.environment.nodeclassification.NodeType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeClassificationImpl implements NodeClassification {
  private static final String VERSION = ModuleVersion.register("$Id: DSMPegaAPI.java 204954 2016-07-25 09:13:19Z jdoe $");

  private static Logger slf4jLog = LoggerFactory.getLogger(NodeClassificationImpl.class);

  /**
   * Holds the applicable types in input order with case-insensitive duplicates removed. It is
   * empty when the configuration was rejected.
   */
  private final ImmutableList<String> mApplicableNodeTypes;
  private ImmutableList<String> mCurrentNodeTypes;
  /**
   * Equals mCurrentNodeTypes, except on a Universal node, where it holds every applicable type.
   * Both lists are replaced on each setNodeType call.
   */
  private ImmutableList<String> mNodeTypesEnabledOnCurrentNode;
  /**
   * Starts true and is cleared by any failed check. In the Universal branch of
   * buildCurrentNodeTypes it can be set back to true.
   */
  private boolean mValidNodeClassification = true;

  @Inject
  NodeClassificationImpl(
      @Named("ApplicableNodeTypes") String aApplicableNodeTypesInput,
      @Nullable @Named(NODETYPE) String aNodeTypeInput,
      @Named("JUnitMode") boolean aJUnitMode)
  {
    // In JUnit mode a blank NodeType is replaced by the WEBUSER, BACKGROUNDPROCESSING and SEARCH
    // names, so the check below does not reject the node.
    if (StringUtils.isBlank(aNodeTypeInput) && aJUnitMode) {
      aNodeTypeInput = NODE_TYPE.WEBUSER.getName() + "," + NODE_TYPE.BACKGROUNDPROCESSING.getName() + "," + NODE_TYPE.SEARCH.getName();
      slf4jLog.info(SLF4JLog.FORCE_LOGGING_MARKER, "Node is started without NodeType. In Junit mode NodeType will be the default list: " + aNodeTypeInput);
    }

    // Supplying applicable types without a NodeType is rejected. The applicable list is then left
    // empty.
    if (StringUtils.isNotBlank(aApplicableNodeTypesInput) && StringUtils.isBlank(aNodeTypeInput)) {
      slf4jLog.error(SLF4JLog.FORCE_LOGGING_MARKER,"Node cannot be started giving only applicableNodeTypes : " + aApplicableNodeTypesInput +"  and not passing any value for NodeType");
      mValidNodeClassification = false;
    }

    if (mValidNodeClassification) {
      mApplicableNodeTypes = buildApplicableNodeTypes(aApplicableNodeTypesInput);
    } else {
      mApplicableNodeTypes = ImmutableList.of();
    }

    // This call must come after mApplicableNodeTypes is assigned, because resolving NodeType names
    // looks them up in that list.
    setNodeTypeInternal(aNodeTypeInput);
  }

  private ImmutableList<String> buildApplicableNodeTypes(String aApplicableNodeTypesInput) {
    Set<NodeType> uniqueNodeTypes = parseApplicableNodeTypes(aApplicableNodeTypesInput);
    return populateApplicableNodeTypes(uniqueNodeTypes);
  }

  private ImmutableList<String> populateApplicableNodeTypes(Set<NodeType> aUniqueNodeTypes) {
    ImmutableList<String> applicableNodeTypes;

    // fall back to the default list if no applicableNodeTypes are passed
    if (aUniqueNodeTypes.isEmpty()) {
      // With no usable applicable input, including input made only of blanks or Universal, the
      // list from NODE_TYPE.getList(true) is used and is not checked against the default types.
      applicableNodeTypes = ImmutableList.copyOf(NODE_TYPE.getList(true));
      slf4jLog.info(
          SLF4JLog.FORCE_LOGGING_MARKER, "Node is started without applicableNodeTypes. Hence applicableNodeTypes will be the default list: " + applicableNodeTypes);
    } else {
      applicableNodeTypes = convertToStringList(aUniqueNodeTypes);

      // check if applicableNodeTypes contains all default nodetypes
      if (applicableNodeTypes.containsAll(NODE_TYPE.getDefaultNodeTypes())) {
        slf4jLog.info(SLF4JLog.FORCE_LOGGING_MARKER, "Node Started with applicableNodeTypes: " + applicableNodeTypes);
      } else {
        slf4jLog.error(SLF4JLog.FORCE_LOGGING_MARKER, "Node cannot be started with applicableNodeTypes : " + applicableNodeTypes +
            " as it does not contain all default node types : " + NODE_TYPE.getDefaultNodeTypes());
        // Rejecting the list also clears the flag, so setNodeTypeInternal will produce empty
        // current and enabled lists.
        applicableNodeTypes = ImmutableList.of();
        mValidNodeClassification = false;
      }
    }
    return applicableNodeTypes;
  }

  private Set<NodeType> parseApplicableNodeTypes(String aApplicableNodeTypesInput) {
    Set<NodeType> applicableNodeTypes = new LinkedHashSet<>();

    if (StringUtils.isEmpty(aApplicableNodeTypesInput)) {
      return applicableNodeTypes;
    }

    String[] applicableNodeTypesPassedList = splitCommandLineInputToList(aApplicableNodeTypesInput);
    for (String item : applicableNodeTypesPassedList) {
      String nodeType = item.trim();

      // Universal is never stored among the applicable types. getNodeTypesList appends it on
      // output.
      if (nodeType.isEmpty() || isNodeTypeDefault(nodeType)) {
        slf4jLog.warn(SLF4JLog.FORCE_LOGGING_MARKER, "Ignoring empty or Universal applicableNodeType passed: " + item);
        continue;
      }
      // For example, input "search, Search ,," gives one entry, because NodeType equality ignores
      // case and the LinkedHashSet keeps the first-seen order.
      applicableNodeTypes.add(new NodeType(nodeType));
    }

    return applicableNodeTypes;
  }

  private String[] splitCommandLineInputToList(String aInput) {
    // String.split drops trailing empty strings. Leading or middle empty items such as ",a,,b" are
    // still returned and are skipped by the loops that call this method.
    return aInput.trim().split(",");
  }

  private ImmutableList<String> convertToStringList(Set<NodeType> aNodeTypeList) {
    ImmutableList.Builder<String> builder = new ImmutableList.Builder<>();
    for (NodeType nodeType : aNodeTypeList) {
      builder.add(nodeType.getName());
    }

    return builder.build();
  }

  private ImmutableList<String> buildCurrentNodeTypes(String aNodeTypes) {
    // This checks isEmpty, not isBlank. An input of spaces therefore reaches the loop, trims and
    // splits to a single empty item, and yields an empty list.
    if (StringUtils.isEmpty(aNodeTypes)) {
      slf4jLog.info(SLF4JLog.FORCE_LOGGING_MARKER,
          "Node is started without NodeType. Hence NodeType will be the default list: " + NODE_TYPE.getDefaultNodeTypes());
      return NODE_TYPE.getDefaultNodeTypes();
    }

    ImmutableList.Builder<String> builder = new ImmutableList.Builder<>();
    Set<String> nodeTypes = new LinkedHashSet<>();

    try {
      String[] nodeTypesPassedList = splitCommandLineInputToList(aNodeTypes);
      for (String item : nodeTypesPassedList) {
        String nodeType = item.trim();

        if (nodeType.isEmpty()) {
          continue;
        }

        // A Universal entry discards everything collected so far and resets the flag. For example,
        // "Bogus,Universal" ends valid with only the Universal name.
        if (isNodeTypeDefault(nodeType)) {
          // add only the default type (universal)
          nodeTypes.clear();
          nodeTypes.add(getDefaultNodeType());
          slf4jLog.info(SLF4JLog.FORCE_LOGGING_MARKER, "Node Started with Universal type, Ignoring all other NodeTypes passed if any");
          mValidNodeClassification = true;
          break;
        }

        NodeType nodeTypeObj = new NodeType(nodeType);
        // The normalized name is replaced by the applicable list's spelling. A type missing from
        // that list invalidates the node, but the loop continues so every bad entry gets logged.
        String nameInApplicableNodeType = getNameFromApplicableNodeTypes(nodeTypeObj.getName());
        if (nameInApplicableNodeType == null) {
          mValidNodeClassification = false;
          slf4jLog.error(SLF4JLog.FORCE_LOGGING_MARKER, "Node cannot start with invalid NodeType passed: " + nodeType + ". Or it is not specified in applicableNodeTypes");
        } else {
          nodeTypes.add(nameInApplicableNodeType);
        }
      }
    } finally {
      // The collected names are added only while the flag is true. For example, "WebUser,Bogus"
      // yields an empty list, not just the valid entry.
      if (mValidNodeClassification) {
        builder.addAll(nodeTypes);
      }
    }
    return builder.build();
  }

  private ImmutableList<String> buildNodeTypesEnabledOnCurrentNode() {
    // isNodeTypeDefault reads mCurrentNodeTypes, so this must run after that field is set.
    return isNodeTypeDefault() ? mApplicableNodeTypes : mCurrentNodeTypes;
  }

  @Override
  public void setNodeType(String commaSeparatedNodeTypes) {
    // Lets a later call recover from an earlier bad NodeType. When the applicable list was
    // rejected and emptied, the containsAll check decides whether the flag is reset.
    if(mApplicableNodeTypes.containsAll(NODE_TYPE.getDefaultNodeTypes())) {
      mValidNodeClassification = true;
    }
    setNodeTypeInternal(commaSeparatedNodeTypes);
  }

  private void setNodeTypeInternal(String commaSeparatedNodeTypes) {
    if (mValidNodeClassification) {
      mCurrentNodeTypes = buildCurrentNodeTypes(commaSeparatedNodeTypes);
    } else {
      mCurrentNodeTypes = ImmutableList.of();
    }

    if (mValidNodeClassification) {
      mNodeTypesEnabledOnCurrentNode = buildNodeTypesEnabledOnCurrentNode();
    } else {
      mNodeTypesEnabledOnCurrentNode = ImmutableList.of();
    }

    slf4jLog.info(SLF4JLog.FORCE_LOGGING_MARKER, "NodeTypes considered on current node = " + mNodeTypesEnabledOnCurrentNode
        + " , for given -DNodeType = [ " + commaSeparatedNodeTypes + " ]");
  }


  @Override
  @Deprecated
  public List<String> getCurrentNodeTypes() {
    return mCurrentNodeTypes;
  }

  @Override
  public List<String> getNodeTypesEnabledOnCurrentNode() {
    return mNodeTypesEnabledOnCurrentNode;
  }

  @Override
  public List<String> getNodeTypesList() {
    // getApplicableNodeTypesList returns a fresh ArrayList, so appending Universal leaves the
    // immutable field untouched. The result is the applicable types followed by Universal.
    List<String> applicableNodeTypes = getApplicableNodeTypesList();

    //append default node type to it
    applicableNodeTypes.add(NODE_TYPE.UNIVERSAL.getName());

    return applicableNodeTypes;
  }

  @Override
  public List<String> getApplicableNodeTypesList() {
    return new ArrayList<>(mApplicableNodeTypes);
  }

  @Override
  public boolean isNodeTypeValid(String aType) {
    NodeType nodeTypeObj = new NodeType(aType);
    // A type is valid if its normalized name is Universal or matches an applicable type ignoring
    // case. Every type is invalid except Universal while the applicable list is empty.
    return nodeTypeObj.getName().equals(NODE_TYPE.UNIVERSAL.getName()) || getNameFromApplicableNodeTypes(nodeTypeObj.getName()) != null;
  }

  @Override
  public boolean isNodeClassificationEnabled() {
    // Node classification is enabled if there are node types defined.
    return !mCurrentNodeTypes.isEmpty();
  }

  @Override
  public boolean isNodeTypeDefault(String aType) {
    NodeType nodeTypeObj = new NodeType(aType);
    return nodeTypeObj.getName().equals(NODE_TYPE.UNIVERSAL.getName());
  }

  @Override
  public String getDefaultNodeType() {
    return NODE_TYPE.UNIVERSAL.getName();
  }

  @Override
  public boolean isNodeTypeDefault() {
    // Checking the first entry is enough for lists built by buildCurrentNodeTypes, because its
    // Universal branch leaves that name as the only entry.
    return !mCurrentNodeTypes.isEmpty() && mCurrentNodeTypes.get(0).equals(NODE_TYPE.UNIVERSAL.getName());
  }

  @Override
  public String getNameFromApplicableNodeTypes(String aType) {
    // Scans in applicable-list order and returns the stored spelling of the first case-insensitive
    // match. It returns null when nothing matches or when the list is empty.
    for (String nodeType : mApplicableNodeTypes) {
      if (nodeType.equalsIgnoreCase(aType)) {
        return nodeType;
      }
    }
    return null;
  }

  @Override
  public String getDefaultNodeTypeAssociation() {
    return NODE_TYPE.BACKGROUNDPROCESSING.getName();
  }

  @Override
  public boolean isValidNodeClassification() {
    return mValidNodeClassification;
  }
}
