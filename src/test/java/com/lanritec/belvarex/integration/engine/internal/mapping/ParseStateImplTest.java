/*
 * Drives ParseStateImpl, a cursor over one record, through successive column reads. Each call
 * consumes its column from where the previous call stopped, and getStreamOffset counts everything
 * consumed, skipped characters included. Every test builds a fresh state over an in-memory reader
 * or byte stream, so no state is shared between tests.
 */
package com.lanritec.belvarex.integration.engine.internal.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanritec.belvarex.pub.PRRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;

/**
 * A structured record parsed field by field, as a parse rule of fixed columns reads it.
 */
public class ParseStateImplTest {

    @Test
    public void fixedColumnsOfACharacterRecordUntilItsEnd() throws Exception {
        // Thirteen characters in all. The first argument of parseCharsText is how many characters
        // to skip before the column and the second is its width, so the third read skips "--" to
        // reach X.
        ParseStateImpl state = new ParseStateImpl(new StringReader("ACME  0042--X"));
        assertEquals("ACME  ", state.parseCharsText(0, 6));
        assertEquals("0042", state.parseCharsText(0, 4));
        assertEquals("X", state.parseCharsText(2, 1));
        // 6 + 4 + 2 + 1 = 13, so the skipped filler counts toward the offset.
        assertEquals(13, state.getStreamOffset());
        // Consuming the last character does not yet mark the end; only a read that finds nothing
        // does.
        assertFalse(state.isEndOfStream());

        // A column past the end gives null rather than an exception, and that null read is what
        // sets the end flag checked next.
        assertNull(state.parseCharsText(0, 3));
        assertTrue(state.isEndOfStream());
    }

    @Test
    public void binaryColumnsInEitherByteOrderAndAShortColumnFails() {
        ParseStateImpl state = new ParseStateImpl(new ByteArrayInputStream(new byte[] {0x01, 0x02, 0x01, 0x02, 0x7f}));
        // Read high byte first from 0x01 0x02: 1 × 256 + 2 = 258.
        assertEquals("258", state.parseFixedBinary(2, false));
        // With true, the next two bytes 0x01 0x02 are read low byte first: 2 × 256 + 1 = 513.
        assertEquals("513", state.parseFixedBinary(2, true));
        try {
            // Only the single byte 0x7f remains, so a four-byte column fails with
            // PRRuntimeException instead of returning a partial value.
            state.parseFixedBinary(4, false);
            fail("a column longer than the data left");
        } catch (PRRuntimeException expected) {
        }
    }

    @Test
    public void aColumnDeliveredInPiecesIsReadWhole() {
        ParseStateImpl state = new ParseStateImpl(new FilterInputStream(new ByteArrayInputStream(new byte[] {0x01, 0x02, 0x12, 0x3c})) {
            @Override
            public int read(byte[] aBuf, int aOff, int aLen) throws IOException {
                // Hands back at most one byte per call, so a column comes out whole only if the
                // state keeps reading until it has all its bytes.
                return super.read(aBuf, aOff, Math.min(aLen, 1));
            }
        });
        assertEquals("258", state.parseFixedBinary(2, false));
        // The two bytes 0x12 0x3c pack the three digits 1, 2 and 3, with a sign nibble in the last
        // half-byte.
        assertEquals("123", state.parsePackedDecimal(3, 0));
        // Two binary bytes plus two packed bytes, each delivered one byte at a time.
        assertEquals(4, state.getStreamOffset());
    }

    @Test
    public void theStateIsRefusedOnceTheRawReaderIsHandedOut() throws Exception {
        ParseStateImpl state = new ParseStateImpl(new StringReader("abc"));
        // Reading directly from the handed-out reader moves it outside the state's control, so the
        // state refuses any later parse with PRRuntimeException.
        assertEquals('a', state.getReader().read());
        try {
            state.parseCharsText(0, 1);
            fail("parsed after the reader was handed out");
        } catch (PRRuntimeException expected) {
        }
    }
}
