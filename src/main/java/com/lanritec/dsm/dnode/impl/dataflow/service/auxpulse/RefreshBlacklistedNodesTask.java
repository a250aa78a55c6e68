/*
 * Every minute, reads the blacklisted node list from the KVS and drops entries that should no
 * longer be there. An entry is dropped when its ten-minute grace period has elapsed or its
 * session's service instance is no longer alive. The shortened list is written back only when at
 * least one entry was dropped. A KVS failure while reading or saving is logged and triggers
 * hurryUpTask. A registry failure keeps that node for this round.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.auxpulse;

import com.google.inject.Inject;
import com.lanritec.dsm.dnode.impl.dataflow.service.PulseTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.ServiceUtils;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskParameters;
import com.lanritec.dsm.dnode.impl.dataflow.service.leaderpulse.BlacklistedNodesList;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.serviceregistry.KeyValueStore;
import com.lanritec.platform.serviceregistry.KeyValueStoreException;
import com.lanritec.platform.serviceregistry.RegistryException;
import com.lanritec.platform.serviceregistry.ServiceRegistry;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RefreshBlacklistedNodesTask extends PulseTask.BasicPulseTask {

    private static final Logger log = LoggerFactory.getLogger(RefreshBlacklistedNodesTask.class);

    public static final String NAME = "RefreshBlacklistedNodesTask";

    public static final Duration INTERVAL = Duration.ofMinutes(1);
    /**
     * Measured from each entry's timestamp, which is read as epoch milliseconds.
     */
    protected static final Duration GRACE_PERIOD = Duration.ofMinutes(10);

    /**
     * Kept in its own field so hasEnoughTimePassed can take now() from the same tracker the base
     * class receives.
     */
    private final PulseTask.ExecutionTracker executionTracker;
    private final KeyValueStore keyValueStore;
    private final ServiceRegistry serviceRegistry;

    @Inject
    RefreshBlacklistedNodesTask(TaskParameters parameters) {
        super(NAME, parameters.getExecutionTracker());
        this.executionTracker = parameters.getExecutionTracker();
        this.keyValueStore = parameters.getKeyValueStore();
        this.serviceRegistry = parameters.getServiceRegistry();
    }

    @Override
    public Duration getInterval() {
        return INTERVAL;
    }

    @Override
    public void execute(PublicAPI tools) {
        try {
            // Both loading the list and any save inside refreshBlacklistedNodes can throw
            // KeyValueStoreException, which is handled below.
            refreshBlacklistedNodes(BlacklistedNodesList.get(keyValueStore));
        } catch (KeyValueStoreException e) {
            hurryUpTask();
            log.error("Failed to refresh blacklisted nodes", e);
        }
    }

    private void refreshBlacklistedNodes(BlacklistedNodesList blacklistedNodesList) throws KeyValueStoreException {
        List<BlacklistedNodesList.BlacklistedNode> nodes = blacklistedNodesList.getBlackListedNodes();
        // An empty list needs no registry lookups and no write.
        if (nodes.isEmpty()) {
            return; // Nothing to do
        }
        List<BlacklistedNodesList.BlacklistedNode> updated =
                nodes.stream()
                        .filter(node -> !shouldRemove(node.getSessionId(), node.getTimestamp()))
                        .collect(Collectors.toList());

        // Filtering only removes entries, so a smaller size means at least one was dropped. An
        // equal size skips the KVS write.
        if (updated.size() < nodes.size()) {
            // We have removed some invalid nodes, persist again
            BlacklistedNodesList.fromList(updated).save(keyValueStore);
        }
    }

    private boolean shouldRemove(String sessionId, long timestamp) {
        try {
            // Evaluated left to right, so once the grace period has passed the registry is not
            // asked at all.
            return hasEnoughTimePassed(timestamp) || !ServiceUtils.isServiceInstanceAlive(serviceRegistry, sessionId);
        } catch (RegistryException e) {
            log.error("Failed to determine if the node [{}] should be removed from blacklisted nodes list", sessionId, e);
            hurryUpTask();
            // When liveness cannot be checked, the node stays blacklisted until a later pulse
            // succeeds.
            return false;
        }
    }

    private boolean hasEnoughTimePassed(long timestamp) {
        Instant now = executionTracker.now();
        Instant added = Instant.ofEpochMilli(timestamp);

        // With an entry added at 12:00, the sum added plus the grace period is 12:10. At 12:10
        // exactly that is not after now, so the result is true and the entry is removed. At
        // 12:09:59 it is kept unless its instance is dead.
        return !added.plus(GRACE_PERIOD).isAfter(now);
    }
}
