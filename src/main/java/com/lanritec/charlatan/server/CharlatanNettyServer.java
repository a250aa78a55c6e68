/*
 * Runs one node's coordination server. start builds the Netty event loops, ensures the root node
 * exists, starts the watch service, binds the port and schedules the stale-session sweep; stop
 * closes these down in reverse. The package-visible methods open, resume and close sessions and
 * create, delete and change nodes in the shared stores. Each change is reported to the watch
 * service as a ZooKeeper event. Creating and deleting also raise the parent's child version, which
 * numbers sequential children.
 */
package com.lanritec.charlatan.server;

import com.lanritec.charlatan.node.bean.CreateMode;
import com.lanritec.charlatan.node.bean.Node;
import com.lanritec.charlatan.node.dao.NodeDao;
import com.lanritec.charlatan.node.dao.RecordNotFoundException;
import com.lanritec.charlatan.session.bean.Session;
import com.lanritec.charlatan.session.dao.SessionDao;
import com.lanritec.charlatan.session.dao.SessionNotFoundException;
import com.lanritec.charlatan.watches.bean.WatchedEvent;
import com.lanritec.charlatan.watches.bean.Watcher;
import com.lanritec.charlatan.watches.service.WatchServiceImpl;

import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A server that speaks the ZooKeeper client protocol over Netty and keeps the tree, the sessions
 * and the watches' node updates in the stores it is given, so that the servers of all nodes serve
 * one tree. The Kafka brokers of the stream service use it as their ZooKeeper.
 */
public class CharlatanNettyServer {

    private static final Logger LOG = LoggerFactory.getLogger(CharlatanNettyServer.class);

    /**
     * A session not seen for this long is stale whatever timeout it asked for.
     */
    static final long MAX_SESSION_IDLE_MILLIS = TimeUnit.MINUTES.toMillis(2);
    /**
     * The sweep first runs 2000 ms after start and then 2000 ms after each sweep ends.
     */
    static final long SESSION_CHECK_INTERVAL_MILLIS = 2000;

    private final String host;
    private final int port;
    private final String id;
    private final int workerCount;
    private final ThreadFactory threadFactory;
    /**
     * These stores and the watch service are package-visible, and other servers share the same
     * stores.
     */
    final NodeDao nodeDao;
    final SessionDao sessionDao;
    final WatchServiceImpl watchService;

    /**
     * Serves both the random session ids and the value passed to the watch service at start.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Holds the last transaction id handed out; nextZxid only ever raises it.
     */
    private final AtomicLong lastZxid = new AtomicLong();

    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private Channel channel;
    private ScheduledExecutorService sessionChecker;

    CharlatanNettyServer(String host, int port, String id, int workerCount, ThreadFactory threadFactory, NodeDao nodeDao,
            SessionDao sessionDao, WatchServiceImpl watchService) {
        this.host = host;
        this.port = port;
        this.id = id;
        this.workerCount = workerCount;
        this.threadFactory = threadFactory;
        this.nodeDao = nodeDao;
        this.sessionDao = sessionDao;
        this.watchService = watchService;
    }

