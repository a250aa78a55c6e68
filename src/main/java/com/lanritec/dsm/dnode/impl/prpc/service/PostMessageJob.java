package com.lanritec.dsm.dnode.impl.prpc.service;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;
import com.lanritec.dsm.dnode.api.prpc.service.AbstractDsmService;
import com.lanritec.dsm.dnode.api.prpc.service.DsmService;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;
import com.lanritec.dsm.dnode.api.prpc.service.ServiceManager;
import com.lanritec.belvarex.pub.session.UnauthenticatedJob;

import java.io.Serializable;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives and handles messages targeted for a particular {@link DsmService} hosted on a particular node.
 */
public class PostMessageJob implements UnauthenticatedJob<PostMessageJob.PostMessageJobData, Serializable> {

    private static final Logger log = LoggerFactory.getLogger(PostMessageJob.class);

    @Override
    public Serializable execute(PostMessageJobData jobData) {
        // Returns null when the node is shutting down, the service is absent, or its type is not
        // handled.
        return jobData.handleMessage();
    }

    /**
     * A holder for the message to be received by the recipients.
     */
    public static class PostMessageJobData implements Serializable {
        private static final long serialVersionUID = 3103065290879407306L;
        private final String serviceName;
        private final String instanceName;
        /**
         * A null set means every node is a recipient, and an empty set means none is.
         */
        private final ImmutableSet<String> recipients;
        private final Serializable message;

        public static PostMessageJobData newJobData(DsmService service, Serializable message) {
            return new PostMessageJobData(service.getServiceName(), service.getInstanceName(), message, null);
        }

        public static PostMessageJobData newJobData(DsmService service, Serializable message,
                Set<String> recipients) {
            return new PostMessageJobData(service.getServiceName(), service.getInstanceName(), message, recipients);
        }

        public PostMessageJobData(String serviceName, String instanceName, Serializable message,
                Set<String> recipients) {
            this.serviceName = serviceName;
            this.instanceName = instanceName;
            this.message = message;
            // The copy happens here, so later changes to the caller's set are never seen by
            // receivers.
            this.recipients = recipients == null ? null : ImmutableSet.copyOf(recipients);
        }

        public boolean isRecipient(String node) {
            // A null recipient set accepts every node, which is how broadcasts to all nodes are
            // encoded.
            return recipients == null || recipients.contains(node);
        }

        public Serializable getMessage() {
            return message;
        }

        /**
         * Finds the local {@link DsmService} referenced by this class and forwards the message to the service.
         * <p>
         * If the local service is not initialized yet, initializes it prior to handling the message.
         *
         * @return the result of passing {@link #message} to the destination service.
         */
        protected Serializable handleMessage() {
            // Checked before the lookup, so a node that is shutting down never creates or
            // initializes a service just to handle a remote call.
            if (ServiceHelper.isShuttingDown()) {
                log.warn("Node is shutting down... ignoring remote call");
                return null;
            }

            // The lookup is done without creating the service, so a message for a service this
            // node never hosted is dropped rather than starting that service.
            DsmService service = ServiceManager.getInstance().getServiceIfPresent(serviceName, instanceName);
            if (service == null) {
                log.warn("Received message for {}.{}, but the service is not available", serviceName, instanceName);
                return null;
            }

            // the service may not be fully initialized if in the local node it has state CLIENT_UNINITIALIZED, so we
            // manually trigger its initialization by fetching it again
            if (service.getMemberState() == MemberInfo.MemberState.CLIENT_UNINITIALIZED) {
                log.debug("Initializing service [{}.{}] as it is not initialized yet", serviceName, instanceName);
                // Replacing the reference matters, because the message must go to the instance
                // returned by getService.
                service = ServiceManager.getInstance().getService(serviceName, instanceName);
            }

            // Only AbstractDsmService exposes handleMessageInternal, so other implementations
            // cannot receive messages.
            if (service instanceof AbstractDsmService) {
                AbstractDsmService abstractService = (AbstractDsmService) service;
                return abstractService.handleMessageInternal(message);
            } else {
                log.error("Unexpected service type. Expected: {}, was: {}", AbstractDsmService.class.getName(),
                        service.getClass().getName());
                return null;
            }
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("serviceName", serviceName)
                    .add("instanceName", instanceName).add("recipients", recipients).add("message", message)
                    .toString();
        }
    }
}
