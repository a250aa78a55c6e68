/*
 * Walks one FILEIO round trip through the CCI API: create a file, open an output stream and close
 * it with the text, read the file's length, then open an input stream, read that many bytes and
 * close it. Each step is one execute call on a shared interaction spec, and the handles in each
 * output record feed the next step's input.
 */
package com.lanritec.belvarex.ra.example;

import com.lanritec.belvarex.internal.etier.interfaces.PRRAInteractionSpec;
import com.lanritec.belvarex.ra.cci.PRFileDescriptor;
import com.lanritec.belvarex.ra.cci.PRInteractionSpecImpl;
import com.lanritec.belvarex.ra.spi.PRManagedConnectionFactoryImpl;

import java.io.File;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.Interaction;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.RecordFactory;

/**
 * Plays the JCA container for the resource adapter: creates the managed connection factory and
 * its connection factory, gets a connection and runs one interaction on the FILEIO resource that
 * writes a text file into a directory of this machine and reads it back.
 * <p>
 * Usage: <code>PRAdapterExample [directory [text]]</code>; the directory defaults to java.io.tmpdir.
 */
public class PRAdapterExample {

    public static final String FILE_NAME = "belvarex-ra-example.txt";

    public static void main(String[] args) throws Exception {
        // With no arguments, the directory is java.io.tmpdir.
        File dir = new File(args.length > 0 ? args[0] : System.getProperty("java.io.tmpdir"));
        String text = args.length > 1 ? args[1] : "Written and read through the BelvaRex resource adapter";
        String read = writeAndRead(dir, text);
        System.out.println("File: " + new File(dir, FILE_NAME).getAbsolutePath());
        System.out.println("Read back: " + read);
    }

    /**
     * Writes aText to FILE_NAME in aDir through the adapter, reads the file back through it and
     * returns what was read.
     */
    public static String writeAndRead(File aDir, String aText) throws ResourceException {
        // The container's part: managed connection factory, connection factory, connection.
        PRManagedConnectionFactoryImpl mcf = new PRManagedConnectionFactoryImpl();
        // The managed connection factory's result is used as a CCI ConnectionFactory, the way a
        // container would hand it to an application.
        ConnectionFactory cf = (ConnectionFactory) mcf.createConnectionFactory();
        Connection conn = cf.getConnection();
        try {
            Interaction interaction = conn.createInteraction();
            RecordFactory rf = cf.getRecordFactory();
            PRInteractionSpecImpl spec = new PRInteractionSpecImpl();
            // The resource name is set once; execute changes only the function name on this same
            // spec for each call.
            spec.setResourceName(PRRAInteractionSpec.PRRA_RESOURCE_FILEIO);

            // NEWFILE returns a file descriptor, and its handle string names the file in the later
            // LENGTH and input stream calls.
            Map out = execute(interaction, spec, rf, PRRAInteractionSpec.PRRA_FILEIO_FUNCTION_NEWFILE,
                    PRRAInteractionSpec.PRRA_FILEIO_PARAMETER_PARENT_PATHNAME, aDir.getPath(),
                    PRRAInteractionSpec.PRRA_FILEIO_PARAMETER_PATHNAME, FILE_NAME);
            String file = ((PRFileDescriptor) out.get(PRRAInteractionSpec.PRRA_FILEIO_PARAMETER_FILE_DESCRIPTOR)).getFileHandle();

            // A new output stream is opened on the file handle, with Boolean.FALSE passed under
            // the PRRA_FILEIO_FUNCTION_OS_APPEND key.
            out = execute(interaction, spec, rf, PRRAInteractionSpec.PRRA_FILEIO_FUNCTION_OS_NEWSTREAM,
                    PRRAInteractionSpec.PRRA_FILEIO_PARAMETER_FILE_HANDLE, file,
                    PRRAInteractionSpec.PRRA_FILEIO_FUNCTION_OS_APPEND, Boolean.FALSE);
            String os = (String) out.get(PRRAInteractionSpec.PRRA_FILEIO_PARAMETER_OS_HANDLE);
            // The text's bytes travel with the OS_CLOSE call itself; no separate write function is
            // called in this sequence.
            execute(interaction, spec, rf, PRRAInteractionSpec.PRRA_FILEIO_FUNCTION_OS_CLOSE,
                    PRRAInteractionSpec.PRRA_FILEIO_PARAMETER_OS_HANDLE, os,
                    PRRAInteractionSpec.PRRA_FILEIO_PARAMETER_BUFFER, aText.getBytes());

            out = execute(interaction, spec, rf, PRRAInteractionSpec.PRRA_FILEIO_FUNCTION_LENGTH,
                    PRRAInteractionSpec.PRRA_FILEIO_PARAMETER_FILE_HANDLE, file);
            // The length comes back as a Long and is narrowed to int for the read buffer size.
            int length = ((Long) out.get(PRRAInteractionSpec.PRRA_FILEIO_PARAMETER_LENGTH)).intValue();

            out = execute(interaction, spec, rf, PRRAInteractionSpec.PRRA_FILEIO_FUNCTION_IS_NEWSTREAM,
                    PRRAInteractionSpec.PRRA_FILEIO_PARAMETER_FILE_HANDLE, file);
            String is = (String) out.get(PRRAInteractionSpec.PRRA_FILEIO_PARAMETER_IS_HANDLE);
            // The read asks for exactly the file's length. The output's BUFFERSIZE gives the
            // number of bytes actually read, and BUFFER gives the bytes.
            out = execute(interaction, spec, rf, PRRAInteractionSpec.PRRA_FILEIO_FUNCTION_IS_READ,
                    PRRAInteractionSpec.PRRA_FILEIO_PARAMETER_IS_HANDLE, is,
                    PRRAInteractionSpec.PRRA_FILEIO_PARAMETER_BUFFERSIZE, Integer.valueOf(length));
            int readBytes = ((Integer) out.get(PRRAInteractionSpec.PRRA_FILEIO_PARAMETER_BUFFERSIZE)).intValue();
            byte[] buffer = (byte[]) out.get(PRRAInteractionSpec.PRRA_FILEIO_PARAMETER_BUFFER);
            execute(interaction, spec, rf, PRRAInteractionSpec.PRRA_FILEIO_FUNCTION_IS_CLOSE,
                    PRRAInteractionSpec.PRRA_FILEIO_PARAMETER_IS_HANDLE, is);
            interaction.close();

            // A count of zero or less gives an empty string. getBytes and new String both use the
            // platform charset, so the text round-trips on one JVM.
            return (readBytes > 0) ? new String(buffer, 0, readBytes) : "";
        } finally {
            // The connection is closed even when a step throws.
            conn.close();
        }
    }

    /**
     * Runs aFunction on the spec's resource with the given key/value pairs as the input record.
     */
    private static Map execute(Interaction aInteraction, PRInteractionSpecImpl aSpec, RecordFactory aRecordFactory, String aFunction, Object... aKeysAndValues)
            throws ResourceException {
        MappedRecord in = aRecordFactory.createMappedRecord("in");
        // The arguments alternate key and value, so their number must be even; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int idx = 0; idx < aKeysAndValues.length; idx += 2) {
            in.put(aKeysAndValues[idx], aKeysAndValues[idx + 1]);
        }
        aSpec.setFunctionName(aFunction);
        // The output record is read as a Map so that callers can fetch result parameters by key.
        return (Map) aInteraction.execute(aSpec, in);
    }
}