    /**
     * Synchronized with stop, and it returns at once when the channel is already active, so a
     * second call does not bind again.
     */
    public synchronized void start() throws InterruptedException {
        if (isRunning()) {
            return;
        }
        // The boss group has one thread to accept connections; the worker group has workerCount
        // threads for the connections' I/O.
        bossGroup = new NioEventLoopGroup(1, threadFactory);
        workerGroup = new NioEventLoopGroup(workerCount, threadFactory);
        sessionChecker = Executors.newSingleThreadScheduledExecutor(threadFactory);
        // The root is created before the port is bound, so no client can see the tree without it.
        createRoot();
        watchService.start(random.nextInt());
        ServerBootstrap bootstrap = new ServerBootstrap()
                .group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline()
                                .addLast(new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, 0, 4))
                                .addLast(new LengthFieldPrepender(4))
                                .addLast(new ZooKeeperConnectionHandler(CharlatanNettyServer.this));
                    }
                });
        channel = bootstrap.bind(new InetSocketAddress(host, port)).sync().channel();
        // Fixed delay rather than fixed rate, so a slow sweep never overlaps the next one.
        sessionChecker.scheduleWithFixedDelay(this::expireStaleSessions, SESSION_CHECK_INTERVAL_MILLIS,
                SESSION_CHECK_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
        LOG.info("Started the coordination server of node {} on {}:{}", id, host, port);
    }

    public boolean isRunning() {
        return channel != null && channel.isActive();
    }

    public synchronized void stop() {
        if (channel != null) {
            // The channel is closed first so no new requests arrive while the rest shuts down.
            channel.close().awaitUninterruptibly();
            channel = null;
        }
        if (sessionChecker != null) {
            sessionChecker.shutdownNow();
            sessionChecker = null;
        }
        // Both groups are created together in start, so checking one is enough.
        if (bossGroup != null) {
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
            bossGroup = null;
            workerGroup = null;
        }
        watchService.stop();
        LOG.info("Stopped the coordination server of node {}", id);
    }

    public int getPort() {
        // After a bind to port 0 the system picks the port, so the bound address is read while the
        // server runs.
        return channel != null ? ((InetSocketAddress) channel.localAddress()).getPort() : port;
    }

    private void createRoot() {
        try {
            // create returns false when the root is there already. That result is ignored, so
            // restarting against a filled store works.
            nodeDao.create(0, new Node("/"));
        } catch (RecordNotFoundException e) {
            throw new IllegalStateException("The root node cannot be created", e);
        }
    }

    /**
     * A transaction id for a reply: the clock in milliseconds, made to grow on each call.
     */
    long nextZxid() {
        // The larger of the clock and the last id plus one. With last 1000 and a clock of 1000,
        // the next is 1001; with a clock of 5000, the next is 5000.
        return lastZxid.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
    }

    Session openSession(int timeout) {
        Session session = new Session(System.currentTimeMillis());
        long sessionId;
        do {
            // Masking off the sign bit makes the id non-negative; the loop redraws the one value
            // it refuses, 0.
            sessionId = random.nextLong() & Long.MAX_VALUE;
        } while (sessionId == 0);
        session.setSessionId(sessionId);
        session.setTimeout(timeout);
        // The session is stored under this server's id.
        sessionDao.insertSession(id, session);
        return session;
    }

    /**
     * The live session of that id, seen now, or null when it is gone or expired.
     */
    Session resumeSession(long sessionId) {
        try {
            Session session = sessionDao.getSession(sessionId);
            long now = System.currentTimeMillis();
            if (session.isExpired(now)) {
                return null;
            }
            // A live session is touched so that this request counts as a sighting and keeps the
            // session from the sweep.
            touch(session);
            return session;
        } catch (SessionNotFoundException e) {
            return null;
        }
    }

    void touch(Session session) {
        session.setLastTimeSeen(System.currentTimeMillis());
        try {
            sessionDao.updateSession(session);
        } catch (SessionNotFoundException e) {
            // A session deleted meanwhile is only logged; the caller keeps the session object.
            LOG.warn("Session 0x{} is gone", Long.toHexString(session.getId()));
        }
    }

    /**
     * Ends a session: its ephemeral nodes are deleted, with their watches fired.
     */
    void closeSession(long sessionId) {
        for (String path : nodeDao.getEphemeralPaths(sessionId)) {
            // Ephemeral nodes are deleted before the session record, so a failure in between
            // leaves a session that the next sweep can find again.
            deleteQuietly(path);
        }
        sessionDao.deleteSession(sessionId);
    }

    void expireStaleSessions() {
        try {
            long now = System.currentTimeMillis();
            // A session is stale when it was last seen before now minus two minutes, that is
            // before now - 120000 ms.
            for (Session session : sessionDao.getStaleSessions(now - MAX_SESSION_IDLE_MILLIS)) {
                LOG.info("Expiring {}", session);
                closeSession(session.getId());
            }
            // This also removes ephemeral nodes whose session went away without being closed here.
            for (String path : nodeDao.getOrphanEphemeralPaths()) {
                deleteQuietly(path);
            }
        } catch (RuntimeException e) {
            // An exception thrown from a scheduleWithFixedDelay task cancels all later runs.
            // Catching it here keeps the sweep running.
            LOG.warn("Could not expire the stale sessions", e);
        }
    }

    private void deleteQuietly(String path) {
        // A new node's version is -1, so the delete matches any stored version.
        Node node = new Node(path);
        // When another server deleted the node first, delete returns false and no event fires a
        // second time.
        if (nodeDao.delete(node)) {
            nodeDeleted(path, node.getParentPath());
        }
    }

    /**
     * Creates a node; a sequential one gets the parent's child version, ten digits, after its name.
     *
     * @return the path created, or null when a node of that path is there already
     */
    String create(long sessionId, String path, byte[] data, CreateMode mode) throws RecordNotFoundException {
        Node probe = new Node(path);
        String parentPath = probe.getParentPath();
        Node parent = parentPath != null ? nodeDao.get(parentPath) : null;
        // A node whose parent is ephemeral is refused before anything is written. A missing parent
        // makes get throw RecordNotFoundException.
        if (parent != null && parent.getMode() != null && parent.getMode().isEphemeral()) {
            throw new EphemeralParentException(parentPath);
        }
        String createdPath = path;
        int skipped = 0;
        if (mode.isSequential()) {
            // The suffix is the parent's child version as ten digits: child version 7 under
            // "/a/n-" gives "/a/n-0000000007".
            createdPath = path + String.format("%010d", parent != null ? parent.getState().getCversion() : 0);
        }
        // Ephemeral nodes are owned by the session; all others get owner 0.
        while (!nodeDao.create(mode.isEphemeral() ? sessionId : 0, new Node(createdPath, data, mode))) {
            if (!mode.isSequential()) {
                // A plain node of an existing path makes the method return null; only sequential
                // nodes try again.
                return null;
            }
            skipped++;
            // Each collision tries the next number. With child version 7 and "…0000000007" taken,
            // "…0000000008" is created with skipped 1.
            createdPath = path + String.format("%010d", (parent != null ? parent.getState().getCversion() : 0) + skipped);
        }
        if (parent != null) {
            // The child version moves past every number used or skipped: in the example above, 7 +
            // 1 + 1 gives 9.
            nodeDao.updateCVersion(parentPath, parent.getState().getCversion() + skipped + 1);
        }
        // NodeCreated fires for the node itself and NodeChildrenChanged for its parent. The root
        // has no parent, so it gets no second event.
        watchService.processWatchedEvent(new WatchedEvent(Watcher.Event.Type.NodeCreated, Watcher.Event.State.SyncConnected, createdPath), false);
        if (parentPath != null) {
            watchService.processWatchedEvent(new WatchedEvent(Watcher.Event.Type.NodeChildrenChanged, Watcher.Event.State.SyncConnected, parentPath), false);
        }
        return createdPath;
    }

    /**
     * Deletes a node of the given version (any version when negative).
     *
     * @throws RecordNotFoundException when there is no such node
     * @throws BadVersionException when its version is another
     * @throws NotEmptyException when it has children
     */
    void delete(String path, int version) throws RecordNotFoundException {
        // Throws RecordNotFoundException when the node is missing, before any version or child
        // check.
        Node node = nodeDao.get(path);
        if (version >= 0 && node.getState().getVersion() != version) {
            throw new BadVersionException(path);
        }
        if (!node.getChildren().isEmpty()) {
            throw new NotEmptyException(path);
        }
        Node toDelete = new Node(path);
        // The requested version goes to the store, so a version changed after the get above makes
        // delete return false.
        toDelete.getState().setVersion(version);
        if (!nodeDao.delete(toDelete)) {
            // A false result, whether from a version changed meanwhile or a node already gone, is
            // reported as a version mismatch.
            throw new BadVersionException(path);
        }
        nodeDeleted(path, toDelete.getParentPath());
    }

    private void nodeDeleted(String path, String parentPath) {
        if (parentPath != null) {
            try {
                Node parent = nodeDao.get(parentPath);
                // The parent's child version rises by one for each deletion, so sequential numbers
                // are not reused.
                nodeDao.updateCVersion(parentPath, parent.getState().getCversion() + 1);
            } catch (RecordNotFoundException e) {
                // the parent went too
            }
        }
        watchService.processWatchedEvent(new WatchedEvent(Watcher.Event.Type.NodeDeleted, Watcher.Event.State.SyncConnected, path), false);
        if (parentPath != null) {
            watchService.processWatchedEvent(new WatchedEvent(Watcher.Event.Type.NodeChildrenChanged, Watcher.Event.State.SyncConnected, parentPath), false);
        }
    }

    /**
     * Replaces a node's data when its version is the given one (any version when negative).
     *
     * @return the node as it is now
     */
    Node setData(String path, byte[] data, int version) throws RecordNotFoundException {
        Node node = nodeDao.get(path);
        // A negative version skips the check; otherwise it must equal the stored one.
        if (version >= 0 && node.getState().getVersion() != version) {
            throw new BadVersionException(path);
        }
        // The new version is the read one plus one: version 3 becomes 4. The change time is now.
        nodeDao.update(path, data, node.getState().getVersion() + 1, System.currentTimeMillis());
        watchService.processWatchedEvent(new WatchedEvent(Watcher.Event.Type.NodeDataChanged, Watcher.Event.State.SyncConnected, path), false);
        // The node is read again, so the caller gets the stored data and state after the update.
        return nodeDao.get(path);
    }

    /**
     * A node's version is not the one a request names.
     */
    static class BadVersionException extends RuntimeException {
        BadVersionException(String path) {
            super(path);
        }
    }

    /**
     * A node to delete has children.
     */
    static class NotEmptyException extends RuntimeException {
        NotEmptyException(String path) {
            super(path);
        }
    }

    /**
     * Ephemeral nodes have no children.
     */
    static class EphemeralParentException extends RuntimeException {
        EphemeralParentException(String path) {
            super(path);
        }
    }
}
