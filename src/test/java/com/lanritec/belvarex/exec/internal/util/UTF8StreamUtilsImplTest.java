/*
 * Checks UTF8StreamUtilsImpl.convert and UTF8OutputStreamWriterImpl against the JDK's own UTF-8
 * encoding. The cases are one- to four-byte characters, a target that is too small, an unpaired
 * surrogate, flushed writes, surrogate pairs that cross buffer ends, and closing twice.
 */
package com.lanritec.belvarex.exec.internal.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.UTFDataFormatException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class UTF8StreamUtilsImplTest
{
  private final UTF8StreamUtilsImpl utils = UTF8StreamUtilsImpl.getInstance();

  /**
   * Converts all of s into a target of room bytes and returns only the bytes written; the read
   * count must cover the whole string, or be zero when nothing was written.
   */
  private byte[] convert(String s, int room) throws Exception
  {
    byte[] target = new byte[room];
    int[] read = new int[1];
    int n = utils.convert(s.toCharArray(), 0, s.length(), target, 0, room, -1, read);
    assertEquals(n == 0 ? 0 : s.length(), read[0]);
    return Arrays.copyOf(target, n);
  }

  /** The job's cases: one, two, three and four byte characters come out as Java encodes them. */
  @Test
  public void convertsAsJavaEncodesUtf8() throws Exception
  {
    for (String s : new String[] { "A", "\u00df", "\u6771", "\uD801\uDC00" })
      assertArrayEquals(s, s.getBytes(StandardCharsets.UTF_8), convert(s, 256));
  }

  @Test
  public void convertsNothingWhenTheTargetIsTooSmall() throws Exception
  {
    // Two three-byte characters need six bytes; with five, nothing at all is written, not even the
    // first character.
    assertEquals(0, convert("\u6771\u6771", 5).length);
  }

  @Test
  public void rejectsAnUnpairedHighSurrogate() throws Exception
  {
    try
    {
      // A high surrogate followed by an ordinary letter has no low half to pair with, so convert
      // throws UTFDataFormatException.
      convert("\uD801A", 256);
      fail("unpaired surrogate converted");
    }
    catch (UTFDataFormatException expected)
    {
    }
  }

  /** The job's stage 2: each flushed write of seven letters adds seven bytes; what is not ASCII comes out as Java encodes it. */
  @Test
  public void theWriterAddsEachFlushedWriteToItsStream() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    UTF8OutputStreamWriterImpl writer = new UTF8OutputStreamWriterImpl(out, false);
    char[] source = "abcdefghijklmnopqrstuvwxyz".toCharArray();
    for (int i = 1; i <= 3; i++)
    {
      // Offset 1 and length 7 take b through h; each flush must deliver exactly those seven bytes,
      // so after round i the stream holds 7 * i.
      writer.write(source, 1, 7);
      writer.flush();
      assertEquals(7 * i, out.size());
    }
    writer.write("\u00df\u6771\uD801\uDC00");
    writer.close();
    assertArrayEquals("bcdefghbcdefghbcdefgh\u00df\u6771\uD801\uDC00".getBytes(StandardCharsets.UTF_8), out.toByteArray());
  }

  /** Supplementary characters written one char at a time stay whole where the buffer fills after a high surrogate. */
  @Test
  public void theWriterKeepsASurrogatePairThatMeetsTheEndOfItsBuffer() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    UTF8OutputStreamWriterImpl writer = new UTF8OutputStreamWriterImpl(out, false);
    StringBuilder text = new StringBuilder("a");
    // One 'a' then 200000 pairs, 400001 chars in all; the leading 'a' puts every high surrogate at
    // an odd index, and every char goes through its own single-char write.
    for (int i = 0; i < 200000; i++)
      text.append("\uD801\uDC00");
    for (int i = 0; i < text.length(); i++)
      writer.write(text.charAt(i));
    writer.close();
    assertArrayEquals(text.toString().getBytes(StandardCharsets.UTF_8), out.toByteArray());
  }

  /** A high surrogate at the end of the buffer stays whole when its low half starts a write longer than the buffer. */
  @Test
  public void theWriterKeepsASurrogatePairWhoseLowHalfStartsALongWrite() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    UTF8OutputStreamWriterImpl writer = new UTF8OutputStreamWriterImpl(out, false);
    StringBuilder text = new StringBuilder("a\uD801\uDC00");
    while (text.length() < 300000)
      text.append('b');
    // The first write ends on the high surrogate; the second starts with its low half and runs to
    // nearly 300000 chars.
    writer.write(text.substring(0, 2));
    writer.write(text.substring(2));
    writer.close();
    assertArrayEquals(text.toString().getBytes(StandardCharsets.UTF_8), out.toByteArray());
  }

  @Test
  public void theWriterMayBeClosedTwice() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    UTF8OutputStreamWriterImpl writer = new UTF8OutputStreamWriterImpl(out, false);
    writer.write("ab");
    writer.close();
    // The second close must neither throw nor write again; the output stays "ab".
    writer.close();
    assertArrayEquals("ab".getBytes(StandardCharsets.UTF_8), out.toByteArray());
  }
}
