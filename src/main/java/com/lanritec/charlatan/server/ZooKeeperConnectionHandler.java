/*
 * Serves one client connection of a ZooKeeper-protocol server. While no session is set, an
 * incoming buffer is read as a connect request. After that, each buffer is a request of call id,
 * operation code and arguments, answered by a reply header and, on success, a body. process(int,
 * ...) reads the arguments, calls the server, its node store and its watch service, and maps the
 * server's exceptions to error codes. The handler is also the Watcher for its client:
 * notifications go out on the context saved in channelActive, and all its watches are removed when
 * the channel goes inactive.
 */
package com.lanritec.charlatan.server;

import com.lanritec.charlatan.node.bean.CreateMode;
import com.lanritec.charlatan.node.bean.Node;
import com.lanritec.charlatan.node.bean.NodeState;
import com.lanritec.charlatan.node.dao.RecordNotFoundException;
import com.lanritec.charlatan.session.bean.Session;
import com.lanritec.charlatan.watches.bean.WatchedEvent;
import com.lanritec.charlatan.watches.bean.Watcher;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One client connection: the connect handshake, then the client's requests in the ZooKeeper wire
 * format (big-endian numbers, length-prefixed strings and buffers, a request header of call id and
 * operation code, a reply header of call id, transaction id and error code), and the watch
 * notifications of the client's watches.
 */
class ZooKeeperConnectionHandler extends SimpleChannelInboundHandler<ByteBuf> implements Watcher {

    private static final Logger LOG = LoggerFactory.getLogger(ZooKeeperConnectionHandler.class);

    // operation codes
    static final int OP_CREATE = 1;
    static final int OP_DELETE = 2;
    static final int OP_EXISTS = 3;
    static final int OP_GET_DATA = 4;
    static final int OP_SET_DATA = 5;
    static final int OP_GET_ACL = 6;
    static final int OP_SET_ACL = 7;
    static final int OP_GET_CHILDREN = 8;
    static final int OP_SYNC = 9;
    static final int OP_PING = 11;
    static final int OP_GET_CHILDREN2 = 12;
    static final int OP_CHECK = 13;
    static final int OP_MULTI = 14;
    static final int OP_CREATE2 = 15;
    static final int OP_SET_WATCHES = 101;
    static final int OP_CLOSE_SESSION = -11;
    /**
     * Written as the type of every result entry of a multi once any of its operations failed.
     */
    static final int OP_ERROR = -1;

    // error codes
    static final int OK = 0;
    /**
     * The code for any RuntimeException in a request, and for the operations of a multi after the
     * one that failed.
     */
    static final int RUNTIME_INCONSISTENCY = -2;
    static final int UNIMPLEMENTED = -6;
    static final int BAD_ARGUMENTS = -8;
    static final int NO_NODE = -101;
    static final int BAD_VERSION = -103;
    static final int NO_CHILDREN_FOR_EPHEMERALS = -108;
    static final int NODE_EXISTS = -110;
    static final int NOT_EMPTY = -111;

    /**
     * Written as the call id of every watch notification, in place of a request's id.
     */
    static final int NOTIFICATION_XID = -1;

    /**
     * The modes by their ZooKeeper flags: 0 persistent, 1 ephemeral, 2 and 3 their sequential kinds.
     */
    private static final CreateMode[] ZOOKEEPER_MODES = {CreateMode.PERSISTENT, CreateMode.EPHEMERAL,
            CreateMode.PERSISTENT_SEQUENTIAL, CreateMode.EPHEMERAL_SEQUENTIAL};
    /**
     * The permission value of the single access entry written by writeOpenAcl.
     */
    static final int PERMS_ALL = 31;

    private final CharlatanNettyServer server;
    /**
     * Null until connect gets a session; channelRead0 uses it to decide whether a buffer is a
     * handshake or a request.
     */
    private Session session;
    /**
     * Set in channelActive; process(WatchedEvent) drops notifications while it is null.
     */
    private ChannelHandlerContext context;

