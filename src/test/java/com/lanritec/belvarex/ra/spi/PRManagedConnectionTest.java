/*
 * Each test builds managed connections from one factory and drives them through CCI handles. The
 * io helper sends a FILEIO interaction with the named function and key/value input, and hands back
 * the output as a map. The tests cover the close event and a second close, destroy dropping the
 * stream handles it held, moving handles between managed connections, the refusal of transactions,
 * matching over a candidate set, and getting a connection through a connection spec.
 */
package com.lanritec.belvarex.ra.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.lanritec.belvarex.ra.cci.PRConnectionImpl;
import com.lanritec.belvarex.ra.cci.PRConnectionSpecImpl;
import com.lanritec.belvarex.ra.cci.PRFileDescriptor;
import com.lanritec.belvarex.ra.cci.PRInteractionSpecImpl;
import com.lanritec.belvarex.ra.cci.PRMappedRecordImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The managed connection's contract with the container: handles, events, destroy and matching.
 */
public class PRManagedConnectionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit creates a fresh test instance for each test method, so every test gets its own
     * factory.
     */
    private final PRManagedConnectionFactoryImpl mcf = new PRManagedConnectionFactoryImpl();

    /**
     * Pairs the varargs as key, value, key, value into the input record; an odd count throws
     * ArrayIndexOutOfBoundsException at the last key. The cast to Map requires the interaction to
     * return a mapped record.
     */
    private static Map io(Connection aConn, String aFunction, Object... aKeysAndValues) throws ResourceException {
        PRInteractionSpecImpl spec = new PRInteractionSpecImpl();
        spec.setResourceName("FILEIO");
        spec.setFunctionName(aFunction);
        PRMappedRecordImpl in = new PRMappedRecordImpl();
        for (int idx = 0; idx < aKeysAndValues.length; idx += 2) {
            in.put(aKeysAndValues[idx], aKeysAndValues[idx + 1]);
        }
        return (Map) aConn.createInteraction().execute(spec, in);
    }

    @Test
    public void closingAHandleTellsTheListenersAndInvalidatesIt() throws Exception {
        // Null subject and request info, so the managed connection is built from the factory's
        // defaults.
        PRManagedConnectionImpl mc = (PRManagedConnectionImpl) mcf.createManagedConnection(null, null);
        final List events = new ArrayList();
        // Only connectionClosed records anything; the other callbacks stay empty because no
        // transaction or error is driven here.
        ConnectionEventListener listener = new ConnectionEventListener() {
            public void connectionClosed(ConnectionEvent event) { events.add(event); }
            public void localTransactionStarted(ConnectionEvent event) { }
            public void localTransactionCommitted(ConnectionEvent event) { }
            public void localTransactionRolledback(ConnectionEvent event) { }
            public void connectionErrorOccurred(ConnectionEvent event) { }
        };
        mc.addConnectionEventListener(listener);
        Connection conn = (Connection) mc.getConnection(null, null);

        conn.close();
        // A second close on the same handle must not fire again, because the assertion below
        // expects exactly one event.
        conn.close();
        assertEquals(1, events.size());
        ConnectionEvent event = (ConnectionEvent) events.get(0);
        assertEquals(ConnectionEvent.CONNECTION_CLOSED, event.getId());
        // The event carries the closed handle itself as connection handle and the managed
        // connection as source.
        assertSame(conn, event.getConnectionHandle());
        assertSame(mc, event.getSource());
        // After close the handle is invalid, so any interaction through it must throw
        // ResourceException.
        try {
            io(conn, "NewFile", "PathName", "x");
            fail("closed handle accepted a call");
        } catch (ResourceException expected) {
        }

        // Once the listener is removed, closing a new handle adds no event, so the count stays at
        // 1.
        mc.removeConnectionEventListener(listener);
        ((Connection) mc.getConnection(null, null)).close();
        assertEquals(1, events.size());
    }

    @Test
    public void destroyRefusesCallsAndDropsTheStreamsItHeld() throws Exception {
        PRManagedConnectionImpl mc = (PRManagedConnectionImpl) mcf.createManagedConnection(null, null);
        Connection conn = (Connection) mc.getConnection(null, null);
        // Creates a descriptor for a temp path, then opens an output stream on its file handle;
        // the stream handle string is what destroy must invalidate.
        String fh = ((PRFileDescriptor) io(conn, "NewFile", "PathName", new File(tmp.getRoot(), "a.txt").getPath()).get("FileDescriptor")).getFileHandle();
        String os = (String) io(conn, "NewOStream", "FileHandle", fh, "Append", Boolean.FALSE).get("OSHandle");

        // Destroy reaches a handle already handed out: the same conn now fails with error code
        // DESTROYED.
        mc.destroy();
        try {
            io(conn, "Write", "OSHandle", os, "Buffer", new byte[1]);
            fail("destroyed connection accepted a call");
        } catch (javax.resource.spi.IllegalStateException expected) {
            assertEquals("DESTROYED", expected.getErrorCode());
        }
        try {
            mc.getMetaData();
            fail("destroyed connection gave metadata");
        } catch (javax.resource.spi.IllegalStateException expected) {
        }

        // The destroyed managed connection still hands out a new handle, but the old stream handle
        // is unknown to it, so the write fails.
        Connection again = (Connection) mc.getConnection(null, null);
        try {
            io(again, "Write", "OSHandle", os, "Buffer", new byte[1]);
            fail("stream handle survived destroy");
        } catch (ResourceException expected) {
        }
    }

    @Test
    public void handlesMoveBetweenManagedConnectionsOfThisAdapterOnly() throws Exception {
        PRManagedConnectionImpl first = (PRManagedConnectionImpl) mcf.createManagedConnection(null, null);
        PRManagedConnectionImpl second = (PRManagedConnectionImpl) mcf.createManagedConnection(null, null);
        PRConnectionImpl conn = (PRConnectionImpl) first.getConnection(null, null);

        // associateConnection rebinds conn to second; after first is destroyed, conn still works
        // because its calls now go through second.
        second.associateConnection(conn);
        assertSame(second, conn.getManagedConnection());
        first.destroy();
        assertNotNull(io(conn, "NewFile", "PathName", "x").get("FileDescriptor"));

        try {
            // An object that is not this adapter's connection handle is refused with the spi
            // IllegalStateException.
            second.associateConnection("not a handle");
            fail("foreign handle accepted");
        } catch (javax.resource.spi.IllegalStateException expected) {
        }
        // Two rounds: idx 0 asks for an XA resource and idx 1 for a local transaction; both must
        // throw NotSupportedException.
        for (int idx = 0; idx < 2; idx++) {
            try {
                if (idx == 0) second.getXAResource(); else second.getLocalTransaction();
                fail("transactions supported");
            } catch (NotSupportedException expected) {
            }
        }
    }

    @Test
    public void matchingPicksAManagedConnectionOfThisAdapter() throws Exception {
        PRManagedConnectionImpl mc = (PRManagedConnectionImpl) mcf.createManagedConnection(null, null);
        // A raw set with a foreign String in it: matching must skip entries that are not managed
        // connections and return null when none is left.
        HashSet set = new HashSet();
        set.add("other");
        assertNull(mcf.matchManagedConnections(set, null, null));
        set.add(mc);
        // With mc in the set it is picked, and the request info for user u does not stop the
        // match.
        assertSame(mc, mcf.matchManagedConnections(set, null, new PRConnectionRequestInfo("u", "p")));
        // An empty candidate set gives null rather than an exception.
        assertNull(mcf.matchManagedConnections(Collections.emptySet(), null, null));
    }

    @Test
    public void aConnectionSpecGetsAWorkingConnectionForTheFactorysUser() throws Exception {
        // The factory's user and the spec's user agree, and the connection's metadata reports that
        // user.
        mcf.setUserName("operator");
        ConnectionFactory cf = (ConnectionFactory) mcf.createConnectionFactory();
        PRConnectionSpecImpl spec = new PRConnectionSpecImpl();
        spec.setUserName("operator");
        spec.setPassword("secret");
        // The connection comes through the connection factory that the managed factory created,
        // not straight from a managed connection.
        Connection conn = cf.getConnection(spec);

        assertEquals("operator", conn.getMetaData().getUserName());
        assertNotNull(io(conn, "NewFile", "PathName", "x").get("FileDescriptor"));
        conn.close();
    }
}
