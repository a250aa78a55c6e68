/*
 * Compresses a short text with LZMA and checks the archive's length against the last-header offset
 * and size stored near its start.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SystemOperationsCompressionUtilsTest {

    @Test
    public void lzmaArchiveEndsWithItsLastHeader() {
        byte[] archive = SystemOperationsCompressionUtils.getInstance().compressionHandler(
                "node state of node-a".getBytes(StandardCharsets.UTF_8), "state.json", "LZMA");

        // The 32-byte start header gives the offset and size of the last header, which ends the
        // archive.
        ByteBuffer startHeader = ByteBuffer.wrap(archive, 12, 16).order(ByteOrder.LITTLE_ENDIAN);
        // Read little-endian from bytes 12 to 27: the offset of the last header, counted from the
        // end of the 32-byte start header, then its size.
        long nextHeaderOffset = startHeader.getLong();
        long nextHeaderSize = startHeader.getLong();
        // For example, offset 40 and size 30 mean an archive of 32 + 40 + 30 = 102 bytes.
        assertEquals(32 + nextHeaderOffset + nextHeaderSize, archive.length);
    }
}