    ZooKeeperConnectionHandler(CharlatanNettyServer server) {
        this.server = server;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        this.context = ctx;
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        // The session outlives its connection until it expires; the watches go with the client.
        server.watchService.removeWatcher(this);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf in) {
        if (session == null) {
            connect(ctx, in);
            return;
        }
        // The call id is echoed in the reply so the client can match it to its request.
        int xid = in.readInt();
        int type = in.readInt();
        // Any request shows the client alive; the store hears of it a few times per timeout.
        if (System.currentTimeMillis() - session.getLastTimeSeen() > session.getTimeout() / 4) {
            // With a 10000 ms timeout the server is touched once more than 2500 ms have passed
            // since the last-seen time, not on every request.
            server.touch(session);
        }
        // The body is kept apart so that a failed request's partly written output is never sent;
        // it is copied into the reply only when err is OK.
        ByteBuf body = Unpooled.buffer();
        int err;
        try {
            err = process(type, in, body);
        } catch (RuntimeException e) {
            LOG.warn("Request {} of session 0x{} failed", type, Long.toHexString(session.getId()), e);
            err = RUNTIME_INCONSISTENCY;
        }
        ByteBuf reply = Unpooled.buffer();
        reply.writeInt(xid);
        // Every reply, including pings and errors, takes a new transaction id from the server.
        reply.writeLong(server.nextZxid());
        reply.writeInt(err);
        if (err == OK) {
            reply.writeBytes(body);
        }
        body.release();
        ctx.writeAndFlush(reply);
        // The reply is queued before the channel is closed, so the client gets an answer to its
        // close.
        if (type == OP_CLOSE_SESSION) {
            ctx.close();
        }
    }

    /**
     * Reads the connect request in its wire order. A session id of 0 asks for a new session with
     * the client's timeout; any other id asks to resume that session. The reply holds protocol
     * version 0, the timeout, the session id, a fixed 16-byte password and a read-only flag of
     * false.
     */
    private void connect(ChannelHandlerContext ctx, ByteBuf in) {
        in.readInt(); // protocol version
        in.readLong(); // last transaction seen
        int timeout = in.readInt();
        long sessionId = in.readLong();
        readBuffer(in); // password
        // A null from either call is answered as an expired session, and the channel is closed
        // without setting the session field.
        Session resumed = sessionId != 0 ? server.resumeSession(sessionId) : server.openSession(timeout);
        ByteBuf reply = Unpooled.buffer();
        reply.writeInt(0);
        if (resumed == null) {
            // A timeout of 0 tells the client its session expired.
            reply.writeInt(0);
            reply.writeLong(0);
            // The password the client sends is read and skipped above, so the one returned here is
            // never compared.
            writeBuffer(reply, new byte[16]);
            reply.writeBoolean(false);
            ctx.writeAndFlush(reply);
            ctx.close();
            return;
        }
        session = resumed;
        reply.writeInt(session.getTimeout());
        reply.writeLong(session.getId());
        writeBuffer(reply, new byte[16]);
        reply.writeBoolean(false);
        ctx.writeAndFlush(reply);
    }

