/*
 * Records one node change as type, path, time and emitting server, in an object that never changes
 * after construction.
 */
package com.lanritec.charlatan.node.bean;

import com.lanritec.charlatan.watches.bean.Watcher;

/**
 * A change to a node, recorded so that other servers can fire the matching watches: what
 * happened, the node path, when, and the id of the server that emitted it (-1 when no server
 * in particular).
 */
public class NodeUpdate {

    private final Watcher.Event.Type type;
    private final String path;
    private final long timestamp;
    private final int emitterId;

    public NodeUpdate(Watcher.Event.Type type, String path, long timestamp, int emitterId) {
        this.type = type;
        this.path = path;
        this.timestamp = timestamp;
        this.emitterId = emitterId;
    }

    public Watcher.Event.Type getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getEmitterId() {
        return emitterId;
    }
}
