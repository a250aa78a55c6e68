package com.lanritec.platform.executor.queueprocessor;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.AlertConfig;

import java.util.HashMap;
import java.util.Map;

public interface QueueProcessorConfig
{
    String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Queue Name
     * 
     * @return Queue name
     */
    String getQueueName();

    /**
     * Queue class
     * 
     * @return Queue class
     */
    String getQueueClass();

    /**
     * Activity that processes messages for this queue.
     * 
     * @return Activity to process messages
     */
    String getActivityName();

    /**
     * Maximum threads
     * 
     * @return Threads that can work on messages from this queue
     */
    int getMaxThreads();

    /**
     * Node type associated with QP activity processing
     * 
     * @return Node type
     */
    String getAssociatedNodeType();

    /**
     * Number of times to try and process a message from this queue
     * 
     * @return Number of attempts to process a message
     */
    int getMaxAttempts();

    /**
     * Time to wait after receiving a message before attempting to process this
     * message.
     * 
     * @return Initial delay
     */
    int getInitialDelay();

    /**
     * The factor by which each subsequent delay is increased when multiple
     * attempts are made to process a message.
     * 
     * @return Float value of the delay factor
     */
    float getDelayFactor();

    /**
     * Is this queue processor enabled?
     * 
     * @return Is the queue processor enabled
     */
    boolean isEnabled();

    /**
     * Get the HashMap of the activity parameters to be passed to the Activity
     * 
     * @return the HashMap of activity parameters
     */
    HashMap<String, String> getActivityParameters();

    /**
     * Get the partitioning key which is used as hash while producing a message
     * 
     * @return key which is used as hash
     */
    String getPartitionKey();

    /**
     * Determine if this is a delayed queue
     * 
     * @return is a delayed queue
     */
    boolean isDelayedQueue();

    /**
     * Gets the instance key of the QP instance to be processed
     */
    String getInsKey();

    /**
     * The map is keyed by a string name for each alert configuration.
     */
    Map<String, AlertConfig> getAlertConfigs();

    String getRuleSetName();

    String getRuleSetVersion();
}