    /**
     * Runs one request, writing its answer into the body.
     *
     * @return the error code of the reply
     */
    int process(int type, ByteBuf in, ByteBuf out) {
        // Each case reads its fields in wire order. The catches at the end turn the server's
        // exceptions into error codes, and any other RuntimeException goes up to channelRead0.
        try {
            switch (type) {
                case OP_PING:
                    return OK;
                case OP_CLOSE_SESSION:
                    // Only the session is closed here; channelRead0 closes the channel after
                    // writing the reply.
                    server.closeSession(session.getId());
                    return OK;
                case OP_CREATE:
                case OP_CREATE2: {
                    String path = readString(in);
                    byte[] data = readBuffer(in);
                    skipAcl(in);
                    // The flags index ZOOKEEPER_MODES; create rejects values outside 0 to 3 before
                    // indexing.
                    int flags = in.readInt();
                    return create(type, path, data, flags, out);
                }
                case OP_DELETE: {
                    String path = readString(in);
                    server.delete(path, in.readInt());
                    return OK;
                }
                case OP_EXISTS: {
                    String path = readString(in);
                    boolean watch = in.readBoolean();
                    // For a missing node the watch is an exist watch, so the client still hears
                    // when the path is created.
                    try {
                        Node node = server.nodeDao.get(path);
                        if (watch) {
                            server.watchService.registerDataWatch(this, path);
                        }
                        writeStat(out, node);
                        return OK;
                    } catch (RecordNotFoundException e) {
                        if (watch) {
                            server.watchService.registerExistWatch(this, path);
                        }
                        return NO_NODE;
                    }
                }
                case OP_GET_DATA: {
                    String path = readString(in);
                    boolean watch = in.readBoolean();
                    // A missing node throws before any watch is registered, and the outer catch
                    // answers NO_NODE.
                    Node node = server.nodeDao.get(path);
                    if (watch) {
                        server.watchService.registerDataWatch(this, path);
                    }
                    writeBuffer(out, node.getData());
                    writeStat(out, node);
                    return OK;
                }
                case OP_SET_DATA: {
                    String path = readString(in);
                    byte[] data = readBuffer(in);
                    // The version is read after the data; the reply carries the stat of the node
                    // the server returns.
                    writeStat(out, server.setData(path, data, in.readInt()));
                    return OK;
                }
                case OP_GET_ACL: {
                    Node node = server.nodeDao.get(readString(in));
                    // Whatever was set, the access list is always answered as open to everyone.
                    writeOpenAcl(out);
                    writeStat(out, node);
                    return OK;
                }
                case OP_SET_ACL: {
                    // Access lists are not kept: every node is open to all.
                    Node node = server.nodeDao.get(readString(in));
                    skipAcl(in);
                    // The expected access-list version is read and ignored; the node's stat is
                    // returned unchanged.
                    in.readInt();
                    writeStat(out, node);
                    return OK;
                }
                case OP_GET_CHILDREN:
                case OP_GET_CHILDREN2: {
                    String path = readString(in);
                    boolean watch = in.readBoolean();
                    Node node = server.nodeDao.get(path);
                    if (watch) {
                        server.watchService.registerChildWatch(this, path);
                    }
                    // The count comes first, then each child name; only OP_GET_CHILDREN2 adds the
                    // stat.
                    out.writeInt(node.getChildren().size());
                    for (String child : node.getChildren()) {
                        writeString(out, child);
                    }
                    if (type == OP_GET_CHILDREN2) {
                        writeStat(out, node);
                    }
                    return OK;
                }
                case OP_SYNC:
                    // Every server reads the one store, so each is in sync already.
                    writeString(out, readString(in));
                    return OK;
                case OP_SET_WATCHES:
                    setWatches(in);
                    return OK;
                case OP_MULTI:
                    multi(in, out);
                    return OK;
                // This includes OP_CHECK sent on its own outside a multi.
                default:
                    return UNIMPLEMENTED;
            }
        } catch (RecordNotFoundException e) {
            return NO_NODE;
        } catch (CharlatanNettyServer.BadVersionException e) {
            return BAD_VERSION;
        } catch (CharlatanNettyServer.NotEmptyException e) {
            return NOT_EMPTY;
        } catch (CharlatanNettyServer.EphemeralParentException e) {
            return NO_CHILDREN_FOR_EPHEMERALS;
        }
    }

    /**
     * Maps flags 0 to 3 to a mode; any other value, such as container or time-to-live flags, gives
     * BAD_ARGUMENTS. A null from server.create means NODE_EXISTS. On success the path returned by
     * the server is written, not the requested one, and OP_CREATE2 reads that node back from the
     * store for its stat.
     */
    private int create(int type, String path, byte[] data, int flags, ByteBuf out) throws RecordNotFoundException {
        if (flags < 0 || flags > 3) {
            // container and time-to-live nodes are not served
            return BAD_ARGUMENTS;
        }
        String created = server.create(session.getId(), path, data, ZOOKEEPER_MODES[flags]);
        if (created == null) {
            return NODE_EXISTS;
        }
        writeString(out, created);
        if (type == OP_CREATE2) {
            writeStat(out, server.nodeDao.get(created));
        }
        return OK;
    }

