/*
 * Interface for registering watchers on a path in one of three kinds (exist, data or child) and
 * for turning an event's state, type and path into the set of watchers to notify.
 */
package com.lanritec.charlatan.watches.service;

import com.lanritec.charlatan.watches.bean.Watcher;

import java.util.Set;

public interface WatchCache {

    Set<Watcher> materialize(Watcher.Event.State state, Watcher.Event.Type type, String path);

    void registerExistWatch(Watcher watcher, String path);
    void registerDataWatch(Watcher watcher, String path);
    void registerChildWatch(Watcher watcher, String path);
}
