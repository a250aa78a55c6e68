/*
 * Immutable value pairing what happened to a cluster node with that node's id; NODES_CLEANUP is
 * the only event type. Neither field is checked for null.
 */
package com.lanritec.platform.presence;

/**
 * A change in the life of a cluster node that presence follows: when a node has left the
 * cluster, the presence sessions it held are cleaned up.
 */
public class NodeLifeCycleEvent {

    /**
     * What happened to the node.
     */
    public enum EventType {
        /** The node left; the sessions it held are to be removed. */
        NODES_CLEANUP
    }

    private final EventType eventType;
    private final String nodeId;

    public NodeLifeCycleEvent(EventType eventType, String nodeId) {
        this.eventType = eventType;
        this.nodeId = nodeId;
    }

    public EventType getEventType() {
        return eventType;
    }

    public String getNodeId() {
        return nodeId;
    }

    @Override
    public String toString() {
        // For example, NODES_CLEANUP for node n1 prints as NodeLifeCycleEvent{NODES_CLEANUP,
        // node=n1}.
        return "NodeLifeCycleEvent{" + eventType + ", node=" + nodeId + '}';
    }
}
