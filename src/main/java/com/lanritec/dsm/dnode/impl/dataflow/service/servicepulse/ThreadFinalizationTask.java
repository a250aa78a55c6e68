/*
 * Every ten seconds, asks ThreadCompletionHandler to handle failed thread finalizations and uses
 * the failure count it returns. When that count reaches the threshold, the current node is added
 * to the blacklisted nodes list kept in the service registry's key-value store. The entry is
 * stamped with the execution tracker's current time. The list is saved back only when the node was
 * newly added, and store errors are logged, not thrown.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.servicepulse;

import com.google.inject.Inject;
import com.lanritec.dsm.dnode.impl.dataflow.service.PulseTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.ServiceUtils;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskParameters;
import com.lanritec.dsm.dnode.impl.dataflow.service.leaderpulse.BlacklistedNodesList;
import com.lanritec.dsm.dnode.impl.dataflow.service.run.ThreadCompletionHandler;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.serviceregistry.KeyValueStoreException;
import com.lanritec.platform.serviceregistry.ServiceRegistry;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadFinalizationTask extends PulseTask.BasicPulseTask {

    private static final Logger log = LoggerFactory.getLogger(ThreadFinalizationTask.class);

    public static final String NAME = "ThreadFinalizationTask";

    private static final Duration INTERVAL = Duration.ofSeconds(10L);

    /**
     * Inclusive threshold: a count of 5 or more blacklists the node, while 4 does nothing.
     */
    static final int ATTEMPT_THRESHOLD = 5;

    private final ServiceRegistry serviceRegistry;

    private final ThreadCompletionHandler threadCompletionHandler;

    /**
     * Kept as well as being passed to the base class because its clock timestamps the blacklist
     * entry.
     */
    private final PulseTask.ExecutionTracker executionTracker;

    @Inject
    public ThreadFinalizationTask(TaskParameters taskParameters,
                                  ThreadCompletionHandler threadCompletionHandler) {
        super(NAME, taskParameters.getExecutionTracker());
        this.executionTracker = taskParameters.getExecutionTracker();
        this.serviceRegistry = taskParameters.getServiceRegistry();
        this.threadCompletionHandler = threadCompletionHandler;
    }

    @Override
    public void execute(PublicAPI tools) {
        // The count comes from this one call, so each execution decides on its own result alone.
        int failedAttempts = threadCompletionHandler.handleFailed(tools);

        if (failedAttempts >= ATTEMPT_THRESHOLD) {
            blacklistCurrentNode(failedAttempts);
        }
    }

    private void blacklistCurrentNode(int failedAttempts) {
        try {
            BlacklistedNodesList blacklistedNodesList = BlacklistedNodesList.get(serviceRegistry.getKeyValueStore());
            // The node is keyed by the current session's id; blacklistNode reports false when
            // nothing changed, and then neither the error log nor the save happens.
            boolean blacklisted = blacklistedNodesList.blacklistNode(executionTracker.now(), ServiceUtils.getCurrentPegaSession(serviceRegistry).getId());
            if (blacklisted) {
                log.error("Too many failed attempts [{}] for thread finalization. Blacklisting the current node", failedAttempts);
                // The updated list is only written back after a change, which avoids a store write
                // when the node was already listed.
                blacklistedNodesList.save(serviceRegistry.getKeyValueStore());
            }
        } catch (KeyValueStoreException e) {
            // The exception is not rethrown, so the task keeps running and a later execution may
            // try again if the count is still at the threshold.
            log.error("Could not blacklist current node on account of many thread finalization failures", e);
        }
    }

    @Override
    public Duration getInterval() {
        return INTERVAL;
    }
}
