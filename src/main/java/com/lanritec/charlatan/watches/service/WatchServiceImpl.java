/*
 * Keeps three maps from node path to the watchers registered on it (exist, data, child) and fires
 * them through processWatchedEvent, which takes the matching sets out with materialize so a watch
 * fires once. A local change is then written as a node update stamped with this server's emitter
 * id. After start, a single poller thread reads the other servers' updates every second and
 * replays them through the same method with the replay flag set, so they fire watches here without
 * being written again. stop ends the poller and drops every watch.
 */
package com.lanritec.charlatan.watches.service;

import com.lanritec.charlatan.node.bean.NodeUpdate;
import com.lanritec.charlatan.watches.bean.WatchedEvent;
import com.lanritec.charlatan.watches.bean.Watcher;
import com.lanritec.charlatan.watches.dao.NodeUpdateDao;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The watches of the clients connected to this server, fired once each as in ZooKeeper. A change
 * made through this server fires the local watches and is stored as a node update, so that the
 * servers of the other nodes, which read the updates of the others every second, fire theirs.
 */
public class WatchServiceImpl implements WatchCache, WatchedEventListener {

    private static final Logger LOG = LoggerFactory.getLogger(WatchServiceImpl.class);

    /**
     * Delay between the end of one read of updates and the start of the next.
     */
    static final long POLL_INTERVAL_MILLIS = 1000;
    /**
     * Node updates older than this are deleted; every server has read them by then.
     */
    static final long UPDATE_RETENTION_MILLIS = TimeUnit.MINUTES.toMillis(10);

    private final NodeUpdateDao nodeUpdateDao;
    private final ThreadFactory threadFactory;
    private final Map<String, Set<Watcher>> existWatches = new ConcurrentHashMap<>();
    private final Map<String, Set<Watcher>> dataWatches = new ConcurrentHashMap<>();
    private final Map<String, Set<Watcher>> childWatches = new ConcurrentHashMap<>();

    /**
     * Set by start and read by the poller thread, hence volatile; zero until start is called.
     */
    private volatile int emitterId;
    /**
     * Written by start and by the poller; each read asks for updates from this time on.
     */
    private volatile long lastUpdateSeen;
    private ScheduledExecutorService poller;

    public WatchServiceImpl(NodeUpdateDao nodeUpdateDao, ThreadFactory threadFactory) {
        this.nodeUpdateDao = nodeUpdateDao;
        this.threadFactory = threadFactory;
    }

    /**
     * Starts reading the node updates that other servers emit; this server emits its own under the
     * given id.
     */
    public synchronized void start(int emitterId) {
        // A second start while running keeps the first emitter id and poller.
        if (poller != null) {
            return;
        }
        this.emitterId = emitterId;
        // Updates stored before start are not replayed.
        this.lastUpdateSeen = System.currentTimeMillis();
        poller = Executors.newSingleThreadScheduledExecutor(threadFactory);
        poller.scheduleWithFixedDelay(this::readUpdates, POLL_INTERVAL_MILLIS, POLL_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (poller != null) {
            poller.shutdownNow();
            poller = null;
        }
        existWatches.clear();
        dataWatches.clear();
        childWatches.clear();
    }

    void readUpdates() {
        try {
            // A read that throws leaves lastUpdateSeen where it was, so the next poll asks for the
            // same range again.
            long newest = lastUpdateSeen;
            for (NodeUpdate update : nodeUpdateDao.getNodeUpdates(emitterId, lastUpdateSeen)) {
                processWatchedEvent(new WatchedEvent(update.getType(), Watcher.Event.State.SyncConnected, update.getPath()), true);
                // Moves past the newest update read: an update stamped 5000 makes the next read
                // start at 5001, so it is not replayed twice.
                newest = Math.max(newest, update.getTimestamp() + 1);
            }
            lastUpdateSeen = newest;
            // Runs after every read, so stored updates older than ten minutes are deleted about
            // once a second.
            nodeUpdateDao.clearOldUpdates(System.currentTimeMillis() - UPDATE_RETENTION_MILLIS);
        } catch (RuntimeException e) {
            LOG.warn("Could not read the node updates of the other servers", e);
        }
    }

    /**
     * Fires the watches the event triggers here; an event that is no replay of another server's
     * change is stored for the other servers.
     */
    @Override
    public void processWatchedEvent(WatchedEvent we, boolean replayWriteRequest) {
        // A watcher that throws is logged and the remaining watchers still run.
        for (Watcher watcher : materialize(we.getState(), we.getType(), we.getPath())) {
            try {
                watcher.process(we);
            } catch (RuntimeException e) {
                LOG.warn("Watcher failed on {}", we, e);
            }
        }
        // Type None carries no node change and is never stored.
        if (!replayWriteRequest && we.getType() != Watcher.Event.Type.None) {
            nodeUpdateDao.insertUpdate(new NodeUpdate(we.getType(), we.getPath(), System.currentTimeMillis(), emitterId));
        }
    }

    /**
     * Takes out the watchers an event fires: creation and data changes fire the exist and data
     * watches of the path, deletion these and its child watches, a child change the child watches.
     */
    @Override
    public Set<Watcher> materialize(Watcher.Event.State state, Watcher.Event.Type type, String path) {
        // A LinkedHashSet keeps the order of the maps and calls a watcher once even if it watched
        // the path in two maps: one with an exist and a data watch on /a is called once on
        // NodeDataChanged of /a, and both registrations are gone.
        Set<Watcher> fired = new LinkedHashSet<>();
        switch (type) {
            case NodeCreated:
            case NodeDataChanged:
                take(existWatches, path, fired);
                take(dataWatches, path, fired);
                break;
            case NodeDeleted:
                take(existWatches, path, fired);
                take(dataWatches, path, fired);
                take(childWatches, path, fired);
                break;
            case NodeChildrenChanged:
                take(childWatches, path, fired);
                break;
            default:
                break;
        }
        return fired;
    }

    /**
     * Removing the whole set is what makes watches one-shot; a watcher must register again to hear
     * the next event.
     */
    private static void take(Map<String, Set<Watcher>> watches, String path, Set<Watcher> into) {
        Set<Watcher> watchers = watches.remove(path);
        if (watchers != null) {
            into.addAll(watchers);
        }
    }

    @Override
    public void registerExistWatch(Watcher watcher, String path) {
        register(existWatches, watcher, path);
    }

    @Override
    public void registerDataWatch(Watcher watcher, String path) {
        register(dataWatches, watcher, path);
    }

    @Override
    public void registerChildWatch(Watcher watcher, String path) {
        register(childWatches, watcher, path);
    }

    private static void register(Map<String, Set<Watcher>> watches, Watcher watcher, String path) {
        // compute creates the set and adds to it atomically per path, so two registrations racing
        // on a new path land in one set; a concurrent key set lets removeWatcher change it while
        // others read.
        watches.compute(path, (p, watchers) -> {
            Set<Watcher> set = watchers != null ? watchers : ConcurrentHashMap.newKeySet();
            set.add(watcher);
            return set;
        });
    }

    /**
     * Forgets every watch of a watcher whose client went away.
     */
    public void removeWatcher(Watcher watcher) {
        for (Map<String, Set<Watcher>> watches : java.util.Arrays.asList(existWatches, dataWatches, childWatches)) {
            for (Set<Watcher> watchers : watches.values()) {
                watchers.remove(watcher);
            }
        }
    }
}
