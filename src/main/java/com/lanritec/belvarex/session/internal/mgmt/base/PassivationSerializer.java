/*
 * Turns objects into Java-serialized byte arrays and back for passivation, optionally wrapping the
 * output in GZIP. create binds an instance to a required LogHelper, and withDataCompression sets a
 * flag that affects writing only. readObject detects compression from the leading bytes rather
 * than from the flag, so data written with either setting can be read by any instance. Write
 * failures are logged and rethrown as IllegalStateException, while read failures are logged and
 * yield null.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Provides object serialization services for passivation. Objects may be compressed in GZIP format by using {@link #withDataCompression(boolean)}.
 * <p>
 * Sample usage:
 * <pre><code>PassivationSerializer.create(oLog).writeObject(passivatable)</code></pre>
 * <p>
 * The expectation is that the serializer would be reusable and thread safe.
 * 
 */
class PassivationSerializer {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    @VisibleForTesting
    static final String LOG_HELPER_IS_REQUIRED = "LogHelper is required to populate passivation failure context.";
    @VisibleForTesting
    static final String ACTIVATION_DATA_CAN_T_BE_NULL = "Activation data can't be null.";
    @VisibleForTesting
    static final String PASSIVATION_DATA_CAN_T_BE_NULL = "Passivation data can't be null.";
    @VisibleForTesting
    static final String PASSIVATION_FAILURE = "Error serializing passivation data";
    @VisibleForTesting
    static final String ACTIVATION_FAILURE = "Error reading serialized passivation data";
    /**
     * Compares the first two bytes with the GZIP magic header named on the line; a match means the
     * payload was written with compression on and must be decompressed before deserializing.
     */
    private static final Predicate<byte[]> BYTES_ARE_GZIP = minimalBytes -> {
        return ((minimalBytes[0] & 0xFF) == 0x1f) && ((minimalBytes[1] & 0xFF) == 0x8b); // from  GZIPInputStream.GZIP_MAGIC
    };

    private final LogHelper oLog;
    private boolean compressData;

    static PassivationSerializer create(LogHelper oLog) {
        return new PassivationSerializer(oLog);
    }

    /**
     * Returns this so the call chains after create; writeObject reads the flag each time it opens
     * a stream, so the setting applies only to later writes.
     */
    PassivationSerializer withDataCompression(boolean compressData) {
        this.compressData = compressData;
        return this;
    }

    Object readObject(byte[] data) {
        Preconditions.checkArgument(null != data, ACTIVATION_DATA_CAN_T_BE_NULL);
        // try-with-resources closes the object stream, which also closes the GZIP and byte-array
        // streams beneath it.
        try (ObjectInputStream deserializerStream = createObjectStream(data)) {
            return deserializerStream.readObject();
        }
        catch (IOException | ClassNotFoundException ex) {
            oLog.error(ACTIVATION_FAILURE, ex);
        }
        // Reached only after an IOException or ClassNotFoundException has been logged, so callers
        // must treat null as a failed activation.
        return null;
    }

    byte[] writeObject(Object data) {
        Preconditions.checkArgument(null != data, PASSIVATION_DATA_CAN_T_BE_NULL);
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // Closing the object stream at the end of this block flushes it and, when compressing,
        // writes the GZIP trailer, which is why toByteArray runs only after the block.
        try (ObjectOutputStream serializerStream = createObjectStream(byteStream)) {
            serializerStream.writeObject(data);
        }
        catch (IOException ex) {
            // After a failure the partly written bytes are discarded and an exception is thrown.
            oLog.error(PASSIVATION_FAILURE, ex);
            throw new IllegalStateException(PASSIVATION_FAILURE, ex);
        }
        return byteStream.toByteArray();
    }

    private ObjectOutputStream createObjectStream(OutputStream byteStream) throws IOException {
        return new ObjectOutputStream(compressData ? new GZIPOutputStream(byteStream) : byteStream);
    }

    private ObjectInputStream createObjectStream(byte[] data) throws IOException {
        return new ObjectInputStream(createInputStream(data));
    }

    private InputStream createInputStream(byte[] data) throws IOException {
        InputStream inputStream = new ByteArrayInputStream(data);
        return BYTES_ARE_GZIP.test(data) ? new GZIPInputStream(inputStream) : inputStream;
    }

    private PassivationSerializer(LogHelper oLog) {
        // The field is assigned before the check, but the check throws IllegalArgumentException on
        // null, so create never returns an instance without a logger.
        this.oLog = oLog;
        Preconditions.checkArgument (null != oLog, LOG_HELPER_IS_REQUIRED);
    }
}
