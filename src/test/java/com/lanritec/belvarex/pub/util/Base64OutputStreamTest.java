/*
 * Checks the Base64 encoding stream's output on close.
 */
package com.lanritec.belvarex.pub.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.junit.Test;

public class Base64OutputStreamTest
{
  @Test
  public void closingWritesTheFinalGroup() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    OutputStream es = Base64Util.encode(out, false);
    es.write("ab".getBytes("UTF-8"));
    es.close();
    // The two bytes of "ab" fill only part of a three-byte group, so close flushes that group as
    // three characters and one '='.
    assertEquals("YWI=", out.toString("UTF-8"));
  }
}
