/*
 * write fills pending and encodes once three bytes are there. flush encodes any remaining bytes
 * before flushing the target, and close flushes before closing it, so no byte is lost on close.
 */
package com.lanritec.belvarex.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes binary data in the URL-safe Base64 variant that URLObfuscationInputStream reads back:
 * '-' and '_' for values 62 and 63, '[' as the padding character. A group of fewer than three
 * bytes is written with its padding when the stream is flushed or closed, which ends the data.
 */
class URLObfuscationOutputStream extends OutputStream
{
  private static final char[] ALPHABET =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();
  private static final char PAD = '[';

  OutputStream out = null;  // output stream
  int[] pending = new int[3];  // bytes of the group not yet written
  int count = 0;  // number of pending bytes

  /**
   * Constructor.
   * @param aOut Target stream.
   */
  public URLObfuscationOutputStream(OutputStream aOut)
  {
     out = aOut;
  }

  /**
   * Write a byte of data.
   * @param b the byte
   * @exception IOException on I/O error.
   */
  public void write(int b) throws IOException
  {
     // Masking with 0xff keeps the low byte, mapping negative signed bytes into 0..255 so the
     // shifts in writeGroup give indexes 0..63.
     pending[count++] = b & 0xff;
     if (count == 3)
        writeGroup();
  }

  private void writeGroup() throws IOException
  {
     int b0 = pending[0];
     int b1 = count > 1 ? pending[1] : 0;
     int b2 = count > 2 ? pending[2] : 0;
     // Bytes 0x4D 0x61 0x6E: 77>>>2=19 gives T, (1<<4)|6=22 gives W, (1<<2)|1=5 gives F, and
     // 110&63=46 gives u, so the output is TWFu.
     out.write(ALPHABET[b0 >>> 2]);
     out.write(ALPHABET[((b0 & 0x03) << 4) | (b1 >>> 4)]);
     // Missing bytes count as zero; with one pending byte the last two characters are PAD, and
     // with two only the last one is.
     out.write(count > 1 ? ALPHABET[((b1 & 0x0f) << 2) | (b2 >>> 6)] : PAD);
     out.write(count > 2 ? ALPHABET[b2 & 0x3f] : PAD);
     count = 0;
  }

  /**
   * Writes the last, padded group and flushes the target stream.
   * @exception IOException on I/O error.
   */
  public void flush() throws IOException
  {
     // Flushing mid-stream pads a partial group, so bytes written after a flush start a new group
     // instead of completing the old one.
     if (count > 0)
        writeGroup();
     out.flush();
  }

  public void close() throws IOException
  {
     flush();
     out.close();
  }
}
