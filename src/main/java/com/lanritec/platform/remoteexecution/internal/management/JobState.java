/*
 * Holds the per-recipient state of one remote request while it awaits acknowledgement: the
 * acknowledgement flag, a retry counter checked against an allowance of 2, and the set of nodes
 * that replied before the acknowledgement timeout. Fields written from other threads are volatile
 * or concurrent types.
 */
package com.lanritec.platform.remoteexecution.internal.management;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.remoteexecution.internal.RequestMessage;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class JobState {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static int ALLOWED_RETRIES = 2;

    private RequestMessage message;
    private UUID member;
    private volatile boolean ackReceived;
    private volatile boolean ackTimeoutHasPassed;
    private ConcurrentHashMap<String, String> respondees;
    /**
     * Atomic, so that increments from retry tasks on different pool threads are not lost.
     */
    private AtomicInteger ackRetryCount;
    private final boolean applicableNodesProvided;


    public JobState(UUID member, RequestMessage message, boolean applicableNodesProvided) {
        this.member = member;
        this.message = message;
        this.ackReceived = false;
        this.ackRetryCount = new AtomicInteger(0);
        this.ackTimeoutHasPassed = false;
        this.respondees = new ConcurrentHashMap<>();
        this.applicableNodesProvided = applicableNodesProvided;

    }

    public boolean isAckReceived() {
        return ackReceived;
    }

    public void setAckReceived() {
        this.ackReceived = true;
    }

    public RequestMessage getRequest() {
        return message;
    }

    public UUID getRecipient() {
        return member;
    }

    public int getAckRetryCount() {
        return ackRetryCount.get();
    }

    public void addRetry() {
        ackRetryCount.getAndIncrement();
    }


    public int getAllowedRetries() {
        return ALLOWED_RETRIES;
    }

    /**
     * Replies are recorded only until ackTimeoutPassed is called, and putIfAbsent keeps each node
     * once, so two replies from node A count as one.
     */
    public void onReplyReceived(String respondingNode) {
        if (! ackTimeoutHasPassed) {
            respondees.putIfAbsent(respondingNode, respondingNode);
        }
    }

    /**
     * Returns the number of distinct nodes recorded by onReplyReceived.
     */
    public int getExpectedNumberOfResponses() {
        return respondees.size();
    }

    public void ackTimeoutPassed() {
        this.ackTimeoutHasPassed = true;
    }

    public boolean ackTimeoutHasPassed() {
        return ackTimeoutHasPassed;
    }

    public boolean applicableNodesProvided() {
        return applicableNodesProvided;
    }
}
