/*
 * Collects task notification requests of four kinds and sends them in one batch.
 * PulseTaskDispatcher stores requests in sets and a multimap, so repeating a request before
 * dispatch has no effect. dispatch then schedules local tasks on the pulse operation, broadcasts
 * per-instance messages to each instance's server nodes, and broadcasts leader and to-all messages
 * through the first instance's deployment. Afterwards all pending requests are cleared. The
 * collections are plain unsynchronized hash collections.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service;

import com.google.common.base.MoreObjects;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowServiceInstance;
import com.lanritec.dsm.dnode.api.prpc.service.ServiceDeployment;
import com.lanritec.dsm.dnode.impl.dataflow.message.NotifyLeaderTaskMessage;
import com.lanritec.dsm.dnode.impl.dataflow.message.NotifyServiceTaskMessage;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/**
 * Encapsulates actual actions based on the resulting list of dispatcher request.
 * Requests are collected without duplicates and sent out on {@link #dispatch()}.
 */
public interface TaskDispatcher {

    void notifyLocal(String serviceInstanceName);
    void notifyInstance(String serviceInstanceName, String taskName);
    void notifyLeader(String taskName);
    void notifyAll(String taskName);
    void dispatch();

    /**
     * One dispatcher accumulates requests across notify calls until dispatch; the factory creates
     * a fresh one per use.
     */
    class PulseTaskDispatcher implements TaskDispatcher {

        private final Provider<DataFlowServicePulseOperation> pulse;
        private final ServiceInstanceSupplier instanceSupplier;

        private final Set<String> localRequests;
        private final Set<String> leaderRequests;
        private final Set<String> toAllRequests;
        /**
         * Keyed by service instance name with task names as values; HashMultimap drops a repeated
         * pair, so notifying (X, t) twice sends t once.
         */
        private final Multimap<String, String> instanceRequests;

        @Inject
        PulseTaskDispatcher(Provider<DataFlowServicePulseOperation> pulse,
                            ServiceInstanceSupplier instanceSupplier) {
            this.pulse = pulse;
            this.instanceSupplier = instanceSupplier;

            localRequests = new HashSet<>();
            leaderRequests = new HashSet<>();
            toAllRequests = new HashSet<>();
            instanceRequests = HashMultimap.create();
        }

        /**
         * The argument is stored as a task name and later handed to the pulse operation's schedule
         * call.
         */
        @Override
        public void notifyLocal(String taskName) {
            localRequests.add(taskName);
        }

        @Override
        public void notifyInstance(String serviceInstanceName, String taskName) {
            instanceRequests.put(serviceInstanceName, taskName);
        }

        @Override
        public void notifyLeader(String taskName) {
            leaderRequests.add(taskName);
        }

        @Override
        public void notifyAll(String taskName) {
            toAllRequests.add(taskName);
        }

        @Override
        public void dispatch() {

            // execute local task
            if (!localRequests.isEmpty()) {
                // The pulse provider is only resolved when there is local work, and clearing
                // afterwards keeps the next dispatch from scheduling the same tasks again.
                pulse.get().schedule(localRequests);
                localRequests.clear();
            }

            // Each instance gets one message carrying all its task names; names the supplier
            // cannot resolve are skipped, and their requests are still discarded at the end.
            for (String instanceName : instanceRequests.keySet()) {
                Optional<DataFlowServiceInstance> instance = instanceSupplier.apply(instanceName);
                instance.ifPresent(i -> i.getDeployment().broadcastToServerNodes(new NotifyServiceTaskMessage(instanceName, instanceRequests.get(instanceName))));
            }

            // A broadcast needs some deployment, so the first instance from the supplier is used.
            // With no instances nothing is sent, and the requests are dropped by the clearing
            // below. For example, a pending leader task with no instances is never delivered.
            if (!leaderRequests.isEmpty() && !instanceSupplier.getAll().isEmpty()) {
                ServiceDeployment deployment = instanceSupplier.getAll().iterator().next().getDeployment();
                deployment.broadcastToAll(new NotifyLeaderTaskMessage(leaderRequests));
            }

            // To-all requests travel the same way as leader requests, in the same message type.
            if (!toAllRequests.isEmpty() && !instanceSupplier.getAll().isEmpty()) {
                ServiceDeployment deployment = instanceSupplier.getAll().iterator().next().getDeployment();
                deployment.broadcastToAll(new NotifyLeaderTaskMessage(toAllRequests));
            }

            // Cleared whether or not anything was sent, so undeliverable requests do not carry
            // over.
            instanceRequests.clear();
            leaderRequests.clear();
            toAllRequests.clear();
        }

        @Override
        public String toString() {
            // Shows the pending requests, useful when logging a dispatcher before dispatch.
            return MoreObjects.toStringHelper(this)
                    .add("localRequests", localRequests)
                    .add("leaderRequests", leaderRequests)
                    .add("toAllRequests", toAllRequests)
                    .add("instanceRequests", instanceRequests)
                    .toString();
        }
    }
}
