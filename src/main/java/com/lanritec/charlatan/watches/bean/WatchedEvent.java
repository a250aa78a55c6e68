/*
 * Immutable value passed to fired watchers: the watch service builds one per node change, local or
 * replayed from another server, and hands the same instance to every watcher that change fires.
 */
package com.lanritec.charlatan.watches.bean;

/**
 * An event delivered to watchers: the session state, what happened and the node path.
 */
public class WatchedEvent {

    private final Watcher.Event.State state;
    private final Watcher.Event.Type type;
    private final String path;

    /**
     * Takes the type before the state, unlike the order of the fields.
     */
    public WatchedEvent(Watcher.Event.Type type, Watcher.Event.State state, String path) {
        this.type = type;
        this.state = state;
        this.path = path;
    }

    public Watcher.Event.State getState() {
        return state;
    }

    public Watcher.Event.Type getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return "WatchedEvent state:" + state + " type:" + type + " path:" + path;
    }
}
