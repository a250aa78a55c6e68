/*
 * Builds the shared settings of a job schedule or queue processor from its clipboard page. These
 * are the activity name and parameters, the base class, the enabled flag and the set of node types
 * it may run on. The constructor validates required values as it reads them and throws on the
 * first failure, so a constructed instance always has a non-empty name, class and node-type set.
 * After construction, isEligibleForRegistration combines those node types with the current node's
 * classification to decide whether the processor belongs on this node.
 */
package com.lanritec.platform.executor.internal.config;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.environment.nodeclassification.NodeClassification;
import com.lanritec.platform.executor.internal.util.ValidationUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class describe the common details of Job Schedules and Queue Processors.
 */
public class AsyncProcessorConfig {

    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final String activityName;
    private final String associatedClass;
    private final boolean enabled;
    private final Set<String> associatedNodeTypes;
    private HashMap<String, String> activityParameters;
    /**
     * Marker stored in the node-type set. It is accepted from the page in any letter case but
     * always stored in this exact spelling, which the eligibility check relies on.
     */
    public static final String RUN_ON_ALL_NODES = "RunOnAllNodes";

    /**
     * Constructor to build an AsyncProcessorConfig instance from its clipboard page
     */
    public AsyncProcessorConfig(ClipboardPage asyncProcessor, NodeClassification nodeClassification) throws AsyncProcessorConfigException {
        // The checks run in field order. A page lacking both activity name and base class
        // therefore reports only pyActivityName.
        ValidationUtils.notNull(asyncProcessor, "AsyncProcessorConfig");
        this.activityName = ValidationUtils.notNullOrEmpty(getActivityName(asyncProcessor), "pyActivityName");
        // The helper also writes the field itself before returning it, which is why this field
        // alone is not final.
        this.activityParameters = getActivityParameters(asyncProcessor);
        this.associatedClass = ValidationUtils.notNullOrEmpty(getQueueClass(asyncProcessor), "pyBaseClass");
        this.enabled = isEnabled(asyncProcessor);
        this.associatedNodeTypes = ValidationUtils.notEmpty(getAssociatedNodeTypes(asyncProcessor, nodeClassification), "pyNodeTypes");
    }

    /**
     * The copy does not duplicate state. It shares the original's parameter map, and its node-type
     * set is the unmodifiable view returned by the original's getter.
     */
    public AsyncProcessorConfig(AsyncProcessorConfig existingConfig) throws AsyncProcessorConfigException {
        if (existingConfig != null) {
            this.activityName = existingConfig.getActivityName();
            this.activityParameters = existingConfig.getActivityParameters();
            this.associatedClass = existingConfig.getAssociatedClass();
            this.enabled = existingConfig.isEnabled();
            this.associatedNodeTypes = existingConfig.getAssociatedNodeTypes();
        } else {
            throw new AsyncProcessorConfigException("Existing JobScheduleConfig object cannot be null.");
        }
    }

    private String getActivityName(ClipboardPage asyncProcessor) {
        return asyncProcessor.getString("pyActivityName");
    }

    private HashMap<String, String> getActivityParameters(ClipboardPage asyncProcessor) {
        activityParameters = new HashMap<>();
        // Each child property becomes one map entry keyed by its name. When the property is
        // absent, the map stays empty rather than null.
        ClipboardProperty params = asyncProcessor.getIfPresent(".pyActivityParameters");
        if (params != null) {
            for (Iterator fieldIter = params.iterator(); fieldIter.hasNext(); ) {
                ClipboardProperty field = (ClipboardProperty) fieldIter.next();
                String paramValue = field.getStringValue();
                activityParameters.put(field.getName(), formatParamValue(paramValue));
            }
        }
        return activityParameters;
    }

    private String formatParamValue(String paramValue) {
        String formattedParamValue;
        // Strips one pair of surrounding double quotes, and only when both ends are quotes. For
        // example, "abc" in quotes becomes abc, and two quotes alone become an empty string. A
        // lone quote character or an unbalanced value is kept unchanged.
        if ((paramValue.length() > 1) && (paramValue.charAt(0) == '\"') && (paramValue.charAt(paramValue.length() - 1) == '\"')) {
            formattedParamValue = paramValue.substring(1, (paramValue.length() - 1));
        } else {
            formattedParamValue = paramValue;
        }
        return formattedParamValue;
    }

