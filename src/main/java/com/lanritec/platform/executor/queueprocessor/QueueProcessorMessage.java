/*
 * Read-only view of a queued message: its identity, class and processor names, attempt count,
 * content page, lock information, optional activity, tenant, delay and source, and its alert and
 * execution context data. QueueProcessorMessageBuilder produces one through toMessage, and
 * QueueProcessorMessageFactory starts builders either from scratch or from an existing message.
 */
package com.lanritec.platform.executor.queueprocessor;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ActivityStepExecutionContext;
import com.lanritec.belvarex.pub.context.AlertConfig;
import com.lanritec.belvarex.pub.context.BasicOperatorInfo;
import com.lanritec.belvarex.pub.context.QueueProcessorLockConfiguration;

import java.util.Map;
import java.util.Optional;

public interface QueueProcessorMessage
{
    public static final String VERSION = ModuleVersion.register("$Id:$");

    public String getId();

    public String getAccessGroup();

    public boolean isRunInSRC();

    public String getClassName();

    public String getProcessorName();

    public int getAttempts();

    public boolean isEnqueueSnapshot();

    public ClipboardPage getContent();

    public QueueProcessorLockInfo getLockInfo();

    /**
     * Default convenience that delegates through getLockInfo, so implementations must return
     * non-null lock info or this call throws NullPointerException.
     */
    public default QueueProcessorLockConfiguration getLockConfig()
    {
        return this.getLockInfo().getConfig();
    }

    /**
     * @return Optional String containing the name of the activity to execute
     *         with this message.
     */
    public Optional<String> getActivityName();

    /**
     * @return Map containing the activity parameters to use when execution the
     *         configured activity.
     */
    public Map<String, String> getActivityParams();

    public Optional<String> getReferenceId();

    /**
     * @return TenantId for multi tenant scenario .
     */
    public Optional<String> getTenantId();

    public Optional<String> getDelay();

    public Optional<ClipboardPage> getSource();

    public String getNodeId();

    public String getCreateDateTime();

    public Map<String, AlertConfig> getAlertConfigs();

    public Optional<ActivityStepExecutionContext> getActivityStepExecutionContext();

    public Optional<BasicOperatorInfo> getBasicOperatorInfo();

    /**
     * Returned as a primitive long, while getCreateDateTime returns a String.
     */
    public long getEnqueueTimestamp();

}
