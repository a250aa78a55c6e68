/*
 * Contract for starting, updating, stopping, deleting and unmanaging data flow runs tied to queue
 * processor configurations, plus queries on data flow service readiness, broker availability and
 * service instances. Most operations take a PublicAPI context together with either a
 * QueueProcessorConfig or a queue name.
 */
package com.lanritec.platform.executor.queueprocessor;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public interface QueueProcessorDataFlowStarter
{
    public static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Shared constant of 100 for implementations; nothing declared in this interface refers to it.
     */
    public static final int FLUSH_THRESHOLD = 100;

    public void startDataFlowRun(PublicAPI api, QueueProcessorConfig config);

    public void stopDataFlowRuns(PublicAPI api);

    /**
     * Takes an API context and returns a boolean, unlike isDataFlowServiceInitialized, which takes
     * no arguments.
     */
    public boolean waitForDataFlowServiceInitialization(final PublicAPI api);

    public void updateDataFlowRun(PublicAPI api, QueueProcessorConfig config);

    public void deleteDataflowRun(PublicAPI api, QueueProcessorConfig config);
    
    public void unmanageRunUsingRunConfig(PublicAPI api, ClipboardPage page);
    
    public void unmanageRunUsingQueueConfig(PublicAPI api, QueueProcessorConfig config);
    
    public boolean isManaged(PublicAPI api, String queueName);

    public void deleteDataFlowRunAndTopic(PublicAPI api, QueueProcessorConfig config);

    public String activateServiceInstance(PublicAPI api, String nodeId);

    public boolean activeBrokersAvailable(PublicAPI api);

    public boolean isDataFlowServiceInitialized();

    public String getNodeTypeFromServiceInstance(String nodeInstance);

    public void restartFailedDataFlowRun(PublicAPI api, String nodeType);

}
