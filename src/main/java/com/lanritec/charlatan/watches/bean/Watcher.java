/*
 * Callback contract for node watches, with the event states and types nested under Event; the
 * watch service takes a registration out before calling process, so each call answers one
 * registration.
 */
package com.lanritec.charlatan.watches.bean;

/**
 * A client's watch on a node path; it is told of each event that fires for that path.
 */
public interface Watcher {

    void process(WatchedEvent event);

    interface Event {

        /**
         * State of the client session when the event fired.
         */
        enum State {
            Disconnected, SyncConnected, Expired
        }

        /**
         * What happened to the node; the names are stored with node updates and read back by
         * name.
         */
        enum Type {
            None, NodeCreated, NodeDeleted, NodeDataChanged, NodeChildrenChanged
        }
    }
}