    private String getQueueClass(ClipboardPage asyncProcessor) {
        return asyncProcessor.getString("pyBaseClass");
    }

    private boolean isEnabled(ClipboardPage asyncProcessor) {
        return asyncProcessor.getBoolean("pyIsEnabled");
    }

    private Set<String> getAssociatedNodeTypes(ClipboardPage asyncProcessorPage, NodeClassification nodeClassification) throws AsyncProcessorConfigException {
        Set<String> nodeTypes = new HashSet<>();
        ClipboardProperty nodeTypesProperty = asyncProcessorPage.getIfPresent("pyNodeTypes");
        // With no node types configured, the classification's single default type is used, and
        // none of the per-entry mapping below runs.
        if (nodeTypesProperty == null || nodeTypesProperty.isEmpty()) {
            nodeTypes.add(nodeClassification.getDefaultNodeTypeAssociation());
            return nodeTypes;
        }
        for (Iterator<ClipboardProperty> itrNodeTypes = nodeTypesProperty.iterator(); itrNodeTypes.hasNext(); ) {
            addNodeType(nodeTypes, itrNodeTypes.next(), nodeClassification);
        }
        return nodeTypes;
    }

    private void addNodeType(Set<String> nodeTypes, ClipboardProperty nodeTypeProp, NodeClassification nodeClassification) throws AsyncProcessorConfigException {
        // The node type comes from each entry's pxSubscript, so the names are the keys of the
        // entries.
        String mappedNodeType = nodeTypeProp.getPageValue().getString("pxSubscript");
        if (RUN_ON_ALL_NODES.equalsIgnoreCase(mappedNodeType)) {
            nodeTypes.add(RUN_ON_ALL_NODES);
            return;
        }
        // A name the classification cannot map aborts construction of the whole config with an
        // exception. No partial set is kept.
        String nodetype = nodeClassification.getNameFromApplicableNodeTypes(mappedNodeType);
        if (nodetype == null) {
            throw new AsyncProcessorConfigException("Invalid mapped node type " + mappedNodeType);
        } else {
            nodeTypes.add(nodetype);
        }
    }

    public boolean isEligibleForRegistration(NodeClassification nodeClassification) {
        // The first test short-circuits, so on a default-typed node, or when classification is
        // disabled, every config is eligible whatever node types it lists.
        return isNodeTypeDefaultOrNotEnable(nodeClassification) || isEligibleForCurrentNodeTypes(nodeClassification);
    }

    private boolean isEligibleForCurrentNodeTypes(NodeClassification nodeClassification) {
        boolean isEligible = false;
        List<String> currentNodeTypes = nodeClassification.getCurrentNodeTypes();
        // RunOnAllNodes matches any node. Otherwise, one shared type is enough; for example,
        // associated {A, B} against current [C, B] is eligible.
        if (associatedNodeTypes.contains(RUN_ON_ALL_NODES)) {
            isEligible = true;
        } else {
            for (String currentNodeType : currentNodeTypes) {
                if (associatedNodeTypes.contains(currentNodeType)) {
                    isEligible = true;
                    break;
                }
            }
        }
        return isEligible;
    }

    public String getActivityName() {
        return activityName;
    }

    public String getAssociatedClass() {
        return associatedClass;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Set<String> getAssociatedNodeTypes() {
        // Callers get a read-only view, so they cannot change the set through it. Changes to the
        // underlying set still show through the view.
        return Collections.unmodifiableSet(associatedNodeTypes);
    }

    /**
     * Unlike the node-type getter, this returns the live map, so a caller's changes alter this
     * config and any copy made from it.
     */
    public HashMap<String, String> getActivityParameters() {
        return activityParameters;
    }

    private boolean isNodeTypeDefaultOrNotEnable(NodeClassification nodeClassification) {
        return nodeClassification.isNodeTypeDefault() || !nodeClassification.isNodeClassificationEnabled();
    }
}
