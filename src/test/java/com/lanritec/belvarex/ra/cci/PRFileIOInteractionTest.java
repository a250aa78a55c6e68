/*
 * Opens one adapter connection per test and drives the FILEIO and RESOURCE_ADAPTER resources
 * through it. run fills an interaction spec and an input record and executes them; io fixes the
 * resource to FILEIO; newFile turns a path into the handle that later calls use. Handles from
 * NewFile, NewOStream and NewIStream are strings that each later call passes back under its own
 * key, so a test must take them in that order. The connection is closed after each test.
 */
package com.lanritec.belvarex.ra.cci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanritec.belvarex.ra.spi.PRManagedConnectionFactoryImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.Interaction;
import javax.resource.cci.MappedRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Interactions on the FILEIO and RESOURCE_ADAPTER resources through a connection of the adapter.
 */
public class PRFileIOInteractionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set afresh by connect before every test; run builds its records from cf and executes them
     * through interaction.
     */
    private ConnectionFactory cf;
    private Connection conn;
    private Interaction interaction;

    @Before
    public void connect() throws Exception {
        cf = (ConnectionFactory) new PRManagedConnectionFactoryImpl().createConnectionFactory();
        conn = cf.getConnection();
        interaction = conn.createInteraction();
    }

    @After
    public void close() throws Exception {
        // Closing the connection ends each test; the interaction is not closed separately.
        conn.close();
    }

    private Map run(String aResource, String aFunction, Object... aKeysAndValues) throws ResourceException {
        PRInteractionSpecImpl spec = new PRInteractionSpecImpl();
        spec.setResourceName(aResource);
        spec.setFunctionName(aFunction);
        MappedRecord in = cf.getRecordFactory().createMappedRecord("in");
        // Keys and values alternate, so the arguments must come in pairs; an odd count fails on
        // the missing value.
        for (int idx = 0; idx < aKeysAndValues.length; idx += 2) {
            in.put(aKeysAndValues[idx], aKeysAndValues[idx + 1]);
        }
        // The single-record execute returns the output record, read here as a Map.
        return (Map) interaction.execute(spec, in);
    }

    private Map io(String aFunction, Object... aKeysAndValues) throws ResourceException {
        return run("FILEIO", aFunction, aKeysAndValues);
    }

    private String newFile(File aFile) throws ResourceException {
        Map out = io("NewFile", "PathName", aFile.getPath());
        // A handle can name a path that does not exist yet, which the MakeDirs and Rename tests
        // rely on.
        return ((PRFileDescriptor) out.get("FileDescriptor")).getFileHandle();
    }

    private static String content(File aFile) throws Exception {
        return new String(Files.readAllBytes(aFile.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void outputStreamsWriteBufferSizeBytesAndAppendOrTruncate() throws Exception {
        File file = new File(tmp.getRoot(), "out.txt");
        String fh = newFile(file);

        String os = (String) io("NewOStream", "FileHandle", fh, "Append", Boolean.FALSE).get("OSHandle");
        io("Write", "OSHandle", os, "Buffer", "abc".getBytes());
        // BufferSize limits the write to the first three bytes, so only "def" reaches the file.
        io("Flush", "OSHandle", os, "Buffer", "defXYZ".getBytes(), "BufferSize", Integer.valueOf(3));
        io("OSClose", "OSHandle", os);
        assertEquals("abcdef", content(file));

        os = (String) io("NewOStream", "FileHandle", fh, "Append", Boolean.TRUE).get("OSHandle");
        // OSClose with a buffer writes it before closing; Append true keeps the earlier six bytes,
        // giving eight, and Length reports them as a Long.
        io("OSClose", "OSHandle", os, "Buffer", "gh".getBytes());
        assertEquals("abcdefgh", content(file));
        assertEquals(Long.valueOf(8), io("Length", "FileHandle", fh).get("Length"));

        os = (String) io("NewOStream", "FileHandle", fh, "Append", Boolean.FALSE).get("OSHandle");
        // Opening without append truncates the file, and BufferSize 0 writes none of the buffer,
        // which leaves the file empty.
        io("OSClose", "OSHandle", os, "Buffer", "zzz".getBytes(), "BufferSize", Integer.valueOf(0));
        assertEquals("", content(file));
    }

    @Test
    public void readReturnsTheCountReadAndNoBufferAtEndOfFile() throws Exception {
        File file = tmp.newFile("in.txt");
        Files.write(file.toPath(), "hello world".getBytes());
        String is = (String) io("NewIStream", "FileHandle", newFile(file)).get("ISHandle");

        // Skipping 6 of the 11 bytes leaves "world"; the count skipped comes back under the same
        // key.
        assertEquals(Long.valueOf(6), io("Skip", "ISHandle", is, "SkipBytes", Long.valueOf(6)).get("SkipBytes"));
        Map out = io("Read", "ISHandle", is, "BufferSize", Integer.valueOf(100));
        // The reply's BufferSize is the count actually read, 5, which is less than asked, so only
        // that many bytes of the buffer are compared.
        assertEquals(Integer.valueOf(5), out.get("BufferSize"));
        assertEquals("world", new String((byte[]) out.get("Buffer"), 0, 5));

        out = io("Read", "ISHandle", is, "BufferSize", Integer.valueOf(100));
        assertEquals(Integer.valueOf(-1), out.get("BufferSize"));
        // At end of file the count is -1 and the reply has no Buffer key.
        assertFalse(out.containsKey("Buffer"));
        io("ISClose", "ISHandle", is);
    }

    @Test
    public void filterListsTheMatchingFilesWithUsableHandles() throws Exception {
        File dir = tmp.newFolder("logs");
        Files.write(new File(dir, "a.log").toPath(), "1".getBytes());
        Files.write(new File(dir, "Stump1.log").toPath(), "12".getBytes());
        Files.write(new File(dir, "b.txt").toPath(), "123".getBytes());
        String dh = newFile(dir);

        // The directory handle is passed as both FileHandle and DirHandle; the pattern keeps the
        // two .log files and drops b.txt.
        PRFileDescriptor[] list = (PRFileDescriptor[]) io("Filter", "FileHandle", dh, "DirHandle", dh, "FileName", "*.log").get("FileList");
        HashSet names = new HashSet();
        for (PRFileDescriptor fd : list) {
            names.add(fd.getFileName());
            // Each listed descriptor's handle must work in a later call and report that file's
            // size.
            assertEquals(Long.valueOf(new File(dir, fd.getFileName()).length()), io("Length", "FileHandle", fd.getFileHandle()).get("Length"));
        }
        assertEquals(new HashSet(Arrays.asList("a.log", "Stump1.log")), names);
        // List returns all three entries, with no filtering.
        assertEquals(3, ((PRFileDescriptor[]) io("List", "FileHandle", dh).get("FileList")).length);
    }

    @Test
    public void directoriesAreMadeFilesRenamedAndDeleted() throws Exception {
        File nested = new File(tmp.getRoot(), "x/y/z");
        // MakeDirs creates the missing parents x and y along with z.
        assertEquals(Boolean.TRUE, io("MakeDirs", "FileHandle", newFile(nested)).get("OK"));
        assertTrue(nested.isDirectory());

        File from = tmp.newFile("from.txt");
        File to = new File(nested, "to.txt");
        // The target is passed as a second handle under the key Rename, and the move crosses into
        // the new nested directory.
        Map out = io("Rename", "FileHandle", newFile(from), "Rename", newFile(to));
        assertEquals(Boolean.TRUE, out.get("OK"));
        assertTrue(to.exists());
        assertFalse(from.exists());

        assertEquals(Boolean.TRUE, io("Delete", "FileHandle", newFile(to)).get("OK"));
        assertFalse(to.exists());
    }

    @Test
    public void aRenamedFileIsDescribedByItsNewPath() throws Exception {
        File from = tmp.newFile("old.txt");
        File to = new File(tmp.getRoot(), "new.txt");
        Map out = io("Rename", "FileHandle", newFile(from), "Rename", newFile(to));
        PRFileDescriptor fd = (PRFileDescriptor) out.get("FileDescriptor");
        // The returned descriptor names the new path, and the file is found there.
        assertEquals(to.getPath(), fd.getFilePath());
        assertTrue(fd.doesExist());
    }

    @Test
    public void badVerbsParametersAndHandlesAreRefused() throws Exception {
        // Refused: a null resource or function, a function name in the wrong case, a FILEIO
        // function on the adapter resource, and an unknown resource.
        String[][] calls = { { null, "NewFile" }, { "FILEIO", null }, { "FILEIO", "newfile" }, { "RESOURCE_ADAPTER", "NewFile" },
                { "AGENT", "Start" } };
        for (String[] call : calls) {
            try {
                run(call[0], call[1], "PathName", "x");
                fail("accepted " + Arrays.toString(call));
            } catch (ResourceException expected) {
            }
        }
        // Refused: NewFile without PathName, and calls that name handles no earlier call returned.
        Object[][] params = { { "NewFile" }, { "Length", "FileHandle", "no-such-handle" }, { "Write", "OSHandle", "no-such-handle", "Buffer", new byte[1] },
                { "Read", "ISHandle", "no-such-handle" }, { "NewIStream", "FileHandle", "no-such-handle" } };
        for (Object[] param : params) {
            try {
                io((String) param[0], Arrays.copyOfRange(param, 1, param.length));
                fail("accepted " + Arrays.toString(param));
            } catch (ResourceException expected) {
            }
        }
        try {
            // The two-record form of execute is refused as not supported.
            interaction.execute(new PRInteractionSpecImpl(), cf.getRecordFactory().createMappedRecord("in"), cf.getRecordFactory().createMappedRecord("out"));
            fail("two-record execute accepted");
        } catch (NotSupportedException expected) {
        }
    }

    @Test
    public void setLoggingLevelTakesOnlyJavaLoggingLevelNames() throws Exception {
        Logger log = Logger.getLogger("com.lanritec.belvarex.ra");
        // The logger is shared across the JVM, so its level and handlers are saved here and
        // restored in finally.
        Level before = log.getLevel();
        Handler[] handlersBefore = log.getHandlers();
        try {
            // A valid level returns no output record and sets the logger to that level.
            assertNull(run("RESOURCE_ADAPTER", "SetLoggingLevel", "LOGGING_LEVEL", "FINE"));
            assertEquals(Level.FINE, log.getLevel());
            // An unknown name, the lowercase form of a valid name, and null are all refused.
            for (String bad : new String[] { "DEBUG", "fine", null }) {
                try {
                    run("RESOURCE_ADAPTER", "SetLoggingLevel", "LOGGING_LEVEL", bad);
                    fail("accepted level " + bad);
                } catch (ResourceException expected) {
                }
            }
            // The refused calls leave the level set earlier unchanged.
            assertEquals(Level.FINE, log.getLevel());
        } finally {
            // Only handlers added during the test are removed, so handlers present before stay
            // attached.
            for (Handler h : log.getHandlers()) {
                if (!Arrays.asList(handlersBefore).contains(h)) {
                    log.removeHandler(h);
                }
            }
            log.setLevel(before);
        }
    }
}
