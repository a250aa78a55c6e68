/*
 * Serializes values with Java object serialization into a byte buffer it shares with its caller,
 * writing no stream header. A caller writes a value, flushes, reads the bytes with toByteArray and
 * then calls reset before the next value. Because reset also empties the buffer, each value's
 * bytes stand alone.
 */
package com.lanritec.dsm.dnode.impl.dataset.kafka;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes values into a byte buffer in the object stream format but without the stream header, so
 * that the bytes of equal values are equal wherever they are written (a record's partition key,
 * say). The buffer can be taken and emptied for the next value.
 */
public class NoHeaderObjectOutputStream extends ObjectOutputStream {

    private final ByteArrayOutputStream buffer;

    public NoHeaderObjectOutputStream(ByteArrayOutputStream buffer) throws IOException {
        super(buffer);
        this.buffer = buffer;
    }

    /**
     * The ObjectOutputStream constructor calls this method, so with this override the buffer is
     * still empty when construction ends.
     */
    @Override
    protected void writeStreamHeader() {
        // no header: the bytes hold only what is written
    }

    /**
     * The bytes written since the last reset; call flush first.
     */
    public byte[] toByteArray() {
        // ObjectOutputStream keeps block data in its own buffer, so bytes that were not flushed
        // are missing from this array.
        return buffer.toByteArray();
    }

    /**
     * Empties the buffer, writing nothing into it.
     */
    @Override
    public void reset() throws IOException {
        // super.reset() clears the back-reference table, so an object written earlier is written
        // in full again and not as a handle; it also writes a reset marker.
        super.reset();
        // Flushing pushes that marker into the buffer so the next line drops it; without this step
        // the marker would lead the next value's bytes.
        flush();
        buffer.reset();
    }
}