    /**
     * The operations of a multi run in order and stop at the first that fails; its result carries
     * the error, those after it a runtime inconsistency. Version checks run before any change; the
     * store has no transactions, so changes made before a failing step stay.
     */
    private void multi(ByteBuf in, ByteBuf out) throws RecordNotFoundException {
        // kinds and ops are parallel lists, so index i names the same operation in both. A null in
        // ops marks a type this loop cannot run.
        List<int[]> kinds = new ArrayList<>();
        List<Object[]> ops = new ArrayList<>();
        while (true) {
            // Each operation header is type, done flag and an error field that is read and
            // ignored; a header with done set ends the list.
            int type = in.readInt();
            boolean done = in.readBoolean();
            in.readInt();
            if (done) {
                break;
            }
            kinds.add(new int[] {type});
            switch (type) {
                case OP_CREATE:
                case OP_CREATE2: {
                    String path = readString(in);
                    byte[] data = readBuffer(in);
                    skipAcl(in);
                    ops.add(new Object[] {path, data, in.readInt()});
                    break;
                }
                case OP_DELETE:
                case OP_CHECK:
                    ops.add(new Object[] {readString(in), in.readInt()});
                    break;
                case OP_SET_DATA: {
                    String path = readString(in);
                    byte[] data = readBuffer(in);
                    ops.add(new Object[] {path, data, in.readInt()});
                    break;
                }
                default:
                    // A null entry is answered UNIMPLEMENTED when it is reached, which fails the
                    // multi from there on.
                    ops.add(null);
            }
        }
        // failed is the index of the first failing operation, or -1 while none has failed; failure
        // is its code.
        int failed = -1;
        int failure = OK;
        // First pass: only checks run, and it stops at the first that fails, so a failing check
        // prevents every change. For example, with create, check (bad version), delete: failed
        // becomes 1 and failure becomes BAD_VERSION, and in the second pass the create is not run
        // but reported 0, the check is reported BAD_VERSION, and the delete RUNTIME_INCONSISTENCY.
        for (int i = 0; i < ops.size() && failed < 0; i++) {
            if (kinds.get(i)[0] == OP_CHECK) {
                failure = check((String) ops.get(i)[0], (Integer) ops.get(i)[1]);
                if (failure != OK) {
                    failed = i;
                }
            }
        }
        List<ByteBuf> results = new ArrayList<>();
        for (int i = 0; i < ops.size(); i++) {
            int type = kinds.get(i)[0];
            ByteBuf result = Unpooled.buffer();
            int err;
            // Once failed is set, no further step runs; the code follows from its position
            // relative to the failed index.
            if (failed >= 0) {
                err = i < failed ? OK : i == failed ? failure : RUNTIME_INCONSISTENCY;
            } else if (ops.get(i) == null) {
                err = UNIMPLEMENTED;
            } else {
                Object[] op = ops.get(i);
                switch (type) {
                    case OP_CREATE:
                    case OP_CREATE2:
                        err = multiStep(() -> create(type, (String) op[0], (byte[]) op[1], (Integer) op[2], result));
                        break;
                    case OP_DELETE:
                        err = multiStep(() -> {
                            server.delete((String) op[0], (Integer) op[1]);
                            return OK;
                        });
                        break;
                    case OP_SET_DATA:
                        err = multiStep(() -> {
                            writeStat(result, server.setData((String) op[0], (byte[]) op[1], (Integer) op[2]));
                            return OK;
                        });
                        break;
                    // Checks were already run in the first pass, so they count as OK here.
                    default:
                        err = OK;
                }
            }
            // Only the first error is recorded; every later iteration then takes the first branch
            // and runs nothing.
            if (err != OK && failed < 0) {
                failed = i;
                failure = err;
            }
            // A failed step keeps a null slot so the indexes of results still match ops.
            results.add(err == OK ? result : null);
            if (err != OK) {
                result.release();
            }
        }
        for (int i = 0; i < ops.size(); i++) {
            ByteBuf result = results.get(i);
            // Same rule as the second pass: 0 before the failed index, its code at it,
            // RUNTIME_INCONSISTENCY after it.
            int err = failed < 0 ? OK : i < failed ? OK : i == failed ? failure : RUNTIME_INCONSISTENCY;
            // After any failure, every entry, even one whose step changed the store, is written as
            // an error entry. Its code goes both in the header and in the error body.
            if (failed >= 0 || result == null) {
                out.writeInt(OP_ERROR);
                out.writeBoolean(false);
                out.writeInt(err);
                out.writeInt(err);
            } else {
                // A successful entry echoes its type, then OK and the result the step wrote.
                out.writeInt(kinds.get(i)[0]);
                out.writeBoolean(false);
                out.writeInt(OK);
                out.writeBytes(result);
            }
            if (result != null) {
                result.release();
            }
        }
        // A closing header of type -1 with done set ends the list of results.
        out.writeInt(-1);
        out.writeBoolean(true);
        out.writeInt(-1);
    }

