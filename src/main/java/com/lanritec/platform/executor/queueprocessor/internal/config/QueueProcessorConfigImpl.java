/*
 * Builds one queue processor's settings from its clipboard page and checks them. The constructor
 * reads each property through a private helper. A value that is out of range or cannot be read
 * ends construction with InvalidQueueProcessorConfigurationException. Activity, class, enablement,
 * node type and activity parameters are not stored as fields here: they are delegated to the
 * wrapped AsyncProcessorConfig, so equals, hashCode and toString also reach through it.
 */
package com.lanritec.platform.executor.queueprocessor.internal.config;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.AlertConfig;
import com.lanritec.platform.environment.nodeclassification.NodeClassification;
import com.lanritec.platform.executor.internal.config.AlertConfigTransformer;
import com.lanritec.platform.executor.internal.config.AsyncProcessorConfig;
import com.lanritec.platform.executor.internal.config.AsyncProcessorConfigException;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class QueueProcessorConfigImpl implements QueueProcessorConfig {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Package-visible so tests can build the expected message; it is filled with the parsed float
     * and the queue name.
     */
    @VisibleForTesting
    static final String INVALID_DELAY_FACTOR_FORMAT =
            "Invalid value %f of delay factor for queue %s. Delay factor should be greater than or equal to 0.";

    @VisibleForTesting
    static final String INVALID_INITIAL_DELAY_FORMAT =
            "Invalid value %d of initial delay for queue %s. Initial delay should be greater than or equal to 0.";

    /**
     * Declared but not read by this class.
     */
    public static final int MAX_THREADS_UPPER_BOUND = 20;
    private static final int DEFAULT_MAX_THREADS = 1;

    private final int maxThreads;
    private final int maxAttempts;
    private final int initialDelay;
    private final float delayFactor;
    private final String partitionKey;
    private final boolean queueImmediately;
    /**
     * Holds the settings that are delegated rather than stored directly; it is set last in the
     * constructor.
     */
    private final AsyncProcessorConfig config;
    private final String queueName;
    private final String pzInsKey;
    /**
     * Filled from the page's alert list, and exposed only as an immutable copy through
     * getAlertConfigs.
     */
    private final Map<String, AlertConfig> alertConfigs;
    private final String ruleSetName;
    private final String ruleSetVersion;

    /**
     * Helpers run in the order written, so the first invalid property (threads, then attempts,
     * delay, factor) decides which message is thrown; the queue name is read inside those helpers
     * for the message, before its own field is set.
     */
    public QueueProcessorConfigImpl(ClipboardPage queueProcessor, NodeClassification nodeClassification) {
        int maxThreads = getMaxThreads(queueProcessor);
        this.maxThreads = maxThreads == 0 ? DEFAULT_MAX_THREADS : maxThreads;
        this.maxAttempts = getMaxAttempts(queueProcessor);
        this.initialDelay = getInitialDelay(queueProcessor);
        this.delayFactor = getDelayFactor(queueProcessor);
        this.queueImmediately = isQueueImmediately(queueProcessor);
        this.queueName = getQueueName(queueProcessor);
        this.partitionKey = getPartitionKey(queueProcessor);
        this.pzInsKey = getInsKey(queueProcessor);
        this.alertConfigs = getAlertConfigs(queueProcessor);
        this.ruleSetName = getRuleSetName(queueProcessor);
        this.ruleSetVersion = getRuleSetVersion(queueProcessor);
        // AsyncProcessorConfigException is rewrapped, keeping its message and cause, so callers
        // see one exception type for every invalid page.
        try {
            config = new AsyncProcessorConfig(queueProcessor, nodeClassification);
        } catch (AsyncProcessorConfigException e) {
            throw new InvalidQueueProcessorConfigurationException(e.getMessage(), e);
        }
    }

    private String getRuleSetVersion(ClipboardPage queueProcessor) {
        return queueProcessor.getStringIfPresent("pyRuleSetVersion");
    }

    private String getRuleSetName(ClipboardPage queueProcessor) {
        return queueProcessor.getStringIfPresent("pyRuleSet");
    }

    private String getPartitionKey(ClipboardPage queueProcessor) {
        return queueProcessor.getStringIfPresent("pxPartitionKey");
    }

    @Override
    public String getActivityName() {
        return getAsyncProcessorConfig().getActivityName();
    }

    @Override
    public String getQueueClass() {
        return getAsyncProcessorConfig().getAssociatedClass();
    }

    @Override
    public boolean isEnabled() {
        return getAsyncProcessorConfig().isEnabled();
    }

    /**
     * Not part of the interface contract shown here; isDelayedQueue gives the inverse view.
     */
    public boolean isQueueImmediately() {
        return queueImmediately;
    }

    @Override
    public String getAssociatedNodeType() {
        // Reports only the first element of the associated node type collection, in that
        // collection's iteration order.
        return getAsyncProcessorConfig().getAssociatedNodeTypes().stream().findFirst().get();
    }

    private static Map<String, AlertConfig> getAlertConfigs(ClipboardPage queueProcessor) {
        return AlertConfigTransformer.fromPageList(queueProcessor);
    }

    private static String getQueueName(ClipboardPage queueProcessor) {
        return queueProcessor.getString("pyPurpose");
    }

    /**
     * A read failure becomes an InvalidQueueProcessorConfigurationException naming the queue; a
     * read value below 1 (for example 0) is rejected by the check that follows.
     */
    private int getMaxAttempts(ClipboardPage queueProcessor) {
        int maxAttempts = 1;
        try {
            maxAttempts = queueProcessor.getInteger("pyMaxAttempts");
        } catch (Exception ex) {
            populate(ex, "Failed to retrieve max retries for queue %s.", getQueueName(queueProcessor));
        }
        // The value is formatted with %s, so for example 0 appears as "[0]" in the message.
        checkArgument(maxAttempts >= 1,
                "Invalid value [%s] of max attempts for queue %s. Max attempts should be greater than or equal to 1.",
                maxAttempts, getQueueName(queueProcessor));
        return maxAttempts;
    }

    /**
     * A blank or missing property, or text that is not a number, yields the default 2.0. A parsed
     * negative value is rejected instead. For example "1.5" returns 1.5, "abc" returns 2.0, and
     * "-1" throws.
     */
    private static float getDelayFactor(ClipboardPage queueProcessor) {
        String factorPropertyValue = queueProcessor.getStringIfPresent("pyIntervalFactor");
        if (StringUtils.isNotBlank(factorPropertyValue)) {
            try {
                float factor = Float.parseFloat(factorPropertyValue);
                // The thrown exception is not a NumberFormatException, so the catch below does not
                // turn a negative factor into the default. "NaN" also parses but fails the >= 0
                // test and throws.
                checkArgument(factor >= 0, INVALID_DELAY_FACTOR_FORMAT, factor, getQueueName(queueProcessor));
                return factor;
            } catch (NumberFormatException e) {
                return 2.0F;
            }
        } else {
            return 2.0F;
        }
    }

    /**
     * Same pattern as the delay factor, with a default of 1. For example "30" returns 30, "" or
     * "x" returns 1, and "-2" throws. Values beyond int range, such as "3000000000", raise
     * NumberFormatException and also fall back to 1.
     */
    private static int getInitialDelay(ClipboardPage queueProcessor) {
        String delayPropertyValue = queueProcessor.getStringIfPresent("pyInitialInterval");
        if (StringUtils.isNotBlank(delayPropertyValue)) {
            try {
                int delay = Integer.parseInt(delayPropertyValue);
                checkArgument(delay >= 0, INVALID_INITIAL_DELAY_FORMAT, delay, getQueueName(queueProcessor));
                return delay;
            } catch (NumberFormatException e) {
                return 1;
            }
        } else {
            return 1;
        }
    }

    /**
     * Starts at 0 so that, if the read fails, the value is never used: populate always throws
     * before the range check.
     */
    private int getMaxThreads(ClipboardPage queueProcessor) {
        int maxThreads = 0;
        try {
            maxThreads = queueProcessor.getInteger("pyMaxThreads");
        } catch (Exception ex) {
            populate(ex, "Failed to retrieve max threads for queue %s.", getQueueName(queueProcessor));
        }
        // Rejects 0 and negatives with the queue name in the message, so a returned value is at
        // least 1.
        checkArgument(maxThreads >= 1,
                "Invalid value [%d] of max threads for queue processor, %s. Max threads should be greater than 0, for queue processor to functional.",
                maxThreads, getQueueName(queueProcessor));
        return maxThreads;
    }

    /**
     * isDelayedQueue returns the negation of this flag, so a page marked delayed yields
     * queueImmediately false and isDelayedQueue true.
     */
    private boolean isQueueImmediately(ClipboardPage queueProcessor) {
        // if the pyIsDelayedProperty is checked that means it is a delayed queue, so queueImmediately will be set to false
        return !queueProcessor.getBoolean("pyIsDelayedProperty");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        QueueProcessorConfigImpl that = (QueueProcessorConfigImpl) o;
        // Float delay factors count as equal within 0.000001. The delegated fields are compared
        // through their getters. The instance key and rule set name and version are not compared.
        return this.maxThreads == that.maxThreads && this.maxAttempts == that.maxAttempts && this.initialDelay == that.initialDelay && Math.abs(this.delayFactor - that.delayFactor) < 0.000001F && this.queueImmediately == that.queueImmediately && Objects.equals(this.partitionKey, that.partitionKey) && Objects.equals(this.queueName, that.queueName) && Objects.equals(this.alertConfigs, that.alertConfigs) && Objects.equals(this.getQueueClass(), that.getQueueClass()) && Objects
                .equals(this.getActivityName(), that.getActivityName()) && Objects
                .equals(this.getAssociatedNodeType(), that.getAssociatedNodeType()) && Objects
                .equals(this.getActivityParameters(), that.getActivityParameters()) && Objects
                .equals(this.isEnabled(), that.isEnabled());
    }

    @Override
    public int hashCode() {
        // Omits the associated node type that equals compares. It hashes the delay factor exactly
        // rather than within the tolerance used by equals.
        return Objects.hash(this.maxThreads, this.maxAttempts, this.initialDelay, this.delayFactor, this.partitionKey,
                this.queueImmediately, this.queueName, this.alertConfigs, this.getQueueClass(), this
                        .getActivityName(),
                this.isEnabled(), this.getActivityParameters());
    }

    @Override
    public String toString() {
        // Calls the delegating getters, so printing needs a non-null AsyncProcessorConfig and at
        // least one associated node type.
        return "QueueProcessorConfig [queueName=" + getQueueName() + ", maxAttempts=" + getMaxAttempts()
                + ", maxThreads=" + getMaxThreads() + ", initialDelay= " + getInitialDelay() + ", delayFactor= "
                + getDelayFactor() + ", activityName=" + getActivityName() + ", queueClass=" + getQueueClass()
                + ", enabled=" + isEnabled() + ", queueImmediately=" + queueImmediately + ", associatedNodeTypes="
                + getAssociatedNodeType() + ", partitionKey=" + getPartitionKey() + ", alertConfigs="
                + getAlertConfigs() + "]";
    }

    /**
     * @return max threads
     */
    @Override
    public int getMaxThreads() {
        return maxThreads;
    }

    /**
     * Registration eligibility for a node is decided entirely by the wrapped AsyncProcessorConfig.
     */
    public boolean isEligibleForRegistration(NodeClassification nodeClassification) {
        return getAsyncProcessorConfig().isEligibleForRegistration(nodeClassification);
    }

    public AsyncProcessorConfig getAsyncProcessorConfig() {
        return config;
    }

    @Override
    public String getQueueName() {
        return queueName;
    }

    @Override
    public int getMaxAttempts() {
        return maxAttempts;
    }

    @Override
    public int getInitialDelay() {
        return initialDelay;
    }

    @Override
    public float getDelayFactor() {
        return delayFactor;
    }

    @Override
    public HashMap<String, String> getActivityParameters() {
        // Returns whatever map the wrapped config returns; no copy is made here.
        return getAsyncProcessorConfig().getActivityParameters();
    }

    @Override
    public String getPartitionKey() {
        return partitionKey;
    }

    @Override
    public boolean isDelayedQueue() {
        return !this.queueImmediately;
    }

    private String getInsKey(ClipboardPage queueProcessor) {
        return queueProcessor.getStringIfPresent("pzInsKey");
    }

    @Override
    public String getInsKey() {
        return pzInsKey;
    }

    @Override
    public Map<String, AlertConfig> getAlertConfigs() {
        // Builds a new immutable copy on each call, so callers cannot change the stored alerts.
        return ImmutableMap.copyOf(alertConfigs);
    }

    @Override
    public String getRuleSetName() {
        return ruleSetName;
    }

    @Override
    public String getRuleSetVersion() {
        return ruleSetVersion;
    }

    /**
     * Formats the message only when the check fails, with String.format, so each placeholder must
     * match its argument type (%d needs an integer, %f a floating value).
     */
    private static void checkArgument(boolean condition, String format, Object... params) {
        if (!condition) {
            throw new InvalidQueueProcessorConfigurationException(String.format(format, params));
        }
    }

    /**
     * Always throws, keeping the original read failure as the cause; callers therefore never go on
     * past it.
     */
    private static void populate(Exception cause, String format, Object... params) {
        throw new InvalidQueueProcessorConfigurationException(String.format(format, params), cause);
    }
}
