/*
 * Runs the server on a free local port with node, session and watch stores kept in memory, and
 * speaks ZooKeeper's binary wire protocol to it over a plain socket. Each request is built into
 * the shared pending buffer by frame or request. Then send writes it with a four-byte length in
 * front. Each answer is read back the same way by receive, and reply splits it into call id,
 * skipped zxid and error code. The setup completes the connect handshake before every test, so
 * each test starts with an open session and its call id counter at zero.
 */
package com.lanritec.charlatan.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanritec.charlatan.node.bean.Node;
import com.lanritec.charlatan.node.bean.NodeUpdate;
import com.lanritec.charlatan.node.dao.NodeDao;
import com.lanritec.charlatan.node.dao.RecordNotFoundException;
import com.lanritec.charlatan.session.bean.Session;
import com.lanritec.charlatan.session.dao.SessionDao;
import com.lanritec.charlatan.session.dao.SessionNotFoundException;
import com.lanritec.charlatan.watches.dao.NodeUpdateDao;
import com.lanritec.charlatan.watches.service.WatchServiceImpl;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Talks to the server as a ZooKeeper client does, over a socket, with the stores held in memory.
 */
public class CharlatanNettyServerTest {

    private CharlatanNettyServer server;
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    /**
     * Last call id used. request pre-increments it, so the first request carries 1 and can never
     * be confused with a watch notification, which carries -1.
     */
    private int xid;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which getPort then reports for the client
        // socket. One worker thread is enough for the single client.
        server = new CharlatanServerBuilder().setHost("localhost").setPort(0).setId("node1").setWorkerCount(1)
                .setThreadFactory(Executors.defaultThreadFactory()).setNodeDao(new MemoryNodes()).setSessionDao(new MemorySessions())
                .setWatchService(new WatchServiceImpl(new MemoryUpdates(), Executors.defaultThreadFactory())).build();
        server.start();
        socket = new Socket("localhost", server.getPort());
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        // connect: protocol version, last zxid, timeout, session id, password
        DataOutputStream connect = frame();
        connect.writeInt(0);
        connect.writeLong(0);
        connect.writeInt(30000);
        connect.writeLong(0);
        connect.writeInt(16);
        connect.write(new byte[16]);
        send();
        DataInputStream reply = receive();
        // The connect reply starts with the protocol version, which is skipped. The next int is
        // the negotiated timeout, expected to echo the 30000 ms asked for.
        reply.readInt();
        assertEquals(30000, reply.readInt());
    }

    @After
    public void stop() throws IOException {
        socket.close();
        server.stop();
    }

    @Test
    public void nodesAreCreatedReadAndNumberedAsInZooKeeper() throws IOException {
        // A fresh path gives error 0. The same create again gives -110, and a child of the missing
        // /none gives -101. These are the cases MemoryNodes.create answers with false and with
        // RecordNotFoundException.
        assertEquals(0, create("/brokers", "b", 0).err);
        assertEquals(-110, create("/brokers", "b", 0).err);
        assertEquals(-101, create("/none/child", "c", 0).err);
        // Flags 2 makes the server append a ten-digit zero-padded counter to the requested name,
        // and the reply body holds the resulting path. A second create under the same parent gets
        // the next number, 0000000001.
        Reply seq = create("/brokers/seq-", "s", 2);
        assertEquals("/brokers/seq-0000000000", readString(seq.body));
        assertEquals("/brokers/seq-0000000001", readString(create("/brokers/seq-", "s", 2).body));

        // The getData body is the path and then a watch flag, here false, so no watch is left
        // behind.
        DataOutputStream getData = request(4);
        writeString(getData, "/brokers");
        getData.writeBoolean(false);
        send();
        Reply data = reply();
        assertEquals(0, data.err);
        // The data comes back as a length-prefixed buffer holding the byte stored by the first
        // create.
        assertArrayEquals("b".getBytes(StandardCharsets.UTF_8), readBuffer(data.body));
    }

    @Test
    public void aDataWatchIsNotifiedOnceWhenTheDataChanges() throws IOException {
        create("/config", "1", 0);
        DataOutputStream getData = request(4);
        writeString(getData, "/config");
        // True leaves a data watch on /config. The reply carrying the old data is read and
        // dropped.
        getData.writeBoolean(true);
        send();
        reply();

        DataOutputStream setData = request(5);
        writeString(setData, "/config");
        // Length 1, then the single byte 2, then expected version 0, which matches the version
        // MemoryNodes.create gives every new node.
        setData.writeInt(1);
        setData.write("2".getBytes(StandardCharsets.UTF_8));
        setData.writeInt(0);
        send();
        // the notification (call id -1) may come before or after the reply
        List<Reply> replies = new ArrayList<>();
        // Exactly two frames are expected: the setData reply and one watch event. So there are two
        // reads and no more.
        replies.add(reply());
        replies.add(reply());
        Reply notification = replies.stream().filter(r -> r.xid == -1).findFirst().get();
        assertEquals(3, notification.body.readInt()); // NodeDataChanged
        assertEquals(3, notification.body.readInt()); // SyncConnected
        assertEquals("/config", readString(notification.body));
        assertEquals(0, replies.stream().filter(r -> r.xid != -1).findFirst().get().err);
    }

    /**
     * Sends a create request and returns its parsed reply. The body is the path, the data buffer,
     * an ACL list count and the create flags.
     */
    private Reply create(String path, String data, int flags) throws IOException {
        DataOutputStream create = request(1);
        writeString(create, path);
        create.writeInt(data.length());
        create.write(data.getBytes(StandardCharsets.UTF_8));
        // Empty ACL list: its count is zero and no entries follow.
        create.writeInt(0);
        create.writeInt(flags);
        send();
        return reply();
    }

    /**
     * Buffer of the frame under construction, shared by frame, request and send. Each frame call
     * replaces it, so a request must be sent before the next one is started.
     */
    private ByteArrayOutputStream pending;

    private DataOutputStream frame() {
        pending = new ByteArrayOutputStream();
        return new DataOutputStream(pending);
    }

    private DataOutputStream request(int type) throws IOException {
        DataOutputStream request = frame();
        request.writeInt(++xid);
        request.writeInt(type);
        return request;
    }

    private void send() throws IOException {
        // The length prefix counts only the payload, not its own four bytes. For example, the
        // connect payload is 4 + 8 + 4 + 8 + 4 + 16 = 44 bytes.
        out.writeInt(pending.size());
        out.write(pending.toByteArray());
        out.flush();
    }

    private DataInputStream receive() throws IOException {
        // readFully waits until the whole frame has arrived, so a frame split across several TCP
        // reads is still returned whole.
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new DataInputStream(new java.io.ByteArrayInputStream(bytes));
    }

    private Reply reply() throws IOException {
        DataInputStream body = receive();
        Reply reply = new Reply();
        // Reply header: call id, then a zxid the tests skip, then the error code. Whatever follows
        // stays in body for the caller to parse.
        reply.xid = body.readInt();
        body.readLong();
        reply.err = body.readInt();
        reply.body = body;
        return reply;
    }

    /**
     * One parsed reply, with body positioned just after the header.
     */
    private static class Reply {
        int xid;
        int err;
        DataInputStream body;
    }

    /**
     * Length-prefixed UTF-8, the same layout readString reads back.
     */
    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static byte[] readBuffer(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }

    private static String readString(DataInputStream in) throws IOException {
        return new String(readBuffer(in), StandardCharsets.UTF_8);
    }

    private static class MemoryNodes implements NodeDao {
        /**
         * TreeMap keeps paths sorted, so get lists children in path order.
         */
        private final Map<String, Node> nodes = new TreeMap<>();

        @Override
        public synchronized boolean create(long session, Node node) throws RecordNotFoundException {
            if (node.getParentPath() != null && !nodes.containsKey(node.getParentPath())) {
                throw new RecordNotFoundException(node.getParentPath());
            }
            if (nodes.containsKey(node.getPath())) {
                return false;
            }
            node.getState().setVersion(0);
            node.getState().setEphemeralOwner(session);
            nodes.put(node.getPath(), node);
            return true;
        }

        @Override
        public synchronized boolean delete(Node node) {
            return nodes.remove(node.getPath()) != null;
        }

        @Override
        public synchronized Node get(String path) throws RecordNotFoundException {
            Node node = nodes.get(path);
            if (node == null) {
                throw new RecordNotFoundException(path);
            }
            // Children are the keys exactly one level below. For /brokers the prefix is /brokers/,
            // so /brokers/seq-0000000000 gives seq-0000000000, while /brokers/a/b is skipped
            // because a slash follows the prefix. For the root the prefix is just /. The list is
            // set on the stored node itself.
            String prefix = "/".equals(path) ? "/" : path + "/";
            node.setChildren(nodes.keySet().stream().filter(p -> p.startsWith(prefix) && p.length() > prefix.length()
                    && p.indexOf('/', prefix.length()) < 0).map(p -> p.substring(prefix.length())).collect(Collectors.toList()));
            return node;
        }

        @Override
        public synchronized void update(String path, byte[] data, int newVersion, long modificationTime) {
            nodes.get(path).setData(data);
            nodes.get(path).getState().setVersion(newVersion);
        }

        @Override
        public synchronized void updateCVersion(String path, int childVersion) {
            nodes.get(path).getState().setCversion(childVersion);
        }

        @Override
        public List<String> getEphemeralPaths(long session) {
            return Collections.emptyList();
        }

        @Override
        public List<String> getOrphanEphemeralPaths() {
            return Collections.emptyList();
        }
    }

    private static class MemorySessions implements SessionDao {
        /**
         * A concurrent map, so these methods need no synchronized keyword.
         */
        private final Map<Long, Session> sessions = new ConcurrentHashMap<>();

        @Override
        public void insertSession(String localNodeId, Session session) {
            sessions.put(session.getId(), session);
        }

        @Override
        public void updateSession(Session session) {
            sessions.put(session.getId(), session);
        }

        @Override
        public void deleteSession(long sessionId) {
            sessions.remove(sessionId);
        }

        @Override
        public List<Session> getStaleSessions(long maxLastSeenTime) {
            return Collections.emptyList();
        }

        @Override
        public Session getSession(long sessionId) throws SessionNotFoundException {
            Session session = sessions.get(sessionId);
            if (session == null) {
                // The missing id is reported in hex; for example, 255 becomes 0xff.
                throw new SessionNotFoundException("0x" + Long.toHexString(sessionId));
            }
            return session;
        }
    }

    /**
     * Keeps no update history: inserts are dropped and getNodeUpdates always returns an empty
     * list.
     */
    private static class MemoryUpdates implements NodeUpdateDao {
        @Override
        public void insertUpdate(NodeUpdate nodeUpdate) {
        }

        @Override
        public List<NodeUpdate> getNodeUpdates(int nodeId, long sinceSequenceNumber) {
            return Collections.emptyList();
        }

        @Override
        public void clearOldUpdates(long threshold) {
        }
    }
}