    /**
     * A negative expected version matches any version. Expecting 3 against a node at version 4
     * gives BAD_VERSION; expecting -1 gives OK whenever the node exists.
     */
    private int check(String path, int version) {
        try {
            Node node = server.nodeDao.get(path);
            return version >= 0 && node.getState().getVersion() != version ? BAD_VERSION : OK;
        } catch (RecordNotFoundException e) {
            return NO_NODE;
        }
    }

    /**
     * Lets each multi step throw RecordNotFoundException from a lambda, so multiStep can map it.
     */
    private interface Step {
        int run() throws RecordNotFoundException;
    }

    /**
     * Maps a step's exceptions as process does. A RuntimeException is not caught: it reaches
     * channelRead0, and the whole multi is answered RUNTIME_INCONSISTENCY with no body.
     */
    private int multiStep(Step step) {
        try {
            return step.run();
        } catch (RecordNotFoundException e) {
            return NO_NODE;
        } catch (CharlatanNettyServer.BadVersionException e) {
            return BAD_VERSION;
        } catch (CharlatanNettyServer.NotEmptyException e) {
            return NOT_EMPTY;
        } catch (CharlatanNettyServer.EphemeralParentException e) {
            return NO_CHILDREN_FOR_EPHEMERALS;
        }
    }

    /**
     * A reconnecting client hands back its watches; those whose event it missed fire at once.
     */
    private void setWatches(ByteBuf in) {
        // The three lists come in a fixed order of data, exist and child watches; relativeZxid is
        // compared with node mtimes.
        long relativeZxid = in.readLong();
        for (String path : readStrings(in)) {
            watchAgain(path, relativeZxid, false);
        }
        for (String path : readStrings(in)) {
            try {
                server.nodeDao.get(path);
                // An exist watch on a path that now exists fires NodeCreated at once instead of
                // being registered.
                process(new WatchedEvent(Watcher.Event.Type.NodeCreated, Watcher.Event.State.SyncConnected, path));
            } catch (RecordNotFoundException e) {
                server.watchService.registerExistWatch(this, path);
            }
        }
        for (String path : readStrings(in)) {
            watchAgain(path, relativeZxid, true);
        }
    }

    /**
     * A missing node fires NodeDeleted for both data and child watches. A data watch on a node
     * whose mtime is past relativeZxid fires NodeDataChanged (for example, mtime 120 against 100).
     * Otherwise the watch is registered again. Child watches are registered again without checking
     * for changed children, and a watch that fires here is not registered.
     */
    private void watchAgain(String path, long relativeZxid, boolean children) {
        try {
            Node node = server.nodeDao.get(path);
            if (!children && node.getState().getMtime() > relativeZxid) {
                process(new WatchedEvent(Watcher.Event.Type.NodeDataChanged, Watcher.Event.State.SyncConnected, path));
            } else if (children) {
                server.watchService.registerChildWatch(this, path);
            } else {
                server.watchService.registerDataWatch(this, path);
            }
        } catch (RecordNotFoundException e) {
            process(new WatchedEvent(Watcher.Event.Type.NodeDeleted, Watcher.Event.State.SyncConnected, path));
        }
    }

