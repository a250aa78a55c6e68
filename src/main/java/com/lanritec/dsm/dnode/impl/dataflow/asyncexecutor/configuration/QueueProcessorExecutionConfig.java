/*
 * Read-only view of what a queue processor run needs for one message: API access, lock and
 * producer details, the consumer activity, alert settings, parameters, tenant and access group,
 * and the message pages. QueueProcessorExecutionConfigFactory creates the implementations.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.configuration;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ActivityExecutionContext;
import com.lanritec.belvarex.pub.context.AlertConfig;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.executor.internal.config.AlertConstants;

import java.util.Optional;

public interface QueueProcessorExecutionConfig {
    PublicAPI getAPI();

    LockConfig getLockConfig();

    ProducerInfo getProducerInfo();

    ActivityExecutionContext getConsumerActivityInfo();

    AlertConfig getAlertConfig(AlertConstants alert);

    StringMap createActivityDescription();

    Optional<ParameterPage> getActivityParameterPage();

    String getMessageId();

    String getProcessorName();

    String getClassName();

    String getActivityName();

    ClipboardPage getContextPage();

    /**
     * This can differ from getContextPage: the dedicated implementation instead looks up a page
     * named pyQueuePage through the API.
     */
    ClipboardPage getContextPageForExecution();

    String getOperatorDetails();

    String getTenantId();

    String getAccessGroup();

    ClipboardPage getMessageContentPage();

    boolean runInSRC();

    boolean isSnapShotOfPageEnqueued();

    BaseQueueProcessorInfo getQueueProcessorInfo();

    long getEnqueueTimestamp();
}
