/*
 * Fluent builder for queue processor messages: each with method returns a builder, so calls can be
 * chained, and the result comes out either as a QueueProcessorMessage through toMessage or as a
 * ClipboardPage through toPage. Locking state is set in three parts, configuration, attempt count
 * and first attempt date, matching what QueueProcessorLockInfo exposes. Alert configs can be added
 * one at a time or as a collection.
 */
package com.lanritec.platform.executor.queueprocessor;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ActivityStepExecutionContext;
import com.lanritec.belvarex.pub.context.AlertConfig;
import com.lanritec.belvarex.pub.context.BasicOperatorInfo;
import com.lanritec.belvarex.pub.context.QueueProcessorLockConfiguration;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.function.BiFunction;

public interface QueueProcessorMessageBuilder
{
    public static final String VERSION = ModuleVersion.register("$Id:$");

    public QueueProcessorMessageBuilder withActivity(final String activityName);

    /**
     * Adds a single name and value pair, whereas withActivityParams supplies a whole map at once.
     */
    public QueueProcessorMessageBuilder withActivityParam(final String name, final String value);

    public QueueProcessorMessageBuilder withActivityParams(final Map<String, String> activityParams);

    public QueueProcessorMessageBuilder withAccessGroup(final String accessGroup);

    /**
     * @param runInSRC
     *            The runInSRC to set.
     */
    public QueueProcessorMessageBuilder withRunInSRC(final boolean runInSRC);

    /**
     * Sets the value that getTenantId on the built message returns.
     */
    public QueueProcessorMessageBuilder withTenatId(final String tenantId);

    public QueueProcessorMessageBuilder withNodeId(String nodeId);

    public QueueProcessorMessageBuilder withAttempts(final int attempts);

    public QueueProcessorMessageBuilder withEnqueueSnapshot(final boolean enqueueSnapshot);

    public QueueProcessorMessageBuilder withContent(final ClipboardPage content);

    public QueueProcessorMessageBuilder withLockingConfig(final QueueProcessorLockConfiguration lockConfig);

    public QueueProcessorMessageBuilder withLockingAttempts(final int lockingAttempts);

    public QueueProcessorMessageBuilder withFirstLockingAttempt(final Date firstLockingAttempt);

    QueueProcessorMessageBuilder withDelay(String delay);

    QueueProcessorMessageBuilder withCreateDateTime(String createDateTime);

    public QueueProcessorMessageBuilder withAlertConfig(AlertConfig alertConfig);

    /**
     * Collection form of withAlertConfig, for adding several alert configs in one call.
     */
    public QueueProcessorMessageBuilder withAlertConfigs(Collection<AlertConfig> alertConfig);

    public QueueProcessorMessage toMessage();

    /**
     * The caller decides how pages are made by passing a factory that takes two strings and
     * returns a ClipboardPage.
     */
    public ClipboardPage toPage(final BiFunction<String, String, ClipboardPage> pageFactory);

    public QueueProcessorMessageBuilder withActivityStepExecutionContext(final ActivityStepExecutionContext context);

    public QueueProcessorMessageBuilder withBasicOperatorInfo(final BasicOperatorInfo operatorInfo);

    public QueueProcessorMessageBuilder withEnqueueTimestamp(final long enqueueTimestamp);

}
