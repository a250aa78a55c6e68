/*
 * Decides whether a queue processor config must be updated by running a fixed list of update rules
 * against the config and a page, and answers true once any rule reports a change. The list is
 * built once in the constructor, and the data flow starter goes only to the rule that resolves
 * node types.
 */
package com.lanritec.platform.executor.queueprocessor.internal.config.updaterules;

import com.google.common.collect.Lists;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorDataFlowStarter;

import java.util.List;

public class QueueProcessorConfigUpdateRulesResolver {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private List<QPUpdateRule> updateRules;

    public QueueProcessorConfigUpdateRulesResolver(QueueProcessorDataFlowStarter dataFlowStarter) {
        updateRules = initRules(dataFlowStarter);
    }

    public boolean isUpdateRequired(QueueProcessorConfig queueProcessorConfig, ClipboardPage clipboardPage) {
        // anyMatch stops at the first rule that returns true, so the later rules in the list are
        // not tested on that call; an empty list would always answer false.
        return updateRules.stream().anyMatch(rule -> rule.test(queueProcessorConfig, clipboardPage));
    }

    private List<QPUpdateRule> initRules(QueueProcessorDataFlowStarter dataFlowStarter) {
        // List order is the evaluation order, so a new check takes effect only after it is added
        // here.
        return Lists.newArrayList(
                new ActivityNameChanged(),
                new ActivityParametersChanged(),
                new AssociatedNodeTypeInstanceChanged(dataFlowStarter),
                new NumberOfRequestorsChanged(),
                new QueueAvailabilityChanged(),
                new QueueClassNameChanged(),
                new QueueNameChanged(),
                new PartitionKeyChanged(),
                new DataFlowResiliencyConfigChanged(),
                new AlertsConfigChanged()
        );
    }
}