    /**
     * Sends a watch notification to the client.
     */
    @Override
    public void process(WatchedEvent event) {
        // Notifications for a channel that is not yet set or no longer active are dropped without
        // error.
        if (context == null || !context.channel().isActive()) {
            return;
        }
        ByteBuf notification = Unpooled.buffer();
        // The header of call id -1, transaction id -1 and OK is followed by event type, state and
        // path.
        notification.writeInt(NOTIFICATION_XID);
        notification.writeLong(-1L);
        notification.writeInt(OK);
        notification.writeInt(eventType(event.getType()));
        notification.writeInt(eventState(event.getState()));
        writeString(notification, event.getPath());
        context.writeAndFlush(notification);
    }

    /**
     * Types without a mapping are sent as -1.
     */
    static int eventType(Watcher.Event.Type type) {
        switch (type) {
            case NodeCreated:
                return 1;
            case NodeDeleted:
                return 2;
            case NodeDataChanged:
                return 3;
            case NodeChildrenChanged:
                return 4;
            default:
                return -1;
        }
    }

    /**
     * States without a mapping are sent as 0.
     */
    static int eventState(Watcher.Event.State state) {
        switch (state) {
            case SyncConnected:
                return 3;
            case Expired:
                return -112;
            default:
                return 0;
        }
    }

    /**
     * ctime fills both creation fields, and mtime fills the modification fields and pzxid. The
     * access-list version is always 0, and null data counts as length 0.
     */
    static void writeStat(ByteBuf out, Node node) {
        NodeState state = node.getState();
        out.writeLong(state.getCtime()); // czxid
        out.writeLong(state.getMtime()); // mzxid
        out.writeLong(state.getCtime());
        out.writeLong(state.getMtime());
        out.writeInt(state.getVersion());
        out.writeInt(state.getCversion());
        out.writeInt(0); // aversion
        out.writeLong(state.getEphemeralOwner());
        out.writeInt(node.getData() == null ? 0 : node.getData().length);
        out.writeInt(node.getChildren().size());
        out.writeLong(state.getMtime()); // pzxid
    }

    /**
     * A list of one entry: permission PERMS_ALL, scheme "world", id "anyone".
     */
    private static void writeOpenAcl(ByteBuf out) {
        out.writeInt(1);
        out.writeInt(PERMS_ALL);
        writeString(out, "world");
        writeString(out, "anyone");
    }

    /**
     * Each entry is a permission int followed by scheme and id strings; they are read only to move
     * past them.
     */
    private static void skipAcl(ByteBuf in) {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            in.readInt();
            readString(in);
            readString(in);
        }
    }

    /**
     * A negative length gives null rather than an empty string.
     */
    static String readString(ByteBuf in) {
        byte[] bytes = readBuffer(in);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    private static List<String> readStrings(ByteBuf in) {
        int count = in.readInt();
        List<String> strings = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            strings.add(readString(in));
        }
        return strings;
    }

    /**
     * Any negative length gives null, and 0 gives an empty array. A length beyond the readable
     * bytes makes readBytes throw IndexOutOfBoundsException, which channelRead0 answers as
     * RUNTIME_INCONSISTENCY.
     */
    static byte[] readBuffer(ByteBuf in) {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        in.readBytes(bytes);
        return bytes;
    }

    static void writeString(ByteBuf out, String s) {
        writeBuffer(out, s == null ? null : s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A null array is written as length -1, which readBuffer reads back as null.
     */
    static void writeBuffer(ByteBuf out, byte[] bytes) {
        if (bytes == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(bytes.length);
            out.writeBytes(bytes);
        }
    }
}
