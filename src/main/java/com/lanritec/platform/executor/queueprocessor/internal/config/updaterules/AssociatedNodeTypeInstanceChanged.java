/*
 * Reports a needed update when the node type stored in the config differs, ignoring case, from the
 * node type that the data flow starter resolves for the page's pyServiceInstanceName. The starter
 * is supplied once at construction and is queried on every test call.
 */
package com.lanritec.platform.executor.queueprocessor.internal.config.updaterules;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorDataFlowStarter;

import org.apache.commons.lang3.StringUtils;

class AssociatedNodeTypeInstanceChanged implements QPUpdateRule {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final QueueProcessorDataFlowStarter dataFlowStarter;

    public AssociatedNodeTypeInstanceChanged(QueueProcessorDataFlowStarter dataFlowStarter) {
        this.dataFlowStarter = dataFlowStarter;
    }

    @Override
    public boolean test(QueueProcessorConfig queueProcessorConfig, ClipboardPage clipboardPage) {
        var associatedNodeType = queueProcessorConfig.getAssociatedNodeType();
        var serviceInstanceName = clipboardPage.getStringIfPresent("pyServiceInstanceName");
        var nodeTypeInServiceInstance = dataFlowStarter.getNodeTypeFromServiceInstance(serviceInstanceName);
        // equalsIgnoreCase treats two nulls as equal, so "Batch" against "BATCH", or null against
        // null, counts as unchanged.
        return ! StringUtils.equalsIgnoreCase(associatedNodeType, nodeTypeInServiceInstance);

    }
}
