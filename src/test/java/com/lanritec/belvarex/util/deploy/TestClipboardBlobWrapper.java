/*
 * Calls attemptToConstructClipboardBlobWrapper with blobs that compressed builds in the compressed
 * layout. Plain text of no stream version gives null both as it is and once inflated. A compressed
 * blob cut in half must fail with BadStreamDataException and not return null.
 */
package com.lanritec.belvarex.util.deploy;

import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.DeflaterOutputStream;

import com.lanritec.belvarex.data.internal.clipboard.directstream.BadStreamDataException;
import com.lanritec.belvarex.data.internal.clipboard.directstream.DirectStream;

import org.junit.Test;

public class TestClipboardBlobWrapper
{
  /** A compressed blob: the version 7 compression signature, the inflated size, the deflated bytes. */
  private static byte[] compressed(byte[] aContent) throws Exception
  {
    ByteArrayOutputStream deflated = new ByteArrayOutputStream();
    try (DeflaterOutputStream out = new DeflaterOutputStream(deflated))
    {
      out.write(aContent);
    }
    // The 8 header bytes are sig7 followed by a big-endian 4-byte inflated length, which fits
    // exactly only if sig7 is 4 bytes long; a longer signature would overflow the buffer.
    return ByteBuffer.allocate(8 + deflated.size()).put(DirectStream.sig7).putInt(aContent.length)
        .put(deflated.toByteArray()).array();
  }

  @Test
  public void bytesOfNoStreamVersionAreNotWrapped() throws Exception
  {
    byte[] text = "not a clipboard stream".getBytes(StandardCharsets.US_ASCII);
    assertNull(ClipboardBlobWrapperKt.attemptToConstructClipboardBlobWrapper(text));
    // Inflated first, and then still of no stream version.
    assertNull(ClipboardBlobWrapperKt.attemptToConstructClipboardBlobWrapper(compressed(text)));
  }

  @Test(expected = BadStreamDataException.class)
  public void aTruncatedCompressedBlobIsBadStreamData() throws Exception
  {
    byte[] content = new byte[4096];
    // The fixed seed gives the same poorly compressible content on every run, so the deflated part
    // is about as long as the 4096 input bytes. Halving the blob therefore always cuts well into
    // the deflated data.
    new Random(7).nextBytes(content);
    byte[] blob = compressed(content);
    ClipboardBlobWrapperKt.attemptToConstructClipboardBlobWrapper(Arrays.copyOf(blob, blob.length / 2));
  }
}
